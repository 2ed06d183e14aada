/*
 * Empty class with no fields or methods; instances carry nothing but their type.
 */
package com.cymetec.android.model;

public class SyncEvent {
}
