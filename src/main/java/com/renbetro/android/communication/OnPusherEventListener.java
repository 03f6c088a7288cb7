/*
 * Has one method for each kind of pushed event: changed player data, a changed Eyetivity and an
 * expired session, plus two signals that carry no data.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.PlayerChanged;
import com.renbetro.android.data.SessionExpired;

/**
 * Callback for Pusher events.
 */
public interface OnPusherEventListener {
    
    public void onPlayerChanged(PlayerChanged changedData);
    
    public void onEyeChanged(Eyetivity eye);
    
    public void onSessionExpired(SessionExpired sessionExpired);
    
    public void onNetEntSessionChanged();

    public void onFreespinsActivated();
    
}
