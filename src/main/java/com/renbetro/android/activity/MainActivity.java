/*
 * Hosts the navigation and registration bars, a games ViewPager, a WebViewFragment for pages, the
 * navigation drawer and the eyetivity list, and routes each callback from them. onCreate sets the
 * layout, and its onContentChanged finds the pager and the experience bar. setUpMainScreen then
 * adds the fragments and the push listener, and onResume switches the bars between logged in and
 * logged out. Server calls that return data directly run on plain threads and post their results
 * with runOnUiThread. Games open in GameWebViewActivity, either at once or after
 * GameDetailsActivity returns result 20.
 */
package com.renbetro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.adapter.EyetivityAdapter;
import com.renbetro.android.adapter.GameSectionPagerAdapter;
import com.renbetro.android.communication.OnChallengeSelectedListener;
import com.renbetro.android.communication.OnListViewItemInteractionListener;
import com.renbetro.android.communication.OnNavigationBarClickListener;
import com.renbetro.android.communication.OnRegistrationBarClickListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.EyetivityReadRequest;
import com.renbetro.android.data.Game;
import com.renbetro.android.data.Region;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.fragment.NavigationDrawerFragment;
import com.renbetro.android.fragment.WebViewFragment;
import com.renbetro.android.util.Enums;
import com.renbetro.android.util.MonitoringUtil;
import com.renbetro.android.view.ExperienceBarView;
import com.renbetro.android.view.GameIconView;
import com.renbetro.android.view.GamePageView;
import com.renbetro.android.view.NavigationBarView;
import com.renbetro.android.view.RegistrationBarView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main screen: navigation bar, games carousel, web pages, eyetivities and the side menu.
 */
