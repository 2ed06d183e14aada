// Stand-in for the ad service's initialisation status: no ad adapters, so it holds nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
