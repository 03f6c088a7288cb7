package se.altevel.androidutil.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Abstract API to handle the different android versions regarding nfc-functionality
 */
public abstract class NFCAPI {

    /**
     * Created on the first getAPI() call and returned unchanged by every later call.
     */
    private static NFCAPI instance;

    /**
     * Only NFCAPISdk14 calls this, after a push started by sendMessage completes.
     */
    public interface OnNFCMessageListener {
        void onMessageSent();
    }

    /**
     * Get the api that suits the current version of android which this application is running on
     * @return a nfcapi
     */
    public static NFCAPI getAPI() {
        if (instance == null) {
            // Build.VERSION.SDK is a string, so it is parsed before comparing levels.
            int version = Integer.parseInt(Build.VERSION.SDK);
            String name;
            // Level 14 itself still gets NFCAPISdk8; only 15 and above get NFCAPISdk14.
            if (version <= 14) {
                // api 14 and below
                name = NFCAPI.class.getPackage().getName() + ".NFCAPISdk8";
            } else {
                name = NFCAPI.class.getPackage().getName() + ".NFCAPISdk14";
            }
            try {
                // The chosen class is loaded by name, so the other subclass is never loaded. Each
                // subclass needs an accessible no-argument constructor.
                instance = Class.forName(name).asSubclass(NFCAPI.class).newInstance();
            } catch (Exception e) {
                // Any reflection failure, such as a missing class or constructor, reaches the
                // caller unchecked.
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /**
     * Instances are expected to come from getAPI().
     */
    protected NFCAPI() { }

    /**
     * Check to see if this device has nfc-support
     * @param context a context
     * @return true if this device has nfc-support, false otherwise
     */
    public abstract boolean supportsNFC(Context context);

    /**
     * Check to see if the nfc-receiver is active and should be listening for nfc-tags
     * @param context a context
     * @return true if the nfc-receiver is active, false otherwise
     */
    public abstract boolean isActive(Context context);

    /**
     * Send a message by pushing it through the nfc-interface
     * @param activity an activity
     * @param message the message to send
     * @param messageListener a callback that is invoked when the message has been sent
     */
    public abstract void sendMessage(Activity activity, String message, OnNFCMessageListener messageListener);

    /**
     * Activate foreground dispatch to enable reception of messages
     * @param activity the activity that should receive the messages
     */
    public abstract void enableForegroundDispatch(Activity activity);

    /**
     * Disable foreground dispatch
     * @param activity a activity
     */
    public abstract void disableForegroundDispatch(Activity activity);

    /**
     * Handle a message sent through the nfc-interface
     * @param intent the intent that contains the nfc-data
     * @return the message parsed or null if no message could be parsed from the intent
     */
    public abstract NFCTag handleTag(Intent intent);
}
