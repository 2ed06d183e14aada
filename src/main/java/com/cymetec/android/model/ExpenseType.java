/*
 * Expense type record that adds recurrence fields, an owner id and a numberOfLog count to Model.
 */
package com.cymetec.android.model;

public class ExpenseType extends Model{
    public String recurrenceId;
    public int numberOfLog;
    public String userId;
    public String recurrenceName;
}
