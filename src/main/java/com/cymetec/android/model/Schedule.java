/*
 * Schedule record for a vehicle with int flags isReminder, isRepeat and done. It holds kilometer
 * and date pairs for start, on and reminder points, and repeat intervals in km and time.
 */
package com.cymetec.android.model;

public class Schedule extends Model {
    public String vehicleId;
    public int isReminder;
    public int isRepeat;
    public String serviceType;
    public String serviceTypeId;
    public int reminderKm;
    public int reminderDay;
    public String notes;
    public int startKm;
    public String startDate;
    public int onKm;
    public String onDate;
    public int repeatKm;
    public int repeatTime;
    public int done;
    public String expenseTypeId;
    public String expenseType;
    public String reminderDate;
    public String reminderTime;
}
