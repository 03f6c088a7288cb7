/*
 * Single callback fired when the registration bar button is clicked.
 */
package com.renbetro.android.communication;

public interface OnRegistrationBarClickListener {
    
    public void onRegistrationButtonClick();

}
