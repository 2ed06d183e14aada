/*
 * Turns a server sync reply into a Sync object and hands it to a subclass. The final
 * onOkResult(JSONObject, ...) reads an optional settings block and then, if a data object is
 * present, walks a fixed sequence of named arrays under it. It builds one model record per JSON
 * item and collects the records into lists on the Sync. It then reads the nested deletedObjects
 * object into per-type String arrays. Parsing is all-or-nothing: the abstract onOkResult(Sync,
 * String) receives the result only when every step succeeds, and any JSONException becomes an
 * onError call instead.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.FuelType;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.LocationType;
import com.cymetec.android.model.Model;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.ServiceAction;
import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.ServicePerformer;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.SparePart;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.TranyType;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.model.VehicleMake;
import com.cymetec.android.model.VehicleModel;
import com.cymetec.android.model.VehicleType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only the consumer callback; because the parsing method is final, every
 * subclass shares the same JSON-to-model mapping.
 */
public abstract class SyncResponseHandler extends BukuServisResponseHandler {
	
	/**
	 * Final so subclasses cannot replace the parsing. dateNow becomes the Sync's lastUpdate, and
	 * responseData is passed through unchanged to the subclass callback.
	 */
	@Override
	public final void onOkResult(JSONObject response, JSONArray heads, String responseData, String dateNow) {
		try {
			// Reused by every section below to hold the length of the array being parsed. Each
			// section reassigns it before reading it, so a value never leaks from one section into
			// the next.
			int counter = 0;
			
			// Filled in field by field across the whole method. A sync that fails partway through
			// is dropped and never delivered.
			final Sync sync = new Sync();
			// Default so the path field is set even when the reply carries no settings block.
			sync.imageUrlPath = "";
			// The caller-supplied timestamp, not a server field, is stored as this sync's last
			// update.
			sync.lastUpdate = dateNow;
			
			// isNull is true both for a missing key and for an explicit JSON null, so either form
			// skips the settings block.
			if (!response.isNull("settings")) {
				final JSONObject itemSetting = response.getJSONObject("settings");
				// getString throws JSONException when imageUrlPath is absent from settings, which
				// sends the whole reply to onError.
				sync.imageUrlPath = itemSetting.getString("imageUrlPath");
			}
			
			// Without data, the reply is delivered at once with only lastUpdate and imageUrlPath
			// set. deletedObjects lives inside data, so no deletions are read either.
			if (response.isNull("data")) {
				onOkResult(sync, responseData);
				return;
			}
			
			// Each section below follows the same pattern: skip a missing or null key, skip an
			// empty array, otherwise create the list and append one record per element in server
			// order. An element that is not a JSON object makes getJSONObject throw and aborts the
			// whole sync.
			JSONObject data = response.getJSONObject("data");
			if (!data.isNull("vehicleType")) {
				JSONArray array = data.getJSONArray("vehicleType");
				counter = array.length();
				// The list is created only for a non-empty array, so an empty array and a missing
				// key both leave sync.vehicleTypes as the Sync constructor set it.
				if (counter > 0) {
					sync.vehicleTypes = new ArrayList<VehicleType>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						VehicleType record = new VehicleType();
						
						// Every scalar field is read through the inherited getString, getInt and
						// getDouble helpers. The key-to-field mapping is fixed here and has to
						// match the server's key names exactly.
						record.id = getString(item, "id");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.vehicleTypes.add(record);
					}
				}
			}
			
			if (!data.isNull("vehicleMake")) {
				JSONArray array = data.getJSONArray("vehicleMake");
				counter = array.length();
				if (counter > 0) {
					sync.vehicleMakes = new ArrayList<VehicleMake>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						VehicleMake record = new VehicleMake();
						
						record.id = getString(item, "id");
						record.name = getString(item, "name");
						
						record.typeId = getString(item, "typeId");
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.vehicleMakes.add(record);
					}
				}
			}
			
