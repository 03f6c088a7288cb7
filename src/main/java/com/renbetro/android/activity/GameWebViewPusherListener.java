/*
 * Reacts to pusher events while a game web view is open. Only a player change does anything: it
 * refreshes the activity's experience bar. Session expiry, eye changes, free spins and session
 * changes are received and ignored.
 */
package com.renbetro.android.activity;

import com.renbetro.android.communication.OnPusherEventListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.PlayerChanged;
import com.renbetro.android.data.SessionExpired;

class GameWebViewPusherListener implements OnPusherEventListener {
    final GameWebViewActivity activity;
    GameWebViewPusherListener(GameWebViewActivity owner){
        activity = owner;
    }

    @Override
    public void onSessionExpired(SessionExpired sessionExpired) {
    }

    @Override
    public void onPlayerChanged(PlayerChanged playerChanged) {
        // Re-reads the player state into the bar shown by GameWebViewActivity.
        activity.mExperienceBar.update();
    }

    @Override
    public void onEyeChanged(Eyetivity eyetivity) {
    }

    @Override
    public void onFreespinsActivated() {
    }

    @Override
    public void onNetEntSessionChanged() {
    }
}
