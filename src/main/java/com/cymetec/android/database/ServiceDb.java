/*
 * Reads, filters, summarizes and deletes vehicle service records in a local SQLite database,
 * mapping each cursor row into model objects such as ServiceLog, ServiceItem, Location,
 * SparePartWrapper and Stat. Apart from getItemList, every path checks the inherited mSqLite
 * handle before querying and returns an empty list, null, zero or true when it is missing. Methods
 * with an optional service-type filter append " AND st_id = ?" under the same empty test that
 * typeArgs uses, so placeholders and bound values stay in step. getHistorySparePart builds
 * OdometerDb and VehicleDb on the same handle to learn the current odometer before it groups part
 * history.
 */
package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.Location;
import com.cymetec.android.model.Model;
import com.cymetec.android.model.ServiceAction;
import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.SparePart;
import com.cymetec.android.model.SparePartItem;
import com.cymetec.android.model.SparePartWrapper;
import com.cymetec.android.model.Stat;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;
import java.util.Calendar;

public class ServiceDb extends Database {

	/**
	 * Used by delete and by the cost sums; the list queries write the table name inline instead.
	 */
	private final static String TBL_NAME = "service_log";
	/**
	 * Used only by delete, to remove a log's items together with the log.
	 */
	private final static String TBL_ITEM = "service_item";

	public ServiceDb(SQLiteDatabase slqite) {
		super(slqite);
	}

	/**
	 * Builds the arguments for a query that may end with " AND st_id = ?". The result holds one
	 * value when sType is empty and two otherwise, with vehicleId first because uv_id = ? appears
	 * first in the text. Callers must add the st_id clause under the same empty check, or the
	 * counts will not match.
	 */
	private static String[] typeArgs(String vehicleId, String sType) {
		return sType.equals("") ? new String[] { vehicleId } : new String[] {
				vehicleId, sType };
	}

	// GET LIST DATA FROM DB
	public ArrayList<ServiceLog> getList(String vehicleId) {

		// Lists every log of one vehicle, newest sv_date first. Type and location come from LEFT
		// JOINs, so a log without a type or location still appears, with null names. The result is
		// never null: it is empty when the handle is missing or no row matches.
		ArrayList<ServiceLog> list = new ArrayList<ServiceLog>();

		if (mSqLite == null)
			return list;

		String query = "SELECT * FROM service_log a LEFT JOIN service_type b USING(st_id)"
				+ " LEFT JOIN location c USING(lc_id)"
				+ " WHERE uv_id = ?"
				+ " ORDER BY sv_date DESC";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, new String[] { vehicleId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<ServiceLog>();

				while (!cursor.isAfterLast()) {

					ServiceLog entry = new ServiceLog();

					// New Model and Location objects are made for each row, so no two entries
					// share nested objects.
					entry.type = new Model();
					entry.location = new Location();

					entry.type.id = cursor.getString(cursor
							.getColumnIndex("st_id"));
					entry.type.name = cursor.getString(cursor
							.getColumnIndex("st_name"));

					entry.location.id = cursor.getString(cursor
							.getColumnIndex("lc_id"));
					entry.location.name = cursor.getString(cursor
							.getColumnIndex("lc_name"));

					entry.id = cursor.getString(cursor.getColumnIndex("sv_id"));
					entry.performId = cursor.getString(cursor
							.getColumnIndex("se_id"));

					entry.odometer = cursor.getInt(cursor
							.getColumnIndex("sv_odometer"));
					entry.total = cursor.getDouble(cursor
							.getColumnIndex("sv_total"));
					entry.date = cursor.getString(cursor
							.getColumnIndex("sv_date"));
					entry.notes = cursor.getString(cursor
							.getColumnIndex("sv_notes"));

					list.add(entry);

					cursor.moveToNext();
				}

			}

			cursor.close();
		}