			if (!data.isNull("vehicleModel")) {
				JSONArray array = data.getJSONArray("vehicleModel");
				counter = array.length();
				if (counter > 0) {
					sync.vehicleModels = new ArrayList<VehicleModel>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						VehicleModel record = new VehicleModel();
						
						record.id = getString(item, "id");
						record.makeId = getString(item, "makeId");
						record.parentId = getString(item, "parentId");
						record.name = getString(item, "name");
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.vehicleModels.add(record);
					}
				}
			}
			
			if (!data.isNull("tranyType")) {
				JSONArray array = data.getJSONArray("tranyType");
				counter = array.length();
				if (counter > 0) {
					sync.tranyTypes = new ArrayList<TranyType>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						TranyType record = new TranyType();
						
						record.id = getString(item, "id");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.tranyTypes.add(record);
					}
				}
			}
			
			if (!data.isNull("locationType")) {
				JSONArray array = data.getJSONArray("locationType");
				counter = array.length();
				if (counter > 0) {
					sync.locationTypes = new ArrayList<LocationType>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						LocationType record = new LocationType();
						
						record.id = getString(item, "id");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.locationTypes.add(record);
					}
				}
			}
			
			if (!data.isNull("fuelType")) {
				JSONArray array = data.getJSONArray("fuelType");
				counter = array.length();
				if (counter > 0) {
					sync.fuelTypes = new ArrayList<FuelType>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						FuelType record = new FuelType();
						
						record.id = getString(item, "id");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.fuelTypes.add(record);
					}
				}
			}
			
			// Among the plain name-and-status sections, fuel alone carries a numeric field,
			// octane, read as an int.
			if (!data.isNull("fuel")) {
				JSONArray array = data.getJSONArray("fuel");
				counter = array.length();
				if (counter > 0) {
					sync.fuels = new ArrayList<Fuel>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						Fuel record = new Fuel();
						
						record.id = getString(item, "id");
						record.typeId = getString(item, "typeId");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						record.octane = getInt(item, "octane");
						
						sync.fuels.add(record);
					}
				}
			}
			
			if (!data.isNull("servicePerformer")) {
				JSONArray array = data.getJSONArray("servicePerformer");
				counter = array.length();
				if (counter > 0) {
					sync.servicePerformers = new ArrayList<ServicePerformer>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						ServicePerformer record = new ServicePerformer();
						
						record.id = getString(item, "id");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.servicePerformers.add(record);
					}
				}
			}
			
			if (!data.isNull("serviceAction")) {
				JSONArray array = data.getJSONArray("serviceAction");
				counter = array.length();
				if (counter > 0) {
					sync.serviceActions = new ArrayList<ServiceAction>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						ServiceAction record = new ServiceAction();
						
						record.id = getString(item, "id");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.serviceActions.add(record);
					}
				}
			}
			
			// Vehicle is the largest record and the only one with a nested array, photos.
			if (!data.isNull("vehicle")) {
				JSONArray array = data.getJSONArray("vehicle");
				counter = array.length();
				if (counter > 0) {
					sync.vehicles = new ArrayList<Vehicle>();
					// c is declared alongside t so the inner photos loop reuses one index variable
					// for every vehicle.
					for (int t = 0, c; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						Vehicle record = new Vehicle();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						
						record.name = getString(item, "name");
						
						record.modelId = getString(item, "modelId");
						// Several JSON keys differ from the field names here: tranyTypeId fills
						// tranyId, fuel fills fuelId and, below, ownerName fills owner.
						record.tranyId = getString(item, "tranyTypeId");
						record.fuelTypeId = getString(item, "fuelTypeId");
						record.fuelId = getString(item, "fuel");
						
						record.year = getString(item, "year");
						record.color = getString(item, "color");
						record.dateBought = getString(item, "dateBought");
						record.vin = getString(item, "vin");
						record.engineNumber = getString(item, "engineNumber");
						record.owner = getString(item, "ownerName");
						record.licensePlate = getString(item, "licensePlate");
						record.licenseExpired = getString(item, "licenseExpired");
						record.profilePhoto = getString(item, "profilePhoto");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						// Flags, counters and privacy settings are all read as ints and copied as
						// given, with no range check in this method.
						record.isUsed = getInt(item, "isUsed");
						record.odometer = getInt(item, "odometer");
						record.odometerBought = getInt(item, "odometerBought");
						record.financing = getInt(item, "financing");
						
						record.licenseReminder = getInt(item, "licenseReminder");
						record.licenseReminderDay = getInt(item, "licenseReminderDay");
						
						record.privacy = getInt(item, "privacy");
						record.privacyInfo = getInt(item, "privacyInfo");
						record.privacyService = getInt(item, "privacyService");
						record.privacyFuel = getInt(item, "privacyFuel");
						record.privacyExpense = getInt(item, "privacyExpense");
						record.privacyOdometer = getInt(item, "privacyOdometer");
						
						// Money amounts are read as doubles, unlike the int odometer values above.
						record.priceBought = getDouble(item, "priceBought");
						record.initialPayment = getDouble(item, "initialPayment");
						
						// photos stays null rather than becoming an empty array when the vehicle
						// has no photos, so readers of the field must null-check it.
						record.photos = null;
						
						// Unlike the section keys, photos is read with getJSONArray directly. A
						// vehicle item with no photos key, or with null there, therefore throws
						// and aborts the entire sync.
						final JSONArray photos = item.getJSONArray("photos");
						if (photos.length() > 0) {
							// Example: photos ["a.jpg", "b.jpg"] gives a paths array of length 2
							// holding those two strings in the same order.
							final String paths[] = new String[photos.length()];
								
							for (c = 0; c < photos.length(); c++) {
								paths[c] = photos.getString(c);
							}
							
							record.photos = paths;
						}
						
						sync.vehicles.add(record);
					}
				}
			}
			
			if (!data.isNull("serviceLog")) {
				JSONArray array = data.getJSONArray("serviceLog");
				counter = array.length();
				if (counter > 0) {
					sync.serviceLogs = new ArrayList<ServiceLog>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						ServiceLog record = new ServiceLog();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						record.vehicleId = getString(item, "vehicleId");
						record.typeId = getString(item, "typeId");
						// The JSON key performById fills the performId field.
						record.performId = getString(item, "performById");
						record.locationId = getString(item, "locationId");
						record.scheduleId = getString(item, "scheduleId");
						record.notes = getString(item, "notes");
						record.date = getString(item, "date");
						record.invoice = getString(item, "invoice");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						// The log total is a double while the odometer reading is an int.
						record.total = getDouble(item, "total");
						record.odometer = getInt(item, "odometer");
						
						sync.serviceLogs.add(record);
					}
				}
			}
			
			// Each service item carries its own total, read as a double.
			if (!data.isNull("serviceItem")) {
				JSONArray array = data.getJSONArray("serviceItem");
				counter = array.length();
				if (counter > 0) {
					sync.serviceItems = new ArrayList<ServiceItem>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						ServiceItem record = new ServiceItem();
						
						record.id = getString(item, "id");
						record.serviceId = getString(item, "serviceId");
						record.actionId = getString(item, "actionId");
						record.partId = getString(item, "partId");
						
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						record.total = getDouble(item, "total");
						
						sync.serviceItems.add(record);
					}
				}
			}
			
			if (!data.isNull("schedule")) {
				JSONArray array = data.getJSONArray("schedule");
				counter = array.length();
				if (counter > 0) {
					sync.schedules = new ArrayList<Schedule>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						Schedule record = new Schedule();
						
						record.id = getString(item, "id");
						record.vehicleId = getString(item, "vehicleId");
						record.expenseTypeId = getString(item, "expenseTypeId");
						record.serviceTypeId = getString(item, "serviceTypeId");
						record.onDate = getString(item, "onDate");
						record.reminderDate = getString(item, "reminderDate");
						record.notes = getString(item, "notes");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						// Distance and repeat settings and the done flag are parsed as ints, while
						// onDate and reminderDate stay strings as sent.
						record.onKm = getInt(item, "onKm");
						record.repeatKm = getInt(item, "repeatKm");
						record.repeatTime = getInt(item, "repeatTime");
						record.reminderKm = getInt(item, "reminderKm");
						record.done = getInt(item, "done");
						
						sync.schedules.add(record);
					}
				}
			}
			
			// The fuel log has the most derived figures: seven doubles and three ints.
			if (!data.isNull("fuelLog")) {
				JSONArray array = data.getJSONArray("fuelLog");
				counter = array.length();
				if (counter > 0) {
					sync.fuelLogs = new ArrayList<FuelLog>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						FuelLog record = new FuelLog();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						record.fuelId = getString(item, "fuelId");
						record.userId = getString(item, "userId");
						record.vehicleId = getString(item, "vehicleId");
						record.locationId = getString(item, "locationId");
						record.date = getString(item, "date");
						record.notes = getString(item, "notes");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						// The per-litre, per-km and per-day figures are taken from the server as
						// sent. Nothing is computed from litre, price or odometer in this method.
						record.litre = getDouble(item, "litre");
						record.price = getDouble(item, "price");
						record.total = getDouble(item, "total");
						record.pricePerKm = getDouble(item, "pricePerKm");
						record.kmPerLitre = getDouble(item, "kmPerLitre");
												
						record.pricePerDay = getDouble(item, "pricePerDay");
						record.litrePerDay = getDouble(item, "litrePerDay");
						
						record.odometer = getInt(item, "odometer");
						record.trip = getInt(item, "trip");
						
						// isFull is kept as an int rather than converted to a boolean.
						record.isFull = getInt(item, "isFull");
						
						sync.fuelLogs.add(record);
					}
				}
			}
			
			if (!data.isNull("expenseLog")) {
				JSONArray array = data.getJSONArray("expenseLog");
				counter = array.length();
				if (counter > 0) {
					sync.expenseLogs = new ArrayList<ExpenseLog>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						ExpenseLog record = new ExpenseLog();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						record.vehicleId = getString(item, "vehicleId");
						record.typeId = getString(item, "typeId");
						record.locationId = getString(item, "locationId");
						record.date = getString(item, "date");
						record.notes = getString(item, "notes");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
												
						record.odometer = getInt(item, "odometer");
						record.total = getDouble(item, "total");
						
						sync.expenseLogs.add(record);
					}
				}
			}
			
			if (!data.isNull("odometerLog")) {
				JSONArray array = data.getJSONArray("odometerLog");
				counter = array.length();
				if (counter > 0) {
					sync.odometerLogs = new ArrayList<OdometerLog>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						OdometerLog record = new OdometerLog();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						record.vehicleId = getString(item, "vehicleId");
						record.date = getString(item, "date");
						record.notes = getString(item, "notes");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						// The JSON key isInit fills the field init.
						record.init = getInt(item, "isInit");
						record.odometer = getInt(item, "odometer");
						
						sync.odometerLogs.add(record);
					}
				}
			}
			
			if (!data.isNull("expenseType")) {
				JSONArray array = data.getJSONArray("expenseType");
				counter = array.length();
				if (counter > 0) {
					sync.expenseTypes = new ArrayList<ExpenseType>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						ExpenseType record = new ExpenseType();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						record.recurrenceId = getString(item, "recurrenceId");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.expenseTypes.add(record);
					}
				}
			}
			
			if (!data.isNull("serviceType")) {
				JSONArray array = data.getJSONArray("serviceType");
				counter = array.length();
				if (counter > 0) {
					sync.serviceTypes = new ArrayList<ServiceType>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						ServiceType record = new ServiceType();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.serviceTypes.add(record);
					}
				}
			}
			
			if (!data.isNull("location")) {
				JSONArray array = data.getJSONArray("location");
				counter = array.length();
				if (counter > 0) {
					sync.locations = new ArrayList<Location>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						Location record = new Location();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						record.typeId = getString(item, "typeId");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.locations.add(record);
					}
				}
			}
			
			if (!data.isNull("recurrenceType")) {
				JSONArray array = data.getJSONArray("recurrenceType");
				counter = array.length();
				if (counter > 0) {
					// Recurrence types go into a list typed by the Model base class, and only the
					// id, name, status and lastUpdate fields are filled.
					sync.recurrenceTypes = new ArrayList<Model>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						Model record = new Location();
						
						record.id = getString(item, "id");
						
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.recurrenceTypes.add(record);
					}
				}
			}
			
			// Spare parts are the last upsert section. After this point data is no longer the data
			// object.
			if (!data.isNull("sparePart")) {
				JSONArray array = data.getJSONArray("sparePart");
				counter = array.length();
				if (counter > 0) {
					sync.spareParts = new ArrayList<SparePart>();
					for (int t = 0; t < counter; t++) {
						JSONObject item = array.getJSONObject(t);
						
						SparePart record = new SparePart();
						
						record.id = getString(item, "id");
						record.userId = getString(item, "userId");
						record.name = getString(item, "name");
						
						record.status = getString(item, "status");
						record.lastUpdate = getString(item, "lastUpdate");
						
						sync.spareParts.add(record);
					}
				}
			}
			
			// data is reassigned to the deletedObjects object, so this step must stay after every
			// upsert section above. getJSONObject throws when deletedObjects is missing or null,
			// so such a reply goes to onError even though all the upserts parsed.
			data = data.getJSONObject("deletedObjects");
			
			// The deletion sections mirror the upsert ones, but each array holds plain values read
			// with getString. For example, ["3", "7"] gives a vehicleTypeDeleted array of length 2
			// holding "3" then "7".
			if (!data.isNull("vehicleType")) {
				JSONArray array = data.getJSONArray("vehicleType");
				counter = array.length();
				if (counter > 0) {
					// As with the lists, the array is allocated only when non-empty, so a reply
					// with no deletions of this type leaves the field unassigned by this method.
					sync.vehicleTypeDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.vehicleTypeDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("vehicleMake")) {
				JSONArray array = data.getJSONArray("vehicleMake");
				counter = array.length();
				if (counter > 0) {
					sync.vehicleMakeDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.vehicleMakeDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("vehicleModel")) {
				JSONArray array = data.getJSONArray("vehicleModel");
				counter = array.length();
				if (counter > 0) {
					sync.vehicleModelDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.vehicleModelDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("tranyType")) {
				JSONArray array = data.getJSONArray("tranyType");
				counter = array.length();
				if (counter > 0) {
					sync.tranyTypeDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.tranyTypeDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("locationType")) {
				JSONArray array = data.getJSONArray("locationType");
				counter = array.length();
				if (counter > 0) {
					sync.locationTypeDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.locationTypeDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("fuelType")) {
				JSONArray array = data.getJSONArray("fuelType");
				counter = array.length();
				if (counter > 0) {
					sync.fuelTypeDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.fuelTypeDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("fuel")) {
				JSONArray array = data.getJSONArray("fuel");
				counter = array.length();
				if (counter > 0) {
					sync.fuelDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.fuelDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("servicePerformer")) {
				JSONArray array = data.getJSONArray("servicePerformer");
				counter = array.length();
				if (counter > 0) {
					sync.servicePerformerDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.servicePerformerDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("serviceAction")) {
				JSONArray array = data.getJSONArray("serviceAction");
				counter = array.length();
				if (counter > 0) {
					sync.serviceActionDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.serviceActionDeleted[t] = array.getString(t);
					}
				}
			}
			
			// Recurrence type deletions are read here, earlier than in the upsert order. Order
			// does not matter, since each section fills only its own field.
			if (!data.isNull("recurrenceType")) {
				JSONArray array = data.getJSONArray("recurrenceType");
				counter = array.length();
				if (counter > 0) {
					sync.recurrenceTypeDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.recurrenceTypeDeleted[t] = array.getString(t);
					}
				}
			}
			
			// A non-string element is converted or rejected by JSONArray.getString. A rejection
			// throws JSONException and aborts the sync like any other parse error.
			if (!data.isNull("vehicle")) {
				JSONArray array = data.getJSONArray("vehicle");
				counter = array.length();
				if (counter > 0) {
					sync.vehicleDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.vehicleDeleted[t] = array.getString(t);
					}
				}
			}
			
			// Deleted service logs come under the key service, not serviceLog as in the upsert
			// section, and land in serviceDeleted.
			if (!data.isNull("service")) {
				JSONArray array = data.getJSONArray("service");
				counter = array.length();
				if (counter > 0) {
					sync.serviceDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.serviceDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("serviceItem")) {
				JSONArray array = data.getJSONArray("serviceItem");
				counter = array.length();
				if (counter > 0) {
					sync.serviceItemDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.serviceItemDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("schedule")) {
				JSONArray array = data.getJSONArray("schedule");
				counter = array.length();
				if (counter > 0) {
					sync.scheduleDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.scheduleDeleted[t] = array.getString(t);
					}
				}
			}
			
			// expenseLog is read before fuelLog here, the reverse of the upsert order, which is
			// harmless because the sections are independent.
			if (!data.isNull("expenseLog")) {
				JSONArray array = data.getJSONArray("expenseLog");
				counter = array.length();
				if (counter > 0) {
					sync.expenseLogDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.expenseLogDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("fuelLog")) {
				JSONArray array = data.getJSONArray("fuelLog");
				counter = array.length();
				if (counter > 0) {
					sync.fuelLogDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.fuelLogDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("odometerLog")) {
				JSONArray array = data.getJSONArray("odometerLog");
				counter = array.length();
				if (counter > 0) {
					sync.odometerLogDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.odometerLogDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("expenseType")) {
				JSONArray array = data.getJSONArray("expenseType");
				counter = array.length();
				if (counter > 0) {
					sync.expenseTypeDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.expenseTypeDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("serviceType")) {
				JSONArray array = data.getJSONArray("serviceType");
				counter = array.length();
				if (counter > 0) {
					sync.serviceTypeDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.serviceTypeDeleted[t] = array.getString(t);
					}
				}
			}
			
			if (!data.isNull("location")) {
				JSONArray array = data.getJSONArray("location");
				counter = array.length();
				if (counter > 0) {
					sync.locationDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.locationDeleted[t] = array.getString(t);
					}
				}
			}
			
			// Spare part deletions are the final section read before the sync is delivered.
			if (!data.isNull("sparePart")) {
				JSONArray array = data.getJSONArray("sparePart");
				counter = array.length();
				if (counter > 0) {
					sync.sparePartDeleted = new String[counter];
					
					for (int t = 0; t < counter; t++) {
						sync.sparePartDeleted[t] = array.getString(t);
					}
				}
			}
			
			// Reached only when every section parsed. The subclass gets the complete Sync together
			// with the raw response text.
			onOkResult(sync, responseData);
			
		} catch (JSONException e) {
			// Any JSONException from any section lands here, so the partial Sync is discarded and
			// onOkResult(Sync, String) is not called. The error is reported through onError with
			// code 0 and the parser's message appended.
			e.printStackTrace();			
			onError(0, "Invalid json response: " + e.getMessage());
		}
	}
	
	/**
	 * Implemented by each subclass to consume a parsed sync. It is called at most once per reply:
	 * either with only the settings fields set when data is absent, or with every present section
	 * filled. It is never called for a reply that went to onError.
	 */
	public abstract void onOkResult(Sync sync, String response);
}
