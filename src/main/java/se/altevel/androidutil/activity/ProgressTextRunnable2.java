package se.altevel.androidutil.activity;

import se.altevel.androidutil.R;

class ProgressTextRunnable2 implements Runnable {

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// CONSTANTS
	/////

	final VersionActivity activity;

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// CONSTRUCTOR
	/////

	ProgressTextRunnable2(VersionActivity activity) {
		this.activity = activity;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////
	///// Runnable implementation
	/////

	@Override
	public void run() {
		final String text;
		if (activity.totalSize > 0) {
			text = activity.getString(R.string.text_loading_fmt, activity.loadedSize >> 10, activity.totalSize >> 10);
		}
		else {
			text = activity.getString(R.string.text_loading_unknown_size_fmt, activity.loadedSize >> 10);
		}
		activity.progressText.setText(text);
	}

}
