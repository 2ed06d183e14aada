/*
 * Posts odometer log add, edit and delete requests through HttpConnection with the flag true, each
 * to a fixed path under FirebaseConfig.getApiUrl(). Add sends vehicle id, odometer, date and
 * notes, edit sends the same fields plus id, and delete sends only id. A KAuthException from post
 * is printed and passed to handler.onFailure with status 0 and null headers and body.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.util.FirebaseConfig;

public class OdometerLogConnection extends HttpConnection {

	public OdometerLogConnection(KAuthToken token, KAuthToken extraToken) {
		super(token, extraToken);
	}

	public void add(OdometerLog model, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("vehicle_id", new HttpValues(model.vehicleId));
		// The odometer value is sent as the model holds it. Nothing here compares it with earlier
		// readings.
		params.put("odometer", new HttpValues(model.odometer));
		params.put("date", new HttpValues(model.date));
		params.put("notes", new HttpValues(model.notes));

		final String rel = FirebaseConfig.getApiUrl() + "/odometerlog/add.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			// onFailure is invoked directly rather than through the handler's message path.
			handler.onFailure(0, null, null, e);
		}
	}

	public void edit(OdometerLog model, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		// Edit relies on model.id to select the record on the server side.
		params.put("id", new HttpValues(model.id));
		params.put("vehicle_id", new HttpValues(model.vehicleId));
		params.put("odometer", new HttpValues(model.odometer));
		params.put("date", new HttpValues(model.date));
		params.put("notes", new HttpValues(model.notes));

		final String rel = FirebaseConfig.getApiUrl() + "/odometerlog/edit.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * Deletion needs only the record id.
	 */
	public void delete(String id, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("id", new HttpValues(id));

		final String rel = FirebaseConfig.getApiUrl() + "/odometerlog/delete.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}
}
