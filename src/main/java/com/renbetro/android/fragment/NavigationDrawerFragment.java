package com.renbetro.android.fragment;

import android.support.v4.app.Fragment;

public class NavigationDrawerFragment extends Fragment {

    NavigationDrawerCallbacks mCallbacks;

    public interface NavigationDrawerCallbacks {
        void onLogOut();
    }

    void enableLogOut(boolean enable) {
    }

    void showAbout() {
    }

    void showResponsibleGaming() {
    }

    void showTerms() {
    }

    void showHelp() {
    }

    void showAcknowledgments() {
    }

    void startMailClient() {
    }
}
