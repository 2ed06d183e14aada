/*
 * Turns the reply to adding a service log into a Sync with one ServiceLog in serviceLogs and the
 * log's line items in serviceItems, then calls onSuccess once with the message. The log itself is
 * mapped first. The items are parsed in a separate try block, so a problem with them does not stop
 * delivery.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ServiceLogAddResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		Sync sync = new Sync();
		sync.serviceLogs = new ArrayList<ServiceLog>();
		ServiceLog serviceLog = new ServiceLog();
		serviceLog.id = getString(results, "id");
		serviceLog.vehicleId = getString(results, "vehicleId");
		serviceLog.typeId = getString(results, "typeId");
		// The server key is "performById" while the model field is performId.
		serviceLog.performId = getString(results, "performById");
		serviceLog.locationId = getString(results, "locationId");
		serviceLog.scheduleId = getString(results, "scheduleId");
		serviceLog.notes = getString(results, "notes");
		serviceLog.date = getString(results, "date");
		serviceLog.invoice = getString(results, "invoice");
		serviceLog.status = getString(results, "status");
		serviceLog.lastUpdate = getString(results, "lastUpdate");
		serviceLog.total = getDouble(results, "total");
		serviceLog.odometer = getInt(results, "odometer");
		
		sync.serviceLogs.add(serviceLog);
		
		// Any exception while reading "items", such as a missing array, is only printed.
		// serviceItems may then be unassigned or hold only the items parsed before the failure,
		// and onSuccess still runs.
		try {
			JSONArray items = results.getJSONArray("items");
			int count = items.length();

			sync.serviceItems = new ArrayList<ServiceItem>();
			for (int i = 0; i < count; i++) {
				JSONObject d = items.getJSONObject(i);
				ServiceItem item = new ServiceItem();
				item.id = getString(d, "id");
				item.serviceId = getString(d, "serviceId");
				item.actionId = getString(d, "actionId");
				item.name = getString(d, "name");
				item.status = getString(d, "status");
				item.lastUpdate = getString(d, "lastUpdate");
				item.total = getDouble(d, "total");
				
				sync.serviceItems.add(item);		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		onSuccess(sync, msg);
	}
	
	public abstract void onSuccess(Sync sync, String msg);

	public void onZeroResult(String time) {}
}
