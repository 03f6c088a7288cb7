package com.renbetro.android.fragment;

import android.view.View;

/**
 * Drawer click handler that forwards to the owning fragment's showHelp.
 */
class NavigationDrawerFragment$5 implements android.view.View.OnClickListener {

    NavigationDrawerFragment$5(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.showHelp();
    }

    final NavigationDrawerFragment fragment;
}
