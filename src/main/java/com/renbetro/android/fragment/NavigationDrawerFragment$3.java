package com.renbetro.android.fragment;

import android.view.View;

/**
 * Drawer click handler that forwards to the owning fragment's showResponsibleGaming.
 */
class NavigationDrawerFragment$3 implements android.view.View.OnClickListener {

    NavigationDrawerFragment$3(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.showResponsibleGaming();
    }

    final NavigationDrawerFragment fragment;
}
