/*
 * Model record of a make, linked to a type by typeId.
 */
package com.cymetec.android.model;

public class VehicleMake extends Model {

    public String typeId;

}
