/*
 * Callback that receives the ErrorMessage returned by a password reset; it is also an
 * OnErrorListener.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.ErrorMessage;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnPasswordResetListener extends OnErrorListener {

    void onPasswordResetResponse(ErrorMessage message);
    
}
