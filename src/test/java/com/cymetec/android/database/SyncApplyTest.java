/*
 * Builds the payload JSON by hand, turns it into a Sync through the handler's JSON-level
 * onOkResult, and applies it with SyncDb to a fresh copy of the bundled database. It then reads
 * the rows back through VehicleDb and FuelDb. Three updates run in order on the same database
 * handle: a full payload with reference rows, an overwrite that adds one log and deletes another,
 * and a vehicle deletion. Each later update relies on the rows the earlier ones left, so their
 * order matters.
 */
package com.cymetec.android.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** A server sync payload goes through SyncResponseHandler's parser and SyncDb into the asset database. */
@RunWith(RobolectricTestRunner.class)
public class SyncApplyTest {

    /**
     * The first %s takes the vehicle ids to delete and the second takes the fuel-log ids, each as
     * a JSON array. For example, format(DELETED, "[]", "[\"f1\"]") deletes only log f1. The
     * arguments are inserted unescaped, so they must already be valid JSON.
     */
    private static final String DELETED = "{\"vehicle\":%s,\"fuelLog\":%s}";

    /**
     * One vehicle of user u7 that points at model 901 and fuel 91, which the first payload also
     * supplies. Its photos array is the only part the second sync changes.
     */
    private static final String VEHICLE = "{\"id\":\"v1\",\"userId\":\"u7\",\"name\":\"Avanza Hitam\",\"modelId\":\"901\","
            + "\"tranyTypeId\":\"2\",\"fuelTypeId\":\"1\",\"fuel\":\"91\",\"year\":\"2018\",\"color\":\"Hitam\","
            + "\"dateBought\":\"2018-03-01\",\"vin\":\"MHK123\",\"engineNumber\":\"1NR456\",\"ownerName\":\"Budi\","
            + "\"licensePlate\":\"B 1234 XY\",\"licenseExpired\":\"2025-03-01\",\"profilePhoto\":\"p1.jpg\",\"status\":\"1\","
            + "\"lastUpdate\":\"2024-05-01 10:00:00\",\"isUsed\":1,\"odometer\":45210,\"odometerBought\":12000,\"financing\":1,"
            + "\"licenseReminder\":1,\"licenseReminderDay\":7,\"privacy\":1,\"privacyInfo\":1,\"privacyService\":0,"
            + "\"privacyFuel\":1,\"privacyExpense\":0,\"privacyOdometer\":1,\"priceBought\":185000000.5,"
            + "\"initialPayment\":40000000,\"photos\":[\"p1.jpg\",\"p2.jpg\"]}";

    /**
     * Log f1 of vehicle v1. The second sync makes f2 by replacing the quoted "f1", which appears
     * only in the id, so every other field stays the same.
     */
    private static final String FUEL_LOG = "{\"id\":\"f1\",\"userId\":\"u7\",\"vehicleId\":\"v1\",\"fuelId\":\"91\","
            + "\"locationId\":\"\",\"date\":\"2024-04-30 08:00:00\",\"notes\":\"Isi penuh\",\"status\":\"1\","
            + "\"lastUpdate\":\"2024-05-01 10:00:00\",\"litre\":30.5,\"price\":12950,\"total\":394975,\"pricePerKm\":850.25,"
            + "\"kmPerLitre\":15.2,\"pricePerDay\":56425,\"litrePerDay\":4.36,\"odometer\":45210,\"trip\":463,\"isFull\":1}";

    /**
     * Wraps the data in the server envelope with settings and data, then calls the JSON-level
     * onOkResult directly. That call must end in the Sync-level onOkResult, which captures the
     * result. Reaching onZeroResult or onError fails the test at once.
     */
    private static Sync parse(String data) throws Exception {
        JSONObject results = new JSONObject("{\"settings\":{\"imageUrlPath\":\"http://127.0.0.1:18089/photos/\"},"
                + "\"data\":" + data + "}");
        // A one-element array lets the anonymous handler hand its result out, because it can only
        // capture effectively final locals.
        final Sync[] out = new Sync[1];
        new SyncResponseHandler() {
            @Override public void onOkResult(Sync sync, String response) { out[0] = sync; }
            @Override public void onZeroResult(String time) { throw new AssertionError("zero"); }
            @Override public void onError(int code, String msg) { throw new AssertionError(msg); }
        }.onOkResult(results, (JSONArray) null, "", "2024-05-01 10:20:30");
        // Fails the test when the handler returned without calling any callback.
        assertNotNull(out[0]);
        return out[0];
    }

