/*
 * Callback that receives the GameInstance for an occupied machine; it is also an OnErrorListener.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.GameInstance;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnMachineOccupiedListener extends OnErrorListener {

    public void onMachineOccupied(GameInstance gameInstance);
    
}
