/*
 * Immutable text entry implementing DisplayableItem, whose subclasses tag the entry's kind by type
 * alone.
 */
package com.cymetec.android.model;

public class ChangeLog implements DisplayableItem {
    private String text;
    public ChangeLog(String text){
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