    /**
     * Each call copies the shipped asset database into a new temp file, so every run starts from
     * its schema and reference rows and writes never reach the asset. REPLACE_EXISTING is needed
     * because createTempFile has already created the empty file.
     */
    private static SQLiteDatabase assetDatabase() throws Exception {
        File file = File.createTempFile("cymetec", ".db");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("database/cymetec.db")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // NO_LOCALIZED_COLLATORS skips setting up localized collators for the copied file.
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Test
    public void payloadIsStoredAndDeletedIdsRemoveRows() throws Exception {
        SQLiteDatabase db = assetDatabase();
        // Model 901 and fuel 91 come in this payload, so the vehicle can be read back with those
        // names. Transmission type 2 and fuel type 1 are not sent, so "Otomatis" and "Bensin" at
        // 166–167 come from rows already in the asset database.
        Sync sync = parse("{\"vehicleModel\":[{\"id\":\"901\",\"makeId\":\"1\",\"parentId\":\"\",\"name\":\"Avanza Veloz\","
                + "\"status\":\"1\",\"lastUpdate\":\"2024-05-01 10:00:00\"}],"
                + "\"fuel\":[{\"id\":\"91\",\"typeId\":\"1\",\"name\":\"Pertamax Turbo\",\"octane\":98,\"status\":\"1\","
                + "\"lastUpdate\":\"2024-05-01 10:00:00\"}],"
                + "\"vehicle\":[" + VEHICLE + "],\"fuelLog\":[" + FUEL_LOG + "],"
                + "\"deletedObjects\":" + String.format(DELETED, "[]", "[]") + "}");
        // lastUpdate is the time handed to onOkResult, not any row's lastUpdate. imageUrlPath
        // comes from the settings object.
        assertEquals("2024-05-01 10:20:30", sync.lastUpdate);
        assertEquals("http://127.0.0.1:18089/photos/", sync.imageUrlPath);
        new SyncDb(db).update(sync);

        VehicleDb vehicleDb = new VehicleDb(db);
        List<Vehicle> vehicles = vehicleDb.getList("u7");
        assertEquals(1, vehicles.size());
        Vehicle v = vehicles.get(0);
        assertEquals("v1", v.id);
        assertEquals("Avanza Hitam", v.name);
        assertEquals("Avanza Veloz", v.model.name);
        assertEquals("Otomatis", v.tranyType.name);
        assertEquals("Bensin", v.fuelType.name);
        assertEquals("Pertamax Turbo", v.fuel.name);
        assertEquals("2018", v.year);
        assertEquals("B 1234 XY", v.licensePlate);
        assertEquals("Budi", v.owner);
        assertEquals(45210, v.odometer);
        assertEquals(12000, v.odometerBought);
        assertEquals(7, v.licenseReminderDay);
        // A fractional price must survive storage, within the 0.001 tolerance.
        assertEquals(185000000.5, v.priceBought, 0.001);
        assertEquals(40000000, v.initialPayment, 0.001);
        assertEquals(1, v.privacyFuel);
        assertEquals(0, v.privacyExpense);
        // Photos are checked through getDetail rather than getList.
        assertArrayEquals(new String[] { "p1.jpg", "p2.jpg" }, vehicleDb.getDetail("v1").photos);
        // Rows are filtered by user id, so another user gets none.
        assertTrue(vehicleDb.getList("u8").isEmpty());

        FuelDb fuelDb = new FuelDb(db);
        // Logs are listed by vehicle id, and the fuel name is joined from the fuel row stored by
        // the same sync.
        List<FuelLog> logs = fuelDb.getList("v1");
        assertEquals(1, logs.size());
        FuelLog f = logs.get(0);
        assertEquals("f1", f.id);
        assertEquals("91", f.fuel.id);
        assertEquals("Pertamax Turbo", f.fuel.name);
        assertEquals("2024-04-30 08:00:00", f.date);
        assertEquals("Isi penuh", f.notes);
        assertEquals(30.5, f.litre, 0.001);
        assertEquals(394975, f.total, 0.001);
        assertEquals(15.2, f.kmPerLitre, 0.001);
        assertEquals(463, f.trip);
        assertEquals(1, f.isFull);

        // Second sync: the vehicle comes again without photos (full overwrite), a new log f2 comes, f1 is deleted.
        new SyncDb(db).update(parse("{\"vehicle\":[" + VEHICLE.replace("[\"p1.jpg\",\"p2.jpg\"]", "[]") + "],"
                + "\"fuelLog\":[" + FUEL_LOG.replace("\"f1\"", "\"f2\"") + "],"
                + "\"deletedObjects\":" + String.format(DELETED, "[]", "[\"f1\"]") + "}"));
        // A single remaining row, f2, shows that the insert and the delete in one update both took
        // effect.
        logs = fuelDb.getList("v1");
        assertEquals(1, logs.size());
        assertEquals("f2", logs.get(0).id);
        // An empty photos array clears the stored photos instead of keeping p1 and p2.
        assertEquals(0, vehicleDb.getDetail("v1").photos.length);

        // Third sync: deleting the vehicle also removes its fuel logs.
        new SyncDb(db).update(parse("{\"deletedObjects\":" + String.format(DELETED, "[\"v1\"]", "[]") + "}"));
        // Only the vehicle id is listed for deletion, yet fuelDb must also be empty for v1.
        assertTrue(vehicleDb.getList("u7").isEmpty());
        assertTrue(fuelDb.isEmpty("v1"));
        db.close();
    }
}
