/*
 * Callback that receives the RegisteredPlayer from registration, the same type that
 * postPlayerRegistration's Callback receives.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.RegisteredPlayer;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnPlayerRegisteredListener extends OnErrorListener {

    public void onPlayerRegistered(RegisteredPlayer registeredPlayer);
    
}
