/*
 * Loads the game named by the intent's key and shows its rounded icon, title, lines, bet range,
 * currency and required PP. It wires the play button to ReturnKeyClickListener. The intent's
 * locked flag only decides whether that button is enabled.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.data.Game;
import com.renbetro.android.view.RoundCorner;
import com.squareup.picasso.Picasso;

/**
 * Shows one game; its play button returns the game's key under result 20. A locked game can't be
 * played from here.
 */
public class GameDetailsActivity extends Activity {

    /**
     * Package-private because MainActivity reads the chosen game's key back from the result intent
     * under this name.
     */
    static final String EXTRA_GAME_KEY = "game_key";
    private static final String EXTRA_LOCKED = "locked";

    String mKey;

    public static Intent getIntent(Context context, String gameKey, boolean locked) {
        return new Intent(context, GameDetailsActivity.class).putExtra(EXTRA_GAME_KEY, gameKey).putExtra(EXTRA_LOCKED, locked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_details);
        RenbeTroApplication app = (RenbeTroApplication) getApplication();
        app.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());
        mKey = getIntent().getStringExtra(EXTRA_GAME_KEY);
        Game game = app.findGameByKey(mKey);

        // The icon address joins two parts: the image base URL, itself formatted with the server
        // URL, and a path made of the lowercased provider and the game's key.
        String iconUrl = getString(R.string.config_image_base_url_fmt, getString(R.string.config_server_url))
                + getString(R.string.image_request_game_icon_fmt, game.getProvider().toLowerCase(), game.getKey());
        // game_background shows until the icon loads. Further down, bets kept in cents are divided
        // by 100f, so 250 cents shows as 2.5.
        Picasso.with(this).load(iconUrl).placeholder(R.drawable.game_background).transform(new RoundCorner(20, 0))
                .into((ImageView) findViewById(R.id.img_game_details));
        ((TextView) findViewById(R.id.text_game_details_title)).setText(game.getTitle());
        ((TextView) findViewById(R.id.text_game_details_info)).setText(getString(R.string.text_game_details_fmt, game.getLines(),
                game.getMinBetCents() / 100f, game.getMaxBetCents() / 100f, game.getCurrency(), game.getRequiredPP()));

        findViewById(R.id.cmd_game_details_play).setOnClickListener(new ReturnKeyClickListener(this));
        // A missing locked extra reads as false, which leaves the button enabled.
        findViewById(R.id.cmd_game_details_play).setEnabled(!getIntent().getBooleanExtra(EXTRA_LOCKED, false));
    }
}
