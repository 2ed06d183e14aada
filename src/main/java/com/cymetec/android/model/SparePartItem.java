/*
 * Record for one spare-part entry of a service; summary is a key-sorted TreeMap of
 * SparePartSummary values.
 */
package com.cymetec.android.model;

import java.util.TreeMap;

public class SparePartItem {
    public String serviceId;
    public String name;
    public String date;
    public int odometer;
    public String actionId;
    public String action;
    public double total;
    public double trip;

    public TreeMap<String, SparePartSummary> summary;

    public String timeDiff;
}
