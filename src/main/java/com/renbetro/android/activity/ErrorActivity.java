/*
 * Shows the connectivity status text from NetworkUtil and registers an ErrorNetworkListener with
 * the application, so network changes reach this screen while it is open.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.util.NetworkUtil;

/**
 * Shown while there is no network connection; its listener closes it with
 * RESULT_CONNECTION_BACK once a connection returns.
 */
public class ErrorActivity extends Activity {

    /**
     * Package-private so that other classes in this package can compare this screen's result
     * against it.
     */
    static final int RESULT_CONNECTION_BACK = 9000;

    ErrorNetworkListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        RenbeTroApplication app = (RenbeTroApplication) getApplication();
        app.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());
        ((TextView) findViewById(R.id.text_connectivity_status)).setText(NetworkUtil.getConnectivityStatusText(this));

        // The listener receives both this activity and the application, and the next line
        // registers it with that application.
        mListener = new ErrorNetworkListener(this, app);
        app.registerForNetworkChanges(mListener);
    }
}
