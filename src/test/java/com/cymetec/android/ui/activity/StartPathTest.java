/*
 * Checks where the app's start leads: the intro on a fresh install and then sign-in, the
 * add-vehicle screen for an account without a vehicle, and the main dashboard for one with a
 * vehicle.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;

import org.junit.Test;

import java.io.File;

/** The start and its route, and the first-run intro. */
public class StartPathTest extends AppTestBase {

    @Test
    public void freshInstallShowsIntroThenSkipGoesToSignIn() throws Exception {
        launchApp();
        // The bundled database must be in the app's data folder after the first launch.
        assertTrue("asset database copied", new File("/data/data/com.cymetec.android/cymetec.db").length() > 0);
        IntroActivity intro = next(IntroActivity.class);
        click(intro, R.id.skip);
        // The default true makes the check fail if the skip never stored the flag.
        assertFalse(prefs().getBoolean("showintro", true));
        next(SignInActivity.class);
    }

    @Test
    public void signedInUserWithoutVehicleIsAskedToAddOne() throws Exception {
        Activity screen = signIn("novehicle@contoh.id", false);
        assertEquals(AddVehicleActivity.class, screen.getClass());
    }

    @Test
    public void signedInUserWithVehicleGetsHomeDashboard() throws Exception {
        Activity screen = signIn("withvehicle@contoh.id", true);
        assertEquals(MainActivity.class, screen.getClass());
        // A later start routes straight to the main screen.
        launchApp();
        MainActivity main = next(MainActivity.class);
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() > 0);
        // tv_fc_avg belongs to the home dashboard, so finding it shows that the home fragment was
        // shown.
        assertNotNull(main.findViewById(R.id.tv_fc_avg));
    }
}
