/*
 * Callback that hands a list of PlayerActivity objects to its implementer, and can be used
 * wherever an OnErrorListener is expected.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.PlayerActivity;

import java.util.List;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnActivityResponseListener extends OnErrorListener {

    public void onActivityResponse(List<PlayerActivity> playerActivityData);
    
}
