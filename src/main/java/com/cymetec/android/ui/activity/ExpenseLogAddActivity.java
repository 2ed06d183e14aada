/*
 * Lets the user record one expense for the selected vehicle and send it to the server. onCreate
 * reads the schedule and expense-type ids from the extras, loads locations (type "4") and expense
 * types from MasterDb, and fills two spinners and today's date and time. The spinners can open add
 * screens, and onActivityResult reloads their lists. The done menu item runs submitData, which
 * checks the form and builds an ExpenseLog. add then posts it through ExpenseLogConnection,
 * UpdateTask stores the returned Sync record with SyncDb, and the screen finishes with RESULT_OK.
 */
package com.cymetec.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.ExpenseLogConnection;
import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Location;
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

import fr.ganfra.materialspinner.MaterialSpinner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

public class ExpenseLogAddActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Request codes passed to startActivityForResult by the type and location spinners.
	 * onActivityResult uses them to decide which list to reload and which spinner to rebuild.
	 */
	public static final int RC_ADD_ET = 1000;
	public static final int RC_ADD_LOC = 1001;
	
	/**
	 * Set only by the onVehicleSelected callback. submitData refuses to build a log while it is
	 * null.
	 */
	private Vehicle mVehicle;
	
	private MaterialSpinner mTypeSp;
	private MaterialSpinner mLocationSp;
	private EditText mDateEt;
	private EditText mTimeEt;
	private EditText mCostEt;
	private EditText mKilometerEt;
	private EditText mNotesEt;
	
	private DatePickerDialog mDatePickerDialog;
	private TimePickerDialog mTimePickerDialog;
	
	private ArrayList<ExpenseType> mTypeList;
	private ArrayList<Location> mLocationList;
	
	private MasterDb mMasterDb;
	private ExpenseLogConnection mExpenseConnection;
	
	/**
	 * mDate holds the date as year-month-day for the server, while mDateEt shows a readable form.
	 * mScheduleId and mTypeId default to empty strings, so later code never has to check for null.
	 */
	private String mDate = "";
	private String mTime = "";
	private String mScheduleId = "";
	private String mTypeId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableDatabase();
		setContentView(R.layout.activity_add_expense);
		setupSubActivity(getString(R.string.text_input_pengeluaran));
		
		Bundle extras = validateIntentExtra(savedInstanceState);
		
		int vehicleIdx = extras.getInt(Util.getIntentName("vehicle.idx"));
		mScheduleId = extras.getString(Util.getIntentName("schedule.idx"));
		mTypeId = extras.getString(Util.getIntentName("expense.type.id"));
		
		// getString returns null when the key is absent, so a missing extra becomes an empty
		// string here.
		mScheduleId = (mScheduleId == null) ? "" : mScheduleId;
		mTypeId = (mTypeId == null) ? "" : mTypeId;
		
		mMasterDb = new MasterDb(getDatabase());
		
		mExpenseConnection = new ExpenseLogConnection(getClientToken(), getUserToken());
		
		// "4" is the location type. The same value is used when reloading the list and is passed
		// to LocationAddActivity, so new locations appear in this list.
		mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "4");
		mTypeList = mMasterDb.getExpenseTypeList(getCurrentUser().id);
		
		mLocationSp = (MaterialSpinner) findViewById(R.id.sp_location);
		mTypeSp = (MaterialSpinner) findViewById(R.id.sp_type);
		mDateEt = (EditText) findViewById(R.id.et_date);
		mTimeEt = (EditText) findViewById(R.id.et_hour);
		mCostEt = (EditText) findViewById(R.id.et_cost);
		mKilometerEt = (EditText) findViewById(R.id.et_kilometer);
		mNotesEt = (EditText) findViewById(R.id.et_notes);
		
		View dateView = findViewById(R.id.view_date);
		View hourView = findViewById(R.id.view_hour);
		
		createDatePickerDialog();
		createTimePickerDialog();
		
		dateView.setOnClickListener(this);
		hourView.setOnClickListener(this);
		
		Calendar calendar = Calendar.getInstance();
		
		// Calendar.MONTH is zero-based, so one is added before the month name is looked up and
		// before it is padded into mDate.
		String monthStr = DateUtil.getMonth(calendar.get(Calendar.MONTH) + 1);
		String date = StringUtil.pad(calendar.get(Calendar.DAY_OF_MONTH)) + " " 
				+ monthStr + " " + calendar.get(Calendar.YEAR);
		mDate = StringUtil.pad(calendar.get(Calendar.YEAR)) + "-" 
				+ StringUtil.pad(calendar.get(Calendar.MONTH) + 1) + "-" 
				+ StringUtil.pad(calendar.get(Calendar.DAY_OF_MONTH));
		
		mTime = DateUtil.timeMilisToString(System.currentTimeMillis(), "HH:mm");
		
		// A restored bundle overrides the freshly computed date and time. The text shown in
		// mDateEt is still built from today's calendar.
		if(savedInstanceState != null) {
			mDate = savedInstanceState.getString("state.expense.date", mDate);
			mTime = savedInstanceState.getString("state.expense.time", mTime);
		}
		
		mDateEt.setText(date);
		mTimeEt.setText(mTime);
		
		// TYPE_NULL stops the keyboard from editing these fields. Their values change only through
		// the picker callbacks.
		mDateEt.setInputType(InputType.TYPE_NULL);
		mTimeEt.setInputType(InputType.TYPE_NULL);
		
		mCostEt.addTextChangedListener(new NumberTextWatcher(mCostEt));
		mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));
		
		setupLocationSpinner();
		setupTypeSpinner();
		
		showCustomToolbar(getString(R.string.text_input_pengeluaran), vehicleIdx);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_done) {
			submitData();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The intent extras are copied into the saved state so that, on recreation, the bundle
		// passed to validateIntentExtra still carries the vehicle, schedule and type keys that
		// onCreate reads.
		outState.putAll(getIntent().getExtras());
		outState.putString("state.expense.date", mDate);
		outState.putString("state.expense.time", mTime);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume lets MasterDb pick up the current database handle after another
		// screen has used it.
		mMasterDb.reload(getDatabase());
		
		if(!isNetworkOn(this)) {
			showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a child screen saves a new entry, the list is fetched again and the spinner is
		// rebuilt with the returned id selected. A cancelled screen leaves the spinner as it was.
		if((requestCode == RC_ADD_ET) && (resultCode == Activity.RESULT_OK)) {
			mMasterDb.reload(getDatabase());
			String typeId = data.getStringExtra(Util.getIntentName("expense.type.id"));
			mTypeList = mMasterDb.getExpenseTypeList(getCurrentUser().id);
			setupTypeSpinner(typeId);
			
		} else if((requestCode == RC_ADD_LOC) && (resultCode == Activity.RESULT_OK)) {
			mMasterDb.reload(getDatabase());
			String locationId = data.getStringExtra(Util.getIntentName("location.id"));
			mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "4");
			setupLocationSpinner(locationId);
		
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.view_date) {
			mDatePickerDialog.show(getFragmentManager(), "date");
	
		} else if(v.getId() == R.id.view_hour) {
			mTimePickerDialog.show(getFragmentManager(), "time");
			
		}
	}
	
	@Override
	protected void onVehicleSelected(Vehicle vehicle, int vehicleIdx) {
		mVehicle = vehicle;
	}

	private void createDatePickerDialog() {
		Calendar calendar = Calendar.getInstance();
		
		mDatePickerDialog = DatePickerDialog.newInstance(
				(view, year, monthOfYear, dayOfMonth) -> {
					String monthStr = DateUtil.getMonth(monthOfYear + 1);
					String date = StringUtil.pad(dayOfMonth) + " " + monthStr + " " + year;
					mDate = year + "-" + StringUtil.pad(monthOfYear + 1)
							+ "-" + StringUtil.pad(dayOfMonth);
					mDateEt.setText(date);
				}, 
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DAY_OF_MONTH)
		);
	}
	
	private void createTimePickerDialog() {
		Calendar calendar = Calendar.getInstance();
		
		mTimePickerDialog = TimePickerDialog.newInstance(
				(view, hourOfDay, minute, second) -> {
					// hourOfDay is 0–23 whatever the picker's display mode. Hour and minute are
					// zero-padded, for example 7 gives "07".
					mTime = StringUtil.pad(hourOfDay) + ":" + StringUtil.pad(minute);
					mTimeEt.setText(mTime);
				}, 
				calendar.get(Calendar.HOUR_OF_DAY), 
				calendar.get(Calendar.MINUTE), 
				calendar.get(Calendar.SECOND), 
				false
		);
	}
	
	/**
	 * Builds the spinner labels with the "new item" entry at index 0, followed by the location
	 * names in list order. A null list gives only that one entry.
	 */
	private String[] getLocationList() {
		String[] list = {
				getString(R.string.text_new_item)
		};
		
		if(mLocationList == null) { return list; }
		
		int length = mLocationList.size();
		list = new String[length + 1];
		
		list[0] = getString(R.string.text_new_item);
		
		for(int i = 1; i <= length; i++) {
			list[i] = mLocationList.get(i - 1).name;
		}
		
		return list;
	}
	
	/**
	 * Returns the label index from getLocationList, which is the list index plus one, or -1 when
	 * the list is null or no id matches. The search uses equals, so a null locationId never
	 * matches.
	 */
	private int getLocationIdx(String locationId) {
		if(mLocationList == null) {
			return -1;
		}
		
		int locationIdx = -1;
		int count = mLocationList.size();
		
		for(int i = 0; i < count; i++) {
			if(mLocationList.get(i).id.equals(locationId)) {
				locationIdx = i + 1;
				break;
			}
		}
		
		return locationIdx;
	}
	
	private void setupLocationSpinner() {
		setupLocationSpinner("");
	}
	
	private void setupLocationSpinner(String locationId) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 
				R.layout.simple_spinner_dropdown_item, getLocationList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLocationSp.setAdapter(adapter);
		
		// The spinner position is one more than the label index. For locations [A, B], selecting
		// B's id gives label index 2 and position 3, and submitData maps position 3 back to list
		// index 1, which is B. An id that is not found gives position 0.
		mLocationSp.setSelection(getLocationIdx(locationId) + 1);
		mLocationSp.setPaddingSafe(0, 0, 0, 0);
		mLocationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 starts LocationAddActivity with location type "4". Its result comes
				// back under RC_ADD_LOC.
				if(position == 0) {
					Intent intent = new Intent(getActivity(), LocationAddActivity.class);
					intent.putExtra(Util.getIntentName("location.type"), "4");
					startActivityForResult(intent, RC_ADD_LOC);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}
	
	/**
	 * Same layout as getLocationList, with the "new item" entry at index 0 and then the expense
	 * type names.
	 */
	private String[] getTypeList() {
		String[] list = {
				getString(R.string.text_new_item)
		};
		
		if(mTypeList == null) { return list; }
		
		int length = mTypeList.size();
		list = new String[length + 1];
		
		list[0] = getString(R.string.text_new_item);
		
		for(int i = 1; i <= length; i++) {
			list[i] = mTypeList.get(i - 1).name;
		}
		
		return list;
	}
	
	/**
	 * Same mapping as getLocationIdx: the list index plus one, or -1 when nothing matches.
	 */
	private int getTypeIdx(String typeId) {
		if(mTypeList == null) {
			return -1;
		}
		
		int typeIdx = -1;
		int count = mTypeList.size();
		for(int i = 0; i < count; i++) {
			if(mTypeList.get(i).id.equals(typeId)) {
				typeIdx = i + 1;
				break;
			}
		}
		return typeIdx;
	}
	
	private void setupTypeSpinner() {
		setupTypeSpinner("");
	}
	
	private void setupTypeSpinner(String typeId) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 
				R.layout.simple_spinner_dropdown_item, getTypeList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSp.setAdapter(adapter);
		
		// An empty typeId, as on first setup, falls back to the type id from the intent extras.
		// The result is then offset by one, as in setupLocationSpinner.
		mTypeSp.setSelection(getTypeIdx((typeId.equals("")) ? mTypeId : typeId) + 1);
		mTypeSp.setPaddingSafe(0, 0, 0, 0);
		mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 opens ExpenseTypeAddActivity. The new type's id comes back under
				// RC_ADD_ET.
				if(position == 0) {
					Intent intent = new Intent(getActivity(), ExpenseTypeAddActivity.class);
					startActivityForResult(intent, RC_ADD_ET);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}
	
	/**
	 * Checks run in this order: a vehicle must exist, then the network must be on, then the form
	 * must be complete. Only when all pass is the log built and sent. Kilometre and notes may be
	 * empty.
	 */
	private void submitData() {
		String kilometer = mKilometerEt.getText().toString();
		String cost = mCostEt.getText().toString();
		String notes = mNotesEt.getText().toString();
		
		if(!hasVehicle()) {
			
			showAlert(99, getString(R.string.text_novehicle), R.string.text_no, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
				@Override
				public void onPositiveClick(int id) {
					addVehicle();
				}
				
				@Override
				public void onNegativeClick(int id) { }
			});
			
		} else {
			hideKeyboard(mKilometerEt);
		
			if(!isNetworkOn(getActivity())) {
				showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
				return;
			}
			
			// Spinner positions 0 and 1 count as no real choice. Each failing field gets its own
			// error, and a snackbar is shown once.
			if((mVehicle == null) || (cost.equals("")) || 
					(mTypeSp.getSelectedItemPosition() <= 1) || (mLocationSp.getSelectedItemPosition() <= 1)) {
				
				if(cost.equals("")) {
					TextInputLayout costInputLayout = (TextInputLayout) findViewById(R.id.til_total);
					costInputLayout.setError(getString(R.string.text_no_empty));
				}
				
				if(mLocationSp.getSelectedItemPosition() <= 1) {
					mLocationSp.setError(getString(R.string.text_choose_one));
				}
				
				if(mTypeSp.getSelectedItemPosition() <= 1) {
					mTypeSp.setError(getString(R.string.text_choose_one));
				}
				
				showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
				
			} else {
				ExpenseLog log = new ExpenseLog();
				
				log.scheduleId = mScheduleId;
				log.vehicleId = mVehicle.id;
				// Subtracting 2 turns a spinner position into a list index, because position 2 is
				// the first real entry.
				log.locationId = mLocationList.get(mLocationSp.getSelectedItemPosition() - 2).id;
				log.typeId = mTypeList.get(mTypeSp.getSelectedItemPosition() - 2).id;
				// The server date has the form year-month-day hour:minute:00, with the seconds
				// fixed at zero.
				log.date = mDate + " " + mTime + ":00";
				log.notes = notes;
				log.total = NumberUtil.doubleOf(cost);
				log.odometer = NumberUtil.integerOf(kilometer);
				
				add(log);
			}
		}
	}
	
	private void add(ExpenseLog log) {
		// The progress dialog stays open until one of the three callbacks ends the request. On
		// success it is closed only after UpdateTask finishes.
		showProgressDialog();
		
		mExpenseConnection.add(log, new SyncResponseHandler() {
			
			@Override
			public void onOkResult(Sync sync, String message) {
				(new UpdateTask(sync, message)).execute();
			}
			
			@Override
			public void onError(int statusCode, String message) {
				dismissProgressDialog();
				showToast(message);
			}
			
			@Override
			public void onZeroResult(String message) {
				dismissProgressDialog();
			}
			
		});
	}
	
	/**
	 * Returns the selected vehicle index to the caller with RESULT_OK, so the previous screen can
	 * keep the same vehicle.
	 */
	private void finishActivity() {
		Intent intent = new Intent();
		intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Runs syncDb.update in the background, then on the main thread closes the dialog, shows the
	 * server message and finishes. The URL arguments and the Long result are not used.
	 */
	private class UpdateTask extends AsyncTask<URL, Integer, Long> {
		
		Sync sync; String msg;
		SyncDb syncDb;

		private UpdateTask(Sync sync, String msg) {
			this.sync = sync;
			this.msg = msg;
			// The SyncDb is created in the constructor, which runs on the calling thread before
			// execute, so only the update itself runs in the background.
			syncDb = new SyncDb(getActivity(), getDatabase());
		}
		
		@Override
		protected void onPreExecute() { }

		@Override
		protected Long doInBackground(URL... urls) {
			syncDb.update(sync);
			return Long.valueOf(0L);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) { }

		@Override
		protected void onPostExecute(Long result) {
			dismissProgressDialog();
			showToast(msg);
			finishActivity();
		}
		
		@Override
		protected void onCancelled() { }
	}

}
