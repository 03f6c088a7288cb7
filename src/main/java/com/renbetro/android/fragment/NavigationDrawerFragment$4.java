package com.renbetro.android.fragment;

import android.view.View;

/**
 * Drawer click handler that forwards to the owning fragment's showTerms.
 */
class NavigationDrawerFragment$4 implements android.view.View.OnClickListener {

    NavigationDrawerFragment$4(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.showTerms();
    }

    final NavigationDrawerFragment fragment;
}
