/*
 * Lets the user build a filter for one vehicle's fuel records and hands it back to the caller as a
 * result. onCreate reads the previous filter bundle, vehicle index and vehicle id, then loads that
 * vehicle's fuel types and stations. updateContentView builds one checkbox per fuel type and per
 * station, wires the collapsible section headers and the date pickers, then fills the controls
 * from the previous filter. The date pickers write storage-form dates into mStartDate and
 * mEndDate, which done() reads back. done() gathers every control into a new bundle under the
 * EXTRA_ keys and finishes; clear() only resets the controls.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import com.cymetec.android.R;
import com.cymetec.android.database.FuelDb;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.Location;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity for showing advance fuel lookup.
 */
public class FilterFuelActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Keys inside the filter bundle: updateContentValue reads them from the incoming filter and
     * done() writes them to the outgoing one, so both sides must use the same key and value type.
     */
    public static final String EXTRA_FUEL = "extra.fuel";
    public static final String EXTRA_STATION = "extra.station";
    public static final String EXTRA_FULL = "extra.full";
    public static final String EXTRA_DATE_START = "extra.date.start";
    public static final String EXTRA_DATE_END = "extra.date.end";
    public static final String EXTRA_ODOMETER_START = "extra.odometer.start";
    public static final String EXTRA_ODOMETER_END = "extra.odometer.end";
    public static final String EXTRA_COST_MIN = "extra.cost.min";
    public static final String EXTRA_COST_MAX = "extra.cost.max";
    private TextView mHeaderFuelTv;
    private TextView mHeaderStationTv;
    private TextView mHeaderFullTv;
    private TextView mHeaderDateTv;
    private TextView mHeaderOdometerTv;
    private TextView mHeaderCostTv;
    private LinearLayout mFuelLayout;
    private LinearLayout mStationLayout;
    private RelativeLayout mFullLayout;
    private LinearLayout mDateLayout;
    private LinearLayout mOdometerLayout;
    private LinearLayout mCostLayout;
    private EditText mStartDateEt;
    private EditText mEndDateEt;
    private EditText mStartOdoEt;
    private EditText mEndOdoEt;
    private EditText mMinCostEt;
    private EditText mMaxCostEt;
    private SwitchCompat mFullSw;
    private DatePickerDialog mStartDatePd;
    private DatePickerDialog mEndDatePd;
    /**
     * Storage-form date text with no time yet, set by the date picker callbacks or restored from
     * the previous filter. An empty string means no bound; done() and clear() both depend on that.
     */
    private String mStartDate = "";
    private String mEndDate = "";
    /**
     * Filter from the previous run; null when none was passed, in which case nothing is
     * preselected and updateContentValue returns at once.
     */
    private Bundle mFilterExtras;
    private MasterDb mMasterDb;
    private FuelDb mFuelDb;
    /**
     * Index i here corresponds to the i-th checkbox in mFuelLayout. getSelectedFuel maps checked
     * boxes back to ids by that position, so the list must not change after setupFuelList runs.
     */
    private ArrayList<Fuel> mFuelList;
    private ArrayList<Location> mLocationList;
    /**
     * Not used on this screen; done() returns it unchanged so the caller can tell which vehicle
     * the filter applies to.
     */
    private int mVehicleIdx = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_fuel);
        setupSubActivity(getString(R.string.text_filter_fuel));
        enableDatabase();
        // The returned bundle supplies the previous filter, the vehicle index and the vehicle id.
        // Both lists must be loaded before updateContentView, because setupFuelList and
        // setupStationList read them.
        Bundle savedData = validateIntentExtra(savedInstanceState);
        mFilterExtras = savedData.getBundle(Util.getIntentName("extra.filter"));
        mVehicleIdx = savedData.getInt(Util.getIntentName("vehicle.idx"));
        String vehicleId = savedData.getString(Util.getIntentName("vehicle.id"));
        mMasterDb = new MasterDb(getDatabase());
        mFuelDb = new FuelDb(getDatabase());
        mFuelList = mFuelDb.getFuelList(vehicleId);
        mLocationList = mFuelDb.getLocationList(vehicleId, "1");
        updateContentView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume hands both database wrappers the handle getDatabase returns at that moment.
        mMasterDb.reload(getDatabase());
        mFuelDb.reload(getDatabase());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the extras the activity was launched with are saved, so after recreation the screen
        // starts again from the launch filter and drops edits in progress.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done_clear, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // done() calls finish(), but control still reaches the super call below.
        if (item.getItemId() == R.id.action_done) {
            done();
        }
        else if (item.getItemId() == R.id.action_clear) {
            clear();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Header taps expand or collapse their sections. The two date overlay views open the
        // pickers, since the date fields themselves take no typed input.
        switch (v.getId()) {
            case R.id.tv_header_fuel:
                handleFuelClick();
                break;
            case R.id.tv_header_station:
                handleStationClick();
                break;
            case R.id.tv_header_full_tank:
                handleFullClick();
                break;
            case R.id.tv_header_date:
                handleDateClick();
                break;
            case R.id.tv_header_odometer:
                handleOdometerClick();
                break;
            case R.id.tv_header_cost:
                handleCostClick();
                break;
            case R.id.view_start_date:
                mStartDatePd.show(getFragmentManager(), "sdate");
                break;
            case R.id.view_end_date:
                mEndDatePd.show(getFragmentManager(), "edate");
                break;
        }
    }

    private void updateContentView() {
        mHeaderFuelTv = (TextView)findViewById(R.id.tv_header_fuel);
        mHeaderStationTv = (TextView)findViewById(R.id.tv_header_station);
        mHeaderFullTv = (TextView)findViewById(R.id.tv_header_full_tank);
        mHeaderDateTv = (TextView)findViewById(R.id.tv_header_date);
        mHeaderOdometerTv = (TextView)findViewById(R.id.tv_header_odometer);
        mHeaderCostTv = (TextView)findViewById(R.id.tv_header_cost);
        mFuelLayout = (LinearLayout)findViewById(R.id.layout_fuel);
        mStationLayout = (LinearLayout)findViewById(R.id.layout_station);
        mFullLayout = (RelativeLayout)findViewById(R.id.layout_full_tank);
        mDateLayout = (LinearLayout)findViewById(R.id.layout_date);
        mOdometerLayout = (LinearLayout)findViewById(R.id.layout_odometer);
        mCostLayout = (LinearLayout)findViewById(R.id.layout_cost);
        mStartDateEt = (EditText)findViewById(R.id.et_start_date);
        mEndDateEt = (EditText)findViewById(R.id.et_end_date);
        mStartOdoEt = (EditText)findViewById(R.id.et_start_odometer);
        mEndOdoEt = (EditText)findViewById(R.id.et_end_odometer);
        mMinCostEt = (EditText)findViewById(R.id.et_min_cost);
        mMaxCostEt = (EditText)findViewById(R.id.et_max_cost);
        mFullSw = (SwitchCompat)findViewById(R.id.sv_full);
        View viewStartDate = findViewById(R.id.view_start_date);
        View viewEndDate = findViewById(R.id.view_end_date);
        mHeaderFuelTv.setOnClickListener(this);
        mHeaderStationTv.setOnClickListener(this);
        mHeaderFullTv.setOnClickListener(this);
        mHeaderDateTv.setOnClickListener(this);
        mHeaderOdometerTv.setOnClickListener(this);
        mHeaderCostTv.setOnClickListener(this);
        viewStartDate.setOnClickListener(this);
        viewEndDate.setOnClickListener(this);
        // Date, odometer and cost start collapsed. updateContentValue reopens any of them that has
        // a stored value.
        mDateLayout.setVisibility(View.GONE);
        mOdometerLayout.setVisibility(View.GONE);
        mCostLayout.setVisibility(View.GONE);
        // TYPE_NULL keeps the soft keyboard away, so these fields change only through the pickers,
        // a restored filter or clear().
        mStartDateEt.setInputType(InputType.TYPE_NULL);
        mEndDateEt.setInputType(InputType.TYPE_NULL);
        mStartOdoEt.addTextChangedListener(new NumberTextWatcher(mStartOdoEt));
        mEndOdoEt.addTextChangedListener(new NumberTextWatcher(mEndOdoEt));
        mMinCostEt.addTextChangedListener(new NumberTextWatcher(mMinCostEt));
        mMaxCostEt.addTextChangedListener(new NumberTextWatcher(mMaxCostEt));
        // The checkboxes and pickers must exist before updateContentValue runs; done() and clear()
        // also assume the pickers and checkboxes are in place.
        setupFuelList();
        setupStationList();
        createStartDatePickerDialog();
        createEndDatePickerDialog();
        updateContentValue();
    }

    /**
     * Copies the previous filter into the controls and opens each section that holds a value. A
     * missing EXTRA_FULL key reads as false, so the switch is then off.
     */
    private void updateContentValue() {
        if (mFilterExtras == null) {
            return;
        }
        boolean full = mFilterExtras.getBoolean(EXTRA_FULL);
        mFullSw.setChecked(full);
        // These keys may be absent from the bundle, in which case the dates stay empty.
        mStartDate = mFilterExtras.getString(EXTRA_DATE_START, "");
        mEndDate = mFilterExtras.getString(EXTRA_DATE_END, "");
        if (mStartDate != null && !mStartDate.equals("")) {
            // The stored form is kept in mStartDate, and only the field shows the DateUtil display
            // form.
            mStartDateEt.setText(DateUtil.formatIndonesiaDate(mStartDate));
            mDateLayout.setVisibility(View.VISIBLE);
        }
        if (mEndDate != null && !mEndDate.equals("")) {
            mEndDateEt.setText(DateUtil.formatIndonesiaDate(mEndDate));
            mDateLayout.setVisibility(View.VISIBLE);
        }
        int startOdometer = mFilterExtras.getInt(EXTRA_ODOMETER_START);
        int endOdometer = mFilterExtras.getInt(EXTRA_ODOMETER_END);
        // Zero counts as "no bound". For example, start 0 and end 5000 still open the section and
        // show "0" and "5000".
        if (startOdometer != 0 || endOdometer != 0) {
            mOdometerLayout.setVisibility(View.VISIBLE);
            mStartOdoEt.setText(String.valueOf(startOdometer));
            mEndOdoEt.setText(String.valueOf(endOdometer));
        }
        // A missing key reads as 0.0. Costs are truncated for display, so 12500.75 appears as
        // "12500"; done() then reads back 12500.0.
        double startCost = mFilterExtras.getDouble(EXTRA_COST_MIN);
        double endCost = mFilterExtras.getDouble(EXTRA_COST_MAX);
        if (startCost != 0 || endCost != 0) {
            mCostLayout.setVisibility(View.VISIBLE);
            mMinCostEt.setText(String.valueOf((int)startCost));
            mMaxCostEt.setText(String.valueOf((int)endCost));
        }
    }

    /**
     * True only if a previous filter exists and its fuel id list contains this id. A missing or
     * empty list means no box starts checked.
     */
    private boolean fuelSelected(String fuelId) {
        if (mFilterExtras == null) {
            return false;
        }
        ArrayList<String> selectedFuel = mFilterExtras.getStringArrayList(EXTRA_FUEL);
        if (selectedFuel == null || selectedFuel.size() <= 0 || ! selectedFuel.contains(fuelId)) {
            return false;
        }
        return true;
    }

    /**
     * Same rule as fuelSelected, applied to the station id list.
     */
    private boolean stationSelected(String stationId) {
        if (mFilterExtras == null) {
            return false;
        }
        ArrayList<String> selectedStation = mFilterExtras.getStringArrayList(EXTRA_STATION);
        if (selectedStation == null || selectedStation.size() <= 0 || ! selectedStation.contains(stationId)) {
            return false;
        }
        return true;
    }

    /**
     * One checkbox per fuel, in list order. getSelectedFuel casts every child of mFuelLayout to a
     * checkbox and maps child i to mFuelList index i, so this layout must hold only these boxes.
     */
    private void setupFuelList() {
        int count = mFuelList.size();
        for (int index = 0; index < count; index++) {
            AppCompatCheckBox cb = new AppCompatCheckBox(this);
            cb.setText(mFuelList.get(index).name);
            cb.setChecked(fuelSelected(mFuelList.get(index).id));
            mFuelLayout.addView(cb);
        }
    }

    /**
     * Same structure as setupFuelList; getSelectedStation depends on mStationLayout holding only
     * these boxes, in mLocationList order.
     */
    private void setupStationList() {
        int count = mLocationList.size();
        for (int index = 0; index < count; index++) {
            AppCompatCheckBox cb = new AppCompatCheckBox(this);
            cb.setText(mLocationList.get(index).name);
            cb.setChecked(stationSelected(mLocationList.get(index).id));
            mStationLayout.addView(cb);
        }
    }

    /**
     * Toggles the section. The header's end drawable points right when the section is collapsed
     * and down when it is open. The five handlers below follow the same pattern.
     */
    private void handleFuelClick() {
        if (mFuelLayout.getVisibility() == View.VISIBLE) {
            mHeaderFuelTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mFuelLayout.setVisibility(View.GONE);
        }
        else {
            mHeaderFuelTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mFuelLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same toggle for the station list.
     */
    private void handleStationClick() {
        if (mStationLayout.getVisibility() == View.VISIBLE) {
            mHeaderStationTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mStationLayout.setVisibility(View.GONE);
        }
        else {
            mHeaderStationTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mStationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same toggle for the full-tank switch row.
     */
    private void handleFullClick() {
        if (mFullLayout.getVisibility() == View.VISIBLE) {
            mHeaderFullTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mFullLayout.setVisibility(View.GONE);
        }
        else {
            mHeaderFullTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mFullLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same toggle for the date range fields.
     */
    private void handleDateClick() {
        if (mDateLayout.getVisibility() == View.VISIBLE) {
            mHeaderDateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mDateLayout.setVisibility(View.GONE);
        }
        else {
            mHeaderDateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mDateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same toggle for the odometer range fields.
     */
    private void handleOdometerClick() {
        if (mOdometerLayout.getVisibility() == View.VISIBLE) {
            mHeaderOdometerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mOdometerLayout.setVisibility(View.GONE);
        }
        else {
            mHeaderOdometerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mOdometerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same toggle for the cost range fields.
     */
    private void handleCostClick() {
        if (mCostLayout.getVisibility() == View.VISIBLE) {
            mHeaderCostTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mCostLayout.setVisibility(View.GONE);
        }
        else {
            mHeaderCostTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mCostLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The picker opens on today's date. Its callback stores the year, padded month number and
     * padded day joined by hyphens, and shows the padded day, month name and year.
     */
    private void createStartDatePickerDialog() {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        mStartDatePd = DatePickerDialog.newInstance((dialog, year1, monthOfYear, dayOfMonth) -> {
            // The picker's month is zero-based. For example, monthOfYear 2 becomes month number 3,
            // used both for the stored text and for the DateUtil.getMonth lookup.
            int monthNo = monthOfYear + 1;
            String monthName = DateUtil.getMonth(monthNo);
            String displayDate = StringUtil.pad(dayOfMonth) + " " + monthName + " " + year1;
            mStartDate = year1 + "-" + StringUtil.pad(monthNo) + "-" + StringUtil.pad(dayOfMonth);
            mStartDateEt.setText(displayDate);
        }, year, month, day);
    }

    /**
     * Same as the start picker, but it writes mEndDate and mEndDateEt.
     */
    private void createEndDatePickerDialog() {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        mEndDatePd = DatePickerDialog.newInstance((dialog, year1, monthOfYear, dayOfMonth) -> {
            int monthNo = monthOfYear + 1;
            String monthName = DateUtil.getMonth(monthNo);
            String displayDate = StringUtil.pad(dayOfMonth) + " " + monthName + " " + year1;
            mEndDate = year1 + "-" + StringUtil.pad(monthNo) + "-" + StringUtil.pad(dayOfMonth);
            mEndDateEt.setText(displayDate);
        }, year, month, day);
    }

    /**
     * Walks the checkboxes by position and returns the ids of checked fuels in list order. If
     * nothing is checked, it returns an empty list, not null.
     */
    private ArrayList<String> getSelectedFuel() {
        ArrayList<String> fuelIds = new ArrayList<>();
        int count = mFuelLayout.getChildCount();
        for (int index = 0; index < count; index++) {
            AppCompatCheckBox cb = (AppCompatCheckBox)mFuelLayout.getChildAt(index);
            if (cb.isChecked()) {
                Fuel fuel = mFuelList.get(index);
                fuelIds.add(fuel.id);
            }
        }
        return fuelIds;
    }

    /**
     * Same positional mapping as getSelectedFuel, over mStationLayout and mLocationList.
     */
    private ArrayList<String> getSelectedStation() {
        ArrayList<String> stationIds = new ArrayList<String>();
        int count = mStationLayout.getChildCount();
        for (int index = 0; index < count; index++) {
            AppCompatCheckBox cb = (AppCompatCheckBox)mStationLayout.getChildAt(index);
            if (cb.isChecked()) {
                Location location = mLocationList.get(index);
                stationIds.add(location.id);
            }
        }
        return stationIds;
    }

    /**
     * Unchecks every fuel box. The lists and boxes themselves stay in place.
     */
    private void resetSelectedFuel() {
        int count = mFuelLayout.getChildCount();
        for (int index = 0; index < count; index++) {
            AppCompatCheckBox cb = (AppCompatCheckBox)mFuelLayout.getChildAt(index);
            cb.setChecked(false);
        }
    }

    /**
     * Unchecks every station box.
     */
    private void resetSelectedStation() {
        int count = mStationLayout.getChildCount();
        for (int index = 0; index < count; index++) {
            AppCompatCheckBox cb = (AppCompatCheckBox)mStationLayout.getChildAt(index);
            cb.setChecked(false);
        }
    }

    /**
     * Builds a new filter from the current controls and returns it with RESULT_OK, so any key the
     * caller reads is always present.
     */
    private void done() {
        // Hides the soft keyboard before the activity finishes.
        hideKeyboard(mMaxCostEt);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(EXTRA_FUEL, getSelectedFuel());
        bundle.putStringArrayList(EXTRA_STATION, getSelectedStation());
        bundle.putBoolean(EXTRA_FULL, mFullSw.isChecked());
        // split(" ")[0] drops any time part, including one restored from a previous filter, before
        // the day bounds are added. The start then covers the day from 00:00:00 and the end
        // through 23:59:59, so both days are inclusive. An empty date stays empty.
        bundle.putString(EXTRA_DATE_START, mStartDate.equals("") ? "" : mStartDate.split(" ")[0] + " 00:00:00");
        bundle.putString(EXTRA_DATE_END, mEndDate.equals("") ? "" : mEndDate.split(" ")[0] + " 23:59:59");
        // Field text is parsed by StringUtil. updateContentValue treats a zero result as an unset
        // bound.
        bundle.putInt(EXTRA_ODOMETER_START, StringUtil.getInt(mStartOdoEt.getText().toString()));
        bundle.putInt(EXTRA_ODOMETER_END, StringUtil.getInt(mEndOdoEt.getText().toString()));
        bundle.putDouble(EXTRA_COST_MIN, StringUtil.getDouble(mMinCostEt.getText().toString()));
        bundle.putDouble(EXTRA_COST_MAX, StringUtil.getDouble(mMaxCostEt.getText().toString()));
        final Intent intent = new Intent();
        // Uses the same intent names onCreate reads, so the caller can pass this filter straight
        // back in next time.
        intent.putExtra(Util.getIntentName("extra.filter"), bundle);
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleIdx);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Empties every control and both stored dates, but leaves section visibility and mFilterExtras
     * as they are. Nothing is returned until done() runs, which then writes empty dates, zero
     * ranges and empty id lists.
     */
    private void clear() {
        mStartDate = mEndDate = "";
        mStartDateEt.setText("");
        mEndDateEt.setText("");
        mStartOdoEt.setText("");
        mEndOdoEt.setText("");
        mMinCostEt.setText("");
        mMaxCostEt.setText("");
        mFullSw.setChecked(false);
        resetSelectedFuel();
        resetSelectedStation();
    }

}
