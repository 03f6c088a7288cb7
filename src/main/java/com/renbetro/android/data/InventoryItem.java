/*
 * Describes one inventory entry read through Gson: an id, type, reason and value string,
 * timestamps kept as raw unparsed strings, the game the entry belongs to, and a spin count with
 * used, active and mobile flags.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class InventoryItem {

    @Expose
    private int     id;
    @Expose
    private String  type;
    @Expose
    private String  reason;
    @Expose
    private String  value;
    @Expose
    private String  createdAt;
    @Expose
    private String  usedAt;
    @Expose
    private String  activeFrom;
    @Expose
    private String  gameKey;
    @Expose
    private String  gameProvider;
    @Expose
    private String  gameTitle;
    /**
     * These four initializers give the defaults the getters report when a field is never filled: 0
     * spins, with used, active and mobile all false.
     */
    @Expose
    private int     spins   = 0;
    @Expose
    private boolean used    = false;
    @Expose
    private boolean active  = false;
    @Expose
    private boolean mobile  = false;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public String getValue() {
        return value;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUsedAt() {
        return usedAt;
    }

    public String getActiveFrom() {
        return activeFrom;
    }

    public String getGameProvider() {
        return gameProvider;
    }

    public String getGameKey() {
        return gameKey;
    }

    /**
     * Reads the spins field.
     */
    public int getNumberOfSpins() {
        return spins;
    }

    public boolean isUsed() {
        return used;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isForMobile() {
        return mobile;
    }

    public String getGameTitle() {
        return gameTitle;
    }

}
