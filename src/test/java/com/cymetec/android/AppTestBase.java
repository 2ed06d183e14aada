package com.cymetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import com.cymetec.android.http.impl.callback.PhotoUploadResponseHandler;
import com.cymetec.android.http.impl.callback.ServiceTypeAddResponseHandler;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.callback.UserLoginResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleAddResponseHandler;
import com.cymetec.android.http.impl.client.PhotoConnection;
import com.cymetec.android.http.impl.client.ScheduleConnection;
import com.cymetec.android.http.impl.client.ServiceTypeConnection;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.User;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.receiver.AlarmReceiver;
import com.cymetec.android.service.MyFirebaseMessagingService;
import com.cymetec.android.ui.activity.MainActivity;
import com.cymetec.android.ui.activity.SignInActivity;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.PermissionUtil;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.soundcloud.android.crop.Crop;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Runs the app as its host does: the stubs/ server on loopback (once per class), a device data
 * folder for the database path the app names, and a WorkManager of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final KAuthToken CLIENT = new KAuthToken("ANDROID", "YOUR_CLIENT_SECRET");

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
        User user = register(email);
        if (withVehicle) {
            Vehicle vehicle = vehicle("Avanza Hitam");
            vehicle.odometer = 12000;
            addVehicle(token(user), vehicle);
        }
        return signInFromStart(email);
    }

    /** The sign-in screen, as the app opens it once the intro was seen. */
    protected static SignInActivity openSignIn() throws Exception {
        prefs().edit().putBoolean("showintro", false).commit();
        launchApp();
        return next(SignInActivity.class);
    }

    /** Signs in an account the server has from the app's start; returns the screen the sign-in leads to. */
    protected static Activity signInFromStart(String email) throws Exception {
        SignInActivity signIn = openSignIn();
        type(signIn, R.id.et_username, email);
        type(signIn, R.id.et_password, "rahasia1");
        click(signIn, R.id.btn_login);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
    }

    // ------------------------------------------------------------------ the server, as another device of the user

    /** Waits for the reply a handler put into the reference; fails on an error message. */
    protected static <T> T reply(AtomicReference<Object> reply, Class<T> type) {
        waitFor(() -> reply.get() != null);
        assertTrue(String.valueOf(reply.get()), type.isInstance(reply.get()));
        return type.cast(reply.get());
    }

    protected static UserLoginResponseHandler userHandler(AtomicReference<Object> reply) {
        return new UserLoginResponseHandler() {
            @Override public void onOkResult(User user, String message) { reply.set(user); }
            @Override public void onError(int code, String message) { reply.set(code + " " + message); }
        };
    }

    /** An account with password "rahasia1", made as sign-up makes it. */
    protected static User register(String email) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new UserConnection(app(), CLIENT, CLIENT).register("", email, "Budi", "rahasia1", "Bandung", "", userHandler(reply));
        return reply(reply, User.class);
    }

    protected static KAuthToken token(User user) {
        return new KAuthToken(user.accessToken, user.accessTokenSecret);
    }

    /** The token of the user signed in on the device. */
    protected static KAuthToken userToken() {
        return new KAuthToken(prefs().getString("uat", ""), prefs().getString("uats", ""));
    }

    /** A Toyota Avanza's form (model 1) under that name. */
    protected static Vehicle vehicle(String name) {
        Vehicle vehicle = new Vehicle();
        vehicle.name = name;
        vehicle.modelId = "1";
        vehicle.tranyId = "1";
        vehicle.fuelTypeId = "1";
        vehicle.fuelId = "1";
        vehicle.year = "2018";
        vehicle.color = "Hitam";
        vehicle.dateBought = "2018-01-15";
        vehicle.licensePlate = "D 1234 AB";
        vehicle.licenseExpired = "2027-01-15";
        vehicle.owner = "Budi";
        vehicle.vin = "";
        vehicle.engineNumber = "";
        vehicle.profilePhoto = "";
        return vehicle;
    }

    /** A vehicle the user adds from elsewhere (another device). */
    protected static Sync addVehicle(KAuthToken user, Vehicle vehicle) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new VehicleConnection(CLIENT, user).add(vehicle, new VehicleAddResponseHandler() {
            @Override public void onSuccess(Sync sync, String reqCode) { reply.set(sync); }
            @Override public void onError(int code, String msg) { reply.set(msg); }
        });
        return reply(reply, Sync.class);
    }

    protected static void addVehicle(KAuthToken user, String name) {
        addVehicle(user, vehicle(name));
    }

    /** Sends one request whose reply is the sync shape and waits for it. */
    protected static Sync sync(Consumer<SyncResponseHandler> request) {
        AtomicReference<Object> reply = new AtomicReference<>();
        request.accept(new SyncResponseHandler() {
            @Override public void onOkResult(Sync sync, String msg) { reply.set(sync); }
            @Override public void onZeroResult(String msg) { reply.set("zero"); }
            @Override public void onError(int code, String msg) { reply.set(code + " " + msg); }
        });
        return reply(reply, Sync.class);
    }

    /** A "Ganti oli" service type and a schedule of it for the vehicle, made on the server; returns both replies. */
    protected static Sync[] serverSchedule(KAuthToken user, String vehicleId, String onDate, String reminderDate) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new ServiceTypeConnection(CLIENT, user).add("Ganti oli", new ServiceTypeAddResponseHandler() {
            @Override public void onSuccess(Sync sync, String msg) { reply.set(sync); }
            @Override public void onError(int code, String msg) { reply.set(code + " " + msg); }
        });
        Sync type = reply(reply, Sync.class);
        Schedule schedule = new Schedule();
        schedule.vehicleId = vehicleId;
        schedule.serviceTypeId = type.serviceTypes.get(0).id;
        schedule.expenseTypeId = "";
        schedule.onDate = onDate;
        schedule.reminderDate = reminderDate;
        schedule.notes = "";
        return new Sync[]{type, sync(h -> new ScheduleConnection(CLIENT, user).add(schedule, h))};
    }

    /** Uploads a photo file; returns the URL the server serves it under. */
    protected static String upload(File photo) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new PhotoConnection(CLIENT, null).upload("user", "user", photo.getPath(), new PhotoUploadResponseHandler() {
            @Override public void onOkResult(String url, String msg) { reply.set(url); }
            @Override public void onError(int code, String msg) { reply.set(code); }
        });
        return reply(reply, String.class);
    }

    /** A small JPEG file at that path (its folder made first). */
    protected static File jpeg(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * A photo from the camera: the button, the picker's camera button, a small image where the capture
     * Uri points, then the crop screen's result.
     */
    protected static void takePhoto(Activity activity, int buttonId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.STORAGE_PERMISSIONS);
        click(activity, buttonId);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        jpeg(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(out.getPath());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        idle();
    }

    /** A data message handed to the app's messaging service, as the system starts it. */
    protected static void push(String type, String userId) {
        Bundle data = new Bundle();
        data.putString("from", "server");
        data.putString("type", type);
        data.putString("userId", userId);
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        idle();
    }

    // ------------------------------------------------------------------ the app's own store

    protected static final long DAY = 86400000L;

    /** A time that many days from now, as the app stores dates. */
    protected static String inDays(int days) {
        return DateUtil.timeMilisToString(System.currentTimeMillis() + days * DAY + 60000, "yyyy-MM-dd HH:mm:00");
    }

    /** The alarms set to AlarmReceiver. */
    protected static List<ScheduledAlarm> reminders() {
        List<ScheduledAlarm> list = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && AlarmReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                list.add(alarm);
            }
        }
        return list;
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("bspref", Context.MODE_PRIVATE);
    }

    protected static SQLiteDatabase database() {
        return SQLiteDatabase.openDatabase("/data/data/com.cymetec.android/cymetec.db", null, 0);
    }

    /** Rows of the app's database matching the SQL (values as parameters). */
    protected static int count(String sql, String... args) {
        try (SQLiteDatabase db = database(); Cursor c = db.rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    /** The first value a query on the app's database gives (null: no row). */
    protected static String one(String sql, String... args) {
        try (SQLiteDatabase db = database(); Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    // ------------------------------------------------------------------ screens

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /**
     * Lets the screens' loads (AsyncTasks, run one after another) finish and deliver, as they do on a
     * device before the user's next tap.
     */
    protected static void finishBackgroundLoads() {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> last = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(last);
            try {
                last.get(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        View view = root.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** Measures and lays a view out on a 1080x1920 screen. */
    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The screen's live fragment of that class (the newest, if an old one is still leaving). */
    protected static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> cls) {
        T found = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded() && !f.isRemoving()) found = cls.cast(f);
        }
        if (found == null) throw new AssertionError("no " + cls.getSimpleName());
        return found;
    }

    /** A tap on a drawer item of the main screen. */
    protected static void openDrawerItem(MainActivity main, int navId) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        idle();
    }

    /** A tap on one of the shown section's tabs. */
    protected static void selectTab(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
    }

    /** Taps the positive button of the confirmation the app shows. */
    protected static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the screen's done button and waits for it to close. */
    protected static void done(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(activity::isFinishing);
    }

    /** Waits for a screen to close, then hands its result to the screen that started it. */
    protected static void returnTo(Activity caller, Activity finished) {
        waitFor(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }
}
