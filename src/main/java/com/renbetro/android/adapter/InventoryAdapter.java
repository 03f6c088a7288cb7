/*
 * Binds InventoryItem entries to rows that each hold an InventoryIconView. The adapter's list is
 * read by position, and each item is added to that row's icon. The constructor also reads the game
 * list from the application object.
 */
package com.renbetro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.data.Game;
import com.renbetro.android.data.InventoryItem;
import com.renbetro.android.view.InventoryIconView;

import java.util.List;

public class InventoryAdapter extends ArrayAdapter<InventoryItem> {

    private static final String TAG = InventoryAdapter.class.getName();

    private List<InventoryItem> mItems;
    private List<Game> mGames;
    private RenbeTroApplication mApp;

    /**
     * The application context must be a RenbeTroApplication, or the cast throws
     * ClassCastException.
     */
    public InventoryAdapter(Context context, List<InventoryItem> items) {
        super(context, R.layout.layout_inventory_item, items);
        mItems = items;

        mApp = (RenbeTroApplication) context.getApplicationContext();
        mGames = mApp.getGames();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
            v = View.inflate(getContext(), R.layout.layout_inventory_item, null);
        }

        // Reads from the same list that was passed to the superclass.
        InventoryItem item = mItems.get(position);

        InventoryIconView icon = (InventoryIconView) v.findViewById(R.id.icon_inventory_item);
        // When the item or the icon view is null, the row is returned without adding anything to
        // the icon.
        if(item != null && icon != null) {
            icon.addInventoryItem(item);
        }

        return v;
    }

}
