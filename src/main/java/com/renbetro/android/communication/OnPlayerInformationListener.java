/*
 * Callback that delivers a RegisteredPlayer holding player information; it is also an
 * OnErrorListener.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.RegisteredPlayer;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnPlayerInformationListener extends OnErrorListener {

    public void onPlayerInformation(RegisteredPlayer player);
    
}
