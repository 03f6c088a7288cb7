/*
 * Callback for the selected challenge; its single parameter is a Region named boss.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.Region;

public interface OnChallengeSelectedListener  {
    
    void onChallengeSelected(Region boss);

}
