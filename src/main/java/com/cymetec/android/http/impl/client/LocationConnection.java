/*
 * Posts location add, edit and delete requests through HttpConnection with the flag true, each to
 * a fixed path under FirebaseConfig.getApiUrl(). Add sends name and typeId, edit also sends id,
 * and delete sends only id. A KAuthException from post is printed and handed to the handler's
 * onFailure with status 0.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.model.Location;
import com.cymetec.android.util.FirebaseConfig;

public class LocationConnection extends HttpConnection {

	public LocationConnection(KAuthToken token, KAuthToken extraToken) {
		super(token, extraToken);
	}

	public void add(Location model, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("name", new HttpValues(model.name));
		// The model's typeId is sent under type_id. Other Location fields such as userId or status
		// are never sent.
		params.put("type_id", new HttpValues(model.typeId));

		final String rel = FirebaseConfig.getApiUrl() + "/location/add.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	public void edit(Location model, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		// Edit identifies the record by model.id, so the model must already carry a server id.
		params.put("id", new HttpValues(model.id));
		params.put("name", new HttpValues(model.name));
		params.put("type_id", new HttpValues(model.typeId));

		final String rel = FirebaseConfig.getApiUrl() + "/location/edit.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * Deletion takes a bare id rather than a Location.
	 */
	public void delete(String id, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("id", new HttpValues(id));

		final String rel = FirebaseConfig.getApiUrl() + "/location/delete.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}
}
