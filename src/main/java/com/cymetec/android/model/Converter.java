/*
 * Plain mutable record of a value with its label and unit, plus a checked flag that defaults to
 * false.
 */
package com.cymetec.android.model;

public class Converter {
    public double value = 0.00;
    public String label;
    public String unit;
    public boolean checked = false;
}
