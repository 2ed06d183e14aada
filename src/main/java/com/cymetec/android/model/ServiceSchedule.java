/*
 * Service schedule record with on, per and last points in km and date, reminder settings and a
 * completed int; its name field hides Model.name.
 */
package com.cymetec.android.model;

public class ServiceSchedule extends Model{
    public String vehicleId;
    public int completed;
    public String name;
    public int onKm;
    public String onDate;
    public int perKm;
    public int perTime;
    public String timeUnit;

    public int reminderDays;
    public int reminderKm;
    public String reminderDate;
    public int lastKm;
    public String lastDate;
}
