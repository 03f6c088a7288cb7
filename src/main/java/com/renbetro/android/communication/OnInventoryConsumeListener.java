/*
 * Callback that receives the InventoryItem reported as consumed; it is also an OnErrorListener.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.InventoryItem;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnInventoryConsumeListener extends OnErrorListener {

    public void onItemConsumed(InventoryItem item);
    
}
