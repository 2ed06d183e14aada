/*
 * Shows a filter screen for one vehicle's expenses, with expense-type and location checkboxes, a
 * date range, an odometer range and a cost range, each section opened or closed by tapping its
 * header. onCreate reads the incoming filter bundle and loads the vehicle's used types and
 * locations, then updateContentView wires the views, adds one checkbox per list entry and prefills
 * fields from the bundle. Checkbox i in each layout stands for entry i of its list, which is how
 * done() maps checked boxes back to ids. done() packs the current choices into a new bundle
 * returned as the activity result; clear() empties every field and checkbox but keeps the screen
 * open.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.cymetec.android.R;
import com.cymetec.android.database.ExpenseDb;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Location;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterExpenseActivity extends BaseActivity
		implements View.OnClickListener {

	/**
	 * Keys of the entries inside the filter bundle, used both when reading the incoming filter and
	 * when building the result in done(): types and locations are string id lists, dates are
	 * strings, odometer values are ints and costs are doubles.
	 */
	public static final String EXTRA_TYPE = "extra.type";
	public static final String EXTRA_LOCATION = "extra.location";
	public static final String EXTRA_DATE_START = "extra.date.start";
	public static final String EXTRA_DATE_END = "extra.date.end";
	public static final String EXTRA_COST_MIN = "extra.cost.min";
	public static final String EXTRA_COST_MAX = "extra.cost.max";
	public static final String EXTRA_ODOMETER_START = "extra.odometer.start";
	public static final String EXTRA_ODOMETER_END = "extra.odometer.end";

	private MasterDb mMasterDb;
	private ExpenseDb mExpenseDb;

	/**
	 * Dates are built by the picker callbacks as year-month-day, or come from the incoming bundle;
	 * done() treats an empty string as no bound.
	 */
	private String mStartDate = "", mEndDate = "";
	private DatePickerDialog mStartDatePd, mEndDatePd;
	private Bundle mFilterExtras;
	/**
	 * Read from the intent in onCreate and passed back unchanged in the result intent by done().
	 */
	private int mVehicleIdx = 0;

	/**
	 * List order matters: setupTypeList and setupLocationList add checkboxes in this order, and
	 * getSelectedTypes and getSelectedWorkshop read them back by the same index.
	 */
	private ArrayList<ExpenseType> mTypeList;
	private ArrayList<Location> mLocationList;

	private EditText mStartDateEt, mEndDateEt, mStartOdoEt, mEndOdoEt,
			mMinCostEt, mMaxCostEt;

	private TextView mHeaderTypeTv, mLocationTv, mHeaderDateTv,
			mHeaderOdometerTv, mHeaderCostTv;
	private LinearLayout mTypesLayout, mLocationLayout, mDateLayout,
			mOdometerLayout, mCostLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_expense);
		setupSubActivity(getString(R.string.text_filter_expense));
		enableDatabase();

		Bundle extras = validateIntentExtra(savedInstanceState);
		// The filter bundle may be absent; mFilterExtras then stays null, and updateContentValue,
		// typeSelected and workshopSelected all treat that as no active filter.
		mFilterExtras = extras.getBundle(Util.getIntentName("extra.filter"));
		mVehicleIdx = extras.getInt(Util.getIntentName("vehicle.idx"));
		String vId = extras.getString(Util.getIntentName("vehicle.id"));
		mMasterDb = new MasterDb(getDatabase());
		mExpenseDb = new ExpenseDb(getDatabase());

		// Only types already used by this vehicle id are offered, so the checkbox list can be
		// empty.
		mTypeList = mExpenseDb.getUsedExpenseTypeList(vId);
		// "4" is the expense place location category
		mLocationList = mExpenseDb.getLocationList(vId, "4");
		updateContentView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both helpers are handed the database from getDatabase() again each time the screen comes
		// back to the foreground.
		mMasterDb.reload(getDatabase());
		mExpenseDb.reload(getDatabase());
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Filter entries are copied flat into outState, not nested under the filter key.
		if (mFilterExtras != null) {
			outState.putAll(mFilterExtras);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done_clear, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			done();
		}
		else if (item.getItemId() == R.id.action_clear) {
			clear();
		}
		// Done and clear are handled here, and the item is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_header_type :
				handleTypesClick();
				break;
			case R.id.tv_header_location :
				handleLocationClick();
				break;
			case R.id.tv_header_date :
				handleDateClick();
				break;
			case R.id.tv_header_cost :
				handleCostClick();
				break;
			case R.id.tv_header_odometer :
				handleOdometerClick();
				break;
			case R.id.view_start_date :
				// The picker dialogs are created in updateContentView, which runs in onCreate
				// before any click can arrive.
				mStartDatePd.show(getFragmentManager(), "sdate");
				break;
			case R.id.view_end_date :
				mEndDatePd.show(getFragmentManager(), "edate");
				break;
		}
	}

	/**
	 * Views must be found before checkboxes are added to the type and location layouts, and
	 * prefilling from the bundle runs last so it can overwrite the default collapsed state.
	 */
	private void updateContentView() {
		mHeaderTypeTv = (TextView) findViewById(R.id.tv_header_type);
		mLocationTv = (TextView) findViewById(R.id.tv_header_location);
		mHeaderDateTv = (TextView) findViewById(R.id.tv_header_date);
		mHeaderOdometerTv = (TextView) findViewById(R.id.tv_header_odometer);
		mHeaderCostTv = (TextView) findViewById(R.id.tv_header_cost);

		mTypesLayout = (LinearLayout) findViewById(R.id.layout_types);
		mLocationLayout = (LinearLayout) findViewById(R.id.layout_location);
		mDateLayout = (LinearLayout) findViewById(R.id.layout_date);
		mOdometerLayout = (LinearLayout) findViewById(R.id.layout_odometer);
		mCostLayout = (LinearLayout) findViewById(R.id.layout_cost);

		mStartDateEt = (EditText) findViewById(R.id.et_start_date);
		mEndDateEt = (EditText) findViewById(R.id.et_end_date);
		mStartOdoEt = (EditText) findViewById(R.id.et_start_odometer);
		mEndOdoEt = (EditText) findViewById(R.id.et_end_odometer);
		mMinCostEt = (EditText) findViewById(R.id.et_min_cost);
		mMaxCostEt = (EditText) findViewById(R.id.et_max_cost);
		View startDateView = findViewById(R.id.view_start_date);
		View endDateView = findViewById(R.id.view_end_date);

		mHeaderTypeTv.setOnClickListener(this);
		mLocationTv.setOnClickListener(this);
		mHeaderDateTv.setOnClickListener(this);
		mHeaderOdometerTv.setOnClickListener(this);
		mHeaderCostTv.setOnClickListener(this);
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		// Date, odometer and cost sections start collapsed; updateContentValue reopens any of them
		// whose filter value is set.
		mDateLayout.setVisibility(View.GONE);
		mOdometerLayout.setVisibility(View.GONE);
		mCostLayout.setVisibility(View.GONE);
		// TYPE_NULL keeps the keyboard from editing the date fields, so their text only changes
		// through the picker callbacks.
		mStartDateEt.setInputType(InputType.TYPE_NULL);
		mEndDateEt.setInputType(InputType.TYPE_NULL);
		mStartOdoEt.addTextChangedListener(new NumberTextWatcher(mStartOdoEt));
		mEndOdoEt.addTextChangedListener(new NumberTextWatcher(mEndOdoEt));
		mMinCostEt.addTextChangedListener(new NumberTextWatcher(mMinCostEt));
		mMaxCostEt.addTextChangedListener(new NumberTextWatcher(mMaxCostEt));
		setupTypeList();
		setupLocationList();
		createStartDatePickerDialog();
		createEndDatePickerDialog();

		updateContentValue();
	}

	private void updateContentValue() {
		if (mFilterExtras == null) {
			return;
		}
		// These overwrite the empty defaults, so a missing key leaves the field null rather than
		// empty.
		mStartDate = mFilterExtras.getString(EXTRA_DATE_START);
		mEndDate = mFilterExtras.getString(EXTRA_DATE_END);
		if (mStartDate != null && !mStartDate.equals("")) {
			String time = DateUtil.formatIndonesiaDate(mStartDate);
			mStartDateEt.setText(time);
			mDateLayout.setVisibility(View.VISIBLE);
		}

		if (mEndDate != null && !mEndDate.equals("")) {
			String time = DateUtil.formatIndonesiaDate(mEndDate);
			mEndDateEt.setText(time);
			mDateLayout.setVisibility(View.VISIBLE);
		}

		// Missing int and double keys read as 0, so 0 stands for no bound; the section opens when
		// either end is nonzero and both fields are filled, so start 0 and end 5000 show "0" and
		// "5000".
		int odoStart = mFilterExtras.getInt(EXTRA_ODOMETER_START);
		int odoEnd = mFilterExtras.getInt(EXTRA_ODOMETER_END);
		if (odoStart != 0 || odoEnd != 0) {
			mOdometerLayout.setVisibility(View.VISIBLE);
			mStartOdoEt.setText(String.valueOf(odoStart));
			mEndOdoEt.setText(String.valueOf(odoEnd));
		}

		double min = mFilterExtras.getDouble(EXTRA_COST_MIN);
		double max = mFilterExtras.getDouble(EXTRA_COST_MAX);
		if (min != 0 || max != 0) {
			mCostLayout.setVisibility(View.VISIBLE);
			// Costs are shown cut down to whole numbers, so a stored 1500.75 appears as "1500".
			mMinCostEt.setText(String.valueOf((int) min));
			mMaxCostEt.setText(String.valueOf((int) max));
		}
	}

	/**
	 * Returns true only when the filter bundle holds a non-empty type list that contains this id.
	 */
	private boolean typeSelected(String id) {
		if (mFilterExtras == null) {
			return false;
		}
		ArrayList<String> types = mFilterExtras.getStringArrayList(EXTRA_TYPE);

		if (types == null || types.size() <= 0) {
			return false;
		}
		if (types.contains(id)) {
			return true;
		}
		return false;
	}

	/**
	 * Same check as typeSelected, against the location id list.
	 */
	private boolean workshopSelected(String id) {
		if (mFilterExtras == null) {
			return false;
		}
		ArrayList<String> locations = mFilterExtras
				.getStringArrayList(EXTRA_LOCATION);

		if (locations == null || locations.size() <= 0) {
			return false;
		}
		if (locations.contains(id)) {
			return true;
		}
		return false;
	}

	private void setupTypeList() {
		int size = mTypeList.size();
		for (int i = 0; i < size; i++) {
			// Checkboxes are created in code, one per type, and start checked when the incoming
			// filter already names that type id.
			AppCompatCheckBox item = new AppCompatCheckBox(this);
			item.setText(mTypeList.get(i).name);
			item.setChecked(typeSelected(mTypeList.get(i).id));
			mTypesLayout.addView(item);
		}
	}

	private void setupLocationList() {
		int size = mLocationList.size();
		for (int i = 0; i < size; i++) {
			AppCompatCheckBox item = new AppCompatCheckBox(this);
			item.setText(mLocationList.get(i).name);
			item.setChecked(workshopSelected(mLocationList.get(i).id));
			mLocationLayout.addView(item);
		}
	}

	/**
	 * Toggles the section: an expanded section collapses with a right-pointing arrow, a collapsed
	 * one expands with a down arrow; the other header handlers below follow the same pattern.
	 */
	private void handleTypesClick() {
		if (mTypesLayout.getVisibility() == View.VISIBLE) {
			mHeaderTypeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_right_black, 0);
			mTypesLayout.setVisibility(View.GONE);
		} else {
			mHeaderTypeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_down_black, 0);
			mTypesLayout.setVisibility(View.VISIBLE);
		}
	}

	private void handleLocationClick() {
		if (mLocationLayout.getVisibility() == View.VISIBLE) {
			mLocationTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_right_black, 0);
			mLocationLayout.setVisibility(View.GONE);
		} else {
			mLocationTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_down_black, 0);
			mLocationLayout.setVisibility(View.VISIBLE);
		}
	}

	private void handleDateClick() {
		if (mDateLayout.getVisibility() == View.VISIBLE) {
			mHeaderDateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_right_black, 0);
			mDateLayout.setVisibility(View.GONE);
		} else {
			mHeaderDateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_down_black, 0);
			mDateLayout.setVisibility(View.VISIBLE);
		}
	}

	private void handleOdometerClick() {
		if (mOdometerLayout.getVisibility() == View.VISIBLE) {
			mHeaderOdometerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_right_black, 0);
			mOdometerLayout.setVisibility(View.GONE);
		} else {
			mHeaderOdometerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_down_black, 0);
			mOdometerLayout.setVisibility(View.VISIBLE);
		}
	}
	private void handleCostClick() {
		if (mCostLayout.getVisibility() == View.VISIBLE) {
			mHeaderCostTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_right_black, 0);
			mCostLayout.setVisibility(View.GONE);
		} else {
			mHeaderCostTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_drop_down_black, 0);
			mCostLayout.setVisibility(View.VISIBLE);
		}
	}

	private void createStartDatePickerDialog() {
		// The picker opens on the current date.
		Calendar calendar = Calendar.getInstance();
		mStartDatePd = DatePickerDialog.newInstance(
				(view, year, monthOfYear, dayOfMonth) -> {
					// monthOfYear is zero-based, so a picked value of 2 becomes month 3 here;
					// mStartDate is then built as year, month and day joined by dashes with month
					// and day passed through StringUtil.pad, while the field shows day, month name
					// and year.
					int month = monthOfYear + 1;
					String monthName = DateUtil.getMonth(month);
					String date = StringUtil.pad(dayOfMonth) + " "
							+ monthName + " " + year;
					mStartDate = year + "-" + StringUtil.pad(month) + "-"
							+ StringUtil.pad(dayOfMonth);
					mStartDateEt.setText(date);
				},
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE));
	}

	private void createEndDatePickerDialog() {
		Calendar calendar = Calendar.getInstance();
		// Same as the start picker, but writes mEndDate and the end date field.
		mEndDatePd = DatePickerDialog.newInstance(
				(view, year, monthOfYear, dayOfMonth) -> {
					int month = monthOfYear + 1;
					String monthName = DateUtil.getMonth(month);
					String date = StringUtil.pad(dayOfMonth) + " "
							+ monthName + " " + year;
					mEndDate = year + "-" + StringUtil.pad(month) + "-"
							+ StringUtil.pad(dayOfMonth);
					mEndDateEt.setText(date);
				},
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE));
	}

	/**
	 * Child i of the layout is matched to mTypeList entry i, which holds because setupTypeList
	 * added exactly one checkbox per entry in list order.
	 */
	private ArrayList<String> getSelectedTypes() {
		ArrayList<String> types = new ArrayList<>();
		int size = mTypesLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			AppCompatCheckBox item = (AppCompatCheckBox) mTypesLayout
					.getChildAt(i);
			if (item.isChecked()) {
				types.add(mTypeList.get(i).id);
			}
		}
		return types;
	}

	private ArrayList<String> getSelectedWorkshop() {
		ArrayList<String> locations = new ArrayList<>();
		int size = mLocationLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			AppCompatCheckBox item = (AppCompatCheckBox) mLocationLayout
					.getChildAt(i);
			if (item.isChecked()) {
				locations.add(mLocationList.get(i).id);
			}
		}
		return locations;
	}

	/**
	 * Only unchecks boxes; the incoming filter bundle is left as it was.
	 */
	private void resetSelectedTypes() {
		int size = mTypesLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			AppCompatCheckBox item = (AppCompatCheckBox) mTypesLayout
					.getChildAt(i);
			item.setChecked(false);
		}
	}

	private void resetSelectedWorkshop() {
		int size = mLocationLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			AppCompatCheckBox item = (AppCompatCheckBox) mLocationLayout
					.getChildAt(i);
			item.setChecked(false);
		}
	}

	private void done() {
		// Hides the keyboard using the last cost field before the screen closes.
		hideKeyboard(mMaxCostEt);

		Bundle bundle = new Bundle();
		bundle.putStringArrayList(EXTRA_TYPE, getSelectedTypes());
		bundle.putStringArrayList(EXTRA_LOCATION, getSelectedWorkshop());

		// split(" ")[0] keeps only the part before the first space, so a stored value that already
		// carries a time is reduced to its date; start then gets 00:00:00 and end 23:59:59 so the
		// range covers both whole days, while an empty value stays empty.
		String startDate = mStartDate.equals("") ? "" : mStartDate.split(" ")[0] + " 00:00:00";
		String endDate = mEndDate.equals("") ? "" : mEndDate.split(" ")[0] + " 23:59:59";
		bundle.putString(EXTRA_DATE_START, startDate);
		bundle.putString(EXTRA_DATE_END, endDate);

		// Field text is turned into numbers by StringUtil.getInt and StringUtil.getDouble before
		// storing.
		bundle.putInt(EXTRA_ODOMETER_START,
				StringUtil.getInt(mStartOdoEt.getText().toString()));
		bundle.putInt(EXTRA_ODOMETER_END,
				StringUtil.getInt(mEndOdoEt.getText().toString()));

		bundle.putDouble(EXTRA_COST_MIN,
				StringUtil.getDouble(mMinCostEt.getText().toString()));
		bundle.putDouble(EXTRA_COST_MAX,
				StringUtil.getDouble(mMaxCostEt.getText().toString()));

		Intent intent = new Intent();
		// The result uses the same intent key that onCreate reads, so this bundle can be sent
		// straight back in as the next incoming filter.
		intent.putExtra(Util.getIntentName("extra.filter"), bundle);
		intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleIdx);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void clear() {
		// Resets in-memory dates as well as the visible fields, so a following done() writes empty
		// date bounds.
		mStartDate = "";
		mEndDate = "";
		mStartDateEt.setText("");
		mEndDateEt.setText("");
		mStartOdoEt.setText("");
		mEndOdoEt.setText("");
		mMinCostEt.setText("");
		mMaxCostEt.setText("");
		resetSelectedTypes();
		resetSelectedWorkshop();
	}
}
