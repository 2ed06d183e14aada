/*
 * Hands every broadcast it receives off to a ScheduleWorker run through WorkManager, so the work
 * is not tied to the receiver's short lifetime.
 */
package com.cymetec.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cymetec.android.util.Debug;
import com.cymetec.android.worker.ScheduleWorker;

public class ScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        Debug.i("onReceive ScheduleReceiver");

        OneTimeWorkRequest scheduleWork =
                new OneTimeWorkRequest.Builder(ScheduleWorker.class)
                        .addTag("ScheduleWorker")
                        .build();

        // REPLACE under the unique name cancels any pending or running ScheduleWorker, keeping
        // only the latest request.
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork("ScheduleWorker", ExistingWorkPolicy.REPLACE, scheduleWork);
    }
}
