/*
 * Applies a sync payload to the local SQLite tables and can clear user-owned rows. update(Sync)
 * visits each entity group in a fixed order and, when either its record list or its deleted-id
 * array is non-null, hands both to a per-table method. Each per-table method first upserts every
 * record, then deletes every listed id, then logs the counts. It looks rows up through exist() and
 * the primary-key column returned by getId(). Vehicle and service-log deletions also remove
 * dependent rows. The schedule method broadcasts an intent when a Context was supplied. The two
 * emptyUserData variants wipe user data, either all of it or only the rows belonging to other
 * users.
 */
package com.cymetec.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

/**
 * Database supplies the mSqLite handle; every query, insert, update and delete in this class goes
 * through it.
 */
public class SyncDb extends Database {
	/**
	 * Only the two-argument constructor sets this. When it is null, updateSchedule skips its
	 * change broadcast.
	 */
	private Context mContext;
	
	/**
	 * These table names also serve as the case labels in getId(), so they must remain compile-time
	 * constants and each must have a matching case there.
	 */
	private static final String TBL_RECURRENCE_TYPE = "recurrence_type";
	private static final String TBL_TRANY_TYPE = "trany_type";
	private static final String TBL_VEHICLE_TYPE = "vehicle_type";
	private static final String TBL_FUEL_TYPE = "fuel_type";
	private static final String TBL_LOCATION_TYPE = "location_type";
	private static final String TBL_SERVICE_TYPE = "service_type";
	private static final String TBL_SERVICE_ACTION = "service_action";
	private static final String TBL_SERVICE_PERFORMER = "service_performer";
	private static final String TBL_EXPENSE_TYPE = "expense_type";
	
	private static final String TBL_SERVICE_LOG = "service_log";
	private static final String TBL_EXPENSE_LOG = "expense_log";
	private static final String TBL_FUEL_LOG = "fuel_log";
	private static final String TBL_ODOMETER_LOG = "odometer_log";
	
	private static final String TBL_SERVICE_SCHEDULE = "schedule";
	private static final String TBL_FUEL = "fuel";
	private static final String TBL_LOCATION = "location";
	private static final String TBL_VEHICLE_MAKE = "vehicle_make";
	private static final String TBL_VEHICLE_MODEL = "vehicle_model";
	private static final String TBL_VEHICLE = "vehicle";
	private static final String TBL_SERVICE_ITEM = "service_item";
	private static final String TBL_SPARE_PART = "spare_part";
	
	/**
	 * An instance built this way has no Context, so schedule changes made through it send no
	 * broadcast.
	 */
	public SyncDb(SQLiteDatabase sqLite) {
		super(sqLite);
	}
	
	public SyncDb(Context context, SQLiteDatabase sqLite) {
		super(sqLite);
		mContext = context;
	}
	
	/**
	 * Groups run in the order written below. A group is skipped only when both its list and its
	 * deleted array are null. If either is present, the per-table method treats a null list as
	 * empty, so deletions still run. Vehicles are handled before service logs, service items,
	 * schedules and the other logs. Within every group, upserts finish before deletions, so an id
	 * that appears in both ends up removed.
	 */
	public void update(Sync data) {
		Debug.i("Updating database...");
		if (data.vehicleTypes != null || data.vehicleTypeDeleted != null)
			updateVehicleType(data.vehicleTypes, data.vehicleTypeDeleted);
		
		if (data.vehicleMakes != null || data.vehicleMakeDeleted != null)
			updateVehicleMake(data.vehicleMakes, data.vehicleMakeDeleted);
		
		if (data.vehicleModels != null || data.vehicleModelDeleted != null)
			updateVehicleModel(data.vehicleModels, data.vehicleModelDeleted);
		
		if (data.tranyTypes != null || data.tranyTypeDeleted != null)
			updateTranyType(data.tranyTypes, data.tranyTypeDeleted);
		
		if (data.locationTypes != null || data.locationTypeDeleted != null)
			updateLocationType(data.locationTypes, data.locationTypeDeleted);
		
		if (data.locations != null || data.locationDeleted != null)
			updateLocation(data.locations, data.locationDeleted);
		
		if (data.fuelTypes != null || data.fuelTypeDeleted != null)
			updateFuelType(data.fuelTypes, data.fuelTypeDeleted);
		
		if (data.fuels != null || data.fuelDeleted != null)
			updateFuel(data.fuels, data.fuelDeleted);
		
		if (data.servicePerformers != null || data.servicePerformerDeleted != null)
			updateServicePerformer(data.servicePerformers, data.servicePerformerDeleted);
		
		if (data.serviceActions != null || data.serviceActionDeleted != null)
			updateServiceAction(data.serviceActions, data.serviceActionDeleted);
		
		if (data.recurrenceTypes != null || data.recurrenceTypeDeleted != null)
			updateRecurrenceType(data.recurrenceTypes, data.recurrenceTypeDeleted);
		
		// data.userId is passed along, but the user_id column that gets stored comes from each
		// vehicle's own userId field.
		if (data.vehicles != null || data.vehicleDeleted != null)
			updateVehicle(data.userId, data.vehicles, data.vehicleDeleted);
		
		if (data.serviceLogs != null || data.serviceDeleted != null)
			updateServiceLog(data.serviceLogs, data.serviceDeleted);
		
		if (data.serviceItems != null || data.serviceItemDeleted != null)
			updateServiceItem(data.serviceItems, data.serviceItemDeleted);
		
		if (data.schedules != null || data.scheduleDeleted != null)
			updateSchedule(data.schedules, data.scheduleDeleted);
		
		if (data.fuelLogs != null || data.fuelLogDeleted != null)
			updateFuelLog(data.fuelLogs, data.fuelLogDeleted);
		
		if (data.expenseLogs != null || data.expenseLogDeleted != null)
			updateExpenseLog(data.expenseLogs, data.expenseLogDeleted);
		
		if (data.odometerLogs != null || data.odometerLogDeleted != null)
			updateOdometerLog(data.odometerLogs, data.odometerLogDeleted);
		
		if (data.expenseTypes != null || data.expenseTypeDeleted != null)
			updateExpenseType(data.expenseTypes, data.expenseTypeDeleted);
		
		if (data.serviceTypes != null || data.serviceTypeDeleted != null)
			updateServiceType(data.serviceTypes, data.serviceTypeDeleted);
		
		if (data.spareParts != null || data.sparePartDeleted != null)
			updateSparePart(data.spareParts, data.sparePartDeleted);
	}
	
