/*
 * Callback that delivers a whole list of Eyetivity objects at once, usable wherever an
 * OnErrorListener is expected.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.Eyetivity;

import java.util.List;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnEyetivitiesListener extends OnErrorListener {

    public void onEyetivities(List<Eyetivity> eyetivities);
    
}
