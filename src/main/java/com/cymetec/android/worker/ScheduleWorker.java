package com.cymetec.android.worker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cymetec.android.database.AlarmManagerDb;
import com.cymetec.android.database.ScheduleDb;
import com.cymetec.android.database.ScheduleNotifKmDb;
import com.cymetec.android.database.VehicleDb;
import com.cymetec.android.model.NotifKm;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.model.ScheduleAlarm;
import com.cymetec.android.receiver.AlarmReceiver;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.Debug;
import com.cymetec.android.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Brings the reminders in line with the user's schedules after they change. A date reminder is an
 * alarm to AlarmReceiver, recorded in AlarmManagerDb; a km reminder is posted once the vehicle's
 * odometer reaches it, recorded in ScheduleNotifKmDb so it is posted once per reminder km.
 */
public class ScheduleWorker extends Worker {

    private static final String TAG = "SCHEDULE-WORKER";

    public ScheduleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String userId = context.getSharedPreferences("bspref", Context.MODE_PRIVATE).getString("uid", "");

        // Nobody is logged in, so there is nothing to remind of.
        if (userId.equals("")) return Result.success();

        SQLiteDatabase db;
        try {
            // The same file and flags as BaseActivity.openDatabase.
            db = SQLiteDatabase.openDatabase("/data/data/com.cymetec.android/cymetec.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException se) {
            Debug.e(TAG, "Can not open database", se);
            return Result.failure();
        }

        try {
            AlarmManagerDb alarmDb = new AlarmManagerDb(db);
            ScheduleNotifKmDb notifKmDb = new ScheduleNotifKmDb(db);
            VehicleDb vehicleDb = new VehicleDb(db);
            long now = System.currentTimeMillis();

            // Alarms recorded so far, by schedule id.
            HashMap<String, ArrayList<ScheduleAlarm>> alarms = new HashMap<>();
            ArrayList<ScheduleAlarm> alarmList = alarmDb.getAll(userId);
            if (alarmList != null) {
                for (ScheduleAlarm alarm : alarmList) {
                    if (!alarms.containsKey(alarm.scheduleId)) alarms.put(alarm.scheduleId, new ArrayList<>());
                    alarms.get(alarm.scheduleId).add(alarm);
                }
            }

            for (Schedule schedule : new ScheduleDb(db).getListByUser(userId)) {
                if (schedule.done != 0) continue;

                // What is left in the map afterwards belongs to done or deleted schedules.
                ArrayList<ScheduleAlarm> current = alarms.remove(schedule.id);

                long reminderTime = (schedule.reminderDate == null || schedule.reminderDate.equals(""))
                        ? 0 : DateUtil.timeStringToMilis(schedule.reminderDate);

                // A reminder already past keeps its alarms, which may be "remind me later" ones.
                if (reminderTime > now && !hasAlarmAt(current, reminderTime)) {
                    // The reminder is new or was moved: its old alarms go and one is set at it.
                    cancelAlarms(context, alarmDb, userId, schedule.id, current);
                    setAlarm(context, alarmDb, userId, schedule, reminderTime);
                }

                if (schedule.reminderKm != 0 && vehicleDb.getDetail(schedule.vehicleId).odometer >= schedule.reminderKm) {
                    NotifKm notifKm = notifKmDb.getDetail(schedule.id, userId);
                    if (notifKm == null || notifKm.kilometer != schedule.reminderKm) {
                        context.sendBroadcast(createIntent(context, schedule));
                        notifKmDb.delete(schedule.id, userId);
                        notifKmDb.insert(userId, schedule.id, schedule.reminderKm);
                    }
                }
            }

            for (String scheduleId : alarms.keySet()) {
                cancelAlarms(context, alarmDb, userId, scheduleId, alarms.get(scheduleId));
            }
        } finally {
            db.close();
        }

        return Result.success();
    }

    private boolean hasAlarmAt(ArrayList<ScheduleAlarm> alarms, long time) {
        if (alarms == null) return false;
        for (ScheduleAlarm alarm : alarms) {
            if (String.valueOf(time).equals(alarm.time)) return true;
        }
        return false;
    }

    /**
     * A random request code in 0..999 that none of the recorded alarms has.
     */
    public static int unusedAlarmId(ArrayList<ScheduleAlarm> recorded) {
        Random random = new Random();
        int requestId;
        do {
            requestId = random.nextInt(1000);
        } while (isAlarmIdUsed(recorded, requestId));
        return requestId;
    }

    private static boolean isAlarmIdUsed(ArrayList<ScheduleAlarm> alarms, int id) {
        if (alarms == null) return false;
        for (ScheduleAlarm alarm : alarms) {
            if (String.valueOf(id).equals(alarm.id)) return true;
        }
        return false;
    }

    private void cancelAlarms(Context context, AlarmManagerDb alarmDb, String userId, String scheduleId, ArrayList<ScheduleAlarm> alarms) {
        if (alarms == null) return;

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduleAlarm alarm : alarms) {
            Debug.i(TAG, "Cancel alarm id " + alarm.id);
            // Matched by request code and receiver, as in MainActivity's logout; extras don't count.
            manager.cancel(PendingIntent.getBroadcast(context, Integer.parseInt(alarm.id),
                    new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        alarmDb.delete(scheduleId, userId);
    }

    /**
     * Sets the alarm the way ScheduleDetailActivity sets "remind me later", and records it.
     */
    private void setAlarm(Context context, AlarmManagerDb alarmDb, String userId, Schedule schedule, long time) {
        // Random request code in 0..999 not already recorded, stored as the alarm id so the alarm can be cancelled.
        int requestId = unusedAlarmId(alarmDb.getAll(userId));
        Intent intent = createIntent(context, schedule);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            manager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        String alarmDate = DateUtil.timeMilisToString(time);
        Debug.i(TAG, "Alarm set on " + alarmDate + ". Id:" + requestId);

        alarmDb.insert(userId, schedule.id, String.valueOf(requestId), String.valueOf(time),
                intent.getStringExtra(Util.getIntentName("schedule.type")),
                intent.getStringExtra(Util.getIntentName("schedule.name")),
                intent.getStringExtra(Util.getIntentName("schedule.date")),
                intent.getStringExtra(Util.getIntentName("schedule.km")), alarmDate);
    }

    /**
     * The extras AlarmReceiver and ScheduleDetailActivity read. schedule.type is the service type,
     * empty for an expense schedule, which is how AlarmReceiver tells the two apart.
     */
    private Intent createIntent(Context context, Schedule schedule) {
        boolean isService = (schedule.serviceTypeId != null) && (!schedule.serviceTypeId.equals(""));

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(Util.getIntentName("alarm.type"), "alarm.schedule");
        intent.putExtra(Util.getIntentName("log.id"), schedule.id);
        intent.putExtra(Util.getIntentName("schedule.id"), schedule.id);
        intent.putExtra(Util.getIntentName("schedule.type"), isService ? schedule.serviceTypeId : "");
        intent.putExtra(Util.getIntentName("schedule.name"), isService ? schedule.serviceType : schedule.expenseType);
        intent.putExtra(Util.getIntentName("schedule.date"), schedule.onDate == null ? "" : schedule.onDate);
        intent.putExtra(Util.getIntentName("schedule.km"), String.valueOf(schedule.onKm));
        return intent;
    }
}
