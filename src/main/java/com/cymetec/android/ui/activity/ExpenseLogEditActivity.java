/*
 * Loads one stored expense log by the id passed in the launching intent and lets the user change
 * its type, location, date, time, cost, odometer and notes, or delete it. onCreate reads the log,
 * its vehicle and the type and location lists from the local database, then fills the fields and
 * both spinners. Saving or deleting goes through ExpenseLogConnection; a successful response is
 * written to SyncDb on a background task before the screen finishes. The spinners can open
 * ExpenseTypeAddActivity or LocationAddActivity, whose results come back through onActivityResult
 * and rebuild the matching spinner with the new entry selected.
 */
package com.cymetec.android.ui.activity;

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
import com.cymetec.android.database.ExpenseDb;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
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
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

public class ExpenseLogEditActivity extends BaseActivity implements View.OnClickListener {

    private ExpenseLogConnection mExpenseConnection;
    private ExpenseDb mExpenseDb;
    private MasterDb mMasterDb;
    private VehicleDb mVehicleDb;
    private MaterialSpinner mTypeSp, mLocationSp;
    /**
     * Date in yyyy-MM-dd form; this, not the text shown in mDateEt, is what submitData sends.
     */
    private String mDate = "";
    /**
     * Time in HH:mm form; the same text is both shown and sent, with seconds added in submitData.
     */
    private String mTime = "";
    private EditText mDateEt, mTimeEt, mKilometerEt, mCostEt, mNotesEt;
    private ExpenseLog mExpenseLog;
    private Vehicle mVehicle;
    private ArrayList<ExpenseType> mTypeList;
    private ArrayList<Location> mLocationList;
    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;
    /**
     * Id of the log being edited; both the edit and delete paths use it, and DeleteTask removes
     * the local row by it.
     */
    private String mLogId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_expense);
        setupSubActivity(getString(R.string.text_edit_pengeluaran));
        // The log id is read from the bundle returned here, which onSaveInstanceState fills with
        // the intent's extras.
        Bundle bundle = validateIntentExtra(savedInstanceState);
        mLogId = bundle.getString(Util.getIntentName("log.id"));

        mExpenseDb = new ExpenseDb(getDatabase());
        mMasterDb = new MasterDb(getDatabase());
        mVehicleDb = new VehicleDb(getDatabase());

        // Everything below depends on this record: its vehicleId, date, total, odometer, notes,
        // type and location seed the screen.
        mExpenseLog = mExpenseDb.getDetail(mLogId);
        mVehicle = mVehicleDb.getDetail(mExpenseLog.vehicleId);
        // The "4" passed here matches the location.type extra sent to LocationAddActivity, so both
        // lists use the same location type.
        mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "4");
        mTypeList = mMasterDb.getExpenseTypeList(getCurrentUser().id);

        mExpenseConnection = new ExpenseLogConnection(getClientToken(), getUserToken());

        mTypeSp = (MaterialSpinner) findViewById(R.id.sp_type);
        mLocationSp = (MaterialSpinner) findViewById(R.id.sp_location);
        mDateEt = (EditText) findViewById(R.id.et_date);
        mTimeEt = (EditText) findViewById(R.id.et_hour);
        mCostEt = (EditText) findViewById(R.id.et_cost);
        mKilometerEt = (EditText) findViewById(R.id.et_kilometer);
        mNotesEt = (EditText) findViewById(R.id.et_notes);

        View dateView = findViewById(R.id.view_date);
        View hourView = findViewById(R.id.view_hour);

        // The pickers read mExpenseLog.date, so they must be built after the log is loaded.
        createDatePickerDialog();
        createTimePickerDialog();

        dateView.setOnClickListener(this);
        hourView.setOnClickListener(this);

        // The month number is taken apart from the day and year so it can go through
        // DateUtil.getMonth; for example "03" becomes "3", then 3.
        String sMonth = DateUtil.format(mExpenseLog.date, "MM");
        if (sMonth.startsWith("0")) {
            sMonth = sMonth.substring(1);
        }

        int month = Integer.parseInt(sMonth);

        String nDate = DateUtil.getMonth(month);
        // The shown date joins day, month text and year with spaces, while mDate below keeps the
        // numeric form for sending.
        String sDate = DateUtil.format(mExpenseLog.date, "dd")+" "+nDate+" "+DateUtil.format(mExpenseLog.date, "yyyy");
        mDate = DateUtil.format(mExpenseLog.date, "yyyy-MM-dd");
        mTime = DateUtil.format(mExpenseLog.date, "HH:mm");
        // After recreation the saved date and time replace the values taken from the log.
        if(savedInstanceState != null) {
            mDate = savedInstanceState.getString("state.expense.date", mDate);
            mTime = savedInstanceState.getString("state.expense.time", mTime);
        }

        mDateEt.setText(sDate);
        mTimeEt.setText(mTime);
        // TYPE_NULL keeps the keyboard from editing these fields; they change only through the
        // pickers.
        mDateEt.setInputType(InputType.TYPE_NULL);
        mTimeEt.setInputType(InputType.TYPE_NULL);
        mCostEt.addTextChangedListener(new NumberTextWatcher(mCostEt));
        mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));

        // The cast drops any fraction of the stored total, so 15000.75 is shown as 15000.
        mCostEt.setText(String.valueOf((int) mExpenseLog.total));
        mKilometerEt.setText(String.valueOf(mExpenseLog.odometer));
        mNotesEt.setText(mExpenseLog.notes);

        // Called with no id, each spinner selects the log's current type or location.
        setupTypeSpinner();
        setupLocationSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The launching extras are copied in so the restored bundle still carries the log id.
        outState.putAll(getIntent().getExtras());
        outState.putString("state.expense.date", mDate);
        outState.putString("state.expense.time", mTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done){
            submitData();
        } else if (item.getItemId() == R.id.action_delete){
            confirmDelete();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each helper is rebound to the current database handle whenever the screen comes back to
        // the front.
        mExpenseDb.reload(getDatabase());
        mVehicleDb.reload(getDatabase());
        mMasterDb.reload(getDatabase());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String id;

        // RC_ADD_ET returns from ExpenseTypeAddActivity and RC_ADD_LOC from LocationAddActivity. The list is
        // read again so the new id can be found and selected.
        if (requestCode == ExpenseLogAddActivity.RC_ADD_ET && resultCode == RESULT_OK){
            mMasterDb.reload(getDatabase());
            id = data.getStringExtra(Util.getIntentName("expense.type.id"));
            mTypeList = mMasterDb.getExpenseTypeList(getCurrentUser().id);
            setupTypeSpinner(id);
        } else if (requestCode == ExpenseLogAddActivity.RC_ADD_LOC && resultCode == RESULT_OK){
            mMasterDb.reload(getDatabase());
            id = data.getStringExtra(Util.getIntentName("location.id"));
            mLocationList = mMasterDb.getLocationList(getCurrentUser().id, "4");
            setupLocationSpinner(id);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_date){
            mDatePickerDialog.show(getFragmentManager(), "date");
        } else if (v.getId() == R.id.view_hour){
            mTimePickerDialog.show(getFragmentManager(), "date");
        }
    }

    /**
     * Builds the time picker once, starting at the log's stored time; each pick updates mTime and
     * the time field together.
     */
    private void createTimePickerDialog(){
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.timeStringToMilis(mExpenseLog.date));
        // The picker opens at the log's stored time. Its callback gives hourOfDay as 0 to 23 even
        // though the dial is not in 24-hour mode; hour and minute are padded.
        mTimePickerDialog = TimePickerDialog.newInstance(
                (RadialPickerLayout view, int hourOfDay, int minute, int second) -> {
            mTime = StringUtil.pad(hourOfDay)+":"+StringUtil.pad(minute);
            mTimeEt.setText(mTime);
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), false);
    }

    /**
     * Builds the date picker starting at the log's date. monthOfYear is zero-based, as the
     * Calendar.MONTH value passed in, so 1 is added: a pick of month 2, day 5 gives the text "05
     * <month 3> year" and mDate "year-03-05".
     */
    private void createDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.timeStringToMilis(mExpenseLog.date));
        mDatePickerDialog = DatePickerDialog.newInstance(
                (DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) -> {
                    String nDate = DateUtil.getMonth((monthOfYear+1));
                    String sDate = StringUtil.pad(dayOfMonth)+" "+nDate+" "+year;
                    mDate = year+"-"+StringUtil.pad((monthOfYear+1))+"-"+StringUtil.pad(dayOfMonth);
                    mDateEt.setText(sDate);
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Builds the spinner labels: index 0 is always the new-item entry and the names follow in list
     * order, so a list of n types gives n+1 labels, and a null or empty list gives only the
     * new-item entry.
     */
    private String[] getTypeList(){
        String[] typeList = {
                getString(R.string.text_new_item)
        };

        if (mTypeList == null){
            return typeList;
        }

        int count = mTypeList.size();
        typeList = new String[count+1];

        typeList[0] = getString(R.string.text_new_item);
        for (int i = 1; i <= count; i++){
            typeList[i] = mTypeList.get(i-1).name;
        }
        return typeList;
    }

    /**
     * Same layout as getTypeList: the new-item entry at index 0, location names from index 1.
     */
    private String[] getLocationList(){
        String[] locationList = {
                getString(R.string.text_new_item)
        };

        if (mLocationList == null){
            return locationList;
        }

        int count = mLocationList.size();
        locationList = new String[count+1];
        locationList[0] = getString(R.string.text_new_item);

        for (int i = 1; i <= count; i++){
            locationList[i] = mLocationList.get(i-1).name;
        }
        return locationList;
    }

    /**
     * Returns the position of the type with this id in the labels from getTypeList, that is list
     * index plus one, or -1 when the list is null or no id matches.
     */
    private int getTypeIdx(String id){
        if (mTypeList == null){
            return -1;
        }

        int count = mTypeList.size();
        int idx = -1;

        for (int i = 0; i < count; i++){
            if (mTypeList.get(i).id.equals(id)){
                idx = i + 1;
                break;
            }
        }
        return idx;
    }

    /**
     * Same lookup as getTypeIdx for locations: list index plus one, or -1 when not found.
     */
    private int getLocationIdx(String id){
        if (mLocationList == null){
            return -1;
        }

        int count = mLocationList.size();
        int idx = -1;

        for (int i = 0; i < count; i++){
            if (mLocationList.get(i).id.equals(id)){
                idx = i + 1;
                break;
            }
        }
        return idx;
    }

    private void setupTypeSpinner(){
        setupTypeSpinner("");
    }

    /**
     * Rebuilds the type spinner from mTypeList and selects the given id. An empty id means the
     * log's own type.
     */
    private void setupTypeSpinner(String id){
        String[] typeList = getTypeList();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, typeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSp.setAdapter(adapter);

        if (id.equals("")){
            id = mExpenseLog.expenseType.id;
        }

        // The index from getTypeIdx is shifted by one more, so the type at list index i ends up at
        // spinner position i+2; submitData subtracts 2 to get back to i. An id that is not found
        // gives -1+1 = 0.
        mTypeSp.setSelection(getTypeIdx(id)+1);
        mTypeSp.setPaddingSafe(0, 0, 0, 0);

        // The listener is attached after the selection above is set.
        mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the add-type screen, whose result comes back through
                // onActivityResult with code RC_ADD_ET.
                if (position == 0){
                    startActivityForResult(new Intent(getActivity(), ExpenseTypeAddActivity.class), ExpenseLogAddActivity.RC_ADD_ET);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setupLocationSpinner(){
        setupLocationSpinner("");
    }

    /**
     * Rebuilds the location spinner from mLocationList and selects the given id, or the log's own
     * location when the id is empty.
     */
    private void setupLocationSpinner(String id){
        String[] locationList = getLocationList();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, locationList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLocationSp.setAdapter(adapter);

        if (id.equals("")){
            id = mExpenseLog.olocation.id;
        }

        // As with types, location list index i maps to spinner position i+2; an unknown id gives
        // position 0.
        mLocationSp.setSelection(getLocationIdx(id)+1);
        mLocationSp.setPaddingSafe(0, 0, 0, 0);

        mLocationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the add-location screen for location type "4". Its result
                // returns through onActivityResult with code RC_ADD_LOC.
                if (position == 0){
                    Intent intent = new Intent(getActivity(), LocationAddActivity.class);
                    intent.putExtra(Util.getIntentName("location.type"), "4");
                    startActivityForResult(intent, ExpenseLogAddActivity.RC_ADD_LOC);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Reads the form, checks the network and then the required fields, and only when both pass
     * writes the values into mExpenseLog and sends it through edit.
     */
    private void submitData(){
        String kilometer = mKilometerEt.getText().toString();
        String total = mCostEt.getText().toString();
        String notes = mNotesEt.getText().toString();
        hideKeyboard(mKilometerEt);

        // With no network nothing is validated or sent; only a message is shown.
        if (!isNetworkOn(getActivity())){
            showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
        } else {
            // Positions 0 and 1 are both rejected, so a valid pick is at position 2 or above. Each
            // failing field gets its own error before the shared snackbar.
            if (total.equals("") || mTypeSp.getSelectedItemPosition() <= 1
                    || mLocationSp.getSelectedItemPosition() <= 1){
                if (total.equals("")){
                    ((TextInputLayout) findViewById(R.id.til_total)).setError(getString(R.string.text_no_empty));
                }
                if (mTypeSp.getSelectedItemPosition() <= 1){
                    mTypeSp.setError(getString(R.string.text_choose_one));
                }
                if (mLocationSp.getSelectedItemPosition() <= 1){
                    mLocationSp.setError(getString(R.string.text_choose_one));
                }
                showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
            } else {
                // Undoes the i+2 mapping from setupTypeSpinner and setupLocationSpinner; for
                // example position 4 maps to list index 2.
                mExpenseLog.locationId = mLocationList.get(mLocationSp.getSelectedItemPosition()-2).id;
                mExpenseLog.typeId = mTypeList.get(mTypeSp.getSelectedItemPosition()-2).id;
                // Builds "yyyy-MM-dd HH:mm:00" from the picked parts; with mDate "year-03-05" and
                // mTime "14:30" the result is "year-03-05 14:30:00".
                mExpenseLog.date = mDate+" "+mTime+":00";
                mExpenseLog.notes = notes;
                mExpenseLog.total = NumberUtil.doubleOf(total);
                // An empty odometer field still reaches NumberUtil.integerOf, because only the
                // cost is required.
                mExpenseLog.odometer = NumberUtil.integerOf(kilometer);
                edit(mExpenseLog);
            }
        }
    }

    /**
     * The progress dialog stays up until UpdateTask finishes, or onError or onZeroResult runs.
     */
    private void edit(final ExpenseLog expenseLog){
        // Sends the edited log. A zero result only closes the dialog and leaves the screen open
        // with no message, and an error also shows the message.
        showProgressDialog(getString(R.string.text_sending_data));
        mExpenseConnection.edit(expenseLog, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String msg) {
                new UpdateTask(sync, msg).execute();
            }

            @Override
            public void onZeroResult(String msg) {
                dismissProgressDialog();
            }

            @Override
            public void onError(int code, String msg) {
                dismissProgressDialog();
                showToast(msg);
            }
        });
    }

    /**
     * Writes the Sync from a successful edit or delete into SyncDb off the main thread, then on
     * the main thread closes the dialog, shows the server message and finishes with RESULT_OK
     * through finishActivity.
     */
    private class UpdateTask extends AsyncTask<URL, Integer, Long>{

        Sync sync;
        String msg;
        SyncDb syncDb;

        private UpdateTask(Sync sync, String msg){
            this.sync = sync;
            this.msg = msg;
            // The SyncDb is created in the constructor, which runs on the calling thread; only
            // update runs in the background.
            syncDb = new SyncDb(getDatabase());
        }

        @Override
        protected Long doInBackground(URL... params) {
            syncDb.update(sync);
            return 0l;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            dismissProgressDialog();
            showToast(msg);
            finishActivity();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Asks for confirmation first; only the yes button calls delete, and cancel does nothing.
     */
    private void confirmDelete(){
        showAlert(
                1,
                getString(R.string.text_confirm_delete),
                R.string.text_cancel,
                R.string.text_yes,
                new CustomAlert.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick(int which) {
                        delete();
                    }

                    @Override
                    public void onNegativeClick(int which) {

                    }
                });
    }
    
    /**
     * Asks the server to delete the log by mLogId. On success it follows the same UpdateTask path
     * as an edit.
     */
    private void delete(){
        showProgressDialog(getString(R.string.text_deleting));
        mExpenseConnection.delete(mLogId, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String msg) {
                new UpdateTask(sync, msg).execute();
            }

            @Override
            public void onZeroResult(String msg) {
                dismissProgressDialog();
            }

            @Override
            public void onError(int code, String msg) {
                dismissProgressDialog();
                // Error code 31 is not shown to the user; the local row is removed through
                // DeleteTask instead. Any other code only shows the message and keeps the record.
                if (code == 31){
                    new DeleteTask(null).execute();
                } else {
                    showToast(msg);
                }
            }
        });
    }

    /**
     * Deletes the log's local row in the background, then shows msg, or the default deleted text
     * when msg is null, and leaves through back() rather than finishActivity, so no result intent
     * is set here.
     */
    private class DeleteTask extends AsyncTask<URL, Integer, Long>{

        String msg;
        ExpenseDb expenseDb;

        private DeleteTask(String msg){
            this.msg = msg;
            expenseDb = new ExpenseDb(getDatabase());
        }

        @Override
        protected Long doInBackground(URL... params) {
            expenseDb.delete(mLogId);
            return 0l;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            dismissProgressDialog();
            showToast(msg == null ? getString(R.string.text_expense_deleted) : msg);
            back();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Returns the index of the log's vehicle from getSelectedVehicleIdx as the RESULT_OK data
     * before closing.
     */
    private void finishActivity(){
        Intent intent = new Intent();
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx(mVehicle));
        setResult(RESULT_OK, intent);
        finish();
    }
}
