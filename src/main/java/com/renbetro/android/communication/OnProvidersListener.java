/*
 * Callback that receives a list of Provider objects, the type ServerCommunication parses with its
 * own deserializer.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.Provider;

import java.util.List;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnProvidersListener extends OnErrorListener {

    public void onProviders(List<Provider> providerList);
    
}
