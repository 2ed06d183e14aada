package com.cymetec.android.model;

/**
 * Change-log entry type told apart only by its class; it adds nothing to ChangeLog.
 */
public class ChangeLogHeader extends ChangeLog {
    public ChangeLogHeader(String text) {
        super(text);
    }
}
