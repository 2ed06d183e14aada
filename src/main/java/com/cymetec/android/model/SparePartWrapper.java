/*
 * Model record grouping SparePartItem entries under a service together with the current odometer
 * and date.
 */
package com.cymetec.android.model;

import java.util.ArrayList;

public class SparePartWrapper extends Model{
    public String serviceId;
    public int trip;
    public int currentOdo;
    public String currentDate;
    public String timeDiff;

    public ArrayList<SparePartItem> itemList;
}
