package com.renbetro.android.activity;

import android.app.Activity;

public class ErrorActivity extends Activity {

    ErrorNetworkListener mListener;
}
