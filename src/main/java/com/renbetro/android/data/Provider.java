/*
 * Stores a name, real-play and demo-play URLs, and a map whose keys each lead to a pair of
 * strings. Values go in and out through plain setters and getters, with no Gson or JSON
 * annotations.
 */
package com.renbetro.android.data;

import java.util.Map;

public class Provider {
    String name;
    String realPlayUrl;
    String demoPlayUrl;
    Map <String, Map.Entry <String,String>> replacements;
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setRealPlayUrl(String realPlayUrl) {
        this.realPlayUrl = realPlayUrl; 
    }

    public void setDemoPlayUrl (String demoPlayUrl) {
        this.demoPlayUrl = demoPlayUrl; 
    }
    
    /**
     * Keeps the caller's map itself, so later changes to that map show through getReplacements.
     */
    public void setReplacements(Map <String, Map.Entry <String,String>> replacements) {
        this.replacements = replacements;
    }
    
    public Map <String, Map.Entry <String,String>> getReplacements() {
        return replacements;
    }
    
    public String getName() {
        return name;
    }
    
    public String getRealPlayUrl() {
        return realPlayUrl;
    }
       
    public String getDemoPlayUrl() {
        return demoPlayUrl;
    }
}
