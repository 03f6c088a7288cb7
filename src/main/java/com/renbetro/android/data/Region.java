/*
 * Describes one region read through Gson: its id, key and name; entry, guardian and exit pp
 * values; boss key, name and XP; awarded XP; coordinates; a list of float checkpoints; a free-spin
 * game key; and a world number. The boss key is the only field with a setter, and every other
 * field changes only through deserialization.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Region {
    
    /**
     * Overwrites bossKey, so getBossKey returns the new value while bossName keeps its old one.
     */
    public void setBossKey( String sBossKey ) { this.bossKey = sBossKey; }

    @Expose
    private int                 id;
    @Expose
    private String              key;

    @Expose
    private String              name;
    @Expose
    private int                 entryPP;
    @Expose
    private int                 guardianPP;
    @Expose
    private int                 exitPP;
    @Expose
    private String              bossKey;
    @Expose
    private String              bossName;
    @Expose
    private int                 bossXP;
    @Expose
    private int                 awardedXP;
    @Expose
    private RegionCoordinates   coordinates;
    /**
     * This field has no initializer, so getters see null when no checkpoints were set.
     */
    @Expose
    private List<Float>         checkpoints;
    @Expose
    private String              freespinsGameKey;  
    @Expose
    private int                 world;
    
    public int getId() { return id; }

    public String getKey() { return key; }

    public String getName() { return name; }

    public int getEntryPP() { return entryPP; }

    public int getGuardianPP() { return guardianPP; }

    public int getExitPP() { return exitPP; }

    public String getBossKey() { return bossKey; }

    public String getBossName() { return bossName; }

    public int getBossXP() { return bossXP; }

    public int getAwardedXP() { return awardedXP; }

    public RegionCoordinates getCoordinates() { return coordinates; }

    /**
     * Reads the freespinsGameKey field.
     */
    public String getFreespinsKey() { return freespinsGameKey; }

    public int getWorld() { return world; }
}
