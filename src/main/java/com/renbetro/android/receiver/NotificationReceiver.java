/*
 * Turns a broadcast that carries a title, a message, an optional ticker text and an id into a
 * system notification. onReceive reads these extras and passes them to displayNotification. That
 * builds a notification which opens the splash screen with the message, plays the default
 * notification sound and dismisses itself when tapped. On API 26 and later it first registers the
 * reminders channel.
 */
package com.renbetro.android.receiver;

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
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.activity.SplashScreenActivity;

public class NotificationReceiver extends BroadcastReceiver {

	private static final String TAG = NotificationReceiver.class.getName();
	
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_TICKER_MESSAGE = "ticker_message";
    /**
     * The builder and the registered channel must use this same id, or the notification is posted
     * to a channel that does not exist.
     */
    static final String CHANNEL_ID = "reminders";
    
    private RenbeTroApplication mApp;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Throws ClassCastException if the application class is not RenbeTroApplication.
		mApp = (RenbeTroApplication) context.getApplicationContext();
		
        Bundle bundle = intent.getExtras();
        
        // Assumes the intent has extras; a missing id reads as 0.
        int notificationId = bundle.getInt(KEY_NOTIFICATION_ID);
        String title = bundle.getString(KEY_TITLE);
        String message = bundle.getString(KEY_MESSAGE);
        // The ticker falls back to the message unless the sender supplied its own.
        String tickerMessage = message;
        
        if (intent.hasExtra(KEY_TICKER_MESSAGE)) {
            tickerMessage = bundle.getString(KEY_TICKER_MESSAGE);
        }

        Log.d(TAG, "Notification received! Intent: " + intent + "Title: " + title + ", Message: " + message + ", TickerMessage: " + tickerMessage + ", ID: " + notificationId);

        displayNotification(context, title, message, tickerMessage, notificationId);
	}
	
	 private void displayNotification(Context context, String title, String message, String tickerMessage, int notificationId) {
		// Create the PendingIntent
		PendingIntent pendingIntent = SplashScreenActivity.newPendingIntent(context, message);

		// Create the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setTicker(tickerMessage).setContentIntent(pendingIntent).setAutoCancel(true);
		
		// Set the sound
		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder.setSound(notificationSound);

		// Send the notification to the phone
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Since API 26 a notification without a channel is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists again does not reset the importance the user
			// may have changed.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_reminders), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Posting with an id already on screen replaces that notification instead of adding a
		// second one.
		notificationManager.notify(notificationId, builder.build());
	}
}
