package com.renbetro.android.activity;

import android.app.Activity;
import android.graphics.Bitmap;

public class PromotionActivity extends Activity {

    void showPromotion(Bitmap bitmap) {
    }

    void showBackupPromotion() {
    }
}
