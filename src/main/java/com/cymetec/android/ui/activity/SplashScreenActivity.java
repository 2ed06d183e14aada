/*
 * Shows the splash layout while it prepares the app: it optionally creates the app directory,
 * fetches remote config, installs the bundled database when the stored version is older, and
 * queues a background sync. A two-second CountDownTimer then routes to the intro, vehicle
 * registration, main screen or sign-in, and finishes the splash. The permission callback runs the
 * same setup again, including a new timer.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cymetec.android.R;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.util.FirebaseConfig;
import com.cymetec.android.util.Util;
import com.cymetec.android.worker.SyncWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashScreenActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        initSetup(true);
    }

    private void initSetup(boolean createDir) {
        if (createDir) {
            Util.createAppDir();
        }

        FirebaseConfig.fetchRemoteConfig(this, 0);

        initDatabase();
        syncData();

        // Ticks every 100 ms, but only onFinish acts, after 2000 ms.
        new CountDownTimer(2000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                startMainActivity();
            }
        }.start();
    }

    private void syncData() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .addTag("SyncWorker")
                .setConstraints(constraints)
                .build();

        // Runs only with a connected network. Because of the unique name with REPLACE, each launch
        // replaces any pending or running SyncWorker request instead of queueing a second one.
        WorkManager.getInstance(this)
                .enqueueUniqueWork("SyncWorker", ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        debug("onRequestPermissionsResult");

        // Only the first result is checked. When it is denied, or no permissions came back, setup
        // still runs but skips creating the app directory, and the user is told.
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initSetup(true);
        } else {
            initSetup(false);
            showToast(getString(R.string.text_req_permission_denied));
        }
    }

    private void startMainActivity() {
        // Routing order: the intro while the showintro preference is missing or true, then sign-in
        // when there is no user token, then vehicle registration when the user has no vehicle rows
        // and shouldRegisterVehicle agrees, else the main screen.
        if (shouldShowIntro()) {
            startActivity(new Intent(getActivity(), IntroActivity.class));
        } else {
            KAuthToken token = getUserToken();
            if (token != null) {
                enableDatabase();

                // enableDatabase is called just before getDatabase here. A stored vehicle for the
                // current user skips the shouldRegisterVehicle check entirely.
                boolean shouldRegisterVehicle = new VehicleDb(getDatabase()).hasRow(getCurrentUser().id) ? false:shouldRegisterVehicle();
                if(shouldRegisterVehicle) {
                    Intent intent = new Intent(getActivity(), AddVehicleActivity.class);
                    intent.putExtra(Util.getIntentName("launch"), true);
                    intent.putExtra(Util.getIntentName("edit"), false);
                    intent.putExtra(Util.getIntentName("skip"), true);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
            } else {
                startActivity(new Intent(this, SignInActivity.class));
            }
        }

        // The transition is set before finish so the splash fades into whichever screen was
        // started.
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out); //fade in splash
        finish();
    }

    private boolean shouldShowIntro() {
        SharedPreferences pref = getSharedPreferences();
        return pref.getBoolean("showintro", true);
    }

    private void initDatabase() {
        // A missing version reads as 0, so a first launch always installs the bundled copy.
        // Example: stored 2 against 3 replaces the file; stored 3 skips all copying.
        int dbver = getSharedPreferences().getInt("dbversion", 0);
        int newDbVer = 3;

        try {
            debug("Current database version is " + dbver);
            if (newDbVer > dbver) {
                File file = new File("/data/data/com.cymetec.android/cymetec.db");
                if (file.exists()) {
                    debug("Deleting current database cymetec.db");
                    file.delete();
                }

                try (InputStream mInput = getResources().getAssets().open("database/cymetec.db");
                     OutputStream mOutput = new FileOutputStream("/data/data/com.cymetec.android/cymetec.db")) {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream;
                    // try-with-resources closes both streams even if a write fails.
                    byte[] mBuffer = new byte[1024];
                    int mLength;

                    debug("Copying database /data/data/com.cymetec.android/cymetec.db version "+newDbVer);
                    while ((mLength = mInput.read(mBuffer)) > 0)
                    {
                        mOutput.write(mBuffer, 0, mLength);
                    }
                    mOutput.flush();
                }

                // Reached only after the copy completes. An IOException or SecurityException skips
                // it, so the next launch tries the copy again.
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putInt("dbversion", newDbVer);
                editor.apply();
            }
        }
        catch (SecurityException e) {
            debug("Failed to delete current database cymetec.db: " + e.getMessage());
        }
        catch (IOException e) {
            debug("Failed to copy new database cymetec.db version "+newDbVer+": " + e.getMessage());
        }
    }
}
