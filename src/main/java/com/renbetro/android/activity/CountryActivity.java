package com.renbetro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class CountryActivity extends Activity {

    public static Intent getIntent(Context context) {
        return new Intent(context, CountryActivity.class);
    }
}
