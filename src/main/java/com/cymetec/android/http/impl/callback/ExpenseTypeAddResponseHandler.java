/*
 * Maps the expense-type object from an add reply onto a new ExpenseType. It becomes the only entry
 * of Sync.expenseTypes, and that Sync and the server message go to onSuccess.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ExpenseTypeAddResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		Sync sync = new Sync();
		sync.expenseTypes = new ArrayList<ExpenseType>();
		ExpenseType expenseType = new ExpenseType();
		expenseType.id = getString(results, "id");
		expenseType.userId = getString(results, "userId");
		expenseType.recurrenceId = getString(results, "recurrenceId");
		expenseType.name = getString(results, "name");
		expenseType.status = getString(results, "status");
		expenseType.lastUpdate = getString(results, "lastUpdate");

		sync.expenseTypes.add(expenseType);
		
		onSuccess(sync, msg);
	}
	
	public abstract void onSuccess(Sync sync, String msg);

	/**
	 * Empty by default, so a zero-results reply to this request produces no callback unless a
	 * subclass overrides it.
	 */
	public void onZeroResult(String time) {}
}
