/*
 * Builds a Sync holding the single newly added vehicle and hands it to onSuccess, adding its
 * service schedules and deleted schedule ids when the response carries them. Vehicle fields come
 * from the top level of result, and schedules come from the nested schedule object. Any
 * JSONException, such as a missing photos array or schedule object, stops parsing, drops the
 * partial Sync and calls onError with code 0 instead of onSuccess. A zero result is ignored.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleAddResponseHandler extends BukuServisResponseHandler
{
	@Override
	public void onZeroResult(String reqCode)
	{
		
	}
	
	@Override
	public final void onOkResult(JSONObject result, JSONArray results,
			String reqCode, String userLastUpdate) {
		
		try
		{
			Sync sync = new Sync();
			// The vehicles list is always created, so onSuccess receives a one-element list; the
			// schedule fields are only assigned when their arrays hold entries.
			sync.vehicles = new ArrayList<Vehicle>();
			
			Vehicle vehicle = new Vehicle();
			vehicle.id 			 	= this.getString(result, "id");
			vehicle.userId 		 	= this.getString(result, "userId");		
			vehicle.name 		 	= this.getString(result, "name");
			vehicle.modelId      	= this.getString(result, "modelId");
			vehicle.tranyId      	= this.getString(result, "tranyTypeId");
			vehicle.fuelTypeId    	= this.getString(result, "fuelTypeId");
			vehicle.fuelId    	    = this.getString(result, "fuel");
			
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
			
			// photos stays null when the array is empty, so consumers must check for null rather
			// than for length zero. getJSONArray throws if the key is absent, which ends in
			// onError.
			vehicle.photos = null;
			JSONArray photos = result.getJSONArray("photos");
			if(photos.length() > 0)
			{
				vehicle.photos = new String[photos.length()];		
				for(int i = 0; i < photos.length(); i++)
					vehicle.photos[i] = photos.getString(i);
			}
			
			// The schedule object itself is required: getJSONObject throws JSONException if it is
			// missing, even though its data and deletedObjects members are optional.
			JSONObject scheduleJson = result.getJSONObject("schedule");
			// isNull is true both for an absent key and for an explicit JSON null, so either case
			// skips schedules.
			if(!scheduleJson.isNull("data"))
			{
				JSONArray temp = scheduleJson.getJSONArray("data");
				int count = temp.length();
				// An empty data array leaves sync.schedules unassigned rather than setting an
				// empty list, so data [] and an absent data look the same to onSuccess.
				if(count > 0)
				{
					sync.schedules = new ArrayList<Schedule>();
					for(int i=0; i < count; i++)
					{
						JSONObject json = temp.getJSONObject(i);
						
						Schedule schedule = new Schedule();
						schedule.id    	  		= this.getString(json, "id");
						schedule.vehicleId      = this.getString(json, "vehicleId");
						schedule.expenseTypeId  = this.getString(json, "expenseTypeId");
						schedule.serviceTypeId  = this.getString(json, "serviceTypeId");
						
						schedule.onDate   	    = this.getString(json, "onDate");
						schedule.reminderDate   = this.getString(json, "reminderDate");
						schedule.notes     	    = this.getString(json, "notes");
						schedule.status     	= this.getString(json, "status");
						schedule.lastUpdate     = this.getString(json, "lastUpdate");
						
						schedule.onKm  	 	= this.getInt(json, "onKm");
						schedule.repeatKm 	= this.getInt(json, "repeatKm");
						schedule.repeatTime = this.getInt(json, "repeatTime");
						schedule.reminderKm = this.getInt(json, "reminderKm");
						schedule.done		= this.getInt(json, "done");
						
						sync.schedules.add(schedule);
					}
				}
			}
			
			// Deleted schedule ids arrive as plain strings; with two ids the array has length 2
			// and scheduleDeleted receives both in order.
			if(!scheduleJson.isNull("deletedObjects"))
			{
				JSONArray temp = scheduleJson.getJSONArray("deletedObjects");
				int count = temp.length();
				if(count > 0)
				{
					sync.scheduleDeleted = new String[count];
					for(int i=0; i < count; i++)
						sync.scheduleDeleted[i] = temp.getString(i);
				}
			}
			
			// Added last, and reached only if every earlier read succeeded.
			sync.vehicles.add(vehicle);
			
			onSuccess(sync, reqCode);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			onError(0, "Invalid json response: "+e.getMessage());
		}
	}
	
	public abstract void onSuccess(Sync sync, String reqCode);
}
