/*
 * Holds one token string read through Gson, exposed by a getter.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class LoginResponse {
    @Expose
    private String  token;
    
    public String getToken() {
       return token;
    }
}
