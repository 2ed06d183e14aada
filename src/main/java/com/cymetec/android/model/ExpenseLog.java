/*
 * Expense entry record carrying foreign-key strings such as vehicleId and typeId next to resolved
 * objects expenseType and olocation. Location and type also exist as plain strings.
 */
package com.cymetec.android.model;

public class ExpenseLog extends Model{
    public String vehicleId;
    public String typeId;
    public String scheduleId;
    public String recurrenceId;
    public String locationId;
    public String date;
    public int odometer;
    public double total;
    public String notes;
    public Model expenseType;
    public Location olocation;
    public String type;
    public String location;
    public String userId;
}
