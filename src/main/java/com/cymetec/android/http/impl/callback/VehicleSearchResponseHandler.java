/*
 * Turns a vehicle search response into Vehicle objects and hands them, with the next page number,
 * to the subclass's onSuccess. onOkResult reads the "vehicle" array and builds each Vehicle from
 * the item and its nested "user" and "type" objects. It reads "paging.next" only after every item
 * has parsed. Any exception along the way is printed and sent to onZeroResult with the raw
 * response text.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.User;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.model.VehicleMake;
import com.cymetec.android.model.VehicleModel;
import com.cymetec.android.model.VehicleType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VehicleSearchResponseHandler extends BukuServisResponseHandler {

	public abstract void onSuccess(ArrayList<Vehicle> vehicles, int nextPage);

	@Override
	public void onZeroResult(String responseBody) {
		;
	}
	
	@Override
	public final void onOkResult(JSONObject response, JSONArray array, String ts, String responseStr) {
		try {
			// getJSONArray throws when "vehicle" is missing or not an array, which lands in the
			// catch below.
			JSONArray vehicles = response.getJSONArray("vehicle");

			int count = vehicles.length();

			// An empty array calls neither onSuccess nor onZeroResult.
			if (count > 0) {
				ArrayList<Vehicle> list = new ArrayList<Vehicle>();
				
				for (int i = 0; i < count; i++) {
					JSONObject item = vehicles.getJSONObject(i);

					JSONObject jOwner = item.getJSONObject("user");
					JSONObject jType = item.getJSONObject("type");
					
					Vehicle v = new Vehicle();
					v.user = new User();
					v.user.id = getString(jOwner, "id");
					v.user.name = getString(jOwner, "name");
					v.user.photo = getString(jOwner, "photo");

					v.type = new VehicleType();
					v.type.id = getString(jType, "id");
					v.type.name = getString(jType, "name");

					v.make = new VehicleMake();
					// Make and model arrive as flat strings on the item, so only their name fields
					// are filled.
					v.make.name = getString(item, "maker");
					
					v.model = new VehicleModel();
					v.model.name = getString(item, "model");
					
					v.id = getString(item, "id");
					v.name = getString(item, "name");
					v.year = getString(item, "year");
					v.color = getString(item, "color");
					v.licensePlate = getString(item, "licensePlate");
					v.profilePhoto = getString(item, "profilePhoto");
					
					list.add(v);
				}

				// A failure in any item or in paging means the partly built list is dropped and
				// never delivered.
				JSONObject paging = response.getJSONObject("paging");
				int nextPage = getInt(paging, "next");
				
				onSuccess(list, nextPage);
			}

		} catch (Exception e) {
			// The catch is for Exception, so runtime errors such as a null field access also end
			// in onZeroResult.
			e.printStackTrace();
			onZeroResult(responseStr);
		}
	}
}
