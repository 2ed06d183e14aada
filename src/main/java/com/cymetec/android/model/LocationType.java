/*
 * Model for location types whose constants are string codes, so compare them with equals rather
 * than ==.
 */
package com.cymetec.android.model;

public class LocationType extends Model {

    public static final String GASSTATION = "1";
    public static final String WORKSHOP = "2";
    public static final String CARTAX = "3";
    public static final String EXPENSE = "4";
}
