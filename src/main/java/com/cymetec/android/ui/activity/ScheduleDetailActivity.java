/*
 * Shows one vehicle maintenance schedule loaded from the local database by the id in the launch
 * extras: its type, due date and km, repeat rule, reminder, and a countdown to when it is due. The
 * menu edits or deletes the schedule. The done button either opens an add-service or add-expense
 * screen or marks the schedule done on the server; the undone button reverts that. When the extras
 * carry a schedule id, a reminder dialog appears, and its snooze choice sets a new AlarmManager
 * alarm and records it in AlarmManagerDb. Server replies arrive as a Sync that an AsyncTask writes
 * locally before the screen changes, and onResume rebuilds every shown value from freshly reloaded
 * databases.
 */
package com.cymetec.android.ui.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.cymetec.android.R;
import com.cymetec.android.database.AlarmManagerDb;
import com.cymetec.android.database.ScheduleDb;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.ScheduleConnection;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.Sync;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.receiver.AlarmReceiver;
import com.cymetec.android.worker.ScheduleWorker;
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.Util;

import java.net.URL;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

/**
 * Screen for a single schedule. All database helpers share the handle from getDatabase() and are
 * re-pointed to it in onResume before any read.
 */
public class ScheduleDetailActivity extends BaseActivity {

    /**
     * Assigned in updateView, not onCreate, and read by CompleteTask when it flips the done state.
     * They are available once onResume has run, which is before any click can start a task.
     */
    private Button mDoneBtn, mUnDoneBtn;

    private ScheduleDb mScheduleDb;
    private AlarmManagerDb mAlarmManagerDb;
    private VehicleDb mVehicleDb;
    private ScheduleConnection mScheduleConnection;

    /**
     * Key for every lookup, edit, delete and complete call. It is read once from the saved or
     * launch bundle under the same "log.id" extra name that openEditActivity and the alarm intent
     * use.
     */
    private String mScheduleId;

    /**
     * Replaced on every onResume, so callbacks see the latest stored copy rather than the one
     * loaded in onCreate.
     */
    private Schedule mSchedule;
    /**
     * Looked up through mSchedule.vehicleId; showReminder uses its odometer for the km countdown.
     */
    private Vehicle mVehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database must be enabled before the helpers below are built on getDatabase().
        enableDatabase();
        setContentView(R.layout.activity_schedule_detail);
        setupSubActivity(getString(R.string.text_detail_schedule));

        // validateIntentExtra supplies the bundle that the id and the notification extras are read
        // from, so a recreated activity and a fresh launch follow the same path.
        savedInstanceState = validateIntentExtra(savedInstanceState);

        mScheduleDb = new ScheduleDb(getDatabase());
        mVehicleDb = new VehicleDb(getDatabase());
        mAlarmManagerDb = new AlarmManagerDb(getDatabase());
        mScheduleConnection = new ScheduleConnection(getClientToken(), getUserToken());

        mScheduleId = savedInstanceState.getString(Util.getIntentName("log.id"));
        mSchedule = mScheduleDb.getDetail(mScheduleId);

        // Depends on mSchedule being loaded first, since the vehicle id comes from the schedule.
        mVehicle = mVehicleDb.getDetail(mSchedule.vehicleId);

