/*
 * Pairs a country string with a nested MetaLookup; both are mapped from JSON keys by
 * JSONAnnotation and exposed only through getters.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class CountryMetaData {
    
    @JSONAnnotation("ipCountry")
    private String mIpCountry;
    
    @JSONAnnotation("lookups")
    private MetaLookup mLookup;
    
    public String getIpCountry() {
        return this.mIpCountry;
    }
    
    public MetaLookup getLookup() {
        return this.mLookup;
    }
}
