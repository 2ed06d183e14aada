// Stand-in for Firebase instance id: the token is made on the device (a random UUID kept in
// SharedPreferences) instead of by Google's servers. When a token is made, the app's service for
// com.google.firebase.INSTANCE_ID_EVENT is started so that its onTokenRefresh runs, as with the
// real SDK.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final String KEY_TOKEN = "token";

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public String getToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
            startTokenRefreshService();
        }
        return token;
    }

    private void startTokenRefreshService() {
        Intent intent = new Intent(ACTION_TOKEN_REFRESH).setPackage(mContext.getPackageName());
        ResolveInfo service = mContext.getPackageManager().resolveService(intent, 0);
        if (service != null) {
            intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            mContext.startService(intent);
        }
    }
}
