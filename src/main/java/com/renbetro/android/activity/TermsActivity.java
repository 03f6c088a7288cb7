/*
 * Records the screen view and loads the local terms page into the web view. The address is built
 * by WebViewUtil from TERMS_FILE, the same file name the side menu's terms row opens.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.util.WebViewUtil;

/**
 * Shows the terms page from the app's local websites.
 */
public class TermsActivity extends Activity {

    static final String EXTRA_FROM_REGISTRATION = "from_registration";
    /**
     * Passed with this activity to WebViewUtil.createAddressToLocalWebsite, which turns it into
     * the address that gets loaded.
     */
    static final String TERMS_FILE = "terms.html";

    WebView mWebView;

    public static Intent getIntent(Context context, boolean fromRegistration) {
        Intent intent = new Intent(context, TermsActivity.class);
        intent.putExtra(EXTRA_FROM_REGISTRATION, fromRegistration);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        ((RenbeTroApplication) getApplication()).getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());
        mWebView = (WebView) findViewById(R.id.web_view_terms);
        mWebView.loadUrl(WebViewUtil.createAddressToLocalWebsite(this, TERMS_FILE));
    }
}
