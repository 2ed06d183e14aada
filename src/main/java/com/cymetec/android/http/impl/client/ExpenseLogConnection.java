/*
 * Sends expense log create, update and delete requests as POSTs through HttpConnection, using the
 * two tokens given at construction. Each method builds HttpParams from the model or id, appends a
 * fixed path to FirebaseConfig.getApiUrl(), and posts with the flag true. A KAuthException thrown
 * by post is printed and reported straight to the handler's onFailure with status 0 and no headers
 * or body. Responses otherwise reach the caller only through the handler.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.util.FirebaseConfig;

public class ExpenseLogConnection extends HttpConnection {

	public ExpenseLogConnection(KAuthToken token, KAuthToken extraToken) {
		super(token, extraToken);
	}

	public void add(ExpenseLog model, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("vehicle_id", new HttpValues(model.vehicleId));
		params.put("type_id", new HttpValues(model.typeId));
		params.put("location_id", new HttpValues(model.locationId));
		// schedule_id is sent only by add. Edit leaves it out of its request.
		params.put("schedule_id", new HttpValues(model.scheduleId));
		params.put("odometer", new HttpValues(model.odometer));
		params.put("total", new HttpValues(model.total));
		params.put("date", new HttpValues(model.date));
		params.put("notes", new HttpValues(model.notes));

		final String rel = FirebaseConfig.getApiUrl() + "/expenselog/add.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			// onFailure is invoked directly on the calling thread, not dispatched through the
			// handler's message path.
			handler.onFailure(0, null, null, e);
		}
	}

	public void edit(ExpenseLog model, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		// Edit sends the record id plus the add fields, except schedule_id.
		params.put("id", new HttpValues(model.id));
		params.put("vehicle_id", new HttpValues(model.vehicleId));
		params.put("type_id", new HttpValues(model.typeId));
		params.put("location_id", new HttpValues(model.locationId));
		params.put("odometer", new HttpValues(model.odometer));
		params.put("total", new HttpValues(model.total));
		params.put("date", new HttpValues(model.date));
		params.put("notes", new HttpValues(model.notes));

		final String rel = FirebaseConfig.getApiUrl() + "/expenselog/edit.json";			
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

		final String rel = FirebaseConfig.getApiUrl() + "/expenselog/delete.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}
}
