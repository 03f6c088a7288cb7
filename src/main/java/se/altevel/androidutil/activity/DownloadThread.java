/*
 * Worker thread that downloads an update APK into the app's cache folder and then hands it to the
 * system installer. After the download it posts a HideViewRunnable to the VersionActivity's
 * handler and starts an ACTION_VIEW intent on the saved file. Any exception from either step is
 * only logged.
 */
package se.altevel.androidutil.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import se.altevel.androidutil.util.CacheUtil;
import se.altevel.androidutil.util.FileUtil;

class DownloadThread extends Thread {

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// ACCESSORS
	/////

	final VersionActivity activity;
	/**
	 * Source address passed unchanged to FileUtil.load.
	 */
	final String url;

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// CONSTRUCTOR
	/////

	DownloadThread(VersionActivity activity, String name, String url) {
		super(name);
		this.activity = activity;
		this.url = url;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// implementation
	/////

	@Override
	public void run() {
		try {
			// The fixed file name means each download overwrites the previous one in the cache
			// folder.
			final File file = new File(CacheUtil.getCacheFolder(activity), "UpdatedApplication.apk");
			FileUtil.load(url, file, activity);
			// The download is finished. Open the file to make the user install the updated apk.
			activity.handler.post(new HideViewRunnable(this));
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// The APK MIME type lets the package installer handle the file.
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			activity.startActivity(intent);
		}
		catch (final Exception e) {
			// The user gets no message from this thread on failure.
			Log.e(VersionActivity.TAG, "Error", e);
		}
	}

}
