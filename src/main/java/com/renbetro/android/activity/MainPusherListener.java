/*
 * Reacts to push events by refreshing parts of MainActivity through its fields. A player change
 * updates the navigation and experience bars and then the game list, a session expiry updates only
 * the navigation bar, and a new eyetivity re-sorts and redraws the list. Only the work wrapped in
 * runOnUiThread moves to the UI thread; the bar updates run on the thread that delivers the event.
 */
package com.renbetro.android.activity;

import com.renbetro.android.communication.OnPusherEventListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.PlayerChanged;
import com.renbetro.android.data.SessionExpired;

import se.altevel.androidutil.util.FileUtil;

/**
 * Keeps the main screen's navigation bar, experience bar, game locks and eyetivity list current.
 * Events arrive on the push client's thread.
 */
class MainPusherListener implements OnPusherEventListener {
    final MainActivity activity;
    MainPusherListener(MainActivity owner){
        activity = owner;
    }

    @Override
    public void onPlayerChanged(PlayerChanged changedData) {
        activity.mNavigationBar.update(activity.mApp.getCurrentPlayer());
        // A new region reloads the bar's bosses; update() alone moves the region without them.
        if (FileUtil.hasData(changedData.getRegionKey())) {
            activity.mExperienceBar.setCurrentRegion(changedData.getRegionKey());
        }
        // Runs after setCurrentRegion, so when the change carries a region, the update works from
        // the new one.
        activity.mExperienceBar.update();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted, so the game list is rebuilt on the UI thread after both bars were
                // updated.
                activity.refreshGames();
            }
        });
    }

    @Override
    public void onSessionExpired(SessionExpired sessionExpired) {
        // Only the navigation bar is redrawn, from whatever player the application now holds.
        activity.mNavigationBar.update(activity.mApp.getCurrentPlayer());
    }

    @Override
    public void onEyeChanged(Eyetivity eye) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new eyetivity was appended; setting the list again sorts it newest first.
                activity.mApp.setEyetivities(activity.mApp.getEyetivities());
                activity.showEyetivities();
            }
        });
    }

    @Override
    public void onNetEntSessionChanged() {
    }

    @Override
    public void onFreespinsActivated() {
    }
}
