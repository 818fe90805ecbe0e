/*
 * Schedules a one-shot wall-clock alarm whose broadcast comes back to this receiver, posts a
 * prebuilt reminder notification when the app is not on screen, and then schedules the next alarm.
 * scheduleAlarm chooses between a repetition reminder at the database's repeat time and a learning
 * reminder based on the stored "lastdate" preference. The notification is built in advance by
 * getPreparedNotification and carried inside the alarm's intent as a parcelable extra. The static
 * alarm manager and pending intent are shared with cancel(), which does nothing until
 * scheduleAlarm has run in the current process.
 */
package com.mirobex.a2000words;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.mirobex.flashcardcommon.DateHelper;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class NotifyHelper extends BroadcastReceiver {

    // Notifications codes
    public static final int NOTIFYREP = 1; // words due for repetition
    public static final int NOTIFYLEARN = 2; // ask to learn

    public static final int DAYINTERVAL = 1;
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String ACTION_NOTIFY = "com.mirobex.a2000words.action.notify";
    private static final Long INTERVAL = TimeUnit.DAYS.toMillis(DAYINTERVAL);
    public static final int AVERAGE_SESSION_DURATION = 7;
    /**
     * Subtracted from the last notification time before the one-day step, moving the base back by
     * 7 × 60000 = 420000 ms.
     */
    public static final long TIMESHIFT = TimeUnit.MINUTES.toMillis(AVERAGE_SESSION_DURATION);

    /**
     * Set only by scheduleAlarm and read by cancel; null until scheduleAlarm runs in this process.
     */
    static AlarmManager mAlarmManager;
    static PendingIntent pendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null && action.equals(ACTION_NOTIFY)) {
            // create notification if activity isn't visible
            if (!isAppVisible()) {
                NotificationManagerCompat notificationManager =
                        NotificationManagerCompat.from(context);

                Notification notification = intent.getParcelableExtra(NOTIFICATION);
                if (notification != null) {
                    // The fixed id 0 makes each new reminder replace the previous one instead of
                    // stacking.
                    notificationManager.notify(0, notification);
                }
                // Stored as epoch milliseconds in string form; scheduleAlarm parses it back with
                // Long.parseLong.
                Prefs.savePrefs(context, "lastdate", String.valueOf(new Date().getTime()));
                // The alarm is one-shot, so the chain continues only here; a firing while the app
                // is visible neither posts nor reschedules.
                scheduleAlarm(context, Prefs.shownotify);
            }
        }
    }

    public static boolean isAppVisible() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // Fills in the importance of this process, which decides the visibility answer.
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static void scheduleAlarm(Context context, boolean useNotifications) {

        int typeOfNotification = NOTIFYREP;
        long time;
        String repeatTime = DBWork.getRepeatTime(context);
        // A learning reminder is used when there is no repeat time, or when it falls on neither
        // today nor tomorrow.
        if (repeatTime == null || (!DateHelper.isTomorrow(repeatTime) && !DateHelper.isToday(repeatTime))) {
            typeOfNotification = NOTIFYLEARN;
            // The current time is the default when "lastdate" was never saved.
            Date shiftedLastDate = new Date(Long.parseLong(Prefs.readPrefs(context, "lastdate", String.valueOf(new Date().getTime()))) - TIMESHIFT);
            Date nextDate = DateHelper.getAddDate(shiftedLastDate, DAYINTERVAL);
            time = DateHelper.convertDate(nextDate).getTime();
        } else {
            time = DateHelper.convertDate(repeatTime).getTime();
        }
        Intent intent = new Intent(context, NotifyHelper.class);
        intent.setAction(ACTION_NOTIFY);
        intent.putExtra(NOTIFICATION, NotifyHelper.getPreparedNotification(context, typeOfNotification));
        // Request code 0 and the same action make this match the PendingIntent checked in
        // isServiceScheduled; FLAG_UPDATE_CURRENT replaces the extras, so the newest prepared
        // notification is delivered.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (useNotifications) {
            // RTC fires at wall-clock time without waking the device.
            mAlarmManager.set(AlarmManager.RTC, time, pendingIntent);
        } else {
            mAlarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself makes a later isServiceScheduled lookup return
            // false.
            pendingIntent.cancel();
        }
    }

    public static void cancel() {
        if (mAlarmManager != null) {
            mAlarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static boolean isServiceScheduled(Context context) {
        Intent intent = new Intent(context, NotifyHelper.class);
        intent.setAction(ACTION_NOTIFY);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks for
        // one without creating it.
        return (PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE) != null);
    }

    public static Notification getPreparedNotification(Context context, int typeOfNotification) {

        String message = "";
        long[] pattern = {0, 100, 100, 100, 100, 100};
        // Quiet time selects a silent channel or skips sound and vibration below Android O.
        boolean isQuiet = DateHelper.isQuietTime(new Date());
        int argb = Color.BLUE;
        final Resources resources = context.getResources();

        // Intent to launch an activity when the extended notification is selected
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        String contentTitle = "";
        String contentText = "";

        if (typeOfNotification == NOTIFYREP) {
            pattern = new long[]{0, 300, 300, 300, 300, 300};
            argb = Color.RED;
            message = resources.getString(R.string.notificationRepMessage);
            contentTitle = resources.getString(R.string.app_name);
            contentText = resources.getString(R.string.notificationRepMessage);
        } else {
            pattern = new long[]{0, 100, 100, 100, 100, 100};
            // request new words
            Random random = new Random();
            int max = 10;
            // The index is 0 to 9; if the array holds, say, 6 messages, indices 6 to 9 (four
            // chances in ten) fall back to a random word from the database.
            int index = random.nextInt(max);
            if (index >= resources.getStringArray(R.array.notifications).length) {
                message = DBWork.getRandomWord(context, Prefs.tbtrans);
            } else {
                message = resources.getStringArray(R.array.notifications)[index];
            }
            argb = Color.BLUE;
            contentTitle = resources.getString(R.string.app_name);
            contentText = message;
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id encodes type and quiet flag, e.g. type 2 in quiet time gives "2000 Words
            // ch#21", so each type has separate silent and audible channels whose settings never
            // need changing.
            String channelId = "2000 Words ch#" + typeOfNotification + (isQuiet ? 1 : 0);

            NotificationChannel ch = new NotificationChannel(channelId, "Reminder # " + typeOfNotification + (isQuiet ? 1 : 0), importance);
            if (!isQuiet) {
                ch.setVibrationPattern(pattern);
                ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            } else {
                // Clearing the sound explicitly keeps the quiet channel silent.
                ch.setSound(null, null);
            }
            ch.setLightColor(argb);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(ch);
            builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notify);
        } else {
            builder = new Notification.Builder(context);
            if (!isQuiet) {
                builder.setVibrate(pattern)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            // The light blinks 500 ms on and 200 ms off, in red for repetition and blue for
            // learning.
            builder.setLights(argb, 500, 200)
                    .setSmallIcon(R.mipmap.ic_launcher);
        }
        builder
                .setTicker(message)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        return builder.build();
    }

}
