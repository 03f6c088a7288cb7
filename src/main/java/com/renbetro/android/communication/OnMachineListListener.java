/*
 * Callback that delivers the list of GameMachine objects, usable wherever an OnErrorListener is
 * expected.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.GameMachine;

import java.util.List;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnMachineListListener extends OnErrorListener {

    public void onMachineList(List<GameMachine> machineList);
    
}
