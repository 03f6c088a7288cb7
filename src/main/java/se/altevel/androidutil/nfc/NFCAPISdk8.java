/*
 * NFC implementation with no NFC behaviour, which NFCAPI.getAPI picks for SDK 14 and below: the
 * checks return false, sending only logs an error, both dispatch calls do nothing and handleTag
 * always returns null.
 */
package se.altevel.androidutil.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Implementation of nfc-api for android versions api 14 and below
 */
@TargetApi(8)
public class NFCAPISdk8 extends NFCAPI {

    private static final String logTag = NFCAPISdk8.class.getName();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsNFC(Context context) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActive(Context context) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendMessage(Activity activity, String message, OnNFCMessageListener messageListener) {
        // The listener is never called, so a caller waiting for onMessageSent gets no callback.
        Log.e(logTag, "sendMessage() No support for NFC for this android-version");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableForegroundDispatch(Activity activity) { }

    @Override
    public void disableForegroundDispatch(Activity activity) { }

    @Override
    public NFCTag handleTag(Intent intent) {
        return null;
    }
}
