package com.cymetec.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.cymetec.android.http.impl.callback.FcmRegisterResponseHandler;
import com.cymetec.android.http.impl.client.FcmConnection;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.util.Debug;

import java.util.Random;

/**
 * Registers the FCM device token with the server, retrying with backoff.
 */
public class RegistrationTokenService extends Service {

    private static final String TAG = "BUKUSERVIS-SVC";

    // How many times you should retry the request, before giving up
    private static final int MAX_ATTEMPTS = 5;
    /**
     * The first retry delay is 2000 ms plus up to 999 ms of jitter, doubled after each failure.
     * Retries come after about 2–3 s, 4–6 s, 8–12 s, then 16–24 s.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random mRandom = new Random();
    private Handler mHandler;
    private Runnable mCallback;
    private long mBackoff = 0;
    private int mAttempt = 1;
    private int mStartId;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleStart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service's own onStartCommand is what forwards to onStart. This override does not call
        // super, so starts arrive here.
        mStartId = startId;
        handleStart();
        return START_NOT_STICKY; //not restarted if the process is killed (backoff will be reset as well)
    }

    @Override
    public void onDestroy() {
        Debug.i(TAG, "Service destroyed");
        if (mHandler != null) {
            mHandler.removeCallbacks(mCallback);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void handleStart() {
        Debug.i(TAG, "RegistrationTokenService handleStart()");

        // mHandler is set once a chain begins, so a start that arrives while a request or retry is
        // pending does not begin a second chain.
        if (getUserToken() != null && mHandler == null) {
            sendTokenToServer();
        } else if (mHandler == null) {
            Debug.i(TAG, "User not logged in, skip registration");
            stopSelf(mStartId);
        }

    }

    private void doSendTokenToServer() {

        Debug.i(TAG, "Send token to server attempt #"+ mAttempt);
        Debug.i(TAG, "Token: "+ getFcmToken());

        FcmConnection fcmConnection = new FcmConnection(getClientToken(), getUserToken());

        fcmConnection.register(getFcmToken(), new FcmRegisterResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Debug.i(response);
                updateTokenRefreshStatus();
                // Stopping with the latest recorded start id ends the service once registration
                // succeeds.
                stopSelf(mStartId);
            }

            @Override
            public void onError(int responseCode, String errorResponse) {
                //Ops, sending failed, lets try again.
                if (mAttempt == MAX_ATTEMPTS) {
                    stopSelf(mStartId);
                } else {
                    Debug.i(TAG, "Next attempt in "+ mBackoff+" seconds");
                    // The delay is posted before doubling, so the scheduled attempt uses the
                    // current value.
                    mHandler.postDelayed(mCallback, mBackoff);
                    mBackoff = mBackoff * 2;
                    mAttempt++;
                }
            }

        });
    }

    /**
     * Sends token to server.
     */
    private void sendTokenToServer() {
        Debug.i(TAG, "Sending token...");
        //start send with backoff
        mAttempt = 1;
        mBackoff = BACKOFF_MILLI_SECONDS + mRandom.nextInt(1000);
        // The Handler binds to the calling thread's looper. That is the main thread, because start
        // callbacks run there.
        mHandler = new Handler();
        mCallback = this::doSendTokenToServer;
        mHandler.post(mCallback);
    }

    private String getFcmToken() {
        return getSharedPreferences("bspref", Context.MODE_PRIVATE).getString("fcmtoken", "");
    }

    private KAuthToken getClientToken() {
        return new KAuthToken("ANDROID", "YOUR_CLIENT_SECRET");
    }

    /**
     * Both uat and uats must be non-empty. Otherwise null is returned, meaning no user is logged
     * in.
     */
    private KAuthToken getUserToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("bspref", Context.MODE_PRIVATE);

        String uat = sharedPreferences.getString("uat", "");
        String uats = sharedPreferences.getString("uats", "");

        //if user token not empty, then user is logged in
        if(!uat.equals("") && !uats.equals("")) {
            return new KAuthToken(uat, uats);
        }

        return null;
    }

    private void updateTokenRefreshStatus() {
        SharedPreferences sp = getSharedPreferences("bspref", Context.MODE_PRIVATE);
        sp.edit().putBoolean("fcmtokenrefresh", false).apply();
    }
}
