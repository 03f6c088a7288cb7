/*
 * Describes one game as read through Gson: provider, title, key, currency, external ids, bet and
 * win limits in cents, required points, popularity, line counts, width and height, feature flags,
 * tags and a sort key. All access goes through getters, and several of them are named differently
 * from their fields.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Game {
    @Expose
    private String provider;
    @Expose
    private String title;
    @Expose
    private String key;
    @Expose
    private String currency;
    @Expose
    private String externalGameId;
    @Expose
    private String externalShortGameId;

    @Expose
    private int minBetCents;
    @Expose
    private int maxBetCents;
    @Expose
    private int maxWinCents;
    @Expose
    private int requiredPP;
    @Expose
    private int popularity;

    @Expose
    private int lines;
    @Expose
    private int maxLines;
    

    @Expose
    private int width;
    @Expose
    private int height;        

    @Expose
    private boolean hasJackpot;
    @Expose
    private boolean hasBonus;
    @Expose
    private boolean hasFreespin;
    

    @Expose
    private List<String> tags;

    @Expose
    private String sortKey;

    /**
     * The empty constructor leaves numeric fields at 0, flags at false and references at null
     * until deserialization sets them.
     */
    public Game() {
    }

    public String getTitle() {
        return title;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Because tags has no initializer, this returns null rather than an empty list when no tags
     * were set; it returns the stored list itself.
     */
    public List<String> getTags() {
        return tags;
    }

    public String getKey() {
        return key;
    }

    public int getMinBetCents() {
        return minBetCents;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getMaxBetCents() {
        return maxBetCents;
    }

    public String getCurrency() {
        return currency;
    }

    public int getLines() {
        return lines;
    }

    public int getMaxWinCents() {
        return maxWinCents;
    }

    public int getPopularity() {
        return popularity;
    }

    public boolean hasJackpot() {
        return hasJackpot;
    }

    /**
     * Reads the hasBonus field.
     */
    public boolean hasBonusGame() {
        return hasBonus;
    }

    /**
     * Reads the hasFreespin field.
     */
    public boolean hasFreespins() {
        return hasFreespin;
    }

    public int getRequiredPP() {
        return requiredPP;
    }

    public String getExternalGameId() {
        return externalGameId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getSortKey() {
        return sortKey;
    }
    
}
