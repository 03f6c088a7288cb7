package com.renbetro.android.activity;

import android.app.Activity;

public class GameDetailsActivity extends Activity {

    String mKey;
}
