/*
 * Odometer reading record for a vehicle with date, notes, and int init and trip fields.
 */
package com.cymetec.android.model;

public class OdometerLog extends Model{
    public String vehicleId;
    public String date;
    public int odometer;
    public int init;
    public String notes;
    public String userId;
    public int trip;
}
