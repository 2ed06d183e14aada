/*
 * Parses the detail of one vehicle: optional single reference objects for vehicle type, make,
 * model, transmission, fuel type and fuel, followed by the vehicle's own fields and photos at the
 * top level of result. Each reference object that is present becomes a one-element list in the
 * Sync, and the vehicle itself is always placed in a one-element vehicles list. The finished Sync
 * goes to the two-argument onOkResult. A JSONException anywhere, including a missing photos array,
 * goes to onError with code 0, and nothing else is delivered.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelType;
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

public abstract class VehicleInfoResponseHandler extends BukuServisResponseHandler
{
	@Override
	public final void onOkResult(JSONObject result, JSONArray results,
			String reqCode, String userLastUpdate) {
		
		try
		{
			Sync sync = new Sync();
			
			// Unlike the list handlers, each reference here is a single object, not an array;
			// getJSONObject throws if the key holds an array or any other non-object.
			if(!result.isNull("type"))
			{
				JSONObject temp = result.getJSONObject("type");
				VehicleType type = new VehicleType();
				type.id    	    = this.getString(temp, "id");
				type.name  		= this.getString(temp, "name");
				type.status   	= this.getString(temp, "status");
				type.lastUpdate = this.getString(temp, "lastUpdate");
				// Wrapped in a one-element list so the result has the same shape as a full sync.
				// For example, a type and a make in the response give vehicleTypes and
				// vehicleMakes of size 1 each, with the other reference lists unassigned.
				sync.vehicleTypes = new ArrayList<VehicleType>();
				sync.vehicleTypes.add(type);
			}
			
			if(!result.isNull("make"))
			{
				// Here the list is created before parsing; if getJSONObject then throws, the
				// exception still discards the whole Sync, so the order does not matter to
				// callers.
				sync.vehicleMakes = new ArrayList<VehicleMake>();
				JSONObject temp = result.getJSONObject("make");
				VehicleMake make = new VehicleMake();
				make.id    	           = this.getString(temp, "id");
				make.name  			   = this.getString(temp, "name");
				make.typeId  		   = this.getString(temp, "typeId");
				make.status   		   = this.getString(temp, "status");
				make.lastUpdate = this.getString(temp, "lastUpdate");
				sync.vehicleMakes.add(make);
			}
			
			if(!result.isNull("model"))
			{
				sync.vehicleModels = new ArrayList<VehicleModel>();
				JSONObject temp = result.getJSONObject("model");
				VehicleModel model = new VehicleModel();
				model.id    	    = this.getString(temp, "id");
				model.makeId  		= this.getString(temp, "makeId");
				model.name  	    = this.getString(temp, "name");
				model.parentId   	= this.getString(temp, "parentId");
				model.status 	    = this.getString(temp, "status");
				model.lastUpdate 	= this.getString(temp, "lastUpdate");
				sync.vehicleModels.add(model);
			}
			
			// trany is mapped to TranyType; the vehicle's own link to it is read from tranyTypeId
			// further down.
			if(!result.isNull("trany"))
			{
				sync.tranyTypes = new ArrayList<TranyType>();
				JSONObject temp = result.getJSONObject("trany");
				TranyType tranyType = new TranyType();
				tranyType.id    	      = this.getString(temp, "id");
				tranyType.name  		  = this.getString(temp, "name");
				tranyType.status   	      = this.getString(temp, "status");
				tranyType.lastUpdate = this.getString(temp, "lastUpdate");				
				sync.tranyTypes.add(tranyType);
			}
			
			if(!result.isNull("fuelType"))
			{
				sync.fuelTypes = new ArrayList<FuelType>();
				JSONObject temp = result.getJSONObject("fuelType");
				FuelType fuelType = new FuelType();
				fuelType.id    	      = this.getString(temp, "id");
				fuelType.name  		  = this.getString(temp, "name");
				fuelType.status   	      = this.getString(temp, "status");
				fuelType.lastUpdate = this.getString(temp, "lastUpdate");
				sync.fuelTypes.add(fuelType);
			}
			
			// A single fuel grade, with its octane as an int.
			if(!result.isNull("fuel"))
			{
				sync.fuels = new ArrayList<Fuel>();
				JSONObject temp = result.getJSONObject("fuel");
				Fuel fuel = new Fuel();
				fuel.id    	    = this.getString(temp, "id");
				fuel.typeId      = this.getString(temp, "typeId");
				fuel.name  		= this.getString(temp, "name");
				fuel.status   	= this.getString(temp, "status");
				fuel.lastUpdate 	= this.getString(temp, "lastUpdate");
				fuel.octane = this.getInt(temp, "octane");
				sync.fuels.add(fuel);
			}
			
			// The vehicle fields are read from result itself, alongside the nested reference
			// objects.
			sync.vehicles = new ArrayList<Vehicle>();
			
			Vehicle vehicle = new Vehicle();
			vehicle.id 			 	= this.getString(result, "id");
			vehicle.userId 		 	= this.getString(result, "userId");		
			vehicle.name 		 	= this.getString(result, "name");
			vehicle.modelId      	= this.getString(result, "modelId");
			vehicle.tranyId      	= this.getString(result, "tranyTypeId");
			vehicle.fuelTypeId    	= this.getString(result, "fuelTypeId");
			// Unlike the add handler, the fuel id comes from the key fuelId; the key fuel holds
			// the nested reference object parsed above.
			vehicle.fuelId    	    = this.getString(result, "fuelId");
			vehicle.year     		= this.getString(result, "year");
			vehicle.color      		= this.getString(result, "color");
			vehicle.dateBought      = this.getString(result, "dateBought");	
			vehicle.vin      	    = this.getString(result, "vin");
			vehicle.engineNumber  	= this.getString(result, "engineNumber");
			vehicle.owner  			= this.getString(result, "ownerName");
			vehicle.licensePlate    = this.getString(result, "licensePlate");
			vehicle.licenseExpired  = this.getString(result, "licenseExpired");
			vehicle.profilePhoto    = this.getString(result, "profilePhoto");
			vehicle.status		    = this.getString(result, "status");
			vehicle.lastUpdate      = this.getString(result, "lastUpdate");

			// Flags and privacy settings are kept as raw ints; nothing here turns them into
			// booleans.
			vehicle.isUsed 	        		= this.getInt(result, "isUsed");
			vehicle.odometer 	    		= this.getInt(result, "odometer");
			vehicle.odometerBought  		= this.getInt(result, "odometerBought");
			vehicle.financing 	    		= this.getInt(result, "financing");
			vehicle.licenseReminder 		= this.getInt(result, "licenseReminder");
			vehicle.licenseReminderDay 	    = this.getInt(result, "licenseReminderDay");
			vehicle.privacy 		        = this.getInt(result, "privacy");
			vehicle.privacyInfo 		    = this.getInt(result, "privacyInfo");
			vehicle.privacyService 	    	= this.getInt(result, "privacyService");
			vehicle.privacyFuel 	        = this.getInt(result, "privacyFuel");
			vehicle.privacyExpense 	    	= this.getInt(result, "privacyExpense");
			vehicle.privacyOdometer 	    = this.getInt(result, "privacyOdometer");

			vehicle.priceBought = this.getDouble(result, "priceBought");
			vehicle.initialPayment = this.getDouble(result, "initialPayment");
			
			// photos stays null for an empty array instead of becoming a zero-length array; the
			// key itself is required, so its absence ends in onError.
			vehicle.photos = null;
			JSONArray photos = result.getJSONArray("photos");
			if(photos.length() > 0)
			{
				vehicle.photos = new String[photos.length()];		
				for(int i = 0; i < photos.length(); i++)
					vehicle.photos[i] = photos.getString(i);
			}
			
			// Always exactly one vehicle when parsing reaches this point.
			sync.vehicles.add(vehicle);
			
			onOkResult(sync, reqCode);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			onError(0, "Invalid json response: "+e.getMessage());
		}
	}
	
	public abstract void onOkResult(Sync sync, String reqCode);
}
