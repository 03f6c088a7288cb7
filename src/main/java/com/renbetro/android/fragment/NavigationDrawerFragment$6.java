package com.renbetro.android.fragment;

import android.view.View;

/**
 * Drawer click handler that forwards to the owning fragment's showAcknowledgments.
 */
class NavigationDrawerFragment$6 implements android.view.View.OnClickListener {

    NavigationDrawerFragment$6(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.showAcknowledgments();
    }

    final NavigationDrawerFragment fragment;
}
