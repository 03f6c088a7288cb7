/*
 * Checks the start-up sequence under Robolectric. SplashScreenActivity loads the catalogue from
 * StandInServer, starts the promotion, error or version screen, and after that screen's result
 * starts the main screen. Each started activity is built by hand from the captured intent, and its
 * result code goes back to the splash with receiveResult so start-up can go on. setUp resets the
 * server to client version "1.40" with a promotion available, and some tests change this before
 * building the splash. await polls for about 30 seconds while moving the main looper's clock
 * forward.
 */
package com.renbetro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.util.NetworkUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.StatsSnapshot;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.altevel.androidutil.activity.VersionActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private StandInServer mServer;
    private RenbeTroApplication mApp;

    @Before
    public void setUp() {
        mServer = StandInServer.start();
        mServer.reset();
        mServer.setClientVersion("1.40");
        mServer.setPromotionAvailable(true);
        mApp = (RenbeTroApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds (start-up works on other threads too). The
     * clock moves with it, for the delayed messages of other loopers (Picasso's).
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // 1500 rounds of 20 ms come to about 30 seconds. Each round also moves the looper clock 20
        // ms so delayed messages fall due.
        for (int i = 0; i < 1500 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** The next activity the app starts. */
    static Intent awaitStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call gives the next start
        // in order. It is read through the application's shadow, so it does not matter which
        // activity started it.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static Intent awaitStarted(Class<? extends Activity> expected) throws InterruptedException {
        Intent started = awaitStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private String promotionUrl() {
        // The image name follows the default locale's language code, so the expected URL depends
        // on the locale the tests run in.
        return StandInServer.BASE_URL + "/images/promotion/" + Locale.getDefault().getLanguage() + ".png";
    }

    @Test
    public void startUpLoadsTheCatalogueShowsThePromotionThenTheMainScreen() throws Exception {
        // The Picasso snapshot is taken first so that only loads made during this test are counted
        // below.
        StatsSnapshot before = Picasso.with(mApp).getSnapshot();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.mLoadingView.isShown());
        // The splash records its screen view through the analytics log output.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(log -> log.msg.contains("screen=SplashScreenActivity")));

        Intent promotion = awaitStarted(PromotionActivity.class);
        // setUp made a promotion available, so the splash passes its image URL to
        // PromotionActivity.
        assertEquals(promotionUrl(), promotion.getStringExtra(PromotionActivity.EXTRA_URL));
        assertTrue(mApp.isInitiated());
        // The catalogue is already loaded when the promotion starts: 3 regions, 10 games, 3
        // providers and 5 supported countries.
        assertEquals(3, mApp.getRegions().size());
        assertEquals(10, mApp.getGames().size());
        assertEquals(3, mApp.getProviders().size());
        assertEquals(5, mApp.getSupportedCountries().getCountries().size());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.progress_loading).getVisibility());
        // every game icon is fetched and decoded (or found in Picasso's memory from an earlier run)
        await(() -> {
            StatsSnapshot now = Picasso.with(mApp).getSnapshot();
            // New decodes plus memory hits since the snapshot must reach 10, one per game. For
            // example, 7 fresh bitmaps and 3 cache hits also pass.
            return now.originalBitmapCount + now.cacheHits - before.originalBitmapCount - before.cacheHits >= 10;
        });

        PromotionActivity promotionActivity = Robolectric.buildActivity(PromotionActivity.class, promotion).setup().get();
        promotionActivity.findViewById(R.id.btn_promotion_close).performClick();
        assertTrue(promotionActivity.isFinishing());
        // The close button's result code goes back to the splash, which then starts MainActivity
        // and finishes itself.
        shadowOf(splash).receiveResult(promotion, shadowOf(promotionActivity).getResultCode(), null);
        Intent main = awaitStarted(MainActivity.class);
        assertTrue(splash.isFinishing());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(mainActivity.mNavigationBar.gameButtonIsSelected());
        assertTrue(mainActivity.findViewById(R.id.navigation_bar_login_button).isShown());
        // Nobody is logged in, so the log-in button and registration link show and the player
        // information does not.
        assertFalse(mainActivity.findViewById(R.id.navigation_bar_player_information).isShown());
        assertTrue(mainActivity.findViewById(R.id.registration_bar_registration).isShown());
    }

    @Test
    public void withoutNetworkTheErrorScreenWaitsAndStartUpGoesOnWhenItReturns() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash starts ErrorActivity instead of loading the catalogue.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent error = awaitStarted(ErrorActivity.class);
        ErrorActivity errorActivity = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals("Not connected to the Internet", ((TextView) errorActivity.findViewById(R.id.text_connectivity_status)).getText().toString());
        List<NetworkUtil.NetworkStatus> heard = new ArrayList<>();
        // heard records every status the application announces from now on, alongside the error
        // screen's own listener.
        mApp.registerForNetworkChanges(heard::add);

        // A connectivity broadcast while still offline leaves the error screen open.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(errorActivity.isFinishing());

        // the error screen's listener unregisters itself while the listeners are notified
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Both broadcasts reach heard in order, even though the error screen's listener removes
        // itself during the second notification.
        assertEquals(List.of(NetworkUtil.NetworkStatus.NoConnection, NetworkUtil.NetworkStatus.Wifi), heard);
        assertTrue(errorActivity.isFinishing());
        // RESULT_CONNECTION_BACK is the code the splash receives below, after which start-up goes
        // on to the promotion.
        assertEquals(ErrorActivity.RESULT_CONNECTION_BACK, shadowOf(errorActivity).getResultCode());

        shadowOf(splash).receiveResult(error, shadowOf(errorActivity).getResultCode(), null);
        awaitStarted(PromotionActivity.class);
    }

    @Test
    public void aNewerVersionOffersTheDownloadWithProgressThenTheInstaller() throws Exception {
        // With the server announcing "1.41" instead of "1.40", the splash starts VersionActivity
        // before the catalogue is loaded, so the app is not initiated.
        mServer.setClientVersion("1.41");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent update = awaitStarted(VersionActivity.class);
        assertFalse(mApp.isInitiated());

        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, update).setup().get();
        View loading = version.findViewById(se.altevel.androidutil.R.id.layout_version_loading);
        version.findViewById(se.altevel.androidutil.R.id.btn_version_update).performClick();
        // The loading view shows while the download runs, and it is hidden once the installer
        // intent has been started.
        assertEquals(View.VISIBLE, loading.getVisibility());
        Intent installer = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer intent points at the downloaded file, whose length must be above 1 KiB.
        long size = new File(installer.getData().getPath()).length();
        assertTrue(size > 1024);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the download is complete, both progress values are size >> 10. For example, 5000
        // bytes gives 4 and 4.
        assertEquals(mApp.getString(R.string.text_loading_fmt, size >> 10, size >> 10),
                ((TextView) version.findViewById(se.altevel.androidutil.R.id.text_version_progress)).getText().toString());
        assertEquals(View.INVISIBLE, loading.getVisibility());

        // Declining finishes the version screen, and the splash goes on to the promotion.
        version.findViewById(se.altevel.androidutil.R.id.btn_version_not_now).performClick();
        assertTrue(version.isFinishing());
        shadowOf(splash).receiveResult(update, shadowOf(version).getResultCode(), null);
        awaitStarted(PromotionActivity.class);
    }

    @Test
    public void thePromotionShowsTheServersImageAndConfirms() throws Exception {
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class,
                PromotionActivity.getIntent(mApp, promotionUrl())).setup().get();
        await(() -> promotion.mImage.getDrawable() != null);
        // The image comes from the server and is decoded at its full width of 320 pixels.
        assertEquals(320, ((BitmapDrawable) promotion.mImage.getDrawable()).getBitmap().getWidth());

        promotion.findViewById(R.id.btn_promotion_confirm).performClick();
        assertTrue(promotion.isFinishing());
        // The confirm button finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(promotion).getResultCode());
    }

    @Test
    public void thePromotionFallsBackToTheLocalImageWhenTheServerHasNone() throws Exception {
        // With no image on the server, the activity shows the packaged promotion_backup drawable
        // instead.
        mServer.setPromotionAvailable(false);
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class,
                PromotionActivity.getIntent(mApp, promotionUrl())).setup().get();
        await(() -> promotion.mImage.getDrawable() != null);
        assertEquals(R.drawable.promotion_backup, shadowOf(promotion.mImage.getDrawable()).getCreatedFromResId());
    }
}
