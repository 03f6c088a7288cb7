/*
 * Receives web view fragment callbacks for MainActivity. A loaded wallet is only logged under
 * MainActivity's tag, and the end of a boss challenge is ignored.
 */
package com.renbetro.android.activity;

import android.util.Log;

import com.renbetro.android.communication.OnWebViewFragmentInteractionListener;

class MainWebViewListener implements OnWebViewFragmentInteractionListener {
    final MainActivity activity;
    MainWebViewListener(MainActivity owner){
        activity = owner;
    }

    @Override
    public void onWalletLoaded() {
        Log.d(MainActivity.TAG, "Wallet is loaded");
    }

    @Override
    public void onBossChallengeEnded() {

    }
}
