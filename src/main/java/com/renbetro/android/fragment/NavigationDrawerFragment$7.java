package com.renbetro.android.fragment;

import android.view.View;

/**
 * Drawer click handler that forwards to the owning fragment's startMailClient.
 */
class NavigationDrawerFragment$7 implements android.view.View.OnClickListener {

    NavigationDrawerFragment$7(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.startMailClient();
    }

    final NavigationDrawerFragment fragment;
}
