/*
 * Supplies the app's database manager by passing the context, the name "RenbeTro" and the number 1
 * to AbstractDBManager.
 */
package com.renbetro.android.communication;

import android.content.Context;

import se.altevel.androidutil.persistance.AbstractDBManager;

/**
 * Database manager.
 */
public class DBManager extends AbstractDBManager {

    public DBManager(Context context) {
        super(context, "RenbeTro", 1);
    }

}
