package com.cymetec.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.cymetec.android.http.impl.callback.PhotoUploadResponseHandler;
import com.cymetec.android.http.impl.callback.UserLoginResponseHandler;
import com.cymetec.android.http.impl.callback.VehicleAddResponseHandler;
import com.cymetec.android.http.impl.client.PhotoConnection;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.http.impl.client.VehicleConnection;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.User;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.service.MyFirebaseMessagingService;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Records made on the server as another device of the user would, and reads of the app's own store. */
public final class ServerFixture {

    public static final KAuthToken CLIENT = new KAuthToken("ANDROID", "YOUR_CLIENT_SECRET");

    private ServerFixture() {
    }

    /** Waits for the reply a handler put into the reference; fails on an error message. */
    public static <T> T reply(AtomicReference<Object> reply, Class<T> type) {
        AppTestBase.waitFor(() -> reply.get() != null);
        assertTrue(String.valueOf(reply.get()), type.isInstance(reply.get()));
        return type.cast(reply.get());
    }

    public static UserLoginResponseHandler userHandler(AtomicReference<Object> reply) {
        return new UserLoginResponseHandler() {
            @Override public void onOkResult(User user, String message) { reply.set(user); }
            @Override public void onError(int code, String message) { reply.set(code + " " + message); }
        };
    }

    /** An account with password "rahasia1", made as sign-up makes it. */
    public static User register(String email) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new UserConnection(AppTestBase.app(), CLIENT, CLIENT).register("", email, "Budi", "rahasia1", "Bandung", "", userHandler(reply));
        return reply(reply, User.class);
    }

    /** A vehicle the user adds from elsewhere (another device). */
    public static void addVehicle(KAuthToken user, String name) {
        Vehicle v = new Vehicle();
        v.name = name;
        v.modelId = v.tranyId = v.fuelTypeId = v.fuelId = "1";
        v.year = "2019";
        v.color = "Putih";
        v.dateBought = "2019-02-01";
        v.licensePlate = "B 1 CD";
        v.licenseExpired = "2029-02-01";
        v.owner = "Budi";
        v.vin = v.engineNumber = v.profilePhoto = "";
        AtomicReference<Object> reply = new AtomicReference<>();
        new VehicleConnection(CLIENT, user).add(v, new VehicleAddResponseHandler() {
            @Override public void onSuccess(Sync sync, String reqCode) { reply.set(sync); }
            @Override public void onError(int code, String msg) { reply.set(msg); }
        });
        reply(reply, Sync.class);
    }

    /** Uploads a photo file; returns the URL the server serves it under. */
    public static String upload(File photo) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new PhotoConnection(CLIENT, null).upload("user", "user", photo.getPath(), new PhotoUploadResponseHandler() {
            @Override public void onOkResult(String url, String msg) { reply.set(url); }
            @Override public void onError(int code, String msg) { reply.set(code); }
        });
        return reply(reply, String.class);
    }

    /** A data message handed to the app's messaging service, as the system starts it. */
    public static void push(String type, String userId) {
        Bundle data = new Bundle();
        data.putString("from", "server");
        data.putString("type", type);
        data.putString("userId", userId);
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences prefs() {
        return AppTestBase.app().getSharedPreferences("bspref", Context.MODE_PRIVATE);
    }

    public static KAuthToken userToken() {
        return new KAuthToken(prefs().getString("uat", ""), prefs().getString("uats", ""));
    }

    /** Rows of the app's database matching the SQL (values as parameters). */
    public static int count(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/com.cymetec.android/cymetec.db", null, 0);
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }
}
