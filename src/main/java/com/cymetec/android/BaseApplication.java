package com.cymetec.android;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;

import io.github.inflationx.viewpump.ViewPump;

/**
 * Sets up, once per process, what every screen and worker relies on.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // BaseActivity wraps each activity's context with ViewPumpContextWrapper, which needs this.
        ViewPump.init(ViewPump.builder().build());

        // The default WorkManager initializer is not used, so the instance that SplashScreenActivity,
        // the receivers and the messaging service get from WorkManager.getInstance is built here.
        WorkManager.initialize(this, new Configuration.Builder().build());

        // Remote config and messaging read the application context from here.
        FirebaseApp.initializeApp(this);
    }
}
