package com.renbetro.android.fragment;

import android.view.View;

class NavigationDrawerFragment$1 implements View.OnClickListener {

    NavigationDrawerFragment$1(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
       // Without callbacks the click does nothing and the button stays enabled.
       if(fragment.mCallbacks != null)
       {
           // Disabled before onLogOut is called, so a second tap cannot start another logout.
           fragment.enableLogOut(false);
           fragment.mCallbacks.onLogOut();     
       }
    }

    final NavigationDrawerFragment fragment;
}
