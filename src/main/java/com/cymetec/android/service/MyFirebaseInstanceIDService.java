/*
 * Reacts to Firebase issuing a new instance token: onTokenRefresh fetches it, saveFCMToken stores
 * the token and a pending-refresh flag in the "bspref" preferences, and only after that starts
 * RegistrationTokenService, which reads those same keys to send the token.
 */
package com.cymetec.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.cymetec.android.util.Debug;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FIREBASE-SERVICE";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Debug.i(TAG, "Refreshed token: " + refreshedToken);

        saveFCMToken(refreshedToken);
    }

    private void saveFCMToken(String refreshedToken) {
        SharedPreferences sp = getSharedPreferences("bspref", Context.MODE_PRIVATE);
        //save token temporarily to be send to server when logged in
        sp.edit().putString("fcmtoken", refreshedToken).apply();
        // The flag stays true until a registration succeeds, marking the stored token as not yet
        // sent.
        sp.edit().putBoolean("fcmtokenrefresh", true).apply();

        //start register service (after saving token)
        startRegistrationService();
    }

    private void startRegistrationService() {
        startService(new Intent(this, RegistrationTokenService.class));
    }
}
