/*
 * Holds four strings that CountryMetaData reads from its lookups object, each under the JSON key
 * its annotation names, including an IP address. The getters return them unchanged, and no setters
 * are declared.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class MetaLookup {
 
    
    @JSONAnnotation("ipAddress")
    private String mIpAddress;
    
    @JSONAnnotation("cloudflare")
    private String mCloudflare;
    
    @JSONAnnotation("nginx")
    private String mNginx;
    
    @JSONAnnotation("geocoder")
    private String mGeocoder;
    
    
    public String getIpAddress() {
        return this.mIpAddress;
    }
    
    public String getCloudflare() {
        return this.mCloudflare;
    }
    
    public String getNginx() {
        return this.mNginx;
    }
    
    
    public String getGeocoder() {
        return this.mGeocoder;
    }
}
