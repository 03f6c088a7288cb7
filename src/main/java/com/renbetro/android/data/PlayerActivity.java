/*
 * Holds a player id, a type, pp and xp values, a creation time, an avatar and a username under
 * JSONAnnotation keys; it declares no getters or setters.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class PlayerActivity {
    
    @JSONAnnotation("playerId")
    private int mPlayerId;
    
    @JSONAnnotation("type")
    private String mType;
    
    @JSONAnnotation("pp")
    private int mPP;
    
    @JSONAnnotation("xp")
    private int mXP;
    
    @JSONAnnotation("createdAt")
    private String mCreatedAt;
    
    @JSONAnnotation("avatar")
    private String mAvatar;
    
    @JSONAnnotation("username")
    private String mUsername;
}
