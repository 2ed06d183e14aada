/*
 * Sends vehicle requests to the remote API. Each method packs its arguments into an HttpParams map
 * and joins FirebaseConfig.getApiUrl() with a fixed /vehicle/... .json path. It then hands both to
 * the inherited post or get along with the caller's handler. add, edit, addPhoto, deletePhoto and
 * delete use post, while search, info, service, fuel, expense and odometer use get. No method
 * returns a value or stores anything in fields, so results arrive only through the
 * AsyncHttpResponseHandler. Every method handles a KAuthException the same way, calling the
 * handler's onFailure with status 0 and null headers and body instead of throwing.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.util.FirebaseConfig;

/**
 * Adds no fields; both tokens are only handed to the HttpConnection constructor.
 */
public class VehicleConnection extends HttpConnection {

	public VehicleConnection(KAuthToken clientToken, KAuthToken privateToken) {
		super(clientToken, privateToken);
	}

	/**
	 * Builds the create request from the vehicle with no id key. The key list matches edit's apart
	 * from id, so a new field has to be added to both methods.
	 */
	public void add(final Vehicle vehicle, AsyncHttpResponseHandler handler) {

		HttpParams httpParams = new HttpParams();
		httpParams.put("name", new HttpValues(vehicle.name));
		httpParams.put("model_id", new HttpValues(vehicle.modelId));
		httpParams.put("trany_id", new HttpValues(vehicle.tranyId));
		httpParams.put("fuel_type_id", new HttpValues(vehicle.fuelTypeId));
		httpParams.put("fuel_id", new HttpValues(vehicle.fuelId));
		httpParams.put("year", new HttpValues(vehicle.year));
		httpParams.put("color", new HttpValues(vehicle.color));
		httpParams.put("is_used", new HttpValues(vehicle.isUsed));
		httpParams.put("date_bought", new HttpValues(vehicle.dateBought));
		httpParams.put("price_bought", new HttpValues(vehicle.priceBought));
		httpParams.put("odometer_bought", new HttpValues(vehicle.odometerBought));
		// financing is always sent as 1 whatever the vehicle holds, and initial_payment below
		// repeats priceBought; edit sends the same two values.
		httpParams.put("financing", new HttpValues(1));
		httpParams.put("initial_payment", new HttpValues(vehicle.priceBought));
		httpParams.put("odometer", new HttpValues(vehicle.odometer));
		httpParams.put("vin", new HttpValues(vehicle.vin));
		httpParams.put("engine_number", new HttpValues(vehicle.engineNumber));
		httpParams.put("license_plate", new HttpValues(vehicle.licensePlate));
		httpParams.put("license_expired", new HttpValues(vehicle.licenseExpired));
		httpParams.put("license_reminder", new HttpValues(vehicle.licenseReminder));
		httpParams.put("license_reminder_day", new HttpValues(vehicle.licenseReminderDay));
		httpParams.put("owner_name", new HttpValues(vehicle.owner));
		httpParams.put("privacy", new HttpValues(vehicle.privacy));
		httpParams.put("privacy_info", new HttpValues(vehicle.privacyInfo));
		httpParams.put("privacy_service", new HttpValues(vehicle.privacyService));
		httpParams.put("privacy_fuel", new HttpValues(vehicle.privacyFuel));
		httpParams.put("privacy_expense", new HttpValues(vehicle.privacyExpense));
		httpParams.put("privacy_odometer", new HttpValues(vehicle.privacyOdometer));
		httpParams.put("photo", new HttpValues(vehicle.profilePhoto));

		// The base URL is read from FirebaseConfig on every call rather than kept in a field, so
		// each request uses the value current at that moment.
		String apiUrl = FirebaseConfig.getApiUrl();
		String uri = apiUrl + "/vehicle/add.json";
		// If signing fails, the KAuthException is printed and passed to the handler's onFailure,
		// and this method returns normally.
		try {
			this.post(uri, httpParams, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * Posts the same keys as add, plus id taken from vehicle.id, to /vehicle/edit.json instead of
	 * /vehicle/add.json.
	 */
	public void edit(final Vehicle vehicle, AsyncHttpResponseHandler handler) {

		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(vehicle.id));
		httpParams.put("name", new HttpValues(vehicle.name));
		httpParams.put("model_id", new HttpValues(vehicle.modelId));
		httpParams.put("trany_id", new HttpValues(vehicle.tranyId));
		httpParams.put("fuel_type_id", new HttpValues(vehicle.fuelTypeId));
		httpParams.put("fuel_id", new HttpValues(vehicle.fuelId));
		httpParams.put("year", new HttpValues(vehicle.year));
		httpParams.put("color", new HttpValues(vehicle.color));
		httpParams.put("is_used", new HttpValues(vehicle.isUsed));
		httpParams.put("date_bought", new HttpValues(vehicle.dateBought));
		httpParams.put("price_bought", new HttpValues(vehicle.priceBought));
		httpParams.put("odometer_bought", new HttpValues(vehicle.odometerBought));
		httpParams.put("financing", new HttpValues(1));
		httpParams.put("initial_payment", new HttpValues(vehicle.priceBought));
		httpParams.put("odometer", new HttpValues(vehicle.odometer));
		httpParams.put("vin", new HttpValues(vehicle.vin));
		httpParams.put("engine_number", new HttpValues(vehicle.engineNumber));
		httpParams.put("license_plate", new HttpValues(vehicle.licensePlate));
		httpParams.put("license_expired", new HttpValues(vehicle.licenseExpired));
		httpParams.put("license_reminder", new HttpValues(vehicle.licenseReminder));
		httpParams.put("license_reminder_day", new HttpValues(vehicle.licenseReminderDay));
		httpParams.put("owner_name", new HttpValues(vehicle.owner));
		httpParams.put("privacy", new HttpValues(vehicle.privacy));
		httpParams.put("privacy_info", new HttpValues(vehicle.privacyInfo));
		httpParams.put("privacy_service", new HttpValues(vehicle.privacyService));
		httpParams.put("privacy_fuel", new HttpValues(vehicle.privacyFuel));
		httpParams.put("privacy_expense", new HttpValues(vehicle.privacyExpense));
		httpParams.put("privacy_odometer", new HttpValues(vehicle.privacyOdometer));
		httpParams.put("photo", new HttpValues(vehicle.profilePhoto));

		String apiUrl = FirebaseConfig.getApiUrl();
		String uri = apiUrl + "/vehicle/edit.json";
		try {
			this.post(uri, httpParams, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			// Same failure path as add: the handler gets status 0 with null headers and body,
			// which is the call every method here makes when the KAuthException arrives.
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * Sends the caller's already encoded photo string under photo; nothing here encodes, checks or
	 * trims it.
	 */
	public void addPhoto(String vehicleID, String encodeBase64, AsyncHttpResponseHandler handler) {

		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(vehicleID));
		httpParams.put("photo", new HttpValues(encodeBase64));

		String httpURL = FirebaseConfig.getApiUrl();
		String uri = httpURL + "/vehicle/addphoto.json";
		try {
			this.post(uri, httpParams, true, handler);
		} catch (final KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * Takes the same id and photo pair as addPhoto and differs only in posting to
	 * /vehicle/delphoto.json, so callers pass the encoded photo string here too.
	 */
	public void deletePhoto(String vehicleID, String encodeBase64, AsyncHttpResponseHandler handler) {

		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(vehicleID));
		httpParams.put("photo", new HttpValues(encodeBase64));

		String httpURL = FirebaseConfig.getApiUrl();
		String uri = httpURL + "/vehicle/delphoto.json";
		try {
			this.post(uri, httpParams, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * Posts only the vehicle id to /vehicle/delete.json.
	 */
	public void delete(String vehicleID, AsyncHttpResponseHandler handler) {

		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(vehicleID));

		String httpURL = FirebaseConfig.getApiUrl();
		String uri = httpURL + "/vehicle/delete.json";
		try {
			this.post(uri, httpParams, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * offset goes out unchanged as page with no scaling, and items is fixed at 15. For example,
	 * search("ford", 2, h) sends keyword ford, page 2 and items 15.
	 */
	public void search(String query, int offset, AsyncHttpResponseHandler handler) {

		HttpParams httpParams = new HttpParams();
		httpParams.put("keyword", new HttpValues(query));
		httpParams.put("page", new HttpValues(offset));
		httpParams.put("items", new HttpValues(15));

		String apiUrl = FirebaseConfig.getApiUrl();
		String uri = apiUrl + "/vehicle/search.json";
		try {
			// search and info are the only reads here that pass false as the third argument; the
			// four per-vehicle reads below pass true.
			this.get(uri, httpParams, false, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * Fetches one vehicle by id with get, unlike edit and delete, which post the id.
	 */
	public void info(String id, AsyncHttpResponseHandler handler) {
		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(id));

		String apiUrl = FirebaseConfig.getApiUrl();
		String uri = apiUrl + "/vehicle/info.json";
		try {
			this.get(uri, httpParams, false, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	/**
	 * service, fuel, expense and odometer differ only in the path they call; each sends just the
	 * id in a fresh HttpParams.
	 */
	public void service(String vehicleID, AsyncHttpResponseHandler handler) {
		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(vehicleID));

		String apiUrl = FirebaseConfig.getApiUrl();
		String uri = apiUrl + "/vehicle/service.json";
		try {
			this.get(uri, httpParams, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}

	public void fuel(String vehicleID, AsyncHttpResponseHandler handler) {
		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(vehicleID));

		String apiUrl = FirebaseConfig.getApiUrl();
		String uri = apiUrl + "/vehicle/fuel.json";
		try {
			this.get(uri, httpParams, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}

	}

	public void expense(String vehicleID, AsyncHttpResponseHandler handler) {
		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(vehicleID));

		String apiUrl = FirebaseConfig.getApiUrl();
		String uri = apiUrl + "/vehicle/expense.json";
		try {
			this.get(uri, httpParams, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}

	}

	/**
	 * As in each method here, a new HttpParams is built per call, so two calls made one after
	 * another share no request data.
	 */
	public void odometer(String vehicleID, AsyncHttpResponseHandler handler) {
		HttpParams httpParams = new HttpParams();
		httpParams.put("id", new HttpValues(vehicleID));

		String apiUrl = FirebaseConfig.getApiUrl();
		String uri = apiUrl + "/vehicle/odometer.json";
		try {
			this.get(uri, httpParams, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			// The handler is still told of the failure, so a caller waiting on it is not left
			// without a callback.
			handler.onFailure(0, null, null, e);
		}

	}
}
