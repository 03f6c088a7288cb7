/*
 * No-argument callback that signals an inventory item response; it is also an OnErrorListener.
 */
package com.renbetro.android.communication;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnInventoryItemResponseListener extends OnErrorListener {
    
    public void onInventoryItemResponse();

}
