package com.renbetro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.renbetro.android.GamesFixture;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.data.RegisteredPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewActivityTest {

    RenbeTroApplication mApp;

    @Before
    public void setUp() throws Exception {
        mApp = GamesFixture.loadCatalogue();
    }

    private GameWebViewActivity play(String gameKey) {
        return Robolectric.buildActivity(GameWebViewActivity.class, GameWebViewActivity.getIntent(mApp, gameKey)).setup().get();
    }

    @Test
    public void playsForRealWithThePlayersSessionAndAsDemoWithoutAPlayer() throws Exception {
        String lang = Locale.getDefault().getLanguage();
        GameWebViewActivity demo = play("pirate-gold");
        assertEquals("http://localhost:8089/play/betsoft/812?mode=demo&lang=" + lang, shadowOf(demo.mWebView).getLastLoadedUrl());

        RegisteredPlayer player = GamesFixture.logIn(mApp, 0);
        assertEquals(36, player.getNetEntSessionId().length());
        GameWebViewActivity real = play("fruit-frenzy");
        assertEquals("http://localhost:8089/play/netent/fruitfrenzy_mobile_html?sessionId=" + player.getNetEntSessionId() + "&lang=" + lang,
                shadowOf(real.mWebView).getLastLoadedUrl());
        boolean tracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            tracked |= item.msg.contains("game_started") && item.msg.contains("fruit-frenzy");
        }
        assertTrue(tracked);
    }
}
