/*
 * Holds the nested details of an activity entry: region and boss names, an amount in cents, and
 * the game key, title and provider. The fields are package-private, so code in this package can
 * read or set them without going through the getters.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class EyetivityData {
    
    @Expose
    String regionName;
    @Expose
    String bossKey;
    @Expose
    String bossName;
    @Expose
    int amountCents;
    @Expose
    String gameKey;
    @Expose
    String gameTitle;
    @Expose
    String gameProvider;
    
    public String getRegionName() {
        return regionName;
    }
    
    public String getBossKey() {
        return bossKey;
    }
    
    public String getBossName() {
        return bossName;
    }
    
    public int getAmountCents() {
        return amountCents;
    }
    
    public String getGameKey() {
        return gameKey;
    }
    
    public String getGameTitle() {
        return gameTitle;
    }
    
    public String getGameProvider() {
        return gameProvider;
    }
    
}
