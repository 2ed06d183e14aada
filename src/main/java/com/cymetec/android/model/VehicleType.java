/*
 * Model for vehicle types; CAR and MOTORCYCLE are string codes compared with equals.
 */
package com.cymetec.android.model;

public class VehicleType extends Model {
    public static final String CAR = "1";
    public static final String MOTORCYCLE = "2";
}
