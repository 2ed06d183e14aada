/*
 * Parses a fuel history response into a Sync: fuel grades from type, places from location and
 * fill-up records from fuel. Each section is optional and read independently, and the result goes
 * to the two-argument onOkResult. Lists are assigned only for non-empty arrays. Any JSONException
 * abandons the Sync and reports code 0 with the parser message through onError.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleFuelResponseHandler extends BukuServisResponseHandler
{
	@Override
	public final void onOkResult(JSONObject result, JSONArray results,
			String reqCode, String userLastUpdate) {
		
		try
		{
			// One Sync carries all three sections, so the caller can store them together.
			Sync sync = new Sync();
			
			// The type array holds Fuel entries, not FuelType; octane is the only numeric field.
			if(!result.isNull("type"))
			{
				JSONArray temp = result.getJSONArray("type");
				int count = temp.length();
				if(count > 0)
				{
					sync.fuels = new ArrayList<Fuel>();
					for(int i=0; i < count; i++)
					{
						JSONObject json = temp.getJSONObject(i);
						Fuel fuel = new Fuel();
						fuel.id    	    = this.getString(json, "id");
						fuel.typeId      = this.getString(json, "typeId");
						fuel.name  		= this.getString(json, "name");
						fuel.status   	= this.getString(json, "status");
						fuel.lastUpdate 	= this.getString(json, "lastUpdate");
						fuel.octane = this.getInt(json, "octane");
						sync.fuels.add(fuel);
					}
				}
			}
			
			// Location parsing matches the expense handler: an absent, null or empty array leaves
			// locations unassigned.
			if(!result.isNull("location"))
			{
				JSONArray temp = result.getJSONArray("location");
				int count = temp.length();
				if(count > 0)
				{
					sync.locations = new ArrayList<com.cymetec.android.model.Location>();
					for(int i=0; i < count; i++)
					{
						JSONObject json = temp.getJSONObject(i);
						com.cymetec.android.model.Location location = new com.cymetec.android.model.Location();
						location.id    	     	 = this.getString(json, "id");
						location.userId     	= this.getString(json, "userId");
						location.typeId  		= this.getString(json, "typeId");
						location.name  			= this.getString(json, "name");
						location.status   		= this.getString(json, "status");
						location.lastUpdate 	= this.getString(json, "lastUpdate");
						sync.locations.add(location);
					}
				}				
			}
			
			if(!result.isNull("fuel"))
			{
				JSONArray temp = result.getJSONArray("fuel");
				int count = temp.length();
				if(count > 0)
				{
					sync.fuelLogs = new ArrayList<FuelLog>();
					for(int i=0; i < count; i++)
					{
						// Each element must be a JSON object, or getJSONObject throws and the
						// whole result is dropped.
						JSONObject json = temp.getJSONObject(i);
						FuelLog fuelLog = new FuelLog();
						fuelLog.id    	    = this.getString(json, "id");
						fuelLog.userId      = this.getString(json, "userId");
						fuelLog.fuelId      = this.getString(json, "fuelId");
						fuelLog.userId 		= this.getString(json, "userId");
						fuelLog.vehicleId  		= this.getString(json, "vehicleId");
						fuelLog.locationId   	= this.getString(json, "locationId");
						fuelLog.date 	= this.getString(json, "date");
						fuelLog.notes 	= this.getString(json, "notes");
						fuelLog.status 	= this.getString(json, "status");
						fuelLog.lastUpdate 	= this.getString(json, "lastUpdate");
						
						// Seven amount and ratio fields are doubles, read as delivered; none is
						// computed here, so for example kmPerLitre is not derived from trip and
						// litre.
						fuelLog.litre 		= this.getDouble(json, "litre");
						fuelLog.price 		= this.getDouble(json, "price");
						fuelLog.total 		= this.getDouble(json, "total");
						fuelLog.pricePerKm 	= this.getDouble(json, "pricePerKm");
						fuelLog.kmPerLitre 	= this.getDouble(json, "kmPerLitre");
						fuelLog.pricePerDay 	= this.getDouble(json, "pricePerDay");
						fuelLog.litrePerDay 	= this.getDouble(json, "litrePerDay");
						
						// odometer, trip and isFull are integers; isFull is kept as an int rather
						// than converted to a boolean.
						fuelLog.odometer = this.getInt(json, "odometer");
						fuelLog.trip = this.getInt(json, "trip");
						fuelLog.isFull = this.getInt(json, "isFull");
						
						sync.fuelLogs.add(fuelLog);
					}
				}
			}
			
			// Called once per response, with whichever sections were present.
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
