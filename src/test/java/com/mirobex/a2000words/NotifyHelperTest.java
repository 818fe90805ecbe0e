/*
 * Robolectric tests of the reminder flow: each starts MainActivity, whose onCreate schedules an
 * alarm through NotifyHelper, then reads the next alarm from the shadow alarm manager and, after
 * firing it, the posted notification. Robolectric gives each test fresh app data, so with no
 * repetition times a learn reminder is set, while tests that first write repeattime or lastdate
 * steer which alarm is chosen.
 */
package com.mirobex.a2000words;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.mirobex.flashcardcommon.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotifyHelperTest {

    /**
     * Delay from the reference time to a learn reminder: one day minus NotifyHelper.TIMESHIFT.
     */
    private static final long LATER = TimeUnit.DAYS.toMillis(1) - NotifyHelper.TIMESHIFT;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Launching the activity runs its onCreate, so the alarm read here is the one it just set; RTC
     * is wall-clock time that does not wake the device.
     */
    private ScheduledAlarm startAndGetAlarm() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        return alarm;
    }

    /**
     * The learn channel id ends in 1 during quiet hours and 0 otherwise, so it follows the clock
     * at the moment of the call.
     */
    private static String learnChannel() {
        return "2000 Words ch#2" + (DateHelper.isQuietTime(new Date()) ? 1 : 0);
    }

    @Test
    public void startOnFreshInstallSetsLearnReminderADayLessSevenMinutesAfterNow() {
        long before = System.currentTimeMillis();
        long time = startAndGetAlarm().triggerAtTime;
        // The reminder time may be cut to whole seconds, hence the 1000 ms slack below the start
        // time.
        assertTrue(time >= before - 1000 + LATER && time <= System.currentTimeMillis() + LATER);
        assertTrue(NotifyHelper.isServiceScheduled(context));
    }

    @Test
    public void repetitionDueTodaySetsAlarmAtEarliestTime() {
        SimpleDateFormat format = new SimpleDateFormat(DateHelper.DATE_FORMAT, Locale.US);
        String earliest = format.format(new Date(System.currentTimeMillis() + 60000));
        try (DBWork db = new DBWork(context)) {
            // Apple is due in an hour and house in a minute with every other word empty, so
            // house's time, the earliest non-empty one, must win.
            db.getWritableDatabase().execSQL("UPDATE trans SET repeattime = CASE word WHEN 'apple' THEN ? WHEN 'house' THEN ? ELSE '' END",
                    new Object[]{format.format(new Date(System.currentTimeMillis() + 3600000)), earliest});
        }
        ScheduledAlarm alarm = startAndGetAlarm();
        // earliest holds whole seconds only, so parsing it gives the exact expected trigger time.
        assertEquals(DateHelper.convertDate(earliest).getTime(), alarm.triggerAtTime);
        // The notification to post travels inside the alarm's intent as an extra.
        Notification notification = shadowOf(alarm.operation).getSavedIntent().getParcelableExtra(NotifyHelper.NOTIFICATION);
        assertEquals(context.getString(R.string.notificationRepMessage), notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping it opens MainActivity.
        assertTrue(notification.contentIntent.isActivity());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmPostsNotificationAndSetsNextOnlyWhenAppIsNotVisible() {
        // A stored lastdate of 1700000000000 ms makes the learn alarm due at that time plus LATER.
        Prefs.savePrefs(context, "lastdate", "1700000000000");
        new NotifyHelper().onReceive(context, new Intent("other"));
        // The app counts as visible at this point, so firing the alarm below must post nothing and
        // leave lastdate unchanged.
        assertTrue(NotifyHelper.isAppVisible());
        ScheduledAlarm alarm = startAndGetAlarm();
        assertEquals(1700000000000L + LATER, alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        shadowOf(context.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(0));
        assertEquals("1700000000000", Prefs.readPrefs(context, "lastdate", null));

        // Reporting this process as cached makes the app invisible, so the next fired alarm posts
        // the learn reminder and stores the current time as lastdate.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        assertFalse(NotifyHelper.isAppVisible());
        long before = System.currentTimeMillis();
        alarms.fireAlarm(startAndGetAlarm());
        shadowOf(context.getMainLooper()).idle();
        assertEquals(learnChannel(), shadowOf(notifications).getNotification(0).getChannelId());
        long lastdate = Long.parseLong(Prefs.readPrefs(context, "lastdate", null));
        assertTrue(lastdate >= before);
        // The next alarm counts from lastdate cut to whole seconds: 1700000000123 gives
        // 1700000000000 plus LATER.
        assertEquals(lastdate - lastdate % 1000 + LATER, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void learnReminderShowsMessageOrWordOnItsChannel() {
        // Sixty learn notifications must each show either a message from the notifications array
        // or one of the shipped words, and both kinds must occur at least once.
        List<String> messageArray = Arrays.asList(context.getResources().getStringArray(R.array.notifications));
        int messages = 0;
        for (int i = 0; i < 60; i++) {
            String text = NotifyHelper.getPreparedNotification(context, NotifyHelper.NOTIFYLEARN).extras.getString(Notification.EXTRA_TEXT);
            if (messageArray.contains(text)) {
                messages++;
            } else {
                assertTrue(text, Arrays.asList(DBWork.WORDS).contains(text));
            }
        }
        assertTrue(messages > 0 && messages < 60);
        // The learn channel has no sound exactly when the current time falls in quiet hours.
        assertEquals(DateHelper.isQuietTime(new Date()), notifications.getNotificationChannel(learnChannel()).getSound() == null);
    }

    @Test
    public void remindersOffAndCancelLeaveNoAlarm() {
        // cancel must run without error while no alarm manager is set.
        NotifyHelper.mAlarmManager = null;
        NotifyHelper.cancel();

        startAndGetAlarm();
        // Turning reminders off removes the alarm that start-up set and leaves nothing scheduled.
        NotifyHelper.scheduleAlarm(context, false);
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(NotifyHelper.isServiceScheduled(context));

        NotifyHelper.scheduleAlarm(context, true);
        assertTrue(NotifyHelper.isServiceScheduled(context));
        // cancel clears an alarm that was set with reminders on.
        NotifyHelper.cancel();
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(NotifyHelper.isServiceScheduled(context));
    }
}
