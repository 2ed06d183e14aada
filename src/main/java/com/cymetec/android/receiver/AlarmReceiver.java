/*
 * Turns a fired schedule alarm into a user notification. onReceive reads four string extras from
 * the broadcast, chooses the title by whether the type extra is empty and the message by whether
 * the date extra is empty, then builds a notification whose tap opens ScheduleDetailActivity with
 * the same extras. On Android O and later it creates the channel the builder targets before
 * posting.
 */
package com.cymetec.android.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.cymetec.android.R;
import com.cymetec.android.ui.activity.ScheduleDetailActivity;
import com.cymetec.android.util.DateUtil;
import com.cymetec.android.util.Debug;
import com.cymetec.android.util.Util;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.i("Alarm start onReceive");

        String type = intent.getStringExtra(Util.getIntentName("schedule.type"));
        String name = intent.getStringExtra(Util.getIntentName("schedule.name"));
        String date = intent.getStringExtra(Util.getIntentName("schedule.date"));
        String km = intent.getStringExtra(Util.getIntentName("schedule.km"));

        String title;
        String message;

        // A non-empty type selects the service title and an empty one the expense title; the
        // extras are dereferenced directly, so the sender has to supply every one of them, using
        // an empty string for those that don't apply.
        if(!type.equals("")) {
            title = context.getString(R.string.text_schedule_service);
        } else {
            title = context.getString(R.string.text_schedule_expense);
        }

        // A date takes precedence over mileage: with an empty date and name "Oil", km "5000", the
        // message becomes "Oil pada 5000km".
        if(!date.equals("")) {
            message = name + " pada " + DateUtil.formatIndonesiaDateTime(date);
        } else {
            message = name + " pada " + km + "km";
        }


        Debug.i("Alarm " + message);

        Intent ndIntent = new Intent(context, ScheduleDetailActivity.class);
        // Copying every extra lets the detail screen read the same schedule keys, and CLEAR_TOP
        // with SINGLE_TOP reuses an existing detail activity instead of stacking a new one.
        ndIntent.putExtras(intent.getExtras());
        ndIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Masking the current time to its low 28 bits keeps the request code non-negative and
        // varying between alarms, so each tap target carries its own extras.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                context,
                (int) (System.currentTimeMillis() & 0xfffffff),
                ndIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "cymetec")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingNotificationIntent);

        NotificationManager myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id must match the "cymetec" id given to the builder, or the notification is not
            // shown on O and later.
            NotificationChannel mChannel = new NotificationChannel("cymetec", title, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            myNotificationManager.createNotificationChannel(mChannel);
        }

        // The id is random in 0 to 999, so separate alarms normally appear side by side rather
        // than replacing each other.
        myNotificationManager.notify(new Random().nextInt(1000), builder.build());
    }
}
