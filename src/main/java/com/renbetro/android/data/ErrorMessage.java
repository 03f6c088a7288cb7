/*
 * Holds a server error's text and numeric code as read through Gson, exposed read-only.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class ErrorMessage {
    @Expose
    private String  message;
    @Expose
    private int     errorCode;
    
    public String getMessage() {
        return this.message;
    }
    
    public int getErrorCode() {
        return this.errorCode;
    }
}
