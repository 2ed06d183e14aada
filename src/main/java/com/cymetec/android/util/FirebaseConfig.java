/*
 * Reads three URL values from Firebase Remote Config. Each getter registers the XML defaults
 * before reading and substitutes a built-in URL when the value read is empty. Because
 * setDefaultsAsync is asynchronous, that empty check still yields a value if the defaults are not
 * yet applied. fetchRemoteConfig starts a fetch whose completion is tied to the given activity.
 */
package com.cymetec.android.util;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cymetec.android.R;
import com.cymetec.android.ui.activity.BaseActivity;

public class FirebaseConfig {

    private static final String TAG = "BUKUSERVIS-FIREBASE";

    private static final String API_URL_KEY = "api_url";
    private static final String PHOTO_UPLOAD_URL_KEY = "photo_upload_url";
    private static final String PHOTO_URL_KEY = "photo_url";

    public static String getApiUrl() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        String apiUrl = remoteConfig.getString(API_URL_KEY);
        return apiUrl.equals("") ? "https://api.example/v1" : apiUrl;
    }

    public static String getPhotoUploadUrl() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        String apiUrl = remoteConfig.getString(PHOTO_UPLOAD_URL_KEY);
        return apiUrl.equals("") ? "https://upload.example/v1/photo/upload.json" : apiUrl;
    }

    public static String getPhotoUrl() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        String apiUrl = remoteConfig.getString(PHOTO_URL_KEY);
        return apiUrl.equals("") ? "https://photos.example" : apiUrl;
    }

    public static void fetchRemoteConfig(BaseActivity activity, int expiresIn) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // expiresIn is the minimum fetch interval in seconds. Binding the listener to the activity
        // removes it when that activity stops, and on success fetchAndActivate is what makes the
        // fetched values active.
        remoteConfig.fetch(expiresIn).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                Debug.i(TAG, "Remote fetch success");
                remoteConfig.fetchAndActivate();
            } else {
                Debug.i(TAG, "Remote fetch failed");
            }

            Debug.i(TAG, "Remote api url " + remoteConfig.getString(API_URL_KEY));
        });
    }
}