        // Runs after the schedule is loaded, but it only reads extras and does not touch
        // mSchedule.
        checkNotif(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Bundle bundle =  getIntent().getExtras();
        // Copies the launch extras into the saved state, so after recreation onCreate finds
        // "log.id" in savedInstanceState again. It also copies the notification extras, so
        // checkNotif shows its dialog again after recreation.
        savedInstanceState.putAll(bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to super, which receives every item.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                openEditActivity();
                break;
            case R.id.action_delete:
                confirmDelete();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each helper is re-pointed at the current database handle before reading. The reads below
        // then see rows written by the edit or add screens that just closed.
        mVehicleDb.reload(getDatabase());
        mScheduleDb.reload(getDatabase());
        mAlarmManagerDb.reload(getDatabase());
        // Read again, so an edit saved meanwhile shows.
        mSchedule = mScheduleDb.getDetail(mScheduleId);
        mVehicle = mVehicleDb.getDetail(mSchedule.vehicleId);
        updateView();
    }

    //handle newly created Intent
    @Override
    public void onNewIntent(Intent intent) {
        // Handles an intent delivered to an already running instance; its extras only drive the
        // dialog. Since setIntent is never called, getIntent() and onSaveInstanceState keep using
        // the original launch extras.
        if (intent.getExtras() != null) {
            Bundle in = intent.getExtras();
            checkNotif(in);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A service or an expense was added
        if (((requestCode == MainActivity.RC_ADD_SERVICE) || (requestCode == MainActivity.RC_ADD_EXPENSE)) && (resultCode == RESULT_OK)) {
            new CompleteTask(null, "", 1).execute();
        }
    }

    /**
     * Rebuilds every field from mSchedule. A non-empty serviceTypeId marks the schedule as a
     * service; otherwise it is an expense, and that choice picks both the type name and its title.
     */
    private void updateView() {
        TextView tvScType, tvScTypeTitle, tvScDate, tvScKm, tvScRepeat, tvScReminder, tvScNotes;

        tvScType = (TextView) findViewById(R.id.tv_sc_type);
        tvScTypeTitle = (TextView) findViewById(R.id.tv_sc_type_title);
        tvScDate = (TextView) findViewById(R.id.tv_sc_date);
        tvScKm = (TextView) findViewById(R.id.tv_sc_kilometer);
        tvScRepeat = (TextView) findViewById(R.id.tv_sc_repeat);
        tvScReminder = (TextView) findViewById(R.id.tv_sc_reminder);
        tvScNotes = (TextView) findViewById(R.id.tv_sc_notes);

        mDoneBtn = (Button) findViewById(R.id.btn_done);
        mUnDoneBtn = (Button) findViewById(R.id.btn_undone);

        tvScType.setText((mSchedule.serviceTypeId != null) && (!mSchedule.serviceTypeId.equals("")) ? mSchedule.serviceType : mSchedule.expenseType);
        tvScTypeTitle.setText((mSchedule.serviceTypeId != null) && (!mSchedule.serviceTypeId.equals("")) ? getString(R.string.text_service) : getString(R.string.text_expense));

        tvScDate.setText(((mSchedule.onDate == null) || (mSchedule.onDate.equals(""))) ? "-" : DateUtil.formatIndonesiaDateTime(mSchedule.onDate));
        // Zero means no km target, shown as "-".
        tvScKm.setText(mSchedule.onKm == 0 ? "-" : mSchedule.onKm + " km");

        String repeat = "-";
        // Builds text such as "<each> 6 <month> / 5000 km" when repeatTime is 6 and repeatKm is
        // 5000. The separator is added only when both are set, and only the set parts appear when
        // one is zero.
        if ((mSchedule.repeatKm != 0) || (mSchedule.repeatTime != 0)) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.text_each)).append(" ");
            if (mSchedule.repeatTime != 0) {
                sb.append(mSchedule.repeatTime).append(" ").append(getString(R.string.text_month).toLowerCase());
            }
            if (mSchedule.repeatKm != 0) {
                sb.append(mSchedule.repeatTime != 0 ? " / " : "");
                sb.append(mSchedule.repeatKm).append(" km");
            }
            repeat = sb.toString();
        }

        tvScRepeat.setText(repeat);

        String reminder = "";

        // An empty reminderDate means no date reminder; when neither a date nor km is set, the
        // field is left blank rather than showing "-". With both set the text looks like
        // "05-03-2024 08:00 / 12000 km".
        if (!mSchedule.reminderDate.equals("") || (mSchedule.reminderKm != 0)) {
            StringBuilder sb = new StringBuilder();
            sb.append(mSchedule.reminderDate.equals("") ? "" : DateUtil.format(mSchedule.reminderDate, "dd-MM-yyyy HH:mm"));
            if (mSchedule.reminderKm != 0) {
                sb.append(mSchedule.reminderDate.equals("") ? "" : " / ");
                sb.append(mSchedule.reminderKm).append(" km");
            }
            reminder = sb.toString();
        }
        tvScReminder.setText(reminder);

