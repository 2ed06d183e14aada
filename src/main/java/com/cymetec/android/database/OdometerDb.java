/*
 * Reads odometer_log entries for one vehicle, derives the distance between consecutive entries,
 * and sums mileage over calendar periods; it also deletes single entries. The two getList
 * overloads skip rows with ol_init = 1, return them newest first by ol_date, and then hand the
 * list to calculateTrip, which fills each entry's trip from its older neighbour. The period totals
 * compute MAX(ol_odometer) minus MIN(ol_odometer) over rows whose ol_date begins with a yyyy or
 * yyyy-MM prefix built by DateUtil. That relies on ol_date being text that starts with the year.
 * Every method first checks the inherited handle and returns an empty, null, true or zero result
 * when it is missing.
 */
package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;
import java.util.Calendar;

public class OdometerDb extends Database {

	private static final String TBL_NAME = "odometer_log";

	public OdometerDb(SQLiteDatabase sqLite) {
		super(sqLite);
	}
	
	/**
	 * Each entry's trip is first set to 0 and then recomputed by calculateTrip. That step needs
	 * the newest-first ordering from the query.
	 */
	public ArrayList<OdometerLog> getList(String vehicleId) {
		ArrayList<OdometerLog> contents = new ArrayList<OdometerLog>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM " + TBL_NAME + " WHERE uv_id"
				+ " = ? AND ol_init != 1"
				+ " ORDER BY ol_date DESC";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<OdometerLog>();
				while (!c.isAfterLast()) {
					OdometerLog content = new OdometerLog();
					content.id = c.getString(c.getColumnIndex("ol_id"));
					content.odometer = c.getInt(c.getColumnIndex("ol_odometer"));
					content.notes = c.getString(c.getColumnIndex("ol_notes"));
					content.date = c.getString(c.getColumnIndex("ol_date"));
					content.trip = 0;
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		calculateTrip(contents);
		return contents;
	}
	
	
	/**
	 * A non-empty keyword adds a LIKE filter on the upper-cased notes, bound as %keyword%.
	 * Otherwise no keyword clause is added and only the vehicle id is bound. A null keyword throws
	 * on keyword.equals. Unlike the one-argument overload, this one also reads user_id.
	 */
	public ArrayList<OdometerLog> getList(String vehicleId, String keyword) {
		ArrayList<OdometerLog> contents = new ArrayList<OdometerLog>();
		if (mSqLite == null) {
			return contents;
		}
		
		String query = 
				"SELECT * "
				+ "FROM " + TBL_NAME 
					+ " JOIN vehicle USING(uv_id)"
				+ " WHERE " 
					+ "uv_id = ?"
					+ " AND ol_init != 1 "
					+ ( !keyword.equals("") ? " AND UPPER(ol_notes) LIKE ?" : keyword )
					
				+ " ORDER BY ol_date DESC";
		Debug.i(query);
		// The argument array must match the number of placeholders in the query built above: two
		// with a keyword, one without.
		String[] args = !keyword.equals("")
				? new String[] { String.valueOf(vehicleId), "%" + keyword + "%" }
				: new String[] { String.valueOf(vehicleId) };
		
		Cursor c = mSqLite.rawQuery(query, args);
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<OdometerLog>();
				while (!c.isAfterLast()) {
					OdometerLog content = new OdometerLog();
					content.id = c.getString(c.getColumnIndex("ol_id"));
					content.userId = c.getString(c.getColumnIndex("user_id"));
					content.odometer = c.getInt(c.getColumnIndex("ol_odometer"));
					content.notes = c.getString(c.getColumnIndex("ol_notes"));
					content.date = c.getString(c.getColumnIndex("ol_date"));
					content.trip = 0;
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		calculateTrip(contents);
		return contents;
	}
	
	/**
	 * Walks from the oldest entry to the newest, subtracting the previous reading. The oldest
	 * entry, and any entry whose older neighbour reads 0, gets trip 0. A drop in readings gives a
	 * negative trip. Example, newest first [1500, 1200, 1000]: i=2 gives 0, i=1 gives 200, i=0
	 * gives 300.
	 */
	private void calculateTrip(ArrayList<OdometerLog> contents){
		int maxIdx = contents.size() - 1;
		int previous = 0;
		// the list is newest first, so walk from the oldest entry to the newest
		for(int i = maxIdx; i >= 0; i--) {
			OdometerLog content = contents.get(i);
			int trip = (previous == 0) ? 0 : content.odometer - previous;
			content.trip = trip;
			previous = content.odometer;
		}
		
	}
	

	
	/**
	 * Returns null when no row has this ol_id. If several rows matched, the loop would overwrite
	 * the same object, and the last row would win. Unlike the list methods, this one fills
	 * vehicleId.
	 */
	public OdometerLog getDetail(String id) {
		if (mSqLite == null) {
			return null;
		}
		OdometerLog content = null;
		String query = "SELECT * FROM " + TBL_NAME + " WHERE ol_id"
				+ " = ?";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(id) });
		if (c != null) {
			if (c.moveToFirst()) {
				content = new OdometerLog();
				while (!c.isAfterLast()) {
					content.id = c.getString(c.getColumnIndex("ol_id"));
					content.vehicleId = c.getString(c.getColumnIndex("uv_id"));
					content.odometer = c.getInt(c.getColumnIndex("ol_odometer"));
					content.notes = c.getString(c.getColumnIndex("ol_notes"));
					content.date = c.getString(c.getColumnIndex("ol_date"));
					content.trip = 0;
					c.moveToNext();
				}
			}
			c.close();
		}
		return content;
	}

	
	public void delete(String id) {
		if (mSqLite == null) {
			return;
		}
		String cond = "ol_id = ?";
		mSqLite.delete(TBL_NAME, cond, new String[] { String.valueOf(id) });
	}
	

	
	/**
	 * Counts rows without reading them. Entries with ol_init = 1 are excluded, so a vehicle with
	 * only its initial entry counts as empty.
	 */
	public boolean isEmpty(String vehicleId) {
		boolean result = true;
		if (mSqLite == null) {
			return result;
		}
		String query = "SELECT ol_id FROM " + TBL_NAME
				+ " WHERE uv_id = ?"
				+ " AND ol_init <> 1";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			result = c.getCount() == 0;
			c.close();
		}
		return result;
	}
	
	
	/**
	 * Returns the earliest entry by ol_date, or null if there is none. LIMIT 0,1 means offset 0
	 * and at most one row. Entries with ol_init = 1 are not excluded here.
	 */
	public OdometerLog getFirstEntry(String vehicleId) {
		if (mSqLite == null) {
			return null;
		}
		OdometerLog content = null;
		String query = "SELECT * FROM " + TBL_NAME + " WHERE uv_id"
				+ " = ? ORDER BY ol_date ASC LIMIT 0,1";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			if (c.moveToFirst()) {
				content = new OdometerLog();
				while (!c.isAfterLast()) {
					content.id = c.getString(c.getColumnIndex("ol_id"));
					content.vehicleId = c.getString(c.getColumnIndex("uv_id"));
					content.odometer = c.getInt(c.getColumnIndex("ol_odometer"));
					content.notes = c.getString(c.getColumnIndex("ol_notes"));
					content.date = c.getString(c.getColumnIndex("ol_date"));
					content.trip = 0;
					c.moveToNext();
				}
			}
			c.close();
		}
		return content;
	}


	
	/**
	 * The prefix is the current year and month, so only rows dated this month match. Readings 1000
	 * and 1350 give 350. A single matching row gives 0.
	 */
	public int getTripThisMonth(String vehicleId) {
		int result = 0;
		if (mSqLite == null) {
			return result;
		}
		String query = "SELECT MAX(ol_odometer)-MIN(ol_odometer) AS total" 
				+ " FROM " + TBL_NAME 
				+ " WHERE uv_id = ?"
				+ " AND ol_date LIKE '" + DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy-MM") + "%'";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					result = c.getInt(c.getColumnIndex("total"));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}
	
	
	/**
	 * Calendar.add rolls the year back when needed, so in January the prefix names December of the
	 * previous year.
	 */
	public int getTripLastMonth(String vehicleId) {
		int result = 0;
		if (mSqLite == null) {
			return result;
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1); //Last Month
		String query = "SELECT MAX(ol_odometer)-MIN(ol_odometer) AS total" 
				+ " FROM " + TBL_NAME 
				+ " WHERE uv_id = ? "
				+ " AND ol_date LIKE '" + DateUtil.timeMilisToString(cal.getTimeInMillis(), "yyyy-MM") + "%'";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					result = c.getInt(c.getColumnIndex("total"));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}
	
	
	/**
	 * Uses the current year alone as the prefix, so every month of the year is covered by one MAX
	 * minus MIN.
	 */
	public int getTripThisYear(String vehicleId) {
		int result = 0;
		if (mSqLite == null) {
			return result;
		}
		String query = "SELECT MAX(ol_odometer)-MIN(ol_odometer) AS total" 
				+ " FROM " + TBL_NAME 
				+ " WHERE uv_id = ?"
				+ " AND ol_date LIKE '" + DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy") + "%'";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					result = c.getInt(c.getColumnIndex("total"));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}
	
	
	/**
	 * Parses the current four-digit year, subtracts one and uses the result as the prefix. The
	 * prefix has no month part, so it matches every row dated in that year.
	 */
	public int getTripLastYear(String vehicleId) {
		int result = 0;
		if (mSqLite == null) {
			return result;
		}
		Calendar cal = Calendar.getInstance();
		String query = "SELECT MAX(ol_odometer)-MIN(ol_odometer) AS total" 
				+ " FROM " + TBL_NAME 
				+ " WHERE uv_id = ? "
				+ " AND ol_date LIKE '" + String.valueOf(Integer.parseInt(DateUtil.timeMilisToString(cal.getTimeInMillis(), "yyyy")) - 1) + "%'";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					result = c.getInt(c.getColumnIndex("total"));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}

	
	/**
	 * Covers all rows for the vehicle, including ol_init entries, so the total runs from the
	 * lowest recorded reading to the highest.
	 */
	public int getTotalTrip(String vehicleId) {
		int result = 0;
		if (mSqLite == null) {
			return result;
		}
		String query = "SELECT MAX(ol_odometer)-MIN(ol_odometer) AS total" 
				+ " FROM " + TBL_NAME 
				+ " WHERE uv_id = ?";
				
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					result = c.getInt(c.getColumnIndex("total"));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Returns the highest reading recorded for the vehicle, including the initial entry, rather
	 * than the reading with the latest date.
	 */
	public int getCurrent(String vehicleId) {
		int result = 0;
		if (mSqLite == null) {
			return result;
		}
		String query = "SELECT MAX(ol_odometer) AS odo" 
				+ " FROM " + TBL_NAME 
				+ " WHERE uv_id = ? "
				;
				
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(vehicleId) });
		if (c != null) {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					result = c.getInt(c.getColumnIndex("odo"));
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}
	
	
}
