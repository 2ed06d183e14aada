/*
 * Shows a form for recording an odometer reading against the selected vehicle, posts it to the
 * server, stores the returned sync state locally and then closes with a result. onCreate fills the
 * date and time fields from the clock or from saved state, and the picker callbacks overwrite
 * mDate and mTime. submitData checks the vehicle, the network and the kilometre input before add
 * sends the log. An OK response runs UpdateTask, which writes the Sync off the main thread and
 * then calls finishActivity; a zero result finishes directly, and an error only shows a toast.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.OdometerLogConnection;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;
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

public class OdometerLogAddActivity extends BaseActivity
		implements View.OnClickListener {

	private EditText mDateEt;
	private EditText mTimeEt;
	private EditText mKilometerEt;
	private EditText mNotesEt;

	/**
	 * Set only through onVehicleSelected; submitData reads its id once hasVehicle has passed.
	 */
	private Vehicle mVehicle;

	/**
	 * mDate and mTime hold the values actually submitted, in "yyyy-MM-dd" and "HH:mm" form, while
	 * mDateEt shows a "dd Month yyyy" label built separately.
	 */
	private String mDate = "";
	private String mTime = "";
	
	private TimePickerDialog mTimePickerDialog;
	private DatePickerDialog mDatePickerDialog;
	private OdometerLogConnection mOdoConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		enableDatabase();
		setContentView(R.layout.activity_add_odometer);
		setupSubActivity(getString(R.string.text_input_odometer));

		// onSaveInstanceState copies the intent extras into the saved bundle, so the vehicle index
		// key is still present when the activity is recreated.
		Bundle extras = validateIntentExtra(savedInstanceState);
		int vehicleIdx = extras.getInt(Util.getIntentName("vehicle.idx"));

		mOdoConnection = new OdometerLogConnection(getClientToken(), getUserToken());

		mDateEt = findViewById(R.id.et_date);
		mTimeEt = findViewById(R.id.et_hour);
		mKilometerEt = findViewById(R.id.et_kilometer);
		mNotesEt = findViewById(R.id.et_notes);

		View viewDate = findViewById(R.id.view_date);
		View viewHour = findViewById(R.id.view_hour);


		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added before DateUtil.getMonth, the same shift the
		// date picker callback applies.
		String month = DateUtil.getMonth(now.get(Calendar.MONTH) + 1);
		String date = StringUtil.pad(now.get(Calendar.DAY_OF_MONTH)) + " " + month + " " + now.get(Calendar.YEAR);
		mDate = DateUtil.timeMilisToString(System.currentTimeMillis(), "yyyy-MM-dd");
		mTime = DateUtil.timeMilisToString(System.currentTimeMillis(), "HH:mm");
		// getString falls back to the clock value when a key is absent, so a partial saved bundle
		// still leaves both fields set.
		if(savedInstanceState != null) {
			mDate = savedInstanceState.getString("state.odometer.date", mDate);
			mTime = savedInstanceState.getString("state.odometer.time", mTime);
		}

		// TYPE_NULL keeps the keyboard off these fields; their text changes only through the
		// pickers opened from view_date and view_hour.
		mDateEt.setInputType(InputType.TYPE_NULL);
		mTimeEt.setInputType(InputType.TYPE_NULL);
		mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));

		mDateEt.setText(date);
		mTimeEt.setText(mTime);

		viewDate.setOnClickListener(this);
		viewHour.setOnClickListener(this);

		// Both pickers are built once here and seeded with the current date and time.
		createTimePickerDialog();
		createDatePickerDialog();

		showCustomToolbar(getString(R.string.text_input_odometer), vehicleIdx);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only action_done is handled here; every item, including this one, is still passed on to
		// the superclass.
		switch (item.getItemId()) {
			case R.id.action_done: {
				submitData();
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
		// Warns on each resume, but submitData checks the network again, so an offline submit is
		// still blocked.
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

	@Override
	protected void onVehicleSelected(Vehicle vehicle, int flag) {
		mVehicle = vehicle;
	}
	
	private void createDatePickerDialog() {
		Calendar now = Calendar.getInstance();
		// The picker reports a zero-based month; month1 += 1 turns it into the calendar month used
		// for both the label and mDate.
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
		// The final false sets 12-hour display mode, but the callback receives hour of day, so
		// mTime stays in 24-hour form.
		mTimePickerDialog = TimePickerDialog.newInstance(
				(timePickerDialog, hh, mm, ss) -> {

                    // Seconds from the picker are ignored; submitData appends ":00" instead.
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
		
		// Checks run in a fixed order (vehicle, then network, then empty kilometres), so each tap
		// gives only one piece of feedback; choosing the positive "yes" button opens addVehicle.
		if (!hasVehicle()) {
			showAlert(99, getString(R.string.text_novehicle), R.string.text_no, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
				@Override
				public void onPositiveClick(int flag) {
					addVehicle();
				}

				@Override
				public void onNegativeClick(int flag) {

				}
			});
		} else if (!isNetworkOn(getActivity())) {
			showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
		} else if (kilometer.equals("")) {
			((TextInputLayout) findViewById(R.id.til_kilometer)).setError(getString(R.string.text_no_empty));
			showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
		} else {
			// Builds the log from the form, with a date of the form "yyyy-MM-dd HH:mm:00" made
			// from mDate and mTime.
			OdometerLog post = new OdometerLog();
			post.vehicleId = mVehicle.id;
			post.odometer = NumberUtil.integerOf(kilometer);
			post.date = mDate + " " + mTime + ":00";
			post.notes = notes;
			add(post);
		}
	}

	private void add(OdometerLog log) {
		showProgressDialog();
		// The progress dialog stays up until a callback ends it; on an OK result, dismissal waits
		// for UpdateTask.onPostExecute.
		mOdoConnection.add(log, new SyncResponseHandler() {

			@Override
			public void onOkResult(Sync sync, String response) {
				// The server response text becomes the toast message shown after the sync record
				// is saved.
				new UpdateTask(sync, response).execute();
			}

			@Override
			public void onZeroResult(String message) {
				dismissProgressDialog();
				finishActivity();
			}

			@Override
			public void onError(int errorCode, String message) {
				dismissProgressDialog();
				showToast(message);
			}
		});
	}
	
	private void finishActivity() {
		Intent data = new Intent();
		// Returns the selected vehicle index with RESULT_OK so the caller can tell which vehicle
		// the reading belongs to.
		data.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Writes the returned Sync in doInBackground and only then, back on the main thread, dismisses
	 * the dialog, shows the message and finishes; the URL parameters are unused.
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
			finishActivity();
		}

		@Override
		protected void onCancelled() {
		}
	}
}
