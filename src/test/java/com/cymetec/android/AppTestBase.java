package com.cymetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cymetec.android.http.impl.callback.UserLoginResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleAddResponseHandler;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.User;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.SignInActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app as its host does: the stubs/ server on loopback (once per class), a device data
 * folder for the database path the app names, and a WorkManager of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpDevice() {
        new File("/data/data/com.cymetec.android").mkdirs();
        // A WorkManager for this test's application (the process-wide one, and its constraint
        // trackers, would outlive it).
        Trackers.setInstance(null);
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run until the condition holds (server replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity from the manifest, as the system does, and lets the splash timer run. */
    protected static Activity launchApp() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    /** Opens the activity the app started last, checking that it is the expected screen. */
    protected static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * An account made on the server (as sign-up does), optionally with one vehicle, then signed in
     * through the app from its start. Returns the screen the sign-in leads to.
     */
    protected static Activity signIn(String email, boolean withVehicle) throws Exception {
        KAuthToken client = new KAuthToken("ANDROID", "YOUR_CLIENT_SECRET");
        AtomicReference<Object> reply = new AtomicReference<>();
        new UserConnection(app(), client, client).register("", email, "Budi", "rahasia1", "Bandung", "",
                new UserLoginResponseHandler() {
                    @Override public void onOkResult(User user, String lastUpdate) { reply.set(user); }
                    @Override public void onError(int code, String msg) { reply.set(msg); }
                });
        waitFor(() -> reply.get() != null);
        User user = (User) reply.get();
        if (withVehicle) {
            reply.set(null);
            Vehicle vehicle = new Vehicle();
            vehicle.name = "Avanza Hitam";
            vehicle.modelId = "1";
            vehicle.tranyId = "1";
            vehicle.fuelTypeId = "1";
            vehicle.fuelId = "1";
            vehicle.year = "2018";
            vehicle.color = "Hitam";
            vehicle.dateBought = "2018-01-15";
            vehicle.odometer = 12000;
            vehicle.licensePlate = "D 1234 AB";
            vehicle.licenseExpired = "2027-01-15";
            vehicle.owner = "Budi";
            vehicle.vin = "";
            vehicle.engineNumber = "";
            vehicle.profilePhoto = "";
            new VehicleConnection(client, new KAuthToken(user.accessToken, user.accessTokenSecret)).add(vehicle,
                    new VehicleAddResponseHandler() {
                        @Override public void onSuccess(Sync sync, String reqCode) { reply.set(sync); }
                        @Override public void onError(int code, String msg) { reply.set(msg); }
                    });
            waitFor(() -> reply.get() != null);
            assertTrue(String.valueOf(reply.get()), reply.get() instanceof Sync);
        }
        app().getSharedPreferences("bspref", Context.MODE_PRIVATE).edit().putBoolean("showintro", false).commit();
        launchApp();
        SignInActivity signIn = next(SignInActivity.class);
        type(signIn, R.id.et_username, email);
        type(signIn, R.id.et_password, "rahasia1");
        click(signIn, R.id.btn_login);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
