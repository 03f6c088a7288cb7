/*
 * Callback that receives the ValidationResponse, the type ServerCommunication.getValidation
 * delivers through its Callback.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.ValidationResponse;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnValidatedListener extends OnErrorListener {
    
    public void onValidated(ValidationResponse response);

}
