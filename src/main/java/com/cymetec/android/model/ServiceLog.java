/*
 * Service record holding ids of user, type, vehicle, location, schedule and performer, amounts as
 * doubles, and resolved location and type objects next to typeName.
 */
package com.cymetec.android.model;

public class ServiceLog extends Model{

    public String userId;

    public String typeId;

    public String vehicleId;

    public String locationId;

    public String scheduleId;

    public String date;

    public String invoice;

    public String title;

    public String notes;

    public int odometer;

    public double total;

    public double tax;

    public double discount;

    public String performId;

    public String typeName;

    public Location location;

    public Model type;
}
