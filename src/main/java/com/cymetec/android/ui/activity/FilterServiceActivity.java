/*
 * Shows a filter form for one vehicle's service records and hands the chosen criteria back to the
 * screen that started it. onCreate reads the previous filter bundle, the vehicle index and the
 * vehicle id from the extras, loads service types, actions and locations from ServiceDb, and then
 * updateContentView builds the widgets. updateContentView makes one checkbox per loaded entry,
 * wires the collapsible section headers and the two date pickers, and then refills every control
 * from the previous filter. The two date strings are kept in fields that the picker callbacks
 * write, while every other criterion is read straight from the widgets when the menu's done item
 * is tapped. done packs all criteria into a Bundle under the EXTRA_ keys and returns it with
 * RESULT_OK; clear only resets the widgets and leaves the screen open.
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
import com.cymetec.android.database.ServiceDb;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.ServiceAction;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterServiceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Keys of the filter Bundle that done writes and updateContentValue reads back, so both sides
     * must keep using the same constants.
     */
    public static final String EXTRA_TYPE = "extra.type";
    public static final String EXTRA_ACTION = "extra.action";
    public static final String EXTRA_WORKSHOP = "extra.workshop";
    public static final String EXTRA_PERFORMER_DIY = "extra.performer.diy";
    public static final String EXTRA_PERFORMER_WORKSHOP = "extra.performer.workshop";
    public static final String EXTRA_DATE_START = "extra.date.start";
    public static final String EXTRA_DATE_END = "extra.date.end";
    public static final String EXTRA_ODOMETER_START = "extra.odometer.start";
    public static final String EXTRA_ODOMETER_END = "extra.odometer.end";
    public static final String EXTRA_COST_MIN = "extra.cost.min";
    public static final String EXTRA_COST_MAX = "extra.cost.max";

    private TextView mHeaderTypeTv;
    private TextView mHeaderActionTv;
    private TextView mHeaderPerformerTv;
    private TextView mHeaderDateTv;
    private TextView mHeaderOdometerTv;
    private TextView mHeaderCostTv;

    private LinearLayout mTypesLayout;
    private LinearLayout mActionLayout;
    private LinearLayout mPerformerLayout;
    private LinearLayout mWorkshopLayout;
    private LinearLayout mDateLayout;
    private LinearLayout mOdometerLayout;
    private LinearLayout mCostLayout;

    private AppCompatCheckBox mDiyCb;
    private AppCompatCheckBox mWorkshopCb;

    private EditText mStartDateEt;
    private EditText mEndDateEt;

    private EditText mStartOdoEt;
    private EditText mEndOdoEt;

    private EditText mMinCostEt;
    private EditText mMaxCostEt;

    private DatePickerDialog mStartDatePd;
    private DatePickerDialog mEndDatePd;

    /**
     * Previous filter passed in by the caller, or null when there is none; the selection helpers
     * and updateContentValue then leave every control unchecked or empty.
     */
    private Bundle mFilterExtras;

    /**
     * Dates in year-month-day form, optionally followed by a time, as written by the picker
     * callbacks or copied from the previous filter; an empty string means no bound.
     */
    private String mStartDate = "";
    private String mEndDate = "";

    /**
     * These lists are indexed in step with the checkboxes built from them, so child i of a section
     * maps back to entry i here.
     */
    private ArrayList<ServiceType> mTypeList;
    private ArrayList<ServiceAction> mActionList;
    private ArrayList<Location> mLocationList;

    /**
     * Not used for filtering; it is only carried through so the result intent can return the same
     * index it received.
     */
    private int mVehicleIdx = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_service);
        setupSubActivity(getString(R.string.text_filter_service));
        enableDatabase();

        // The extras bundle holds the old filter under its own key, next to the vehicle index and
        // id.
        Bundle extras = validateIntentExtra(savedInstanceState);
        mFilterExtras = extras.getBundle(Util.getIntentName("extra.filter"));
        mVehicleIdx = extras.getInt(Util.getIntentName("vehicle.idx"));
        String vehicleId = extras.getString(Util.getIntentName("vehicle.id"));

        ServiceDb serviceDb = new ServiceDb(getDatabase());

        mTypeList = serviceDb.getUsedServiceTypeList(vehicleId);
        mLocationList = serviceDb.getLocationList(vehicleId, "2");
        mActionList = serviceDb.getServiceActionList(vehicleId);

        // The lists must be loaded before this call, because it builds the checkbox sections from
        // them.
        updateContentView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filter keys are copied, and they go straight into outState rather than under
        // the nested filter key.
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
        // Both branches fall through to the superclass, so the base class still sees every item,
        // including ones that are not handled here.
        if (item.getItemId() == R.id.action_done) {
            done();
        } else if (item.getItemId() == R.id.action_clear) {
            clear();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_type:
                handleTypesClick();
                break;
            case R.id.tv_header_action:
                handleActionClick();
                break;
            case R.id.tv_header_service_performer:
                handlePerformerClick();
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
            // The two date rows open the dialogs built once in updateContentView, which must run
            // before any of these clicks can arrive.
            case R.id.view_start_date:
                mStartDatePd.show(getFragmentManager(), "sdate");
                break;
            case R.id.view_end_date:
                mEndDatePd.show(getFragmentManager(), "edate");
                break;
        }
    }

    /**
     * Order matters here: views are looked up first, the listeners and checkbox lists are added
     * next, and updateContentValue runs last so the saved values override the defaults set above.
     */
    private void updateContentView() {
        mHeaderTypeTv = (TextView) findViewById(R.id.tv_header_type);
        mHeaderActionTv = (TextView) findViewById(R.id.tv_header_action);
        mHeaderPerformerTv = (TextView) findViewById(R.id.tv_header_service_performer);
        mHeaderDateTv = (TextView) findViewById(R.id.tv_header_date);
        mHeaderOdometerTv = (TextView) findViewById(R.id.tv_header_odometer);
        mHeaderCostTv = (TextView) findViewById(R.id.tv_header_cost);

        mTypesLayout = (LinearLayout) findViewById(R.id.layout_types);
        mActionLayout = (LinearLayout) findViewById(R.id.layout_action);
        mPerformerLayout = (LinearLayout) findViewById(R.id.layout_service_performer);
        mWorkshopLayout = (LinearLayout) findViewById(R.id.layout_workshop);
        mDateLayout = (LinearLayout) findViewById(R.id.layout_date);
        mOdometerLayout = (LinearLayout) findViewById(R.id.layout_odometer);
        mCostLayout = (LinearLayout) findViewById(R.id.layout_cost);

        mStartDateEt = (EditText) findViewById(R.id.et_start_date);
        mEndDateEt = (EditText) findViewById(R.id.et_end_date);

        mStartOdoEt = (EditText) findViewById(R.id.et_start_odometer);
        mEndOdoEt = (EditText) findViewById(R.id.et_end_odometer);

        mMinCostEt = (EditText) findViewById(R.id.et_min_cost);
        mMaxCostEt = (EditText) findViewById(R.id.et_max_cost);

        mDiyCb = (AppCompatCheckBox) findViewById(R.id.cb_diy);
        mWorkshopCb = (AppCompatCheckBox) findViewById(R.id.cb_workshop);

        View startDateBtn = findViewById(R.id.view_start_date);
        View endDateBtn = findViewById(R.id.view_end_date);

        mHeaderTypeTv.setOnClickListener(this);
        mHeaderActionTv.setOnClickListener(this);
        mHeaderPerformerTv.setOnClickListener(this);
        mHeaderDateTv.setOnClickListener(this);
        mHeaderOdometerTv.setOnClickListener(this);
        mHeaderCostTv.setOnClickListener(this);

        startDateBtn.setOnClickListener(this);
        endDateBtn.setOnClickListener(this);

        /* hides layout by default */
        mDateLayout.setVisibility(View.GONE);
        mOdometerLayout.setVisibility(View.GONE);
        mCostLayout.setVisibility(View.GONE);

        // With no input type the fields raise no keyboard, so their text only changes through the
        // picker callbacks or clear.
        mStartDateEt.setInputType(InputType.TYPE_NULL);
        mEndDateEt.setInputType(InputType.TYPE_NULL);

        // Each numeric field gets its own watcher bound to that field, so the watchers never share
        // state.
        mStartOdoEt.addTextChangedListener(new NumberTextWatcher(mStartOdoEt));
        mEndOdoEt.addTextChangedListener(new NumberTextWatcher(mEndOdoEt));
        mMinCostEt.addTextChangedListener(new NumberTextWatcher(mMinCostEt));
        mMaxCostEt.addTextChangedListener(new NumberTextWatcher(mMaxCostEt));

        // The workshop list is shown only while the workshop performer box is checked, so clear
        // and updateContentValue also hide or show it through setChecked.
        mWorkshopCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mWorkshopLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        setupTypeList();
        setupActionList();
        setupWorkshopList();

        createStartDatePickerDialog();
        createEndDatePickerDialog();

        updateContentValue();
    }

    private void updateContentValue() {
        if (mFilterExtras == null) {
            return;
        }

        // A missing key reads as false, so an old filter without performer flags leaves both boxes
        // unchecked.
        boolean diyChecked = mFilterExtras.getBoolean(EXTRA_PERFORMER_DIY);
        boolean workshopChecked = mFilterExtras.getBoolean(EXTRA_PERFORMER_WORKSHOP);

        // getString returns null when the key is absent, which is why the checks below test for
        // null as well as for the empty string.
        mStartDate = mFilterExtras.getString(EXTRA_DATE_START);
        mEndDate = mFilterExtras.getString(EXTRA_DATE_END);

        mDiyCb.setChecked(diyChecked);
        mWorkshopCb.setChecked(workshopChecked);

        if (workshopChecked) {
            mWorkshopLayout.setVisibility(View.VISIBLE);
        }

        if (mStartDate != null && !mStartDate.equals("")) {
            // The stored value is shown in display form, while mStartDate keeps the stored form
            // for done.
            mStartDateEt.setText(DateUtil.formatIndonesiaDate(mStartDate));
            mDateLayout.setVisibility(View.VISIBLE);
        }

        if (mEndDate != null && !mEndDate.equals("")) {
            mEndDateEt.setText(DateUtil.formatIndonesiaDate(mEndDate));
            mDateLayout.setVisibility(View.VISIBLE);
        }

        int odometerStart = mFilterExtras.getInt(EXTRA_ODOMETER_START);
        int odometerEnd = mFilterExtras.getInt(EXTRA_ODOMETER_END);

        // Zero counts as unset, so the section opens when either bound is non-zero; with a start
        // of 5000 and an end of 0, the end field shows "0".
        if (odometerStart != 0 || odometerEnd != 0) {
            mOdometerLayout.setVisibility(View.VISIBLE);
            mStartOdoEt.setText(String.valueOf(odometerStart));
            mEndOdoEt.setText(String.valueOf(odometerEnd));
        }

        double costMin = mFilterExtras.getDouble(EXTRA_COST_MIN);
        double costMax = mFilterExtras.getDouble(EXTRA_COST_MAX);

        if (costMin != 0 || costMax != 0) {
            mCostLayout.setVisibility(View.VISIBLE);
            // The cast drops any fraction, so a saved minimum of 1500.75 is shown as 1500, and
            // that truncated value is what done returns if the field is left alone.
            mMinCostEt.setText(String.valueOf((int) costMin));
            mMaxCostEt.setText(String.valueOf((int) costMax));
        }
    }

    /**
     * Returns true only when a previous filter exists and its type list contains the id; a missing
     * or empty list checks nothing.
     */
    private boolean typeSelected(String typeId) {
        if (mFilterExtras == null) {
            return false;
        }

        ArrayList<String> list = mFilterExtras.getStringArrayList(EXTRA_TYPE);

        return list != null && list.size() > 0 && list.contains(typeId);
    }

    /**
     * Same test as typeSelected, but applied to the saved workshop location ids.
     */
    private boolean workshopSelected(String locId) {
        if (mFilterExtras == null) {
            return false;
        }

        ArrayList<String> list = mFilterExtras.getStringArrayList(EXTRA_WORKSHOP);

        return list != null && list.size() > 0 && list.contains(locId);
    }

    /**
     * Adds one checkbox per type in list order, which getSelectedTypes depends on to map a checked
     * position back to an id.
     */
    private void setupTypeList() {
        int size = mTypeList.size();
        for (int i=0; i<size; i++) {
            AppCompatCheckBox cb = new AppCompatCheckBox(this);
            cb.setText(mTypeList.get(i).name);
            cb.setChecked(typeSelected(mTypeList.get(i).id));
            mTypesLayout.addView(cb);
        }
    }

    /**
     * Same test as typeSelected, but applied to the saved action ids.
     */
    private boolean actionSelected(String actionId) {
        if (mFilterExtras == null) {
            return false;
        }

        ArrayList<String> list = mFilterExtras.getStringArrayList(EXTRA_ACTION);

        return list != null && list.size() > 0 && list.contains(actionId);
    }

    private void setupActionList() {
        int size = mActionList.size();
        for (int i=0; i<size; i++) {
            AppCompatCheckBox cb = new AppCompatCheckBox(this);
            cb.setText(mActionList.get(i).name);
            cb.setChecked(actionSelected(mActionList.get(i).id));
            mActionLayout.addView(cb);
        }
    }

    /**
     * The boxes are appended after any children the workshop layout already has, so their indices
     * are offset from mLocationList's.
     */
    private void setupWorkshopList() {
        int size = mLocationList.size();
        for (int i=0; i<size; i++) {
            AppCompatCheckBox cb = new AppCompatCheckBox(this);
            cb.setText(mLocationList.get(i).name);
            cb.setChecked(workshopSelected(mLocationList.get(i).id));
            mWorkshopLayout.addView(cb);
        }
    }

    /**
     * The same toggle pattern appears for each section: the arrow icon points down when the
     * section is open and right when it is closed, and each click flips both.
     */
    private void handleTypesClick() {
        if (mTypesLayout.getVisibility() == View.VISIBLE) {
            mHeaderTypeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mTypesLayout.setVisibility(View.GONE);
        } else {
            mHeaderTypeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mTypesLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleActionClick() {
        if (mActionLayout.getVisibility() == View.VISIBLE) {
            mHeaderActionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mActionLayout.setVisibility(View.GONE);
        } else {
            mHeaderActionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mActionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handlePerformerClick() {
        if (mPerformerLayout.getVisibility() == View.VISIBLE) {
            mHeaderPerformerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mPerformerLayout.setVisibility(View.GONE);
        } else {
            mHeaderPerformerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mPerformerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleDateClick() {
        if (mDateLayout.getVisibility() == View.VISIBLE) {
            mHeaderDateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mDateLayout.setVisibility(View.GONE);
        } else {
            mHeaderDateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mDateLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleOdometerClick() {
        if (mOdometerLayout.getVisibility() == View.VISIBLE) {
            mHeaderOdometerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mOdometerLayout.setVisibility(View.GONE);
        } else {
            mHeaderOdometerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mOdometerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleCostClick() {
        if (mCostLayout.getVisibility() == View.VISIBLE) {
            mHeaderCostTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_right_black, 0);
            mCostLayout.setVisibility(View.GONE);
        } else {
            mHeaderCostTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
            mCostLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog starts on the current day; the chosen date is stored only when the user confirms
     * it in the dialog.
     */
    private void createStartDatePickerDialog() {
        final Calendar calendar = Calendar.getInstance();

        mStartDatePd = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
            // The picker reports months from zero, so a monthOfYear of 2 becomes month 3 and maps
            // to that month's name for display.
            int month = monthOfYear + 1;
            String monthName = DateUtil.getMonth(month);
            String date = StringUtil.pad(dayOfMonth) + " " + monthName + " " + year;
            // Stored form is year-month-day joined by hyphens, with no time, which done later
            // extends to a full timestamp.
            mStartDate = year + "-" + StringUtil.pad(month) + "-" + StringUtil.pad(dayOfMonth);
            mStartDateEt.setText(date);
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Mirrors createStartDatePickerDialog but writes the end date field and display.
     */
    private void createEndDatePickerDialog() {
        final Calendar calendar = Calendar.getInstance();

        mEndDatePd = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
            int month = monthOfYear + 1;
            String monthName = DateUtil.getMonth(month);
            String date = StringUtil.pad(dayOfMonth) + " " + monthName + " " + year;
            mEndDate = year + "-" + StringUtil.pad(month) + "-" + StringUtil.pad(dayOfMonth);
            mEndDateEt.setText(date);
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Walks the checkboxes by position and returns the ids of the checked ones, relying on child i
     * matching mTypeList entry i; with nothing checked the list is empty, not null.
     */
    private ArrayList<String> getSelectedTypes() {
        ArrayList<String> list = new ArrayList<>();
        AppCompatCheckBox cb;

        int childCount = mTypesLayout.getChildCount();
        for (int i=0; i<childCount; i++) {
            cb = (AppCompatCheckBox) mTypesLayout.getChildAt(i);
            if (cb.isChecked()) {
                list.add(mTypeList.get(i).id);
            }
        }

        return list;
    }

    /**
     * Same position-to-id mapping as getSelectedTypes, applied to the action section.
     */
    private ArrayList<String> getSelectedAction() {
        ArrayList<String> list = new ArrayList<>();
        AppCompatCheckBox cb;

        int childCount = mActionLayout.getChildCount();
        for (int i=0; i<childCount; i++) {
            cb = (AppCompatCheckBox) mActionLayout.getChildAt(i);
            if (cb.isChecked()) {
                list.add(mActionList.get(i).id);
            }
        }

        return list;
    }

    private ArrayList<String> getSelectedWorkshop() {
        ArrayList<String> list = new ArrayList<>();
        AppCompatCheckBox cb;

        int childCount = mWorkshopLayout.getChildCount();
        // Starts at child 1 and reads location i-1, so child 0 is never treated as a location box;
        // with three locations the boxes sit at children 1 to 3 and map to entries 0 to 2.
        for (int i=1; i<childCount; i++) {
            cb = (AppCompatCheckBox) mWorkshopLayout.getChildAt(i);
            if (cb.isChecked()) {
                list.add(mLocationList.get(i-1).id);
            }
        }

        return list;
    }

    /**
     * Unchecks every type box without removing it, so the index mapping used by getSelectedTypes
     * stays intact.
     */
    private void resetSelectedTypes() {
        AppCompatCheckBox cb;
        int childCount = mTypesLayout.getChildCount();
        for (int i=0; i<childCount; i++) {
            cb = (AppCompatCheckBox) mTypesLayout.getChildAt(i);
            cb.setChecked(false);
        }
    }

    private void resetSelectedActions() {
        AppCompatCheckBox cb;
        int childCount = mActionLayout.getChildCount();
        for (int i=0; i<childCount; i++) {
            cb = (AppCompatCheckBox) mActionLayout.getChildAt(i);
            cb.setChecked(false);
        }
    }

    private void resetSelectedWorkshop() {
        AppCompatCheckBox cb;
        int childCount = mWorkshopLayout.getChildCount();
        // Skips child 0 for the same reason as getSelectedWorkshop.
        for (int i=1; i<childCount; i++) {
            cb = (AppCompatCheckBox) mWorkshopLayout.getChildAt(i);
            cb.setChecked(false);
        }
    }

    /**
     * Every key is always written, so an empty list, false, empty string or zero in the result
     * means that criterion is unset.
     */
    private void done() {
        // The keyboard is hidden through the last input field before the screen finishes.
        hideKeyboard(mMaxCostEt);

        Bundle bundle = new Bundle();
        bundle.putStringArrayList(EXTRA_TYPE, getSelectedTypes());
        bundle.putStringArrayList(EXTRA_ACTION, getSelectedAction());
        bundle.putStringArrayList(EXTRA_WORKSHOP, getSelectedWorkshop());
        bundle.putBoolean(EXTRA_PERFORMER_DIY, mDiyCb.isChecked());
        bundle.putBoolean(EXTRA_PERFORMER_WORKSHOP, mWorkshopCb.isChecked());
        // split keeps only the date part, so both a bare picked date and a saved date that already
        // has a time come out as that day at 00:00:00, and the end bound becomes 23:59:59 so the
        // whole end day is included.
        bundle.putString(EXTRA_DATE_START, mStartDate.equals("") ? "" : mStartDate.split(" ")[0] + " 00:00:00");
        bundle.putString(EXTRA_DATE_END, mEndDate.equals("") ? "" : mEndDate.split(" ")[0] + " 23:59:59");
        // Empty fields are passed to the StringUtil parsers, whose results become the stored
        // bounds, and a zero bound is read back as unset by updateContentValue.
        bundle.putInt(EXTRA_ODOMETER_START, StringUtil.getInt(mStartOdoEt.getText().toString()));
        bundle.putInt(EXTRA_ODOMETER_END, StringUtil.getInt(mEndOdoEt.getText().toString()));
        bundle.putDouble(EXTRA_COST_MIN, StringUtil.getDouble(mMinCostEt.getText().toString()));
        bundle.putDouble(EXTRA_COST_MAX, StringUtil.getDouble(mMaxCostEt.getText().toString()));

        Intent intent = new Intent();
        // The result uses the same extra names that onCreate reads, so the caller can send this
        // bundle back unchanged to reopen the form with the same filter.
        intent.putExtra(Util.getIntentName("extra.filter"), bundle);
        intent.putExtra(Util.getIntentName("vehicle.idx"), mVehicleIdx);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Resets the fields and widgets but leaves the sections expanded or collapsed and does not
     * finish; done must still be tapped to return the empty filter.
     */
    private void clear() {
        mStartDate = "";
        mEndDate = "";

        mDiyCb.setChecked(false);
        // Unchecking the workshop box also hides the workshop list through its change listener.
        mWorkshopCb.setChecked(false);

        mStartDateEt.setText("");
        mEndDateEt.setText("");

        mStartOdoEt.setText("");
        mEndOdoEt.setText("");

        mMinCostEt.setText("");
        mMaxCostEt.setText("");

        resetSelectedTypes();
        resetSelectedActions();
        resetSelectedWorkshop();
    }
}
