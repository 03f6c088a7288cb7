/*
 * Runnable that tells the promotion activity, reached through the listener, to show its backup
 * promotion.
 */
package com.renbetro.android.activity;

class ShowBackupPromotionRunnable implements Runnable {
    final PromotionImageListener listener;
    ShowBackupPromotionRunnable(PromotionImageListener imageListener){
        listener = imageListener;
    }
    @Override
    public void run() {
        listener.activity.showBackupPromotion();
    }
}
