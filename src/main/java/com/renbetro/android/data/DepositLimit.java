/*
 * Reports a deposit limit for one interval, with the limit and the amount still allowed both as
 * integer cents, behind read-only getters.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class DepositLimit {
    
    @JSONAnnotation("interval")
    private String mInterval;
    
    @JSONAnnotation("limitCents")
    private int mLimitInCents;
    
    @JSONAnnotation("leftToDepositCents")
    private int mLeftToDepositInCents;
    
    public String getInterval() {
        return this.mInterval;
    }
    
    /**
     * Cents are hundredths, so 10000 stands for 100.00 currency units.
     */
    public int getLimitInCents() {
        return this.mLimitInCents;
    }
    
    public int getLeftToDepositInCents() {
        return this.mLeftToDepositInCents;
    }
    
}
