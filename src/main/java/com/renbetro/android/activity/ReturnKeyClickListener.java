/*
 * Closes GameDetailsActivity with result code 20 and returns the activity's mKey under
 * EXTRA_GAME_KEY, so the caller can read which game the result belongs to.
 */
package com.renbetro.android.activity;

import android.content.Intent;
import android.view.View;

class ReturnKeyClickListener implements View.OnClickListener {
    final GameDetailsActivity activity;
    ReturnKeyClickListener(GameDetailsActivity owner){
        activity = owner;
    }

    @Override
    public void onClick(View view) {
        Intent data = new Intent();
        data.putExtra(GameDetailsActivity.EXTRA_GAME_KEY, activity.mKey);
        activity.setResult(20, data);
        activity.finish();
    }
}
