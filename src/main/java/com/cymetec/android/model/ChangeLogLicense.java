package com.cymetec.android.model;

/**
 * Change-log entry type told apart only by its class; it adds nothing to ChangeLog.
 */
public class ChangeLogLicense extends ChangeLog {
    public ChangeLogLicense(String text) {
        super(text);
    }
}