        tvScNotes.setText(mSchedule.notes);

        // Exactly one of the two buttons is visible, chosen by done (1 or 0). Listeners are set
        // again on each refresh, which replaces the previous ones.
        mUnDoneBtn.setVisibility(mSchedule.done == 1 ? View.VISIBLE : View.GONE);
        // Undone goes straight to the server with no confirmation.
        mUnDoneBtn.setOnClickListener(v -> complete(0));

        mDoneBtn.setVisibility(mSchedule.done == 0 ? View.VISIBLE : View.GONE);
        mDoneBtn.setOnClickListener(v -> confirmComplete());

        // Views are looked up here, rather than kept in fields, because showReminder takes them as
        // parameters.
        showReminder((AppCompatTextView) findViewById(R.id.tv_reminder), (ImageView) findViewById(R.id.iv_reminder));
    }

    /**
     * Acts only when a schedule id extra is present, which is how a reminder launch is told apart
     * from a normal one. The message names the type and ends with the formatted date when one is
     * given, and otherwise with the km value.
     */
    private void checkNotif(Bundle savedInstanceState) {
        if (savedInstanceState.getString(Util.getIntentName("schedule.id")) != null) {
            //information review
            String reminderType = savedInstanceState.getString(Util.getIntentName("schedule.name"));
            String date = savedInstanceState.getString(Util.getIntentName("schedule.date"));
            String atKm = savedInstanceState.getString(Util.getIntentName("schedule.km"));
            String result;
            result = getString(R.string.text_notif_schedule);
            if ((date != null) && (!date.equals(""))) {
                result += " " + reminderType + " pada " + DateUtil.formatIndonesiaDateTime(date);
            } else {
                result += " " + reminderType + " pada " + atKm + "km";
            }

            showNotifDialog(result);
        }
    }

    /**
     * onPositiveClick, from the remind-more button, opens the snooze chooser. onNegativeClick adds
     * nothing to what showAlert itself does.
     */
    private void showNotifDialog(String message) {
        //dialog
        int mode = 1;
        showAlert(mode, message, R.string.text_close, R.string.text_remind_more, new CustomAlert.OnButtonClickListener() {
            @Override
            public void onPositiveClick(int from) {
                showSnoozeChooser();
            }

            @Override
            public void onNegativeClick(int from) {
            }
        });
    }

    private void showSnoozeChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_remind_me_more)
                .setItems(R.array.reminder_time_more, (dialog, which) -> {

                    String[] val = getResources().getStringArray(R.array.reminder_time_value);
                    updateAlarm(val[which]);
                });
        builder.create().show();
    }

    // amount is "<number> <unit>" with unit d (days), h (hours) or i (minutes)
    private long getAlarmTime(String mAmount) {
        long time;
        if (mAmount.equals("")) {
            time = DateUtil.timeStringToMilis(mSchedule.reminderDate);
        } else {
            DateTime dt = DateTime.now();
            String[] x = mAmount.split(" ");

            switch (x[1]) {
                case "h":
                    dt = dt.plusHours(Integer.parseInt(x[0]));
                    break;
                case "i":
                    dt = dt.plusMinutes(Integer.parseInt(x[0]));
                    break;

                case "d":
                    dt = dt.plusDays(Integer.parseInt(x[0]));
                    break;

            }

            time = dt.getMillis();
        }
        return time;
    }

    /**
     * Schedules a one-off reminder broadcast for this schedule, at the snooze offset chosen in the
     * dialog, and records it so it can be found later by its request id.
     */
    private void updateAlarm(String mAmount) {

        String typeName = (mSchedule.serviceTypeId != null) && (!mSchedule.serviceTypeId.equals("")) ? mSchedule.serviceType : mSchedule.expenseType;
        // AlarmReceiver reads an empty type as an expense schedule.
        String typeId = (mSchedule.serviceTypeId != null) && (!mSchedule.serviceTypeId.equals("")) ? mSchedule.serviceTypeId: "";

        // Random request code in 0..999 not already recorded. It is both the PendingIntent id and
        // the value stored in AlarmManagerDb, so the stored record can identify this alarm.
        int requestId = ScheduleWorker.unusedAlarmId(mAlarmManagerDb.getAll(getCurrentUser().id));

        Intent intent = new Intent(getActivity(), AlarmReceiver.class);
        intent.putExtra(Util.getIntentName("alarm.type"), "alarm.schedule");

        // The schedule id goes under both "log.id" and "schedule.id". These match the keys
        // onCreate and checkNotif read, and the name, date and km extras match what checkNotif
        // formats.
        intent.putExtra(Util.getIntentName("log.id"), mSchedule.id);
        intent.putExtra(Util.getIntentName("schedule.id"), mSchedule.id);
        intent.putExtra(Util.getIntentName("schedule.type"), typeId);
        intent.putExtra(Util.getIntentName("schedule.name"), typeName);

        intent.putExtra(Util.getIntentName("schedule.date"), mSchedule.onDate);
        intent.putExtra(Util.getIntentName("schedule.km"), String.valueOf(mSchedule.onKm));

        // setup alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // FLAG_UPDATE_CURRENT makes a matching PendingIntent carry these fresh extras. Cancelling
        // it first drops any alarm already pending under the same request code and intent before
        // the new time is set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);

        // Converted to a formatted string below for the log, the stored record and the toast; the
        // millis value is stored as well.
        long alarmTime = getAlarmTime(mAmount);

        String mAlarmDate = DateUtil.timeMilisToString(alarmTime);
        debug("Alarm set on " + mAlarmDate + ". Id:" + requestId);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Only set alarm, don't declare that is it a clock alarm
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Need clock icon to display alarm. No need to check for doze mode
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Works great, but isn't available before KITKAT and won't work in Doze mode
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            // Not such precisely, but still decently
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }

        // The record ties the request code to the user and schedule, along with both the raw
        // millis and the formatted time.
        mAlarmManagerDb.insert(getCurrentUser().id, mSchedule.id, String.valueOf(requestId),
                String.valueOf(alarmTime), typeId, typeName,
                mSchedule.onDate, String.valueOf(mSchedule.onKm), mAlarmDate);
        showToast(getString(R.string.text_new_reminder) + " " + mAlarmDate);
    }

    /**
     * Yes opens the matching add screen so the work is logged first; completion then comes back
     * through onActivityResult. No marks the schedule done on the server without creating a log.
     */
    private void confirmComplete() {
        //dialog
        int mode = 1;
        final boolean isService = ((mSchedule.serviceTypeId != null) && (!mSchedule.serviceTypeId.equals("")));
        String msg = isService ? getString(R.string.text_confirm_input_service) : getString(R.string.text_confirm_input_expense);
        showAlert(mode, msg, R.string.text_no, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
            public void onPositiveClick(int from) {
                if (isService) {
                    openAddServiceActivity();
                } else {
                    openAddExpenseActivity();
                }
            }

            public void onNegativeClick(int from) {
                complete(1);
            }
        });
    }


    /**
     * Passes the id under the same key onCreate reads. No onActivityResult branch handles
     * RC_EDIT_SCHEDULE, so saved changes show through the reload in onResume.
     */
    private void openEditActivity() {
        Intent intent = new Intent(getActivity(), ScheduleEditActivity.class);
        intent.putExtra(Util.getIntentName("log.id"), mScheduleId);
        startActivityForResult(intent, MainActivity.RC_EDIT_SCHEDULE);
    }

    private void openAddServiceActivity() {

        Intent intent = new Intent(getActivity(), ServiceLogAddActivity.class);
        // The add screen gets the schedule id and its type id, so it can link the new log to this
        // schedule and preselect the type.
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        intent.putExtra(Util.getIntentName("schedule.idx"), mScheduleId);
        intent.putExtra(Util.getIntentName("service.type.id"), mSchedule.serviceTypeId);

        getActivity().startActivityForResult(intent, MainActivity.RC_ADD_SERVICE);
    }

    private void openAddExpenseActivity() {
        Intent intent = new Intent(getActivity(), ExpenseLogAddActivity.class);
        intent.putExtra(Util.getIntentName("vehicle.idx"), getSelectedVehicleIdx());
        intent.putExtra(Util.getIntentName("schedule.idx"), mScheduleId);
        intent.putExtra(Util.getIntentName("expense.type.id"), mSchedule.expenseTypeId);

        getActivity().startActivityForResult(intent, MainActivity.RC_ADD_EXPENSE);
    }

    // service time progress update
    public void showReminder(AppCompatTextView tvReminder, ImageView ivReminder) {
        boolean isDate = false, isKm = false;
        String strDate = "";
        // onDate is parsed as "yyyy-MM-dd HH:mm:ss" and compared with an empty string, so it must
        // not be null here.
        if (!mSchedule.onDate.equals("")) {
            DateTime mScheuleDate = DateTime.parse(mSchedule.onDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
            DateTime today = DateTime.now();

            // All differences run from now to the due time, so positive means still ahead and
            // negative means overdue. Each unit counts whole units only: a schedule 36 hours ahead
            // gives 1 day, 36 hours and 0 months.
            int scheduleYear = new Period(today, mScheuleDate).getYears();
            int scheduleMonth = Months.monthsBetween(today, mScheuleDate).getMonths();

            int scheduleDays = Days.daysBetween(today, mScheuleDate).getDays();
            int scheduleHour = Hours.hoursBetween(today, mScheuleDate).getHours();
            int scheduleMinute = Minutes.minutesBetween(today, mScheuleDate).getMinutes();
            int scheduleSecond = Seconds.secondsBetween(today, mScheuleDate).getSeconds();

            String sDate = DateUtil.timeMilisToString(mScheuleDate.getMillis(), "yyyy-MM-dd");
            String sToday = DateUtil.timeMilisToString(today.getMillis(), "yyyy-MM-dd");

            StringBuilder sb = new StringBuilder();

            // The coarsest non-zero unit wins. Any future year hides the icon and leaves the date
            // text empty. Then months, then days, then hours, then minutes each show "N more" when
            // positive or "late N" when negative. For example, 3 days ahead gives "3 <days more>".
            if (scheduleYear >= 0) {

                if (scheduleYear > 0) {
                    ivReminder.setVisibility(View.GONE);
                } else {

                    if (scheduleMonth < 0) {
                        isDate = true;
                        setAlertStyle(tvReminder, ivReminder);
                        sb.append(getActivity().getString(R.string.text_late)).append(" ").append(scheduleMonth * -1).append(" ").append(getActivity().getString(R.string.text_month).toLowerCase());
                    } else {
                        if (scheduleMonth > 0) {
                            sb.append(scheduleMonth).append(" ").append(getActivity().getString(R.string.text_months_more).toLowerCase());
                        } else {
                            if (scheduleDays < 0) {
                                isDate = true;
                                setAlertStyle(tvReminder, ivReminder);
                                sb.append(getActivity().getString(R.string.text_late)).append(" ").append(scheduleDays * -1).append(" ").append(getActivity().getString(R.string.text_days).toLowerCase());
                            } else {
                                if (scheduleDays > 0) {
                                    sb.append(scheduleDays).append(" ").append(getActivity().getString(R.string.text_days_more).toLowerCase());
                                } else {
                                    // Less than a day ahead in whole days but at least an hour
                                    // away. The day label compares calendar dates, so a schedule
                                    // at 01:00 seen at 22:00 the previous evening reads as
                                    // tomorrow, while 15:00 seen at 09:00 reads as today.
                                    if (scheduleHour > 0) {
                                        if (!sToday.equals(sDate)) {
                                            sb.append(getActivity().getString(R.string.text_tomorrow)).append(" ").append(DateUtil.timeMilisToString(mScheuleDate.getMillis(), "HH:mm"));
                                        } else {
                                            sb.append(getActivity().getString(R.string.text_today)).append(" ").append(DateUtil.timeMilisToString(mScheuleDate.getMillis(), "HH:mm"));
                                        }
                                    } else {
                                        if (scheduleHour < 0) {
                                            isDate = true;
                                            setAlertStyle(tvReminder, ivReminder);
                                            // Less than a day overdue: a different calendar date
                                            // shows yesterday with the time, while the same date
                                            // shows the hours late.
                                            if (!sToday.equals(sDate)) {
                                                sb.append(getActivity().getString(R.string.text_yesterday)).append(" ").append(DateUtil.timeMilisToString(mScheuleDate.getMillis(), "HH:mm"));
                                            } else {
                                                sb.append(getActivity().getString(R.string.text_late)).append(" ").append(scheduleHour * -1).append(" ").append(getActivity().getString(R.string.text_hour).toLowerCase());
                                            }
                                        } else {
                                            if (scheduleMinute > 0) {
                                                sb.append(scheduleMinute).append(" ").append(getActivity().getString(R.string.text_minutes_more).toLowerCase());
                                            } else {
                                                if (scheduleMinute < 0) {
                                                    isDate = true;
                                                    setAlertStyle(tvReminder, ivReminder);
                                                    sb.append(getActivity().getString(R.string.text_late)).append(" ").append(scheduleMinute * -1).append(" ").append(getActivity().getString(R.string.text_minutes).toLowerCase());
                                                } else {
                                                    // Under a minute either side shows the now text. An
                                                    // exact match to the second shows nothing and hides
                                                    // the icon.
                                                    if (scheduleSecond != 0) {
                                                        sb.append(getActivity().getString(R.string.text_now));
                                                    } else {
                                                        ivReminder.setVisibility(View.GONE);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // A negative whole-year count means more than a year overdue.
                isDate = true;
                setAlertStyle(tvReminder, ivReminder);
                sb.append(getActivity().getString(R.string.text_late)).append(" ").append(scheduleYear * -1).append(" ").append(getActivity().getString(R.string.text_year).toLowerCase());
            }

            strDate = sb.toString();
        }

        String strKm = "";
        // Only the last 500 km before onKm are shown as remaining. At 500 or more, or exactly 0,
        // the km text stays empty and the icon is hidden unless the date is overdue. Example: onKm 10000 with odometer 9700
        // gives "300 km more"; odometer 10200 gives "late 200 km".
        if (mSchedule.onKm != 0) {
            // Uses the current odometer of the vehicle loaded with the schedule.
            int odmRemainNumber = mSchedule.onKm - mVehicle.odometer;
            StringBuilder sb = new StringBuilder();
            if ((Math.abs(odmRemainNumber) < 500) && (odmRemainNumber > 0)) {
                sb.append(odmRemainNumber).append(" ").append(getActivity().getString(R.string.text_km_more));
            } else {
                if (odmRemainNumber < 0) {
                    isKm = true;
                    setAlertStyle(tvReminder, ivReminder);
                    sb.append(getString(R.string.text_late)).append(" ").append(odmRemainNumber * -1).append(" km");
                } else if (!isDate) {
                    ivReminder.setVisibility(View.GONE);
                }
            }

            strKm = sb.toString();


        }

        String strReminderTime;
        // When both parts exist and agree, either both overdue or neither, they are joined and the
        // late word is stripped from the km part; for example "late 2 days" plus "late 200 km"
        // gives "late 2 days / 200 km". When only one part is overdue, only that part is shown.
        if (!strDate.equals("") && (!strKm.equals(""))) {
            if (isKm == isDate) {
                strReminderTime = strDate + " / " +
                         (strKm.contains(getString(R.string.text_late)) ? strKm.replace(getString(R.string.text_late) + " ","") : strKm);
            } else {
                strReminderTime = (isKm) ? strKm : strDate;
            }
        } else {
            if (strDate.equals("")) {
                if (strKm.equals("")) {
                    strReminderTime = "";
                } else {
                    strReminderTime = strKm;
                }
            } else {
                strReminderTime = strDate;
            }
        }

        // The card is only ever hidden here, never shown again.
        if (strReminderTime.equals("") || (mSchedule.done == 1)) {
            findViewById(R.id.cv_reminder).setVisibility(View.GONE);
        }

        tvReminder.setText(strReminderTime);
    }

    /**
     * Switches the icon to the alert drawable and makes the text red caption style. It may run
     * more than once in one refresh, which gives the same result.
     */
    private void setAlertStyle(AppCompatTextView tvReminder, ImageView ivReminder) {
        ivReminder.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_alert));
        tvReminder.setTextAppearance(getActivity(), R.style.TextRed_Caption);
        ivReminder.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorRed));
    }

    private void confirmDelete() {
        //dialog
        int mode = 1;
        // Only the positive button acts; cancel leaves the schedule untouched.
        showAlert(mode, getString(R.string.text_confirm_delete), R.string.text_cancel, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
            public void onPositiveClick(int from) {
                delete();
            }

            public void onNegativeClick(int from) {
            }
        });
    }

    /**
     * The progress dialog stays up until a callback answers, and each of the three callbacks
     * dismisses it. Only a successful delete leaves the screen, through UpdateTask.
     */
    private void delete() {
        showProgressDialog(getString(R.string.text_deleting));
        mScheduleConnection.delete(mScheduleId, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync newSync, String msg) {
                new UpdateTask(newSync, msg).execute();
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
     * done is 1 to mark the schedule done and 0 to undo. The same value goes to CompleteTask,
     * which decides which button to show.
     */
    private void complete(int done) {
        showProgressDialog(getString(R.string.text_sending_data));
        mScheduleConnection.complete(mScheduleId, done, new SyncResponseHandler() {
            @Override
            public void onOkResult(Sync newSync, String msg) {
                new CompleteTask(newSync, msg, done).execute();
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
     * Writes the Sync returned by the delete request on a background thread, then on the main
     * thread closes the dialog, shows the server message and leaves via back(). The returned Long
     * is always 0 and unused.
     */
    public class UpdateTask extends AsyncTask<URL, Integer, Long> {

        Sync mSync;
        String mMsg;
        SyncDb mSyncDb;

        public UpdateTask(Sync sync, String msg) {
            mSync = sync;
            mMsg = msg;
            // Built on the main thread in the constructor, so only the update itself runs in
            // doInBackground.
            mSyncDb = new SyncDb(getActivity(), getDatabase());
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(URL... urls) {
            //do local database
            mSyncDb.update(mSync);

            return (long) 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            //finished do something with returned value
            dismissProgressDialog();
            showToast(mMsg);
            back();
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Stores the Sync from a complete or undo request, then sets the buttons from mStatus without
     * re-reading the schedule. A null Sync skips the write and an empty message skips the toast,
     * which is how onActivityResult uses it.
     */
    private class CompleteTask extends AsyncTask<URL, Integer, Long> {

        Sync mSync;
        String mMsg;
        int mStatus;
        SyncDb mSyncDb;

        private CompleteTask(Sync sync, String msg, int done) {
            mSync = sync;
            mMsg = msg;
            mStatus = done;
            mSyncDb = new SyncDb(getActivity(), getDatabase());
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(URL... urls) {
            //do local database
            if (mSync != null) {
                mSyncDb.update(mSync);
            }
            return (long) 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            //finished do something with returned value
            dismissProgressDialog();
            // Compared with equals, so mMsg must be non-null; onActivityResult passes an empty
            // string for this reason.
            if (!mMsg.equals("")) {
                showToast(mMsg);
            }
            // Only the buttons change here; mSchedule keeps its old done value until the next
            // onResume reads it again.
            if (mStatus == 1) {
                mDoneBtn.setVisibility(View.GONE);
                mUnDoneBtn.setVisibility(View.VISIBLE);
            } else {
                mDoneBtn.setVisibility(View.VISIBLE);
                mUnDoneBtn.setVisibility(View.GONE);
            }


        }

        @Override
        protected void onCancelled() {
        }
    }
}
