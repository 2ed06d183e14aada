/*
 * Pairs a schedule id with a kilometer value for a given user.
 */
package com.cymetec.android.model;

public class NotifKm {
    public String scheduleId;
    public int kilometer;
    public String userId;
}
