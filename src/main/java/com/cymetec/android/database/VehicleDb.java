/*
 * Reads and writes a user's vehicle rows in a local SQLite database through the mSqLite handle
 * inherited from Database. getList and getDetail run the same chain of LEFT JOINs over the model,
 * make, type, transmission and fuel tables, then copy the columns into a Vehicle and its lookup
 * objects. hasRow only counts a user's rows. Photo paths share one comma-joined column:
 * updatePhoto writes it and getDetail splits it, so the two must keep the same separator.
 */
package com.cymetec.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelType;
import com.cymetec.android.model.TranyType;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.model.VehicleMake;
import com.cymetec.android.model.VehicleModel;
import com.cymetec.android.model.VehicleType;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

public class VehicleDb extends Database
{
	/**
	 * Used by hasRow, delete and updatePhoto only; the join queries spell the table name
	 * literally, so renaming the table means editing both places.
	 */
	private static final String TBL_NAME = "vehicle";
	
	public VehicleDb(SQLiteDatabase sqLiteDatabase)
	{
		super(sqLiteDatabase);
	}
	
	/**
	 * Returns every vehicle whose user_id equals intId, sorted by uv_name. The result is an empty
	 * list rather than null when the handle is null or nothing matches. Unlike getDetail, it does
	 * not fill make, privacyInfo or photos.
	 */
	public ArrayList<Vehicle> getList(String intId)
	{
		ArrayList<Vehicle> arrVehicle = new ArrayList<Vehicle>();
		if(mSqLite==null) return arrVehicle;
		
		// LEFT JOINs keep a vehicle row even when its model, make, type, transmission or fuel has
		// no matching lookup row; USING merges the shared id column, so names such as vd_id appear
		// once in the result.
		String query = "SELECT * FROM vehicle " +
				"LEFT JOIN vehicle_model vd USING(vd_id) " +
				"LEFT JOIN vehicle_make vm ON vd.vm_id = vm.vm_id " +
				"LEFT JOIN vehicle_type vt ON vt.vt_id = vm.vt_id " +
				"LEFT JOIN trany_type USING(tt_id) " +
				"LEFT JOIN fuel_type USING(ft_id) " +
				"LEFT JOIN fuel USING(fl_id) " +
				"WHERE user_id = ? ORDER BY uv_name ASC";
		
		Debug.i(query);
		
		// String.valueOf returns a non-null String unchanged, while a null id is bound as the text
		// "null".
		Cursor cursor = mSqLite.rawQuery(query, new String[]{ String.valueOf(intId) });
		if(cursor!=null)
		{
			if(cursor.moveToFirst())
			{
				arrVehicle = new ArrayList<Vehicle>();
				while (cursor.isAfterLast()==false)
				{
					// Each lookup object is created before its fields are assigned. getColumnIndex
					// returns -1 for a name missing from the joined result and reading index -1
					// fails, so every column name below must exist in these tables.
					Vehicle vehicle = new Vehicle();
					vehicle.type = new VehicleType();
					vehicle.model = new VehicleModel();
					vehicle.tranyType = new TranyType();
					vehicle.fuelType = new FuelType();
					vehicle.fuel = new Fuel();
					
					vehicle.type.id = cursor.getString(cursor.getColumnIndex("vt_id"));
					vehicle.type.name = cursor.getString(cursor.getColumnIndex("vt_name"));
					vehicle.model.id = cursor.getString(cursor.getColumnIndex("vd_id"));
					vehicle.model.name = cursor.getString(cursor.getColumnIndex("vd_name"));
					vehicle.tranyType.id = cursor.getString(cursor.getColumnIndex("tt_id"));
					vehicle.tranyType.name = cursor.getString(cursor.getColumnIndex("tt_name"));
					vehicle.fuelType.id = cursor.getString(cursor.getColumnIndex("ft_id"));
					vehicle.fuelType.name = cursor.getString(cursor.getColumnIndex("ft_name"));
					vehicle.fuel.id = cursor.getString(cursor.getColumnIndex("fl_id"));
					vehicle.fuel.name = cursor.getString(cursor.getColumnIndex("fl_name"));
					
					vehicle.id = cursor.getString(cursor.getColumnIndex("uv_id"));
					vehicle.name = cursor.getString(cursor.getColumnIndex("uv_name"));
					vehicle.year = cursor.getString(cursor.getColumnIndex("uv_year"));
					vehicle.color = cursor.getString(cursor.getColumnIndex("uv_color"));
					vehicle.isUsed = cursor.getInt(cursor.getColumnIndex("uv_used"));
					vehicle.priceBought = cursor.getDouble(cursor.getColumnIndex("uv_price_bought"));
					vehicle.dateBought = cursor.getString(cursor.getColumnIndex("uv_date_bought"));
					vehicle.odometerBought = cursor.getInt(cursor.getColumnIndex("uv_odometer_bought"));
					vehicle.financing = cursor.getInt(cursor.getColumnIndex("uv_financing"));
					vehicle.initialPayment = cursor.getDouble(cursor.getColumnIndex("uv_initial_payment"));
					vehicle.vin = cursor.getString(cursor.getColumnIndex("uv_vin"));
					vehicle.engineNumber = cursor.getString(cursor.getColumnIndex("uv_engine_number"));
					vehicle.owner = cursor.getString(cursor.getColumnIndex("uv_owner_name"));
					vehicle.licensePlate = cursor.getString(cursor.getColumnIndex("uv_license_plate"));
					vehicle.licenseExpired = cursor.getString(cursor.getColumnIndex("uv_license_expired"));
					vehicle.licenseReminder = cursor.getInt(cursor.getColumnIndex("uv_license_reminder"));
					vehicle.licenseReminderDay = cursor.getInt(cursor.getColumnIndex("uv_license_reminder_day"));
					vehicle.odometer = cursor.getInt(cursor.getColumnIndex("uv_odometer"));
					vehicle.profilePhoto = cursor.getString(cursor.getColumnIndex("uv_profile_photo"));
					
					vehicle.privacy = cursor.getInt(cursor.getColumnIndex("uv_privacy"));
					vehicle.privacyService = cursor.getInt(cursor.getColumnIndex("uv_privacy_service"));
					vehicle.privacyFuel = cursor.getInt(cursor.getColumnIndex("uv_privacy_fuel"));
					vehicle.privacyExpense = cursor.getInt(cursor.getColumnIndex("uv_privacy_expense"));
					vehicle.privacyOdometer = cursor.getInt(cursor.getColumnIndex("uv_privacy_odometer"));

					vehicle.userId = cursor.getString(cursor.getColumnIndex("user_id"));
					
					arrVehicle.add(vehicle);
		
					// Advancing here is what lets isAfterLast end the loop; without it the first
					// row would be read forever.
					cursor.moveToNext();
				}
			}

			cursor.close();
		}
		
		return arrVehicle;
	}
	
