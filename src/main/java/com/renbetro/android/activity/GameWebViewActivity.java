/*
 * Finds the game by the intent's key, loads its play address in a JavaScript-enabled WebView and
 * records that the game started. getGameUrl picks the matching provider's address and fills its
 * placeholders through getReplacementValue, which reads game or player fields by reflection. A
 * GameWebViewPusherListener is registered with the push client in onCreate and unregistered in
 * onDestroy, so the client stops calling into this activity once it is gone.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.data.Game;
import com.renbetro.android.data.Provider;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.view.ExperienceBarView;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import se.altevel.androidutil.util.FileUtil;

/**
 * Plays a game in a WebView, with the player's experience bar below it.
 */
public class GameWebViewActivity extends Activity {

    private static final String EXTRA_GAME_KEY = "game_key";

    RenbeTroApplication mApp;
    ExperienceBarView mExperienceBar;
    WebView mWebView;
    GameWebViewPusherListener mPusherListener;

    public static Intent getIntent(Context context, String gameKey) {
        return new Intent(context, GameWebViewActivity.class).putExtra(EXTRA_GAME_KEY, gameKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_web_view);
        mApp = (RenbeTroApplication) getApplication();
        mApp.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());
        Game game = mApp.findGameByKey(getIntent().getStringExtra(EXTRA_GAME_KEY));

        mWebView = (WebView) findViewById(R.id.web_view_game);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps the links the game follows inside this WebView instead of
        // passing them to another app.
        mWebView.setWebViewClient(new WebViewClient());
        // getGameUrl returns null when no provider's name equals the game's provider.
        mWebView.loadUrl(getGameUrl(game));
        mApp.getMonitoringUtil().trackGameStarted(game.getKey());

        mExperienceBar = (ExperienceBarView) findViewById(R.id.experience_bar);
        mExperienceBar.update();
        mPusherListener = new GameWebViewPusherListener(this);
        mApp.getPusherClient().registerPusherEventListener(mPusherListener);
    }

    @Override
    protected void onDestroy() {
        mApp.getPusherClient().unregisterPusherEventListener(mPusherListener);
        super.onDestroy();
    }

    /**
     * The provider's real play address for a logged-in player, its demo address otherwise. Each
     * replacement fills "{key}": "local" with the language, ("game", field) or ("player", field)
     * with that field of the game or the player.
     */
    String getGameUrl(Game game) {
        RegisteredPlayer player = mApp.getCurrentPlayer();
        for (Provider provider : mApp.getProviders()) {
            if (provider.getName().equals(game.getProvider())) {
                String url = FileUtil.hasData(player) ? provider.getRealPlayUrl() : provider.getDemoPlayUrl();
                if (provider.getReplacements() != null) {
                    // Each entry maps a placeholder name to a (source, field) pair. For example,
                    // the key "lang" with the value ("local", anything) turns "{lang}" into the
                    // device language, such as "en".
                    for (Map.Entry<String, Map.Entry<String, String>> replacement : provider.getReplacements().entrySet()) {
                        String placeholder = "{" + replacement.getKey() + "}";
                        // The contains check skips the value lookup, and its reflection, for
                        // placeholders this URL lacks. When the placeholder is present, replace
                        // substitutes every occurrence.
                        if (url.contains(placeholder)) {
                            url = url.replace(placeholder, getReplacementValue(replacement.getValue(), game, player));
                        }
                    }
                }
                return url;
            }
        }
        return null;
    }

    private String getReplacementValue(Map.Entry<String, String> source, Game game, RegisteredPlayer player) {
        if ("local".equals(source.getKey())) {
            return Locale.getDefault().getLanguage();
        }
        // Any source other than "local" and "game" reads from the player.
        Object owner = "game".equals(source.getKey()) ? game : player;
        try {
            // getDeclaredField looks only at fields declared on the object's own class, so an
            // inherited field is not found and yields an empty string.
            Field field = owner.getClass().getDeclaredField(source.getValue());
            field.setAccessible(true);
            // A null field value becomes an empty string, and so does a missing field below, so
            // the placeholder is removed rather than left in the URL.
            return Objects.toString(field.get(owner), "");
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
