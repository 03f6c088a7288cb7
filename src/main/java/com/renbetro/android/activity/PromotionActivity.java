/*
 * Opens with the promotion layout, records the screen view and asks the image manager for the
 * image at the URL passed in the intent, with listeners on the close and confirm buttons.
 * showPromotion puts a loaded bitmap into the one image view, and showBackupPromotion puts the
 * bundled drawable there instead.
 */
package com.renbetro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;

/**
 * Shows the server's promotion image, or a local one when it can't be had.
 */
public class PromotionActivity extends Activity {

    static final String EXTRA_URL = "promotion_url";

    ImageView mImage;

    /**
     * Builds the intent that carries the promotion URL under EXTRA_URL, the key onCreate reads
     * back.
     */
    static Intent getIntent(Context context, String url) {
        Intent intent = new Intent(context, PromotionActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        RenbeTroApplication app = (RenbeTroApplication) getApplication();
        app.getMonitoringUtil().trackScreenViewed(getClass().getSimpleName());
        mImage = (ImageView) findViewById(R.id.img_promotion);
        findViewById(R.id.btn_promotion_close).setOnClickListener(new PromotionCloseClickListener(this));
        findViewById(R.id.btn_promotion_confirm).setOnClickListener(new PromotionConfirmClickListener(this));

        // When the extra is missing, getStringExtra returns null and that null is passed as the
        // URL.
        app.getImageManager().getImage(getIntent().getStringExtra(EXTRA_URL), true, new PromotionImageListener(this));
    }

    void showPromotion(Bitmap bitmap) {
        mImage.setImageBitmap(bitmap);
    }

    void showBackupPromotion() {
        mImage.setImageResource(R.drawable.promotion_backup);
    }
}
