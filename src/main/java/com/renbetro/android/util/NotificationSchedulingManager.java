/*
 * Schedules a one-off local reminder through AlarmManager. The constructor loads three reminder
 * texts from resources. Scheduling builds a broadcast Intent for NotificationReceiver holding the
 * app name, one randomly chosen text and a fixed id. The trigger time comes from the settings held
 * by the application object, and a non-positive value skips scheduling.
 */
package com.renbetro.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.RenbeTroSettings;
import com.renbetro.android.R;
import com.renbetro.android.receiver.NotificationReceiver;

import java.util.Random;

public class NotificationSchedulingManager {

    /**
     * Used both as the PendingIntent request code and as the notification id passed to the
     * receiver.
     */
    public static final int ONE_WEEK_ID = 123456789;

    private static final String TAG = NotificationSchedulingManager.class.getName();

    private RenbeTroApplication mApp;
    private RenbeTroSettings mSettings;
    private String[] mMessageList;

    private Random mRandom;


    public NotificationSchedulingManager(Context context) {
        mApp = (RenbeTroApplication) context.getApplicationContext();
        mSettings = mApp.getSettings();

        mMessageList = new String[3];
        mMessageList[0] = context.getString(R.string.local_reminder_0);
        mMessageList[1] = context.getString(R.string.local_reminder_1);
        mMessageList[2] = context.getString(R.string.local_reminder_2);
        mRandom = new Random();
    }

    public void scheduleAllReminders() {
        scheduleOneWeekNotification();
    }

    public void scheduleOneWeekNotification() {
        long notificationDelay = mSettings.getOneWeekDelayTime();

        // A zero or negative value schedules nothing and leaves any earlier alarm untouched.
        if (notificationDelay > 0) {
            // Create the alarm with a randomly chosen reminder message
            AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mApp, NotificationReceiver.class);
            intent.putExtra(NotificationReceiver.KEY_TITLE, mApp.getString(R.string.app_name));
            // nextInt(3) yields 0, 1 or 2, matching the three-element array; a longer array needs
            // the bound changed as well.
            intent.putExtra(NotificationReceiver.KEY_MESSAGE, mMessageList[mRandom.nextInt(3)]);

            intent.putExtra(NotificationReceiver.KEY_NOTIFICATION_ID, ONE_WEEK_ID);

            // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same request code, so
            // scheduling again replaces the reminder and its extras instead of adding a second
            // one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mApp, ONE_WEEK_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Log.d(TAG, "Scheduling! Delay: " + notificationDelay + ", Intent: " + intent + ", PendingIntent: " + pendingIntent);
            // RTC_WAKEUP reads the trigger as wall-clock milliseconds since the epoch, so the
            // settings value must be an absolute time, not a duration.
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationDelay, pendingIntent);
        }
    }

}
