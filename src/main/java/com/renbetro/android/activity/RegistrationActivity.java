package com.renbetro.android.activity;

import android.support.v4.app.FragmentActivity;

public class RegistrationActivity extends FragmentActivity {

    public void setPage(int page) {
    }
}
