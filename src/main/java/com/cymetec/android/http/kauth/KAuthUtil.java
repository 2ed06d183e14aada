package com.cymetec.android.http.kauth;

import java.util.UUID;

public class KAuthUtil {
    /**
     * A random UUID as 32 lowercase hex digits, without dashes.
     */
    public static String createNonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Unix time in whole seconds.
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
