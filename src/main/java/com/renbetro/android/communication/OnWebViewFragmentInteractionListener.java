/*
 * Callbacks from a web view fragment, one for when the wallet has loaded and one for when a boss
 * challenge ends.
 */
package com.renbetro.android.communication;

public interface OnWebViewFragmentInteractionListener {

    public void onWalletLoaded();

    public void onBossChallengeEnded();

}
