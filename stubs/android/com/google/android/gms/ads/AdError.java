// Stand-in for the ad service's error: the message of a failed ad load or show.
package com.google.android.gms.ads;

public class AdError {

    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
