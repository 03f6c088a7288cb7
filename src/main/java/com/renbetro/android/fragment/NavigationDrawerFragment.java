package com.renbetro.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renbetro.android.R;
import com.renbetro.android.util.WebViewUtil;

/**
 * The side menu: local information pages, the mail client and log out. Its rows take the
 * NavigationDrawerFragment$1..$7 click listeners, so this class has no anonymous classes.
 */
public class NavigationDrawerFragment extends Fragment {

    NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    private WebViewFragment mWebViewFragment;
    private View mLogOutButton;

    public interface NavigationDrawerCallbacks {
        void onLogOut();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mLogOutButton = view.findViewById(R.id.menu_log_out);
        mLogOutButton.setOnClickListener(new NavigationDrawerFragment$1(this));
        view.findViewById(R.id.menu_about).setOnClickListener(new NavigationDrawerFragment$2(this));
        view.findViewById(R.id.menu_responsible_gaming).setOnClickListener(new NavigationDrawerFragment$3(this));
        view.findViewById(R.id.menu_terms).setOnClickListener(new NavigationDrawerFragment$4(this));
        view.findViewById(R.id.menu_help).setOnClickListener(new NavigationDrawerFragment$5(this));
        view.findViewById(R.id.menu_acknowledgments).setOnClickListener(new NavigationDrawerFragment$6(this));
        view.findViewById(R.id.menu_mail).setOnClickListener(new NavigationDrawerFragment$7(this));
        return view;
    }

    /**
     * The drawer this menu sits in, and the fragment that shows its pages.
     */
    public void setUp(DrawerLayout drawerLayout, WebViewFragment webViewFragment) {
        mDrawerLayout = drawerLayout;
        mWebViewFragment = webViewFragment;
    }

    public void enableLogOut(boolean enable) {
        mLogOutButton.setEnabled(enable);
    }

    void showAbout() {
        showLocalPage("about.html");
    }

    void showResponsibleGaming() {
        showLocalPage("responsible_gaming.html");
    }

    void showTerms() {
        showLocalPage("terms.html");
    }

    void showHelp() {
        showLocalPage("help.html");
    }

    void showAcknowledgments() {
        showLocalPage("acknowledgments.html");
    }

    void startMailClient() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), null));
        mDrawerLayout.closeDrawers();
    }

    private void showLocalPage(String fileName) {
        mWebViewFragment.showPage(WebViewUtil.createAddressToLocalWebsite(getActivity(), fileName));
        mDrawerLayout.closeDrawers();
    }
}
