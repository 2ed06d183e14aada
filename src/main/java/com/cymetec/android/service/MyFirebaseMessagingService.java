/*
 * Handles incoming Firebase Cloud Messaging messages. onMessageReceived acts only on data messages
 * carrying a "type" key whose "userId" equals the uid stored in "bspref": SYNC enqueues a
 * SyncWorker, while EMAIL_VERIFIED records a verified flag and broadcasts an app action.
 * Notification payloads are only logged.
 */
package com.cymetec.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cymetec.android.util.Debug;
import com.cymetec.android.worker.SyncWorker;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FIREBASE-SERVICE";

    private static final String TYPE_SYNC = "SYNC";
    private static final String TYPE_EMAIL_VERIFIED = "EMAIL_VERIFIED";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Debug.i(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Debug.i(TAG, "Message data payload: " + remoteMessage.getData());

            if(remoteMessage.getData().containsKey("type")){
                String type = remoteMessage.getData().get("type");

                String userId = remoteMessage.getData().get("userId");

                // The stored uid defaults to an empty string, so a message is acted on only when
                // its userId equals a saved uid; a missing userId is null and never matches, and
                // other types are ignored.
                if(this.getStoredUserId().equals(userId) && type.equals(TYPE_SYNC)) {
                    Debug.i(TAG, "Lets sync");
                    startSyncService();
                } else if(this.getStoredUserId().equals(userId) && type.equals(TYPE_EMAIL_VERIFIED)) {
                    Debug.i(TAG, "Email verified");
                    emailVerified();
                }
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Debug.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    private String getStoredUserId() {
        return getSharedPreferences("bspref", Context.MODE_PRIVATE).getString("uid", "");
    }

    private void emailVerified() {
        SharedPreferences preferenceManager = getSharedPreferences("bspref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferenceManager.edit();
        // apply updates the in-memory preferences at once, so a receiver handling the broadcast
        // already reads 1.
        editor.putInt("uverified", 1);
        editor.apply();

        Intent intent = new Intent();
        // This is an implicit broadcast, so on Android 8 and later only receivers registered at
        // runtime get it, not ones declared in the manifest.
        intent.setAction("cymetec.intent.action.EMAIL_VERIFIED");
        //broadcast intent
        sendBroadcast(intent);
    }

    private void startSyncService() {


        OneTimeWorkRequest syncWork =
                new OneTimeWorkRequest.Builder(SyncWorker.class)
                        .addTag("SyncWorker")
                        .build();

        // REPLACE under the "SyncWorker" name cancels an earlier queued or running sync, so
        // repeated SYNC messages collapse into one run.
        WorkManager
                .getInstance(this)
                .enqueueUniqueWork("SyncWorker", ExistingWorkPolicy.REPLACE, syncWork);
    }
}
