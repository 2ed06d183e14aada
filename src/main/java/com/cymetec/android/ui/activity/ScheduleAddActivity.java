/*
 * Collects a maintenance schedule for the chosen vehicle, tied to either a service type or an
 * expense type and due on a date and time, an odometer reading, or both, with optional repeat
 * intervals and reminders. It then sends the schedule to the server and stores the returned sync
 * record locally. onCreate wires the views and listeners. The pickers and chooser dialogs write
 * into the mDate, mTime, mReminderTime and mReminderKm fields, which submitData reads together
 * with the text inputs. submitData checks the vehicle, the network and the required fields, builds
 * a Schedule and hands it to add. On success, add runs UpdateTask, which ends by returning the
 * selected vehicle index to the caller.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.ScheduleConnection;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.ServiceType;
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

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Implements View.OnClickListener so the date box, the hour box and both reminder labels share one
 * onClick handler that dispatches on the view id.
 */
public class ScheduleAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for the service-type and expense-type creation screens; onActivityResult uses
     * them to decide which list to reload and which spinner to rebuild.
     */
    public static final int RC_ADD_ST = 1000;
    public static final int RC_ADD_ET = 1001;

    private MasterDb mMasterDb;
    private ArrayList<ServiceType> mServiceTypeList;
    private ArrayList<ExpenseType> mExpenseTypeList;

    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;

    private MaterialSpinner mTypeSp;
    private MaterialSpinner mServiceTypeSp;
    private MaterialSpinner mExpenseTypeSp;

    private SwitchCompat mRepeatSw;
    private SwitchCompat mReminderTimeSw;
    private SwitchCompat mReminderKmSw;
    private AppCompatCheckBox mDateCb;
    private AppCompatCheckBox mKilometerCb;

    private View mKilometerView;
    private View mDateView;
    private View mRepeatKmView;
    private View mRepeatMonthView;
    private View mReminderKmView;
    private View mReminderTimeView;

    private EditText mDateEt;
    private EditText mTimeEt;
    private EditText mKilometerEt;
    private EditText mRepeatKmEt;
    private EditText mRepeatMonthEt;
    private EditText mNotesEt;

    private TextView mAtTv;
    private TextView mLastTv;
    private TextView mReminderTimeTv;
    private TextView mReminderKmTv;

    /**
     * mDate holds yyyy-MM-dd and mTime holds HH:mm. submitData joins them with ":00" and parses
     * the result with the pattern "yyyy-MM-dd HH:mm:ss", so every place that sets them must keep
     * these zero-padded formats.
     */
    private String mDate    = "";
    private String mTime    = "";
    /**
     * mReminderTime holds one entry of reminder_time_value, which submitData splits at a space
     * into a count and a unit letter. mReminderKm holds a kilometre offset, where 0 means no
     * offset was chosen.
     */
    private String mReminderTime = "";
    private int mReminderKm     = 0;
    /**
     * Filled only through onVehicleSelected; submitData reads its id after hasVehicle has passed.
     */
    private Vehicle mVehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_schedule);
        setupSubActivity(getString(R.string.text_input_schedule));

        Bundle bundle = getIntent().getExtras();

        // When the activity is recreated, the saved state replaces the launch extras, so
        // onSaveInstanceState data and the starting intent must both carry vehicle.idx.
        if (savedInstanceState != null)
            bundle = savedInstanceState;

        int vehicleIdx = bundle.getInt(Util.getIntentName("vehicle.idx"));

        mMasterDb           = new MasterDb(getDatabase());
        // Both lists are loaded for the current user before any spinner is built, because the
        // spinner adapters are filled from these fields.
        mServiceTypeList    = mMasterDb.getServiceTypeList(getCurrentUser().id);
        mExpenseTypeList    = mMasterDb.getExpenseTypeList(getCurrentUser().id);

        mTypeSp        = (MaterialSpinner) findViewById(R.id.sp_type);

        mServiceTypeSp = (MaterialSpinner) findViewById(R.id.sp_service_type);
        mExpenseTypeSp = (MaterialSpinner) findViewById(R.id.sp_expense_type);

        mRepeatSw          = (SwitchCompat) findViewById(R.id.sw_repeat);
        mReminderTimeSw     = (SwitchCompat) findViewById(R.id.sw_reminder_time);
        mReminderKmSw       = (SwitchCompat) findViewById(R.id.sw_reminder_km);
        mDateCb         = (AppCompatCheckBox) findViewById(R.id.cb_date);
        mKilometerCb       = (AppCompatCheckBox) findViewById(R.id.cb_kilometer);

        mKilometerView     = findViewById(R.id.til_kilometer);
        mDateView      = findViewById(R.id.layout_date);
        mRepeatKmView       = findViewById(R.id.layout_repeat_km);
        mRepeatMonthView    = findViewById(R.id.layout_repeat_month);
        mReminderKmView     = findViewById(R.id.layout_reminder_km);
        mReminderTimeView   = findViewById(R.id.layout_reminder_time);

        mDateEt         = (EditText) findViewById(R.id.et_date);
        mTimeEt         = (EditText) findViewById(R.id.et_hour);
        mKilometerEt       = (EditText) findViewById(R.id.et_kilometer);
        mRepeatKmEt         = (EditText) findViewById(R.id.et_repeat_km);
        mRepeatMonthEt      = (EditText) findViewById(R.id.et_repeat_month);
        mNotesEt        = (EditText) findViewById(R.id.et_notes);

        mAtTv           = (TextView) findViewById(R.id.tv_at);
        mLastTv         = (TextView) findViewById(R.id.tv_last);
        mReminderTimeTv     = (TextView) findViewById(R.id.tv_reminder_time);
        mReminderKmTv       = (TextView) findViewById(R.id.tv_reminder_km);

        View dateView   = findViewById(R.id.view_date);
        View hourView   = findViewById(R.id.view_hour);

        // Each picker is built once, seeded with the current moment, and shown again on every tap
        // of its view.
        createDatePickerDialog();
        createTimePickerDialog();

        dateView.setOnClickListener(this);
        hourView.setOnClickListener(this);

        // Display text and stored value are built separately: the box shows a padded day, the
        // month name and the year, while mDate keeps numeric yyyy-MM-dd. Calendar.MONTH is
        // zero-based, hence the +1 in both.
        Calendar c  = Calendar.getInstance();
        String month    = DateUtil.getMonth(c.get(Calendar.MONTH) + 1);
        String date     = StringUtil.pad(c.get(Calendar.DAY_OF_MONTH)) + " " + month + " " + c.get(Calendar.YEAR);

        mDate = StringUtil.pad(c.get(Calendar.YEAR)) + "-" + StringUtil.pad(c.get(Calendar.MONTH)+1) + "-" + StringUtil.pad(c.get(Calendar.DAY_OF_MONTH));
        mTime = DateUtil.timeMilisToString(System.currentTimeMillis(), "HH:mm");

        mDateEt.setText(date);
        mTimeEt.setText(mTime);
        // TYPE_NULL keeps the soft keyboard closed, so these two boxes change only through the
        // pickers opened from the views around them.
        mDateEt.setInputType(InputType.TYPE_NULL);
        mTimeEt.setInputType(InputType.TYPE_NULL);

        mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));

        mReminderTimeTv.setOnClickListener(this);
        mReminderKmTv.setOnClickListener(this);

        // With the switch on, the caption becomes the "each" wording, the checkbox captions are
        // cleared and the repeat-interval rows appear; with it off, the captions and the "at"
        // wording return and the rows hide. submitData reads the repeat inputs only while this
        // switch is on.
        mRepeatSw.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                mLastTv.setVisibility(View.VISIBLE);
                mAtTv.setText(getString(R.string.text_each));
                mDateCb.setText("");
                mKilometerCb.setText("");

                mRepeatKmView.setVisibility(View.VISIBLE);
                mRepeatMonthView.setVisibility(View.VISIBLE);
            } else {
                mLastTv.setVisibility(View.GONE);
                mAtTv.setText(getString(R.string.text_at));
                mDateCb.setText(getString(R.string.text_date));
                mKilometerCb.setText(getString(R.string.text_kilometer));

                mRepeatKmView.setVisibility(View.GONE);
                mRepeatMonthView.setVisibility(View.GONE);
            }
        });

        // Starting state for the kilometre part: its input row, its reminder row and label, and
        // the "last" label are hidden, and the repeat-km input is disabled until the kilometre
        // checkbox enables it.
        mKilometerView.setVisibility(View.GONE);
        mLastTv.setVisibility(View.GONE);
        mRepeatKmEt.setEnabled(false);
        mReminderKmView.setVisibility(View.GONE);
        mReminderKmTv.setVisibility(View.GONE);

        // At least one of the date and kilometre parts must stay checked. Unchecking date while
        // kilometre is off re-checks it and keeps the date row visible. Otherwise the date row,
        // the time reminder row and label, and the repeat-month input follow the checkbox state.
        mDateCb.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!checked && !mKilometerCb.isChecked()) {
                compoundButton.setChecked(true);
                mDateView.setVisibility(View.VISIBLE);
            } else {
                mDateView.setVisibility(checked ? View.VISIBLE : View.GONE);
                mReminderTimeView.setVisibility(checked ? View.VISIBLE : View.GONE);
                mReminderTimeTv.setVisibility(checked ? View.VISIBLE : View.GONE);
                mRepeatMonthEt.setEnabled(checked);
            }
        });

        // Same rule as the date checkbox, applied to the kilometre part: unchecking it while date
        // is off re-checks it. Otherwise the kilometre input, the km reminder row and label, and
        // the repeat-km input follow the checkbox.
        mKilometerCb.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!checked && !mDateCb.isChecked()) {
                compoundButton.setChecked(true);
                mKilometerView.setVisibility(View.VISIBLE);
            } else {
                mKilometerView.setVisibility(checked ? View.VISIBLE : View.GONE);
                mReminderKmView.setVisibility(checked ? View.VISIBLE : View.GONE);
                mReminderKmTv.setVisibility(checked ? View.VISIBLE : View.GONE);
                mRepeatKmEt.setEnabled(checked);
            }
        });

        // Initial visibility of the two type spinners, before the type spinner's selection
        // listener starts toggling them.
        mServiceTypeSp.setVisibility(View.VISIBLE);
        mExpenseTypeSp.setVisibility(View.GONE);

        // The type spinner is set up first; the service and expense spinners start with no type
        // id, so each opens on its new-item entry.
        setupTypeSpinner();
        setupServiceTypeSpinner();
        setupExpenseTypeSpinner();

        showCustomToolbar(getString(R.string.text_input_schedule), vehicleIdx);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Done runs submitData, and the call still falls through to the superclass so it can
        // handle other items such as navigation.
        if (id == R.id.action_done)
            submitData();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onVehicleSelected(Vehicle v, int vehicleIdx) {
        mVehicle = v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the database handle on each resume, so lists written by other screens are
        // visible. The offline warning is shown early because submitting needs the network.
        mMasterDb.reload(getDatabase());

        if (!isNetworkOn(this))
            showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a creation screen returns RESULT_OK, the list is fetched again and the spinner is
        // rebuilt with the new id preselected. Other results leave the list and the spinner
        // untouched.
        switch (requestCode) {
            case RC_ADD_ST :
                if (resultCode == RESULT_OK) {
                    mMasterDb.reload(getDatabase());

                    String serviceTypeId = data.getStringExtra(Util.getIntentName("service.type.id"));

                    mServiceTypeList = mMasterDb.getServiceTypeList(getCurrentUser().id);
                    setupServiceTypeSpinner(serviceTypeId);
                }
                break;
            case RC_ADD_ET :
                if (resultCode == RESULT_OK) {
                    mMasterDb.reload(getDatabase());

                    String expenseTypeId = data.getStringExtra(Util.getIntentName("expense.type.id"));

                    mExpenseTypeList = mMasterDb.getExpenseTypeList(getCurrentUser().id);
                    setupExpenseTypeSpinner(expenseTypeId);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The reminder labels open their choosers only while the matching switch is on; tapping a
        // label with its switch off does nothing.
        if (view.getId() == R.id.view_date)
            mDatePickerDialog.show(getFragmentManager(), "date");
        else if (view.getId() == R.id.view_hour)
            mTimePickerDialog.show(getFragmentManager(), "time");
        else if (view.getId() == R.id.tv_reminder_time && mReminderTimeSw.isChecked())
            showReminderTimeChooser();
        else if (view.getId() == R.id.tv_reminder_km && mReminderKmSw.isChecked())
            showReminderKmChooser();
    }

    /**
     * Entries are service at position 0 and expense at position 1. The listener shows the spinner
     * for whichever kind is selected and hides the other. The spinner starts on position 1.
     */
    private void setupTypeSpinner() {
        String[] typeName    = new String[]{getString(R.string.text_service), getString(R.string.text_expense)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, typeName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSp.setAdapter(adapter);
        mTypeSp.setSelection(1);
        mTypeSp.setPaddingSafe(0, 0, 0, 0);
        mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    mServiceTypeSp.setVisibility(View.VISIBLE);
                    mExpenseTypeSp.setVisibility(View.GONE);
                } else {
                    mServiceTypeSp.setVisibility(View.GONE);
                    mExpenseTypeSp.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Builds spinner labels with the new-item entry at index 0 and the type names after it in list
     * order, so the type at list index i appears at array index i+1. A null list yields only the
     * new-item entry; two types give an array of length 3.
     */
    private String[] getServiceTypeList() {
        String[] status;

        if (mServiceTypeList == null) {
            status    = new String[]{getString(R.string.text_new_item)};
        } else {
            int total = mServiceTypeList.size();
            status    = new String[total + 1];
            status[0] = getString(R.string.text_new_item);

            for (int i = 1; i <= total; i ++) {
                status[i] = mServiceTypeList.get(i - 1).name;
            }
        }

        return status;
    }

    /**
     * Returns the array index of the matching id (list index + 1), or -1 when the list is null or
     * nothing matches, which includes the empty id used by the default setup.
     */
    private int getServiceTypeIdx(String serviceTypeId) {
        if (mServiceTypeList == null) {
            return -1;
        }

        int total = mServiceTypeList.size();

        for (int i = 0; i < total; i ++) {
            if (mServiceTypeList.get(i).id.equals(serviceTypeId)) {
                return i + 1;
            }
        }

        return -1;
    }

    private void setupServiceTypeSpinner() {
        setupServiceTypeSpinner("");
    }

    /**
     * setSelection adds one more to the index. A match at list index 0 gives getServiceTypeIdx 1
     * and selection 2, and no match gives selection 0. submitData reverses this by subtracting 2
     * from the selected position.
     */
    private void setupServiceTypeSpinner(String serviceTypeId) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, getServiceTypeList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServiceTypeSp.setAdapter(adapter);
        mServiceTypeSp.setSelection(getServiceTypeIdx(serviceTypeId) + 1);
        mServiceTypeSp.setPaddingSafe(0, 0, 0, 0);
        mServiceTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the new-item entry opens ServiceTypeAddActivity; its result returns
                // through RC_ADD_ST to rebuild this spinner.
                if (position == 0)
                    startActivityForResult(new Intent(getActivity(), ServiceTypeAddActivity.class), RC_ADD_ST);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Same layout as getServiceTypeList: a new-item entry first, then the expense type names
     * shifted by one.
     */
    private String[] getExpenseTypeList() {
        String[] status;

        if (mExpenseTypeList == null) {
            status    = new String[]{getString(R.string.text_new_item)};
        } else {
            int total = mExpenseTypeList.size();
            status    = new String[total + 1];
            status[0] = getString(R.string.text_new_item);

            for (int i = 1; i <= total; i ++) {
                status[i] = mExpenseTypeList.get(i - 1).name;
            }
        }

        return status;
    }

    /**
     * Returns list index + 1 for a matching expense type id, or -1 for a null list or no match.
     */
    private int getExpenseTypeIdx(String expenseTypeId) {
        if (mExpenseTypeList == null) {
            return -1;
        }

        int total = mExpenseTypeList.size();

        for (int i = 0; i < total; i ++) {
            if (mExpenseTypeList.get(i).id.equals(expenseTypeId)) {
                return i + 1;
            }
        }

        return -1;
    }

    private void setupExpenseTypeSpinner() {
        setupExpenseTypeSpinner("");
    }

    /**
     * Uses the same offsets as the service spinner: a match at list index i lands at position i+2
     * and no match at position 0. Picking position 0 opens ExpenseTypeAddActivity with RC_ADD_ET.
     */
    private void setupExpenseTypeSpinner(String expenseTypeId) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, getExpenseTypeList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpenseTypeSp.setAdapter(adapter);
        mExpenseTypeSp.setSelection(getExpenseTypeIdx(expenseTypeId) + 1);
        mExpenseTypeSp.setPaddingSafe(0, 0, 0, 0);
        mExpenseTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    startActivityForResult(new Intent(getActivity(), ExpenseTypeAddActivity.class), RC_ADD_ET);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void createDatePickerDialog() {
        Calendar c  = Calendar.getInstance();

        // The picker reports a zero-based month, so it is incremented before use. For example, day
        // 7 of month index 2 becomes monthOfYear 3, so mDate ends in "-03-07" and the box shows
        // "07", the month name and the year.
        mDatePickerDialog = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
            monthOfYear ++;
            String month = DateUtil.getMonth(monthOfYear);
            String date  = StringUtil.pad(dayOfMonth) + " " + month + " " + year;

            mDate = year + "-" + StringUtil.pad(monthOfYear) + "-" + StringUtil.pad(dayOfMonth);
            mDateEt.setText(date);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private void createTimePickerDialog() {
        Calendar c  = Calendar.getInstance();

        // Hour and minute are zero-padded, so 9:05 is stored as "09:05".
        mTimePickerDialog = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
            mTime = StringUtil.pad(hourOfDay) + ":" + StringUtil.pad(minute);
            mTimeEt.setText(mTime);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), false);
    }

    /**
     * The name and value arrays are matched by index, so `which` selects both the label shown and
     * the value kept in mReminderTime for submitData to split.
     */
    private void showReminderTimeChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.text_remind_me_at)
            .setItems(R.array.reminder_time_name, (dialogInterface, which) -> {
                String[] reminderName = getResources().getStringArray(R.array.reminder_time_name);
                String[] reminderValue = getResources().getStringArray(R.array.reminder_time_value);

                mReminderTimeTv.setText(reminderName[which]);
                mReminderTime = reminderValue[which];
            });

        builder.create().show();
    }

    /**
     * Same index pairing as the time chooser, but the values are integers, so the chosen kilometre
     * offset goes straight into mReminderKm.
     */
    private void showReminderKmChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.text_remind_me_at)
            .setItems(R.array.reminder_km_name, (dialogInterface, which) -> {
                String[] reminderName = getResources().getStringArray(R.array.reminder_km_name);
                int[] reminderValue   = getResources().getIntArray(R.array.reminder_km_value);

                mReminderKmTv.setText(reminderName[which]);
                mReminderKm = reminderValue[which];
            });

        builder.create().show();
    }

    /**
     * Checks run in a fixed order and each failure returns early: vehicle, then network, then form
     * completeness. Only after all three pass is the Schedule built and sent.
     */
    private void submitData() {
        String kilometer    = mKilometerEt.getText().toString();
        String repeatMonth    = mRepeatMonthEt.getText().toString();
        String repeatKm     = mRepeatKmEt.getText().toString();

        hideKeyboard(mKilometerEt);

        // With no vehicle, nothing is validated; the alert's positive handler calls addVehicle,
        // and the negative one just closes.
        if (!hasVehicle()) {
            showAlert(
                    99,
                    getString(R.string.text_novehicle),
                    R.string.text_no,
                    R.string.text_yes,
                    new CustomAlert.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick(int tag) {
                            addVehicle();
                        }

                        @Override
                        public void onNegativeClick(int tag) { }
                    });

            return;
        }

        // The network check comes before validation because add posts to the server.
        if (!isNetworkOn(getActivity())) {
            showSnackBar(mKilometerEt, getString(R.string.text_network_problem));
            return;
        }

        // Any one condition blocks submission. The blocks below re-test each condition on its own,
        // so every failing field gets its own error before a single snackbar. Type position 0, or
        // a type spinner at position 1 or below, counts as no choice. Each checked part needs its
        // value, and with repeat on, each checked part also needs its interval.
        if (mTypeSp.getSelectedItemPosition() == 0 ||
            (mTypeSp.getSelectedItemPosition() == 1 && mServiceTypeSp.getSelectedItemPosition() <= 1) ||
            (mTypeSp.getSelectedItemPosition() == 2 && mExpenseTypeSp.getSelectedItemPosition() <= 1) ||
            (mDateCb.isChecked() && (mDate.equals("") || mTime.equals(""))) ||
            (mKilometerCb.isChecked() && kilometer.equals("")) ||
            (mRepeatSw.isChecked() && mDateCb.isChecked() && repeatMonth.equals("")) ||
            (mRepeatSw.isChecked() && mKilometerCb.isChecked() && repeatKm.equals(""))
        ) {
            if (mTypeSp.getSelectedItemPosition() == 0)
                mTypeSp.setError(getString(R.string.text_choose_one));

            if (mTypeSp.getSelectedItemPosition() == 1 && mServiceTypeSp.getSelectedItemPosition() <= 1)
                mServiceTypeSp.setError(getString(R.string.text_choose_one));

            if (mTypeSp.getSelectedItemPosition() == 2 && mExpenseTypeSp.getSelectedItemPosition() <= 1)
                mExpenseTypeSp.setError(getString(R.string.text_choose_one));

            if (mDateCb.isChecked() && (mDate.equals("") || mTime.equals(""))) {
                mDateEt.setError(getString(R.string.text_no_empty));
                mTimeEt.setError(getString(R.string.text_no_empty));
            }

            if (mKilometerCb.isChecked() && kilometer.equals(""))
                ((TextInputLayout) findViewById(R.id.til_kilometer)).setError(getString(R.string.text_no_empty));

            if (mRepeatSw.isChecked() && mDateCb.isChecked() && repeatMonth.equals(""))
                mRepeatMonthEt.setError(getString(R.string.text_no_empty));

            if (mRepeatSw.isChecked() && mKilometerCb.isChecked() && repeatKm.equals(""))
                mRepeatKmEt.setError(getString(R.string.text_no_empty));

            showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
            return;
        }

        // Subtracting 2 turns the selected spinner position back into a list index, undoing the +2
        // offset from setup. The type kind that was not chosen gets an empty id.
        String serviceTypeId = (mTypeSp.getSelectedItemPosition() == 1 ? mServiceTypeList.get(mServiceTypeSp.getSelectedItemPosition() - 2).id : "");
        String expenseTypeId = (mTypeSp.getSelectedItemPosition() == 2 ? mExpenseTypeList.get(mExpenseTypeSp.getSelectedItemPosition() - 2).id : "");

        // A reminder date is computed only when the date part is checked, the time reminder switch
        // is on and a value was chosen. The value splits into a count and a unit, and the count is
        // subtracted from the schedule's date and time. For a schedule at 09:05, "30 i" gives
        // 08:35 and "2 h" gives 07:05.
        String reminderDate = "";
        if (mDateCb.isChecked() && mReminderTimeSw.isChecked() && !mReminderTime.equals("")) {
            String[] reminder = mReminderTime.split(" ");
            DateTime tmpDate = DateTime.parse(mDate + " " + mTime + ":00", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));

            // "h" = hours, "i" = minutes, anything else = days
            switch (reminder[1]) {
                default :
                    tmpDate = tmpDate.minusDays(Integer.parseInt(reminder[0]));
                    break;
                case "h" :
                    tmpDate = tmpDate.minusHours(Integer.parseInt(reminder[0]));
                    break;
                case "i" :
                    tmpDate = tmpDate.minusMinutes(Integer.parseInt(reminder[0]));
                    break;
            }

            // Formatted with the same pattern that onDate uses below, so both timestamps share one
            // layout.
            reminderDate = DateUtil.timeMilisToString(tmpDate.getMillis(), "yyyy-MM-dd HH:mm:ss");
        }

        // The km reminder is an absolute odometer reading: the due kilometre minus the chosen
        // offset. A due reading of 10000 with an offset of 500 gives 9500. It stays 0 when the km
        // part, the switch or the offset is unset.
        int reminderKm = 0;
        if (mKilometerCb.isChecked() && mReminderKmSw.isChecked() && mReminderKm != 0)
            reminderKm = NumberUtil.integerOf(kilometer) - mReminderKm;

        // Both repeat values default to 0 and are filled only while repeat is on, and then only
        // for the parts that are checked.
        int repeatOnKm  = 0;
        int repeatOnTime  = 0;

        if (mRepeatSw.isChecked()) {
            if (mKilometerCb.isChecked())
                repeatOnKm = NumberUtil.integerOf(repeatKm);

            if (mDateCb.isChecked())
                repeatOnTime = NumberUtil.integerOf(repeatMonth);
        }

        Schedule schedule = new Schedule();
        schedule.vehicleId  = mVehicle.id;
        schedule.serviceTypeId  = serviceTypeId;
        schedule.expenseTypeId  = expenseTypeId;
        // An unchecked part is stored as an empty date string or a 0 kilometre, matching the
        // defaults of the reminder and repeat fields.
        schedule.onDate     = (mDateCb.isChecked() ? mDate + " " + mTime + ":00" : "");
        schedule.onKm       = (mKilometerCb.isChecked() ? NumberUtil.integerOf(kilometer) : 0);
        schedule.repeatKm   = repeatOnKm;
        schedule.repeatTime = repeatOnTime;
        schedule.reminderKm = reminderKm;
        schedule.reminderDate = reminderDate;
        schedule.notes      = mNotesEt.getText().toString();

        add(schedule);
    }

    /**
     * The progress dialog opens before the request, and every callback path closes it: the ok path
     * through UpdateTask.onPostExecute, and the zero and error paths directly. Only the ok path
     * finishes the activity; otherwise the form stays open for another try.
     */
    private void add(final Schedule schedule) {
        showProgressDialog();

        new ScheduleConnection(getClientToken(), getUserToken()).add(schedule, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync sync, String msg) {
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
     * Returns RESULT_OK with the currently selected vehicle index under the same extra name that
     * onCreate reads.
     */
    private void finishActivity() {
        Intent data = new Intent();
        data.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Writes the server's Sync record into the local database off the main thread. Afterwards, on
     * the main thread, it closes the progress dialog, shows the server message and finishes the
     * activity, so the screen closes only after the local write.
     */
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {
        Sync mSync;
        SyncDb mSyncDb;
        String mMsg;

        public UpdateTask(Sync sync, String msg) {
            mSync  = sync;
            mMsg   = msg;
            // The SyncDb is created when the task is constructed, on the calling thread, and then
            // used from doInBackground.
            mSyncDb = new SyncDb(getActivity(), getDatabase());
        }

        protected Long doInBackground(URL... urls) {
            mSyncDb.update(mSync);
            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) { }

        /**
         * Runs on the main thread after the database update, so the dialog, toast and finish calls
         * touch the UI safely in that order.
         */
        protected void onPostExecute(Long result) {
            dismissProgressDialog();

            showToast(mMsg);

            finishActivity();
        }

        protected void onPreExecute() { }

        protected void onCancelled() { }
    }
}
