/*
 * Presents the application's supported countries as a plain single-line list and hands row taps to
 * CountryItemClickListener, which receives this activity and the list. The adapter and the click
 * listener are attached only after setContentView, because both need the list view that the layout
 * provides. Callers build the start intent with getIntent.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.data.Country;

/**
 * Lists the supported countries by name; a tap returns the country's id to the caller.
 */
public class CountryActivity extends Activity {

    ListView mList;

    public static Intent getIntent(Context context) {
        return new Intent(context, CountryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        RenbeTroApplication app = (RenbeTroApplication) getApplication();
        app.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());

        mList = (ListView) findViewById(R.id.list_countries);
        // getView is overridden because ArrayAdapter would otherwise label each row with
        // Country.toString(); the row's TextView is reused, and only its text changes.
        mList.setAdapter(new ArrayAdapter<Country>(this, android.R.layout.simple_list_item_1, app.getSupportedCountries().getCountries()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        });
        mList.setOnItemClickListener(new CountryItemClickListener(this, mList));
    }
}
