/*
 * Receives clicks on the navigation bar entries; the wallet and games clicks also report whether
 * that view is already open.
 */
package com.renbetro.android.communication;

public interface OnNavigationBarClickListener {

    public void onHomeClick();

    public void onWalletClick(boolean isAlreadyOpen);

    public void onGamesClick(boolean isAlreadyOpen);

    public void onEyetivityClick();

    public void onInventoryClick();
    
    public void onMenuClick();
    
    public void onLoginClick();

}
