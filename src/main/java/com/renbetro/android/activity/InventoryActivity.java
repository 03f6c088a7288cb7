/*
 * Shows the application's cached inventory at once, then fetches a fresh list on a background
 * thread and shows it on the main thread. mItems is the one list the InventoryAdapter draws, and
 * showItems refills it in place and notifies the adapter. A tap on a usable item sends the item's
 * id to the server and puts the returned item in that row.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.adapter.InventoryAdapter;
import com.renbetro.android.data.InventoryItem;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the player's inventory; tapping a usable item uses it.
 */
public class InventoryActivity extends Activity implements AdapterView.OnItemClickListener {

    static final String TAG = InventoryActivity.class.getName();

    RenbeTroApplication mApp;
    List<InventoryItem> mItems = new ArrayList<>();
    InventoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        mApp = (RenbeTroApplication) getApplication();
        mApp.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());
        mAdapter = new InventoryAdapter(this, mItems);
        GridView list = (GridView) findViewById(R.id.inventory_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        showItems();

        // getInventory returns the list directly, which makes it a blocking call, so it runs off
        // the main thread. The application and the adapter are touched only inside runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<InventoryItem> items = mApp.getServerCommunication().getInventory();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mApp.setInventoryList(items);
                            showItems();
                        }
                    });
                } catch (Throwable e) {
                    // On any failure, the cached items stay on screen.
                    Log.e(TAG, "Could not get the inventory", e);
                }
            }
        }).start();
    }

    void showItems() {
        mItems.clear();
        mItems.addAll(mApp.getInventory());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        InventoryItem item = mItems.get(position);
        // Taps on items that are inactive, not for mobile or already used are ignored.
        if (item.isActive() && item.isForMobile() && !item.isUsed()) {
            mApp.getServerCommunication().putInventoryItem(item.getId(), new Callback<InventoryItem>() {
                @Override
                public void success(InventoryItem usedItem, Response response) {
                    // position is the row that was tapped. The server's answer replaces that item,
                    // and the application's inventory is then set from the updated list.
                    mItems.set(position, usedItem);
                    mApp.setInventoryList(mItems);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "Could not use the inventory item", error);
                }
            });
        }
    }
}
