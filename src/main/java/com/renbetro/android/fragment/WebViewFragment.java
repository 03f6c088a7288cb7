/*
 * Owns one WebView with JavaScript enabled, created hidden. showPage makes it visible and loads a
 * URL, and close stops loading and hides it. The wallet URL and the boss challenge's end URL are
 * remembered so that onPageFinished can tell the listener when either page has finished loading.
 */
package com.renbetro.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbetro.android.R;
import com.renbetro.android.communication.OnWebViewFragmentInteractionListener;
import com.renbetro.android.data.Region;

/**
 * The main screen's web pages: the wallet, the boss challenge and the local pages of the side
 * menu. Hidden while no page is shown.
 */
public class WebViewFragment extends Fragment {

    private static final String BOSS_CHALLENGE_END = "/end";

    private WebView mWebView;
    private OnWebViewFragmentInteractionListener mListener;
    private String mWalletUrl;
    private String mBossChallengeEndUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Exact string matches against the remembered URLs; the listener is called without
                // a null check, so it must be set before any page finishes. Local menu pages match
                // neither URL and report nothing.
                if (url.equals(mWalletUrl)) {
                    mListener.onWalletLoaded();
                } else if (url.equals(mBossChallengeEndUrl)) {
                    mListener.onBossChallengeEnded();
                }
            }
        });
        mWebView.setVisibility(View.GONE);
        return mWebView;
    }

    public void setOnWebViewFragmentInteractionListener(OnWebViewFragmentInteractionListener listener) {
        mListener = listener;
    }

    public void showWallet() {
        mWalletUrl = getString(R.string.config_wallet_url_fmt, getString(R.string.config_server_url));
        showPage(mWalletUrl);
    }

    /**
     * Shows the challenge page of the region's boss; its end page calls onBossChallengeEnded.
     */
    public void showBossChallenge(Region region) {
        String url = getString(R.string.config_boss_challenge_url_fmt, getString(R.string.config_server_url), region.getBossKey());
        // A challenge URL U gives the end URL U/end, and that page finishing is what triggers
        // onBossChallengeEnded.
        mBossChallengeEndUrl = url + BOSS_CHALLENGE_END;
        showPage(url);
    }

    public void showPage(String url) {
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }

    public void close() {
        mWebView.stopLoading();
        mWebView.setVisibility(View.GONE);
    }

    /**
     * Reports only whether the view is visible; after close the last page stays loaded in the
     * hidden view.
     */
    public boolean isShowing() {
        return mWebView.getVisibility() == View.VISIBLE;
    }
}
