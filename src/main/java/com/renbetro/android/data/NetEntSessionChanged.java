/*
 * Holds one session id string mapped from a JSON key and readable through a single getter.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class NetEntSessionChanged {
    
    @JSONAnnotation("netEntSessionId")
    private String mNetEntSessionId;

    public String getNetEntSessionId() {
        return this.mNetEntSessionId;
    }
}
