/*
 * Reads the network status with NetworkUtil on each broadcast and hands it to
 * RenbeTroApplication.networkStatusChanged.
 */
package com.renbetro.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.util.NetworkUtil;

/**
 * Passes each connectivity change on to the application. Registered at run time by
 * RenbeTroApplication, since the manifest cannot declare this broadcast any more.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast requires the application class to be RenbeTroApplication, otherwise it throws
		// ClassCastException.
		RenbeTroApplication app = (RenbeTroApplication) context.getApplicationContext();
		app.networkStatusChanged(NetworkUtil.getConnectivityStatus(context));
	}
}
