/*
 * Model record linked to its make by makeId and to a parent by parentId.
 */
package com.cymetec.android.model;

public class VehicleModel extends Model {
    public String parentId;
    public String makeId;
}
