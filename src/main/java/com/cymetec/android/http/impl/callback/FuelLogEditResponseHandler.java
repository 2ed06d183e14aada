/*
 * Handles an OK edit reply that carries an "updated" array of fuel logs and an optional
 * "newLocation" object. Fuel logs go into fuelLogs and the location becomes the single entry of
 * locations, both in one Sync passed with the message to onSuccess. Any JSON error goes to onError
 * with code 0 instead.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Sync;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FuelLogEditResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		try {
			// The "updated" key is required: if it is missing, getJSONArray throws and neither the
			// fuel logs nor the location are delivered.
			JSONArray updated = results.getJSONArray("updated");
			int count = updated.length();

			Sync sync = new Sync();

			// A reply with two updated entries, for example, yields a fuelLogs list of size two in
			// the same order; an empty array leaves fuelLogs unassigned here.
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
					
					Debug.i("---" + fuelLog.date);
				}
			} 
			
			// newLocation is optional; when it is absent or null, locations is not assigned and
			// only the fuel logs are passed on.
			if (!results.isNull("newLocation")) {
				sync.locations = new ArrayList<Location>();
				JSONObject l = results.getJSONObject("newLocation");
				Location loc = new Location();
				loc.id = getString(l, "id");
				loc.userId = getString(l, "userId");
				loc.typeId = getString(l, "typeId");
				loc.name = getString(l, "name");
				loc.status = getString(l, "status");
				loc.lastUpdate = getString(l, "lastUpdate");
				
				sync.locations.add(loc);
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
