/*
 * Named double total, a plain record with no behavior.
 */
package com.cymetec.android.model;

public class Stat {
    public String name;
    public double total;
}
