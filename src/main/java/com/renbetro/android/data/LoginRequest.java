/*
 * Carries login credentials for Gson serialization; they are set through the two-argument
 * constructor or the setters, and no getters are declared.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class LoginRequest {
    
    @Expose
    private String    login;
    @Expose
    private String    password;
    
    public LoginRequest(String user, String pass) {
        this.login    = user;
        this.password = pass;
    }

    
    public LoginRequest() {
   }


    /**
     * Writes the login field.
     */
    public void setUser(String user) {
        this.login = user;
    }


    public void setPassword(String password) {
        this.password = password;
    }

}
