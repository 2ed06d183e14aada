/*
 * Static logging entry points. Each one-argument form supplies the fixed DEBUG_TAG and delegates
 * to its overload that takes a tag.
 */
package com.cymetec.android.util;

// Logging is disabled; the two-argument overloads do nothing.
public class Debug {
    private static final String DEBUG_TAG = "CYMETEC";

    public static void i(String message) {
        i(DEBUG_TAG, message);
    }

    public static void i(String tag, String message) {
    }

    public static void e(String message) {
        e(DEBUG_TAG, message);
    }

    public static void e(String tag, String message) {
    }

    public static void e(String tag, String message, Exception ex) {
    }
}
