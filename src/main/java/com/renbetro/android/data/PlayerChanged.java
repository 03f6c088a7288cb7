/*
 * Holds a balance in cents, pp and xp values and a region key mapped from JSONAnnotation keys,
 * each read through a getter.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class PlayerChanged {
    
    @JSONAnnotation("balanceCents")
    private int mBalanceCents;
    
    @JSONAnnotation("pp")
    private int mPP;
    
    @JSONAnnotation("xp")
    private int mXP;
    
    @JSONAnnotation("regionKey")
    private String mRegionKey;

    /**
     * The balance is in integer cents, so 2550 means 25.50.
     */
    public int getBalanceCents() {
        return this.mBalanceCents;
    }
    
    public int getPP() {
        return this.mPP;
    }
    
    public int getXP() {
        return this.mXP;
    }
    
    public String getRegionKey() {
        return this.mRegionKey;
    }
}
