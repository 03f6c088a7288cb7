/*
 * No-argument callback that reports an active session; it is also an OnErrorListener.
 */
package com.renbetro.android.communication;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnSessionActiveListener extends OnErrorListener {

    public void onSessionActive();
    
}
