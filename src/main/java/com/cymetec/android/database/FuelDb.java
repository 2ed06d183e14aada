/*
 * Reads and deletes rows of the fuel_log table through the SQLiteDatabase handle inherited from
 * Database, turning cursor rows into FuelLog, Fuel and Location objects or into single numbers for
 * statistics. Every query method first checks mSqLite for null and, if so, returns an empty list,
 * null, zero, true or nothing without touching the database. Otherwise it builds SQL text, logs it
 * with Debug.i, binds the IDs as arguments, walks the cursor from the first row and closes it. The
 * list and detail readers left-join the fuel and location tables, and the month and year figures
 * match fl_date by a text prefix made from the device clock.
 */
package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Location;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Keeps no state of its own besides the inherited mSqLite handle, so instances are cheap and every
 * method issues a fresh query.
 */
public class FuelDb extends Database {

	/**
	 * Used by nearly every query here, but getLocation spells out fuel_log literally, so renaming
	 * the table means changing both places.
	 */
	private static final String TBL_NAME 	= "fuel_log";

	//-------------------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------------------

	public FuelDb(SQLiteDatabase sqLite) {
		// A null handle is accepted here; it is not checked until a query method runs, where it
		// turns into that method's empty result.
		super(sqLite);
	}

	//-------------------------------------------------------------------------------------
	// Get all fuel log. Return an ArrayList
	//-------------------------------------------------------------------------------------
	public ArrayList<FuelLog> getList(String vehicleId){
		// Initializing the fuel log list
		ArrayList<FuelLog> dataArray = new ArrayList<FuelLog>();

		// The list is created before this check, so the caller always gets a list and never null,
		// even with no database.
		if(mSqLite == null){
			return dataArray;
		}

		// The fuel key is renamed to flid so that the column name fl_id in the result refers only
		// to the log's own key from a.*; the LEFT JOINs keep a log whose fuel or station row is
		// missing, with its fuel and station names read back as null.
		String botQuery = "SELECT a.*, b.fl_id as flid, b.fl_name,c.* "
				+ "FROM " + TBL_NAME + " a "
				+ "LEFT JOIN fuel b ON a.ft_id = b.fl_id "
				+ "LEFT JOIN location c USING(lc_id) "
				+ "WHERE uv_id = ? "
				+ "ORDER BY fl_date DESC";

		// Logs the SQL text with its placeholder, not the bound vehicle ID.
		Debug.i(botQuery);

		// String.valueOf on a null String gives the text "null", so a null vehicle ID is bound as
		// that text and matches no ordinary ID instead of failing.
		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });

		if(cursor != null){
			// moveToFirst is false for an empty result, which leaves the empty list from above as
			// the return value.
			if(cursor.moveToFirst()){
				dataArray = new ArrayList<FuelLog>();

				while(!cursor.isAfterLast()){
					FuelLog data = new FuelLog();
					data.fuel = new Fuel();
					data.station = new Location();
					// Reads the renamed fuel key; using "fl_id" here would give the log key
					// instead.
					data.fuel.id = cursor.getString(cursor.getColumnIndex("flid"));
					data.fuel.name = cursor.getString(cursor.getColumnIndex("fl_name"));
					data.station.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					data.station.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					// This is the fuel_log key carried by a.*, the value that getDetail and delete
					// take as their id.
					data.id = cursor.getString(cursor.getColumnIndex("fl_id"));
					data.odometer = cursor.getInt(cursor.getColumnIndex("fl_odometer"));
					data.isFull = cursor.getInt(cursor.getColumnIndex("fl_full"));
					data.trip 		= cursor.getInt(cursor.getColumnIndex("fl_trip"));
					data.litre 		= cursor.getDouble(cursor.getColumnIndex("fl_litre"));
					data.price 		= cursor.getDouble(cursor.getColumnIndex("fl_price"));
					data.total 		= cursor.getDouble(cursor.getColumnIndex("fl_total"));
					data.kmPerLitre = cursor.getDouble(cursor.getColumnIndex("fl_km_perlitre"));
					data.pricePerKm = cursor.getDouble(cursor.getColumnIndex("fl_price_perkm"));
					data.pricePerDay = cursor.getDouble(cursor.getColumnIndex("fl_price_perday"));
					data.litrePerDay = cursor.getDouble(cursor.getColumnIndex("fl_litre_perday"));
					data.date 		= cursor.getString(cursor.getColumnIndex("fl_date"));
					data.notes 		= cursor.getString(cursor.getColumnIndex("fl_notes"));

					dataArray.add(data);

					// Advancing past the last row makes isAfterLast true and ends the loop;
					// without this call the loop would never end.
					cursor.moveToNext();
				}
			}

			// Closed only when the query returned a cursor, after all rows have been copied into
			// plain objects.
			cursor.close();
		}

		return dataArray;
	}

	//-------------------------------------------------------------------------------------
	// Get list filtered
	//-------------------------------------------------------------------------------------
	public ArrayList<FuelLog> getList(String vehicleId, String keyword, ArrayList<String> arrFuelType, ArrayList<String> arrStation,
			boolean isFullTank, String dateFrom, String dateTo, int kilometerFrom, int kilometerTo, double costFrom, double costTo){

		// Initializing the fuel log list
		ArrayList<FuelLog> dataArray = new ArrayList<FuelLog>();

		if(mSqLite == null){
			return dataArray;
		}

		// Collects extra AND clauses, each starting with a space and AND, so they can be appended
		// directly after "uv_id = ?".
		String where = "";
		// Bound values, in the order of their placeholders in the query
		ArrayList<String> args = new ArrayList<String>();
		// The vehicle ID goes first because the "uv_id = ?" placeholder comes before every
		// appended clause in the final query.
		args.add(String.valueOf(vehicleId));

		// Calling equals on keyword means it must not be null; an empty keyword skips the text
		// search entirely.
		if(!keyword.equals("")){
			where += " AND (UPPER(a.fl_notes) LIKE ? OR UPPER(b.fl_name) LIKE ? OR UPPER(c.lc_name) LIKE ?) ";
			// Wrapping in % turns the value into a substring match; it is added three times
			// because the clause holds three placeholders, for notes, fuel name and station name,
			// and the values must line up with them.
			args.add("%" + keyword + "%");
			args.add("%" + keyword + "%");
			args.add("%" + keyword + "%");
		}

		// A null or empty list adds no fuel condition; otherwise the IDs are joined with OR inside
		// one bracket so they combine with the other filters by AND.
		if(arrFuelType != null && arrFuelType.size() > 0){
			// Example: IDs "3" and "7" give " AND (b.fl_id = ? OR b.fl_id = ?)" and append "3"
			// then "7" to args.
			int maxIndex = arrFuelType.size();

			StringBuilder wx = new StringBuilder();
			wx.append(" AND (");

			for(int i=0; i<maxIndex; i++){
				wx.append("b.fl_id = ?");
				// Each ID is bound at the same step its placeholder is written, which keeps args
				// in placeholder order.
				args.add(String.valueOf(arrFuelType.get(i)));

				// OR is written between items only, never after the last one; with a single item
				// the loop writes one comparison and no OR.
				if((maxIndex != 1) && (i != maxIndex - 1)){
					wx.append(" OR ");
				}
			}

			// The closing bracket keeps the OR chain from mixing with the AND clauses around it.
			wx.append(")");

			where += wx.toString();
		}

		// Works like the fuel type block, producing " AND (lc_id = ? OR ...)" with one bound value
		// per station.
		if(arrStation != null && arrStation.size() > 0){
			int maxIndex = arrStation.size();

			StringBuilder wx = new StringBuilder();
			wx.append(" AND (");

			for(int i=0; i<maxIndex; i++){
				// lc_id is left unqualified because USING(lc_id) merges the log and location
				// columns into one.
				wx.append("lc_id = ?");
				args.add(String.valueOf(arrStation.get(i)));

				if((maxIndex != 1) && (i != maxIndex - 1)){
					wx.append(" OR ");
				}
			}

			wx.append(")");

			where += wx.toString();
		}

		// Only an enabled flag narrows the list; false leaves both full and partial fills in the
		// result.
		if(isFullTank == true){
			where += " AND fl_full = '1'";
		}

		// Both bounds give a closed range with two bound values in from-then-to order; null and
		// empty strings both count as no bound, and either bound alone gives a one-sided filter.
		if(dateFrom != null && !dateFrom.equals("") && dateTo != null && !dateTo.equals("")){
			where += " AND (fl_date >= ? AND fl_date <= ?)";
			args.add(dateFrom);
			args.add(dateTo);
		}
		else if(dateFrom != null && !dateFrom.equals("")){
			where += " AND fl_date >= ?";
			args.add(dateFrom);
		}
		else if(dateTo != null && !dateTo.equals("")){
			where += " AND fl_date <= ?";
			args.add(dateTo);
		}

		// Zero means no bound, so a real bound of 0 km cannot be expressed; example: from 1000 and
		// to 0 give " AND fl_odometer >= 1000".
		if((kilometerFrom != 0) && (kilometerTo != 0)){
			where += " AND (fl_odometer >= " + kilometerFrom + " AND fl_odometer <= " + kilometerTo + ")";
		}
		else if(kilometerFrom != 0){
			where += " AND fl_odometer >= " + kilometerFrom;
		}
		else if(kilometerTo != 0){
			where += " AND fl_odometer <= " + kilometerTo;
		}

		// Same zero-means-unset rule as the odometer; a double is written in Java's text form, so
		// a from of 50 appears in the SQL as "50.0".
		if(costFrom != 0 && costTo != 0){
			where += " AND (fl_total >= " + costFrom + " AND fl_total <= " + costTo + ")";
		}
		else if(costFrom != 0){
			where += " AND fl_total >= " + costFrom;
		}
		else if(costTo != 0){
			where += " AND fl_total <= " + costTo;
		}

		// The where clauses are inserted after "uv_id = ?" and before ORDER BY, so results are
		// still limited to the vehicle and sorted newest first.
		String botQuery = "SELECT a.*, b.fl_id as flid, b.fl_name,c.* "
				+ "FROM " + TBL_NAME + " a "
				+ "LEFT JOIN fuel b ON a.ft_id = b.fl_id "
				+ "LEFT JOIN location c USING(lc_id) "
				+ "WHERE uv_id = ? " + where + " "
				+ "ORDER BY fl_date DESC";

		Debug.i("----------" + botQuery);

		// Converts the collected values into the String array rawQuery expects; its length must
		// equal the number of "?" in the query.
		Cursor cursor = mSqLite.rawQuery(botQuery, args.toArray(new String[0]));

		if(cursor != null){
			if(cursor.moveToFirst()){
				dataArray = new ArrayList<FuelLog>();

				while(!cursor.isAfterLast()){
					FuelLog data = new FuelLog();
					data.fuel = new Fuel();
					data.station = new Location();
					data.fuel.id = cursor.getString(cursor.getColumnIndex("flid"));
					data.fuel.name = cursor.getString(cursor.getColumnIndex("fl_name"));
					data.station.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					data.station.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					data.id = cursor.getString(cursor.getColumnIndex("fl_id"));
					data.odometer = cursor.getInt(cursor.getColumnIndex("fl_odometer"));
					data.isFull = cursor.getInt(cursor.getColumnIndex("fl_full"));
					data.trip 		= cursor.getInt(cursor.getColumnIndex("fl_trip"));
					data.litre 		= cursor.getDouble(cursor.getColumnIndex("fl_litre"));
					data.price 		= cursor.getDouble(cursor.getColumnIndex("fl_price"));
					data.total 		= cursor.getDouble(cursor.getColumnIndex("fl_total"));
					data.kmPerLitre = cursor.getDouble(cursor.getColumnIndex("fl_km_perlitre"));
					data.pricePerKm = cursor.getDouble(cursor.getColumnIndex("fl_price_perkm"));
					data.pricePerDay = cursor.getDouble(cursor.getColumnIndex("fl_price_perday"));
					data.litrePerDay = cursor.getDouble(cursor.getColumnIndex("fl_litre_perday"));
					data.date 		= cursor.getString(cursor.getColumnIndex("fl_date"));
					data.notes 		= cursor.getString(cursor.getColumnIndex("fl_notes"));

					dataArray.add(data);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return dataArray;
	}

	//-------------------------------------------------------------------------------------
	// Get detail
	//-------------------------------------------------------------------------------------
	public FuelLog getDetail(String id){
		if(mSqLite == null){
			return null;
		}

		// Differs from the list query by selecting v.user_id and by using an inner JOIN on
		// vehicle, so a log whose vehicle row is missing yields no row and this method returns
		// null.
		String botQuery = "SELECT a.*,b.fl_name,c.*,v.user_id "
				+ "FROM " + TBL_NAME + " a "
				+ "LEFT JOIN fuel b ON a.ft_id = b.fl_id "
				+ "LEFT JOIN location c USING(lc_id) "
				+ "JOIN vehicle v  USING(uv_id) "
				+ "WHERE a.fl_id = ?";

		Debug.i(botQuery);

		// The id is the fuel_log key (fl_id), the same value the list readers store in FuelLog.id.
		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(id) });
		FuelLog data = null;

		if(cursor != null){
			// The FuelLog is created only when a row exists, so a missing log gives null rather
			// than an empty object.
			if(cursor.moveToFirst()){
				data = new FuelLog();
				// fl_id is the key, so one row is expected; if several matched, the last row's
				// values would be the ones kept.
				while(!cursor.isAfterLast()){
					data.fuel = new Fuel();
					data.station = new Location();
					data.vehicleId = cursor.getString(cursor.getColumnIndex("uv_id"));
					// b.fl_id is not selected in this query, so the fuel ID is taken from the
					// log's own ft_id column instead of flid.
					data.fuel.id = cursor.getString(cursor.getColumnIndex("ft_id"));
					data.fuel.name = cursor.getString(cursor.getColumnIndex("fl_name"));
					data.station.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					data.station.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					data.id 		= cursor.getString(cursor.getColumnIndex("fl_id"));
					// Read from the joined vehicle row; the list readers do not fill userId.
					data.userId 	= cursor.getString(cursor.getColumnIndex("user_id"));
					data.odometer 	= cursor.getInt(cursor.getColumnIndex("fl_odometer"));
					data.isFull 	= cursor.getInt(cursor.getColumnIndex("fl_full"));
					data.trip 		= cursor.getInt(cursor.getColumnIndex("fl_trip"));
					data.litre 		= cursor.getDouble(cursor.getColumnIndex("fl_litre"));
					data.price 		= cursor.getDouble(cursor.getColumnIndex("fl_price"));
					data.total 		= cursor.getDouble(cursor.getColumnIndex("fl_total"));
					data.kmPerLitre = cursor.getDouble(cursor.getColumnIndex("fl_km_perlitre"));
					data.pricePerKm = cursor.getDouble(cursor.getColumnIndex("fl_price_perkm"));
					data.pricePerDay = cursor.getDouble(cursor.getColumnIndex("fl_price_perday"));
					data.litrePerDay = cursor.getDouble(cursor.getColumnIndex("fl_litre_perday"));
					data.date 		= cursor.getString(cursor.getColumnIndex("fl_date"));
					data.notes 		= cursor.getString(cursor.getColumnIndex("fl_notes"));

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return data;
	}

	//-------------------------------------------------------------------------------------
	// Delete data by fuel log ID
	//-------------------------------------------------------------------------------------
	public void delete(String id){
		if(mSqLite == null){
			return;
		}

		// Removes only the rows whose fl_id equals the given ID; an unknown ID deletes nothing and
		// raises no error, and the removed row count is discarded.
		mSqLite.delete(TBL_NAME, "fl_id = ?", new String[]{ String.valueOf(id) });
	}

	//-------------------------------------------------------------------------------------
	// Check if the vehicle has no fuel log
	//-------------------------------------------------------------------------------------
	public boolean isEmpty(String vehicleId){
		if(mSqLite == null){
			return true;
		}

		// Selecting only the key is enough because just the row count is used, not the values.
		String botQuery = "SELECT fl_id"
				+ " FROM " + TBL_NAME + " WHERE uv_id = ?";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		boolean empty = true;

		if(cursor != null){
			// getCount runs the query to count its rows; any count above zero means the vehicle
			// has logs.
			if(cursor.getCount() != 0){
				empty = false;
			}
			else{
				empty = true;
			}

			cursor.close();
		}

		// Stays true if rawQuery returned no cursor, the same answer as for a missing database.
		return empty;
	}

	//-------------------------------------------------------------------------------------
	// Get total cost of fuel
	//-------------------------------------------------------------------------------------
	public double getTotalCost(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// An aggregate without GROUP BY always yields exactly one row, so the loop below runs
		// once; with no matching logs SUM gives NULL rather than a number.
		String botQuery = "SELECT SUM(fl_total) AS total"
				+ " FROM " + TBL_NAME + " WHERE uv_id = ?";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					// The alias "total" is how the aggregate column is found by name.
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total refuel time
	//-------------------------------------------------------------------------------------
	public int getTotalRefuel(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// COUNT yields 0, never NULL, when the vehicle has no logs.
		String botQuery = "SELECT COUNT(fl_id) AS total"
				+ " FROM " + TBL_NAME + " WHERE uv_id = ?";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		int total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getInt(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total fuel litre
	//-------------------------------------------------------------------------------------
	public double getTotalLitre(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Same shape as getTotalCost, summing the fl_litre column instead of fl_total.
		String botQuery = "SELECT SUM(fl_litre) AS total"
				+ " FROM " + TBL_NAME + " WHERE uv_id = ?";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get fuel cost at This Month
	//-------------------------------------------------------------------------------------
	public double getCostThisMonth(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// The LIKE pattern is the current year and month from DateUtil followed by %, so it
		// matches every fl_date text that starts with that prefix; the prefix is written into the
		// SQL, and only the vehicle ID is bound.
		String botQuery = "SELECT SUM(fl_total) AS total"
				+ " FROM " + TBL_NAME
				+ " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" + DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy-MM") + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get fuel cost at Last Month
	//-------------------------------------------------------------------------------------
	public double getCostLastMonth(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Moving the calendar back one month also moves the year when needed: run in January, the
		// prefix becomes December of the previous year.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);

		// Same as getCostThisMonth except that the yyyy-MM prefix comes from the calendar shifted
		// back one month.
		String botQuery = "SELECT SUM(fl_total) AS total"
				+ " FROM " + TBL_NAME
				+ " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" + DateUtil.timeMilisToString(calendar.getTimeInMillis(), "yyyy-MM") + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get fuel cost at This Year
	//-------------------------------------------------------------------------------------
	public double getCostThisYear(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Uses only the four-digit year as the prefix, so every fl_date in the current year
		// matches.
		String botQuery = "SELECT SUM(fl_total) AS total"
				+ " FROM " + TBL_NAME
				+ " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" + DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy") + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get fuel cost at Last Year
	//-------------------------------------------------------------------------------------
	public double getCostLastYear(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		Calendar calendar = Calendar.getInstance();

		// The current year is formatted as text, parsed back to an int and reduced by one; the
		// result is used as a bare four-digit prefix with no dash.
		int year = Integer.parseInt(DateUtil.timeMilisToString(calendar.getTimeInMillis(), "yyyy")) - 1;

		// Matches any fl_date beginning with the previous year's four digits.
		String botQuery = "SELECT SUM(fl_total) AS total"
				+ " FROM " + TBL_NAME
				+ " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" + String.valueOf(year) + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get last entry
	//-------------------------------------------------------------------------------------
	public FuelLog getLastItem(String id){
		if(mSqLite == null){
			return null;
		}

		// Sorted by date newest first and limited to one row, so the result is the most recent
		// log; b.fl_id is not selected, so the fuel ID comes from ft_id.
		String botQuery = "SELECT a.*,b.fl_name,c.* FROM " + TBL_NAME + " a "
				+ "LEFT JOIN fuel b ON a.ft_id = b.fl_id "
				+ "LEFT JOIN location c USING(lc_id) "
				+ "WHERE a.uv_id = ? "
				+ "ORDER BY a.fl_date DESC "
				+ "LIMIT 1 OFFSET 0";

		Debug.i(botQuery);

		// The parameter named id is bound to a.uv_id, so it selects by vehicle and not by log key.
		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(id) });
		// Stays null when the vehicle has no logs.
		FuelLog model = null;

		if(cursor != null){
			if(cursor.moveToFirst()){
				model = new FuelLog();
				while(!cursor.isAfterLast()){
					model.fuel = new Fuel();
					model.station = new Location();
					model.vehicleId = cursor.getString(cursor.getColumnIndex("uv_id"));
					model.fuel.id = cursor.getString(cursor.getColumnIndex("ft_id"));
					model.fuel.name = cursor.getString(cursor.getColumnIndex("fl_name"));
					model.station.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					model.station.name = cursor.getString(cursor.getColumnIndex("lc_name"));
					model.id 		= cursor.getString(cursor.getColumnIndex("fl_id"));
					model.odometer 	= cursor.getInt(cursor.getColumnIndex("fl_odometer"));
					model.isFull 	= cursor.getInt(cursor.getColumnIndex("fl_full"));
					model.trip 		= cursor.getInt(cursor.getColumnIndex("fl_trip"));
					model.litre 	= cursor.getDouble(cursor.getColumnIndex("fl_litre"));
					model.price 	= cursor.getDouble(cursor.getColumnIndex("fl_price"));
					model.total 	= cursor.getDouble(cursor.getColumnIndex("fl_total"));
					model.kmPerLitre = cursor.getDouble(cursor.getColumnIndex("fl_km_perlitre"));
					model.pricePerKm = cursor.getDouble(cursor.getColumnIndex("fl_price_perkm"));
					// pricePerDay and litrePerDay are not read by this method, so they keep
					// whatever values a new FuelLog starts with.
					model.date 		= cursor.getString(cursor.getColumnIndex("fl_date"));
					model.notes 	= cursor.getString(cursor.getColumnIndex("fl_notes"));

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return model;
	}

	//-------------------------------------------------------------------------------------
	// Get maximum Kilometer / litre
	//-------------------------------------------------------------------------------------
	public double getMaxKilometerPerLitre(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// No zero filter is needed for a maximum as long as at least one value is positive,
		// because a zero cannot beat it.
		String botQuery = "SELECT MAX(fl_km_perlitre) AS kpl "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ?";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0.0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("kpl"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get minimum Kilometer / litre
	//-------------------------------------------------------------------------------------
	public double getMinKilometerPerLitre(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Zero values are excluded, so logs with no km-per-litre figure cannot become the minimum;
		// if all values are zero, MIN has no rows to work on and gives NULL.
		String botQuery = "SELECT MIN(fl_km_perlitre) AS kpl "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? AND fl_km_perlitre <> 0";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0.0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("kpl"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get last Kilometer / litre
	//-------------------------------------------------------------------------------------
	public double getLastKilometerPerLitre(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Takes the km-per-litre of the newest log that has a non-zero value, skipping more recent
		// logs whose value is zero.
		String botQuery = "SELECT fl_km_perlitre FROM " + TBL_NAME + " "
				+ "WHERE uv_id = ? "
				+ " AND fl_km_perlitre <> 0 ORDER BY fl_date DESC LIMIT 1 OFFSET 0";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0.0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("fl_km_perlitre"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get average Kilometer / litre
	//-------------------------------------------------------------------------------------
	public double getAvgKilometerPerLitre(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// SUM divided by COUNT over only the non-zero rows gives their mean; example: values 12,
		// 15 and 0 give (12 + 15) / 2 = 13.5.
		String botQuery = "SELECT " +
				"SUM(fl_km_perlitre)/COUNT(fl_id) AS avg " +
				"FROM " + TBL_NAME + " WHERE uv_id = ? AND fl_km_perlitre <> 0 ";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0.0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("avg"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get average price / Kilometer
	//-------------------------------------------------------------------------------------
	public double getAvgPricePerKm(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Same averaging as getAvgKilometerPerLitre, using only rows with a non-zero
		// fl_price_perkm.
		String botQuery = "SELECT SUM(fl_price_perkm)/COUNT(fl_id) AS avg "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? AND fl_price_perkm <> 0";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0.0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("avg"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total refuel this month
	//-------------------------------------------------------------------------------------
	public int getTotalRefuelThisMonth(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Counts logs whose fl_date starts with the current year and month, using the same prefix
		// rule as getCostThisMonth.
		String botQuery = "SELECT COUNT(fl_id) AS total "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" 
				+ DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy-MM") + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		int total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getInt(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total refuel last month
	//-------------------------------------------------------------------------------------
	public int getRefuelLastMonth(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		Calendar calendar = Calendar.getInstance();
		// As in getCostLastMonth, going back one month from January gives December of the previous
		// year.
		calendar.add(Calendar.MONTH, -1);

		String botQuery = "SELECT COUNT(fl_id) AS total "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" + DateUtil.timeMilisToString(calendar.getTimeInMillis(), "yyyy-MM") + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		int total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getInt(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total refuel this year
	//-------------------------------------------------------------------------------------
	public int getRefuelThisYear(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Counts every log of the vehicle dated in the current year.
		String botQuery = "SELECT COUNT(fl_id) AS total "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" 
				+ DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy") + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		int total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getInt(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total refuel last year
	//-------------------------------------------------------------------------------------
	public int getRefuelLastYear(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		Calendar calendar = Calendar.getInstance();

		// Same year arithmetic as getCostLastYear: current year parsed from text, minus one.
		int year = Integer.parseInt(DateUtil.timeMilisToString(calendar.getTimeInMillis(), "yyyy")) - 1;

		String botQuery = "SELECT COUNT(fl_id) AS total "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" + String.valueOf(year) + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		int total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getInt(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total fuel liter this month
	//-------------------------------------------------------------------------------------
	public double getLitreThisMonth(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Sums litres for the current year and month prefix; the aggregate row is still returned
		// when nothing matches.
		String botQuery = "SELECT SUM(fl_litre) AS total "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" 
				+ DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy-MM") + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total fuel liter last month
	//-------------------------------------------------------------------------------------
	public double getLitreLastMonth(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		Calendar calendar = Calendar.getInstance();
		// Shifted back one month first, so the prefix names the previous month, carrying the year
		// across January.
		calendar.add(Calendar.MONTH, -1);

		String botQuery = "SELECT SUM(fl_litre) AS total "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" 
				+ DateUtil.timeMilisToString(calendar.getTimeInMillis(), "yyyy-MM") + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}
	
	//-------------------------------------------------------------------------------------
	// Get total fuel liter this year
	//-------------------------------------------------------------------------------------
	public double getLitreThisYear(String vehicleId){
		if(mSqLite == null){
			return 0;
		}
	
		// Four-digit year prefix, so all of the current year's logs are included.
		String botQuery = "SELECT SUM(fl_litre) AS total "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" 
				+ DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy") + "%'";
	
		Debug.i(botQuery);
	
		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;
	
		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
	
			cursor.close();
		}
	
		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get total fuel liter last year
	//-------------------------------------------------------------------------------------
	public double getLitreLastYear(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		Calendar calendar = Calendar.getInstance();

		// The bare previous year is the whole LIKE prefix, matching any month of that year.
		int year = Integer.parseInt(DateUtil.timeMilisToString(calendar.getTimeInMillis(), "yyyy")) - 1;

		String botQuery = "SELECT SUM(fl_litre) AS total "
				+ "FROM " + TBL_NAME + " WHERE uv_id = ? "
				+ "AND fl_date LIKE '" + String.valueOf(year) + "%'";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double total = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	//-------------------------------------------------------------------------------------
	// Get list of fuel filling stations of the user, with their number of fuel logs
	//-------------------------------------------------------------------------------------
	public ArrayList<Location> getLocation(String userId){

		// Initializing the location list
		ArrayList<Location> dataArray = new ArrayList<Location>();

		if(mSqLite == null){
			return dataArray;
		}

		// Starts from location and left-joins fuel_log, so a station with no logs still appears,
		// with a total of 0 because COUNT skips the null fl_id; GROUP BY yields one row per
		// station, and the count covers logs from every vehicle that used it, since no vehicle
		// filter is applied.
		String botQuery = "SELECT DISTINCT(lc_id) AS lc_id, COUNT(fl_id) AS total, " 
				+ "lc_name, " 
				+ "lt_id "
				+ "FROM location a "
				+ "LEFT JOIN fuel_log b USING(lc_id) "
				+ "WHERE a.user_id = ? "
				+ "AND lt_id='1' "
				+ "GROUP BY a.lc_id "
				+ "ORDER BY lc_name ASC";

		Debug.i(botQuery);

		// Bound to location.user_id, so the list is per user rather than per vehicle.
		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(userId) });

		if(cursor != null){
			if(cursor.moveToFirst()){
				// Replaced only when rows exist; otherwise the empty list created at the start is
				// returned.
				dataArray = new ArrayList<Location>();

				while(!cursor.isAfterLast()){
					Location data = new Location();
					data.id 		= cursor.getString(cursor.getColumnIndex("lc_id"));
					data.name 		= cursor.getString(cursor.getColumnIndex("lc_name"));
					data.typeId 	= cursor.getString(cursor.getColumnIndex("lt_id"));
					// The per-station log count from COUNT(fl_id), 0 for an unused station.
					data.numberOfLog =  cursor.getInt(cursor.getColumnIndex("total"));

					dataArray.add(data);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return dataArray;
	}

	//-------------------------------------------------------------------------------------
	// Get first entry
	//-------------------------------------------------------------------------------------
	public FuelLog getFirstEntry(String vehicleId){
		if(mSqLite == null){
			return null;
		}

		// Oldest log first; "LIMIT 0,1" means an offset of 0 and at most one row. No joins are
		// made, so no fuel or station data is loaded.
		String botQuery = "SELECT * FROM " + TBL_NAME 
				+ " WHERE uv_id = ? "
				+ "ORDER BY fl_date ASC "
				+ "LIMIT 0,1";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		FuelLog data = null;

		if(cursor != null){
			if(cursor.moveToFirst()){
				// Only the key, vehicle ID, odometer, notes and date are filled; the other FuelLog
				// fields keep their initial values.
				data = new FuelLog();
				while(!cursor.isAfterLast()){
					data.id			= cursor.getString(cursor.getColumnIndex("fl_id"));
					data.vehicleId 	= cursor.getString(cursor.getColumnIndex("uv_id"));
					data.odometer	= cursor.getInt(cursor.getColumnIndex("fl_odometer"));
					data.notes		= cursor.getString(cursor.getColumnIndex("fl_notes"));
					data.date		= cursor.getString(cursor.getColumnIndex("fl_date"));

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return data;
	}

	//-------------------------------------------------------------------------------------
	// Get distinct fuel type list
	//-------------------------------------------------------------------------------------
	public ArrayList<Fuel> getFuelList(String vehicleId){
		// Initializing the fuel type list
		ArrayList<Fuel> dataArray = new ArrayList<Fuel>();

		if(mSqLite == null){
			return dataArray;
		}

		// Inner joins, so only fuel types that some log of this vehicle actually uses are listed,
		// and logs with no matching fuel or vehicle row are left out; DISTINCT removes repeats
		// when many logs share one fuel.
		String botQuery = "SELECT DISTINCT(b.fl_id), fl_name "
				+ "FROM " + TBL_NAME + " a "
				+ "JOIN fuel b ON a.ft_id = b.fl_id "
				+ "JOIN vehicle USING(uv_id) "
				+ "WHERE uv_id = ? ORDER BY fl_name ASC";

		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });

		if(cursor != null){
			if(cursor.moveToFirst()){
				dataArray = new ArrayList<Fuel>();

				while(!cursor.isAfterLast()){
					Fuel fuel = new Fuel();
					fuel.id = cursor.getString(cursor.getColumnIndex("fl_id"));
					fuel.name 		= cursor.getString(cursor.getColumnIndex("fl_name"));

					dataArray.add(fuel);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return dataArray;
	}

	//-------------------------------------------------------------------------------------
	// Get distinct place list
	//-------------------------------------------------------------------------------------
	public ArrayList<Location> getLocationList(String vehicleId, String lcType){
		// Initializing the location list
		ArrayList<Location> dataArray = new ArrayList<Location>();

		if(mSqLite == null){
			return dataArray;
		}

		// Lists each location used by this vehicle's logs once, limited to the given location type
		// and sorted by name; the inner join drops logs whose location row is missing.
		String botQuery = "SELECT DISTINCT(lc_id), lc_name "
				+ "FROM " + TBL_NAME + " "
				+ "JOIN location USING(lc_id) "
				+ "WHERE lt_id = ? "
				+ "AND uv_id = ? "
				+ "ORDER BY lc_name ASC";

		Debug.i(botQuery);

		// Arguments are ordered type first, then vehicle, to match the lt_id and uv_id
		// placeholders in that order.
		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(lcType), String.valueOf(vehicleId) });

		if(cursor != null){
			if(cursor.moveToFirst()){
				dataArray = new ArrayList<Location>();

				while(!cursor.isAfterLast()){
					Location location = new Location();
					location.id 			= cursor.getString(cursor.getColumnIndex("lc_id"));
					location.name 		= cursor.getString(cursor.getColumnIndex("lc_name"));

					// Logs each location name as it is read.
					Debug.i(location.name);

					dataArray.add(location);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return dataArray;
	}

	//-------------------------------------------------------------------------------------
	// Get last price by the vehicle ID
	//-------------------------------------------------------------------------------------
	public double getLastPrice(String vehicleId){
		if(mSqLite == null){
			return 0;
		}

		// Takes fl_price from the newest log of the vehicle; with no logs the cursor is empty and
		// 0 is returned.
		String botQuery = "SELECT fl_price "
				+ "FROM " + TBL_NAME 
				+ " WHERE uv_id = ? "
				+ "ORDER BY fl_date "
				+ "DESC LIMIT 1 OFFSET 0";
		Debug.i(botQuery);

		Cursor cursor = mSqLite.rawQuery(botQuery, new String[]{ String.valueOf(vehicleId) });
		double price = 0;

		if(cursor != null){
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					// Overwrites the default of 0 only when a row was found; LIMIT 1 keeps the
					// loop to one pass.
					price = cursor.getDouble(cursor.getColumnIndex("fl_price"));

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return price;
	}
	
	
}
