/*
 * Exercises the main screen's game carousel over a ten-game catalogue that is loaded fresh for
 * each test. The tests cover paging and wrap-around, lock and symbol state by PP, the details
 * screen's play result, the challenge page and the games toggle, updates from pushes and from a
 * resume, and a page refilled with other games. icon finds a game's view by its catalogue index,
 * using the page tag and the eight fixed slot ids, and symbol reads a hidden symbol as empty.
 * Every check on asynchronous state goes through GamesFixture.waitFor, which also pumps the main
 * looper.
 */
package com.renbetro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbetro.android.GamesFixture;
import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.data.Game;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.view.GameIconView;
import com.renbetro.android.view.GamePageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityGamesTest {

    /**
     * The eight slot ids of a page, in catalogue order, so a page holds at most eight games.
     */
    private static final int[] ICONS = {R.id.game_image_view_1, R.id.game_image_view_2, R.id.game_image_view_3, R.id.game_image_view_4,
            R.id.game_image_view_5, R.id.game_image_view_6, R.id.game_image_view_7, R.id.game_image_view_8};

    RenbeTroApplication mApp;

    @Before
    public void setUp() throws Exception {
        mApp = GamesFixture.loadCatalogue();
    }

    @After
    public void tearDown() {
        mApp.getPusherClient().unRegisterPusher();
    }

    private static MainActivity startMainScreen() throws InterruptedException {
        // visible() gives the window a real size. A non-zero pager width means layout has run,
        // which the swipes and the page-tag lookups depend on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        GamesFixture.waitFor(() -> activity.mGamesPager.getWidth() > 0);
        return activity;
    }

    private static void swipe(ViewPager pager, int distance) {
        // A fake drag moves the pager by the given number of pixels, and endFakeDrag settles on
        // the page the drag reached, so one full width moves one page.
        pager.beginFakeDrag();
        pager.fakeDragBy(distance);
        pager.endFakeDrag();
    }

    /** The icon of the n-th game (0-based) of the catalogue. */
    private static GameIconView icon(MainActivity activity, int n) {
        // n / 8 + 1 picks the page tag and n % 8 the slot. For example, game 8 is slot 0 on
        // GameSectionTag2, and game 4 is slot 4 on GameSectionTag1.
        return (GameIconView) activity.mGamesPager.findViewWithTag("GameSectionTag" + (n / 8 + 1)).findViewById(ICONS[n % 8]);
    }

    private static String symbol(GameIconView icon, int id) {
        // A hidden symbol reads as the empty string, so callers test visibility and text at once.
        TextView symbol = (TextView) icon.findViewById(id);
        return symbol.getVisibility() == View.VISIBLE ? symbol.getText().toString() : "";
    }

    @Test
    public void carouselShowsTheGamesInPagesOfEightAndWrapsAround() throws Exception {
        MainActivity activity = startMainScreen();
        ViewPager pager = activity.mGamesPager;

        // 10 games: pages of 8 and 2, with a copy of each at the other end
        assertEquals(4, pager.getAdapter().getCount());
        // Item 1 is the first real page, and the pager opens on it.
        assertEquals(1, pager.getCurrentItem());
        View lastPage = pager.findViewWithTag("GameSectionTag2");
        // The second page holds games 8 and 9, so its second slot shows and its third, with no
        // game, is invisible.
        assertEquals(View.VISIBLE, lastPage.findViewById(R.id.game_image_view_2).getVisibility());
        assertEquals(View.INVISIBLE, lastPage.findViewById(R.id.game_image_view_3).getVisibility());

        // Each swipe is one page width, and the waits show the pager reaching item 2 and then
        // coming back to 1.
        swipe(pager, pager.getWidth());
        GamesFixture.waitFor(() -> pager.getCurrentItem() == 2);
        swipe(pager, -pager.getWidth());
        GamesFixture.waitFor(() -> pager.getCurrentItem() == 1);
    }

    @Test
    public void iconsAreLockedUpToTheirRequiredPP() throws Exception {
        GamesFixture.logIn(mApp, 3000);
        MainActivity activity = startMainScreen();
        GameIconView gemMine = icon(activity, 4), iceQueen = icon(activity, 7), runeReels = icon(activity, 8), fruitFrenzy = icon(activity, 0);
        // The wait needs both the lock flags and the shown padlock overlay and symbols, since
        // these are applied only after the player's PP reaches the screen.
        GamesFixture.waitFor(() -> iceQueen.isLocked() && runeReels.isLocked() && !symbol(gemMine, R.id.text_game_icon_right_symbol).isEmpty()
                && iceQueen.findViewById(R.id.icon_locked).getVisibility() == View.VISIBLE);

        // 3000 PP: a game needing 1000 is open and shows the open padlock, those needing 3000 stay locked
        assertFalse(gemMine.isLocked());
        assertEquals("\uf09c", symbol(gemMine, R.id.text_game_icon_right_symbol));
        assertEquals("\uf023", symbol(iceQueen, R.id.text_game_icon_right_symbol));
        // The padlock overlay image is hidden for an open game even though its right-hand symbol
        // still shows.
        assertEquals(View.INVISIBLE, gemMine.findViewById(R.id.icon_locked).getVisibility());
        // bonus, freespins and jackpot take the left slot beside a padlock, and the info symbol shows
        assertEquals("\uf0d6", symbol(iceQueen, R.id.text_game_icon_left_symbol));
        assertEquals("\uf05a", symbol(iceQueen, R.id.text_game_icon_info_symbol));
        // without a padlock the first feature takes the right slot, and there is no info symbol
        assertEquals("\uf06b", symbol(fruitFrenzy, R.id.text_game_icon_right_symbol));
        assertEquals("\uf01e", symbol(fruitFrenzy, R.id.text_game_icon_left_symbol));
        assertEquals("", symbol(fruitFrenzy, R.id.text_game_icon_info_symbol));
    }

    @Test
    public void detailsReturnTheGameToPlayUnderResult20() throws Exception {
        GamesFixture.logIn(mApp, 3000);
        MainActivity activity = startMainScreen();
        ShadowActivity main = shadowOf(activity);
        GameIconView gemMine = icon(activity, 4), iceQueen = icon(activity, 7);
        // At 3000 PP Gem Mine, index 4, is open and Ice Queen, index 7, is locked. The wait also
        // needs the info symbol that the click below targets.
        GamesFixture.waitFor(() -> iceQueen.isLocked() && gemMine.findViewById(R.id.text_game_icon_info_symbol).getVisibility() == View.VISIBLE);

        gemMine.findViewById(R.id.text_game_icon_info_symbol).performClick();
        // The info symbol starts the details screen for a result, and the test builds that screen
        // from the recorded intent.
        Intent request = main.getNextStartedActivityForResult().intent;
        GameDetailsActivity details = Robolectric.buildActivity(GameDetailsActivity.class, request).setup().get();
        assertEquals("Gem Mine", ((TextView) details.findViewById(R.id.text_game_details_title)).getText().toString());
        details.findViewById(R.id.cmd_game_details_play).performClick();
        assertEquals(20, shadowOf(details).getResultCode());
        assertEquals("gem-mine", shadowOf(details).getResultIntent().getStringExtra("game_key"));
        assertTrue(details.isFinishing());

        // Handing code 20 back must make the main screen start the game's web view with the same
        // key.
        main.receiveResult(request, 20, shadowOf(details).getResultIntent());
        Intent game = main.getNextStartedActivity();
        assertEquals(GameWebViewActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("gem-mine", game.getStringExtra("game_key"));

        // a locked game opens its details too, where it can't be played
        iceQueen.performClick();
        details = Robolectric.buildActivity(GameDetailsActivity.class, main.getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Ice Queen", ((TextView) details.findViewById(R.id.text_game_details_title)).getText().toString());
        // For the locked game only the play button's enabled state is checked.
        assertFalse(details.findViewById(R.id.cmd_game_details_play).isEnabled());
    }

    @Test
    public void challengeAtTheRegionsExitShowsTheNextBossPage() throws Exception {
        // With 1000 PP the test expects the full bar's challenge button to appear.
        GamesFixture.logIn(mApp, 1000);
        MainActivity activity = startMainScreen();
        View challenge = activity.findViewById(R.id.cmd_experience_bar_challenge_full);
        GamesFixture.waitFor(() -> challenge.getVisibility() == View.VISIBLE);

        challenge.performClick();
        // The challenge opens the next boss's page in the main screen's web view fragment.
        assertTrue(activity.mWebViewFragment.isShowing());
        assertEquals("http://localhost:8089/boss/dragon", shadowOf((WebView) activity.mWebViewFragment.getView()).getLastLoadedUrl());

        // the games toggle: off hides the games, on shows them again over any open page
        View games = activity.findViewById(R.id.navigation_bar_games);
        games.performClick();
        assertEquals(View.GONE, activity.mGamesPager.getVisibility());
        games.performClick();
        assertEquals(View.VISIBLE, activity.mGamesPager.getVisibility());
        // Turning games on must also close the boss page that was showing.
        assertFalse(activity.mWebViewFragment.isShowing());
    }

    @Test
    public void locksAndBarFollowThePlayerOnAPushAndOnResume() throws Exception {
        RegisteredPlayer player = GamesFixture.logIn(mApp, 500);
        // The controller is kept so the test can pause and resume this same activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        GamesFixture.waitFor(() -> activity.mGamesPager.getWidth() > 0);
        GameIconView gemMine = icon(activity, 4), iceQueen = icon(activity, 7);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progress_experience_bar_full);
        TextView leftBoss = (TextView) activity.findViewById(R.id.text_experience_bar_left_boss_full);
        TextView rightBoss = (TextView) activity.findViewById(R.id.text_experience_bar_right_boss_full);
        // At 500 PP Gem Mine is locked and the left boss label names the starting region.
        GamesFixture.waitFor(() -> gemMine.isLocked() && "Green Meadow".equals(leftBoss.getText().toString())
                && gemMine.findViewById(R.id.icon_locked).getVisibility() == View.VISIBLE);

        // a pushed playerChanged into the next region: locks, progress and bosses follow without a resume
        GamesFixture.waitFor(() -> StandInServer.start().push(player.getPrivateChannel(), "playerChanged",
                "{\"pp\":1400,\"regionKey\":\"caves\"}") > 0);
        // 1400 PP reads as 400 of 2000 on the bar, the PP less 1000, and both boss labels move one
        // region on.
        GamesFixture.waitFor(() -> !gemMine.isLocked() && bar.getMax() == 2000 && bar.getProgress() == 400
                && "Crystal Caves".equals(leftBoss.getText().toString()) && "Frost Peaks".equals(rightBoss.getText().toString()));
        assertEquals(View.INVISIBLE, gemMine.findViewById(R.id.icon_locked).getVisibility());
        // Now open, Gem Mine has no boss image, and Ice Queen is still locked at 1400.
        assertNull(((ImageView) gemMine.findViewById(R.id.icon_boss)).getDrawable());
        assertTrue(iceQueen.isLocked());

        // PP gained on another screen shows when the main screen resumes
        player.setPP(3200);
        // No push announces the change to 3200, so only the pause and resume can bring it to the
        // icons.
        controller.pause().resume();
        GamesFixture.waitFor(() -> !iceQueen.isLocked());
    }

    @Test
    public void aRefreshedPageShowsEachNewGameWithItsOwnSymbols() throws Exception {
        GamesFixture.logIn(mApp, 500);
        MainActivity activity = startMainScreen();
        GameIconView iceQueen = icon(activity, 7);
        // Waits for Ice Queen's padlock and info symbol, so the later checks show that the refill
        // cleared them and not that they were never set.
        GamesFixture.waitFor(() -> iceQueen.findViewById(R.id.icon_locked).getVisibility() == View.VISIBLE
                && !symbol(iceQueen, R.id.text_game_icon_info_symbol).isEmpty());

        // two games hide the other six icons; eight again show them all, the last now the plain blackjack game
        GamePageView page = (GamePageView) activity.mGamesPager.findViewWithTag("GameSectionTag1");
        List<Game> games = mApp.getGames();
        // Page 1 is refilled with only the catalogue's first two games, which leaves Ice Queen's
        // slot, index 7, without a game.
        page.addGameList(games.subList(0, 2), activity);
        assertEquals(View.INVISIBLE, iceQueen.getVisibility());
        List<Game> plainLast = new ArrayList<>(games.subList(0, 7));
        // Games 0 to 6 and then game 3 again, so the eighth slot, where Ice Queen was, now holds
        // game 3.
        plainLast.add(games.get(3));
        page.addGameList(plainLast, activity);
        // From here iceQueen refers to the slot, which now shows game 3. Its lock clearing shows
        // the rebind ran, and the checks below find no symbol, overlay or boss image left over
        // from Ice Queen.
        GamesFixture.waitFor(() -> !iceQueen.isLocked());
        assertEquals(View.VISIBLE, iceQueen.getVisibility());
        // Slot 2, hidden by the two-game fill, shows again.
        assertEquals(View.VISIBLE, icon(activity, 2).getVisibility());
        assertEquals("", symbol(iceQueen, R.id.text_game_icon_right_symbol) + symbol(iceQueen, R.id.text_game_icon_left_symbol)
                + symbol(iceQueen, R.id.text_game_icon_info_symbol));
        assertEquals(View.INVISIBLE, iceQueen.findViewById(R.id.icon_locked).getVisibility());
        assertNull(((ImageView) iceQueen.findViewById(R.id.icon_boss)).getDrawable());
    }
}
