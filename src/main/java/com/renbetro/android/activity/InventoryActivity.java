package com.renbetro.android.activity;

import android.app.Activity;

public class InventoryActivity extends Activity {
}
