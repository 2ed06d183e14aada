package com.cymetec.android;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

import io.github.inflationx.viewpump.ViewPump;

/**
 * Sets up, once per process, what every screen and worker relies on.
 */
public class BaseApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();

        // BaseActivity wraps each activity's context with ViewPumpContextWrapper, which needs this.
        ViewPump.init(ViewPump.builder().build());

        // Remote config and messaging read the application context from here.
        FirebaseApp.initializeApp(this);
    }

    /**
     * The default WorkManager initializer is not used: WorkManager.getInstance(context) in
     * SplashScreenActivity, the receivers and the messaging service builds it on demand from this.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
