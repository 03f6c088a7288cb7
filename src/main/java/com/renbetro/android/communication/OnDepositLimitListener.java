/*
 * Callback that delivers a DepositLimit response, usable wherever an OnErrorListener is expected.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.DepositLimit;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnDepositLimitListener extends OnErrorListener{

    public void onDepositLimitResponse(DepositLimit limit);
    
}