public class MainActivity extends FragmentActivity implements OnNavigationBarClickListener,
        OnRegistrationBarClickListener, GameIconView.OnGameSelectedListener, OnChallengeSelectedListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks, OnListViewItemInteractionListener {

    /**
     * Tags log lines and is passed to tracking as the screen name for button presses.
     */
    static final String TAG = MainActivity.class.getName();

    RenbeTroApplication mApp;
    NavigationBarView mNavigationBar;
    RegistrationBarView mRegistrationBar;
    DrawerLayout mDrawerLayout;
    WebViewFragment mWebViewFragment;
    NavigationDrawerFragment mNavigationDrawerFragment;
    ListView mEyetivityList;
    /**
     * The one list the EyetivityAdapter draws; showEyetivities refills it in place from the
     * application.
     */
    List<Eyetivity> mEyetivities = new ArrayList<>();
    EyetivityAdapter mEyetivityAdapter;
    MainPusherListener mPusherListener;
    ViewPager mGamesPager;
    ExperienceBarView mExperienceBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView calls onContentChanged, so mGamesPager and mExperienceBar are found
        // before anything below uses them.
        setContentView(R.layout.activity_main);
        mApp = (RenbeTroApplication) getApplication();
        mApp.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());

        mNavigationBar = (NavigationBarView) findViewById(R.id.navigation_bar);
        mRegistrationBar = (RegistrationBarView) findViewById(R.id.registration_bar);
        mNavigationBar.setOnItemClickListener(this);
        mRegistrationBar.setOnItemClickListener(this);
        // setUpMainScreen runs before the bar's start-up because onGamesClick, a navigation bar
        // callback, reads mWebViewFragment.
        setUpMainScreen();

        // Games is the start-up view; selected first, so playerLoggedOut leaves it selected.
        mNavigationBar.performStartup();
        mNavigationBar.playerLoggedOut();
    }

    // Player

    /**
     * Sets up the web pages, the side menu, the eyetivity list and the push listener.
     */
    void setUpMainScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation, the fragment manager restores the fragments itself, so they are
        // added only when none is present; adding them again would stack a second copy.
        if (fragmentManager.findFragmentById(R.id.web_view_container) == null) {
            // commitNow adds the fragments synchronously, so the findFragmentById calls below find
            // them.
            fragmentManager.beginTransaction()
                    .add(R.id.web_view_container, new WebViewFragment())
                    .add(R.id.navigation_drawer, new NavigationDrawerFragment())
                    .commitNow();
        }
        mWebViewFragment = (WebViewFragment) fragmentManager.findFragmentById(R.id.web_view_container);
        mWebViewFragment.setOnWebViewFragmentInteractionListener(new MainWebViewListener(this));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(mDrawerLayout, mWebViewFragment);

        mEyetivityList = (ListView) findViewById(R.id.eyetivity_list);
        mEyetivityAdapter = new EyetivityAdapter(this, mEyetivities, mApp.getImageManager(), this);
        mEyetivityList.setAdapter(mEyetivityAdapter);

        // Registered once per creation and unregistered in onDestroy.
        mPusherListener = new MainPusherListener(this);
        mApp.getPusherClient().registerPusherEventListener(mPusherListener);
    }

    /**
     * Shows the current player in the bars, or the logged-out state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RegisteredPlayer player = mApp.getCurrentPlayer();
        if (player != null) {
            mNavigationBar.playerLoggedIn(player);
            // The bar first shows the count of the cached eyetivities, and loadEyetivities then
            // fetches fresh ones and updates it again.
            mNavigationBar.updateEyetivities(mApp.getEyetivities());
            mRegistrationBar.setVisibility(View.GONE);
            loadEyetivities();
            refreshGames();
        } else {
            mNavigationBar.playerLoggedOut();
            mRegistrationBar.setVisibility(View.VISIBLE);
        }
        // The drawer offers log-out only while a player is set.
        mNavigationDrawerFragment.enableLogOut(player != null);
    }

    @Override
    protected void onDestroy() {
        mApp.getPusherClient().unregisterPusherEventListener(mPusherListener);
        super.onDestroy();
    }

    /**
     * Closes the web page and the eyetivity list, so the games show again.
     */
    void closePages() {
        // Both the web page and the eyetivity list are hidden; the games pager itself is not
        // touched.
        mWebViewFragment.close();
        mEyetivityList.setVisibility(View.GONE);
    }

    // Navigation bar

    @Override
    public void onHomeClick() {
        closePages();
    }

    /**
     * isAlreadyOpen is the wallet button's new state: selected opens the wallet page.
     */
    @Override
    public void onWalletClick(boolean isAlreadyOpen) {
        closePages();
        if (isAlreadyOpen) {
            mWebViewFragment.showWallet();
        }
    }

    @Override
    public void onMenuClick() {
        mApp.getMonitoringUtil().trackButtonPressed(MonitoringUtil.ACTION_MENU, TAG);
        // The drawer opens from the start edge, which is the left in left-to-right layouts.
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onLoginClick() {
        // LoginActivity finishes after a successful log-in, and onResume here then shows the
        // player.
        startActivity(new Intent(this, LoginActivity.class));
    }

    // Side menu

    /**
     * Ends the session on the server off the main thread, then logs out here whatever it answered.
     */
    @Override
    public void onLogOut() {
        mDrawerLayout.closeDrawers();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server's logout call blocks, so it runs on this thread, and its failure is
                // only logged.
                try {
                    mApp.getServerCommunication().logout();
                } catch (Throwable e) {
                    Log.e(TAG, "Logout failed on the server", e);
                }
                // The local clean-up sits outside the try, so it runs whether or not the server
                // call succeeded, and the token is dropped only after that call has returned.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mApp.getServerCommunication().invalidateToken();
                        mApp.getPusherClient().unRegisterPusher();
                        mApp.setCurrentPlayer(null);
                        // An empty list rather than null, since showEyetivities passes it to
                        // addAll.
                        mApp.setEyetivities(new ArrayList<Eyetivity>());
                        closePages();
                        mNavigationBar.playerLoggedOut();
                        mRegistrationBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    // Eyetivities and inventory

    @Override
    public void onEyetivityClick() {
        // Each tap toggles the list, and opening it also fetches the eyetivities again.
        if (mEyetivityList.getVisibility() == View.VISIBLE) {
            mEyetivityList.setVisibility(View.GONE);
        } else {
            mEyetivityList.setVisibility(View.VISIBLE);
            loadEyetivities();
        }
    }

    @Override
    public void onInventoryClick() {
        startActivity(new Intent(this, InventoryActivity.class));
    }

    /**
     * Fetches the player's eyetivities off the main thread, then shows them.
     */
    void loadEyetivities() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getEyetivities returns the list directly, which makes it a blocking call, so
                    // it stays on this thread and only its result goes to the main thread.
                    final List<Eyetivity> eyetivities = mApp.getServerCommunication().getEyetivities();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mApp.setEyetivities(eyetivities);
                            showEyetivities();
                        }
                    });
                } catch (Throwable e) {
                    // On failure, the list keeps what it showed before.
                    Log.e(TAG, "Could not get the eyetivities", e);
                }
            }
        }).start();
    }

    /**
     * Shows the application's eyetivities in the list and their unread count on the bar.
     */
    void showEyetivities() {
        mEyetivities.clear();
        mEyetivities.addAll(mApp.getEyetivities());
        mEyetivityAdapter.notifyDataSetChanged();
        // The bar receives the same list that the adapter draws.
        mNavigationBar.updateEyetivities(mEyetivities);
    }

    /**
     * Tapping an unread eyetivity marks it read on the server, then here.
     */
    @Override
    public void onItemClicked(Eyetivity eye) {
        // Taps on eyetivities that are not Unread do nothing.
        if (Enums.EyetivityStatus.Unread.getStatus().equals(eye.getStatus())) {
            mApp.getServerCommunication().putEyetivity(new EyetivityReadRequest(eye.getId()), new Callback<Eyetivity>() {
                @Override
                public void success(Eyetivity readEye, Response response) {
                    // The list may have been fetched again meanwhile, so the eyetivity is found by its id.
                    for (Eyetivity shown : mEyetivities) {
                        if (shown.getId() == readEye.getId()) {
                            shown.update(readEye);
                        }
                    }
                    // Redrawing also updates the unread count on the bar.
                    showEyetivities();
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "Could not mark the eyetivity read", error);
                }
            });
        }
    }

    /**
     * Long clicks on an eyetivity do nothing.
     */
    @Override
    public void onItemLongClicked(Eyetivity eye) {
    }

    // Games

    static final int REQUEST_GAME_DETAILS = 20;

    /**
     * Runs during setContentView, before setUpMainScreen, so the page-change listener is attached
     * once per content view.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mGamesPager = (ViewPager) findViewById(R.id.games_pager);
        mGamesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The first and last pages copy the last and first real pages: move to that page.
                int last = mGamesPager.getAdapter().getCount() - 1;
                // With three real pages, the adapter holds five, numbered 0 to 4, so last is 4.
                // Coming to rest on 0 jumps to 3, the real last page, and coming to rest on 4
                // jumps to 1, the real first page. The jumps pass false for smoothScroll, so they
                // happen without animation and the carousel seems endless.
                if (state == ViewPager.SCROLL_STATE_IDLE && mGamesPager.getCurrentItem() == 0) {
                    mGamesPager.setCurrentItem(last - 1, false);
                } else if (state == ViewPager.SCROLL_STATE_IDLE && mGamesPager.getCurrentItem() == last) {
                    mGamesPager.setCurrentItem(1, false);
                }
            }
        });
        mExperienceBar = (ExperienceBarView) findViewById(R.id.experience_bar);
        // The bar reports a chosen challenge to onChallengeSelected.
        mExperienceBar.setOnChallengeSelectedListener(this);
    }

    /**
     * The experience bar follows the player's PP each time the screen comes back.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        mExperienceBar.update();
    }

    /**
     * isAlreadyOpen is the games button's new state: selected shows the games anew.
     */
    @Override
    public void onGamesClick(boolean isAlreadyOpen) {
        if (isAlreadyOpen) {
            List<Game> games = mApp.getGames();
            List<List<Game>> pages = new ArrayList<>();
            // The games are cut into pages of GamePageView.MAX_GAMES. With a page size of 6, 14
            // games give pages of 6, 6 and 2. subList returns views of the application's list, not
            // copies.
            for (int i = 0; i < games.size(); i += GamePageView.MAX_GAMES) {
                pages.add(games.subList(i, Math.min(i + GamePageView.MAX_GAMES, games.size())));
            }
            mGamesPager.setAdapter(new GameSectionPagerAdapter(pages, this));
            // Item 1 is the first real page, since item 0 copies the last one.
            mGamesPager.setCurrentItem(1, false);
            mGamesPager.setVisibility(View.VISIBLE);
            // While the screen is being created the pages have no view yet, and nothing is open.
            if (mWebViewFragment.getView() != null) {
                closePages();
            }
        } else {
            // Deselecting the games button only hides the pager, and its adapter stays.
            mGamesPager.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the pages' games anew, so their locks follow the player's PP.
     */
    void refreshGames() {
        // Only the pages the pager has created as child views are refreshed, and each child is
        // cast to GamePageView.
        for (int i = 0; i < mGamesPager.getChildCount(); i++) {
            ((GamePageView) mGamesPager.getChildAt(i)).refreshImages();
        }
    }

    @Override
    public void onGameSelected(Game game) {
        startActivity(GameWebViewActivity.getIntent(this, game.getKey()));
    }

    @Override
    public void onLockedGameSelected(Game game) {
        // A locked game opens its details with locked set to true, so the play button there is
        // disabled.
        startActivityForResult(GameDetailsActivity.getIntent(this, game.getKey(), true), REQUEST_GAME_DETAILS);
    }

    @Override
    public void onSymbolsSelected() {
    }

    @Override
    public void onInfoSelected(boolean locked, Game game) {
        // The details open with the given lock state, and their result is awaited under
        // REQUEST_GAME_DETAILS.
        startActivityForResult(GameDetailsActivity.getIntent(this, game.getKey(), locked), REQUEST_GAME_DETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20 is the result GameDetailsActivity's play button returns. The request code is not
        // checked, and the key read from data picks the game to start.
        if (resultCode == 20) {
            onGameSelected(mApp.findGameByKey(data.getStringExtra(GameDetailsActivity.EXTRA_GAME_KEY)));
        }
    }

    @Override
    public void onChallengeSelected(Region boss) {
        // The last region has no next boss to challenge.
        if (boss != null) {
            // The boss challenge page replaces whatever page or list was open.
            closePages();
            mWebViewFragment.showBossChallenge(boss);
        }
    }

    // Registration

    @Override
    public void onRegistrationButtonClick() {
        startActivity(new Intent(this, RegistrationActivity.class));
    }
}
