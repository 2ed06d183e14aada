/*
 * Posts fuel log add, edit and delete requests through HttpConnection with the flag true, each to
 * a fixed path under FirebaseConfig.getApiUrl(). Add and edit send the same ten model fields, and
 * edit also sends the record id. Delete sends only the id. A KAuthException from post is printed
 * and passed to the handler's onFailure with status 0 and null headers and body.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.util.FirebaseConfig;

public class FuelLogConnection extends HttpConnection {

	public FuelLogConnection(KAuthToken token, KAuthToken extraToken) {
		super(token, extraToken);
	}

	public void add(FuelLog model, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("vehicle_id", new HttpValues(model.vehicleId));
		params.put("fuel_id", new HttpValues(model.fuelId));
		params.put("location_id", new HttpValues(model.locationId));
		params.put("odometer", new HttpValues(model.odometer));
		// litre, price and total are sent exactly as the model holds them. Nothing here derives
		// total, so 10 litres at 1.5 with a total of 20 is sent unchanged.
		params.put("litre", new HttpValues(model.litre));
		params.put("price", new HttpValues(model.price));
		params.put("total", new HttpValues(model.total));
		// How the isFull value is written into the request is decided by HttpValues.
		params.put("is_full", new HttpValues(model.isFull));
		params.put("date", new HttpValues(model.date));
		params.put("notes", new HttpValues(model.notes));

		final String rel = FirebaseConfig.getApiUrl() + "/fuellog/add.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			// The handler's onFailure runs inline on the caller's thread.
			handler.onFailure(0, null, null, e);
		}
	}

	public void edit(FuelLog model, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		// Apart from this id, the field set matches add, so a field added to one method usually
		// belongs in the other too.
		params.put("id", new HttpValues(model.id));
		params.put("vehicle_id", new HttpValues(model.vehicleId));
		params.put("fuel_id", new HttpValues(model.fuelId));
		params.put("location_id", new HttpValues(model.locationId));
		params.put("odometer", new HttpValues(model.odometer));
		params.put("litre", new HttpValues(model.litre));
		params.put("price", new HttpValues(model.price));
		params.put("total", new HttpValues(model.total));
		params.put("is_full", new HttpValues(model.isFull));
		params.put("date", new HttpValues(model.date));
		params.put("notes", new HttpValues(model.notes));

		final String rel = FirebaseConfig.getApiUrl() + "/fuellog/edit.json";			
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

		final String rel = FirebaseConfig.getApiUrl() + "/fuellog/delete.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}
}
