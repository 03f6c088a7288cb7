/*
 * Drives MainActivity and LoginActivity under Robolectric against a StandInServer to check log-in,
 * log-out, password reset, the side menu and the wallet and boss-challenge web pages. Each test
 * starts from a reset server with the player "anna" already registered, and tearDown unregisters
 * the app's push client at the end. Server calls and push events arrive on background threads, so
 * the tests poll with StandInPlayer.waitFor, which idles the main looper between checks so posted
 * callbacks can run. A log-in made in LoginActivity shows on the main screen only after that
 * screen is paused and resumed.
 */
package com.renbetro.android.activity;

import static com.renbetro.android.activity.StandInPlayer.http;
import static com.renbetro.android.activity.StandInPlayer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.RenbeTroSettings;
import com.renbetro.android.communication.OnWebViewFragmentInteractionListener;
import com.renbetro.android.data.Region;
import com.renbetro.android.data.RegisteredPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    StandInServer server;
    RenbeTroApplication app;

    @Before
    public void setUp() throws Exception {
        // start() followed by reset() gives every test the same server state, whatever earlier
        // tests registered or changed.
        server = StandInServer.start();
        server.reset();
        app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        // The account is created after the reset, so every test can log in as "anna" with
        // StandInPlayer.PASSWORD.
        StandInPlayer.register("anna");
    }

    @After
    public void tearDown() {
        // Ends the push registration made through the application's client during log-in, so
        // nothing keeps listening after the test.
        app.getPusherClient().unRegisterPusher();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int visibility(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static ShadowWebView web(MainActivity a) {
        // The cast shows that the fragment's root view is the WebView itself. Its shadow records
        // the URL of each load call.
        return shadowOf((WebView) a.mWebViewFragment.getView());
    }

    /**
     * Builds a fresh LoginActivity, fills both fields and clicks the given button, either log-in
     * or password reset. The request then runs in the background, so callers wait on the returned
     * activity.
     */
    LoginActivity submitLogin(String user, String password, int button) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.mUser.setText(user);
        login.mPassword.setText(password);
        login.findViewById(button).performClick();
        return login;
    }

    @Test
    public void logInFromTheBarShowsThePlayerAndPushKeepsItCurrent() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        a.findViewById(R.id.navigation_bar_login_button).performClick();
        // The bar button only records an intent for LoginActivity. Robolectric does not launch it,
        // so submitLogin builds the activity itself.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        final LoginActivity login = submitLogin("anna", StandInPlayer.PASSWORD, R.id.login_button);
        // A successful log-in finishes LoginActivity, so isFinishing shows that the server
        // answered and the player is stored.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // The log-in happened in another activity, so the main screen is paused and resumed to
        // make it redraw the player bar before the checks below.
        main.pause().resume();

        assertEquals("anna", text(a, R.id.text_player_name));
        assertEquals(View.GONE, visibility(a, R.id.navigation_bar_login_button));
        assertEquals(View.GONE, visibility(a, R.id.registration_bar));
        assertTrue(a.findViewById(R.id.menu_log_out).isEnabled());
        assertEquals("anna", new RenbeTroSettings(app).getUserName());

        final String channel = app.getCurrentPlayer().getPrivateChannel();
        final MainActivity activity = a;
        // push is retried until it returns 1, which the test takes to mean the app has subscribed
        // to the player's private channel.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.push(channel, "playerChanged", "{\"balanceCents\":12345,\"xp\":77}") == 1;
            }
        });
        // The event carries 12345 cents, which the bar shows as "123.45". The update arrives
        // asynchronously, so the test waits a second time.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, R.id.text_player_balance).equals("123.45");
            }
        });
        assertEquals("77", text(a, R.id.text_player_xp_amount));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysLoggedOut() {
        final LoginActivity login = submitLogin("anna", "wrong", R.id.login_button);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The message view stays empty until the server answers, so any text means the
                // request has finished.
                return login.mMessage.length() > 0;
            }
        });
        assertEquals("Wrong login or password", login.mMessage.getText().toString());
        assertFalse(login.isFinishing());
        // A failed log-in leaves neither a current player nor a token behind.
        assertNull(app.getCurrentPlayer());
        assertNull(app.getServerCommunication().getToken());
    }

    @Test
    public void passwordResetSendsTheHandleAndShowsTheAnswer() {
        // The reset button is clicked with an empty password, so only the user name is needed for
        // a reset.
        final LoginActivity login = submitLogin("anna", "", R.id.login_reset_password);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.mMessage.length() > 0;
            }
        });
        assertEquals("Password reset instructions have been sent", login.mMessage.getText().toString());
        boolean tracked = false;
        // The analytics event is checked through log output under the "GoogleAnalytics" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            tracked |= item.msg.contains("password_reset");
        }
        assertTrue(tracked);
    }

    @Test
    public void logOutFromTheSideMenuEndsSessionAndPush() throws Exception {
        // The player is logged in before MainActivity is built, so the screen starts in the
        // logged-in state without a pause and resume.
        RegisteredPlayer player = StandInPlayer.logIn(app, "anna");
        // The token is kept so the test can later show that the server no longer accepts it.
        final String token = app.getServerCommunication().getToken();
        final String channel = player.getPrivateChannel();
        // Waiting for a result of 1 first makes sure the later result of 0 comes from the log-out
        // and not from a subscription that never existed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.push(channel, "netEntSessionChanged", "{}") == 1;
            }
        });
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        View logOut = a.findViewById(R.id.menu_log_out);
        assertTrue(logOut.isEnabled());

        logOut.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getCurrentPlayer() == null;
            }
        });
        assertFalse(logOut.isEnabled());
        assertNull(app.getServerCommunication().getToken());
        // http returns the status code as text for answers of 300 and above, so "401" means the
        // server rejects the old token.
        assertEquals("401", http("GET", "/api/me", token, null));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // After log-out the app no longer listens on the private channel, so the same push
                // must return 0.
                return server.push(channel, "netEntSessionChanged", "{}") == 0;
            }
        });
        assertEquals(View.VISIBLE, visibility(a, R.id.navigation_bar_login_button));
        assertEquals(View.VISIBLE, visibility(a, R.id.registration_bar));

        // Logging in again goes straight through StandInPlayer, skipping the UI. The pause and
        // resume then re-enable the same log-out view.
        StandInPlayer.logIn(app, "anna");
        main.pause().resume();
        assertTrue(logOut.isEnabled());
    }

    @Test
    public void sideMenuRowsShowLocalPagesAndStartTheMailClient() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.navigation_bar_side_menu).performClick();
        // The drawer does not animate on its own here. 30 frames of 20 ms move the clock 600 ms,
        // and computeScroll steps the drawer each frame until it is fully open.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.mDrawerLayout.computeScroll();
        }
        assertTrue(a.mDrawerLayout.isDrawerOpen(GravityCompat.START));

        // rows and pages are parallel arrays: the row at index i must load the asset at index i.
        int[] rows = {R.id.menu_about, R.id.menu_responsible_gaming, R.id.menu_terms, R.id.menu_help, R.id.menu_acknowledgments};
        String[] pages = {"about.html", "responsible_gaming.html", "terms.html", "help.html", "acknowledgments.html"};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            assertEquals("file:///android_asset/websites/" + pages[i], web(a).getLastLoadedUrl());
            // Opening the asset throws if the file is missing, so each URL checked above points to
            // a real packaged file.
            app.getAssets().open("websites/" + pages[i]).close();
        }
        assertTrue(a.mWebViewFragment.isShowing());

        a.findViewById(R.id.menu_mail).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The mail row starts a chooser, and the ACTION_SENDTO intent itself sits in its
        // EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());

        a.findViewById(R.id.navigation_bar_crown).performClick();
        assertFalse(a.mWebViewFragment.isShowing());
    }

    @Test
    public void walletAndBossChallengePagesReportTheirLoads() throws Throwable {
        StandInPlayer.logIn(app, "anna");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = (WebView) a.mWebViewFragment.getView();

        a.findViewById(R.id.navigation_bar_wallet).performClick();
        assertTrue(a.mWebViewFragment.isShowing());
        assertEquals("http://localhost:8089/wallet", web(a).getLastLoadedUrl());
        // The test calls onPageFinished itself because no page really loads under Robolectric. For
        // the wallet URL the activity logs "Wallet is loaded" under its TAG.
        web(a).getWebViewClient().onPageFinished(view, "http://localhost:8089/wallet");
        boolean loaded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            loaded |= item.msg.equals("Wallet is loaded");
        }
        assertTrue(loaded);
        // A second tap on the wallet button hides the fragment again, so the button toggles it.
        a.findViewById(R.id.navigation_bar_wallet).performClick();
        assertFalse(a.mWebViewFragment.isShowing());

        final List<String> calls = new ArrayList<>();
        // From here the fragment reports to this listener, which records each call by name.
        a.mWebViewFragment.setOnWebViewFragmentInteractionListener(new OnWebViewFragmentInteractionListener() {
            public void onWalletLoaded() {
                calls.add("wallet");
            }

            public void onBossChallengeEnded() {
                calls.add("ended");
            }
        });
        // The first region of the loaded catalogue supplies the boss key that forms the page URL.
        Region region = app.getServerCommunication().getRegions().get(0);
        a.mWebViewFragment.showBossChallenge(region);
        String page = "http://localhost:8089/boss/" + region.getBossKey();
        assertEquals(page, web(a).getLastLoadedUrl());
        web(a).getWebViewClient().onPageFinished(view, page);
        // Finishing the boss page itself reports nothing. Only the page URL followed by "/end"
        // reports the end, exactly once, with no wallet call.
        assertTrue(calls.isEmpty());
        web(a).getWebViewClient().onPageFinished(view, page + "/end");
        assertEquals("[ended]", calls.toString());
    }
}
