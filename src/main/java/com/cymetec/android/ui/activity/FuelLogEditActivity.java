/*
 * Edits an existing fuel log entry and sends the change to the server. onCreate opens the
 * database, loads the log by the id in the intent extras, loads its vehicle and the type "1"
 * locations, and fills the form, pickers and spinners from them. The date and time pickers write
 * mDate and mTime, which submitData joins into the stored timestamp. Submitting checks for a
 * network connection and for required fields, copies the form into mFuelLog and passes it to
 * FuelLogConnection.edit. A successful reply is written to SyncDb in an UpdateTask, after which
 * the activity returns RESULT_OK with the vehicle index.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.FuelDb;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.FuelLogConnection;
import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.NumberUtil;
import com.cymetec.android.util.StringUtil;
import com.cymetec.android.util.Util;
import com.rey.material.widget.Switch;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class FuelLogEditActivity
        extends BaseActivity
        implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Request code for the add-location screen that is opened from the location spinner;
     * onActivityResult matches on it.
     */
    public static final int RC_ADD_LOC = 1002;
    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;
    private MaterialSpinner mFuelSp, mLocationSp;
    private Switch mFullSw;
    private EditText mDateEt, mTimeEt,
            mTotalEt, mPriceLiterEt, mLiterEt, mKilometerEt, mNotesEt;

    /**
     * Machine-form date ("yyyy-MM-dd") and time ("HH:mm") that are sent on submit. They are kept
     * apart from the human-readable text in mDateEt, and both are saved across recreation.
     */
    private String mDate = "", mTime = "";
    /**
     * Backs the fuel spinner in the same order. submitData maps spinner position p to
     * mFuelList.get(p - 1).
     */
    private ArrayList<Fuel> mFuelList;
    /**
     * Backs the location spinner. The adapter puts a "new item" entry before these, and submitData
     * maps spinner position p to mLocationList.get(p - 2).
     */
    private ArrayList<Location> mLocationList;
    private FuelDb mFuelDb;
    private MasterDb mMasterDb;
    private VehicleDb mVehicleDb;
    private FuelLogConnection mFuelConnection;
    /**
     * The loaded record. submitData overwrites its fields in place and then sends this same
     * object.
     */
    private FuelLog mFuelLog;
    private Vehicle mVehicle;

    @Override
    public void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);
        // Must run before the getDatabase() calls below, which build the three database helpers.
        enableDatabase();
        setContentView(R.layout.activity_add_fuel);
        setupSubActivity(getString(R.string.text_edit_fuel_log));

        // On recreation the saved bundle is passed in. onSaveInstanceState copies the intent
        // extras into it, so the log id can be read from there as well.
        Bundle extras = validateIntentExtra(inBundle);
        String logId = extras.getString(Util.getIntentName("log.id"));

        mFuelDb = new FuelDb(getDatabase());
        mMasterDb = new MasterDb(getDatabase());
        mVehicleDb = new VehicleDb(getDatabase());

        // The vehicle and the fuel spinner both depend on this record, so it must load first.
        mFuelLog = mFuelDb.getDetail(logId);
        mVehicle = mVehicleDb.getDetail(mFuelLog.vehicleId);
        mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "1");
        mFuelConnection =
                new FuelLogConnection(getClientToken(), getUserToken());

        mFuelSp = (MaterialSpinner) findViewById(R.id.sp_fuel);
        mLocationSp = (MaterialSpinner) findViewById(R.id.sp_location);
        mFullSw = (Switch) findViewById(R.id.sv_full);
        mDateEt = (EditText) findViewById(R.id.et_date);
        mTimeEt = (EditText) findViewById(R.id.et_hour);
        mTotalEt = (EditText) findViewById(R.id.et_total);
        mPriceLiterEt = (EditText) findViewById(R.id.et_price);
        mLiterEt = (EditText) findViewById(R.id.et_litre);
        mKilometerEt = (EditText) findViewById(R.id.et_kilometer);
        mNotesEt = (EditText) findViewById(R.id.et_notes);

        View viewDate = findViewById(R.id.view_date);
        View viewHour = findViewById(R.id.view_hour);

        createDatePickerDialog();
        createTimePickerDialog();

        viewDate.setOnClickListener(this);
        viewHour.setOnClickListener(this);

        // Extract data
        String month = DateUtil.format(mFuelLog.date, "MM");
        // Drops a leading zero before parsing the month number, so "03" becomes "3" and
        // DateUtil.getMonth receives 3.
        if (month.startsWith("0"))
            month = month.substring(1);
        month = DateUtil.getMonth(Integer.parseInt(month));
        String strDate = DateUtil.format(mFuelLog.date, "dd") + " "
                + month + " " + DateUtil.format(mFuelLog.date, "yyyy");
        mDate = DateUtil.format(mFuelLog.date, "yyyy-MM-dd");
        mTime = DateUtil.format(mFuelLog.date, "HH:mm");
        // A restored state replaces the values taken from the record, so a date or time picked
        // before a rotation is kept.
        if(inBundle != null) {
            mDate = inBundle.getString("state.fuel.date", mDate);
            mTime = inBundle.getString("state.fuel.time", mTime);
        }

        mDateEt.setText(strDate);
        mTimeEt.setText(mTime);
        // Input type 0 stops the soft keyboard from opening for the date and time fields. They are
        // set only through the pickers opened by view_date and view_hour.
        mDateEt.setInputType(0);
        mTimeEt.setInputType(0);

        // Create textwatcher
        mTotalEt.addTextChangedListener(new NumberTextWatcher(mTotalEt));
        mPriceLiterEt.addTextChangedListener(new NumberTextWatcher(mPriceLiterEt));
        mLiterEt.addTextChangedListener(new NumberTextWatcher(mLiterEt));
        mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));

        // Create onFocusChangeListener
        mTotalEt.setOnFocusChangeListener(this);
        mPriceLiterEt.setOnFocusChangeListener(this);
        mLiterEt.setOnFocusChangeListener(this);

        // Fill data
        mTotalEt.setText(String.valueOf((int)mFuelLog.total));
        mPriceLiterEt.setText(String.valueOf((int)mFuelLog.price));
        mLiterEt.setText(String.valueOf(mFuelLog.litre));
        mKilometerEt.setText(String.valueOf(mFuelLog.odometer));
        mNotesEt.setText(mFuelLog.notes);
        mFullSw.setChecked(mFuelLog.isFull == 1);

        setupFuelSpinner();
        setupLocationSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Copying the extras keeps the log id available when onCreate rebuilds the activity from
        // this bundle.
        outBundle.putAll(getIntent().getExtras());
        outBundle.putString("state.fuel.date", mDate);
        outBundle.putString("state.fuel.time", mTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Calls submitData and then still passes the item to the base class.
        if (id == R.id.action_done) submitData();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds each helper to the current database handle in case it changed while the activity
        // was paused.
        mFuelDb.reload(getDatabase());
        mVehicleDb.reload(getDatabase());
        mMasterDb.reload(getDatabase());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_ADD_LOC && resultCode == RESULT_OK) {
            // Reloads before re-reading the list so that the location just added is included. Its
            // id is then passed in so the spinner selects it.
            mMasterDb.reload(getDatabase());

            String locId = data.getStringExtra(Util.getIntentName("location.id"));
            mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "1");
            setupLocationSpinner(locId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_date)
            mDatePickerDialog.show(getFragmentManager(), "date");
        else if (v.getId() == R.id.view_hour)
            mTimePickerDialog.show(getFragmentManager(), "date");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_total) {
            if (hasFocus) {
                String price = mPriceLiterEt.getText().toString();
                String liter = mLiterEt.getText().toString();
                if (price.equals("") || liter.equals("")) return;

                // Total is price times litres, truncated to an int. For example, price 12500 and
                // litre 2.5 give 31250.
                int t = (int)(NumberUtil.doubleOf(price)
                        * NumberUtil.doubleOf(liter));
                mTotalEt.setText(String.valueOf(t));
            }
        } else if (v.getId() == R.id.et_price) {
            if (hasFocus) {
                String total = mTotalEt.getText().toString();
                String liter = mLiterEt.getText().toString();
                if (total.equals("") || liter.equals("")) return;
                // Skips the calculation when litre is exactly "0" to avoid dividing by zero. The
                // same check on price protects the litre branch below.
                if (liter.equals("0")) return;

                // Price is total divided by litres, truncated to an int. For example, 31250 / 2.5
                // = 12500.
                int p = (int)(NumberUtil.doubleOf(total)
                        / NumberUtil.doubleOf(liter));
                mPriceLiterEt.setText(String.valueOf(p));
            }
        } else if (v.getId() == R.id.et_litre) {
            if (hasFocus) {
                String total = mTotalEt.getText().toString();
                String price = mPriceLiterEt.getText().toString();
                if (total.equals("") || price.equals("")) return;
                if (price.equals("0")) return;

                double l = NumberUtil.doubleOf(total)
                        / NumberUtil.doubleOf(price);
                // Uses US symbols so the result has a dot as the decimal separator in any device
                // locale. "#,###.##" keeps at most two decimals and groups thousands with commas:
                // 31250 / 12500 gives "2.5", and 12345 / 10 gives "1,234.5".
                DecimalFormatSymbols otherSymbols =
                        new DecimalFormatSymbols(new Locale("en", "US"));
                DecimalFormat formatter =
                        new DecimalFormat("#,###.##", otherSymbols);
                String result = formatter.format(l);
                mLiterEt.setText(result);
            }
        }
    }

    private void createTimePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        // Opens on the record's stored time, not the current time. The callback ignores the
        // seconds, and mTime keeps only hours and minutes.
        calendar.setTimeInMillis(DateUtil.timeStringToMilis(mFuelLog.date));
        mTimePickerDialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    mTime = StringUtil.pad(hourOfDay) + ":" + StringUtil.pad(minute);
                    mTimeEt.setText(mTime);
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                false
        );
    }

    private void createDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.timeStringToMilis(mFuelLog.date));
        mDatePickerDialog = DatePickerDialog.newInstance(
                (view, year, monthOfYear, dayOfMonth) -> {
                    // The picker's month is zero-based, so index 2 becomes 3 for both the
                    // displayed month name and mDate.
                    monthOfYear +=1;
                    String month = DateUtil.getMonth(monthOfYear);
                    String strDate = StringUtil.pad(dayOfMonth)
                            + " " + month + " " + year;
                    mDate = year + "-" + StringUtil.pad(monthOfYear) +
                            "-" + StringUtil.pad(dayOfMonth);
                    mDateEt.setText(strDate);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Also refreshes mFuelList for the vehicle's fuel type, so getFuelIdx and submitData read the
     * same list. Returns an empty array when the database gives null.
     */
    private String[] getFuelList(String typeId) {
        mFuelList = mMasterDb.getFuelList(typeId);
        String[] r = new String[0];
        if (mFuelList == null) return r;

        int size = mFuelList.size();
        r = new String[size];
        for (int i = 0; i < size; i++)
            r[i] = mFuelList.get(i).name;

        return r;
    }

    /**
     * Index 0 is always the "new item" label, and location k sits at index k + 1. With no
     * locations, only the label is returned.
     */
    private String[] getLocationList() {
        String[] r = new String[]{getString(R.string.text_new_item)};
        if (mLocationList == null) return r;

        int size = mLocationList.size();
        r = new String[size + 1];
        r[0] = getString(R.string.text_new_item);
        for (int i = 1; i <= size; i++)
            r[i] = mLocationList.get(i-1).name;

        return r;
    }

    /**
     * Returns the list index plus 1 to match the spinner positions that submitData reads back with
     * "- 1". Returns -1 when there is no list or no match.
     */
    private int getFuelIdx(String id) {
        if (mFuelList == null) return -1;

        int size = mFuelList.size();
        for (int i = 0; i < size; i++)
            if (mFuelList.get(i).id.equals(id))
                return i + 1;

        return -1;
    }

    /**
     * Returns the list index plus 1. The caller adds another 1 to skip the "new item" entry,
     * giving position index + 2, which submitData reverses with "- 2".
     */
    private int getLocationIdx(String id) {
        if (mLocationList == null) return -1;

        int size = mLocationList.size();
        for (int i = 0; i < size; i++)
            if (mLocationList.get(i).id.equals(id))
                return i + 1;

        return -1;
    }

    private void setupFuelSpinner() {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(),
                        R.layout.simple_spinner_dropdown_item,
                        getFuelList(mVehicle.fuelType.id));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFuelSp.setAdapter(adapter);

        // Selects the fuel stored on the record. A fuel id not found in this vehicle type's list
        // passes -1.
        mFuelSp.setSelection(getFuelIdx(mFuelLog.fuel.id));
    }

    private void setupLocationSpinner() {
        setupLocationSpinner("");
    }

    private void setupLocationSpinner( String id) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this,
                        R.layout.simple_spinner_dropdown_item,
                        getLocationList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLocationSp.setAdapter(adapter);

        // An empty id means the call came from onCreate, so the record's own station is selected.
        // After adding a location, the new id is used instead.
        if (id.equals(""))
            id = mFuelLog.station.id;
        // If the id is not found, -1 + 1 gives position 0.
        int idx = getLocationIdx(id) + 1;
        mLocationSp.setSelection(idx);
        mLocationSp.setPaddingSafe(0,0,0,0);

        mLocationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing entry 0 opens the add-location screen. Its result arrives in
                // onActivityResult under RC_ADD_LOC, with the same type "1" used to load the
                // list.
                if (i == 0) {
                    Intent intent =
                            new Intent(getActivity(), LocationAddActivity.class);
                    intent.putExtra(Util.getIntentName("location.type"), "1");
                    startActivityForResult(intent, RC_ADD_LOC);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * All text is read before the checks, and each check uses these copies.
     */
    private void submitData() {
        String total = mTotalEt.getText().toString();
        String priceLiter = mPriceLiterEt.getText().toString();
        String liter = mLiterEt.getText().toString();
        String km = mKilometerEt.getText().toString();
        String notes = mNotesEt.getText().toString();

        hideKeyboard(mKilometerEt);
        // Stops early without a connection, because the edit is made only through the server call.
        if (!isNetworkOn(getActivity())) {
            showSnackBar(mKilometerEt, getString(R.string.text_network_problem)); return;
        }

        // Fuel position 0 means no fuel is chosen. Location position 1 or lower means no location
        // or the "new item" entry, and neither can be mapped to a list entry.
        if (km.equals("") || total.equals("") || priceLiter.equals("") ||
                liter.equals("") || mFuelSp.getSelectedItemPosition() == 0 ||
                mLocationSp.getSelectedItemPosition() <= 1) {
            // Every empty or unset field gets its own error before the single snackbar, so all
            // problems show at once.
            if (km.equals(""))
                ((TextInputLayout)findViewById(R.id.til_kilometer)).setError(getString(R.string.text_no_empty));

            if (total.equals(""))
                ((TextInputLayout)findViewById(R.id.til_total)).setError(getString(R.string.text_no_empty));

            if (priceLiter.equals(""))
                ((TextInputLayout)findViewById(R.id.til_price)).setError(getString(R.string.text_no_empty));

            if (liter.equals(""))
                ((TextInputLayout)findViewById(R.id.til_litre)).setError(getString(R.string.text_no_empty));

            if (mFuelSp.getSelectedItemPosition() == 0)
                mFuelSp.setError(getString(R.string.text_choose_one));

            if (mLocationSp.getSelectedItemPosition() <= 1)
                mLocationSp.setError(getString(R.string.text_choose_one));

            showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
            return;
        }

        mFuelLog.fuelId = mFuelList.get(mFuelSp.getSelectedItemPosition() - 1).id;
        mFuelLog.locationId = mLocationList.get(mLocationSp.getSelectedItemPosition() - 2).id;
        // Rebuilds the timestamp as "yyyy-MM-dd HH:mm:00", with seconds always zero.
        mFuelLog.date = mDate + " " + mTime + ":00";
        mFuelLog.notes = notes;
        mFuelLog.litre = NumberUtil.doubleOf(liter);
        mFuelLog.price = NumberUtil.doubleOf(priceLiter);
        mFuelLog.total = NumberUtil.doubleOf(total);
        mFuelLog.odometer = NumberUtil.integerOf(km);
        mFuelLog.isFull = mFullSw.isChecked() ? 1 : 0;

        edit(mFuelLog);
    }

    private void edit(FuelLog fuelLog) {
        // The progress dialog is dismissed in onError, in onZeroResult or after UpdateTask finishes.
        showProgressDialog();

        // Exactly one of the three callbacks ends the progress dialog. On success this happens
        // later, in UpdateTask.onPostExecute.
        mFuelConnection.edit(fuelLog, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String msg) {
                // The sync record is written off the main thread before the activity closes.
                new UpdateTask(sync, msg).execute();
            }

            @Override
            public void onError(int code, String msg) {
                dismissProgressDialog();
                showToast(msg);
            }

            @Override
            public void onZeroResult(String msg) {
                dismissProgressDialog();
            }
        });
    }

    private void finishActivity(){
        Intent intent = new Intent();
        // Returns the position of this log's vehicle so the caller can reselect it, using
        // getSelectedVehicleIdx from the base class.
        int vehicleIdx = getSelectedVehicleIdx(mVehicle);
        intent.putExtra(Util.getIntentName("vehicle.idx"), vehicleIdx);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Writes the server's Sync to SyncDb in the background, then, on the main thread, dismisses
     * the dialog, shows the server message and finishes. The Long result is always 0 and is not
     * used.
     */
    private class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync sync; String msg; SyncDb syncDb;
        private UpdateTask(Sync sync, String msg){
            this.sync = sync;
            this.msg = msg;
            // The SyncDb helper is built on the thread that creates the task, before
            // doInBackground runs.
            syncDb = new SyncDb(getDatabase());
        }

        @Override
        protected Long doInBackground(URL... params) {
            syncDb.update(sync);
            return 0L;
        }

        @Override
        protected void onPostExecute(Long r) {
            dismissProgressDialog();
            showToast(msg);
            finishActivity();
        }

        @Override
        protected void onPreExecute() {}
        @Override
        protected void onProgressUpdate(Integer... progress) {}
        @Override
        protected void onCancelled() {}
    }
}
