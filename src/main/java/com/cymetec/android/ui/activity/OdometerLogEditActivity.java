/*
 * Loads an existing odometer log by id from the local database, shows it in the same layout as the
 * add screen, and lets the user save changes or delete it on the server. submitData copies the
 * edited fields into mOdometerLog and update sends it; delete sends only the log id. On success
 * both paths run UpdateTask to store the returned Sync and then call back(). A delete that fails
 * with code 31 runs DeleteTask instead, which removes the row locally. mOdometerLog must be loaded
 * in onCreate before the fields and pickers are set up, since all of them read its date.
 */
package com.cymetec.android.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.OdometerDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.OdometerLogConnection;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Sync;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.NumberUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.net.URL;
import java.util.Calendar;

public class OdometerLogEditActivity extends BaseActivity
		implements View.OnClickListener {

	private EditText mDateEt;
	private EditText mTimeEt;
	private EditText mKilometerEt;
	private EditText mNotesEt;

	private String mDate = "";
	private String mTime = "";
	/**
	 * Read from the log.id extra and used to load the log, in the server delete request and for
	 * the local delete.
	 */
	private String mLogId = "";

	private OdometerDb mOdometerDb;
	private MasterDb mMasterDb;

	private OdometerLog mOdometerLog;
	private TimePickerDialog mTimePickerDialog;
	private DatePickerDialog mDatePickerDialog;
	private OdometerLogConnection mOdoConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		enableDatabase();
		setContentView(R.layout.activity_add_odometer);
		setupSubActivity(getString(R.string.text_edit_odometer));

		Bundle extras = validateIntentExtra(savedInstanceState);

		mLogId = extras.getString(Util.getIntentName("log.id"));

		mOdometerDb = new OdometerDb(getDatabase());
		mMasterDb = new MasterDb(getDatabase());
		mOdoConnection = new OdometerLogConnection(getClientToken(), getUserToken());

		// The id must match a stored log, because the lines below read mOdometerLog's fields with
		// no null check.
		mOdometerLog = mOdometerDb.getDetail(mLogId);

		mDateEt = findViewById(R.id.et_date);
		mTimeEt = findViewById(R.id.et_hour);
		mKilometerEt = findViewById(R.id.et_kilometer);
		mNotesEt = findViewById(R.id.et_notes);

		View viewDate = findViewById(R.id.view_date);
		View viewHour = findViewById(R.id.view_hour);

		String month = DateUtil.format(mOdometerLog.date, "MM");
		// A leading zero is stripped before parsing, e.g. "03" becomes "3", then 3, which is
		// passed to DateUtil.getMonth; "10" to "12" pass through unchanged.
		month = DateUtil.getMonth(Integer.parseInt(month.startsWith("0") ? month.substring(1) : month));
		String date = DateUtil.format(mOdometerLog.date, "dd") + " " + month + " " + DateUtil.format(mOdometerLog.date, "yyyy");
		// Submitted values start from the stored date string and can then be replaced by saved
		// state.
		mDate = DateUtil.format(mOdometerLog.date, "yyyy-MM-dd");
		mTime = DateUtil.format(mOdometerLog.date, "HH:mm");
		if(savedInstanceState != null) {
			mDate = savedInstanceState.getString("state.odometer.date", mDate);
			mTime = savedInstanceState.getString("state.odometer.time", mTime);
		}
		
		mDateEt.setInputType(InputType.TYPE_NULL);
		mTimeEt.setInputType(InputType.TYPE_NULL);
		mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));

		mDateEt.setText(date);
		mTimeEt.setText(mTime);
		// The NumberTextWatcher was attached before this setText, so it also sees the loaded
		// value.
		mKilometerEt.setText(String.valueOf(mOdometerLog.odometer));
		mNotesEt.setText(mOdometerLog.notes);
		
		viewDate.setOnClickListener(this);
		viewHour.setOnClickListener(this);

		// Must run after mOdometerLog is loaded, since both pickers are seeded from its stored
		// date.
		createDatePickerDialog();
		createTimePickerDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done_delete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_done: {
				submitData();
				break;
			}
			case R.id.action_delete: {
				confirmDelete();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putAll(getIntent().getExtras());
		outState.putString("state.odometer.date", mDate);
		outState.putString("state.odometer.time", mTime);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both database helpers are handed the current getDatabase() handle on every resume.
		mMasterDb.reload(getDatabase());
		mOdometerDb.reload(getDatabase());

		if (!isNetworkOn(this)) {
			showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.view_date) {
			mDatePickerDialog.show(getFragmentManager(), "date");
		} else if (view.getId() == R.id.view_hour) {
			mTimePickerDialog.show(getFragmentManager(), "time");
		}
	}
	
	private void createDatePickerDialog() {
		Calendar now = Calendar.getInstance();

		// Seeds the picker from the log's stored timestamp rather than the current time.
		now.setTimeInMillis(DateUtil.timeStringToMilis(mOdometerLog.date));

		
		mDatePickerDialog = DatePickerDialog.newInstance((datePickerDialog, year, month1, day) -> {
            month1 += 1;

            String month = DateUtil.getMonth(month1);
            String date = StringUtil.pad(day) + " " + month + " " + year;
            mDate = year + "-" + StringUtil.pad(month1) + "-" + StringUtil.pad(day);
            mDateEt.setText(date);
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
	}

	private void createTimePickerDialog() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(DateUtil.timeStringToMilis(mOdometerLog.date));

		mTimePickerDialog = TimePickerDialog.newInstance(
				(timePickerDialog, hh, mm, ss) -> {

                    String time = StringUtil.pad(hh) + ":" + StringUtil.pad(mm);
					mTime = time;
					mTimeEt.setText(time);
				},
				now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND),
				false
		);
	}

	private void submitData() {
		hideKeyboard(mKilometerEt);

		String kilometer = mKilometerEt.getText().toString();
		String notes = mNotesEt.getText().toString();

		if (!isNetworkOn(getActivity())) {
			showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
		} else if (kilometer.equals("")) {
			((TextInputLayout) findViewById(R.id.til_kilometer)).setError(getString(R.string.text_no_empty));
			showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
		} else {
			// The loaded object is changed in place, so if the request fails, the edited values
			// stay in mOdometerLog and a retry sends them again.
			mOdometerLog.odometer = NumberUtil.integerOf(kilometer);
			mOdometerLog.date = mDate + " " + mTime + ":00";
			mOdometerLog.notes = notes;
			update();
		}
	}
	/**
	 * Uses the same callback contract as the add screen, but every success path ends in back()
	 * instead of setting a result.
	 */
	private void update() {
		showProgressDialog();
		mOdoConnection.edit(mOdometerLog, new SyncResponseHandler() {

			@Override
			public void onOkResult(Sync sync, String response) {
				new UpdateTask(sync, response).execute();
			}

			@Override
			public void onZeroResult(String message) {
				dismissProgressDialog();
				back();
			}

			@Override
			public void onError(int errorCode, String message) {
				dismissProgressDialog();
				showToast(message);
			}
		});
	}

	private void confirmDelete() {
		// Only the positive button leads to delete(); cancelling does nothing.
		showAlert(1, getString(R.string.text_confirm_delete), R.string.text_cancel, R.string.text_yes, new CustomAlert.OnButtonClickListener() {

			@Override
			public void onPositiveClick(int flag) {
				delete();
			}

			@Override
			public void onNegativeClick(int flag) {
			}
		});
	}

	private void delete() {
		showProgressDialog();
		mOdoConnection.delete(mLogId, new SyncResponseHandler() {

			@Override
			public void onOkResult(Sync sync, String response) {
				new UpdateTask(sync, response).execute();
			}

			@Override
			public void onError(int errorCode, String message) {
				// The dialog is dismissed before branching; DeleteTask gets null, so its toast
				// falls back to R.string.text_odo_deleted.
				dismissProgressDialog();
				// Error 31: remove the log locally anyway
				if (errorCode == 31)
					new DeleteTask(null).execute();
				else
					showToast(message);
			}

			@Override
			public void onZeroResult(String message) {
				dismissProgressDialog();
				back();
			}
		});
	}

	/**
	 * Removes the row for mLogId from OdometerDb in the background, then shows a message and calls
	 * back(); unlike UpdateTask, it does not touch SyncDb.
	 */
	private class DeleteTask extends AsyncTask<URL, Integer, Long> {
		
		String		msg;
		OdometerDb	odometerDb;
		
		private DeleteTask(String msg) {
			this.msg		= msg;
			this.odometerDb	= new OdometerDb(getDatabase());
		}

		@Override
		protected void onPreExecute() {
			
		}
	
		@Override
		protected Long doInBackground(URL... params) {
			odometerDb.delete(mLogId);
			return (long) 0;
		}
	
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
	
		@Override
		protected void onPostExecute(Long result) {
			dismissProgressDialog();
			showToast(msg != null ? msg : getString(R.string.text_odo_deleted));
			back();
		}
	
		@Override
		protected void onCancelled() {
			
		}
	}
	
	/**
	 * Stores the Sync returned by an edit or a delete before showing the server message and
	 * calling back().
	 */
	private class UpdateTask extends AsyncTask<URL, Integer, Long> {

		Sync	sync;
		String	msg;
		SyncDb	syncDb;

		private UpdateTask(Sync sync, String msg) {
			this.sync	= sync;
			this.msg	= msg;
			this.syncDb	= new SyncDb(getDatabase());
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(URL... params) {
			syncDb.update(sync);
			return (long) 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			dismissProgressDialog();
			showToast(msg);
			back();
		}

		@Override
		protected void onCancelled() {
		}
	}
}
