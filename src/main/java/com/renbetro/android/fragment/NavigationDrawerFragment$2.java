package com.renbetro.android.fragment;

import android.view.View;

/**
 * Drawer click handler that forwards to the owning fragment's showAbout.
 */
class NavigationDrawerFragment$2 implements android.view.View.OnClickListener {

    NavigationDrawerFragment$2(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.showAbout();
    }

    final NavigationDrawerFragment fragment;
}
