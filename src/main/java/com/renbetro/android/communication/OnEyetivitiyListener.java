/*
 * Single-item counterpart of OnEyetivitiesListener that passes one Eyetivity; it is also an
 * OnErrorListener.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.Eyetivity;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnEyetivitiyListener extends OnErrorListener {

    public void onEyetivitiy(Eyetivity eyetivity);
    
}
