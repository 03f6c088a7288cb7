/*
 * Drives start-up as a chain of steps joined by activity results and callbacks. A missing
 * connection opens the error screen; otherwise the server's version check runs and either opens
 * the update screen or starts the application's initiation. Initiation answers through
 * onApplicationInitiated, which opens the promotion, or onError, which shows the error text. When
 * the promotion returns, whatever its result, the main screen starts and the splash finishes.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renbetro.android.BuildConfig;
import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.communication.OnApplicationInitiatedListener;
import com.renbetro.android.data.ClientVersion;
import com.renbetro.android.util.NetworkUtil;
import com.renbetro.android.view.LoadingView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import se.altevel.androidutil.activity.VersionActivity;
import se.altevel.androidutil.util.VersionUtil;

/**
 * The launcher: shows the loading view while start-up runs (connection, update check, catalogue),
 * then the promotion, then the main screen.
 */
public class SplashScreenActivity extends Activity implements OnApplicationInitiatedListener {

    /**
     * Set only by newPendingIntent; its presence in the launch intent marks a start from a
     * notification.
     */
    static final String EXTRA_NOTIFICATION_MESSAGE = "notification_message";

    /**
     * Request codes that tell onActivityResult which step has returned.
     */
    static final int REQUEST_NO_CONNECTION = 1;
    static final int REQUEST_UPDATE = 2;
    static final int REQUEST_PROMOTION = 3;

    RenbeTroApplication mApp;
    LoadingView mLoadingView;
    TextView mErrorText;

    public static PendingIntent newPendingIntent(Context context, String message) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_MESSAGE, message);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every such pending intent the same one, so
        // a newer message replaces the extra of an older one; FLAG_IMMUTABLE keeps others from
        // filling in the intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        mApp = (RenbeTroApplication) getApplication();
        mApp.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());
        mLoadingView = (LoadingView) findViewById(R.id.loading_view);
        mErrorText = (TextView) findViewById(R.id.text_splash_error);

        if (getIntent().hasExtra(EXTRA_NOTIFICATION_MESSAGE)) {
            mApp.getMonitoringUtil().trackApplicationStartedViaNotification(getIntent().getStringExtra(EXTRA_NOTIFICATION_MESSAGE));
        }
        mApp.updateAllNotificationTimers();

        startUp();
    }

    /**
     * Without a connection the error screen waits for one; otherwise the update check comes first.
     */
    void startUp() {
        if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.NetworkStatus.NoConnection) {
            startActivityForResult(new Intent(this, ErrorActivity.class), REQUEST_NO_CONNECTION);
            return;
        }
        mApp.getServerCommunication().checkForUpdates(new Callback<ClientVersion>() {
            @Override
            public void success(ClientVersion clientVersion, Response response) {
                // A negative comparison of the server's version with BuildConfig.VERSION_NAME
                // opens the update screen. Any other result, like a failed check below, goes
                // straight to initiation, so the check never holds up start-up.
                if (VersionUtil.compareVersions(clientVersion.getClientVersion(), BuildConfig.VERSION_NAME) < 0) {
                    startActivityForResult(VersionActivity.getIntent(SplashScreenActivity.this, clientVersion.getClientUrl()), REQUEST_UPDATE);
                } else {
                    mApp.startInitiation(SplashScreenActivity.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mApp.startInitiation(SplashScreenActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NO_CONNECTION) {
            if (resultCode == ErrorActivity.RESULT_CONNECTION_BACK) {
                startUp();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_UPDATE) {
            // Initiation starts whatever the update screen returned, so declining the update still
            // starts the app.
            mApp.startInitiation(this);
        } else if (requestCode == REQUEST_PROMOTION) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Called on the start-up thread.
     */
    @Override
    public void onApplicationInitiated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.hideLogoWithAnimation();
                startActivityForResult(PromotionActivity.getIntent(SplashScreenActivity.this, mApp.getPromotionUrl()), REQUEST_PROMOTION);
            }
        });
    }

    /**
     * Called on the start-up thread, at most once.
     */
    @Override
    public void onError(String message, Error error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.hideProgressBar();
                mErrorText.setVisibility(View.VISIBLE);
            }
        });
    }
}
