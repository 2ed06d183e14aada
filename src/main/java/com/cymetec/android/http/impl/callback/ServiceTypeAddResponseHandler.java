/*
 * Maps the service-type object from an add reply into a ServiceType of string fields. It becomes
 * the single entry of Sync.serviceTypes, and the Sync and message go to onSuccess.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ServiceTypeAddResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		Sync sync = new Sync();
		sync.serviceTypes = new ArrayList<ServiceType>();
		ServiceType serviceType = new ServiceType();
		serviceType.id = getString(results, "id");
		serviceType.userId = getString(results, "userId");
		serviceType.name = getString(results, "name");
		serviceType.status = getString(results, "status");
		serviceType.lastUpdate = getString(results, "lastUpdate");

		sync.serviceTypes.add(serviceType);
		
		onSuccess(sync, msg);
	}
	
	public abstract void onSuccess(Sync sync, String msg);

	/**
	 * Empty default, so a zero-results reply produces no callback.
	 */
	public void onZeroResult(String time) {}
}
