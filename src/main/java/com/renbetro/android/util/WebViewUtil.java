package com.renbetro.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.renbetro.android.R;

import java.io.IOException;
import java.util.Locale;

public class WebViewUtil {

	private static final String TAG = WebViewUtil.class.getName();

	// NOTE: This method does not check if the fallback
	// file exist, it just assumes it.
	public static String createAddressToLocalWebsite(Context context,
			String fallbackFileName) {

		String filePath = context
				.getString(R.string.config_local_websites_path);
		String websiteName = fallbackFileName;

		// Everything from the first dot is kept: "help.html" with language "de" looks for
		// "de.html". A name without a dot makes substring throw.
		String siteEnding = websiteName.substring(websiteName.indexOf("."));
		String localeName = Locale.getDefault().getLanguage()
				+ siteEnding;

		Log.d(TAG, "website name is: " + localeName);

		AssetManager assetManager = context.getResources().getAssets();

		try {
			// Only checks that the localized page exists
			assetManager.open(filePath + localeName).close();
			// Reached only if the localized asset opened; otherwise the fallback name is used.
			websiteName = localeName;
		} catch (IOException e) {
			Log.d(TAG, "Your language is not supported, fallback is currently english");
		}

		return "file:///android_asset/" + filePath + websiteName;
	}

}
