/*
 * Change-log entry type told apart only by its class; it adds nothing to ChangeLog.
 */
package com.cymetec.android.model;

public class ChangeLogContent extends ChangeLog {
    public ChangeLogContent(String text) {
        super(text);
    }
}