	/**
	 * True only when the handle is non-null, open, and at least one vehicle row has this user_id.
	 * Otherwise it returns false, including for a closed database, which getList does not check.
	 */
	public boolean hasRow(String intId)
	{
		boolean b = false;
		
		if(mSqLite!=null && mSqLite.isOpen())
		{
			String query = "SELECT * FROM "+TBL_NAME+" WHERE user_id = ?";
			
			Debug.i(query);
			
			Cursor cursor = mSqLite.rawQuery(query, new String[]{ String.valueOf(intId) });
			if(cursor!=null)
			{
				if(cursor.getCount()!=0) b = true;
				cursor.close();
			}
		
		}
		
		return b;
	}
	
	/**
	 * Looks up one vehicle by uv_id and returns a new empty Vehicle when the handle is null or no
	 * row matches. If several rows match, each replaces the previous one and the last row read is
	 * returned.
	 */
	public Vehicle getDetail(String vId)
	{
		Vehicle vehicle = new Vehicle();
		if(mSqLite==null) return vehicle;
		
		String query = "SELECT * FROM vehicle uv " +
				"LEFT JOIN vehicle_model vd USING(vd_id) " +
				"LEFT JOIN vehicle_make vm ON vd.vm_id = vm.vm_id " +
				"LEFT JOIN vehicle_type vt ON vt.vt_id = vm.vt_id " +
				"LEFT JOIN trany_type tt USING(tt_id) " +
				"LEFT JOIN fuel_type ft USING(ft_id) " +
				"LEFT JOIN fuel fl USING(fl_id) " +
				"WHERE uv.uv_id = ?";
		
		Debug.i(query);
		
		Cursor cursor = mSqLite.rawQuery(query, new String[]{ String.valueOf(vId) });
		if(cursor!=null)
		{
			if(cursor.moveToFirst())
			{
				while (cursor.isAfterLast()==false)
				{
					// A fresh object per row keeps fields from an earlier row from carrying over.
					vehicle = new Vehicle();
					
					vehicle.type = new VehicleType();
					vehicle.make = new VehicleMake();
					vehicle.model = new VehicleModel();
					vehicle.tranyType = new TranyType();
					vehicle.fuelType = new FuelType();
					vehicle.fuel = new Fuel();
					
					vehicle.type.id = cursor.getString(cursor.getColumnIndex("vt_id"));
					vehicle.type.name = cursor.getString(cursor.getColumnIndex("vt_name"));
					vehicle.make.id = cursor.getString(cursor.getColumnIndex("vm_id"));
					vehicle.make.name = cursor.getString(cursor.getColumnIndex("vm_name"));
					vehicle.model.id = cursor.getString(cursor.getColumnIndex("vd_id"));
					vehicle.model.name = cursor.getString(cursor.getColumnIndex("vd_name"));
					vehicle.tranyType.id = cursor.getString(cursor.getColumnIndex("tt_id"));
					vehicle.tranyType.name = cursor.getString(cursor.getColumnIndex("tt_name"));
					vehicle.fuelType.id = cursor.getString(cursor.getColumnIndex("ft_id"));
					vehicle.fuelType.name = cursor.getString(cursor.getColumnIndex("ft_name"));
					vehicle.fuel.id = cursor.getString(cursor.getColumnIndex("fl_id"));
					vehicle.fuel.name = cursor.getString(cursor.getColumnIndex("fl_name"));
					
					vehicle.id = cursor.getString(cursor.getColumnIndex("uv_id"));
					vehicle.name = cursor.getString(cursor.getColumnIndex("uv_name"));
					vehicle.year = cursor.getString(cursor.getColumnIndex("uv_year"));
					vehicle.color = cursor.getString(cursor.getColumnIndex("uv_color"));
					vehicle.isUsed = cursor.getInt(cursor.getColumnIndex("uv_used"));
					vehicle.priceBought = cursor.getDouble(cursor.getColumnIndex("uv_price_bought"));
					vehicle.dateBought = cursor.getString(cursor.getColumnIndex("uv_date_bought"));
					vehicle.odometerBought = cursor.getInt(cursor.getColumnIndex("uv_odometer_bought"));
					vehicle.financing = cursor.getInt(cursor.getColumnIndex("uv_financing"));
					vehicle.initialPayment = cursor.getDouble(cursor.getColumnIndex("uv_initial_payment"));
					vehicle.vin = cursor.getString(cursor.getColumnIndex("uv_vin"));
					vehicle.engineNumber = cursor.getString(cursor.getColumnIndex("uv_engine_number"));
					vehicle.owner = cursor.getString(cursor.getColumnIndex("uv_owner_name"));
					vehicle.licensePlate = cursor.getString(cursor.getColumnIndex("uv_license_plate"));
					vehicle.licenseExpired = cursor.getString(cursor.getColumnIndex("uv_license_expired"));
					vehicle.licenseReminder = cursor.getInt(cursor.getColumnIndex("uv_license_reminder"));
					vehicle.licenseReminderDay = cursor.getInt(cursor.getColumnIndex("uv_license_reminder_day"));
					vehicle.odometer = cursor.getInt(cursor.getColumnIndex("uv_odometer"));
					vehicle.profilePhoto = cursor.getString(cursor.getColumnIndex("uv_profile_photo"));
					
					vehicle.privacy = cursor.getInt(cursor.getColumnIndex("uv_privacy"));
					vehicle.privacyInfo = cursor.getInt(cursor.getColumnIndex("uv_privacy_info"));
					vehicle.privacyService = cursor.getInt(cursor.getColumnIndex("uv_privacy_service"));
					vehicle.privacyFuel = cursor.getInt(cursor.getColumnIndex("uv_privacy_fuel"));
					vehicle.privacyExpense = cursor.getInt(cursor.getColumnIndex("uv_privacy_expense"));
					vehicle.privacyOdometer = cursor.getInt(cursor.getColumnIndex("uv_privacy_odometer"));

					vehicle.userId = cursor.getString(cursor.getColumnIndex("user_id"));
					
					// Photos are stored as a comma-separated list
					vehicle.photos = new String[0];
					// Example: "a.jpg,b.jpg" becomes {"a.jpg", "b.jpg"}; null or empty text leaves
					// the zero-length array; split drops trailing empty pieces, so "a.jpg," yields
					// one element.
					String photos = cursor.getString(cursor.getColumnIndex("uv_photos"));
					if( photos!=null && photos.equals("")==false )
						vehicle.photos = photos.split(",");
		
					cursor.moveToNext();
				}
			}

			cursor.close();
		}
		
		return vehicle;
	}
	
