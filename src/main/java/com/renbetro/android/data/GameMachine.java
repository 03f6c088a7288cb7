/*
 * Describes one machine: its id, name, game and region ids, last-hour payout and biggest win in
 * cents, and an optional GameInstance. Availability is derived from that instance alone.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class GameMachine {
    
    @JSONAnnotation("id")
    private int mId;
    
    @JSONAnnotation("name")
    private String mName;

    @JSONAnnotation("gameId")
    private int mGameId;
    
    @JSONAnnotation("regionId")
    private int mRegionId;
    
    @JSONAnnotation("payoutLastHourCents")
    private int mPayoutLastHourCents;
    
    @JSONAnnotation("biggestWinLastHourCents")
    private int mBiggestWinLastHourCents;
    
    @JSONAnnotation("gameInstance")
    private GameInstance mGameInstance;
    
    public int getId() {
        return this.mId;
    }
    
    public String getName() {
        return this.mName;
    }
    
    public int getPayoutLastHourCents() {
        return this.mPayoutLastHourCents;
    }
    
    public int getBiggestWinLastHourCents() {
        return this.mBiggestWinLastHourCents;
    }
    
    public int getGameId() {
        return this.mGameId;
    }
    
    public int getRegionId() {
        return this.mRegionId;
    }
    
    public GameInstance getGameInstance() {
        return this.mGameInstance;
    }
    
    /**
     * True only while no GameInstance is attached; a machine whose instance carries an ended time
     * but is still attached counts as unavailable.
     */
    public boolean isAvailable() {
        return this.mGameInstance == null;
    }
    
}
