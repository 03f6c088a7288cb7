/*
 * Runnable that carries the downloaded bitmap and passes it to the promotion activity, which it
 * reaches through the image listener.
 */
package com.renbetro.android.activity;

import android.graphics.Bitmap;

class ShowPromotionRunnable implements Runnable {
    final PromotionImageListener listener;
    final Bitmap image;
    ShowPromotionRunnable(PromotionImageListener imageListener, Bitmap bitmap){
        listener = imageListener;
        image = bitmap;
    }
    @Override
    public void run() {
        listener.activity.showPromotion(image);
    }
}
