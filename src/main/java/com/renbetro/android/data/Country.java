/*
 * Describes one country as read through Gson: a name, two- and three-letter codes, a numeric code,
 * a currency, an enabled flag and an age restriction, all exposed only through getters.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class Country {
    private static final String TAG = Country.class.getName();


    @Expose
    private String           name;
    @Expose
    private String           alpha2;
    @Expose
    private String           alpha3;
    @Expose
    private int              countryCode;
    @Expose
    private String           currency;
    @Expose
    private boolean          enabled;
    @Expose
    private int              ageRestriction;



    /**
     * The empty constructor leaves every field at its Java default (null, 0 or false) until
     * something sets it.
     */
    public Country()
    {
    }


    public String getName() {
        return name;
    }


    public String getAlpha2() {
        return alpha2;
    }


    public String getAlpha3() {
        return alpha3;
    }


    public int getCountryCode() {
        return countryCode;
    }


    public String getCurrency() {
        return currency;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public int getAgeRestriction() {
        return ageRestriction;
    }


}
