/*
 * Builds one Schedule from the object returned after adding a schedule and delivers it to
 * onSuccess as the sole entry of Sync.schedules, together with the server message.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScheduleAddResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {			
		Schedule schedule = new Schedule();
		schedule.id = getString(results, "id");
		schedule.vehicleId = getString(results, "vehicleId");
		schedule.expenseTypeId = getString(results, "expenseTypeId");
		schedule.serviceTypeId = getString(results, "serviceTypeId");
		schedule.onDate = getString(results, "onDate");
		schedule.reminderDate = getString(results, "reminderDate");
		schedule.notes = getString(results, "notes");
		schedule.status = getString(results, "status");
		schedule.lastUpdate = getString(results, "lastUpdate");
		// The kilometre, repeat, reminder and done values are read as ints, while the two dates,
		// notes and the ids stay strings.
		schedule.onKm = getInt(results, "onKm");
		schedule.repeatKm = getInt(results, "repeatKm");
		schedule.repeatTime = getInt(results, "repeatTime");
		schedule.reminderKm = getInt(results, "reminderKm");
		schedule.done = getInt(results, "done");

		Sync sync = new Sync();
		sync.schedules = new ArrayList<Schedule>();
		sync.schedules.add(schedule);			

		onSuccess(sync, msg);
	}
	
	public abstract void onSuccess(Sync sync, String msg);

	/**
	 * Zero-results is ignored unless a subclass overrides this.
	 */
	public void onZeroResult(String time) {}
}
