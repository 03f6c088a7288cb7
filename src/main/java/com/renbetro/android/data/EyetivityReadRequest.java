package com.renbetro.android.data;

import com.renbetro.android.util.Enums;
import com.google.gson.annotations.Expose;

public class EyetivityReadRequest {
    
    public EyetivityReadRequest(int idNew) {
        this.id = idNew;
        this.status = Enums.EyetivityStatus.Read.getStatus();
    }
    
    /**
     * The status starts as read, as with the other constructor; id stays 0 until setId is called.
     */
    public EyetivityReadRequest() {
        this.status = Enums.EyetivityStatus.Read.getStatus();
    }
    
    public void setId(int idNew) {
        this.id = idNew;
    }

    public int getId() {
        return this.id;
    }
    
    public void setUnreadStatus(){
        this.status = Enums.EyetivityStatus.Unread.getStatus();
    }
    
    public void setReadStatus(){
        this.status = Enums.EyetivityStatus.Read.getStatus();
    }
    
    
    private int id;         //Hide from the serialization process

    
    @Expose
    private String status;

}
