/*
 * Model subtype with no added fields, kept separate so it has its own type.
 */
package com.cymetec.android.model;

public class FuelType extends Model{
}
