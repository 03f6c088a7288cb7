/*
 * Wires the registration pager to this activity: every page change swaps the matching fragment
 * into the page container, and the pager's register button starts register. Registration is two
 * server calls in a row, first posting the player kept in the application and then logging in with
 * its username and password. Only when both succeed is the kept player reset and the activity
 * finished; either failure shows a toast and leaves the kept player as it was.
 */
package com.renbetro.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.RenbeTroSettings;
import com.renbetro.android.data.ErrorMessage;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.util.MonitoringUtil;
import com.renbetro.android.view.RegistrationPageView;
import com.renbetro.android.view.RegistrationPagerView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import se.altevel.androidutil.util.FileUtil;

/**
 * Registration: the pager's four pages, each shown as its fragment, and the register button that
 * sends the player kept in the application.
 */
public class RegistrationActivity extends FragmentActivity implements RegistrationPagerView.OnPageChangeListener {

    /**
     * Used as the label when the registration is tracked as a button press.
     */
    static final String TAG = RegistrationActivity.class.getName();

    RenbeTroApplication mApp;
    RegistrationPagerView mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        mApp = (RenbeTroApplication) getApplication();
        mApp.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());

        mPager = (RegistrationPagerView) findViewById(R.id.registration_pager);
        mPager.setActivity(this);
        mPager.setRegisterListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        // Shows page 1 at once; the player kept in the application fills the pages.
        mPager.setPageChangedListener(this);
        mPager.updateState();
    }

    @Override
    public void onPageChanged(RegistrationPageView pageView) {
        // replace leaves one page fragment in the container, and commitNow applies it before this
        // method returns, so the new page is in place at once rather than on a later pass of the
        // main thread.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.registration_page_container, mPager.getFragment(pageView.getIndex()))
                .commitNow();
    }

    public void setPage(int page) {
        mPager.setPage(page);
    }

    void register() {
        final RegisterPlayerRequest player = mApp.getPlayer();
        mApp.getServerCommunication().postPlayerRegistration(player, new Callback<RegisteredPlayer>() {
            @Override
            public void success(RegisteredPlayer registeredPlayer, Response response) {
                RenbeTroSettings settings = mApp.getSettings();
                // Saved and committed before the login call, so the username stays in the settings
                // even when logging in fails.
                settings.setUserName(player.getUsername());
                settings.commit();
                mApp.getMonitoringUtil().trackButtonPressed(MonitoringUtil.ACTION_REGISTRATION, TAG);
                // Logs in with the credentials just registered; the kept player is still needed
                // until here, and it is reset only after this call succeeds.
                LoginActivity.logIn(mApp, player.getUsername(), player.getPassword(), new Callback<RegisteredPlayer>() {
                    @Override
                    public void success(RegisteredPlayer loggedIn, Response response) {
                        mApp.resetPlayer();
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showError(error);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                showError(error);
            }
        });
    }

    /**
     * Shows the server's message when its answer carries one; the pages keep what was entered.
     */
    void showError(RetrofitError error) {
        // Default text, kept when the error body can't be read or its message is empty.
        String message = getString(R.string.error_registration);
        try {
            // Any RuntimeException from reading the body as ErrorMessage is caught below and
            // leaves the default text.
            ErrorMessage errorMessage = (ErrorMessage) error.getBodyAs(ErrorMessage.class);
            if (errorMessage != null && FileUtil.hasData(errorMessage.getMessage())) {
                message = errorMessage.getMessage();
            }
        } catch (RuntimeException e) {
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
