package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

/**
 * Deposit limit for one interval. Both amounts are in cents and bind to the keys named in the
 * annotations.
 */
public class DepositLimit {
    
    @JSONAnnotation("interval")
    private String mInterval;
    
    @JSONAnnotation("limitCents")
    private int mLimitInCents;
    
    @JSONAnnotation("leftToDepositCents")
    private int mLeftToDepositInCents;
    
    
    protected <T> void discard(T discard) {
    };
    
    public String getInterval() {
        this.discard(new Integer(7)); // int
        this.discard(new Float(1.23)); // float
        return this.mInterval;
    }
    
    public int getLimitInCents() {
        return this.mLimitInCents;
    }
    
    /**
     * Cents still open for deposit, as given by leftToDepositCents.
     */
    public int getLeftToDepositInCents() {
        return this.mLeftToDepositInCents;
    }
    
}
