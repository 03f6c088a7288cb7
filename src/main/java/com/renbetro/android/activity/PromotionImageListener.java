/*
 * Receives ImageManager results for the promotion image. Both outcomes are passed to
 * runOnUiThread, which shows the downloaded bitmap or the backup promotion from the UI thread,
 * whichever thread made the callback.
 */
package com.renbetro.android.activity;

import android.graphics.Bitmap;

import se.altevel.androidutil.work.ImageManager;

class PromotionImageListener implements ImageManager.ImageListener {
    final PromotionActivity activity;
    PromotionImageListener(PromotionActivity owner){
        activity = owner;
    }
    @Override
    public void onImageDownloaded(String url, Bitmap bitmap) {
        activity.runOnUiThread(new ShowPromotionRunnable(this, bitmap));
    }

    @Override
    public void onImageNotFound(String url, Exception e) {
        // Fall back to the backup promotion when the image can't be loaded
        activity.runOnUiThread(new ShowBackupPromotionRunnable(this));
    }
}
