/*
 * Parses a sync response into one Sync holding service types, locations, spare parts, service logs
 * and service items, then passes it with the timestamp to the subclass's onOkResult(Sync, String).
 * Each of the four top-level arrays is optional. A missing key, a JSON null or an empty array
 * leaves the matching Sync list as Sync created it. Items nested under each service entry are
 * gathered into one serviceItems list, each keeping the serviceId read from its own JSON. A
 * JSONException stops parsing and calls onError with code 0 instead of onOkResult.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.Location;
import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.SparePart;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleServiceResponseHandler extends BukuServisResponseHandler {

	/**
	 * Receives the filled Sync and the ts passed to the JSON overload, unchanged.
	 */
	public abstract void onOkResult(Sync sync, String ts);

	@Override
	public final void onOkResult(JSONObject response, JSONArray array, String ts, String responseStr) {

		try {

			Sync sync = new Sync();

			// data and count are reused by all four sections, and each section reassigns them
			// before reading.
			JSONArray data = null;
			int count = 0;

			// isNull is true both for an absent key and for an explicit JSON null, so either case
			// skips the section without an exception.
			if (!response.isNull("type")) {
				data = response.getJSONArray("type");

				count = data.length();
				// The list is only created for a non-empty array, so consumers get the same unset
				// list for absent and empty data.
				if (count > 0) {

					sync.serviceTypes = new ArrayList<ServiceType>();

					for (int i = 0; i < count; i++) {

						JSONObject o = data.getJSONObject(i);

						ServiceType type = new ServiceType();
						type.id = getString(o, "id");
						type.userId = getString(o, "userId");
						type.name = getString(o, "name");
						type.status = getString(o, "status");
						type.lastUpdate = getString(o, "lastUpdate");

						sync.serviceTypes.add(type);
					}
				}
			}

			if (!response.isNull("location")) {
				data = response.getJSONArray("location");

				count = data.length();
				if (count > 0) {

					sync.locations = new ArrayList<Location>();

					for (int i = 0; i < count; i++) {

						JSONObject o = data.getJSONObject(i);

						Location location = new Location();
						location.id = getString(o, "id");
						location.userId = getString(o, "userId");
						location.typeId = getString(o, "typeId");
						location.name = getString(o, "name");
						location.status = getString(o, "status");
						location.lastUpdate = getString(o, "lastUpdate");

						sync.locations.add(location);
					}
				}
			}

			if (!response.isNull("sparePart")) {
				data = response.getJSONArray("sparePart");

				count = data.length();
				if (count > 0) {

					sync.spareParts = new ArrayList<SparePart>();

					for (int i = 0; i < count; i++) {

						JSONObject o = data.getJSONObject(i);

						SparePart part = new SparePart();
						part.id = getString(o, "id");
						part.userId = getString(o, "userId");
						part.name = getString(o, "name");
						part.status = getString(o, "status");
						part.lastUpdate = getString(o, "lastUpdate");

						sync.spareParts.add(part);
					}
				}
			}

			if (!response.isNull("service")) {
				data = response.getJSONArray("service");

				count = data.length();
				if (count > 0) {

					// serviceItems is created together with serviceLogs. It therefore exists,
					// possibly empty, whenever at least one service arrives, even if no service
					// has items.
					sync.serviceLogs = new ArrayList<ServiceLog>();
					sync.serviceItems = new ArrayList<ServiceItem>();

					for (int i = 0; i < count; i++) {

						JSONObject o = data.getJSONObject(i);

						ServiceLog log = new ServiceLog();
						log.id = getString(o, "id");
						log.userId = getString(o, "userId");
						log.vehicleId = getString(o, "vehicleId");
						log.typeId = getString(o, "typeId");
						// The JSON key "performById" feeds the performId field.
						log.performId = getString(o, "performById");
						log.locationId = getString(o, "locationId");
						log.scheduleId = getString(o, "scheduleId");
						log.notes = getString(o, "notes");
						log.date = getString(o, "date");
						log.invoice = getString(o, "invoice");
						log.status = getString(o, "status");
						log.lastUpdate = getString(o, "lastUpdate");
						// total and odometer go through the numeric helpers. All other fields are
						// kept as strings.
						log.total = getDouble(o, "total");
						log.odometer = getInt(o, "odometer");

						sync.serviceLogs.add(log);

						// Items are optional per log, so a service without them adds only its
						// ServiceLog.
						if (!o.isNull("items")) {
							JSONArray items = o.getJSONArray("items");

							int countItem = items.length();
							if (countItem > 0) {

								for (int j = 0; j < countItem; j++) {

									JSONObject p = items.getJSONObject(j);

									ServiceItem item = new ServiceItem();
									item.id = getString(p, "id");
									item.serviceId = getString(p, "serviceId");
									item.actionId = getString(p, "actionId");
									item.partId = getString(p, "partId");
									item.name = getString(p, "name");
									item.status = getString(p, "status");
									item.lastUpdate = getString(p, "lastUpdate");
									item.total = getDouble(p, "total");

									sync.serviceItems.add(item);
								}
							}
						}
					}
				}
			}

			onOkResult(sync, ts);

		} catch (JSONException e) {
			e.printStackTrace();
			// Status 0 marks a local parse failure rather than an HTTP status, and the parser
			// message is appended for diagnosis.
			onError(0, "Invalid json response: " + e.getMessage());
		}
	}
}
