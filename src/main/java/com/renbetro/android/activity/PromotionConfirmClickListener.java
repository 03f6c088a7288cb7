package com.renbetro.android.activity;

import android.app.Activity;
import android.view.View;

/**
 * Accepts the promotion: it sets RESULT_OK before finishing, so the caller can tell acceptance
 * apart from closing.
 */
class PromotionConfirmClickListener implements View.OnClickListener {
    final PromotionActivity activity;
    PromotionConfirmClickListener(PromotionActivity owner){
        activity = owner;
    }
    @Override
    public void onClick(View view) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
