/*
 * Holds a key and its secret, set once in the constructor and never changed; null values are
 * stored as given.
 */
package com.cymetec.android.http.kauth;

public class KAuthToken {

    private String mKey = null;
    private String mSecret = null;

    public KAuthToken(String key, String secret) {
        mKey = key;
        mSecret = secret;
    }

    public String getKey() {
        return mKey;
    }

    public String getSecret() {
        return mSecret;
    }
}
