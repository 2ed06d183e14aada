/*
 * Turns the single expense-log object returned after an add into a Sync holding a one-element
 * expenseLogs list, and hands it to onSuccess with the server message.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ExpenseLogAddResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		Sync sync = new Sync();
		sync.expenseLogs = new ArrayList<ExpenseLog>();
		ExpenseLog expenseLog = new ExpenseLog();
		expenseLog.id = getString(results, "id");
		expenseLog.vehicleId = getString(results, "vehicleId");
		expenseLog.typeId = getString(results, "typeId");
		expenseLog.locationId = getString(results, "locationId");
		expenseLog.date = getString(results, "date");
		expenseLog.notes = getString(results, "notes");
		expenseLog.status = getString(results, "status");
		expenseLog.lastUpdate = getString(results, "lastUpdate");
		// odometer is read as an int and total as a double; every other field is kept as a string.
		expenseLog.odometer = getInt(results, "odometer");
		expenseLog.total = getDouble(results, "total");

		sync.expenseLogs.add(expenseLog);
		
		onSuccess(sync, msg);
	}
	
	public abstract void onSuccess(Sync sync, String msg);

	/**
	 * A zero-results reply is ignored by default; subclasses may override this.
	 */
	public void onZeroResult(String time) {}
}
