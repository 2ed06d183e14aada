/*
 * Reads the odometer-log object from an add reply into an OdometerLog, parsing only the odometer
 * reading as an int. It is delivered to onSuccess inside a Sync whose odometerLogs list holds just
 * that entry.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OdometerLogAddResponseHandler extends BukuServisResponseHandler {
	
	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {			
		OdometerLog odometerLog = new OdometerLog();
		odometerLog.id = getString(results, "id");
		odometerLog.vehicleId = getString(results, "vehicleId");
		odometerLog.date = getString(results, "date");
		odometerLog.notes = getString(results, "notes");
		odometerLog.status = getString(results, "status");
		odometerLog.lastUpdate = getString(results, "lastUpdate");
		odometerLog.odometer = getInt(results, "odometer");

		Sync sync = new Sync();
		sync.odometerLogs = new ArrayList<OdometerLog>();
		sync.odometerLogs.add(odometerLog);		
		
		onSuccess(sync, msg);
	}
		
	public abstract void onSuccess(Sync sync, String msg);

	/**
	 * Left empty, so a zero-results reply triggers no callback unless a subclass overrides it.
	 */
	public void onZeroResult(String time) {}
}
