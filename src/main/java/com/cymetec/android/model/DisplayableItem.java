/*
 * Marker interface with no methods, so implementers are grouped by type alone.
 */
package com.cymetec.android.model;

public interface DisplayableItem {
}
