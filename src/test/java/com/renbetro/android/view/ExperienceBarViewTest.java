/*
 * Checks what the main screen's experience bar shows for a player's PP, measured against the
 * region catalogue loaded by GamesFixture: the boss names on either side and the progress bar's
 * range and value. barFor logs in a player with a given PP, starts MainActivity and waits until
 * the left boss image is visible before any reading, since that image is where the bar's loading
 * ends. tearDown unregisters the application's pusher client after every test.
 */
package com.renbetro.android.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbetro.android.GamesFixture;
import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExperienceBarViewTest {

    RenbeTroApplication mApp;

    @Before
    public void setUp() throws Exception {
        mApp = GamesFixture.loadCatalogue();
    }

    @After
    public void tearDown() {
        mApp.getPusherClient().unRegisterPusher();
    }

    /** The main screen's bar for a player with the PP given, once its boss images are in. */
    private View barFor(int pp) throws Exception {
        GamesFixture.logIn(mApp, pp);
        View bar = Robolectric.buildActivity(MainActivity.class).setup().visible().get().findViewById(R.id.experience_bar);
        // Reading labels before this wait could see the bar before it has been filled in.
        GamesFixture.waitFor(() -> bar.findViewById(R.id.img_experience_bar_left_boss_full).getVisibility() == View.VISIBLE);
        return bar;
    }

    private static String text(View bar, int id) {
        return ((TextView) bar.findViewById(id)).getText().toString();
    }

    private static void assertProgress(View bar, int max, int progress) {
        ProgressBar full = (ProgressBar) bar.findViewById(R.id.progress_experience_bar_full);
        assertEquals(max, full.getMax());
        assertEquals(progress, full.getProgress());
    }

    @Test
    public void showsTheWayThroughTheFirstRegionToTheNextBoss() throws Exception {
        View bar = barFor(400);
        // The right boss gets its own wait because its image can become visible after the left
        // one.
        GamesFixture.waitFor(() -> bar.findViewById(R.id.img_experience_bar_right_boss_full).getVisibility() == View.VISIBLE);
        assertEquals("Green Meadow", text(bar, R.id.text_experience_bar_left_boss_full));
        assertEquals("Crystal Caves", text(bar, R.id.text_experience_bar_right_boss_full));
        // At 400 PP the bar's range is 0 to 1000 and its progress is 400.
        assertProgress(bar, 1000, 400);
    }

    @Test
    public void showsTheLastRegionWithNoNextBoss() throws Exception {
        View bar = barFor(4500);
        assertEquals("Frost Peaks", text(bar, R.id.text_experience_bar_left_boss_full));
        // With no next region, the right label is empty and its image is INVISIBLE rather than
        // GONE, so the layout keeps its space.
        assertEquals("", text(bar, R.id.text_experience_bar_right_boss_full));
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.img_experience_bar_right_boss_full).getVisibility());
        // At 4500 PP in the last region, the bar has a maximum of 3000 and shows 1500 of it.
        assertProgress(bar, 3000, 1500);
    }

    @Test
    public void simpleModeBelowTheExitOffersNoChallenge() throws Exception {
        ExperienceBarView bar = (ExperienceBarView) barFor(400);
        bar.showSimpleMode(true);
        // past the bounce-in and the challenge's delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // At 400 PP the player is below the exit, so the challenge layout must stay hidden even
        // after the delay.
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.layout_experience_bar_simple_boss_challenge).getVisibility());
    }
}
