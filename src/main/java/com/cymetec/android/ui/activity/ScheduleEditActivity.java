/*
 * Loads one schedule by the id passed in the launching intent, fills an edit form with it, and on
 * done validates the form, builds a fresh Schedule and sends it through ScheduleConnection. A
 * successful reply hands the returned Sync to UpdateTask, which writes it to the local database
 * off the main thread and then finishes with RESULT_OK and the selected vehicle index. The mIsInit
 * flag lets onCreate set the date and kilometer checkboxes freely before the rule that one of them
 * stays checked takes effect. Choosing the first entry of a type spinner opens an add screen, and
 * onActivityResult reloads that list and rebuilds the spinner with the new entry selected.
 * Reminders are held as offsets in the form and turned into absolute values only in submitData.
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
import com.cymetec.android.database.AlarmManagerDb;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.ScheduleDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.ScheduleConnection;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.ServiceType;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;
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
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Schedule Edit Activity.
 */


public class ScheduleEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the service type and expense type add screens; onActivityResult tells the
     * two results apart by these values.
     */
    public static final int RC_ADD_ST = 1000;
    public static final int RC_ADD_ET = 1001;

    private MasterDb mMasterDb;
    private AlarmManagerDb mAlarmManagerDb;
    /**
     * Type lists in the same order as the spinner entries built from them, so a spinner selection
     * position minus 2 indexes straight into the list in submitData.
     */
    private ArrayList<ExpenseType> mExpenseTypeList;
    private ArrayList<ServiceType> mServiceTypeList;
    private EditText mNotesEt;
    private EditText mKilometerEt;
    private EditText mDateEt;
    private EditText mTimeEt;
    private EditText mRepeatMonthEt;
    private EditText mRepeatKmEt;
    private MaterialSpinner mTypeSp;
    private MaterialSpinner mServiceTypeSp;
    private MaterialSpinner mExpenseTypeSp;
    private SwitchCompat mRepeatSw;
    private SwitchCompat mReminderKmSw;
    private SwitchCompat mReminderTimeSw;
    private AppCompatCheckBox mDateCb;
    private AppCompatCheckBox mKilometerCb;
    private View mKilometerView;
    private View mDateView;
    private View mRepeatKmView;
    private View mRepeatMonthView;
    private View mReminderKmView;
    private View mReminderTimeView;
    private TextView mAtTv;
    private TextView mLastTv;
    private TextView mReminderTimeTv;
    private TextView mReminderKmTv;

    private Vehicle mVehicle;
    private Schedule mSchedule;
    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;

    /**
     * Selected date as yyyy-MM-dd and time as HH:mm; submitData joins them with a space and
     * appends :00 to get the yyyy-MM-dd HH:mm:ss form stored in Schedule.onDate.
     */
    private String mDate = "";
    private String mTime = "";
    /**
     * Chosen reminder offset as a value from reminder_time_value, which submitData splits on a
     * space into a count and a unit, where h means hours, i minutes and anything else days; empty
     * means no offset chosen.
     */
    private String mReminderTime = "";
    /**
     * Chosen reminder distance before the target kilometer, 0 meaning none; it is an offset, and
     * submitData subtracts it from the kilometer field to get the stored value.
     */
    private int mReminderKm = 0;
    /**
     * True only while onCreate fills the form; the checkbox listeners skip the keep-one-checked
     * rule while it is set, so the saved state can be applied in any order.
     */
    private boolean mIsInit = true;

    /**
     * Order matters here: the listeners on the repeat switch and both checkboxes are registered
     * before their setChecked calls, so restoring the saved schedule also runs their visibility
     * logic, and mIsInit is cleared last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_schedule);
        setupSubActivity(getString(R.string.text_edit_schedule));

        Bundle extra = validateIntentExtra(savedInstanceState);

        // Get log id
        String logId = extra.getString(Util.getIntentName("log.id"));

        mMasterDb = new MasterDb(getDatabase());
        mAlarmManagerDb = new AlarmManagerDb(getDatabase());
        // The vehicle is looked up from the loaded schedule, so the schedule must load first;
        // mVehicle supplies the vehicleId sent on submit unless onVehicleSelected replaces it.
        mSchedule = new ScheduleDb(getDatabase()).getDetail(logId);
        mVehicle = new VehicleDb(getDatabase()).getDetail(mSchedule.vehicleId);
        // Type lists are per user and must be loaded before setupServiceTypeSpinner and
        // setupExpenseTypeSpinner read them at the end of onCreate.
        mServiceTypeList = mMasterDb.getServiceTypeList(getCurrentUser().id);
        mExpenseTypeList = mMasterDb.getExpenseTypeList(getCurrentUser().id);

        // Find views
        mTypeSp = (MaterialSpinner) findViewById(R.id.sp_type);
        mServiceTypeSp = (MaterialSpinner) findViewById(R.id.sp_service_type);
        mExpenseTypeSp = (MaterialSpinner) findViewById(R.id.sp_expense_type);

        mRepeatSw = (SwitchCompat) findViewById(R.id.sw_repeat);
        mReminderTimeSw = (SwitchCompat) findViewById(R.id.sw_reminder_time);
        mReminderKmSw = (SwitchCompat) findViewById(R.id.sw_reminder_km);

        mDateCb = (AppCompatCheckBox) findViewById(R.id.cb_date);
        mKilometerCb = (AppCompatCheckBox) findViewById(R.id.cb_kilometer);

        mKilometerView = findViewById(R.id.til_kilometer);
        mDateView = findViewById(R.id.layout_date);
        mRepeatKmView = findViewById(R.id.layout_repeat_km);
        mRepeatMonthView = findViewById(R.id.layout_repeat_month);
        mReminderKmView = findViewById(R.id.layout_reminder_km);
        mReminderTimeView = findViewById(R.id.layout_reminder_time);

        mDateEt = (EditText) findViewById(R.id.et_date);
        mTimeEt = (EditText) findViewById(R.id.et_hour);
        mKilometerEt = (EditText) findViewById(R.id.et_kilometer);
        mRepeatKmEt = (EditText) findViewById(R.id.et_repeat_km);
        mRepeatMonthEt = (EditText) findViewById(R.id.et_repeat_month);
        mNotesEt = (EditText) findViewById(R.id.et_notes);

        mAtTv = (TextView) findViewById(R.id.tv_at);
        mLastTv = (TextView) findViewById(R.id.tv_last);
        mReminderTimeTv = (TextView) findViewById(R.id.tv_reminder_time);
        mReminderKmTv = (TextView) findViewById(R.id.tv_reminder_km);

        // Find touch views & add listener
        View dateTv = findViewById(R.id.view_date);
        View hourTv = findViewById(R.id.view_hour);

        // Create pickers
        createDatePickerDialog();
        createTimePickerDialog();

        // Setup touch listener
        dateTv.setOnClickListener(this);
        hourTv.setOnClickListener(this);

        // Set date & time
        if (!mSchedule.onDate.equals("")) {
            // An existing date is split into day, month name and year for display, while mDate and
            // mTime keep the machine forms used by submitData. The month number loses any leading
            // zero before DateUtil.getMonth turns it into a name, so 03 becomes 3.
            String dateMonth = DateUtil.format(mSchedule.onDate, "MM");
            if (dateMonth.startsWith("0")) dateMonth = dateMonth.substring(1);
            String month = DateUtil.getMonth(Integer.parseInt(dateMonth));
            String day = DateUtil.format(mSchedule.onDate, "dd");
            String year = DateUtil.format(mSchedule.onDate, "yyyy");
            String dateStr = day + " " + month + " " + year;
            mDate = DateUtil.format(mSchedule.onDate, "yyyy-MM-dd");
            mTime = DateUtil.format(mSchedule.onDate, "HH:mm");
            mDateEt.setText(dateStr);
            mTimeEt.setText(mTime);
        } else {
            // Get calendar instance
            Calendar c = Calendar.getInstance();
            // Get date
            int month = c.get(Calendar.MONTH);
            // With no saved date the form starts at the current day and time. Calendar.MONTH
            // counts from 0, hence month + 1 both for the name and for mDate, so the calendar's 2
            // becomes 3 and pads to 03.
            String mMonth = DateUtil.getMonth(month + 1);
            int day = c.get(Calendar.DAY_OF_MONTH);
            String dayStr = StringUtil.pad(day);
            int year = c.get(Calendar.YEAR);
            String dateStr = dayStr + " " + mMonth + " " + year;
            mDate = StringUtil.pad(year) + "-" + StringUtil.pad(month + 1) + "-" + StringUtil.pad(day);
            mTime = DateUtil.timeMilisToString(System.currentTimeMillis(), "HH:mm");
            mDateEt.setText(dateStr);
            mTimeEt.setText(mTime);
        }

        // Disable soft keyboard
        mDateEt.setInputType(InputType.TYPE_NULL);
        // With input type TYPE_NULL the soft keyboard stays away from the date and time fields,
        // which are filled through the picker dialogs opened from view_date and view_hour.
        mTimeEt.setInputType(InputType.TYPE_NULL);

        // Enable comma separator on kilometer
        mKilometerEt.addTextChangedListener(new NumberTextWatcher(mKilometerEt));
        // Both kilometer inputs are formatted by NumberTextWatcher as the user types; submitData
        // converts their text with NumberUtil.integerOf.
        mRepeatKmEt.addTextChangedListener(new NumberTextWatcher(mRepeatKmEt));

        // Set on click listener
        mReminderTimeTv.setOnClickListener(this);
        // Reminder labels are clickable, but onClick opens a chooser only while the matching
        // reminder switch is on.
        mReminderKmTv.setOnClickListener(this);

        // Repeat mode swaps the at label for each, shows the last label and both repeat inputs,
        // and blanks the checkbox captions; turning it off restores the captions and hides the
        // repeat inputs. Whether each repeat input is enabled is governed separately by the date
        // and kilometer checkboxes.
        mRepeatSw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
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

        // Set visibility
        mKilometerView.setVisibility(View.GONE);
        mLastTv.setVisibility(View.GONE);
        mRepeatKmEt.setEnabled(false);
        mReminderKmView.setVisibility(View.GONE);
        mReminderKmTv.setVisibility(View.GONE);

        // Set on checked change listener
        mDateCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Do not allow both unchecked
            if (!isChecked && !mKilometerCb.isChecked() && !mIsInit) {
                // Unchecking the date box while the kilometer box is also off is undone: checking
                // it again calls this listener once more with isChecked true, which re-shows the
                // date parts, and the return skips the hiding below.
                buttonView.setChecked(true);
                mDateView.setVisibility(View.VISIBLE);

                // Terminate, do not run following codes
                return;
            }

            // Date mode shows the date row and time reminder and enables the repeat month input;
            // the repeat inputs themselves stay hidden unless mRepeatSw is on.
            mDateView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mReminderTimeView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mReminderTimeTv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mRepeatMonthEt.setEnabled(isChecked);
        });

        // Mirror of the date box rule, so after setup at least one of date or kilometer stays
        // checked; this box controls the kilometer field, the km reminder and the repeat km input.
        mKilometerCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Do not allow both unchecked
            if (!isChecked && !mDateCb.isChecked() && !mIsInit) {
                buttonView.setChecked(true);
                mKilometerView.setVisibility(View.VISIBLE);
                // Terminate, do not run following codes
                return;
            }
            mKilometerView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mReminderKmView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mReminderKmTv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mRepeatKmEt.setEnabled(isChecked);
        });

        // Service type spinner visibility.
        mServiceTypeSp.setVisibility(View.VISIBLE);
        // The service type list is shown first; the type spinner's listener switches between the
        // two lists once a type is selected.
        mExpenseTypeSp.setVisibility(View.GONE);

        // Switch
        mRepeatSw.setChecked(
                (mSchedule.repeatKm != 0 || mSchedule.repeatTime != 0) ? true : false);
        // Each switch is on when its stored value is set: repeat when either repeat value is
        // nonzero, km reminder when reminderKm is nonzero, time reminder when reminderDate is not
        // empty.
        mReminderKmSw.setChecked((mSchedule.reminderKm != 0) ? true : false);
        mReminderTimeSw.setChecked((!mSchedule.reminderDate.equals("")) ? true : false);

        // Set repeat km
        mRepeatKmEt.setText(String.valueOf(mSchedule.repeatKm));
        // Repeat values are written even when zero, so an unused repeat field shows 0 rather than
        // staying blank.
        mRepeatMonthEt.setText(String.valueOf(mSchedule.repeatTime));

        // Set default kilometer
        mKilometerEt.setText(String.valueOf(mSchedule.onKm));

        // Set notes
        mNotesEt.setText(mSchedule.notes);

        // Date mode is on when the schedule repeats by time or has a date; kilometer mode when it
        // repeats by km or has a target km. A schedule with neither leaves both off, which mIsInit
        // still allows here.
        mDateCb.setChecked((mSchedule.repeatTime != 0 || !mSchedule.onDate.equals("")) ?
                true : false);
        mKilometerCb.setChecked((mSchedule.repeatKm != 0 || mSchedule.onKm != 0) ?
                true : false);

        if (mSchedule.reminderKm != 0) {
            // Rebuilds the reminder label from the stored absolute value and also sets
            // mReminderKm, so submitting without touching it keeps the same reminder.
            mReminderKmTv.setText(getSelectedReminderKm());
        }

        if (!mSchedule.reminderDate.equals("")) {
            // Likewise getSelectedReminderTime recovers the offset from the stored date and
            // reminder date and sets mReminderTime.
            mReminderTimeTv.setText(getSelectedReminderTime());
        }

        // Spinners are set up after mSchedule is loaded because each picks its initial selection
        // from the schedule's type ids.
        setupTypeSpinner();
        setupServiceTypeSpinner();
        setupExpenseTypeSpinner();

        // From here on the checkbox listeners enforce that at least one of date and kilometer
        // stays checked.
        mIsInit = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done runs submitData, which either flags the incomplete fields or starts the network
        // edit.
        if (item.getItemId() == R.id.action_done) {
            submitData();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onVehicleSelected(Vehicle vehicle, int position) {
        // The vehicle picked through the base class replaces the one loaded with the schedule, so
        // the edit is sent under the new vehicle id.
        mVehicle = vehicle;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both database helpers are re-pointed at the handle getDatabase() currently returns, and
        // the network warning appears early because submitting needs a connection.
        mMasterDb.reload(getDatabase());
        mAlarmManagerDb.reload(getDatabase());
        if (!isNetworkOn(this)) {
            showSnackBar(mKilometerEt,
                    getString(R.string.text_network_problem));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new service type was added: reload the master data and rebuild the spinner so the
        // returned id is selected instead of the schedule's own type.
        if (requestCode == RC_ADD_ST && resultCode == RESULT_OK) {
            mMasterDb.reload(getDatabase());

            // Get new service type id, always reinit the list.
            String newServiceTypeId = data.getStringExtra(
                    Util.getIntentName("service.type.id"));
            mServiceTypeList = mMasterDb.getServiceTypeList(getCurrentUser().id);
            // Setup again so new service type id will be included
            setupServiceTypeSpinner(newServiceTypeId);
        } else if (requestCode == RC_ADD_ET && resultCode == RESULT_OK) {
            mMasterDb.reload(getDatabase());

            // Get new expense type id, always reinit the list.
            String newExpenseTypeId = data.getStringExtra(
                    Util.getIntentName("expense.type.id"));
            mExpenseTypeList = mMasterDb.getExpenseTypeList(getCurrentUser().id);
            // Setup again so new expense type id will be included
            setupExpenseTypeSpinner(newExpenseTypeId);
        }
    }

    @Override
    public void onClick(View v) {
        // Pickers are shown through the fragment manager under the tags date and time; each writes
        // its result back into mDate or mTime and the matching field.
        if (v.getId() == R.id.view_date) {
            mDatePickerDialog.show(getFragmentManager(), "date");
        } else if (v.getId() == R.id.view_hour) {
            mTimePickerDialog.show(getFragmentManager(), "time");
        } else if (v.getId() == R.id.tv_reminder_time && mReminderTimeSw.isChecked()) {
            showReminderTimeChooser();
        } else if (v.getId() == R.id.tv_reminder_km && mReminderKmSw.isChecked()) {
            showReminderKmChooser();
        }
    }

    /**
     * Two entries, service then expense; the schedule counts as a service when serviceTypeId is
     * non-empty and as an expense otherwise.
     */
    private void setupTypeSpinner() {
        String[] type = new String[]{
                getString(R.string.text_service),
                getString(R.string.text_expense)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.simple_spinner_dropdown_item, type);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        int typeIdx = (mSchedule.serviceTypeId != null && !mSchedule.serviceTypeId.equals("")) ? 0 : 1;

        mTypeSp.setAdapter(adapter);
        // Selection positions here are 0 for nothing chosen, 1 for service and 2 for expense, the
        // same values submitData checks, while the item listener below treats position 0 as
        // service.
        mTypeSp.setSelection((typeIdx == 0) ? 1 : 2);
        mTypeSp.setPaddingSafe(0, 0, 0, 0);
        mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the type list matching the chosen kind stays visible.
                if (position == 0) {
                    mServiceTypeSp.setVisibility(View.VISIBLE);
                    mExpenseTypeSp.setVisibility(View.GONE);
                } else {
                    mServiceTypeSp.setVisibility(View.GONE);
                    mExpenseTypeSp.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // Build service type list
    private String[] getServiceTypeList() {
        // Entry 0 is always the new item label, so a null list gives a one-entry array and list
        // entry k sits at array index k + 1.
        String[] list = new String[]{getString(R.string.text_new_item)};
        if (mServiceTypeList == null) return list;

        int size = mServiceTypeList.size();
        list = new String[size + 1];
        list[0] = getString(R.string.text_new_item);
        for (int i = 1; i <= size; i++) {
            list[i] = mServiceTypeList.get(i - 1).name;
        }
        return list;
    }

    // Build list item index by its id.
    private int getServiceTypeIdx(String serviceTypeId) {
        // Returns the array index from getServiceTypeList, that is list index plus 1, or -1 when
        // the list or id is null or no id matches.
        if (mServiceTypeList == null || serviceTypeId == null) return -1;

        int size = mServiceTypeList.size();
        for (int i = 0; i < size; i++) {
            ServiceType serviceType = mServiceTypeList.get(i);
            if (serviceType.id.equals(serviceTypeId)) return i + 1;
        }
        return -1;
    }

    private void setupServiceTypeSpinner() {
        setupServiceTypeSpinner("");
    }

    // Setup service type spinner
    private void setupServiceTypeSpinner(String id) {
        ArrayAdapter<String> stAdapter = new ArrayAdapter<>(this,
                R.layout.simple_spinner_dropdown_item, getServiceTypeList());
        stAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Adds one more to reach the spinner's selection position. With types A and B and the
        // schedule on B, getServiceTypeIdx gives 2 and the selection is 3; submitData maps 3 - 2 =
        // 1 back to B. An unknown id gives -1 + 1 = 0, no choice, which submitData rejects. An
        // empty id keeps the schedule's own type.
        int serviceTypeIdx = getServiceTypeIdx(id.equals("") ? mSchedule.serviceTypeId : id) + 1;

        mServiceTypeSp.setAdapter(stAdapter);
        mServiceTypeSp.setSelection(serviceTypeIdx);
        mServiceTypeSp.setPaddingSafe(0, 0, 0, 0);
        mServiceTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the new item entry opens the add screen; its result returns through
                // onActivityResult under RC_ADD_ST.
                if (position == 0) {
                    Intent intent = new Intent(getActivity(), ServiceTypeAddActivity.class);
                    startActivityForResult(intent, RC_ADD_ST);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // Build expense type list
    private String[] getExpenseTypeList() {
        // Same layout as the service type array: new item label at index 0, then each expense type
        // name.
        String[] list = new String[]{getString(R.string.text_new_item)};
        if (mExpenseTypeList == null) return list;

        int size = mExpenseTypeList.size();
        list = new String[size + 1];
        list[0] = getString(R.string.text_new_item);
        for (int i = 1; i <= size; i++) {
            list[i] = mExpenseTypeList.get(i - 1).name;
        }
        return list;
    }

    // Build list item index by its id.
    private int getExpenseTypeIdx(String expenseTypeId) {
        // Same rule as getServiceTypeIdx: list index plus 1, or -1 for a null list, a null id or
        // no match.
        if (mExpenseTypeList == null || expenseTypeId == null) return -1;

        int size = mExpenseTypeList.size();
        for (int i = 0; i < size; i++) {
            ExpenseType expenseType = mExpenseTypeList.get(i);
            if (expenseType.id.equals(expenseTypeId)) return i + 1;
        }
        return -1;
    }

    private void setupExpenseTypeSpinner() {
        setupExpenseTypeSpinner("");
    }

    private void setupExpenseTypeSpinner(String id) {
        ArrayAdapter<String> dtAdapter = new ArrayAdapter<>(this,
                R.layout.simple_spinner_dropdown_item,
                getExpenseTypeList());
        dtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpenseTypeSp.setAdapter(dtAdapter);
        // An empty id means the schedule's expense type; one is added to reach the selection
        // position, so an id not found selects position 0.
        mExpenseTypeSp.setSelection(getExpenseTypeIdx(id.equals("") ? mSchedule.expenseTypeId : id) + 1);
        mExpenseTypeSp.setPaddingSafe(0, 0, 0, 0);
        mExpenseTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The new item entry opens the expense type add screen; its result returns under
                // RC_ADD_ET.
                if (position == 0) {
                    Intent intent = new Intent(getActivity(), ExpenseTypeAddActivity.class);
                    startActivityForResult(intent, RC_ADD_ET);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * The picker opens on the current date, not the schedule's. Its month counts from 0 and is
     * incremented before naming and padding; the callback keeps mDate as yyyy-MM-dd and the field
     * text as day, month name and year.
     */
    private void createDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        mDatePickerDialog = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {

            // Update date time button
            monthOfYear++;
            String month = DateUtil.getMonth(monthOfYear);
            String day = StringUtil.pad(dayOfMonth);
            String dateStr = day + " " + month + " " + year;
            mDate = year + "-" + StringUtil.pad(monthOfYear) + "-" + StringUtil.pad(dayOfMonth);
            mDateEt.setText(dateStr);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Built with the current hour, minute and second, and false selects the 12-hour display; the
     * callback stores a padded HH:mm, so hour 9 and minute 5 become 09:05.
     */
    private void createTimePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        mTimePickerDialog = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {

            // Update date time button
            mTime = StringUtil.pad(hourOfDay) + ":" + StringUtil.pad(minute);
            mTimeEt.setText(mTime);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), false);
    }

    private void showReminderTimeChooser() {

        // The names and values arrays are read as parallel: the tapped index picks the label from
        // reminder_time_name and the offset from reminder_time_value.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_remind_me_at)
                .setItems(R.array.reminder_time_name, (dialog, which) -> {
            String[] timeName = getResources().getStringArray(R.array.reminder_time_name);
            String[] timeValue = getResources().getStringArray(R.array.reminder_time_value);
            mReminderTimeTv.setText(timeName[which]);
            mReminderTime = timeValue[which];
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showReminderKmChooser() {

        // Same pattern for distance: the tapped index selects the label and the integer offset
        // that submitData later subtracts from the kilometer.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_remind_me_at)
                .setItems(R.array.reminder_km_name, (dialog, which) -> {
                    String[] remindName = getResources().getStringArray(R.array.reminder_km_name);
                    int[] remindValue = getResources().getIntArray(R.array.reminder_km_value);
                    mReminderKmTv.setText(remindName[which]);
                    mReminderKm = remindValue[which];
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Stored reminderKm is absolute, so the offset is onKm minus reminderKm: onKm 10000 and
     * reminderKm 9500 give 500, which is matched against reminder_km_value. No match returns an
     * empty label and leaves mReminderKm unchanged.
     */
    private String getSelectedReminderKm() {
        String[] remindName = getResources().getStringArray(R.array.reminder_km_name);
        int[] remindValue = getResources().getIntArray(R.array.reminder_km_value);
        for (int i = 0; i < remindValue.length; i++) {
            if (remindValue[i] == (mSchedule.onKm - mSchedule.reminderKm)) {
                mReminderKm = remindValue[i];
                return remindName[i];
            }
        }
        return "";
    }

    /**
     * The offset rebuilt by getReminderTime is compared as a string with reminder_time_value, so
     * both use the count, space, unit form; no match gives an empty label.
     */
    private String getSelectedReminderTime() {
        String[] timeName = getResources().getStringArray(R.array.reminder_time_name);
        String[] timeValue = getResources().getStringArray(R.array.reminder_time_value);
        for (int i = 0; i < timeValue.length; i++) {
            if (timeValue[i].equals(getReminderTime())) {
                mReminderTime = timeValue[i];
                return timeName[i];
            }
        }
        return "";
    }

    /**
     * Measures from reminderDate to onDate and reports the first positive field among days, hours
     * and minutes, checked in that order. With onDate at 10:00 and reminderDate at 08:00 the same
     * day, days are 0 and hours 2, so the result is 2 h. Both stored values must parse as
     * yyyy-MM-dd HH:mm:ss.
     */
    private String getReminderTime() {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTime saveDate = DateTime.parse(mSchedule.onDate, dtf);
        DateTime reminderDate = DateTime.parse(mSchedule.reminderDate, dtf);

        Period period = new Period(reminderDate, saveDate);
        int days = period.getDays();
        int hours = period.getHours();
        int minutes = period.getMinutes();

        if (days > 0) {
            return days + " d";
        } else if (hours > 0) {
            return hours + " h";
        } else if (minutes > 0) {
            return minutes + " i";
        } else {
            return "";
        }
    }

    /**
     * Validation runs first and marks every failing field at once; only when all checks pass is a
     * new Schedule built from the form and passed to edit.
     */
    private void submitData() {
        // Get data
        String kilometer = mKilometerEt.getText().toString();
        String repeatTime = mRepeatMonthEt.getText().toString();
        String repeatKm = mRepeatKmEt.getText().toString();

        // Hide soft input
        hideKeyboard(mKilometerEt);

        // Offline, nothing is validated or sent; the form keeps its state for another try.
        if (!isNetworkOn(getActivity())) {
            showSnackBar(mKilometerEt,
                    getString(R.string.text_network_problem));
        } else if ((mTypeSp.getSelectedItemPosition() == 0)
                || (mTypeSp.getSelectedItemPosition() == 1 && mServiceTypeSp.getSelectedItemPosition() <= 1)
                || (mTypeSp.getSelectedItemPosition() == 2 && mExpenseTypeSp.getSelectedItemPosition() <= 1)
                || (mDateCb.isChecked() && (mDate.equals("") || mTime.equals("")))
                || (mKilometerCb.isChecked() && kilometer.equals("")
                || (mRepeatSw.isChecked() && mDateCb.isChecked() && repeatTime.equals(""))
                || (mRepeatSw.isChecked() && mKilometerCb.isChecked() && repeatKm.equals("")))) {
            // Type spinner position 0 and service or expense positions 0 and 1 are the empty slot
            // or the new item entry, so they count as no choice.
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
            if (mKilometerCb.isChecked() && kilometer.equals("")) {
                TextInputLayout tv = (TextInputLayout) findViewById(R.id.til_kilometer);
                tv.setError(getString(R.string.text_no_empty));
            }
            if (mRepeatSw.isChecked() && mDateCb.isChecked() && repeatTime.equals(""))
                mRepeatMonthEt.setError(getString(R.string.text_no_empty));
            if (mRepeatSw.isChecked() && mKilometerCb.isChecked() && repeatKm.equals(""))
                mRepeatKmEt.setError(getString(R.string.text_no_empty));

            showSnackBar(mKilometerEt, getString(R.string.text_incomplete_form));
        } else {
            // Selection minus 2 drops the empty slot and the new item entry; the type id of the
            // kind not chosen is sent as an empty string.
            String serviceTypeId = mTypeSp.getSelectedItemPosition() == 1 ?
                    mServiceTypeList.get(mServiceTypeSp.getSelectedItemPosition() - 2).id : "";
            String expenseTypeId = mTypeSp.getSelectedItemPosition() == 2 ?
                    mExpenseTypeList.get(mExpenseTypeSp.getSelectedItemPosition() - 2).id : "";
            // The date is sent only in date mode, as yyyy-MM-dd HH:mm:ss; otherwise it is an empty
            // string.
            String date = mDateCb.isChecked() ? (mDate + " " + mTime + ":00") : "";

            // Count reminder date
            String reminderDate = "";
            // The reminder date is the schedule date minus the chosen offset: 10:00 with 2 h gives
            // 08:00 the same day, 30 i gives 09:30, and 1 d gives 10:00 one day earlier.
            if (mDateCb.isChecked() && mReminderTimeSw.isChecked() && !mReminderTime.equals("")) {
                String[] reminder = mReminderTime.split(" ");
                DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                DateTime dateObj = DateTime.parse(mDate + " " + mTime + ":00", dtf);
                switch (reminder[1]) {
                    case "h":
                        dateObj = dateObj.minusHours(Integer.parseInt(reminder[0]));
                        break;
                    case "i":
                        dateObj = dateObj.minusMinutes(Integer.parseInt(reminder[0]));
                        break;
                    default:
                        dateObj = dateObj.minusDays(Integer.parseInt(reminder[0]));
                        break;
                }
                reminderDate = DateUtil.timeMilisToString(dateObj.getMillis(),
                        "yyyy-MM-dd HH:mm:ss");
            }

            // Count reminder km
            int reminderKm = mKilometerCb.isChecked() && mReminderKmSw.isChecked() && mReminderKm != 0 ?
                NumberUtil.integerOf(kilometer) - mReminderKm : 0;

            // reminderKm above is absolute: kilometer 10000 with a 500 offset stores 9500. Values
            // for a mode that is off are sent as 0, and a repeat value counts only when repeat
            // mode and the matching checkbox are both on.
            int km = mKilometerCb.isChecked() ? NumberUtil.integerOf(kilometer) : 0;
            int rKm = (mRepeatSw.isChecked() && mKilometerCb.isChecked()) ?
                    NumberUtil.integerOf(repeatKm) : 0;
            int rTime = (mRepeatSw.isChecked() && mDateCb.isChecked()) ?
                    NumberUtil.integerOf(repeatTime) : 0;

            // A new object rather than mSchedule: it takes only the id from the original, and
            // every other field comes from the form or mVehicle.
            Schedule schedule = new Schedule();
            schedule.id = mSchedule.id;
            schedule.vehicleId = mVehicle.id;
            schedule.serviceTypeId = serviceTypeId;
            schedule.expenseTypeId = expenseTypeId;
            schedule.onDate = date;
            schedule.onKm = km;
            schedule.repeatKm = rKm;
            schedule.repeatTime = rTime;
            schedule.reminderKm = reminderKm;
            schedule.reminderDate = reminderDate;
            schedule.notes = mNotesEt.getText().toString();

            edit(schedule);
        }
    }

    private void edit(Schedule schedule) {
        // The progress dialog stays up until onError, onZeroResult or UpdateTask.onPostExecute dismisses it.
        showProgressDialog();
        // On success the Sync and message go to UpdateTask; a zero result keeps the screen open,
        // and an error also shows the server message as a toast.
        new ScheduleConnection(getClientToken(), getUserToken()).edit(schedule,
            new SyncResponseHandler() {

            @Override
            public void onOkResult(Sync sync, String msg) {
                new UpdateTask(sync, msg).execute();
            }

            @Override
            public void onZeroResult(String msg) {
                dismissProgressDialog();
            }

            @Override
            public void onError(int code, String message) {
                dismissProgressDialog();
                showToast(message);
            }
        });
    }

    /**
     * Reports RESULT_OK with getSelectedVehicleIdx under the vehicle.idx extra, then closes the
     * screen.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        setResult(RESULT_OK, intent);
        finish();
    }

    /*************************************
     * Tasks
     ***********************************/
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Holds the Sync returned by the server and its message; the SyncDb is built in the
         * constructor on the main thread, while update runs on the worker thread.
         */
        Sync mSync;
        SyncDb mSyncDb;
        String mMsg;

        public UpdateTask(Sync sync, String msg) {
            mSync = sync;
            mMsg = msg;
            mSyncDb = new SyncDb(getActivity(), getDatabase());
        }

        @Override
        protected void onPreExecute() {}

        /**
         * Only the local write to the sync table happens off the main thread; it returns a fixed
         * 0.
         */
        @Override
        protected Long doInBackground(URL... params) {
            // Update into database
            mSyncDb.update(mSync);

            return Long.valueOf(0);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onCancelled() {}

        /**
         * Runs on the main thread after the write: closes the progress dialog opened in edit,
         * shows the server message and finishes with RESULT_OK.
         */
        @Override
        protected void onPostExecute(Long result) {
            dismissProgressDialog();
            showToast(mMsg);
            finishActivity();
        }
    }

}
