/*
 * Callback that receives the whole inventory as a list of InventoryItem; it is also an
 * OnErrorListener.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.InventoryItem;

import java.util.List;

import se.altevel.androidutil.communication.OnErrorListener;

public interface OnInventoryListener extends OnErrorListener {
    
    public void onInventory(List<InventoryItem> result);

}