	/**
	 * Looks a row up by the table's primary-key column from getId(); only the id is bound as a
	 * parameter. String.valueOf turns a null id into the text "null", so a null id is searched as
	 * that literal. Returns false when the database is null or closed, and also when the cursor is
	 * null.
	 */
	private boolean exist(String tableName, String id) {
		boolean exist = false;
		if (mSqLite != null && mSqLite.isOpen()) {
			String sql = "SELECT * FROM " + tableName + " WHERE " + getId(tableName) + "=?";
			Cursor cursor = mSqLite.rawQuery(sql, new String[] { String.valueOf(id) });
			if (cursor != null) {
				if (cursor.getCount() != 0)
					exist = true;
				
				cursor.close();
			}
		}
		return exist;		
	}
	
	/**
	 * Template shared by the per-table methods below. Each incoming record becomes a ContentValues
	 * row keyed by the table's own column names and is updated when its id already exists,
	 * otherwise inserted. Then every id in deleted is removed. Nothing runs if the database is
	 * null or closed.
	 */
	private void updateVehicleType(ArrayList<VehicleType> vehicleTypes, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			// A null list counts as zero records, so the loop is skipped but the deleted array is
			// still processed.
			int total = vehicleTypes == null ? 0 : vehicleTypes.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				VehicleType vehicleType = vehicleTypes.get(i);
				// The primary key is written into values as well, so an update rewrites the id
				// with the same value and an insert carries the server's id instead of one
				// generated locally.
				ContentValues values = new ContentValues();
				values.put("vt_id", vehicleType.id);
				values.put("vt_name", vehicleType.name);
				values.put("vt_status", vehicleType.status);
				values.put("vt_last_update", vehicleType.lastUpdate);
				
				// This is a check-then-write upsert: one SELECT per record, followed by either
				// update or insert.
				if (exist(TBL_VEHICLE_TYPE, vehicleType.id)) {
					mSqLite.update(TBL_VEHICLE_TYPE, values, getId(TBL_VEHICLE_TYPE) + " = ?", new String[] { String.valueOf(vehicleType.id) });
					update++;
				} else {
					mSqLite.insert(TBL_VEHICLE_TYPE, null, values);
					insert++;
				}
			}
			
