/*
 * Builds the side menu from its layout and gives every row a small static listener that calls back
 * into this fragment. The information rows load a local page into the WebViewFragment handed over
 * by setUp and then close the drawer. The mail row opens a mail chooser, and the log-out row
 * disables itself and tells the host activity through NavigationDrawerCallbacks. setUp must be
 * called before any row other than log out is tapped, since those rows use its drawer and web
 * fragment.
 */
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
 * nested click listeners below.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The host activity from onAttach, null after onDetach; package-private so LogOutClickListener
     * can check it.
     */
    NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    private WebViewFragment mWebViewFragment;
    private View mLogOutButton;

    /**
     * Implemented by the activity that holds this fragment.
     */
    public interface NavigationDrawerCallbacks {
        void onLogOut();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // NavigationDrawerCallbacks, so the fragment can only be attached to such an activity.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a log-out click after detaching calls nothing.
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mLogOutButton = view.findViewById(R.id.menu_log_out);
        // Kept in a field so enableLogOut can switch it later; enableLogOut therefore works only
        // after this view exists.
        mLogOutButton.setOnClickListener(new LogOutClickListener(this));
        view.findViewById(R.id.menu_about).setOnClickListener(new AboutClickListener(this));
        view.findViewById(R.id.menu_responsible_gaming).setOnClickListener(new ResponsibleGamingClickListener(this));
        view.findViewById(R.id.menu_terms).setOnClickListener(new TermsClickListener(this));
        view.findViewById(R.id.menu_help).setOnClickListener(new HelpClickListener(this));
        view.findViewById(R.id.menu_acknowledgments).setOnClickListener(new AcknowledgmentsClickListener(this));
        view.findViewById(R.id.menu_mail).setOnClickListener(new MailClickListener(this));
        return view;
    }

    /**
     * The drawer this menu sits in, and the fragment that shows its pages.
     */
    public void setUp(DrawerLayout drawerLayout, WebViewFragment webViewFragment) {
        // Neither argument is checked here; a null one fails only when a row that uses it is
        // tapped.
        mDrawerLayout = drawerLayout;
        mWebViewFragment = webViewFragment;
    }

    public void enableLogOut(boolean enable) {
        // The log-out listener calls this with false; turning the button back on is left to
        // whoever holds the fragment.
        mLogOutButton.setEnabled(enable);
    }

    void showAbout() {
        // Each show method names one HTML file of the local website; showTerms opens the same file
        // as TermsActivity.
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
        // ACTION_SENDTO with a bare mailto: URI offers only mail apps and fills in no address; the
        // chooser gets no title.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), null));
        mDrawerLayout.closeDrawers();
    }

    private void showLocalPage(String fileName) {
        // Builds the address from the file name with the hosting activity as context, shows it in
        // the web fragment, then closes every open drawer.
        mWebViewFragment.showPage(WebViewUtil.createAddressToLocalWebsite(getActivity(), fileName));
        mDrawerLayout.closeDrawers();
    }

    /**
     * Holds the fragment in a field rather than being an inner class; each listener below does the
     * same and only forwards the click.
     */
    static class LogOutClickListener implements View.OnClickListener {

        LogOutClickListener(NavigationDrawerFragment fragment) {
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

    /**
     * Drawer click handler that forwards to the owning fragment's showAbout.
     */
    static class AboutClickListener implements View.OnClickListener {

        AboutClickListener(NavigationDrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.showAbout();
        }

        final NavigationDrawerFragment fragment;
    }

    /**
     * Drawer click handler that forwards to the owning fragment's showResponsibleGaming.
     */
    static class ResponsibleGamingClickListener implements View.OnClickListener {

        ResponsibleGamingClickListener(NavigationDrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.showResponsibleGaming();
        }

        final NavigationDrawerFragment fragment;
    }

    /**
     * Drawer click handler that forwards to the owning fragment's showTerms.
     */
    static class TermsClickListener implements View.OnClickListener {

        TermsClickListener(NavigationDrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.showTerms();
        }

        final NavigationDrawerFragment fragment;
    }

    /**
     * Drawer click handler that forwards to the owning fragment's showHelp.
     */
    static class HelpClickListener implements View.OnClickListener {

        HelpClickListener(NavigationDrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.showHelp();
        }

        final NavigationDrawerFragment fragment;
    }

    /**
     * Drawer click handler that forwards to the owning fragment's showAcknowledgments.
     */
    static class AcknowledgmentsClickListener implements View.OnClickListener {

        AcknowledgmentsClickListener(NavigationDrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.showAcknowledgments();
        }

        final NavigationDrawerFragment fragment;
    }

    /**
     * Drawer click handler that forwards to the owning fragment's startMailClient.
     */
    static class MailClickListener implements View.OnClickListener {

        MailClickListener(NavigationDrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.startMailClient();
        }

        final NavigationDrawerFragment fragment;
    }
}
