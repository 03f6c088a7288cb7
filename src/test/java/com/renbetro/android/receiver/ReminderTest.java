/*
 * Verifies the weekly local reminder. Starting SplashScreenActivity or receiving a boot broadcast
 * must schedule an RTC_WAKEUP alarm about one week ahead that targets NotificationReceiver. The
 * first test then fires the alarm, checks the posted notification, and taps it. It then starts the
 * splash screen from that tap to check that the launch is logged along with the reminder text.
 * Robolectric shadows expose the scheduled alarm, the posted notification and the log output.
 */
package com.renbetro.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.activity.SplashScreenActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The 7L keeps the product in
     * long arithmetic.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    private RenbeTroApplication mApp;
    private AlarmManager mAlarms;

    @Before
    public void setUp() {
        StandInServer.start().reset();
        mApp = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
    }

    private ShadowAlarmManager.ScheduledAlarm assertReminderAWeekAhead(long before) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mAlarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Accepts any trigger from one week after the time taken before the action up to one week
        // after now, allowing for the time spent in between.
        assertTrue(alarm.getTriggerAtMs() >= before + WEEK && alarm.getTriggerAtMs() <= System.currentTimeMillis() + WEEK);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), reminder.getComponent().getClassName());
        return alarm;
    }

    @Test
    public void theStartSchedulesTheReminderWhichOpensTheSplashWhenTapped() throws Exception {
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = assertReminderAWeekAhead(before);
        List<String> reminders = Arrays.asList(mApp.getString(R.string.local_reminder_0),
                mApp.getString(R.string.local_reminder_1), mApp.getString(R.string.local_reminder_2));
        String message = shadowOf(alarm.operation).getSavedIntent().getStringExtra(NotificationReceiver.KEY_MESSAGE);
        // The message extra must be one of the three reminder strings, whichever was chosen.
        assertTrue(reminders.contains(message));

        // Firing the PendingIntent delivers the broadcast, and idling the main looper then runs
        // NotificationReceiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(123456789);
        // The posted notification must use the app name as its title and carry the alarm's message
        // as its text.
        assertEquals(mApp.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must already exist in the manager. Otherwise
        // getNotificationChannel returns null and this line fails.
        assertEquals(notification.getChannelId(), notifications.getNotificationChannel(notification.getChannelId()).getId());

        // Clears previously started activities so that the next one read is the one the tap
        // starts.
        shadowOf(mApp).clearNextStartedActivities();
        notification.contentIntent.send();
        Intent tap = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        // Clears the log so that only the second splash start can satisfy the check below.
        ShadowLog.clear();
        Robolectric.buildActivity(SplashScreenActivity.class, tap).setup();
        boolean tracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            // Any line under that tag that contains both the launch event name and this reminder's
            // message counts as tracked.
            tracked |= item.msg.contains("mobile_event_launch") && item.msg.contains(message);
        }
        assertTrue(tracked);
    }

    @Test
    public void aRebootSchedulesTheReminderAgain() {
        long before = System.currentTimeMillis();
        // setPackage addresses the boot broadcast to this app so its receiver gets it. Idling then
        // runs that receiver.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertReminderAWeekAhead(before);
    }
}
