/*
 * Loads lookup lists from vehicle_type, vehicle_make, vehicle_model, trany_type, fuel_type, fuel,
 * location, expense_type, service_type and service_action. Each method runs one rawQuery and
 * builds a new model object per row from the id and name columns; expense types also get rc_id. It
 * then closes the cursor and returns the list. The lists chain together: a VehicleType id (vt_id)
 * filters getVehicleMakeList, a VehicleMake id (vm_id) filters getVehicleModelList, and a FuelType
 * id (ft_id) filters getFuelList. When the handle is null or no rows match, the caller gets an
 * empty list rather than null.
 */
package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelType;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.ServiceAction;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.TranyType;
import com.cymetec.android.model.VehicleMake;
import com.cymetec.android.model.VehicleModel;
import com.cymetec.android.model.VehicleType;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

/**
 * Methods here share no state beyond the inherited handle, so each call can run on its own, in any
 * order.
 */
public class MasterDb extends Database {


	public MasterDb(SQLiteDatabase sqLite) {
		super(sqLite);
	}


	/**
	 * Lists every vehicle type, sorted by name; no filter is applied.
	 */
	public ArrayList<VehicleType> getVehicleTypeList() {
		ArrayList<VehicleType> contents = new ArrayList<VehicleType>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM vehicle_type"
				+ " ORDER BY vt_name ASC";
		Debug.i(query);
		// With null selection arguments the query must contain no placeholders.
		Cursor c = mSqLite.rawQuery(query, null);
		if (c != null) {
			// moveToFirst is false for an empty result, so the loop is skipped and the empty list
			// from the top is returned.
			if (c.moveToFirst()) {
				contents = new ArrayList<VehicleType>();
				while (!c.isAfterLast()) {
					VehicleType content = new VehicleType();
					content.id = c.getString(c.getColumnIndex("vt_id"));
					content.name = c.getString(c.getColumnIndex("vt_name"));
					contents.add(content);
					c.moveToNext();
				}
			}
			// The cursor is closed whether or not any row was read.
			c.close();
		}
		return contents;
	}
	
	
	/**
	 * Returns the makes whose vt_id equals vehicleTypeId, sorted by vm_name. A null id is bound as
	 * the text "null", not SQL NULL, because String.valueOf(Object) turns null into that text.
	 */
	public ArrayList<VehicleMake> getVehicleMakeList(String vehicleTypeId) {
		ArrayList<VehicleMake> contents = new ArrayList<VehicleMake>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM vehicle_make"
				+ " WHERE vt_id = ?"
				+ " ORDER BY vm_name ASC";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleTypeId) });
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<VehicleMake>();
				while (!c.isAfterLast()) {
					VehicleMake content = new VehicleMake();
					content.id = c.getString(c.getColumnIndex("vm_id"));
					content.name = c.getString(c.getColumnIndex("vm_name"));
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}
	
	
	/**
	 * Returns the models whose vm_id equals vehicleMakeId, sorted by vd_name. Ids and names come
	 * from the vd_id and vd_name columns.
	 */
	public ArrayList<VehicleModel> getVehicleModelList(String vehicleMakeId) {
		ArrayList<VehicleModel> contents = new ArrayList<VehicleModel>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM vehicle_model"
				+ " WHERE vm_id = ?"
				+ " ORDER BY vd_name ASC";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleMakeId) });
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<VehicleModel>();
				while (!c.isAfterLast()) {
					VehicleModel content = new VehicleModel();
					content.id = c.getString(c.getColumnIndex("vd_id"));
					content.name = c.getString(c.getColumnIndex("vd_name"));
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}
	
	
	/**
	 * No ORDER BY is used, so rows come back in whatever order SQLite returns them.
	 */
	public ArrayList<TranyType> getTranyTypelList() {
		ArrayList<TranyType> contents = new ArrayList<TranyType>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM trany_type";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, null);
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<TranyType>();
				while (!c.isAfterLast()) {
					TranyType content = new TranyType();
					content.id = c.getString(c.getColumnIndex("tt_id"));
					content.name = c.getString(c.getColumnIndex("tt_name"));
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}
	
	
	/**
	 * Like the trany_type list, fuel types are read without ORDER BY, so their order is not fixed
	 * by the query.
	 */
	public ArrayList<FuelType> getFuelTypelList() {
		ArrayList<FuelType> contents = new ArrayList<FuelType>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM fuel_type";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, null);
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<FuelType>();
				while (!c.isAfterLast()) {
					FuelType content = new FuelType();
					content.id = c.getString(c.getColumnIndex("ft_id"));
					content.name = c.getString(c.getColumnIndex("ft_name"));
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}
	
	
	/**
	 * Fuels of one type come back sorted by the fl_octane column, not by name, although only fl_id
	 * and fl_name are copied into each Fuel.
	 */
	public ArrayList<Fuel> getFuelList(String fuelTypeId) {
		ArrayList<Fuel> contents = new ArrayList<Fuel>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM fuel"
				+ " WHERE ft_id = ?"
				+ " ORDER BY fl_octane ASC";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(fuelTypeId) });
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<Fuel>();
				while (!c.isAfterLast()) {
					Fuel content = new Fuel();
					content.id = c.getString(c.getColumnIndex("fl_id"));
					content.name = c.getString(c.getColumnIndex("fl_name"));
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}

	
	/**
	 * Here lt_id is the first placeholder and user_id the second, so the bound array passes
	 * locationTypeId before userId. Swapping either the clauses or the array alone would match the
	 * wrong columns.
	 */
	public ArrayList<Location> getLocationList(String userId, String locationTypeId) {
		ArrayList<Location> contents = new ArrayList<Location>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM location"
				+ " WHERE lt_id = ?"
				+ " AND user_id = ? "
				+ " ORDER BY lc_name ASC";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(locationTypeId), String.valueOf(userId) });
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<Location>();
				while (!c.isAfterLast()) {
					Location content = new Location();
					content.id = c.getString(c.getColumnIndex("lc_id"));
					content.name = c.getString(c.getColumnIndex("lc_name"));
					Debug.i(content.name);
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}

	
	/**
	 * Besides id and name, each ExpenseType also takes rc_id into recurrenceId. Every column named
	 * here must be present in expense_type for getColumnIndex to find it.
	 */
	public ArrayList<ExpenseType> getExpenseTypeList(String userId) {
		ArrayList<ExpenseType> contents = new ArrayList<ExpenseType>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM expense_type"
				+ " WHERE user_id = ?"
				+ " ORDER BY et_name ASC";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(userId) });
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<ExpenseType>();
				while (!c.isAfterLast()) {
					ExpenseType content = new ExpenseType();
					content.id = c.getString(c.getColumnIndex("et_id"));
					content.name = c.getString(c.getColumnIndex("et_name"));
					content.recurrenceId = c.getString(c.getColumnIndex("rc_id"));
					
					Debug.i(content.name);
					
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}

	
	/**
	 * Returns the service types owned by userId, sorted by st_name.
	 */
	public ArrayList<ServiceType> getServiceTypeList(String userId) {
		ArrayList<ServiceType> contents = new ArrayList<ServiceType>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM service_type"
				+ " WHERE user_id = ?"
				+ " ORDER BY st_name ASC";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(userId) });
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<ServiceType>();
				while (!c.isAfterLast()) {
					ServiceType content = new ServiceType();
					content.id = c.getString(c.getColumnIndex("st_id"));
					content.name = c.getString(c.getColumnIndex("st_name"));
					Debug.i(content.name);
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}

	
	/**
	 * This list is not filtered by user, and it is sorted by sa_id rather than by name.
	 */
	public ArrayList<ServiceAction> getServiceActionList() {
		ArrayList<ServiceAction> contents = new ArrayList<ServiceAction>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM service_action"
				+ " "
				+ " ORDER BY sa_id ASC";
		Debug.i(query);
		
		Cursor c = mSqLite.rawQuery(query, null);
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<ServiceAction>();
				while (!c.isAfterLast()) {
					ServiceAction content = new ServiceAction();
					content.id = c.getString(c.getColumnIndex("sa_id"));
					content.name = c.getString(c.getColumnIndex("sa_name"));
					Debug.i(content.name);
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}
	
}
