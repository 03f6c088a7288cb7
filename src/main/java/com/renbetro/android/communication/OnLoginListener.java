/*
 * Callback that receives the LoginResponse of a login attempt; it is also an OnErrorListener.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.LoginResponse;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnLoginListener extends OnErrorListener {
    
    public void onLogin(LoginResponse login);

}
