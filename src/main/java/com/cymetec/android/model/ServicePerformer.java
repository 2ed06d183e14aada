/*
 * Model for performer kinds; WORKSHOP and DIY are string codes compared with equals.
 */
package com.cymetec.android.model;

public class ServicePerformer extends Model {
    public static final String WORKSHOP = "1";
    public static final String DIY = "2";
}
