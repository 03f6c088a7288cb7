/*
 * Base Application that reports the installed package's version name and version code and an
 * identifier for the device. Both version accessors ask the PackageManager for this app's own
 * PackageInfo and fall back to a fixed default when that lookup is impossible or fails.
 * getHardwareId prefers the telephony device id and otherwise asks DeviceUuidFactory for a UUID.
 */
package se.altevel.androidutil;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import se.altevel.androidutil.util.DeviceUuidFactory;

public abstract class AbstractApplication extends Application {

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// ACCESSORS
	/////

	/**
	 * The compact version of the running apk, e.g. "X.Y.Z"
	 */
	public String getCompactVersion() {
		// Returned unchanged when there is no package manager, the package is not found or no
		// PackageInfo comes back.
		String version = "0.0.0";
		PackageManager pm = getPackageManager();
		if (pm != null) {
			try {
				final PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
				if (packageInfo != null) {
					// If the manifest declares no versionName this assigns null, so callers can
					// receive null rather than the default.
					version = packageInfo.versionName;
				}
			}
			catch (final PackageManager.NameNotFoundException e) {
			}
		}
		return version;
	}

	public int getVersionCode() {
		// 0 is the result whenever the PackageInfo lookup gives nothing.
		int versionCode = 0;
		PackageManager pm = getPackageManager();
		if (pm != null) {
			try {
				final PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
				if (packageInfo != null) {
					versionCode = packageInfo.versionCode;
				}
			}
			catch (final PackageManager.NameNotFoundException e) {
			}
		}
		return versionCode;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// GET HARDWARE ID
	/////

	public String getHardwareId() {
		final TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String id = tel.getDeviceId();
		if (id == null || id.length() == 0) {
			// No telephony device available, generate a unique ID
			final DeviceUuidFactory factory = new DeviceUuidFactory(this);
			// The UUID is turned into its string form so both branches return a String.
			id = factory.getDeviceUuid().toString();
		}
		return id;
	}
}
