/*
 * Model subtype with no added fields, distinct only by type.
 */
package com.cymetec.android.model;

public class TranyType extends Model {

}
