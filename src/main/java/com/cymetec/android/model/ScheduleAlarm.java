/*
 * Standalone record, not a Model, whose km, date, time and reminder are all kept as strings.
 */
package com.cymetec.android.model;

public class ScheduleAlarm{
    public String id;
    public String userId;
    public String name;
    public String scheduleId;
    public String km;
    public String date;
    public String time;
    public String reminder;
    public String type;
}
