/*
 * Models one activity entry read through Gson, with ids, experience and point values, a creation
 * timestamp string, region, boss and game details, a status and a nested EyetivityData. Most
 * getters return their fields unchanged; getType turns null into an empty string, and
 * getCreationDate parses only the date part of createdAt. update copies just the status from
 * another instance and leaves every other field as it was.
 */
package com.renbetro.android.data;

import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Eyetivity {
    private static final String TAG = Eyetivity.class.getName();
    /**
     * Shared by every instance, this format reads only year, month and day, so the time part has
     * to be cut off before parsing.
     */
    private static final SimpleDateFormat  DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    @Expose
    private int         id;
    @Expose
    private String      type;                        
    @Expose
    private int         xp;             
    @Expose
    private int         pp;             
    @Expose
    private String      createdAt;                      
    @Expose
    private String      regionKey;                      
    @Expose
    private String      regionName;                     
    @Expose
    private String      bossKey;                        
    @Expose
    private String      bossName;                       
    @Expose
    private String      status;                        
    @Expose
    private EyetivityData data;                         
    @Expose
    private int         amountCents;                    
    @Expose
    private String      gameKey;                        
    @Expose
    private String      gameTitle;                      
    
    public int getId() {
        return id;
    }
    
    public int getXP() {
        return xp;
    }
    
    public int getPP() {
        return pp;
    }
  
    /**
     * A missing type becomes "", so callers can compare the result without a null check.
     */
    public String getType() {
        return type == null?"":type;
    }
   /**
    * Cuts createdAt at its first 'T', so a value shaped like yyyy-MM-ddTHH:mm:ss keeps just
    * yyyy-MM-dd, which parses to midnight of that day in the default time zone. If there is no
    * 'T', indexOf returns -1 and substring throws; if createdAt is null, a NullPointerException is
    * thrown; the catch handles both.
    */
   public Date getCreationDate() {
        
      // Fallback: the current time is returned when the date part is missing or does not parse.
      Date date = new Date();
      
      try {
          String stringDate = createdAt.substring(0, createdAt.indexOf(('T')));          
          date = DATE_FORMAT.parse( stringDate );
      } catch ( ParseException | IndexOutOfBoundsException | NullPointerException e ) {
          Log.e(TAG, "Date parsing error!", e);
      }
      return date;
   }

   public String getRegionKey() {
       return this.regionKey;
   }

   public String getRegionName() {
       return this.regionName;
   }

   public String getBossKey() {
       return this.bossKey;
   }

   public String getBossName() {
       return this.bossName;
   }

   public String getStatus() {
       return this.status;
   }
   
   public EyetivityData getData() {
       return this.data;
   }

   public int getAmountCents() {
       return this.amountCents;
   }

   public String getGameKey() {
       return this.gameKey;
   }

   public String getGameTitle() {
       return this.gameTitle;
   }

   /**
    * Copies only the status from eye, which must not be null.
    */
   public void update( Eyetivity eye ) {
       this.status        = eye.getStatus();
   }
}
