package se.altevel.androidutil.activity;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import se.altevel.androidutil.util.FileUtil;

public class VersionActivity extends Activity implements FileUtil.FileStatusListener {

	static final String TAG = VersionActivity.class.getName();

	final Handler handler = new Handler();
	View loadingView;
	TextView progressText;
	int totalSize;
	int loadedSize;

	void updateBetaApplication(String url) {
	}

	@Override
	public void onFileSize(int size) {
	}

	@Override
	public void onRead(int bytes) {
	}

	@Override
	public void onFinished() {
	}
}