			// The counter goes up once per listed id whether or not a row matched, because the row
			// count returned by delete is ignored. Example: deleted = {"4","9"} with only "4"
			// stored still logs Delete 2.
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_VEHICLE_TYPE, getId(TBL_VEHICLE_TYPE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			// For every method, insert plus update equals total, since each record takes exactly
			// one of the two branches.
			debug(TBL_VEHICLE_TYPE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same upsert-then-delete flow; each make also stores the vehicle type id it belongs to in
	 * vt_id.
	 */
	private void updateVehicleMake(ArrayList<VehicleMake> vehicleMakes, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = vehicleMakes == null ? 0 : vehicleMakes.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				VehicleMake vehicleMake = vehicleMakes.get(i);
				ContentValues values = new ContentValues();
				values.put("vm_id", vehicleMake.id);
				values.put("vt_id", vehicleMake.typeId);
				values.put("vm_name", vehicleMake.name);
				values.put("vm_status", vehicleMake.status);
				values.put("vm_last_update", vehicleMake.lastUpdate);
				
				if (exist(TBL_VEHICLE_MAKE, vehicleMake.id)) {
					mSqLite.update(TBL_VEHICLE_MAKE, values, getId(TBL_VEHICLE_MAKE) + " = ?", new String[] { String.valueOf(vehicleMake.id) });
					update++;
				} else {
					mSqLite.insert(TBL_VEHICLE_MAKE, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_VEHICLE_MAKE, getId(TBL_VEHICLE_MAKE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_VEHICLE_MAKE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow; each model stores its make in vm_id and a parent model id in vd_parent.
	 */
	private void updateVehicleModel(ArrayList<VehicleModel> vehicleModels, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = vehicleModels == null ? 0 : vehicleModels.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				VehicleModel vehicleModel = vehicleModels.get(i);
				ContentValues values = new ContentValues();
				values.put("vd_id", vehicleModel.id);
				values.put("vm_id", vehicleModel.makeId);
				values.put("vd_parent", vehicleModel.parentId);
				values.put("vd_name", vehicleModel.name);
				values.put("vd_status", vehicleModel.status);
				values.put("vd_last_update", vehicleModel.lastUpdate);
				
				if (exist(TBL_VEHICLE_MODEL, vehicleModel.id)) {
					mSqLite.update(TBL_VEHICLE_MODEL, values, getId(TBL_VEHICLE_MODEL) + " = ?", new String[] { String.valueOf(vehicleModel.id) });
					update++;
				} else {
					mSqLite.insert(TBL_VEHICLE_MODEL, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_VEHICLE_MODEL, getId(TBL_VEHICLE_MODEL) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_VEHICLE_MODEL, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow for transmission types, with only id, name, status and last-update columns.
	 */
	private void updateTranyType(ArrayList<TranyType> tranyTypes, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = tranyTypes == null ? 0 : tranyTypes.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				TranyType tranyType = tranyTypes.get(i);
				ContentValues values = new ContentValues();
				values.put("tt_id", tranyType.id);
				values.put("tt_name", tranyType.name);
				values.put("tt_status", tranyType.status);
				values.put("tt_last_update", tranyType.lastUpdate);
				
				if (exist(TBL_TRANY_TYPE, tranyType.id)) {
					mSqLite.update(TBL_TRANY_TYPE, values, getId(TBL_TRANY_TYPE) + " = ?", new String[] { String.valueOf(tranyType.id) });
					update++;
				} else {
					mSqLite.insert(TBL_TRANY_TYPE, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_TRANY_TYPE, getId(TBL_TRANY_TYPE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_TRANY_TYPE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow for location types, with id, name, status and last-update columns.
	 */
	private void updateLocationType(ArrayList<LocationType> locationTypes, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = locationTypes == null ? 0 : locationTypes.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				LocationType locationType = locationTypes.get(i);
				ContentValues values = new ContentValues();
				values.put("lt_id", locationType.id);
				values.put("lt_name", locationType.name);
				values.put("lt_status", locationType.status);
				values.put("lt_last_update", locationType.lastUpdate);
				
				if (exist(TBL_LOCATION_TYPE, locationType.id)) {
					mSqLite.update(TBL_LOCATION_TYPE, values, getId(TBL_LOCATION_TYPE) + " = ?", new String[] { String.valueOf(locationType.id) });
					update++;
				} else {
					mSqLite.insert(TBL_LOCATION_TYPE, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_LOCATION_TYPE, getId(TBL_LOCATION_TYPE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_LOCATION_TYPE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow. Locations also store user_id, which emptyUserData(String) later uses to remove
	 * other users' locations.
	 */
	private void updateLocation(ArrayList<Location> locations, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = locations == null ? 0 : locations.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				Location location = locations.get(i);
				ContentValues values = new ContentValues();
				values.put("lc_id", location.id);
				values.put("lt_id", location.typeId);
				values.put("user_id", location.userId);
				values.put("lc_name", location.name);
				values.put("lc_status", location.status);
				values.put("lc_last_update", location.lastUpdate);
				
				// Logs every location's type id and name as it is processed.
				Debug.i("Location " + location.typeId + " " + location.name);
				
				if (exist(TBL_LOCATION, location.id)) {
					mSqLite.update(TBL_LOCATION, values, getId(TBL_LOCATION) + " = ?", new String[] { String.valueOf(location.id) });
					update++;
				} else {
					mSqLite.insert(TBL_LOCATION, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_LOCATION, getId(TBL_LOCATION) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_LOCATION, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow for fuel types, with id, name, status and last-update columns.
	 */
	private void updateFuelType(ArrayList<FuelType> fuelTypes, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = fuelTypes == null ? 0 : fuelTypes.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				FuelType fuelType = fuelTypes.get(i);
				ContentValues values = new ContentValues();
				values.put("ft_id", fuelType.id);
				values.put("ft_name", fuelType.name);
				values.put("ft_status", fuelType.status);
				values.put("ft_last_update", fuelType.lastUpdate);
				
				if (exist(TBL_FUEL_TYPE, fuelType.id)) {
					mSqLite.update(TBL_FUEL_TYPE, values, getId(TBL_FUEL_TYPE) + " = ?", new String[] { String.valueOf(fuelType.id) });
					update++;
				} else {
					mSqLite.insert(TBL_FUEL_TYPE, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_FUEL_TYPE, getId(TBL_FUEL_TYPE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_FUEL_TYPE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow. A fuel row stores its fuel type in ft_id. getId() returns fl_id for both this
	 * table and fuel_log, so their lookups use the same column name.
	 */
	private void updateFuel(ArrayList<Fuel> fuels, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = fuels == null ? 0 : fuels.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				Fuel fuel = fuels.get(i);
				ContentValues values = new ContentValues();
				values.put("fl_id", fuel.id);
				values.put("ft_id", fuel.typeId);
				values.put("fl_octane", fuel.octane);
				values.put("fl_name", fuel.name);
				values.put("fl_status", fuel.status);
				values.put("fl_last_update", fuel.lastUpdate);
				
				if (exist(TBL_FUEL, fuel.id)) {
					mSqLite.update(TBL_FUEL, values, getId(TBL_FUEL) + " = ?", new String[] { String.valueOf(fuel.id) });
					update++;
				} else {
					mSqLite.insert(TBL_FUEL, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_FUEL, getId(TBL_FUEL) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_FUEL, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow for service performers, keyed by se_id.
	 */
	private void updateServicePerformer(ArrayList<ServicePerformer> performers, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = performers == null ? 0 : performers.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				ServicePerformer performer = performers.get(i);
				ContentValues values = new ContentValues();
				values.put("se_id", performer.id);
				values.put("se_name", performer.name);
				values.put("se_status", performer.status);
				values.put("se_last_update", performer.lastUpdate);
				
				if (exist(TBL_SERVICE_PERFORMER, performer.id)) {
					mSqLite.update(TBL_SERVICE_PERFORMER, values, getId(TBL_SERVICE_PERFORMER) + " = ?", new String[] { String.valueOf(performer.id) });
					update++;
				} else {
					mSqLite.insert(TBL_SERVICE_PERFORMER, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_SERVICE_PERFORMER, getId(TBL_SERVICE_PERFORMER) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_SERVICE_PERFORMER, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow for service actions, keyed by sa_id.
	 */
	private void updateServiceAction(ArrayList<ServiceAction> actions, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = actions == null ? 0 : actions.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				ServiceAction action = actions.get(i);
				ContentValues values = new ContentValues();
				values.put("sa_id", action.id);
				values.put("sa_name", action.name);
				values.put("sa_status", action.status);
				values.put("sa_last_update", action.lastUpdate);
				
				if (exist(TBL_SERVICE_ACTION, action.id)) {
					mSqLite.update(TBL_SERVICE_ACTION, values, getId(TBL_SERVICE_ACTION) + " = ?", new String[] { String.valueOf(action.id) });
					update++;
				} else {
					mSqLite.insert(TBL_SERVICE_ACTION, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_SERVICE_ACTION, getId(TBL_SERVICE_ACTION) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_SERVICE_ACTION, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow. Recurrence types come in as plain Model objects and are stored under the rc_
	 * columns.
	 */
	private void updateRecurrenceType(ArrayList<Model> models, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = models == null ? 0 : models.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				Model model = models.get(i);
				ContentValues values = new ContentValues();
				values.put("rc_id", model.id);
				values.put("rc_name", model.name);
				values.put("rc_status", model.status);
				values.put("rc_last_update", model.lastUpdate);
				
				if (exist(TBL_RECURRENCE_TYPE, model.id)) {
					mSqLite.update(TBL_RECURRENCE_TYPE, values, getId(TBL_RECURRENCE_TYPE) + " = ?", new String[] { String.valueOf(model.id) });
					update++;
				} else {
					mSqLite.insert(TBL_RECURRENCE_TYPE, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_RECURRENCE_TYPE, getId(TBL_RECURRENCE_TYPE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_RECURRENCE_TYPE, total, insert, update, delete);
		}
	}
		
	/**
	 * Public upsert/delete for vehicles. It differs from the template in two ways: photos are
	 * flattened into one column, and each deletion cascades through every table that holds rows
	 * tied to the vehicle's uv_id.
	 */
	public void updateVehicle(String userId, ArrayList<Vehicle> vehicles, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = vehicles == null ? 0 : vehicles.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				Vehicle vehicle = vehicles.get(i);
				ContentValues values = new ContentValues();
				values.put("uv_id", vehicle.id);
				values.put("vd_id", vehicle.modelId);
				values.put("tt_id", vehicle.tranyId);
				values.put("ft_id", vehicle.fuelTypeId);
				values.put("fl_id", vehicle.fuelId);
				values.put("user_id", vehicle.userId);
				values.put("uv_name", vehicle.name);
				values.put("uv_year", vehicle.year);
				values.put("uv_color", vehicle.color);
				values.put("uv_used", vehicle.isUsed);
				values.put("uv_price_bought", vehicle.priceBought);
				values.put("uv_date_bought", vehicle.dateBought);
				values.put("uv_odometer_bought", vehicle.odometerBought);
				values.put("uv_financing", vehicle.financing);
				values.put("uv_initial_payment", vehicle.initialPayment);
				values.put("uv_odometer", vehicle.odometer);
				values.put("uv_vin", vehicle.vin);
				values.put("uv_engine_number", vehicle.engineNumber);
				values.put("uv_owner_name", vehicle.owner);
				values.put("uv_license_plate", vehicle.licensePlate);
				values.put("uv_license_expired", vehicle.licenseExpired);
				values.put("uv_license_reminder", vehicle.licenseReminder);
				values.put("uv_license_reminder_day", vehicle.licenseReminderDay);
				values.put("uv_privacy", vehicle.privacy);
				values.put("uv_privacy_info", vehicle.privacyInfo);
				values.put("uv_privacy_service", vehicle.privacyService);
				values.put("uv_privacy_fuel", vehicle.privacyFuel);
				values.put("uv_privacy_expense", vehicle.privacyExpense);
				values.put("uv_privacy_odometer", vehicle.privacyOdometer);
				values.put("uv_profile_photo", vehicle.profilePhoto);
				values.put("uv_status", vehicle.status);
				values.put("uv_last_update", vehicle.lastUpdate);
				
				// Logs each vehicle's name and odometer value while syncing.
				Debug.i("****** " + vehicle.name + "=" + vehicle.odometer);
				
				// Photos are stored as a comma separated list
				StringBuilder photosBuilder = new StringBuilder();
				// Example: photos {"a.jpg","b.jpg"} becomes "a.jpg,b.jpg" because the comma is
				// skipped after the last element. A null or empty array stores an empty string.
				if (vehicle.photos != null) {
					for (int j = 0; j < vehicle.photos.length; j++) {
						photosBuilder.append(vehicle.photos[j]);
						if (j != vehicle.photos.length - 1)
							photosBuilder.append(",");
					}
				}
				
				values.put("uv_photos", photosBuilder.toString());
				
				if (exist(TBL_VEHICLE, vehicle.id)) {
					mSqLite.update(TBL_VEHICLE, values, getId(TBL_VEHICLE) + " = ?", new String[] { String.valueOf(vehicle.id) });
					update++;
				} else {
					mSqLite.insert(TBL_VEHICLE, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					ArrayList<String> services = getServiceList(id);
					if (services != null) {
						int totalService = services.size();
						for (int i = 0; i < totalService; i++) {
							String serviceId = services.get(i);
							// Service items point at their service log through sv_id, the value
							// getId(TBL_SERVICE_LOG) returns, so this removes every item of that
							// log.
							mSqLite.delete(TBL_SERVICE_ITEM, getId(TBL_SERVICE_LOG) + " = ?", new String[] { String.valueOf(serviceId) });
						}
					}
					
					// One argument array is reused for every delete below; getId(TBL_VEHICLE)
					// gives uv_id, the column these log, schedule and vehicle tables share.
					String[] vehicleArgs = new String[] { String.valueOf(id) };
					mSqLite.delete(TBL_FUEL_LOG, getId(TBL_VEHICLE) + " = ?", vehicleArgs);
					mSqLite.delete(TBL_EXPENSE_LOG, getId(TBL_VEHICLE) + " = ?", vehicleArgs);
					mSqLite.delete(TBL_ODOMETER_LOG, getId(TBL_VEHICLE) + " = ?", vehicleArgs);
					mSqLite.delete(TBL_SERVICE_LOG, getId(TBL_VEHICLE) + " = ?", vehicleArgs);
					mSqLite.delete(TBL_SERVICE_SCHEDULE, getId(TBL_VEHICLE) + " = ?", vehicleArgs);
					mSqLite.delete(TBL_VEHICLE, getId(TBL_VEHICLE) + " = ?", vehicleArgs);
					
					// Counted once per vehicle id, however many dependent rows were removed along
					// with it.
					delete++;
				}
			}
			debug(TBL_VEHICLE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same upsert flow. Service logs store their performer, type, location, schedule and vehicle
	 * ids alongside odometer, total, date, invoice and notes.
	 */
	private void updateServiceLog(ArrayList<ServiceLog> services, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = services == null ? 0 : services.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				ServiceLog service = services.get(i);
				ContentValues values = new ContentValues();
				values.put("sv_id", service.id);
				values.put("se_id", service.performId);
				values.put("st_id", service.typeId);
				values.put("lc_id", service.locationId);
				values.put("sc_id", service.scheduleId);
				values.put("uv_id", service.vehicleId);
				values.put("sv_odometer", service.odometer);
				values.put("sv_total", service.total);
				values.put("sv_date", service.date);
				values.put("sv_invoice", service.invoice);
				values.put("sv_notes", service.notes);
				values.put("sv_status", service.status);
				values.put("sv_last_update", service.lastUpdate);		
				
				if (exist(TBL_SERVICE_LOG, service.id)) {
					mSqLite.update(TBL_SERVICE_LOG, values, getId(TBL_SERVICE_LOG) + " = ?", new String[] { String.valueOf(service.id) });
					update++;
				} else {
					mSqLite.insert(TBL_SERVICE_LOG, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					// Each deleted log also has its service items removed by sv_id. Service logs
					// deleted together with a vehicle are handled in updateVehicle instead.
					mSqLite.delete(TBL_SERVICE_LOG, getId(TBL_SERVICE_LOG) + " = ?", new String[] { String.valueOf(id) });
					mSqLite.delete(TBL_SERVICE_ITEM, getId(TBL_SERVICE_LOG) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_SERVICE_LOG, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow. An item links to its service log (sv_id), action (sa_id) and spare part (sp_id).
	 * Deletions here remove single items by si_id.
	 */
	private void updateServiceItem(ArrayList<ServiceItem> items, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = items == null ? 0 : items.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				ServiceItem item = items.get(i);
				ContentValues values = new ContentValues();
				values.put("si_id", item.id);
				values.put("sv_id", item.serviceId);				
				values.put("sa_id", item.actionId);
				values.put("sp_id", item.partId);
				values.put("si_name", item.name);
				values.put("si_total", item.total);
				values.put("si_status", item.status);
				values.put("si_last_update", item.lastUpdate);
				
				if (exist(TBL_SERVICE_ITEM, item.id)) {
					mSqLite.update(TBL_SERVICE_ITEM, values, getId(TBL_SERVICE_ITEM) + " = ?", new String[] { String.valueOf(item.id) });
					update++;
				} else {
					mSqLite.insert(TBL_SERVICE_ITEM, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_SERVICE_ITEM, getId(TBL_SERVICE_ITEM) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_SERVICE_ITEM, total, insert, update, delete);
		}
	}		
	
	/**
	 * Same flow for maintenance schedules, which hold date and kilometre targets, repeat
	 * intervals, reminder settings and a done flag for a vehicle.
	 */
	private void updateSchedule(ArrayList<Schedule> schedules, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = schedules == null ? 0 : schedules.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				Schedule schedule = schedules.get(i);
				ContentValues values = new ContentValues();
				values.put("sc_id", schedule.id);
				values.put("et_id", schedule.expenseTypeId);
				values.put("st_id", schedule.serviceTypeId);
				values.put("uv_id", schedule.vehicleId);
				values.put("sc_date", schedule.onDate);
				values.put("sc_km", schedule.onKm);
				values.put("sc_repeat_km", schedule.repeatKm);
				values.put("sc_repeat_time", schedule.repeatTime);
				values.put("sc_notes", schedule.notes);
				values.put("sc_reminder_km", schedule.reminderKm);
				values.put("sc_reminder_date", schedule.reminderDate);
				values.put("sc_done", schedule.done);
				values.put("sc_status", schedule.status);
				values.put("sc_last_update", schedule.lastUpdate);
				
				if (exist(TBL_SERVICE_SCHEDULE, schedule.id)) {
					mSqLite.update(TBL_SERVICE_SCHEDULE, values, getId(TBL_SERVICE_SCHEDULE) + " = ?", new String[] { String.valueOf(schedule.id) });
					update++;
				} else {
					mSqLite.insert(TBL_SERVICE_SCHEDULE, null, values);
					insert++;
				}				
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_SERVICE_SCHEDULE, getId(TBL_SERVICE_SCHEDULE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			// Notify listeners that the schedules have changed
			if (mContext != null) {
				Intent intent = new Intent();
				intent.setAction("cymetec.intent.action.SCHEDULE_CHANGED");
				mContext.sendBroadcast(intent);
			}

			debug(TBL_SERVICE_SCHEDULE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow for fuel-up records. Per-kilometre, per-litre and per-day figures are stored
	 * exactly as received and not computed here.
	 */
	private void updateFuelLog(ArrayList<FuelLog> fuels, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = fuels == null ? 0 : fuels.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				FuelLog fuel = fuels.get(i);
				ContentValues values = new ContentValues();
				values.put("fl_id", fuel.id);
				values.put("uv_id", fuel.vehicleId);
				values.put("ft_id", fuel.fuelId);
				values.put("lc_id", fuel.locationId);
				values.put("fl_odometer", fuel.odometer);
				values.put("fl_full", fuel.isFull);
				values.put("fl_litre", fuel.litre);
				values.put("fl_price", fuel.price);
				values.put("fl_total", fuel.total);
				values.put("fl_price_perkm", fuel.pricePerKm);
				values.put("fl_km_perlitre", fuel.kmPerLitre);
				values.put("fl_price_perday", fuel.pricePerDay);
				values.put("fl_litre_perday", fuel.litrePerDay);
				values.put("fl_trip", fuel.trip);
				values.put("fl_total", fuel.total);
				values.put("fl_date", fuel.date);
				values.put("fl_notes", fuel.notes);
				values.put("fl_status", fuel.status);
				values.put("fl_last_update", fuel.lastUpdate);
				
				// Logs the id of each fuel log while processing.
				Debug.i("------ " + fuel.id);

				if (exist(TBL_FUEL_LOG, fuel.id)) {
					mSqLite.update(TBL_FUEL_LOG, values, getId(TBL_FUEL_LOG) + " = ?", new String[] { String.valueOf(fuel.id) });
					update++;
				} else {
					mSqLite.insert(TBL_FUEL_LOG, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_FUEL_LOG, getId(TBL_FUEL_LOG) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_FUEL_LOG, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow for expense records, which link a vehicle, an expense type and a location.
	 */
	private void updateExpenseLog(ArrayList<ExpenseLog> expenses, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = expenses == null ? 0 : expenses.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				ExpenseLog expense = expenses.get(i);
				ContentValues values = new ContentValues();
				values.put("el_id", expense.id);
				values.put("uv_id", expense.vehicleId);
				values.put("et_id", expense.typeId);
				values.put("lc_id", expense.locationId);
				values.put("el_odometer", expense.odometer);
				values.put("el_total", expense.total);
				values.put("el_date", expense.date);
				values.put("el_notes", expense.notes);
				values.put("el_status", expense.status);
				values.put("el_last_update", expense.lastUpdate);				
								
				Debug.i("------ " + expense.id);
				
				if (exist(TBL_EXPENSE_LOG, expense.id)) { 
					mSqLite.update(TBL_EXPENSE_LOG, values, getId(TBL_EXPENSE_LOG) + " = ?", new String[] { String.valueOf(expense.id) });
					update++;
				} else {
					mSqLite.insert(TBL_EXPENSE_LOG, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_EXPENSE_LOG, getId(TBL_EXPENSE_LOG) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_EXPENSE_LOG, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow for odometer readings; ol_init is stored as received alongside the reading and
	 * date.
	 */
	private void updateOdometerLog(ArrayList<OdometerLog> odometers, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = odometers == null ? 0 : odometers.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				OdometerLog odometer = odometers.get(i);
				ContentValues values = new ContentValues();
				values.put("ol_id", odometer.id);
				values.put("uv_id", odometer.vehicleId);
				values.put("ol_init", odometer.init);
				values.put("ol_odometer", odometer.odometer);
				values.put("ol_notes", odometer.notes);
				values.put("ol_date", odometer.date);
				values.put("ol_status", odometer.status);
				values.put("ol_last_update", odometer.lastUpdate);
				
				if (exist(TBL_ODOMETER_LOG, odometer.id)) {
					mSqLite.update(TBL_ODOMETER_LOG, values, getId(TBL_ODOMETER_LOG) + " = ?", new String[] { String.valueOf(odometer.id) });
					update++;
				} else {
					mSqLite.insert(TBL_ODOMETER_LOG, null, values);
					insert++;
				}
				
				// Unlike the other methods, this one logs after the write instead of before it.
				Debug.i("-------- " + odometer.id);
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_ODOMETER_LOG, getId(TBL_ODOMETER_LOG) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_ODOMETER_LOG, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow. Expense types are stored per user (user_id) and carry a recurrence id in rc_id.
	 */
	private void updateExpenseType(ArrayList<ExpenseType> expenseTypes, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = expenseTypes == null ? 0 : expenseTypes.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				ExpenseType expenseType = expenseTypes.get(i);
				ContentValues values = new ContentValues();
				values.put("et_id", expenseType.id);
				values.put("user_id", expenseType.userId);
				values.put("rc_id", expenseType.recurrenceId);
				values.put("et_name", expenseType.name);
				values.put("et_status", expenseType.status);
				values.put("et_last_update", expenseType.lastUpdate);
				
				if (exist(TBL_EXPENSE_TYPE, expenseType.id)) { 
					mSqLite.update(TBL_EXPENSE_TYPE, values, getId(TBL_EXPENSE_TYPE) + " = ?", new String[] { String.valueOf(expenseType.id) });
					update++;
				} else {
					mSqLite.insert(TBL_EXPENSE_TYPE, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_EXPENSE_TYPE, getId(TBL_EXPENSE_TYPE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_EXPENSE_TYPE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow. Service types store user_id, which emptyUserData(String) uses to remove other
	 * users' entries.
	 */
	private void updateServiceType(ArrayList<ServiceType> serviceTypes, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = serviceTypes == null ? 0 : serviceTypes.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				ServiceType serviceType = serviceTypes.get(i);
				ContentValues values = new ContentValues();
				values.put("st_id", serviceType.id);
				values.put("user_id", serviceType.userId);
				values.put("st_name", serviceType.name);
				values.put("st_status", serviceType.status);
				values.put("st_last_update", serviceType.lastUpdate);
				
				if (exist(TBL_SERVICE_TYPE, serviceType.id)) { 
					mSqLite.update(TBL_SERVICE_TYPE, values, getId(TBL_SERVICE_TYPE) + " = ?", new String[] { String.valueOf(serviceType.id) });
					update++;
				} else {
					mSqLite.insert(TBL_SERVICE_TYPE, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_SERVICE_TYPE, getId(TBL_SERVICE_TYPE) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_SERVICE_TYPE, total, insert, update, delete);
		}
	}
	
	/**
	 * Same flow. Spare parts store user_id and are referenced from service items by sp_id.
	 */
	private void updateSparePart(ArrayList<SparePart> spareParts, String[] deleted) {
		if (mSqLite != null && mSqLite.isOpen()) {
			int total = spareParts == null ? 0 : spareParts.size();
			int insert = 0;
			int update = 0;
			int delete = 0;
			
			for (int i = 0; i < total; i++) {
				SparePart sparePart = spareParts.get(i);
				ContentValues values = new ContentValues();
				values.put("sp_id", sparePart.id);
				values.put("user_id", sparePart.userId);
				values.put("sp_name", sparePart.name);
				values.put("sp_status", sparePart.status);
				values.put("sp_last_update", sparePart.lastUpdate);
				
				if (exist(TBL_SPARE_PART, sparePart.id)) { 
					mSqLite.update(TBL_SPARE_PART, values, getId(TBL_SPARE_PART) + " = ?", new String[] { String.valueOf(sparePart.id) });
					update++;
				} else {
					mSqLite.insert(TBL_SPARE_PART, null, values);
					insert++;
				}
			}
			
			if (deleted != null) {
				for (String id : deleted) {
					mSqLite.delete(TBL_SPARE_PART, getId(TBL_SPARE_PART) + " = ?", new String[] { String.valueOf(id) });
					delete++;
				}
			}
			
			debug(TBL_SPARE_PART, total, insert, update, delete);
		}
	}
	
	// Primary key column of the given table
	private String getId(String table) {
		// An unmatched table name returns this empty string. Every table passed to exist(), update
		// or delete through getId() therefore needs a case below.
		String field = "";
		
		switch (table) {
			case TBL_RECURRENCE_TYPE:
				field = "rc_id";
				break;
			
			case TBL_TRANY_TYPE:
				field = "tt_id";
				break;
				
			case TBL_VEHICLE_TYPE:
				field = "vt_id";
				break;
				
			case TBL_FUEL_TYPE:
				field = "ft_id";
				break;
				
			case TBL_FUEL:
				field = "fl_id";
				break;
				
			case TBL_LOCATION_TYPE:
				field = "lt_id";
				break;
				
			case TBL_LOCATION:
				field = "lc_id";
				break;
				
			case TBL_SERVICE_TYPE:
				field = "st_id";
				break;
				
			case TBL_SERVICE_ACTION:
				field = "sa_id";
				break;
				
			case TBL_SERVICE_PERFORMER:
				field = "se_id";
				break;
				
			case TBL_EXPENSE_TYPE:
				field = "et_id";
				break;	
				
			case TBL_SERVICE_LOG:
				field = "sv_id";
				break;
				
			case TBL_FUEL_LOG:
				field = "fl_id";
				break;
				
			case TBL_EXPENSE_LOG:
				field = "el_id";
				break;
				
			case TBL_ODOMETER_LOG:
				field = "ol_id";
				break;
				
			case TBL_VEHICLE_MAKE:
				field = "vm_id";
				break;
				
			case TBL_VEHICLE_MODEL:
				field = "vd_id";
				break;
				
			case TBL_VEHICLE:
				field = "uv_id";
				break;
				
			case TBL_SERVICE_ITEM:
				field = "si_id";
				break;
				
			case TBL_SPARE_PART:
				field = "sp_id";
				break;
				
			case TBL_SERVICE_SCHEDULE:
				field = "sc_id";
				break;
		}
		return field;
	}

	/**
	 * Returns the sv_id of every service log for the vehicle, in cursor order. The result is never
	 * null: it is empty when the database is null, when no rows match, or when the cursor is null.
	 */
	private ArrayList<String> getServiceList(String vehicleId) {
		ArrayList<String> services = new ArrayList<String>();
		
		if (mSqLite == null) 
			return services;
		
		String sql = "SELECT sv_id" + 
				" FROM " + TBL_SERVICE_LOG + 
				" WHERE uv_id = ?";
		
		// Logs the SQL text; the vehicle id itself is bound separately and is not part of this
		// string.
		Debug.i(sql);
		Cursor cursor = mSqLite.rawQuery(sql, new String[] { String.valueOf(vehicleId) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				services = new ArrayList<String>();
				
				while (!cursor.isAfterLast()) {
					String id = cursor.getString(cursor.getColumnIndex("sv_id"));
					services.add(id);
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		return services;
	}

	/**
	 * A where clause of "1" is true for every row, so each delete empties its whole table. Only
	 * user-owned tables are cleared. The ten lookup tables (types, makes, models, fuels,
	 * performers, actions, recurrences) are left intact. Unlike the update methods, this does not
	 * check whether mSqLite is null or open.
	 */
	public void emptyUserData() {
		mSqLite.delete(TBL_VEHICLE, "1", null);
		mSqLite.delete(TBL_SERVICE_LOG, "1", null);
		mSqLite.delete(TBL_SERVICE_ITEM, "1", null);
		mSqLite.delete(TBL_SERVICE_SCHEDULE, "1", null);
		mSqLite.delete(TBL_FUEL_LOG, "1", null);
		mSqLite.delete(TBL_EXPENSE_LOG, "1", null);
		mSqLite.delete(TBL_ODOMETER_LOG, "1", null);
		mSqLite.delete(TBL_SERVICE_TYPE, "1", null);
		mSqLite.delete(TBL_EXPENSE_TYPE, "1", null);
		mSqLite.delete(TBL_LOCATION, "1", null);
		mSqLite.delete(TBL_SPARE_PART, "1", null);
		
		Debug.i("Empty user data");
	}
	
	// Removes data that does not belong to the given user
	public void emptyUserData(String userId) {
		// Rows whose user_id is NULL are kept, because in SQL a <> comparison with NULL is not
		// true. A null userId is bound as the text "null".
		String[] userArgs = new String[] { String.valueOf(userId) };
		mSqLite.delete(TBL_SERVICE_TYPE, "user_id <> ?", userArgs);
		mSqLite.delete(TBL_EXPENSE_TYPE, "user_id <> ?", userArgs);
		mSqLite.delete(TBL_LOCATION, "user_id <> ?", userArgs);
		mSqLite.delete(TBL_SPARE_PART, "user_id <> ?", userArgs);

		// The vehicle list is built in full before any vehicle is deleted, so removing rows inside
		// the loop cannot affect which vehicles are visited.
		ArrayList<String> vehicleIds = getVehicleList(userId); 
		for (int i = 0; i < vehicleIds.size(); i++) {
			String vehicleId = vehicleIds.get(i);
			String[] vehicleArgs = new String[] { String.valueOf(vehicleId) };
			// Service item ids are reached through the vehicle's service logs, so the items are
			// deleted first, while those logs still exist.
			ArrayList<String> services = getServiceList(vehicleId);
			for (int j = 0; j < services.size(); j++)
				mSqLite.delete(TBL_SERVICE_ITEM, getId(TBL_SERVICE_LOG) + " = ?", new String[] { String.valueOf(services.get(j)) });
			mSqLite.delete(TBL_SERVICE_LOG, "uv_id = ?", vehicleArgs);
			mSqLite.delete(TBL_SERVICE_SCHEDULE, "uv_id = ?", vehicleArgs);
			mSqLite.delete(TBL_FUEL_LOG, "uv_id = ?", vehicleArgs);
			mSqLite.delete(TBL_EXPENSE_LOG, "uv_id = ?", vehicleArgs);
			mSqLite.delete(TBL_ODOMETER_LOG, "uv_id = ?", vehicleArgs);
			mSqLite.delete(TBL_VEHICLE, "uv_id = ?", vehicleArgs);
		}
		
		Debug.i("Empty other user data");
	}	

	/**
	 * Returns the uv_id of every vehicle owned by anyone other than userId. Vehicles with a NULL
	 * user_id are excluded for the same reason as in emptyUserData. The result is never null.
	 */
	private ArrayList<String> getVehicleList(String userId) {
		ArrayList<String> vehicles = new ArrayList<String>();
		
		if (mSqLite == null) 
			return vehicles;
		
		String sql = "SELECT uv_id" + 
				" FROM " + TBL_VEHICLE +
				" WHERE user_id <> ?";

		Debug.i(sql);
		Cursor cursor = mSqLite.rawQuery(sql, new String[] { String.valueOf(userId) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				vehicles = new ArrayList<String>();
				
				while (!cursor.isAfterLast()) {
					String id = cursor.getString(cursor.getColumnIndex("uv_id"));
					vehicles.add(id);
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}

		return vehicles;
	}
		
	/**
	 * Writes one summary line per table. Example: table fuel with 3 records, 1 new and 2 existing,
	 * and no deletions logs "Updating table fuel, Total records 3: Insert 1, Update 2, Delete 0".
	 */
	private void debug(String tableName, int total, int insert, int update, int delete) {
		Debug.i("Updating table " + tableName + ", " +
				"Total records " + total + ": Insert " + insert + ", Update " + update + ", Delete " + delete);
	}
}
