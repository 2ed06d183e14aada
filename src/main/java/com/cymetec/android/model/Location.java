/*
 * Model record of a place with its type, its owner and a numberOfLog count starting at 0.
 */
package com.cymetec.android.model;

public class Location extends Model {
    public String typeId;
    public String userId;
    public int numberOfLog = 0;
}
