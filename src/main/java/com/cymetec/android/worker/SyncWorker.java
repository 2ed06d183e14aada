package com.cymetec.android.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.SyncConnection;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.model.Sync;
import com.cymetec.android.util.Debug;

import java.util.concurrent.CountDownLatch;

/**
 * Background sync, as the settings screen's manual one: pulls what changed since the stored
 * watermark and writes it to the database. Signed with the user token when someone is logged in,
 * otherwise with the client token alone (master data only).
 */
public class SyncWorker extends Worker {

    private static final String TAG = "SYNC-WORKER";

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final SharedPreferences pref = context.getSharedPreferences("bspref", Context.MODE_PRIVATE);

        final SQLiteDatabase db;
        try {
            // The same file and flags as BaseActivity.openDatabase; the splash copies it in first.
            db = SQLiteDatabase.openDatabase("/data/data/com.cymetec.android/cymetec.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException se) {
            Debug.e(TAG, "Can not open database", se);
            return Result.failure();
        }

        // Never synced yet: the full pull the settings screen asks for.
        String lastUpdate = pref.getString("masterlastupdate", "");
        if (lastUpdate.equals("")) lastUpdate = "2016-01-01 00:00:00";

        final Result[] result = {Result.failure()};
        final CountDownLatch done = new CountDownLatch(1);

        SyncResponseHandler handler = new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync data, String message) {
                // Built with the context, so changed schedules are broadcast to ScheduleReceiver.
                new SyncDb(context, db).update(data);

                // The same preferences as the settings screen's sync, written after the rows.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("imageurlpath", data.imageUrlPath);
                editor.putString("masterlastupdate", data.lastUpdate);
                editor.putString("userlastupdate", data.lastUpdate);
                editor.apply();

                result[0] = Result.success();
            }

            @Override
            public void onZeroResult(String message) {
                result[0] = Result.success();
            }

            @Override
            public void onError(int statusCode, String message) {
                Debug.i(TAG, "Sync failed: " + message);
            }

            @Override
            public void onFinish() {
                done.countDown();
            }

            @Override
            public void onCancel() {
                super.onCancel();
                done.countDown();
            }
        };
        // This thread has no Looper, so the callbacks run on the HTTP client's own thread while
        // this one waits for them.
        handler.setUsePoolThread(true);

        try {
            new SyncConnection(new KAuthToken("ANDROID", "YOUR_CLIENT_SECRET"), getUserToken(pref))
                    .syncMaster(lastUpdate, handler);
            done.await();
        } catch (InterruptedException e) {
            Debug.e(TAG, "Sync interrupted", e);
        } finally {
            db.close();
        }

        return result[0];
    }

    /**
     * As BaseActivity.getUserToken: null unless both the token and its secret are stored.
     */
    private KAuthToken getUserToken(SharedPreferences pref) {
        String t = pref.getString("uat", "");
        String ts = pref.getString("uats", "");

        return (!t.equals("") && !ts.equals("")) ? new KAuthToken(t, ts) : null;
    }
}
