package com.renbetro.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class SplashScreenActivity extends Activity {

    public static PendingIntent newPendingIntent(Context context, String message) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
