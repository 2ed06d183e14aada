/*
 * Model record with an owner id and a numberOfLog count.
 */
package com.cymetec.android.model;

public class ServiceType extends Model {
    public String userId;
    public int numberOfLog;
}
