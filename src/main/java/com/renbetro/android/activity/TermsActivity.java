package com.renbetro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TermsActivity extends Activity {

    public static Intent getIntent(Context context, boolean fromRegistration) {
        return new Intent(context, TermsActivity.class);
    }
}
