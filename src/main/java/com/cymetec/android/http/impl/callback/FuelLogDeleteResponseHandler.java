/*
 * Reads the "updated" array of an OK delete reply, turns each element into a FuelLog and collects
 * them in Sync.fuelLogs, then calls onSuccess once with the message. If the results lack that
 * array, or an element is not an object, the reply goes to onError with code 0 instead of
 * onSuccess.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Sync;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FuelLogDeleteResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		try {
			// getJSONArray throws JSONException if "updated" is missing or not an array; control
			// then jumps to the catch and onSuccess is skipped.
			JSONArray updated = results.getJSONArray("updated");
			int count = updated.length();

			Sync sync = new Sync();

			// With an empty array fuelLogs is not assigned here, so the Sync reaches onSuccess
			// with no fuel logs set by this method.
			if (count > 0) {
				sync.fuelLogs = new ArrayList<FuelLog>();
				for (int i = 0; i < count; i++) {
					JSONObject d = updated.getJSONObject(i);
					FuelLog fuelLog = new FuelLog();
					fuelLog.id = getString(d, "id");
					fuelLog.fuelId = getString(d, "fuelId");
					fuelLog.userId = getString(d, "userId");
					fuelLog.vehicleId = getString(d, "vehicleId");
					fuelLog.locationId = getString(d, "locationId");
					fuelLog.date = getString(d, "date");
					fuelLog.notes = getString(d, "notes");
					fuelLog.status = getString(d, "status");
					fuelLog.lastUpdate = getString(d, "lastUpdate");
					fuelLog.litre = getDouble(d, "litre");
					fuelLog.price = getDouble(d, "price");
					fuelLog.total = getDouble(d, "total");
					fuelLog.pricePerKm = getDouble(d, "pricePerKm");
					fuelLog.kmPerLitre = getDouble(d, "kmPerLitre");
					fuelLog.pricePerDay = getDouble(d, "pricePerDay");
					fuelLog.litrePerDay = getDouble(d, "litrePerDay");
					fuelLog.odometer = getInt(d, "odometer");
					fuelLog.trip = getInt(d, "trip");
					fuelLog.isFull = getInt(d, "isFull");
											
					sync.fuelLogs.add(fuelLog);
					
					// Logs each entry's date through Debug as it is added.
					Debug.i("---" + fuelLog.date);
				}
			} 
			
			onSuccess(sync, msg);
        } catch (JSONException e) {
			e.printStackTrace();
			onError(0, "Invalid json response: " + e.getMessage());
        }
	}
	

	public abstract void onSuccess(Sync sync, String msg);

	public void onZeroResult(String time) {}
}