		return list;
	}

	// GET FILTERED LIST DATA FROM DB
	public ArrayList<ServiceLog> getList(String vehicleId, String notes,
			ArrayList<String> svTpIndex, ArrayList<String> svActIndex,
			ArrayList<String> svLocIndex, boolean byMiles, boolean byTime,
			String fromTime, String toTime, int fromDist, int toDist,
			double fromCost, double toCost) {

		// Each criterion adds an AND clause only when it is set, so with every filter unset only
		// uv_id = ? restricts the rows.
		ArrayList<ServiceLog> list = new ArrayList<ServiceLog>();

		if (mSqLite == null)
			return list;

		String where = "";
		ArrayList<String> args = new ArrayList<String>();
		// Arguments are appended in the same order as their placeholders appear in the query, so
		// vehicleId comes first for uv_id = ?. Every filter below must add its values in the order it
		// writes its clauses.
		args.add(vehicleId);
		// BY KEYWORD
		if (!notes.equals("")) {
			// The keyword is wrapped in % for a substring match and bound four times, once for
			// each LIKE placeholder.
			String keyword = "%" + notes + "%";
			where += " AND (UPPER(a.sv_notes) LIKE ? "
					+ "OR UPPER(b.st_name) LIKE ? "
					+ "OR UPPER(c.lc_name) LIKE ? "
					+ "OR UPPER(d.si_name) LIKE ?) ";
			for (int i = 0; i < 4; i++)
				args.add(keyword);
		}
		// BY TYPE
		if (svTpIndex != null && svTpIndex.size() > 0) {
			// Builds one OR group with a placeholder per selected type id; for two ids the clause
			// is " AND (st_id = ? OR st_id = ?)", and both ids go into args in that order. The
			// check inside the loop skips " OR " after the last id.
			int maxIndex = svTpIndex.size();
			StringBuilder builder = new StringBuilder();
			builder.append(" AND (");
			for (int i = 0; i < maxIndex; i++) {
				builder.append("st_id = ?");
				args.add(svTpIndex.get(i));
				if (maxIndex == 1 || i == (maxIndex - 1))
					;
				else
					builder.append(" OR ");
			}
			String afBuild = builder.toString() + ")";
			where += afBuild;
		}
		// BY ACTION
		if (svActIndex != null && svActIndex.size() > 0) {
			// Same OR group on sa_id. That column comes from the joined service_item rows, so a
			// log matches when any one of its items has a selected action.
			int maxIndex = svActIndex.size();
			StringBuilder builder = new StringBuilder();
			builder.append(" AND (");
			for (int i = 0; i < maxIndex; i++) {
				builder.append("sa_id = ?");
				args.add(svActIndex.get(i));
				if (maxIndex == 1 || i == (maxIndex - 1))
					;
				else
					builder.append(" OR ");
			}
			String afBuild = builder.toString() + ")";
			where += afBuild;
		}
		// BY LOCATION
		if (byTime && svLocIndex != null && svLocIndex.size() > 0) {
			// The location group is added only when byTime is true; when byTime is false,
			// svLocIndex is ignored.
			int maxIndex = svLocIndex.size();
			StringBuilder builder = new StringBuilder();
			builder.append(" AND (");
			for (int i = 0; i < maxIndex; i++) {
				builder.append("lc_id = ?");
				args.add(svLocIndex.get(i));
				if (maxIndex == 1 || i == (maxIndex - 1))
					;
				else
					builder.append(" OR ");
			}
			String afBuild = builder.toString() + ")";
			where += afBuild;
		}
		// Each flag pins se_id to a literal. With both set, a row would need se_id to be both '2'
		// and '1', so no row passes.
		if (byMiles)
			where += " AND se_id = '2'";
		if (byTime)
			where += " AND se_id = '1'";

		// BY DATE FILTER
		if (fromTime != null && !fromTime.equals("") && toTime != null
				&& !toTime.equals("")) {
			where += " AND (sv_date >= ? AND sv_date <= ?)";
			// sv_date is compared as text, so the range is chronological only when the stored
			// format sorts lexically; with both bounds set, each end is inclusive.
			args.add(fromTime);
			args.add(toTime);
		} else if (fromTime != null && !fromTime.equals("")) {
			where += " AND sv_date >= ?";
			args.add(fromTime);
		} else if (toTime != null && !toTime.equals("")) {
			where += " AND sv_date <= ?";
			args.add(toTime);
		}

		// BY ODOMETER FILTER
		if (fromDist != 0 && toDist != 0) {
			where += " AND (sv_odometer >= " + fromDist + " AND sv_odometer <= "
					+ toDist + ")";
		} else if (fromDist != 0) {
			where += " AND sv_odometer >= " + fromDist;
		} else if (toDist != 0) {
			where += " AND sv_odometer <= " + toDist;
		}

		// BY COST
		if (fromCost != 0 && toCost != 0) {
			where += " AND (sv_total >= " + fromCost + " AND sv_total <= "
					+ toCost + ")";
		} else if (fromCost != 0) {
			where += " AND sv_total >= " + fromCost;
		} else if (toCost != 0) {
			where += " AND sv_total <= " + toCost;
		}

		// service_item is LEFT JOINed so the keyword and action filters can see item names and
		// actions. A log with several items yields several rows, and GROUP BY sv_id folds them
		// back to one row per log. Zero in fromDist, toDist, fromCost or toCost means no bound:
		// fromDist 1000 with toDist 0 adds only " AND sv_odometer >= 1000". These numbers are
		// written into the text rather than bound, so args holds only the string values.
		String query = "SELECT * FROM service_log a LEFT JOIN service_type b USING(st_id)"
				+ " LEFT JOIN location c USING(lc_id)"
				+ " LEFT JOIN service_item d USING(sv_id)"
				+ " WHERE uv_id = ? "
				+ where
				+ " GROUP BY sv_id ORDER BY sv_date DESC";
		Debug.i("----------------" + query);

		// args must hold exactly one value per ? in the final text, in this order: vehicleId, the
		// four keyword copies if set, each list id, then the date bounds.
		Cursor cursor = mSqLite.rawQuery(query,
				args.toArray(new String[args.size()]));

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<ServiceLog>();

				while (!cursor.isAfterLast()) {

					ServiceLog entry = new ServiceLog();

					entry.type = new Model();
					entry.location = new Location();

					entry.type.id = cursor.getString(cursor
							.getColumnIndex("st_id"));
					entry.type.name = cursor.getString(cursor
							.getColumnIndex("st_name"));

					entry.location.id = cursor.getString(cursor
							.getColumnIndex("lc_id"));
					entry.location.name = cursor.getString(cursor
							.getColumnIndex("lc_name"));

					entry.id = cursor.getString(cursor.getColumnIndex("sv_id"));
					entry.location.id = cursor.getString(cursor
							.getColumnIndex("lc_id"));
					entry.performId = cursor.getString(cursor
							.getColumnIndex("se_id"));

					entry.odometer = cursor.getInt(cursor
							.getColumnIndex("sv_odometer"));
					entry.total = cursor.getDouble(cursor
							.getColumnIndex("sv_total"));
					entry.date = cursor.getString(cursor
							.getColumnIndex("sv_date"));
					entry.notes = cursor.getString(cursor
							.getColumnIndex("sv_notes"));

					list.add(entry);

					cursor.moveToNext();
				}

			}

			cursor.close();
		}

		return list;
	}

	///////// GET EXTENDED DATA /////////////////

	// GET DETAIL DATA
	public ServiceLog getDetail(String svIndex) {

		// Loads one log by sv_id with its type, location and owning-vehicle fields. vehicle is
		// inner JOINed, so a log whose uv_id has no vehicle row returns null, as do an unknown id
		// and a missing handle. If several rows come back, each one overwrites the same entry and
		// the last one wins.
		ServiceLog entry = null;

		if (mSqLite == null)
			return null;

		String query = "SELECT * FROM service_log a LEFT JOIN service_type b USING(st_id)"
				+ " LEFT JOIN location c USING(lc_id)"
				+ " JOIN vehicle USING(uv_id)"
				+ " WHERE a.sv_id = ?";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, new String[] { svIndex });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				entry = new ServiceLog();

				while (!cursor.isAfterLast()) {

					entry.type = new Model();
					entry.location = new Location();

					entry.type.id = cursor.getString(cursor
							.getColumnIndex("st_id"));
					entry.type.name = cursor.getString(cursor
							.getColumnIndex("st_name"));

					entry.location.id = cursor.getString(cursor
							.getColumnIndex("lc_id"));
					entry.location.name = cursor.getString(cursor
							.getColumnIndex("lc_name"));

					entry.id = cursor.getString(cursor.getColumnIndex("sv_id"));
					entry.userId = cursor.getString(cursor
							.getColumnIndex("user_id"));
					entry.vehicleId = cursor.getString(cursor
							.getColumnIndex("uv_id"));
					entry.performId = cursor.getString(cursor
							.getColumnIndex("se_id"));

					entry.odometer = cursor.getInt(cursor
							.getColumnIndex("sv_odometer"));
					entry.total = cursor.getDouble(cursor
							.getColumnIndex("sv_total"));
					entry.invoice = cursor.getString(cursor
							.getColumnIndex("sv_invoice"));
					entry.date = cursor.getString(cursor
							.getColumnIndex("sv_date"));
					entry.notes = cursor.getString(cursor
							.getColumnIndex("sv_notes"));

					cursor.moveToNext();
				}
			}

			cursor.close();
		}
		return entry;
	}

	///////// DELETE ///////////////////

	public void delete(String svIndex) {

		// Removes the log row first and then every service_item row that has the same sv_id.
		if (mSqLite == null)
			return;

		mSqLite.delete(TBL_NAME, "sv_id = ?", new String[] { svIndex });
		mSqLite.delete(TBL_ITEM, "sv_id = ?", new String[] { svIndex });
	}

	///////// CHECK IF NO ENTRY FOR A VEHICLE ////////////. return true for no
	// entry
	public boolean isEmpty(String vehicleId) {

		// Starts as true, so a missing handle or a null cursor reports the vehicle as having no
		// logs.
		boolean isEmpty = true;

		if (mSqLite == null)
			return isEmpty;

		String query = "SELECT sv_id FROM service_log WHERE uv_id = ?";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, new String[] { vehicleId });

		if (cursor != null) {

			// Only the row count matters; the sv_id values are never read.
			if (cursor.getCount() == 0)
				isEmpty = true;
			else
				isEmpty = false;
			cursor.close();

		}
		return isEmpty;
	}

	///////////////////////// SUMMARY GET DATA //////////////////////////////

	public double getTotalCost(String vehicleId) {
		// An empty sType means no type filter, so the sum covers every type.
		return this.getTotalCost(vehicleId, "");
	}

	/**
	 * Sums sv_total over the vehicle's logs, optionally for one type. sType must not be null,
	 * because equals is called on it.
	 */
	public double getTotalCost(String vehicleId, String sType) {

		double total = 0;

		if (mSqLite == null)
			return total;

		String query = "SELECT SUM(sv_total) AS total FROM " + TBL_NAME
				+ " WHERE uv_id = ?";

		// This append and typeArgs test sType for empty in the same way, so two placeholders are
		// always paired with two values.
		if (!sType.equals(""))
			query += " AND st_id = ?";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, typeArgs(vehicleId, sType));

		if (cursor != null) {

			// SUM yields a single row, so the loop reads one value.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return total;
	}

	public double getCostThisMonth(String vehicleId) {
		return this.getCostThisMonth(vehicleId, "");
	}

	/**
	 * Totals the vehicle's logs whose sv_date starts with the current year and month as DateUtil
	 * formats them.
	 */
	public double getCostThisMonth(String vehicleId, String sType) {

		double total = 0;

		if (mSqLite == null)
			return total;

		// The month is matched as a text prefix of sv_date, so this works only when sv_date begins
		// with "yyyy-MM". The prefix is inlined, so only vehicleId and sType are passed through
		// typeArgs.
		String query = "SELECT SUM(sv_total) AS total FROM " + TBL_NAME
				+ " WHERE uv_id = ?"
				+ " AND sv_date LIKE '"
				+ DateUtil
						.timeMilisToString(System.currentTimeMillis(), "yyyy-MM")
				+ "%'";

		if (!sType.equals(""))
			query += " AND st_id = ?";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, typeArgs(vehicleId, sType));

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return total;
	}

	public double getCostLastMonth(String vehicleId) {
		return this.getCostLastMonth(vehicleId, "");
	}

	public double getCostLastMonth(String vehicleId, String sType) {

		double total = 0;

		if (mSqLite == null)
			return total;

		// Calendar.add on MONTH moves the year back when needed, so in January the prefix names
		// December of the previous year.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);

		String query = "SELECT SUM(sv_total) AS total FROM " + TBL_NAME
				+ " WHERE uv_id = ?"
				+ " AND sv_date LIKE '"
				+ DateUtil.timeMilisToString(cal.getTimeInMillis(), "yyyy-MM")
				+ "%'";

		if (!sType.equals(""))
			query += " AND st_id = ?";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, typeArgs(vehicleId, sType));

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return total;
	}

	public double getCostThisYear(String vehicleId) {
		return this.getCostThisYear(vehicleId, "");
	}

	/**
	 * Works like the monthly total, but the prefix is only the four-digit year, so every log dated
	 * in the current year matches.
	 */
	public double getCostThisYear(String vehicleId, String sType) {

		double total = 0;

		if (mSqLite == null)
			return total;

		String query = "SELECT SUM(sv_total) AS total FROM " + TBL_NAME
				+ " WHERE uv_id = ?"
				+ " AND sv_date LIKE '"
				+ DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy")
				+ "%'";

		if (!sType.equals(""))
			query += " AND st_id = ?";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, typeArgs(vehicleId, sType));

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return total;
	}

	public double getCostLastYear(String vehicleId) {
		return this.getCostLastYear(vehicleId, "");
	}

	public double getCostLastYear(String vehicleId, String sType) {

		double total = 0;

		if (mSqLite == null)
			return total;

		Calendar cal = Calendar.getInstance();

		// The current year text is parsed to an int and reduced by one, and the result is
		// concatenated back as decimal digits, so the prefix names the previous year.
		String query = "SELECT SUM(sv_total) AS total FROM " + TBL_NAME
				+ " WHERE uv_id = ?"
				+ " AND sv_date LIKE '"
				+ (Integer.parseInt(DateUtil.timeMilisToString(
						cal.getTimeInMillis(), "yyyy")) - 1) + "%'";

		if (!sType.equals(""))
			query += " AND st_id = ?";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, typeArgs(vehicleId, sType));

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					total = cursor.getDouble(cursor.getColumnIndex("total"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return total;
	}

	////// LIST DROPDOWN

	public ArrayList<ServiceType> getServiceType(String userId) {

		// Lists the user's service types with the number of logs that use each. The LEFT JOIN
		// keeps types with no logs, and COUNT(sv_id) skips the null sv_id of such rows, so those
		// types get 0.
		ArrayList<ServiceType> list = new ArrayList<ServiceType>();
		if (mSqLite == null)
			return list;

		String query = "SELECT DISTINCT(st_id) AS st_id, COUNT(sv_id) AS total, st_name FROM service_type a LEFT JOIN service_log c USING(st_id) WHERE a.user_id = ?"
				+ " GROUP BY a.st_id ORDER BY st_name ASC";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, new String[] { userId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<ServiceType>();

				while (!cursor.isAfterLast()) {

					ServiceType entry = new ServiceType();

					entry.id = cursor.getString(cursor.getColumnIndex("st_id"));
					entry.name = cursor.getString(cursor
							.getColumnIndex("st_name"));
					entry.numberOfLog = cursor.getInt(cursor
							.getColumnIndex("total"));

					list.add(entry);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	public ArrayList<Location> getLocation(String userId) {

		// Lists the user's locations whose lt_id is '2', with a log count for each; as in
		// getServiceType, unused locations come back with a count of 0.
		ArrayList<Location> list = new ArrayList<Location>();
		if (mSqLite == null)
			return (new ArrayList<Location>());

		String query = "SELECT DISTINCT(lc_id) AS lc_id, COUNT(sv_id) AS total, lc_name, lt_id"
				+ " FROM location a"
				+ " LEFT JOIN service_log b USING(lc_id) WHERE a.user_id = ?"
				+ " AND lt_id ='2'"
				+ " GROUP BY a.lc_id ORDER BY lc_name ASC";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, new String[] { userId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<Location>();

				while (!cursor.isAfterLast()) {

					Location entry = new Location();

					entry.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					entry.name = cursor.getString(cursor
							.getColumnIndex("lc_name"));
					entry.typeId = cursor.getString(cursor
							.getColumnIndex("lt_id"));
					entry.numberOfLog = cursor.getInt(cursor
							.getColumnIndex("total"));

					list.add(entry);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	public ServiceLog getFirstEntry(String vehicleId) {
		return getFirstEntry(vehicleId, "");
	}

	/**
	 * Returns only the earliest log by sv_date, optionally of one type, or null when there is
	 * none. LIMIT 0,1 keeps one row, and only id, vehicle, odometer, notes and date are filled.
	 */
	public ServiceLog getFirstEntry(String vehicleId, String sType) {

		ServiceLog entry = null;

		if (mSqLite == null)
			return null;

		// The inline st_id clause and typeArgs use the same empty test on sType, so placeholders
		// and values match.
		String query = "SELECT * FROM service_log"
				+ " WHERE uv_id = ? "
				+ (sType.equals("") ? "" : " AND st_id = ? ")
				+ "ORDER BY sv_date ASC LIMIT 0,1";

		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, typeArgs(vehicleId, sType));

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				entry = new ServiceLog();

				while (!cursor.isAfterLast()) {

					entry.id = cursor.getString(cursor.getColumnIndex("sv_id"));
					entry.vehicleId = cursor.getString(cursor
							.getColumnIndex("uv_id"));
					entry.odometer = cursor.getInt(cursor
							.getColumnIndex("sv_odometer"));
					entry.notes = cursor.getString(cursor
							.getColumnIndex("sv_notes"));
					entry.date = cursor.getString(cursor
							.getColumnIndex("sv_date"));

					Debug.i("ASU " + sType + " - " + vehicleId + " - " + entry.date);

					cursor.moveToNext();
				}

			}
			cursor.close();
		}

		return entry;
	}

	/**
	 * Finds the service type with the largest summed cost for the vehicle. Logs are grouped by
	 * st_id, sorted by their sum in descending order and cut to one row. The result carries only
	 * title and total, and it is null when no log joins to a type.
	 */
	public ServiceLog getHighestCost(String vehicleId) {

		ServiceLog entry = null;

		if (mSqLite == null)
			return null;

		String query = "SELECT SUM(sv_total) AS total, st_name FROM service_log"
				+ " JOIN service_type USING(st_id) WHERE uv_id = ?"
				+ "  " + " GROUP BY st_id ORDER BY total DESC LIMIT 0,1";
		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, new String[] { vehicleId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				entry = new ServiceLog();

				while (!cursor.isAfterLast()) {

					entry.title = cursor.getString(cursor
							.getColumnIndex("st_name"));
					// total is read with getDouble, so a summed cost of 150.75 keeps its cents.
					entry.total = cursor.getDouble(cursor.getColumnIndex("total"));

					cursor.moveToNext();
				}

			}

			cursor.close();
		}

		return entry;
	}

	/**
	 * Returns the newest log by sv_date, filling its id, its type name as title, and sv_total. The
	 * inner JOIN on service_type drops logs that have no matching type.
	 */
	public ServiceLog getLatestCost(String vehicleId) {

		ServiceLog entry = null;

		if (mSqLite == null)
			return null;

		String query = "SELECT  * FROM service_log"
				+ " JOIN service_type USING(st_id) WHERE uv_id = ?"
				+ " " + " ORDER BY sv_date DESC LIMIT 0,1";
		Debug.i(query);

		Cursor cursor = mSqLite.rawQuery(query, new String[] { vehicleId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				entry = new ServiceLog();

				while (!cursor.isAfterLast()) {

					entry.id = cursor.getString(cursor.getColumnIndex("sv_id"));
					entry.title = cursor.getString(cursor
							.getColumnIndex("st_name"));
					// sv_total is read with getDouble, so any fractional part is kept.
					entry.total = cursor.getDouble(cursor
							.getColumnIndex("sv_total"));

					cursor.moveToNext();
				}

			}

			cursor.close();
		}

		return entry;
	}

	//////////SERVICE ITEM

	public ArrayList<ServiceItem> getItemList(String svIndex) {

		// Loads every item of one log with the name of its spare part. It returns null rather than
		// an empty list when no item rows match, so callers must test for null.
		String query = "SELECT  * FROM service_item"
				+ " LEFT JOIN spare_part USING(sp_id)" + " WHERE sv_id = ?";
		Debug.i(query);
		ArrayList<ServiceItem> itemList = null;
		Cursor cursor = mSqLite.rawQuery(query, new String[] { svIndex });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				itemList = new ArrayList<ServiceItem>();

				while (!cursor.isAfterLast()) {

					ServiceItem entry = new ServiceItem();

					entry.id = cursor.getString(cursor.getColumnIndex("si_id"));
					entry.actionId = cursor.getString(cursor
							.getColumnIndex("sa_id"));
					entry.partId = cursor.getString(cursor
							.getColumnIndex("sp_id"));
					entry.partName = cursor.getString(cursor
							.getColumnIndex("sp_name"));
					entry.name = cursor.getString(cursor
							.getColumnIndex("si_name"));
					// si_total is read with getDouble, so any fractional part is kept.
					entry.total = cursor.getDouble(cursor
							.getColumnIndex("si_total"));

					// Items without a spare part get a null sp_id and sp_name from the LEFT JOIN.
					// These become empty strings, so callers can compare them without null checks.
					entry.partId = entry.partId == null ? "" : entry.partId;
					entry.partName = entry.partName == null ? ""
							: entry.partName;

					itemList.add(entry);

					cursor.moveToNext();
				}

			}

			cursor.close();
		}

		return itemList;
	}

	///////////FILTER TOOL

	public ArrayList<ServiceType> getUsedServiceTypeList(String vehicleId) {

		// Lists only the types that appear in this vehicle's logs, once each, sorted by name; the
		// inner JOIN leaves out types never used for the vehicle.
		ArrayList<ServiceType> list = new ArrayList<ServiceType>();

		if (mSqLite == null)
			return new ArrayList<ServiceType>();

		String query = "SELECT DISTINCT(st_id), st_name "
				+ "FROM service_log JOIN service_type USING(st_id) "
				+ "WHERE uv_id = ? ORDER BY st_name ASC";
		Debug.i(query);
		Cursor cursor = mSqLite.rawQuery(query, new String[] { vehicleId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<ServiceType>();

				while (!cursor.isAfterLast()) {

					ServiceType entry = new ServiceType();

					entry.id = cursor.getString(cursor.getColumnIndex("st_id"));
					entry.name = cursor.getString(cursor
							.getColumnIndex("st_name"));

					list.add(entry);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	public ArrayList<Location> getLocationList(String uvIndex, String ltIndex) {

		ArrayList<Location> list = new ArrayList<Location>();

		if (mSqLite == null)
			return list;

		// Returns the distinct locations of the given location type that this vehicle's logs use,
		// sorted by name.
		String query = "SELECT DISTINCT(lc_id), lc_name "
				+ "FROM service_log JOIN location USING(lc_id) "
				+ "WHERE lt_id = ? AND uv_id = ?"
				+ " " + "ORDER BY lc_name ASC";
		Debug.i(query);
		// ltIndex is bound first because lt_id = ? comes before uv_id = ? in the text.
		Cursor cursor = mSqLite.rawQuery(query, new String[] { ltIndex,
				uvIndex });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<Location>();

				while (!cursor.isAfterLast()) {

					Location entry = new Location();

					entry.id = cursor.getString(cursor.getColumnIndex("lc_id"));
					entry.name = cursor.getString(cursor
							.getColumnIndex("lc_name"));
					Debug.i(entry.name);

					list.add(entry);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	public ArrayList<ServiceAction> getServiceActionList(String uvIndex) {

		ArrayList<ServiceAction> list = new ArrayList<ServiceAction>();

		if (mSqLite == null)
			return list;

		// Actions are reached through item, then log, then vehicle, so only actions used on this
		// vehicle's items appear, once each, sorted by sa_id.
		String query = "SELECT DISTINCT(sa_id), sa_name "
				+ "FROM service_item JOIN service_action USING(sa_id) JOIN service_log USING(sv_id)"
				+ " JOIN vehicle USING(uv_id) "
				+ "WHERE uv_id = ?"
				+ " ORDER BY sa_id ASC";
		Debug.i(query);
		Cursor cursor = mSqLite.rawQuery(query, new String[] { uvIndex });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<ServiceAction>();

				while (!cursor.isAfterLast()) {

					ServiceAction entry = new ServiceAction();

					entry.id = cursor.getString(cursor.getColumnIndex("sa_id"));
					entry.name = cursor.getString(cursor
							.getColumnIndex("sa_name"));
					Debug.i(entry.name);

					list.add(entry);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	/////////////// SPAREPART

	public ArrayList<SparePart> getSparePart(String uIndex) {

		// Lists all of the user's spare parts with the number of service items that reference
		// each. Parts never used still appear through the LEFT JOIN, with a count of 0.
		ArrayList<SparePart> list = new ArrayList<SparePart>();

		if (mSqLite == null)
			return list;

		String query = "SELECT DISTINCT(t2.sp_id), t2.sp_name, COUNT(t1.sp_id) AS total FROM spare_part t2 "
				+ "LEFT JOIN service_item t1 USING(sp_id) "
				+ "WHERE t2.user_id=? "
				+ "GROUP BY t2.sp_id ORDER BY t2.sp_name ASC";
		Debug.i(query);
		Cursor cursor = mSqLite.rawQuery(query, new String[] { uIndex });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<SparePart>();

				while (!cursor.isAfterLast()) {

					SparePart entry = new SparePart();

					entry.id = cursor.getString(cursor.getColumnIndex("sp_id"));
					entry.name = cursor.getString(cursor
							.getColumnIndex("sp_name"));
					entry.numberOfLog = cursor.getInt(cursor
							.getColumnIndex("total"));
					Debug.i(entry.name);

					list.add(entry);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	//////////////// GET SPAREPART FILTERED

	public ArrayList<SparePartWrapper> getHistorySparePart(String vehicleId,
			String notes, ArrayList<String> typeIndex,
			ArrayList<String> actionIndex, ArrayList<String> locIndex,
			boolean svField, boolean odoField, String fromTime, String toTime,
			int fromDist, int toDist, double fromCost, double toCost) {

		// Builds, for each spare part used on the vehicle, its service history newest first. It
		// adds the distance and time between consecutive entries, and from the newest entry up to
		// now. The filters follow the filtered getList, with svField and odoField in place of
		// byMiles and byTime.
		ArrayList<SparePartWrapper> list = new ArrayList<SparePartWrapper>();
		if (mSqLite == null)
			return list;

		// Both helpers share this handle. vhDb.getDetail must return a vehicle here, because its
		// odometer is read next.
		OdometerDb odoDb = new OdometerDb(mSqLite);
		VehicleDb vhDb = new VehicleDb(mSqLite);
		Vehicle vehicle = vhDb.getDetail(vehicleId);

		int odo1 = odoDb.getCurrent(vehicleId);
		int odo2 = vehicle.odometer;
		// The current odometer is the larger of the latest reading and the vehicle's stored value;
		// 48000 and 50000 give 50000. It is the endpoint for each part's newest trip.
		int odo = odo1 > odo2 ? odo1 : odo2;
		// currentDate is the "now" end for the time difference of each part's newest entry.
		String currentDate = DateUtil.timeMilisToString(System
				.currentTimeMillis());

		String where = "";
		ArrayList<String> args = new ArrayList<String>();
		args.add(vehicleId);
		// BY KEYWORD
		if (!notes.equals("")) {
			String keyword = "%" + notes + "%";
			where += " AND (UPPER(t4.sv_notes) LIKE ? "
					+ "OR UPPER(t2.sp_name) LIKE ? "
					+ "OR UPPER(t3.sa_name) LIKE ? "
					+ "OR  UPPER(t1.si_name) LIKE ?)";
			for (int i = 0; i < 4; i++)
				args.add(keyword);
		}
		// BY TYPE
		if (typeIndex != null && typeIndex.size() > 0) {
			int maxIndex = typeIndex.size();
			StringBuilder builder = new StringBuilder();
			builder.append(" AND (");
			for (int i = 0; i < maxIndex; i++) {
				builder.append("st_id = ?");
				args.add(typeIndex.get(i));
				if (maxIndex == 1 || i == (maxIndex - 1))
					;
				else
					builder.append(" OR ");
			}
			String afBuild = builder.toString() + ")";
			where += afBuild;
		}
		// BY ACTION
		if (actionIndex != null && actionIndex.size() > 0) {
			int maxIndex = actionIndex.size();
			StringBuilder builder = new StringBuilder();
			builder.append(" AND (");
			for (int i = 0; i < maxIndex; i++) {
				builder.append("sa_id = ?");
				args.add(actionIndex.get(i));
				if (maxIndex == 1 || i == (maxIndex - 1))
					;
				else
					builder.append(" OR ");
			}
			String afBuild = builder.toString() + ")";
			where += afBuild;
		}
		// BY LOCATION
		if (odoField && locIndex != null && locIndex.size() > 0) {
			// As in getList, the location group applies only when odoField is set.
			int maxIndex = locIndex.size();
			StringBuilder builder = new StringBuilder();
			builder.append(" AND (");
			for (int i = 0; i < maxIndex; i++) {
				builder.append("lc_id = ?");
				args.add(locIndex.get(i));
				if (maxIndex == 1 || i == (maxIndex - 1))
					;
				else
					builder.append(" OR ");
			}
			String afBuild = builder.toString() + ")";
			where += afBuild;
		}
		// svField and odoField pin se_id to '2' and '1' respectively, in the same way as byMiles
		// and byTime.
		if (svField)
			where += " AND se_id = '2'";
		if (odoField)
			where += " AND se_id = '1'";

		// BY DATE FILTER
		if (fromTime != null && !fromTime.equals("") && toTime != null
				&& !toTime.equals("")) {
			where += " AND (sv_date >= ? AND sv_date <= ?)";
			args.add(fromTime);
			args.add(toTime);
		} else if (fromTime != null && !fromTime.equals("")) {
			where += " AND sv_date >= ?";
			args.add(fromTime);
		} else if (toTime != null && !toTime.equals("")) {
			where += " AND sv_date <= ?";
			args.add(toTime);
		}

		// BY ODOMETER FILTER
		if (fromDist != 0 && toDist != 0) {
			where += " AND (sv_odometer >= " + fromDist + " AND sv_odometer <= "
					+ toDist + ")";
		} else if (fromDist != 0) {
			where += " AND sv_odometer >= " + fromDist;
		} else if (toDist != 0) {
			where += " AND sv_odometer <= " + toDist;
		}

		// BY COST
		if (fromCost != 0 && toCost != 0) {
			where += " AND (sv_total >= " + fromCost + " AND sv_total <= "
					+ toCost + ")";
		} else if (fromCost != 0) {
			where += " AND sv_total >= " + fromCost;
		} else if (toCost != 0) {
			where += " AND sv_total <= " + toCost;
		}

		// service_item drives the query, with an inner JOIN on spare_part, so items without a part
		// are excluded. The ORDER BY lists parts by name and, within a part, the newest sv_date
		// first; the grouping loop below depends on this order keeping each part's rows adjacent.
		String query = "SELECT t2.sp_id, t2.sp_name, si_name, sa_id, sa_name,"
				+ " sv_id, sv_odometer, si_total, sv_date FROM service_item t1 "
				+ "JOIN spare_part t2 "
				+ " USING(sp_id) "
				+ "LEFT JOIN service_action t3 "
				+ "USING(sa_id) "
				+ "LEFT JOIN service_log t4 "
				+ "USING(sv_id) "
				+ "WHERE uv_id =? "
				+ where
				+ " ORDER BY t2.sp_name ASC, sv_date DESC";
		Debug.i(query);
		Cursor cursor = mSqLite.rawQuery(query,
				args.toArray(new String[args.size()]));

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<SparePartWrapper>();

				// Starts empty, so the first row always opens a wrapper; a new wrapper opens each
				// time sp_id differs from the previous row.
				String lastPartId = "";
				SparePartWrapper lastPartItem = new SparePartWrapper();

				while (!cursor.isAfterLast()) {
					String partId = cursor.getString(cursor
							.getColumnIndex("sp_id"));
					if (!partId.equals(lastPartId)) {
						lastPartItem = new SparePartWrapper();
						lastPartItem.currentDate = currentDate;
						lastPartItem.currentOdo = odo;
						lastPartItem.id = cursor.getString(cursor
								.getColumnIndex("sp_id"));
						lastPartItem.name = cursor.getString(cursor
								.getColumnIndex("sp_name"));
						// The wrapper keeps the sv_id of its first row, which is that part's
						// newest entry.
						lastPartItem.serviceId = cursor.getString(cursor
								.getColumnIndex("sv_id"));
						lastPartItem.itemList = new ArrayList<SparePartItem>();
						// The wrapper joins the result as soon as it is opened, and later rows
						// append to its itemList through lastPartItem.
						list.add(lastPartItem);
						lastPartId = partId;
					}

					SparePartItem item = new SparePartItem();
					item.name = cursor.getString(cursor
							.getColumnIndex("si_name"));
					item.action = cursor.getString(cursor
							.getColumnIndex("sa_name"));
					item.actionId = cursor.getString(cursor
							.getColumnIndex("sa_id"));
					item.date = cursor.getString(cursor
							.getColumnIndex("sv_date"));
					item.serviceId = cursor.getString(cursor
							.getColumnIndex("sv_id"));
					item.total = cursor.getDouble(cursor
							.getColumnIndex("si_total"));
					item.odometer = cursor.getInt(cursor
							.getColumnIndex("sv_odometer"));
					// These defaults stay on the oldest item of each part, because an item's
					// values are filled in only when an older row follows it.
					item.trip = 0;
					item.timeDiff = "";

					// Worked example with a current odometer of 50000 and part rows at 42000 and
					// then 35000. The first row finds an empty list, so the wrapper's trip becomes
					// 8000 and its timeDiff spans up to now. The second row sets the first item's
					// trip to 7000 and its timeDiff to the gap between the two dates, and the
					// 35000 item keeps trip 0.
					if (lastPartItem.itemList.size() > 0) {
						// distance and time between the previous (newer) entry and this one
						SparePartItem latestItem = lastPartItem.itemList
								.get(lastPartItem.itemList.size() - 1);
						latestItem.trip = latestItem.odometer - item.odometer;
						latestItem.timeDiff = DateUtil.getTimeDifference(
								item.date, latestItem.date);
					} else {
						lastPartItem.trip = 0;
						if (lastPartItem.itemList.size() == 0) {
							// most recent entry of this part: distance and time up to now
							lastPartItem.trip = odo - item.odometer;
							lastPartItem.timeDiff = DateUtil.getTimeDifference(
									item.date, currentDate);
						}
					}

					// The item is added after the branch above, so the size check sees only the
					// part's earlier rows.
					lastPartItem.itemList.add(item);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	///////////  TOP 5 STATISTIC

	public ArrayList<Stat> getTop5Category(String vehicleId, int mode) {
		// Returns the top five service types for the vehicle: mode 0 ranks them by summed cost and
		// any other mode by number of logs. Counts are also read with getDouble, so a count of 3
		// arrives as 3.0.
		ArrayList<Stat> list = new ArrayList<Stat>();

		if (mSqLite == null)
			return list;

		String query = "SELECT st_name, "
				+ (mode == 0 ? "SUM(sv_total)" : "COUNT(st_id)")
				+ " AS total FROM service_log JOIN service_type USING(st_id) WHERE uv_id = ?"
				+ " GROUP BY st_id ORDER BY total DESC LIMIT 0,5";
		Debug.i(query);
		Cursor cursor = mSqLite.rawQuery(query, new String[] { vehicleId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				Stat entry;
				list = new ArrayList<Stat>();

				while (!cursor.isAfterLast()) {

					entry = new Stat();
					entry.name = cursor.getString(cursor.getColumnIndex("st_name"));
					entry.total = cursor.getDouble(cursor.getColumnIndex("total"));

					list.add(entry);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	public ArrayList<Stat> getTop5Sparepart(String vehicleId, int mode) {
		// Uses the same ranking for spare parts over the vehicle's items: mode 0 sums si_total,
		// and other modes count items per part. Items are joined to their log so that uv_id can
		// filter them, and at most five rows return.
		ArrayList<Stat> list = new ArrayList<Stat>();

		if (mSqLite == null)
			return list;

		String query = "SELECT sp_name, "
				+ (mode == 0 ? "SUM(si_total)" : "COUNT(sp_id)")
				+ " AS total FROM service_item JOIN spare_part USING(sp_id) JOIN service_log USING(sv_id) WHERE uv_id = ?"
				+ " GROUP BY sp_id ORDER BY total DESC LIMIT 0,5";
		Debug.i(query);
		Cursor cursor = mSqLite.rawQuery(query, new String[] { vehicleId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				list = new ArrayList<Stat>();
				Stat entry;
				while (!cursor.isAfterLast()) {

					entry = new Stat();
					entry.name = cursor.getString(cursor
							.getColumnIndex("sp_name"));
					entry.total = cursor.getDouble(cursor
							.getColumnIndex("total"));

					list.add(entry);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}
}
