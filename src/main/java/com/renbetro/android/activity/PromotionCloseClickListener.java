package com.renbetro.android.activity;

import android.view.View;

/**
 * Dismisses the promotion by finishing the activity, without setting a result.
 */
class PromotionCloseClickListener implements View.OnClickListener {
    final PromotionActivity activity;
    PromotionCloseClickListener(PromotionActivity owner){
        activity = owner;
    }
    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
