/*
 * Summary record of a date, an odometer reading and an int counter.
 */
package com.cymetec.android.model;

public class SparePartSummary {
    public String date;
    public int odometer;
    public int counter;
}
