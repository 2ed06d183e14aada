package com.cymetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;


import com.cymetec.android.service.MyFirebaseInstanceIDService;
import com.cymetec.android.service.RegistrationTokenService;
import com.cymetec.android.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Background sync and push token registration. */
public class SystemJobsTest extends AppTestBase {

    /** Runs the next start of this service that the app asked the system for, as the system would. */
    private static <T extends Service> void runStarted(Class<T> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        assertTrue(service.getSimpleName() + " not started", intent != null);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SyncWorker, enqueued by the splash and by the SYNC push, brings down what was added elsewhere. */
    @Test
    public void backgroundSyncFromSplashAndPush() throws Exception {
        // The splash's request waits for a network; the device has one.
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        signIn("budi16@contoh.id", false);
        addVehicle(userToken(), "Brio Kuning");
        launchApp();
        waitFor(() -> count("SELECT * FROM vehicle WHERE uv_name = ?", "Brio Kuning") == 1);
        waitFor(() -> prefs().getString("masterlastupdate", "").equals(prefs().getString("userlastupdate", "-")));

        addVehicle(userToken(), "Jazz Biru");
        push("SYNC", prefs().getString("uid", ""));
        waitFor(() -> count("SELECT * FROM vehicle WHERE uv_name = ?", "Jazz Biru") == 1);
        assertTrue(prefs().getString("imageurlpath", "").endsWith("/photos/"));
    }

    /** The token made at start is kept until someone signs in, then registered with the server. */
    @Test
    public void tokenRefreshRegistersOnceSignedIn() throws Exception {
        runStarted(MyFirebaseInstanceIDService.class);
        assertEquals(32, prefs().getString("fcmtoken", "").length());
        assertTrue(prefs().getBoolean("fcmtokenrefresh", false));
        runStarted(RegistrationTokenService.class);
        assertTrue("no user yet: left for later", prefs().getBoolean("fcmtokenrefresh", false));

        assertEquals(MainActivity.class, signIn("budi17@contoh.id", true).getClass());
        runStarted(RegistrationTokenService.class);
        waitFor(() -> !prefs().getBoolean("fcmtokenrefresh", true));
    }
}
