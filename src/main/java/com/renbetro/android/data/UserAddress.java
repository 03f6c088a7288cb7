/*
 * Holds the address as four strings, street, zip, city and country code, filled by Gson through
 * the @Expose fields.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

/**
 * A registered player's postal address as the server sends it with the player.
 */
public class UserAddress {

    @Expose
    private String street;

    @Expose
    private String zip;

    @Expose
    private String city;

    @Expose
    private String countryCode;

}
