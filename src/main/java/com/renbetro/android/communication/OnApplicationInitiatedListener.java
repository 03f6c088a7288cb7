/*
 * No-argument callback for application start-up, usable wherever an OnErrorListener is expected.
 */
package com.renbetro.android.communication;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnApplicationInitiatedListener extends OnErrorListener {

    public void onApplicationInitiated();
    
}
