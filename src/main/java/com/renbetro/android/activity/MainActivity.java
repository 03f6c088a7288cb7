package com.renbetro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.adapter.GameSectionPagerAdapter;
import com.renbetro.android.communication.OnChallengeSelectedListener;
import com.renbetro.android.communication.OnListViewItemInteractionListener;
import com.renbetro.android.communication.OnNavigationBarClickListener;
import com.renbetro.android.communication.OnRegistrationBarClickListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.Game;
import com.renbetro.android.data.Region;
import com.renbetro.android.fragment.NavigationDrawerFragment;
import com.renbetro.android.view.ExperienceBarView;
import com.renbetro.android.view.GameIconView;
import com.renbetro.android.view.GamePageView;
import com.renbetro.android.view.NavigationBarView;
import com.renbetro.android.view.RegistrationBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: navigation bar, games carousel, web pages, eyetivities and the side menu.
 */
public class MainActivity extends FragmentActivity implements OnNavigationBarClickListener,
        OnRegistrationBarClickListener, GameIconView.OnGameSelectedListener, OnChallengeSelectedListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks, OnListViewItemInteractionListener {

    static final String TAG = MainActivity.class.getName();

    RenbeTroApplication mApp;
    NavigationBarView mNavigationBar;
    RegistrationBarView mRegistrationBar;
    ViewPager mGamesPager;
    ExperienceBarView mExperienceBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mApp = (RenbeTroApplication) getApplication();

        mNavigationBar = (NavigationBarView) findViewById(R.id.navigation_bar);
        mRegistrationBar = (RegistrationBarView) findViewById(R.id.registration_bar);
        mNavigationBar.setOnItemClickListener(this);
        mRegistrationBar.setOnItemClickListener(this);

        mNavigationBar.playerLoggedOut();
    }

    // Navigation bar

    @Override
    public void onHomeClick() {
    }

    @Override
    public void onWalletClick(boolean isAlreadyOpen) {
    }

    @Override
    public void onMenuClick() {
    }

    @Override
    public void onLoginClick() {
    }

    // Side menu

    @Override
    public void onLogOut() {
    }

    // Eyetivities and inventory

    @Override
    public void onEyetivityClick() {
    }

    @Override
    public void onInventoryClick() {
    }

    @Override
    public void onItemClicked(Eyetivity eye) {
    }

    @Override
    public void onItemLongClicked(Eyetivity eye) {
    }

    // Games

    static final int REQUEST_GAME_DETAILS = 20;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mGamesPager = (ViewPager) findViewById(R.id.games_pager);
        mGamesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The first and last pages copy the last and first real pages: move to that page.
                int last = mGamesPager.getAdapter().getCount() - 1;
                if (state == ViewPager.SCROLL_STATE_IDLE && mGamesPager.getCurrentItem() == 0) {
                    mGamesPager.setCurrentItem(last - 1, false);
                } else if (state == ViewPager.SCROLL_STATE_IDLE && mGamesPager.getCurrentItem() == last) {
                    mGamesPager.setCurrentItem(1, false);
                }
            }
        });
        mExperienceBar = (ExperienceBarView) findViewById(R.id.experience_bar);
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
            for (int i = 0; i < games.size(); i += GamePageView.MAX_GAMES) {
                pages.add(games.subList(i, Math.min(i + GamePageView.MAX_GAMES, games.size())));
            }
            mGamesPager.setAdapter(new GameSectionPagerAdapter(pages, this));
            mGamesPager.setCurrentItem(1, false);
            mGamesPager.setVisibility(View.VISIBLE);
        } else {
            mGamesPager.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGameSelected(Game game) {
        startActivity(GameWebViewActivity.getIntent(this, game.getKey()));
    }

    @Override
    public void onLockedGameSelected(Game game) {
        startActivityForResult(GameDetailsActivity.getIntent(this, game.getKey(), true), REQUEST_GAME_DETAILS);
    }

    @Override
    public void onSymbolsSelected() {
    }

    @Override
    public void onInfoSelected(boolean locked, Game game) {
        startActivityForResult(GameDetailsActivity.getIntent(this, game.getKey(), locked), REQUEST_GAME_DETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 20) {
            onGameSelected(mApp.findGameByKey(data.getStringExtra("game_key")));
        }
    }

    @Override
    public void onChallengeSelected(Region boss) {
    }

    // Registration

    @Override
    public void onRegistrationButtonClick() {
    }
}
