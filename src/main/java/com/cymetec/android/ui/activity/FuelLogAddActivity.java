/*
 * Lets the user record a fuel refill for a vehicle and send it to the server. onCreate binds the
 * form and fills the location list from MasterDb. It also sets up date and time pickers, and focus
 * listeners that work out the total, the price per litre or the litres from the other two fields.
 * The fuel spinner and the prefilled price and odometer wait until onVehicleSelected supplies
 * mVehicle. The done menu item runs submitData, which validates the form, builds a FuelLog and
 * posts it through FuelLogConnection; on success UpdateTask stores the returned Sync locally and
 * finishes with RESULT_OK.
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
import com.cymetec.android.database.FuelDb;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.OdometerDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.FuelLogConnection;
import com.cymetec.android.model.Fuel;
import com.cymetec.android.model.FuelLog;
import com.cymetec.android.model.Location;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.dialog.CustomAlert;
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

/**
 * Activity menambah data pengisian bahan bakar.
 */
public class FuelLogAddActivity extends BaseActivity
        implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Request code for LocationAddActivity; onActivityResult reloads locations only when this code
     * comes back with RESULT_OK.
     */
    public static final int RC_ADD_LOC = 1001;

    /**
     * Source of the location and fuel lists; it is reloaded in onResume and after a location is
     * added, so it works with the current database handle.
     */
    private MasterDb mMasterDb;
    /**
     * Supplies the vehicle's current odometer reading, which is used to prefill the kilometer
     * field.
     */
    private OdometerDb mOdometerDb;

    private EditText mDateEt, mTimeEt;
    private EditText mTotalEt, mPriceLiterEt, mLiterEt, mKilometerEt;
    private EditText mNotesEt;

    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;

    /**
     * Sends the finished FuelLog; onCreate builds it with the client and user tokens.
     */
    private FuelLogConnection mFuelConnection;

    /**
     * Date in yyyy-MM-dd form for the log; the date field shows a different, readable form, so
     * submitData uses this value and not the field text.
     */
    private String mDate = "";
    /**
     * Time in HH:mm form; submitData appends ":00" as the seconds.
     */
    private String mTime = "";

    private MaterialSpinner mLocationSp;
    private MaterialSpinner mFuelSp;
    private Switch mFullSw;

    /**
     * Locations loaded with type "1"; spinner positions are offset from this list by two, as
     * submitData shows.
     */
    private ArrayList<Location> mLocationList;
    /**
     * Fuels for the vehicle's fuel type; getFuelList refills it each time the fuel spinner is
     * built, and the spinner position minus one indexes it.
     */
    private ArrayList<Fuel> mFuelList;
    /**
     * Stays null until onVehicleSelected runs; setupFuelSpinner and submitData both check it.
     */
    private Vehicle mVehicle;
    private FuelDb mFuelDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_fuel);
        setupSubActivity(getString(R.string.text_input_fuel));

        // After recreation the extras come from the saved state, which onSaveInstanceState fills
        // with the intent extras, so vehicle.idx is still found.
        Bundle extras = validateIntentExtra(savedInstanceState);
        int vehicleIdx = extras.getInt(Util.getIntentName("vehicle.idx"));

        // database
        mMasterDb = new MasterDb(getDatabase());
        mFuelDb = new FuelDb(getDatabase());
        mOdometerDb = new OdometerDb(getDatabase());

        // connection
        mFuelConnection = new FuelLogConnection(getClientToken(), getUserToken());

        // The same type "1" is passed to LocationAddActivity, so a location added there appears
        // when this list is reloaded.
        mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "1");

        // custom component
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

        View dateView = findViewById(R.id.view_date);
        View timeView = findViewById(R.id.view_hour);

        // setup date picker
        createDatePickerDialog();

        // setup time picker
        createTimePickerDialog();

        dateView.setOnClickListener(this);
        timeView.setOnClickListener(this);

        // initialize date
        Calendar now = Calendar.getInstance();
        String month = DateUtil.getMonth(now.get(Calendar.MONTH) + 1); //Calendar month start with 0.
        // The displayed date is day, month from DateUtil.getMonth, then year; it is only for
        // display.
        final String date = StringUtil.pad(now.get(Calendar.DATE))
                + " " + month + " " + now.get(Calendar.YEAR);

        // The form sent to the server, kept apart from the displayed text.
        mDate = StringUtil.pad(now.get(Calendar.YEAR))
                + "-" + StringUtil.pad(now.get(Calendar.MONTH) + 1) //Calendar month start with 0.
                + "-" + StringUtil.pad(now.get(Calendar.DATE));

        mTime = DateUtil.timeMilisToString(System.currentTimeMillis(), "HH:mm");
        // After recreation the saved date and time replace today's values.
        if(savedInstanceState != null) {
            mDate = savedInstanceState.getString("state.fuel.date", mDate);
            mTime = savedInstanceState.getString("state.fuel.time", mTime);
        }

        mDateEt.setText(date);
        mTimeEt.setText(mTime);

        // disable calendar/numeric keypad popup appears
        mDateEt.setInputType(InputType.TYPE_NULL);
        mTimeEt.setInputType(InputType.TYPE_NULL);

        // add comma while user typing
        mTotalEt.addTextChangedListener(new NumberTextWatcher(mTotalEt));
        mPriceLiterEt.addTextChangedListener(new NumberTextWatcher(mPriceLiterEt));
        mLiterEt.addTextChangedListener(new NumberTextWatcher(mLiterEt));
        mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));

        // calculate price x literan
        mTotalEt.setOnFocusChangeListener(this);
        mPriceLiterEt.setOnFocusChangeListener(this);
        mLiterEt.setOnFocusChangeListener(this);

        // The location spinner is built now with nothing preselected; the fuel spinner call after
        // showCustomToolbar returns early until onVehicleSelected has set mVehicle.
        setupLocationSpinner();
        showCustomToolbar(getString(R.string.text_input_fuel), vehicleIdx);
        setupFuelSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Only the done item submits, but every item still goes to super.
        if (id == R.id.action_done) {
            submitData();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copying the intent extras lets onCreate read vehicle.idx from savedInstanceState alone
        // after recreation.
        outState.putAll(getIntent().getExtras());
        outState.putString("state.fuel.date", mDate);
        outState.putString("state.fuel.time", mTime);
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore all dropdown data
        mMasterDb.reload(getDatabase());

        // The offline warning appears on every resume while the network is down; submitData checks
        // again before sending.
        if(!isNetworkOn(this)) {
            showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_ADD_LOC && resultCode == Activity.RESULT_OK) {

            // Reload before querying, so the location just created appears in the list.
            mMasterDb.reload(getDatabase());

            // change location spinner to selected item established by LocationAddActivity
            // by default, set spinner to first index (choose one)
            String established = data.getStringExtra(Util.getIntentName("location.id"));

            // Rebuilding the spinner with the returned id selects the new location; an id not in
            // the list leaves spinner position 0.
            mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "1");
            setupLocationSpinner(established);
        }
    }

    @Override
    public void onClick(View v) {
        // Both pickers are shown through the fragment manager under fixed tags.
        if(v.getId() == R.id.view_date) {
            mDatePickerDialog.show(getFragmentManager(), "date");
        } else if (v.getId() == R.id.view_hour) {
            mTimePickerDialog.show(getFragmentManager(), "time");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each amount field is recomputed from the other two when it gains focus, and only when
        // both of those are non-empty.
        if ( v.getId() == R.id.et_total) {
            if (hasFocus) {
                // get price
                String sPrice = mPriceLiterEt.getText().toString();

                // get liter
                String sLiter = mLiterEt.getText().toString();

                if (!sPrice.equals("") && !sLiter.equals("")) {
                    double price = NumberUtil.doubleOf(sPrice);
                    double liter = NumberUtil.doubleOf(sLiter);

                    // calculate
                    double total = price * liter;
                    // Example: price 10000 and litre 2.5 give 25000; the int cast drops any
                    // fraction.
                    mTotalEt.setText(String.valueOf((int) total));
                }
            }
        } else if (v.getId() == R.id.et_price) {
            if (hasFocus) {
                // get total
                String sTotal = mTotalEt.getText().toString();

                // get liter
                String sLiter = mLiterEt.getText().toString();

                if (!sTotal.equals("") && !sLiter.equals("")) {
                    // A litre text of exactly "0" ends the handler with no change.
                    if (sLiter.equals("0")) return; // divide by 0 not allowed

                    double total = NumberUtil.doubleOf(sTotal);
                    double liter = NumberUtil.doubleOf(sLiter);

                    // calculate
                    double price = total / liter;
                    // Example: total 50000 over 3 litres gives 16666.67, shown as 16666 after the
                    // int cast.
                    mPriceLiterEt.setText(String.valueOf((int) price));
                }
            }
        } else if (v.getId() == R.id.et_litre) {
            if (hasFocus) {
                // get total
                String sTotal = mTotalEt.getText().toString();

                // get price
                String sPrice = mPriceLiterEt.getText().toString();

                if (!sTotal.equals("") && !sPrice.equals("")) {
                    if (sPrice.equals("0")) return; // divide by 0 not allowed

                    double total = NumberUtil.doubleOf(sTotal);
                    double price = NumberUtil.doubleOf(sPrice);

                    // calculate
                    double liter = total / price;
                    // Litres keep up to two decimals with US grouping: 50000 / 15000 = 3.333... is
                    // shown as "3.33", and 150000 / 10000 as "15".
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("en", "US"));
                    DecimalFormat df = new DecimalFormat("#,###.##", symbols);
                    mLiterEt.setText(df.format(liter));
                }
            }
        }
    }

    /**
     * Called with the chosen vehicle; it rebuilds the fuel spinner for that vehicle's fuel type,
     * then prefills the price and odometer. A stored value of zero is treated as none and leaves
     * its field as it was. The last price is cut to a whole number.
     */
    @Override
    protected void onVehicleSelected(Vehicle v, int selectedVehicleIdx) {

        mVehicle = v; // selected vehicle

        setupFuelSpinner(); // set fuel spinner

        double price = mFuelDb.getLastPrice(mVehicle.id); // get last price of fuel refilling

        if ( price != 0 )
            mPriceLiterEt.setText(String.valueOf((int) price));

        int odometer = mOdometerDb.getCurrent(mVehicle.id); // get odometer

        if ( odometer != 0 )
            mKilometerEt.setText( String.valueOf(odometer) );
    }

    /**
     * The picker opens on today. Its callback updates both the shown date and mDate, and adds one
     * to monthOfYear because that value starts at 0.
     */
    private void createDatePickerDialog() {
        Calendar now = Calendar.getInstance();
        mDatePickerDialog = DatePickerDialog.newInstance(
                (view, year, monthOfYear, dayOfMonth) -> {
                    String month = DateUtil.getMonth(monthOfYear + 1); //month start with 0
                    final String date = StringUtil.pad(dayOfMonth) + " " + month + " " + year;
                    mDate = year
                            + "-" + StringUtil.pad(monthOfYear + 1) //month start with 0
                            + "-" + StringUtil.pad(dayOfMonth);
                    mDateEt.setText(date);
                },
                now.get(Calendar.YEAR), // Initial year selection
                now.get(Calendar.MONTH), // Initial month selection
                now.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );
    }

    /**
     * The callback joins the padded hour and minute with a colon, the same HH:mm shape as the
     * initial value, and shows that text. The final false asks the dialog for 12-hour display, but
     * hourOfDay is 0 to 23, so mTime stays in 24-hour form.
     */
    private void createTimePickerDialog() {
        // Use the current time as default hour, minute, and seconds
        final Calendar now = Calendar.getInstance();

        mTimePickerDialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    mTime = StringUtil.pad(hourOfDay) + ":" + StringUtil.pad(minute);
                    mTimeEt.setText(mTime);
                },
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND),
                false // If true, use 24 hour mode. Otherwise, use 12 hour mode
        );
    }

    /**
     * Refills mFuelList as a side effect; getFuelIdx and submitData read that list, so this must
     * run before either of them. A null result gives an empty array and leaves mFuelList null.
     */
    private String[] getFuelList(String fuelTypeId) {
        String[] list = new String[0];

        mFuelList = mMasterDb.getFuelList(fuelTypeId);
        if (mFuelList == null) {
            // return array where (length = 0)
            return list;
        }

        int size = mFuelList.size();
        list = new String[size];

        for (int i=0; i<size; i++) {
            list[i] = mFuelList.get(i).name;
        }

        return list;
    }

    /**
     * Returns the list index plus one, to match the spinner positions, or -1 if the list is null
     * or no id matches.
     */
    private int getFuelIdx(String id) {
        if (mFuelList == null) return -1;

        int size = mFuelList.size();
        for (int i=0; i<size; i++) {
            if ( mFuelList.get(i).id.equals(id) )
                return i+1;
        }

        return -1;
    }

    /**
     * Entry 0 is always the new-item label, and each location name sits at its list index plus
     * one; with three locations the array has four entries.
     */
    private String[] getLocationList() {
        // add first list
        String[] list = new String[] { getString(R.string.text_new_item) };

        if (mLocationList == null) {
            // return array where (length = 1)
            return list;
        }

        int size = mLocationList.size();
        list = new String[size+1]; // including default data

        list[0] = getString(R.string.text_new_item);
        for(int i=1; i<=size; i++) {
            list[i] = mLocationList.get(i-1).name;
        }

        return list;
    }

    /**
     * Returns the position within getLocationList's array, or -1 when the id is not found.
     * setupLocationSpinner adds one more, so the location at index 0 gets spinner position 2 and a
     * missing id gives position 0.
     */
    private int getLocationIdx(String id) {
        if (mLocationList == null) return -1;

        int size = mLocationList.size();
        for(int i=0; i<size; i++) {
            if ( mLocationList.get(i).id.equals(id) ) {
                return i+1; // position start with 1 regarding default data
            }
        }

        return -1;
    }

    private void setupLocationSpinner() {
        // Used by onCreate to build the list without a newly created location to select.
        setupLocationSpinner("");
    }

    /**
     * Replaces the adapter and the listener on each call, so it can be run again after a location
     * is added.
     */
    private void setupLocationSpinner(String established) {
        // data
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, R.layout.simple_spinner_dropdown_item, getLocationList()); //all location

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLocationSp.setAdapter(dataAdapter);
        mLocationSp.setSelection(getLocationIdx(established) + 1);
        mLocationSp.setPaddingSafe(0, 0, 0, 0);
        mLocationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // add new location
                if(i == 0) {
                    // Choosing position 0 opens LocationAddActivity with type "1"; its result
                    // comes back through onActivityResult under RC_ADD_LOC.
                    final Intent intent = new Intent(getActivity(), LocationAddActivity.class);
                    intent.putExtra(Util.getIntentName("location.type"), "1");
                    startActivityForResult(intent, RC_ADD_LOC);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /*
    dijadikan extracted fuction karena perlu dipanggil lagi jika user
    mengganti/memilih vehicle
     */
    private void setupFuelSpinner() {
        // Without a vehicle there is no fuel type to list, so the spinner is left as it is;
        // onVehicleSelected calls this again once a vehicle is set.
        if (mVehicle == null) return; // no vehicle selected yet

        // data
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.simple_spinner_dropdown_item,
                getFuelList(mVehicle.fuelType.id)); //fuel

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFuelSp.setAdapter(dataAdapter);
        // Preselects the vehicle's own fuel through getFuelIdx, which relies on the mFuelList that
        // getFuelList filled just above.
        mFuelSp.setSelection(getFuelIdx(mVehicle.fuel.id));
    }

    /**
     * The checks run in order: a vehicle exists, the network is up, then the form is complete.
     * Each failure shows its own message and stops without sending.
     */
    private void submitData() {
        final String sKilometer = mKilometerEt.getText().toString();
        final String sTotal = mTotalEt.getText().toString();
        final String sPriceLiter = mPriceLiterEt.getText().toString();
        final String sLiter = mLiterEt.getText().toString();
        final String sNotes = mNotesEt.getText().toString();

        hideKeyboard(mKilometerEt);

        if (!hasVehicle()) {
            showAlert(99, getString(R.string.text_novehicle),
                    R.string.text_no, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
                @Override
                public void onPositiveClick(int clickId) {
                    addVehicle();
                }
                @Override
                public void onNegativeClick(int clickId) { }
            });
            return;
        }

        if(!isNetworkOn(getActivity())) {
            showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
            return;
        }

        // Location positions 0 and 1 hold no location, so the position must be at least 2; fuel
        // position 0 likewise holds none.
        if (sKilometer.equals("") || sTotal.equals("")
                || sPriceLiter.equals("") || sLiter.equals("")
                || mFuelSp.getSelectedItemPosition() == 0
                || mLocationSp.getSelectedItemPosition() <= 1 //minimal 2 (AddNewItem + Location)
                || mVehicle == null) {

            // Every empty field and unchosen spinner gets its own error, so all problems show at
            // once.
            if(sKilometer.equals("")) {
                ((TextInputLayout)findViewById(R.id.til_kilometer))
                        .setError(getString(R.string.text_no_empty));
            }
            if(sTotal.equals("")) {
                ((TextInputLayout)findViewById(R.id.til_total))
                        .setError(getString(R.string.text_no_empty));
            }
            if(sPriceLiter.equals("")) {
                ((TextInputLayout)findViewById(R.id.til_price))
                        .setError(getString(R.string.text_no_empty));
            }
            if(sLiter.equals("")) {
                ((TextInputLayout)findViewById(R.id.til_litre))
                        .setError(getString(R.string.text_no_empty));
            }
            if (mFuelSp.getSelectedItemPosition() == 0) {
                mFuelSp.setError(getString(R.string.text_choose_one)); //choose one
            }
            if (mLocationSp.getSelectedItemPosition() <= 1) {
                mLocationSp.setError(getString(R.string.text_choose_one)); //choose one
            }

            showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));

            return;
        }

        FuelLog fuel = new FuelLog();

        fuel.vehicleId = mVehicle.id;
        // The fuel spinner position minus one indexes mFuelList, and the location position minus
        // two indexes mLocationList.
        fuel.fuelId = mFuelList.get(mFuelSp.getSelectedItemPosition() - 1).id; //position start with 1
        fuel.locationId = mLocationList.get(mLocationSp.getSelectedItemPosition() - 2).id; //position start with 2
        // Gives yyyy-MM-dd HH:mm:00, the picked time with zero seconds.
        fuel.date = mDate + " " + mTime + ":00";
        fuel.notes = sNotes;
        fuel.litre = NumberUtil.doubleOf(sLiter);
        fuel.price = NumberUtil.doubleOf(sPriceLiter);
        fuel.total = NumberUtil.doubleOf(sTotal);
        fuel.odometer = NumberUtil.integerOf(sKilometer);
        // The full-tank switch is sent as 1 or 0.
        fuel.isFull = mFullSw.isChecked() ? 1 : 0;

        add(fuel);
    }

    /**
     * On success the returned Sync is written locally on a background thread before the screen
     * closes. A zero result only closes the dialog and leaves the form open, with no message.
     */
    private void add(final FuelLog fuel) {
        showProgressDialog();
        // The progress dialog shown above is only dismissed in onZeroResult, onError or after
        // UpdateTask finishes.
        mFuelConnection.add(fuel, new SyncResponseHandler() {

            @Override
            public void onOkResult(final Sync sync, final String msg) {
                new UpdateTask(sync, msg).execute();
            }

            @Override
            public void onZeroResult(String msg) {
                dismissProgressDialog();
            }

            @Override
            public void onError(int errCode, String msg) {
                dismissProgressDialog();
                showToast(msg);
            }
        });
    }

    /**
     * Ends with RESULT_OK and returns the currently selected vehicle index to the caller.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Writes the Sync returned by the server through SyncDb off the main thread. Back on the main
     * thread it closes the dialog, shows the server message and finishes. The Long result is
     * always 0 and is not used.
     */
    private class UpdateTask extends AsyncTask<URL, Integer, Long> {

        SyncDb syncDb;
        Sync sync;
        String msg;

        private UpdateTask(Sync sync, String msg) {
            this.sync = sync;
            this.msg = msg;

            // SyncDb is built on the calling thread with the current database handle, before
            // doInBackground runs.
            syncDb = new SyncDb(getDatabase());
        }

        @Override
        protected Long doInBackground(URL... params) {
            syncDb.update(sync);
            return 0L;
        }

        @Override
        protected void onPostExecute(Long changeId) {
            dismissProgressDialog();
            showToast(msg);
            finishActivity();
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onProgressUpdate(Integer... progress) { }

        @Override
        protected void onCancelled() { }
    }

}
