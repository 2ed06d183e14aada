// Stand-in for the ad service's load error: what every load reports, since no ad is served.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
