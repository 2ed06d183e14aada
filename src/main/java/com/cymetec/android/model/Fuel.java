/*
 * Model record for a fuel, with its typeId and an integer octane.
 */
package com.cymetec.android.model;

public class Fuel extends Model {
    public String typeId;
    public int octane;
}
