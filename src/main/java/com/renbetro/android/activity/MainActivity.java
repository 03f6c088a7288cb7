package com.renbetro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.communication.OnChallengeSelectedListener;
import com.renbetro.android.communication.OnListViewItemInteractionListener;
import com.renbetro.android.communication.OnNavigationBarClickListener;
import com.renbetro.android.communication.OnRegistrationBarClickListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.Game;
import com.renbetro.android.data.Region;
import com.renbetro.android.fragment.NavigationDrawerFragment;
import com.renbetro.android.view.GameIconView;
import com.renbetro.android.view.NavigationBarView;
import com.renbetro.android.view.RegistrationBarView;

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

    @Override
    public void onGamesClick(boolean isAlreadyOpen) {
    }

    @Override
    public void onGameSelected(Game game) {
    }

    @Override
    public void onLockedGameSelected(Game game) {
    }

    @Override
    public void onSymbolsSelected() {
    }

    @Override
    public void onInfoSelected(boolean locked, Game game) {
    }

    @Override
    public void onChallengeSelected(Region boss) {
    }

    // Registration

    @Override
    public void onRegistrationButtonClick() {
        startActivity(new Intent(this, RegistrationActivity.class));
    }
}
