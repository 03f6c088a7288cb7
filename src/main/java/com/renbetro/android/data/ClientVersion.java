/*
 * Carries client update information read through Gson: a version URL, a client URL, a version
 * string, a build number and a forced-update flag, all read-only once set.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class ClientVersion {

    @Expose
    private String  version_url;
    @Expose
    private String  client_url;
    @Expose
    private String  client_version;
    @Expose
    private int     client_build_number;
    @Expose
    private boolean is_forced;
    
    public String getVersionUrl() { return version_url; }

    public String getClientUrl() { return client_url; }

    public String getClientVersion() { return client_version; }

    public int getClientBuildNumber() { return client_build_number; }
    
    /**
     * Returns is_forced as stored, which is false unless the field was filled in.
     */
    public boolean isForcedUpdate() { return is_forced; }
}
