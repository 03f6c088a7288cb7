/*
 * Turns a tap on a country row into the activity's result. It reads the tapped Country from the
 * list's adapter, returns its getAlpha2() value under the "country_id" extra with RESULT_OK, and
 * closes the activity.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renbetro.android.data.Country;

/**
 * Holds the owning activity and the list view passed in at construction, and uses them on each
 * click.
 */
class CountryCodeItemClickListener implements AdapterView.OnItemClickListener {
    final CountryCodeActivity activity;
    final ListView listView;
    CountryCodeItemClickListener(CountryCodeActivity owner, ListView list){
        activity = owner;
        listView = list;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        // Reads the item from listView's adapter at the tapped position, not from adapterView, and
        // casts it to Country.
        Country country = (Country) listView.getAdapter().getItem(position);
        Intent data = new Intent();
        data.putExtra("country_id", country.getAlpha2());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
