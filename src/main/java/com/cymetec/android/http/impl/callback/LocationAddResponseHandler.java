/*
 * Copies the location object from an add reply into a Location, every field as a string. It
 * becomes the only entry of Sync.locations, and the Sync and message go to onSuccess.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.Location;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LocationAddResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		Sync sync = new Sync();
		sync.locations = new ArrayList<Location>();
		Location loc = new Location();
		loc.id = getString(results, "id");
		loc.userId = getString(results, "userId");
		loc.typeId = getString(results, "typeId");
		loc.name = getString(results, "name");
		loc.status = getString(results, "status");
		loc.lastUpdate = getString(results, "lastUpdate");

		sync.locations.add(loc);
		
		onSuccess(sync, msg);
	}
	
	public abstract void onSuccess(Sync sync, String msg);

	/**
	 * Does nothing by default on a zero-results reply.
	 */
	public void onZeroResult(String time) {}
}
