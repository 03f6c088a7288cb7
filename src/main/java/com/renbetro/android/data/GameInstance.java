/*
 * Holds a game session's player and machine ids, plus created, updated and ended timestamps kept
 * as strings under JSONAnnotation keys. Each date getter parses its string on demand with one
 * formatter per instance. It returns null for a missing value and also for one that does not match
 * the pattern, logging the parse error in that case. GameMachine holds one of these objects, and
 * isAvailable there depends only on whether it is present.
 */
package com.renbetro.android.data;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class GameInstance {
    private static final String TAG = GameInstance.class.getName();
    
    @JSONAnnotation("playerId")
    private int mPlayerId;
    
    @JSONAnnotation("machineId")
    private int mMachineId;
    
    @JSONAnnotation("createdAt")
    private String mCreatedAt;
    
    @JSONAnnotation("updatedAt")
    private String mUpdatedAt;
    
    @JSONAnnotation("endedAt")
    private String mEndedAt;
    
    private SimpleDateFormat mDateFormat;
    
    public GameInstance() {
        // The pattern expects a day-of-week name, a comma, a two-digit day, a two-digit numeric
        // month, a four-digit year, a 24-hour time and a zone; the day name is read in the default
        // locale.
        this.mDateFormat = new SimpleDateFormat("E, dd MM yyyy HH:mm:ss z");
    }
    
    public int getPlayerId() {
        return this.mPlayerId;
    }
    
    public int getMachineId() {
        return this.mMachineId;
    }
    
    /**
     * Returns null when mCreatedAt is absent or does not match the pattern, so callers must handle
     * null.
     */
    public Date getCreatedAt() {
        Date returnDate = null;
        if (this.mCreatedAt == null) {
            return null;
        }
        try {
            returnDate = this.mDateFormat.parse(this.mCreatedAt);            
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date created", e);
        }
        
        return returnDate;
    }
    
    /**
     * Follows the same null rules as getCreatedAt, applied to mUpdatedAt.
     */
    public Date getUpdatedAt() {
        Date returnDate = null;
        if (this.mUpdatedAt == null) {
            return null;
        }
        try {
            returnDate = this.mDateFormat.parse(this.mUpdatedAt);            
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date updated", e);
        }
        
        return returnDate;
    }
    
    /**
     * Follows the same null rules as getCreatedAt, applied to mEndedAt.
     */
    public Date getEndedAt() {
        Date returnDate = null;
        if (this.mEndedAt == null) {
            return null;
        }
        try {
            returnDate = this.mDateFormat.parse(this.mEndedAt);            
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date ended", e);
        }
        
        return returnDate;
    }
}
