/*
 * Carries a single handle value for Gson serialization, set either by the constructor or by
 * setName.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class PasswordResetRequest {
    
    public PasswordResetRequest(String name) {
        this.handle = name;
   }

    public PasswordResetRequest() {
    }


    /**
     * Writes the handle field.
     */
    public void setName(String name) {
       this.handle = name;
    }

    @Expose
    private String  handle;

}
