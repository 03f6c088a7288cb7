/*
 * Pre-fills the user name from the settings and wires two buttons. Log in runs the static logIn
 * chain, whose success closes this screen. Password reset posts only the text of the user field.
 * Both buttons share showError, and every reply or error text lands in the one message view. logIn
 * is static and takes the application as a parameter, so it needs no activity instance.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.RenbeTroSettings;
import com.renbetro.android.data.ErrorMessage;
import com.renbetro.android.data.LoginRequest;
import com.renbetro.android.data.LoginResponse;
import com.renbetro.android.data.PasswordResetRequest;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.util.MonitoringUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The log-in form: user and password, log in, reset password. Closes itself once the player is
 * logged in.
 */
public class LoginActivity extends Activity {

    static final String TAG = LoginActivity.class.getName();

    RenbeTroApplication mApp;
    EditText mUser;
    EditText mPassword;
    TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mApp = (RenbeTroApplication) getApplication();
        mApp.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());
        mUser = (EditText) findViewById(R.id.login_user);
        mPassword = (EditText) findViewById(R.id.login_password);
        mMessage = (TextView) findViewById(R.id.login_message);
        // The saved name comes from an earlier successful logIn, which stores the player's
        // username in the settings.
        mUser.setText(mApp.getSettings().getUserName());

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn(mApp, mUser.getText().toString(), mPassword.getText().toString(), new Callback<RegisteredPlayer>() {
                    @Override
                    public void success(RegisteredPlayer player, Response response) {
                        // Closing returns to the calling screen. MainActivity's onResume then
                        // finds the current player that logIn set before calling back.
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showError(error);
                    }
                });
            }
        });

        findViewById(R.id.login_reset_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApp.getMonitoringUtil().trackButtonPressed(MonitoringUtil.ACTION_PASSWORD_RESET, TAG);
                mApp.getServerCommunication().postPasswordReset(new PasswordResetRequest(mUser.getText().toString()), new Callback<ErrorMessage>() {
                    @Override
                    public void success(ErrorMessage message, Response response) {
                        // The reset answer arrives as an ErrorMessage, and its text is shown as it
                        // is.
                        mMessage.setText(message.getMessage());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showError(error);
                    }
                });
            }
        });
    }

    /**
     * Shows the server's error message, or that the server could not be reached.
     */
    void showError(RetrofitError error) {
        // getBodyAs gives null when there is no response body, as when the server was not reached,
        // and that selects the no-connection text.
        ErrorMessage message = (ErrorMessage) error.getBodyAs(ErrorMessage.class);
        if (message != null) {
            mMessage.setText(message.getMessage());
        } else {
            mMessage.setText(R.string.text_no_connection);
        }
    }

    /**
     * The log-in sequence: postLogin, getPlayerInformation, setCurrentPlayer, the user name kept in
     * the settings, then the push client registered. The callback hears the player, or the error
     * of the step that failed. A failed player fetch drops the new token again.
     */
    public static void logIn(final RenbeTroApplication app, String user, String password, final Callback<RegisteredPlayer> callback) {
        app.getServerCommunication().postLogin(new LoginRequest(user, password), new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                // The player is fetched only after postLogin succeeds; the loginResponse itself is
                // not read here.
                app.getServerCommunication().getPlayerInformation(new Callback<RegisteredPlayer>() {
                    @Override
                    public void success(RegisteredPlayer player, Response response) {
                        // The player is stored and the name committed before the push client
                        // registers and before the callback runs. So a callback that finishes the
                        // screen leaves the application already logged in.
                        app.setCurrentPlayer(player);
                        RenbeTroSettings settings = app.getSettings();
                        settings.setUserName(player.getUsername());
                        settings.commit();
                        app.getPusherClient().registerPusher();
                        callback.success(player, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        app.getServerCommunication().invalidateToken();
                        callback.failure(error);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed postLogin reaches the callback unchanged, with nothing to undo.
                callback.failure(error);
            }
        });
    }
}
