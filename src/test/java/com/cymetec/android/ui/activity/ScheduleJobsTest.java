/*
 * Drives schedules and their reminders through the app. Tests add, edit, finish or delete
 * schedules on the screens, or store schedules made on the server through SyncDb. They then check
 * the reminder alarm the scheduling worker sets, the schedule_alarm table and the posted
 * notifications. The worker runs asynchronously, so checks on reminders go through waitFor.
 * Helpers find the Active and Done lists by their argument flag and wait for a list to load before
 * counting it. They also drive the app's spinners and list dialogs, calling idle() so that posted
 * work runs.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.cymetec.android.database.SyncDb;
import com.cymetec.android.http.impl.callback.SyncResponseHandler;
import com.cymetec.android.http.impl.client.OdometerLogConnection;
import com.cymetec.android.http.impl.client.ScheduleConnection;
import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Sync;
import com.cymetec.android.ui.fragment.ScheduleListFragment;
import com.cymetec.android.util.DateUtil;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import fr.ganfra.materialspinner.MaterialSpinner;

/** Schedules and their reminders. */
public class ScheduleJobsTest extends AppTestBase {

    /** A schedule by date from the section, and the reminder alarm the worker sets. */
    @Test
    public void addDateScheduleFromSectionShowsItAndSetsReminderAlarm() throws Exception {
        MainActivity main = (MainActivity) signIn("jadwal-tanggal@contoh.id", true);
        openSchedules(main);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals("Aktif", tabs.getTabAt(0).getText().toString());
        assertEquals("Selesai", tabs.getTabAt(1).getText().toString());
        // A newly signed-in account starts with no active schedules.
        assertEquals(0, listCount(main, true));

        click(main, R.id.fab);
        ScheduleAddActivity add = next(ScheduleAddActivity.class);
        // A new user has no service types, so one is added through the spinner's new-item entry.
        newType(add, R.id.sp_service_type, ServiceTypeAddActivity.class, "Ganti oli");
        click(add, R.id.view_date);
        // The pickers are framework fragments. executePendingTransactions makes the one just shown
        // findable by its tag right after the click.
        add.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) add.getFragmentManager().findFragmentByTag("date");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 5);
        // Selects the date five days from today.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Passes the selection to the form, as pressing OK in the picker would.
        picker.notifyOnDateListener();
        click(add, R.id.view_hour);
        add.getFragmentManager().executePendingTransactions();
        TimePickerDialog clock = (TimePickerDialog) add.getFragmentManager().findFragmentByTag("time");
        ((RadialPickerLayout) clock.getView().findViewById(R.id.time_picker)).setTime(new Timepoint(8, 30));
        clock.notifyOnDateListener();
        ((SwitchCompat) add.findViewById(R.id.sw_reminder_time)).setChecked(true);
        click(add, R.id.tv_reminder_time);
        chooseItem(4); // 1 hari sebelumnya
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(add::isFinishing);

        // The stored change reaches ScheduleReceiver, whose worker sets the alarm 4 days ahead.
        waitFor(() -> reminders().size() == 1);
        // The schedule is on day+5 at 08:30 and the reminder is one day earlier, so the alarm must
        // be on day+4 at 08:30.
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(DateUtil.timeMilisToString(day.getTimeInMillis(), "yyyy-MM-dd") + " 08:30:00",
                DateUtil.timeMilisToString(reminders().get(0).getTriggerAtMs(), "yyyy-MM-dd HH:mm:ss"));
        assertEquals(1, count("SELECT * FROM schedule_alarm"));
        assertTrue(one("SELECT sc_date FROM schedule"), one("SELECT sc_date FROM schedule").endsWith(" 08:30:00"));
        openSchedules(main);
        assertEquals(1, listCount(main, true));
        assertEquals(0, listCount(main, false));
        // The list offers its keyword search in the menu.
        RoboMenu menu = new RoboMenu(main);
        // The fragment's menu is built by hand to check that its search item is present.
        list(main, true).onCreateOptionsMenu(menu, main.getMenuInflater());
        assertNotNull(menu.findItem(R.id.action_search));
    }

    /**
     * A schedule by km; a km reminder the car has reached is posted once, and the notification opens
     * the schedule to remind me later (an alarm to AlarmReceiver, recorded in AlarmManagerDb).
     */
    @Test
    public void kmScheduleReachedPostsReminderThatOpensDetailToRemindLater() throws Exception {
        MainActivity main = (MainActivity) signIn("jadwal-km@contoh.id", true);
        // A 12000 km reading is stored first, through the server and SyncDb, so the vehicle has a
        // current odometer before the schedule is made.
        OdometerLog reading = new OdometerLog();
        reading.vehicleId = main.getSelectedVehicle().id;
        reading.odometer = 12000;
        reading.date = inDays(-1);
        reading.notes = "";
        stored(main, h -> new OdometerLogConnection(main.getClientToken(), main.getUserToken()).add(reading, h));
        openSchedules(main);
        click(main, R.id.fab);
        ScheduleAddActivity add = next(ScheduleAddActivity.class);
        ((MaterialSpinner) add.findViewById(R.id.sp_type)).setSelection(2);
        idle();
        newType(add, R.id.sp_expense_type, ExpenseTypeAddActivity.class, "Pajak");
        ((CheckBox) add.findViewById(R.id.cb_kilometer)).setChecked(true);
        // A time reminder set before the date box is unchecked is not sent.
        ((SwitchCompat) add.findViewById(R.id.sw_reminder_time)).setChecked(true);
        click(add, R.id.tv_reminder_time);
        chooseItem(4);
        ((CheckBox) add.findViewById(R.id.cb_date)).setChecked(false);
        type(add, R.id.et_kilometer, "12300");
        ((SwitchCompat) add.findViewById(R.id.sw_reminder_km)).setChecked(true);
        click(add, R.id.tv_reminder_km);
        // 12300 minus 500 is 11800, which the car's 12000 km has passed, so the reminder is due at
        // once.
        chooseItem(2); // 500 km sebelumnya: due at 11800 km, the car has 12000 km
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(add::isFinishing);

        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // With the date box unchecked, no reminder date is stored, so this is a km-only reminder.
        assertEquals("", one("SELECT IFNULL(sc_reminder_date, '') FROM schedule"));
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("cymetec", reminder.getChannelId());
        assertEquals("Jadwal pengeluaran", shadowOf(reminder).getContentTitle().toString());
        assertEquals("Pajak pada 12300km", shadowOf(reminder).getContentText().toString());
        // Another run of the worker does not post the same km reminder again.
        List<UUID> before = scheduleWork(false);
        app().sendBroadcast(new Intent("cymetec.intent.action.SCHEDULE_CHANGED"));
        waitFor(() -> !before.containsAll(scheduleWork(true)));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The notification's PendingIntent holds the intent it would start; building the detail
        // screen from it shows the due dialog at once.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(ScheduleDetailActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(ScheduleDetailActivity.class, tap).setup();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saatnya Pajak pada 12300km", ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Ingatkan lagi
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // 1 hari lagi
        assertEquals(1, reminders().size());
        // daysAhead rounds to whole days, so one day later reads as 1.
        assertEquals(1, daysAhead(reminders().get(0)));
        assertEquals(1, count("SELECT * FROM schedule_alarm"));

        // When it goes off, AlarmReceiver posts the reminder again.
        reminders().get(0).operation.send();
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            assertEquals("Jadwal pengeluaran", shadowOf(n).getContentTitle().toString());
        }
    }

    /**
     * Mark done (first offering the service log), undone and delete, and the Done tab; the worker
     * drops the reminder of a done schedule and sets it again when it is undone.
     */
    @Test
    public void detailMarksDoneAndUndoneThenDeletes() throws Exception {
        MainActivity main = (MainActivity) signIn("jadwal-selesai@contoh.id", true);
        // The server's schedule is on day+10 with a reminder on day+9, which gives the single
        // alarm the wait expects.
        String id = serverSchedule(main, inDays(10), inDays(9));
        waitFor(() -> reminders().size() == 1);
        openSchedules(main);
        ScheduleDetailActivity detail = openFirst(main);

        click(detail, R.id.btn_done);
        dialogButton(DialogInterface.BUTTON_POSITIVE); // Ya: record the service first
        // The positive answer starts ServiceLogAddActivity with the schedule id in an extra. The
        // test builds that screen from the intent it captured.
        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ServiceLogAddActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(id, offer.getStringExtra("com.cymetec.android.schedule.idx"));
        ServiceLogAddActivity service = Robolectric.buildActivity(ServiceLogAddActivity.class, offer).setup().get();
        assertEquals("schedule's type preselected", 2, ((MaterialSpinner) service.findViewById(R.id.sp_type)).getSelectedItemPosition());
        click(service, R.id.rb_diy);
        type(service, R.id.et_cost, "90000");
        type(service, R.id.et_kilometer, "12500");
        done(service);
        // Returns the service screen's result to the detail screen, which then shows the undone
        // button.
        returnTo(detail, service);
        waitFor(() -> detail.findViewById(R.id.btn_undone).getVisibility() == View.VISIBLE);
        assertEquals(1, count("SELECT * FROM schedule WHERE sc_done = 1"));
        // Once the schedule is done, the worker removes both its alarm and its schedule_alarm row.
        waitFor(() -> reminders().isEmpty() && count("SELECT * FROM schedule_alarm") == 0);

        click(detail, R.id.btn_undone);
        waitFor(() -> detail.findViewById(R.id.btn_done).getVisibility() == View.VISIBLE);
        click(detail, R.id.btn_done);
        dialogButton(DialogInterface.BUTTON_NEGATIVE); // Tidak: just mark it done
        waitFor(() -> detail.findViewById(R.id.btn_undone).getVisibility() == View.VISIBLE);
        assertEquals(1, count("SELECT * FROM schedule WHERE sc_done = 1"));
        waitFor(() -> reminders().isEmpty() && count("SELECT * FROM schedule_alarm") == 0);
        // Opening the section again reloads both lists: none active and one done.
        openSchedules(main);
        assertEquals(0, listCount(main, true));
        assertEquals(1, listCount(main, false));

        click(detail, R.id.btn_undone);
        // Undoing makes the worker set the reminder alarm again.
        waitFor(() -> reminders().size() == 1);

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);
        assertEquals(0, count("SELECT * FROM schedule"));
        waitFor(() -> reminders().isEmpty());
    }

    /** Edit from the detail, with the reminder alarm moved by the worker. */
    @Test
    public void editFromDetailSavesAndMovesReminder() throws Exception {
        MainActivity main = (MainActivity) signIn("jadwal-ubah@contoh.id", true);
        serverSchedule(main, inDays(10), inDays(9));
        waitFor(() -> reminders().size() == 1);
        openSchedules(main);
        ScheduleDetailActivity detail = openFirst(main);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        ScheduleEditActivity edit = next(ScheduleEditActivity.class);
        // The server schedule's reminder is on day+9 for a day+10 date, which the form shows as
        // one day before.
        assertEquals("1 hari sebelumnya", ((TextView) edit.findViewById(R.id.tv_reminder_time)).getText().toString());
        click(edit, R.id.tv_reminder_time);
        chooseItem(6); // 3 hari sebelumnya
        type(edit, R.id.et_notes, "Oli sintetis");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(edit::isFinishing);

        assertEquals(1, count("SELECT * FROM schedule WHERE sc_notes = 'Oli sintetis'"));
        // Back on the detail screen: it pauses under the edit screen and resumes after it.
        new Instrumentation().callActivityOnPause(detail);
        new Instrumentation().callActivityOnResume(detail);
        assertEquals("Oli sintetis", text(detail, R.id.tv_sc_notes));
        // The schedule is on day+10 and the reminder is now three days before, so the alarm moves
        // to 7 days ahead.
        waitFor(() -> reminders().size() == 1 && daysAhead(reminders().get(0)) == 7);
        assertEquals(1, count("SELECT * FROM schedule_alarm"));
    }

    // ---------------------------------------------------------------- helpers

    /** Taps "Jadwal" in the drawer. */
    private static void openSchedules(MainActivity main) {
        openDrawerItem(main, R.id.nav_schedule);
    }

    /** The Active (true) or Done tab's list of the section shown last. */
    private static ScheduleListFragment list(MainActivity main, boolean active) {
        // Scans every support fragment. The last match wins, so the list of the section opened
        // last is returned, or null when there is none.
        ScheduleListFragment list = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScheduleListFragment && f.getArguments().getBoolean("com.cymetec.android.schedule.active") == active) {
                list = (ScheduleListFragment) f;
            }
        }
        return list;
    }

    /** Items the Active (true) or Done tab shows once its list has loaded. */
    private static int listCount(MainActivity main, boolean active) {
        View view = list(main, active).getView();
        // The list counts as loaded once its loading view is hidden or its empty title shows.
        waitFor(() -> view.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE
                || view.findViewById(R.id.tv_title_empty).getVisibility() == View.VISIBLE);
        RecyclerView rv = view.findViewById(R.id.rv_data);
        // A hidden RecyclerView reads as zero, so an empty tab counts 0 whatever the adapter
        // holds.
        return rv.getVisibility() == View.VISIBLE ? rv.getAdapter().getItemCount() : 0;
    }

    /** Taps the first active schedule. */
    private static ScheduleDetailActivity openFirst(MainActivity main) {
        assertEquals(1, listCount(main, true));
        RecyclerView rv = list(main, true).getView().findViewById(R.id.rv_data);
        // The tap goes to the row's layout_container, where the click is handled, not to the row
        // view itself.
        rv.getChildAt(0).findViewById(R.id.layout_container).performClick();
        return next(ScheduleDetailActivity.class);
    }

    /** Picks the spinner's "new item" entry and adds a type there, as a new user must. */
    private static void newType(Activity form, int spinner, Class<? extends Activity> screen, String name) {
        ((MaterialSpinner) form.findViewById(spinner)).setSelection(1);
        idle();
        // Peeking leaves the intent for next and keeps it, so the type screen's result can later
        // be delivered against this same request.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity typeAdd = next(screen);
        type(typeAdd, R.id.et_name, name);
        typeAdd.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(typeAdd::isFinishing);
        // The type screen's result is delivered to the form by hand, which selects the new type
        // there.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(typeAdd).getResultIntent());
    }

    /** A service schedule of the signed-in user's vehicle, stored as the add screen stores it. */
    private static String serverSchedule(MainActivity main, String onDate, String reminderDate) {
        // The server gives two replies, and they are stored in order; the second holds the
        // schedule, whose id is returned.
        Sync[] made = serverSchedule(main.getUserToken(), main.getSelectedVehicle().id, onDate, reminderDate);
        new SyncDb(main.getDatabase()).update(made[0]);
        new SyncDb(app(), main.getDatabase()).update(made[1]);
        return made[1].schedules.get(0).id;
    }

    /** Sends one request of the app's and stores the reply as its screens do. */
    private static Sync stored(MainActivity main, Consumer<SyncResponseHandler> request) {
        // sync sends the request and waits for the reply; the reply is then stored locally as the
        // app's screens store it.
        Sync reply = sync(request);
        new SyncDb(app(), main.getDatabase()).update(reply);
        return reply;
    }

    private static long daysAhead(ScheduledAlarm alarm) {
        // The time left is divided by DAY and rounded, so the milliseconds spent in the test still
        // give whole days; 7 days minus 200 ms reads as 7.
        return Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / (double) DAY);
    }

    /** Ids of ScheduleWorker runs (only the finished ones if asked). */
    private static List<UUID> scheduleWork(boolean finished) {
        List<UUID> ids = new ArrayList<>();
        try {
            // get() blocks on WorkManager's future. Any failure is rethrown as an AssertionError,
            // so callers need not declare checked exceptions.
            for (WorkInfo work : WorkManager.getInstance(app()).getWorkInfosByTag("ScheduleWorker").get()) {
                if (!finished || work.getState() == WorkInfo.State.SUCCEEDED) ids.add(work.getId());
            }
            return ids;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void chooseItem(int position) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the item using a row view the adapter builds, with the position also passed as
        // the id, as a tap on that row would.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // idle runs the work the button posted before the test goes on.
        idle();
    }
}
