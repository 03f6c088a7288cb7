/*
 * Shows the update offer with the URL taken from the intent; the update button shows the loading
 * layout and starts a download thread. The thread's file-status callbacks keep the progress text
 * current: each one stores a size and posts a ProgressTextRunnable, so the text itself changes on
 * the main thread.
 */
package se.altevel.androidutil.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import se.altevel.androidutil.R;
import se.altevel.androidutil.util.FileUtil;

/**
 * Offers a newer version of the application: update downloads its apk and opens the installer,
 * not now closes.
 */
public class VersionActivity extends Activity implements FileUtil.FileStatusListener {

	static final String TAG = VersionActivity.class.getName();
	static final String EXTRA_URL = "url";

	/**
	 * Created with the activity on the main thread, so everything posted through it runs there.
	 */
	final Handler handler = new Handler();
	View loadingView;
	TextView progressText;
	int totalSize;
	int loadedSize;

	public static Intent getIntent(Context context, String url) {
		Intent intent = new Intent(context, VersionActivity.class);
		intent.putExtra(EXTRA_URL, url);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		loadingView = findViewById(R.id.layout_version_loading);
		progressText = (TextView) findViewById(R.id.text_version_progress);
		findViewById(R.id.btn_version_update).setOnClickListener(new UpdateClickListener(this, getIntent().getStringExtra(EXTRA_URL)));
		findViewById(R.id.btn_version_not_now).setOnClickListener(new FinishClickListener(this));
	}

	void updateBetaApplication(String url) {
		loadingView.setVisibility(View.VISIBLE);
		new DownloadThread(this, TAG, url).start();
	}

	@Override
	public void onFileSize(int size) {
		// Total size as reported for the download; loadedSize counts the bytes read from zero
		// toward it.
		totalSize = size;
		handler.post(new ProgressTextRunnable(this));
	}

	@Override
	public void onRead(int bytes) {
		// Adds up each chunk; reads of 4096 and then 1024 bytes give 5120.
		loadedSize += bytes;
		handler.post(new ProgressTextRunnable(this));
	}

	@Override
	public void onFinished() {
	}
}
