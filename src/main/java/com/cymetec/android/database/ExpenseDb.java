/*
 * Reads and deletes a vehicle's expense records in SQLite through the mSqLite handle it gets from
 * Database. Every method first checks that handle for null and falls back to an empty list, null,
 * true or 0. Queries join expense_log to expense_type and location on et_id and lc_id and copy
 * each cursor row into ExpenseLog, ExpenseType or Location objects. Each method closes its cursor
 * before it returns. The cost totals all sum el_total for one vehicle, optionally for one expense
 * type through selectionArgs, and the per-period ones also match an el_date prefix with LIKE.
 */
package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Model;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;
import java.util.Calendar;

public class ExpenseDb extends Database{
	
	/**
	 * Table name used by delete; the read queries name their tables inline.
	 */
	private static final String TBL_NAME = "expense_log";
	
	public ExpenseDb(SQLiteDatabase db) {
		super(db);
	}

	/**
	 * get Expense list by specific vehicle, then sorted by date in DESC mode
	 * @param vehicleId
	 * @return
	 */
	public ArrayList<ExpenseLog> getList(final String vehicleId){
		
		// The caller gets an empty list, never null, when there is no handle or no row matches.
		// Unlike the filtered overload below, this one fills neither userId nor vehicleId.
		ArrayList<ExpenseLog> list = new ArrayList<ExpenseLog>();
		
		if(mSqLite == null){
			return list;
		}
		
		// The LEFT JOINs keep expense rows whose type or location row is missing, and et_name or
		// lc_name then come back null. USING merges the join key into a single et_id and lc_id
		// column, so getColumnIndex finds one match. el_date is sorted as text, so newest-first
		// holds only while dates are stored year-first at fixed width, which the prefix matches in
		// the monthly and yearly totals also rely on.
		String sql = "SELECT * FROM expense_log a LEFT JOIN expense_type b USING(et_id) LEFT JOIN location c USING(lc_id) WHERE uv_id = ? ORDER BY el_date DESC";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{vehicleId});
		if(cursor != null){
			// moveToFirst is false on an empty result, which skips the loop and leaves the list
			// empty.
			if(cursor.moveToFirst()){
				
				list = new ArrayList<ExpenseLog>();
				
				while(!cursor.isAfterLast()){
					ExpenseLog log = new ExpenseLog();

					// Each row gets its own nested type and location objects, filled from the
					// joined columns.
					log.expenseType = new Model();
					log.olocation = new Location();
					
					log.expenseType.id = cursor.getString(cursor.getColumnIndex("et_id"));
					log.expenseType.name = cursor.getString(cursor.getColumnIndex("et_name"));
					
					log.olocation.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					log.olocation.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					
					log.id = cursor.getString(cursor.getColumnIndex("el_id"));
					log.odometer = cursor.getInt(cursor.getColumnIndex("el_odometer"));
					log.total = cursor.getDouble(cursor.getColumnIndex("el_total"));
					log.date = cursor.getString(cursor.getColumnIndex("el_date"));
					log.notes = cursor.getString(cursor.getColumnIndex("el_notes"));
					
					list.add(log);
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Search overload: every filter that is set narrows the vehicle's rows with AND, and an unset
	 * filter adds nothing.
	 */
	public ArrayList<ExpenseLog> getList(final String vehicleId
			, final String keyword
			, final ArrayList<String> typeList, final ArrayList<String> locationList
			, final String startDate, final String endDate
			, final int minOdometer, final int maxOdometer
			, final double minCost, final double maxCost){
		
		ArrayList<ExpenseLog> list = new ArrayList<ExpenseLog>();
		
		if(mSqLite == null){
			return list;
		}
		
		// Each clause added to where starts with " AND " and follows "uv_id = ?". args must list
		// values in the same order their placeholders appear, starting with vehicleId. Moving a
		// block that adds placeholders without moving its args shifts every later binding.
		String where = "";
		ArrayList<String> args = new ArrayList<String>();
		args.add(vehicleId);
		
		// keyword must be non-null, because equals is called on it, and "" turns the text filter
		// off. The keyword "oil" becomes "%oil%", bound three times, once for notes, type name and
		// location name. A % or _ typed by the user acts as a LIKE wildcard.
		if(!keyword.equals("")){
			// keyword is bound as a parameter, not concatenated into the SQL
			where += " AND (UPPER(a.el_notes) LIKE ? OR  UPPER(b.et_name) LIKE ? OR UPPER(c.lc_name) LIKE ?) ";
			String pattern = "%"+keyword+"%";
			args.add(pattern);
			args.add(pattern);
			args.add(pattern);
		}
		
		// Builds an OR group with one placeholder per id. For ids ["3","7"] the clause is " AND
		// (et_id = ? OR et_id = ?)" and "3" and "7" are appended to args. A null or empty list
		// adds no clause.
		if(typeList != null && typeList.size() > 0){
			
			int count = typeList.size();
			
			StringBuilder sb = new StringBuilder();
			sb.append(" AND (");
			for(int i = 0; i < count; i++){
				sb.append("et_id = ?");
				args.add(typeList.get(i));
				
				if(count != 1 && i != (count - 1)){
					sb.append(" OR ");
				}
			}
			sb.append(")");
			
			where += sb.toString();
		}
		
		// Same OR-group construction as for types, on lc_id.
		if(locationList != null && locationList.size() > 0){
			
			int count = locationList.size();
			
			StringBuilder sb = new StringBuilder();
			sb.append(" AND (");
			for(int i = 0; i < count; i++){
				sb.append("lc_id = ?");
				args.add(locationList.get(i));
				
				if(count != 1 && i != (count - 1)){
					sb.append(" OR ");
				}
			}
			sb.append(")");
			
			where += sb.toString();
		}
		
		// Null and "" both count as unset. Both bounds give an inclusive range and one bound gives
		// a one-sided test. The comparison is on strings, so both dates must be in the stored
		// el_date format.
		if (startDate != null && !startDate.equals("") && endDate != null && !endDate.equals("")) {

			where += " AND (el_date >= ? AND el_date <= ?)";
			args.add(startDate);
			args.add(endDate);

		} else if (startDate != null && !startDate.equals("")) {

			where += " AND el_date >= ?";
			args.add(startDate);

		} else if (endDate != null && !endDate.equals("")) {

			where += " AND el_date <= ?";
			args.add(endDate);

		}
		
		// 0 means no bound, so a limit of exactly 0 can't be asked for. These ints are written
		// into the SQL text, not bound. With min 1000 and max 0 the clause is " AND el_odometer >=
		// 1000".
		if (minOdometer != 0 && maxOdometer != 0) {

			where += " AND (el_odometer >= " + minOdometer
					+ " AND el_odometer <= " + maxOdometer + ")";

		} else if (minOdometer != 0) {

			where += " AND el_odometer >= " + minOdometer;

		} else if (maxOdometer != 0) {

			where += " AND el_odometer <= " + maxOdometer;

		}
		
		// The same zero-means-unset rule as for the odometer, with Java's double-to-string text in
		// the SQL. With min 0 and max 25.5 the clause is " AND el_total <= 25.5". A negative bound
		// is still applied.
		if (minCost != 0 && maxCost != 0) {

			where += " AND (el_total >= " + minCost
					+ " AND el_total <= " + maxCost + ")";

		} else if (minCost != 0) {

			where += " AND el_total >= " + minCost;

		} else if (maxCost != 0) {

			where += " AND el_total <= " + maxCost;

		}
		
		// The filter clauses go between the vehicle test and ORDER BY, so the vehicle placeholder
		// stays first.
		String sql = "SELECT * FROM expense_log a LEFT JOIN expense_type b USING(et_id) LEFT JOIN location c USING(lc_id) WHERE uv_id = ? "+where+" ORDER BY el_date DESC";
		
		Debug.i("---------- "+sql);
		
		// The list becomes the String[] that rawQuery binds, in the order the values were added.
		Cursor cursor = mSqLite.rawQuery(sql, args.toArray(new String[0]));
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				list = new ArrayList<ExpenseLog>();
				
				while(!cursor.isAfterLast()){
					ExpenseLog log = new ExpenseLog();

					log.expenseType = new Model();
					log.olocation = new Location();
					
					log.expenseType.id = cursor.getString(cursor.getColumnIndex("et_id"));
					log.expenseType.name = cursor.getString(cursor.getColumnIndex("et_name"));
					
					log.olocation.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					log.olocation.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					
					log.id = cursor.getString(cursor.getColumnIndex("el_id"));
					// Only this list query reads user_id into each log.
					log.userId = cursor.getString(cursor.getColumnIndex("user_id"));
					log.odometer = cursor.getInt(cursor.getColumnIndex("el_odometer"));
					log.total = cursor.getDouble(cursor.getColumnIndex("el_total"));
					log.date = cursor.getString(cursor.getColumnIndex("el_date"));
					log.notes = cursor.getString(cursor.getColumnIndex("el_notes"));
					
					list.add(log);
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Returns null when there is no handle or no log has this id. The loop writes into one object,
	 * so if several rows matched, the last row's values would remain.
	 */
	public ExpenseLog getDetail(final String expenseLogId){
		
		if(mSqLite == null){
			return null;
		}
		
		ExpenseLog log = null;
		
		String sql = "SELECT * FROM expense_log a LEFT JOIN expense_type b USING(et_id) LEFT JOIN location c USING(lc_id) WHERE a.el_id = ?";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{expenseLogId});
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				log = new ExpenseLog();
				
				while(!cursor.isAfterLast()){
					
					log.expenseType = new Model();
					log.olocation = new Location();
					
					log.expenseType.id = cursor.getString(cursor.getColumnIndex("et_id"));
					log.expenseType.name = cursor.getString(cursor.getColumnIndex("et_name"));
					
					log.olocation.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					log.olocation.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					
					log.id = cursor.getString(cursor.getColumnIndex("el_id"));
					// Only the detail and first-entry reads fill vehicleId.
					log.vehicleId = cursor.getString(cursor.getColumnIndex("uv_id"));
					log.odometer = cursor.getInt(cursor.getColumnIndex("el_odometer"));
					log.total = cursor.getDouble(cursor.getColumnIndex("el_total"));
					log.date = cursor.getString(cursor.getColumnIndex("el_date"));
					log.notes = cursor.getString(cursor.getColumnIndex("el_notes"));
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return log;
	}
	
	/**
	 * delete the specific Expense by expense log id from db
	 * @param expenseLogId
	 */
	public void delete(final String expenseLogId){
		if(mSqLite == null){
			return;
		}
		// The id is bound, not concatenated. Deleting an id that has no row changes nothing, and
		// the row count that delete returns is not used.
		mSqLite.delete(TBL_NAME, "el_id = ?", new String[]{expenseLogId});
	}
	
	/**
	 * Also returns true when there is no handle or the cursor is null, so callers can't tell "no
	 * data" apart from "no database".
	 */
	public boolean isEmpty(final String vehicleId){
		
		if(mSqLite == null){
			return true;
		}
		
		boolean result = true;
		
		String sql = "SELECT el_id FROM expense_log WHERE uv_id = ?";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{vehicleId});
		if(cursor != null){
			// getCount runs the whole query. Selecting only el_id keeps each row small.
			result = cursor.getCount() == 0;
			cursor.close();
		}
		
		return result;
	}
	
	public ArrayList<ExpenseType> getExpenseTypeList(final String vehicleId){
		
		ArrayList<ExpenseType> list = new ArrayList<ExpenseType>();
		
		if(mSqLite == null){
			return list;
		}
		
		// Starts from expense_log, so only types this vehicle has logs for appear, one per et_id
		// because of GROUP BY, sorted by name. A log whose type row is missing still yields a row,
		// with a null name.
		String sql = "SELECT DISTINCT(et_id) AS et_id, et_name, rc_id, SUM(el_total) AS total FROM expense_log a LEFT JOIN expense_type b USING(et_id) WHERE uv_id = ? GROUP BY et_id ORDER BY et_name ASC";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{vehicleId});
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				list = new ArrayList<ExpenseType>();
				
				while(!cursor.isAfterLast()){
					ExpenseType type = new ExpenseType();
					type.id = cursor.getString(cursor.getColumnIndex("et_id"));
					type.name = cursor.getString(cursor.getColumnIndex("et_name"));
					type.recurrenceId = cursor.getString(cursor.getColumnIndex("rc_id"));
					list.add(type);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	public double getTotalCost(final String vehicleId){
		// "" is the no-type-filter value that the two-argument overload and selectionArgs
		// recognise.
		return getTotalCost(vehicleId, "");
	}
	
	/**
	 * Must stay in step with each query's optional " AND et_id = ?" clause. A non-empty type id
	 * adds the second placeholder's value, and "" gives only vehicleId. A null id throws
	 * NullPointerException here, so callers pass "".
	 */
	private static String[] selectionArgs(final String vehicleId, final String expenseTypeId){
		return !expenseTypeId.equals("") ? new String[]{vehicleId, expenseTypeId} : new String[]{vehicleId};
	}
	
	/**
	 * SUM with no GROUP BY always gives exactly one row, so the loop runs once. No matching logs
	 * make that row's total SQL NULL.
	 */
	public double getTotalCost(final String vehicleId, final String expenseTypeId){

		if (mSqLite == null) {
			return 0;
		}

		double result = 0.0;

		String sql = "SELECT SUM(el_total) AS total FROM expense_log WHERE uv_id = ?"
				+ (!expenseTypeId.equals("") ? " AND et_id = ?" : "");

		Debug.i(sql);

		Cursor cursor = mSqLite.rawQuery(sql, selectionArgs(vehicleId, expenseTypeId));
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					result = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return result;
	}
	
	public double getCostThisMonth(final String vehicleId){
		return getCostThisMonth(vehicleId, "");
	}
	
	public double getCostThisMonth(final String vehicleId, final String expenseTypeId){
		
		if(mSqLite == null){
			return 0;
		}
		
		double result = 0.0;
		
		// The current time is formatted with the "yyyy-MM" pattern and written into the SQL as a
		// literal, so LIKE matches el_date values that start with that year-month. The literal
		// sits before the optional et_id placeholder, so the bound values are still vehicleId,
		// then the type.
		String sql = "SELECT SUM(el_total) AS total FROM expense_log WHERE uv_id = ? AND el_date LIKE '"+DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy-MM")+"%'"+(!expenseTypeId.equals("") ? " AND et_id = ?" : "");
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, selectionArgs(vehicleId, expenseTypeId));
		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					result = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		return result;
	}
	
	public double getCostLastMonth(final String vehicleId){
		return getCostLastMonth(vehicleId, "");
	}
	
	public double getCostLastMonth(final String vehicleId, final String expenseTypeId){
		
		if(mSqLite == null){
			return 0;
		}
		
		double result = 0.0;
		
		Calendar calendar = Calendar.getInstance();
		// Calendar.add moves back one month and also rolls the year, so January becomes December
		// of the previous year. Only year-month is used, so any day-of-month clamping doesn't
		// matter.
		calendar.add(Calendar.MONTH, -1);
		
		String sql = "SELECT SUM(el_total) AS total FROM expense_log WHERE uv_id = ? AND el_date LIKE '"+DateUtil.timeMilisToString(calendar.getTimeInMillis(), "yyyy-MM")+"%'"+(!expenseTypeId.equals("") ? " AND et_id = ?" : "");
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, selectionArgs(vehicleId, expenseTypeId));
		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					result = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		return result;
	}
	
	public double getCostThisYear(final String vehicleId){
		return getCostThisYear(vehicleId, "");
	}
	
	public double getCostThisYear(final String vehicleId, final String expenseTypeId){
			
			if(mSqLite == null){
				return 0;
			}
			
			double result = 0.0;
			
			// Same pattern as the monthly total, but the prefix is just the year.
			String sql = "SELECT SUM(el_total) AS total FROM expense_log WHERE uv_id = ? AND el_date LIKE '"+DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy")+"%'"+(!expenseTypeId.equals("") ? " AND et_id = ?" : "");
			
			Debug.i(sql);
			
			Cursor cursor = mSqLite.rawQuery(sql, selectionArgs(vehicleId, expenseTypeId));
			if(cursor != null){
				if(cursor.moveToFirst()){
					while(!cursor.isAfterLast()){
						result = cursor.getDouble(cursor.getColumnIndex("total"));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			
			return result;
		}
	
	public double getCostLastYear(final String vehicleId){
		return getCostLastYear(vehicleId, "");
	}
	
	public double getCostLastYear(final String vehicleId, final String expenseTypeId){
		
		if(mSqLite == null){
			return 0;
		}
		
		double result = 0.0;
		
		Calendar calendar = Calendar.getInstance();
		
		// The formatted current year is parsed as an int and reduced by one, so year Y gives the
		// prefix Y-1. parseInt throws NumberFormatException if the "yyyy" output is not numeric.
		String sql = "SELECT SUM(el_total) AS total FROM expense_log WHERE uv_id = ? AND el_date LIKE '"+String.valueOf(Integer.parseInt(DateUtil.timeMilisToString(calendar.getTimeInMillis(), "yyyy")) - 1)+"%'"+(!expenseTypeId.equals("") ? " AND et_id = ?" : "");
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, selectionArgs(vehicleId, expenseTypeId));
		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					result = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		return result;
	}
	
	public ArrayList<ExpenseType> getExpenseType(final String userId){
		
		ArrayList<ExpenseType> list = new ArrayList<ExpenseType>();
		
		if(mSqLite == null){
			return list;
		}
		
		// Starts from expense_type, so a type with no logs still appears with total 0, because
		// COUNT(el_id) skips NULL log ids. There is no vehicle filter, so counts cover all of the
		// user's vehicles. The recurrence name comes through a LEFT JOIN and may be null.
		String sql = "SELECT DISTINCT(et_id) AS et_id, COUNT(el_id) AS total, et_name, rc_id, rc_name FROM expense_type a LEFT JOIN recurrence_type b USING(rc_id) LEFT JOIN expense_log c USING(et_id) WHERE a.user_id = ? GROUP BY a.et_id ORDER BY et_name ASC";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{userId});
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				list = new ArrayList<ExpenseType>();
				
				while(!cursor.isAfterLast()){
					ExpenseType type = new ExpenseType();
					type.id = cursor.getString(cursor.getColumnIndex("et_id"));
					type.name = cursor.getString(cursor.getColumnIndex("et_name"));
					type.recurrenceId = cursor.getString(cursor.getColumnIndex("rc_id"));
					type.recurrenceName = cursor.getString(cursor.getColumnIndex("rc_name"));
					type.numberOfLog = cursor.getInt(cursor.getColumnIndex("total"));
					
					list.add(type);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	public ArrayList<com.cymetec.android.model.Location> getLocation(final String userId){

		ArrayList<com.cymetec.android.model.Location> list = new ArrayList<com.cymetec.android.model.Location>();

		if (mSqLite == null) {
			return list;
		}

		// Only locations whose lt_id equals the fixed value '4' are listed. A location with no
		// logs gets a count of 0 through the LEFT JOIN.
		String sql = "SELECT DISTINCT(lc_id) AS lc_id, COUNT(el_id) AS total, lc_name, lt_id FROM location a LEFT JOIN expense_log b USING(lc_id) WHERE a.user_id = ?"
				+ " AND lt_id ='4' GROUP BY a.lc_id ORDER BY lc_name ASC";

		Debug.i(sql);

		Cursor cursor = mSqLite.rawQuery(sql, new String[]{userId});
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				list = new ArrayList<com.cymetec.android.model.Location>();

				while (!cursor.isAfterLast()) {

					com.cymetec.android.model.Location location = new Location();
					location.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					location.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					location.typeId = cursor.getString(cursor.getColumnIndex("lt_id"));
					location.numberOfLog = cursor.getInt(cursor.getColumnIndex("total"));

					list.add(location);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	public ExpenseLog getFirstEntry(final String vehicleId){
		return getFirstEntry(vehicleId, "");
	}
	
	public ExpenseLog getFirstEntry(final String vehicleId, final String expenseTypeId){
		
		if(mSqLite == null){
			return null;
		}
		
		ExpenseLog obj = null;
		
		// Ascending el_date with LIMIT 0,1 gives the earliest entry, with the optional type filter
		// bound second through selectionArgs.
		String sql = "SELECT * FROM expense_log WHERE uv_id = ? "+(!expenseTypeId.equals("") ? " AND et_id = ? " : "")+"ORDER BY el_date ASC LIMIT 0,1";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, selectionArgs(vehicleId, expenseTypeId));
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				// Fills only id, vehicle, odometer, notes and date; total and type are left unset.
				// Returns null when there are no matching logs.
				obj = new ExpenseLog();
				
				while(!cursor.isAfterLast()){
					obj.id = cursor.getString(cursor.getColumnIndex("el_id"));
					obj.vehicleId = cursor.getString(cursor.getColumnIndex("uv_id"));
					obj.odometer = cursor.getInt(cursor.getColumnIndex("el_odometer"));
					obj.notes = cursor.getString(cursor.getColumnIndex("el_notes"));
					obj.date = cursor.getString(cursor.getColumnIndex("el_date"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		return obj;
	}
	
	/**
	 * get the expense type with the highest total cost
	 * @param vehicleId
	 * @return
	 */
	public ExpenseLog getHighestCost(final String vehicleId){
		
		if(mSqLite == null){
			return null;
		}
		
		ExpenseLog log = null;
		
		// The inner JOIN drops logs without a matching type. Totals are summed per type and the
		// largest is kept: logs of 10 and 15 for type A against 20 for type B give A with 25. The
		// query doesn't fix which of several tied types wins.
		String sql = "SELECT SUM(el_total) as total, et_name FROM expense_log JOIN expense_type USING(et_id) WHERE uv_id = ? GROUP BY et_id ORDER BY total DESC LIMIT 0,1";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{vehicleId});
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				// The returned object stands for a per-type total and not a single log, so only
				// its type name and total are set.
				log = new ExpenseLog();
				
				while(!cursor.isAfterLast()){
					
					log.type = cursor.getString(cursor.getColumnIndex("et_name"));
					log.total = cursor.getDouble(cursor.getColumnIndex("total"));
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return log;
	}
	
	/**
	 * get latest expense cost
	 * @param vehicleId
	 * @return
	 */
	public ExpenseLog getLatestCost(final String vehicleId){
		
		if(mSqLite == null){
			return null;
		}
		
		ExpenseLog log = null;
		
		// Returns the most recent log's own amount and type name, not a sum. Logs without a
		// matching type are excluded by the inner JOIN.
		String sql = "SELECT el_total as total, et_id, et_name FROM expense_log JOIN expense_type USING(et_id) WHERE uv_id = ? ORDER BY el_date DESC LIMIT 0,1";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{vehicleId});
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				log = new ExpenseLog();
				
				while(!cursor.isAfterLast()){
					
					log.type = cursor.getString(cursor.getColumnIndex("et_name"));
					log.total = cursor.getDouble(cursor.getColumnIndex("total"));
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return log;
	}
	
	public ArrayList<com.cymetec.android.model.Location> getLocationList(final String vehicleId, final String localTypeId){
		
		ArrayList<com.cymetec.android.model.Location> list = new ArrayList<com.cymetec.android.model.Location>();
		
		if(mSqLite == null){
			return list;
		}
		
		// DISTINCT gives each location once even when many of this vehicle's logs use it, limited
		// to the requested location type.
		String sql = "SELECT DISTINCT(lc_id), lc_name FROM expense_log JOIN location USING(lc_id) WHERE lt_id = ? AND uv_id = ? ORDER BY lc_name ASC";
		
		Debug.i(sql);
		// The bound values follow the placeholder order in the SQL: location type id first, then
		// vehicle id.
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{localTypeId, vehicleId});
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				list = new ArrayList<com.cymetec.android.model.Location>();

				while(!cursor.isAfterLast()){
					
					com.cymetec.android.model.Location location = new Location();
					location.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					location.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					
					Debug.i(location.name);
					
					list.add(location);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	public ArrayList<ExpenseType> getUsedExpenseTypeList(final String vehicleId){
		
		ArrayList<ExpenseType> list = new ArrayList<ExpenseType>();
		
		if(mSqLite == null){
			return new ArrayList<ExpenseType>();
		}
		
		// Like getExpenseTypeList, but with an inner join and no recurrence id: only types that
		// exist and are used by this vehicle, each once, sorted by name.
		String sql = "SELECT DISTINCT(et_id), et_name FROM expense_log JOIN expense_type USING(et_id) WHERE uv_id = ? ORDER BY et_name ASC";
		
		Debug.i(sql);
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{vehicleId});
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				list = new ArrayList<ExpenseType>();

				while(!cursor.isAfterLast()){
					
					ExpenseType expenseType = new ExpenseType();
					expenseType.id = cursor.getString(cursor.getColumnIndex("et_id"));
					expenseType.name = cursor.getString(cursor.getColumnIndex("et_name"));
					list.add(expenseType);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return list;
	}
}
