/*
 * Holds an account's currency code and its balance as a whole number of cents, both marked with
 * Gson's @Expose; only the balance can change afterwards, via setBalanceInCents.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class BankAccount {

    @Expose
    private String  currency;

    @Expose
    private int     balanceCents;

    public int getBalanceInCents() {
        return (this.balanceCents);
    }

    public String getCurrency() {
        return (this.currency);
    }

    public void setBalanceInCents(int balanceCents) {
        this.balanceCents = balanceCents;
    }

}
