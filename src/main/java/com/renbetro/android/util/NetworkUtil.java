package com.renbetro.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {
	
	private static final String TAG = NetworkUtil.class.getName();
	
	public static enum NetworkStatus {
		Mobile(ConnectivityManager.TYPE_MOBILE),
		Wifi(ConnectivityManager.TYPE_WIFI),
		/**
		 * -1 matches no ConnectivityManager type, so get(-1) returns NoConnection.
		 */
		NoConnection(-1);
		
		private int status;
		
		private NetworkStatus(int status) {
			this.status = status;
		}
		
		public int getStatus() {
			return status;
		}
		
		/**
		 * Logs and returns null for any type not listed here.
		 */
		public static NetworkStatus get(int status) {
			for (NetworkStatus entry : NetworkStatus.values()) {
				if (entry.getStatus() == status) {
					return entry;
				}
			}
			
			Log.e(TAG, "Unknown loginstatus: " + status);
			return null;
		}
	}
	
	public interface OnNetworkStatusChangeListener {
		public void onNetworkStatusChanged(NetworkStatus status);
	}
	
	/**
	 * Retrieves a common string message about the network status.
	 * @param context	Context to use
	 * @return			Set to null if network information couldn't be retrieved, otherwise one of three possible statements 
	 */
	public static String getConnectivityStatusText(Context context) {
		// getConnectivityStatus never returns null, so one of the three texts is always set.
		String textResult = null;
		
		NetworkStatus conn = NetworkUtil.getConnectivityStatus(context);
		if (conn == NetworkStatus.Wifi) {
			textResult = "Wifi enabled";
		} else if (conn == NetworkStatus.Mobile) {		
			textResult = "Mobile data enabled";
		} else if (conn == NetworkStatus.NoConnection) {
			textResult = "Not connected to the Internet";
		}
		
		return textResult;
	}
	
	/**
	 * Looks for a Wifi or mobile network connection.
	 * @param context	Context to use
	 * @return			Mobile if there was a mobile connection, Wifi for Wifi, and NoConnection otherwise
	 */
	public static NetworkStatus getConnectivityStatus(Context context) {
		NetworkStatus result = NetworkStatus.NoConnection;
		
		// getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission.
		ConnectivityManager conn = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active. Other types, such as ethernet, and a network that
		// is still connecting or has dropped also end up as NoConnection.
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			result = NetworkStatus.get(ConnectivityManager.TYPE_WIFI);
		} else if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			result = NetworkStatus.get(ConnectivityManager.TYPE_MOBILE);
		}
		
		return result;
	}
}
