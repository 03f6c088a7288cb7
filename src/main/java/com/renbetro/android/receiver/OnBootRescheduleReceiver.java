package com.renbetro.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renbetro.android.RenbeTroApplication;

/**
 * Schedules the reminders again after a reboot, which clears all alarms.
 */
public class OnBootRescheduleReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		((RenbeTroApplication) context.getApplicationContext()).updateAllNotificationTimers();
	}
}
