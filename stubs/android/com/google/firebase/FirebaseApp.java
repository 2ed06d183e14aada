// Stand-in for FirebaseApp: holds the application context the Firebase stand-ins (remote config,
// instance id) work with. BaseApplication.onCreate calls initializeApp(this); like the real SDK's
// automatic start, that makes the device's instance-id token on first run.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /** Each call takes the given application's context (a test run starts a new application each time). */
    public static FirebaseApp initializeApp(Context context) {
        sInstance = new FirebaseApp(context.getApplicationContext());
        FirebaseInstanceId.getInstance().getToken();
        return sInstance;
    }

    public static FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp(Context) was not called");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