	/**
	 * Removes the rows whose uv_id equals vId, and does nothing when the handle is null.
	 */
	public void delete(String vId)
	{
		if(mSqLite==null) return;
		mSqLite.delete(TBL_NAME, "uv_id = ?", new String[]{ String.valueOf(vId) });
	}
	
	/**
	 * Joins strPhotos with commas into uv_photos of the row whose uv_id is vId, e.g. {"a.jpg",
	 * "b.jpg"} is stored as "a.jpg,b.jpg". A null array stores an empty string, which getDetail
	 * reads back as a zero-length array. An element containing a comma would come back as two.
	 * Skips when the handle is null or closed.
	 */
	public void updatePhoto(String vId, String[] strPhotos)
	{
		if(mSqLite!=null && mSqLite.isOpen())
		{
			ContentValues values = new ContentValues();
			StringBuilder sb = new StringBuilder();
			if(strPhotos!=null)
			{
				for (int i=0; i<strPhotos.length; i++)
				{
					sb.append(strPhotos[i]);
					// A comma goes only between elements, so the stored text has no trailing
					// separator.
					if(i!=strPhotos.length - 1)
						sb.append(",");
				}
			}
			values.put("uv_photos", sb.toString());
			
			mSqLite.update(TBL_NAME, values, "uv_id = ?", new String[]{ String.valueOf(vId) });
		}
	}

}
