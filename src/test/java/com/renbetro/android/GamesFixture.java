package com.renbetro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbetro.android.activity.StandInPlayer;
import com.renbetro.android.data.RegisteredPlayer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The games tests' setting: the stand-in server, its catalogue in the app and a logged-in player.
 */
public final class GamesFixture {

    private GamesFixture() {
    }

    /** A fresh stand-in and the app with the catalogue loaded as start-up loads it. */
    public static RenbeTroApplication loadCatalogue() throws Exception {
        StandInServer.start().reset();
        RenbeTroApplication app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        // join blocks until initiate returns on its own thread, so callers get an app whose
        // catalogue has already loaded.
        Thread catalogue = new Thread(app::initiate);
        catalogue.start();
        catalogue.join();
        return app;
    }

    /** Registers a player on the stand-in and logs in through the app's sequence; the player gets the PP given. */
    public static RegisteredPlayer logIn(RenbeTroApplication app, int pp) throws Exception {
        StandInPlayer.register("gamer");
        RegisteredPlayer player = StandInPlayer.logIn(app, "gamer");
        player.setPP(pp);
        return player;
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Idling once first lets a condition that only needed already-queued main-thread work pass
        // without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The real sleep lets background threads make progress, and idleFor moves the looper's
            // clock by the same 10 ms so that delayed posts also run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more after the deadline, so a timeout fails the test
        // instead of returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
