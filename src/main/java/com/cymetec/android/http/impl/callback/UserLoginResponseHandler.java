/*
 * Turns a login response into a User and, when a userData object is present, into a Sync snapshot
 * of the account's records, then hands the user to the abstract two-argument onOkResult. Top-level
 * fields of resp fill the user first. Next, each required array under userData becomes a list of
 * model objects, and the deletedObjects map supplies arrays of removed ids. Parsing runs in a
 * fixed order inside one try block, so a JSONException stops at the first bad section and leaves
 * every earlier section filled. The final callback fires on both the success and the failure path.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.SparePart;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.User;
import com.cymetec.android.model.Vehicle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserLoginResponseHandler extends BukuServisResponseHandler 
{

	/**
	 * Receives the parsed user; the second argument gets msg, while the lu value is stored in
	 * user.lastUpdate instead.
	 */
	public abstract void onOkResult(User user, String lastUpdate);

	/**
	 * Overridden with an empty body, so a zero-result login does nothing unless a subclass
	 * overrides it again.
	 */
	@Override
	public void onZeroResult(String lastUpdate) {
		
	}

	/**
	 * Final, so subclasses receive only the finished User; the last step calls onOkResult(user,
	 * msg), both after a full parse and after a caught JSONException.
	 */
	@Override
	public final void onOkResult(JSONObject resp, JSONArray data, String msg, String lu)
	{	
		User user = new User();
		user.id = getString(resp, "userId");
		user.email = getString(resp, "userEmail"); 
		user.name = getString(resp, "userName");
		user.location = getString(resp, "userLocation");
		user.photo = getString(resp, "userPhoto");
		user.facebookId = getString(resp, "userFacebookId");
		user.googleId = getString(resp, "userGoogleId");
		user.facebookName = getString(resp, "userFacebookName");
		user.googleName = getString(resp, "userGoogleName");
		user.verified = getInt(resp, "userVerified");
		user.accessToken = getString(resp, "accessToken");
		user.accessTokenSecret = getString(resp, "accessTokenSecret");
		user.lastUpdate = lu;
		// Stays null when userData is absent or JSON null, and also when reading the vehicle array
		// throws, because that read comes before the Sync is created.
		user.sync = null;
		// Only the integer 1 counts as set; 0, 2 or any other value gives false.
		user.hasSetPassword = getInt(resp, "userHasSetPassword") == 1;
		
		try{
			
			// isNull is true both for a missing key and for a JSON null, so either case skips all
			// sync parsing and keeps user.sync null.
			if (!resp.isNull("userData")) {
				
				// getJSONObject throws JSONException if userData is present but not an object; the
				// catch below then reports it.
				JSONObject jsonData = resp.getJSONObject("userData");			
				JSONArray array;
				JSONObject json;
				
				// This and every later getJSONArray call under userData requires its key; a
				// missing or non-array value throws and skips every remaining section.
				array = jsonData.getJSONArray("vehicle");			
				user.sync = new Sync();
				// Tags the snapshot with the same id read from userId above.
				user.sync.userId = user.id;			
				int length = array.length();
				// Lists are created only for non-empty arrays, so an empty array leaves the
				// matching Sync field unassigned rather than holding an empty list; the same
				// pattern repeats in every section below.
				if (length > 0) {			
					
					user.sync.vehicles = new ArrayList<Vehicle>();			
					
					for (int i = 0; i < length; i++) {					
						// getJSONObject(i) throws if an element is not an object, which aborts
						// this loop and all later sections.
						json = array.getJSONObject(i);
						
						Vehicle vehicle = new Vehicle();
						vehicle.id = getString(json, "id");			
						vehicle.userId = getString(json, "userId");
						vehicle.name = getString(json, "name");
						vehicle.modelId = getString(json, "modelId");
						// Field names differ from JSON keys in places: tranyTypeId feeds tranyId,
						// fuel feeds fuelId and ownerName feeds owner.
						vehicle.tranyId = getString(json, "tranyTypeId");
						vehicle.fuelTypeId = getString(json, "fuelTypeId");
						vehicle.fuelId = getString(json, "fuel");
						vehicle.year = getString(json, "year");
						vehicle.color = getString(json, "color");
						vehicle.dateBought = getString(json, "dateBought");
						vehicle.vin = getString(json, "vin");
						vehicle.engineNumber = getString(json, "engineNumber");
						vehicle.owner = getString(json, "ownerName");
						vehicle.licensePlate = getString(json, "licensePlate");
						vehicle.licenseExpired = getString(json, "licenseExpired");
						vehicle.profilePhoto = getString(json, "profilePhoto");
						vehicle.status = getString(json, "status");
						vehicle.lastUpdate = getString(json, "lastUpdate");
						// isUsed, financing, the two reminder settings and the six privacy flags
						// are read as ints, and the two money amounts as doubles.
						vehicle.isUsed = getInt(json, "isUsed");
						vehicle.odometer = getInt(json, "odometer");
						vehicle.odometerBought = getInt(json, "odometerBought");
						vehicle.financing = getInt(json, "financing");
						vehicle.licenseReminder = getInt(json, "licenseReminder");
						vehicle.licenseReminderDay = getInt(json, "licenseReminderDay");
						vehicle.privacy = getInt(json, "privacy");
						vehicle.privacyInfo = getInt(json, "privacyInfo");
						vehicle.privacyService = getInt(json, "privacyService");
						vehicle.privacyFuel = getInt(json, "privacyFuel");
						vehicle.privacyExpense = getInt(json, "privacyExpense");
						vehicle.privacyOdometer = getInt(json, "privacyOdometer");
						vehicle.priceBought = getDouble(json, "priceBought");
						vehicle.initialPayment = getDouble(json, "initialPayment");
						vehicle.photos = null;
                        // Every vehicle must carry a photos array, or the read throws. For photos
                        // ["a","b"] the result is a two-element String array, and an empty array
                        // leaves photos null.
                        JSONArray jPhotos = json.getJSONArray("photos");
						if (jPhotos.length() > 0){
							vehicle.photos = new String[jPhotos.length()];
							for (int u = 0; u < jPhotos.length(); u++)
							{
								vehicle.photos[u] = jPhotos.getString(u);
							}
					    }

						user.sync.vehicles.add(vehicle);
					}				
				}
				
				// The server key is serviceLog, and performById below maps to performId.
				array = jsonData.getJSONArray("serviceLog");
				length = array.length();
				if (length > 0) {				
					user.sync.serviceLogs = new ArrayList<ServiceLog>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						ServiceLog service = new ServiceLog();
						service.id = getString(json, "id");
						service.userId = getString(json, "userId");
						service.vehicleId = getString(json, "vehicleId");
						service.typeId = getString(json, "typeId");
						service.performId = getString(json, "performById");
						service.locationId = getString(json, "locationId");
						service.scheduleId = getString(json, "scheduleId");
						service.notes = getString(json, "notes");
						service.date = getString(json, "date");
						service.invoice = getString(json, "invoice");
						service.status = getString(json, "status");
						service.lastUpdate = getString(json, "lastUpdate");
						service.total = getDouble(json, "total");
						service.odometer = getInt(json, "odometer");

						user.sync.serviceLogs.add(service);
					}				
				}
				
				// Service items point to their service record through serviceId and carry actionId
				// and partId references.
				array = jsonData.getJSONArray("serviceItem");
				length = array.length();
				if (length > 0) {				
					user.sync.serviceItems = new ArrayList<ServiceItem>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						ServiceItem item = new ServiceItem();
						item.id = getString(json, "id");
						item.serviceId = getString(json, "serviceId");
						item.actionId = getString(json, "actionId");
						item.partId = getString(json, "partId");
						item.name = getString(json, "name");
						item.status = getString(json, "status");
						item.lastUpdate = getString(json, "lastUpdate");
						item.total = getDouble(json, "total");
						
						user.sync.serviceItems.add(item);
					}				
				}
				
				// Schedules mix date fields (onDate, reminderDate) with km counts (onKm, repeatKm,
				// reminderKm), plus repeatTime and a done flag, all read as ints except the dates.
				array = jsonData.getJSONArray("schedule");
				length = array.length();
				if (length > 0) {				
					user.sync.schedules = new ArrayList<Schedule>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						Schedule schedule = new Schedule();
						schedule.id = getString(json, "id");
						schedule.vehicleId = getString(json, "vehicleId");
						schedule.expenseTypeId = getString(json, "expenseTypeId");
						schedule.serviceTypeId = getString(json, "serviceTypeId");
						schedule.onDate = getString(json, "onDate");
						schedule.reminderDate = getString(json, "reminderDate");
						schedule.notes = getString(json, "notes");
						schedule.status = getString(json, "status");
						schedule.lastUpdate = getString(json, "lastUpdate");
						schedule.onKm = getInt(json, "onKm");
						schedule.repeatKm = getInt(json, "repeatKm");
						schedule.repeatTime = getInt(json, "repeatTime");
						schedule.reminderKm = getInt(json, "reminderKm");
						schedule.done = getInt(json, "done");
						
						user.sync.schedules.add(schedule);
					}				
				}
				
				// Fuel logs carry seven doubles, from litre through litrePerDay, while odometer,
				// trip and isFull are ints.
				array = jsonData.getJSONArray("fuelLog");
				length = array.length();
				if (length > 0) {				
					user.sync.fuelLogs = new ArrayList<FuelLog>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						FuelLog fuel = new FuelLog();
						fuel.id = getString(json, "id");
						fuel.fuelId = getString(json, "fuelId");
						fuel.userId = getString(json, "userId");
						fuel.vehicleId = getString(json, "vehicleId");
						fuel.locationId = getString(json, "locationId");
						fuel.date = getString(json, "date");
						fuel.notes = getString(json, "notes");
						fuel.status = getString(json, "status");
						fuel.lastUpdate = getString(json, "lastUpdate");						
						fuel.litre = getDouble(json, "litre");
						fuel.price = getDouble(json, "price");
						fuel.total = getDouble(json, "total");
						fuel.pricePerKm = getDouble(json, "pricePerKm");
						fuel.kmPerLitre = getDouble(json, "kmPerLitre");
						fuel.pricePerDay = getDouble(json, "pricePerDay");
						fuel.litrePerDay = getDouble(json, "litrePerDay");						
						fuel.odometer = getInt(json, "odometer");
						fuel.trip = getInt(json, "trip");
						fuel.isFull = getInt(json, "isFull");

						user.sync.fuelLogs.add(fuel);
					}				
				}
				
				array = jsonData.getJSONArray("expenseLog");
				length = array.length();
				if (length > 0) {				
					user.sync.expenseLogs = new ArrayList<ExpenseLog>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						ExpenseLog expense = new ExpenseLog();
						expense.id = getString(json, "id");						
						expense.userId = getString(json, "userId");
						expense.vehicleId = getString(json, "vehicleId");
						expense.typeId = getString(json, "typeId");
						expense.locationId = getString(json, "locationId");
						expense.date = getString(json, "date");
						expense.notes = getString(json, "notes");
						expense.status = getString(json, "status");
						expense.lastUpdate = getString(json, "lastUpdate");
						expense.odometer = getInt(json, "odometer");
						expense.total = getDouble(json, "total");

						user.sync.expenseLogs.add(expense);
					}				
				}
				
				// Odometer entries map the isInit key to the init field.
				array = jsonData.getJSONArray("odometerLog");
				length = array.length();
				if (length > 0) {				
					user.sync.odometerLogs = new ArrayList<OdometerLog>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						OdometerLog odometer = new OdometerLog();
						odometer.id = getString(json, "id");
						odometer.userId = getString(json, "userId");
						odometer.vehicleId = getString(json, "vehicleId");
						odometer.date = getString(json, "date");
						odometer.notes = getString(json, "notes");
						odometer.status = getString(json, "status");
						odometer.lastUpdate = getString(json, "lastUpdate");
						odometer.init = getInt(json, "isInit");
						odometer.odometer = getInt(json, "odometer");

						user.sync.odometerLogs.add(odometer);
					}				
				}
				
				// Expense types carry a recurrenceId; the serviceType section below has the same
				// shape without it.
				array = jsonData.getJSONArray("expenseType");
				length = array.length();
				if (length > 0) {				
					user.sync.expenseTypes = new ArrayList<ExpenseType>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						ExpenseType expenseType = new ExpenseType();
						expenseType.id = getString(json, "id");
						expenseType.userId = getString(json, "userId");		
						expenseType.recurrenceId = getString(json, "recurrenceId");
						expenseType.name = getString(json, "name");
						expenseType.status = getString(json, "status");
						expenseType.lastUpdate = getString(json, "lastUpdate");

						user.sync.expenseTypes.add(expenseType);
					}				
				}
				
				array = jsonData.getJSONArray("serviceType");
				length = array.length();
				if (length > 0) {				
					user.sync.serviceTypes = new ArrayList<ServiceType>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						ServiceType serviceType = new ServiceType();
						serviceType.id = getString(json, "id");
						serviceType.userId = getString(json, "userId");		
						serviceType.name = getString(json, "name");
						serviceType.status = getString(json, "status");
						serviceType.lastUpdate = getString(json, "lastUpdate");

						user.sync.serviceTypes.add(serviceType);
					}				
				}
				
				// Location adds a typeId to the id, userId, name, status and lastUpdate fields
				// that the type sections share.
				array = jsonData.getJSONArray("location");
				length = array.length();
				if (length > 0) {				
					user.sync.locations = new ArrayList<Location>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						Location location = new Location();
						location.id = getString(json, "id");
						location.userId = getString(json, "userId");
						location.typeId = getString(json, "typeId");
						location.name = getString(json, "name");
						location.status = getString(json, "status");
						location.lastUpdate = getString(json, "lastUpdate");

						user.sync.locations.add(location);
					}				
				}
				
				// This is the last data section; each element gets the same five fields that
				// SparePartAddResponseHandler reads from a single response.
				array = jsonData.getJSONArray("sparePart");
				length = array.length();
				if (length > 0) {				
					user.sync.spareParts = new ArrayList<SparePart>();				
					for (int i = 0; i < length; i++) {					
						json = array.getJSONObject(i);
						
						SparePart sparePart = new SparePart();
						sparePart.id = getString(json, "id");
						sparePart.userId = getString(json, "userId");
						sparePart.name = getString(json, "name");
						sparePart.status = getString(json, "status");
						sparePart.lastUpdate = getString(json, "lastUpdate");

						user.sync.spareParts.add(sparePart);
					}			
				}
				
				// type id deleted objects
				json = jsonData.getJSONObject("deletedObjects");	
				
				// Deleted ids are read for nine kinds, each guarded by isNull so a missing or null
				// entry is skipped. An empty array leaves the field unassigned, and ids ["7","9"]
				// become a two-element String array.
				if (!json.isNull("vehicle")) {
					array = json.getJSONArray("vehicle");
					length = array.length();
					if (length > 0) {
						user.sync.vehicleDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.vehicleDeleted[i] = array.getString(i);
						}
					}
				}
				
				// The key here is service, while the record list above uses serviceLog.
				if (!json.isNull("service")) {
					array = json.getJSONArray("service");
					length = array.length();
					if (length > 0) {
						user.sync.serviceDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.serviceDeleted[i] = array.getString(i);
						}
					}
				}
				
				if (!json.isNull("serviceItem")) {
					array = json.getJSONArray("serviceItem");
					length = array.length();
					if (length > 0) {
						user.sync.serviceItemDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.serviceItemDeleted[i] = array.getString(i);
						}
					}
				}
				
				if (!json.isNull("schedule")) {
					array = json.getJSONArray("schedule");
					length = array.length();
					if (length > 0) {
						user.sync.scheduleDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.scheduleDeleted[i] = array.getString(i);
						}
					}
				}
				
				if (!json.isNull("fuelLog")) {
					array = json.getJSONArray("fuelLog");
					length = array.length();
					if (length > 0) {
						user.sync.fuelLogDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.fuelLogDeleted[i] = array.getString(i);
						}
					}
				}
				
				if (!json.isNull("odometerLog")) {
					array = json.getJSONArray("odometerLog");
					length = array.length();
					if (length > 0) {
						user.sync.odometerLogDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.odometerLogDeleted[i] = array.getString(i);
						}
					}
				}
				
				if (!json.isNull("expenseLog")) {
					array = json.getJSONArray("expenseLog");
					length = array.length();
					if (length > 0) {
						user.sync.expenseLogDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.expenseLogDeleted[i] = array.getString(i);
						}
					}
				}
				
				if (!json.isNull("expenseType")) {
					array = json.getJSONArray("expenseType");
					length = array.length();
					if (length > 0) {
						user.sync.expenseTypeDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.expenseTypeDeleted[i] = array.getString(i);
						}
					}
				}
				
				if (!json.isNull("sparePart")) {
					array = json.getJSONArray("sparePart");
					length = array.length();
					if (length > 0) {
						user.sync.sparePartDeleted = new String[length];
						for (int i = 0; i < length; i++) {
							user.sync.sparePartDeleted[i] = array.getString(i);
						}
					}
				}																
			}
		}
		catch(JSONException e){
			// Prints the stack trace, then reports code 0 with the parser message through onError.
			e.printStackTrace();		
			onError(0, "Invalid json response: "+ e.getMessage());
		}
			
		// Also reached after a JSONException, so the caller then gets onError followed by
		// onOkResult, with the user fields set and any sync sections parsed before the failure.
		onOkResult(user, msg);
	}

}
