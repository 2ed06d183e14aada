/*
 * Builds one FuelLog from the object returned after adding a fuel entry. It is stored as the sole
 * element of Sync.fuelLogs, and onSuccess is called with that Sync and the message.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FuelLogAddResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		Sync sync = new Sync();
		sync.fuelLogs = new ArrayList<FuelLog>();
		FuelLog fuelLog = new FuelLog();
		fuelLog.id = getString(results, "id");
		fuelLog.fuelId = getString(results, "fuelId");
		fuelLog.userId = getString(results, "userId");
		fuelLog.vehicleId = getString(results, "vehicleId");
		fuelLog.locationId = getString(results, "locationId");
		fuelLog.date = getString(results, "date");
		fuelLog.notes = getString(results, "notes");
		fuelLog.status = getString(results, "status");
		fuelLog.lastUpdate = getString(results, "lastUpdate");
		// Quantities such as litre, price, total and the per-km, per-litre and per-day ratios are
		// read as doubles, while odometer, trip and isFull below are read as ints.
		fuelLog.litre = getDouble(results, "litre");
		fuelLog.price = getDouble(results, "price");
		fuelLog.total = getDouble(results, "total");
		fuelLog.pricePerKm = getDouble(results, "pricePerKm");
		fuelLog.kmPerLitre = getDouble(results, "kmPerLitre");
		fuelLog.pricePerDay = getDouble(results, "pricePerDay");
		fuelLog.litrePerDay = getDouble(results, "litrePerDay");
		fuelLog.odometer = getInt(results, "odometer");
		fuelLog.trip = getInt(results, "trip");
		fuelLog.isFull = getInt(results, "isFull");

		sync.fuelLogs.add(fuelLog);
		
		onSuccess(sync, msg);
	}
	
	public abstract void onSuccess(Sync sync, String msg);

	/**
	 * No-op default for a zero-results reply.
	 */
	public void onZeroResult(String time) {}
}
