/*
 * Single-method callback, called with no data once an animation has finished.
 */
package com.renbetro.android.communication;

public interface OnAnimationEndedListener {

    public void onAnimationEnded();
    
}
