package com.cymetec.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: mvn -q test -Dtest=AppStart. Robolectric launches the launcher activity from the
 * manifest against the stubs/ server, the splash timer runs, and the screen that comes up is printed.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity splash = launchApp();
        System.out.println("Started " + splash.getClass().getSimpleName());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity screen = next(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
