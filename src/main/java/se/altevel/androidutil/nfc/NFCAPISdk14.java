/*
 * Wraps the platform NfcAdapter, looking it up again from NfcManager in every method, so on a
 * device with no adapter each method returns false or null or does nothing. sendMessage only
 * stores the text and listener and registers this object as the activity's push callbacks. The
 * platform later calls createNdefMessage to build the outgoing message from the stored text, and
 * onNdefPushComplete to tell the stored listener. enableForegroundDispatch sends tags to the
 * running activity, and handleTag turns the intent it receives into an NFCTag.
 */
package se.altevel.androidutil.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Parcelable;
import android.util.Log;

/**
 * Implementation of nfc-api for android versions above api 14
 */
@TargetApi(14)
public class NFCAPISdk14 extends NFCAPI implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

    private static final String logTag = NFCAPISdk14.class.getName();

    /**
     * Written by sendMessage and read later from platform callbacks; each new sendMessage call
     * replaces both, so only the latest message and listener are used.
     */
    private OnNFCMessageListener messageListener;
    private String pendingMessage;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsNFC(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // A non-null adapter means NFC hardware exists even when NFC is switched off; isActive
        // also checks isEnabled.
        return adapter != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActive(Context context) {
        boolean nfcActive = false;
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {
                nfcActive = true;
            }
        }
        return nfcActive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendMessage(Activity activity, String message, OnNFCMessageListener messageListener) {
        // Stored before the callbacks are registered, since createNdefMessage reads pendingMessage
        // when a push happens, not during this call.
        this.pendingMessage = message;
        this.messageListener = messageListener;

        NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {
            // Both callbacks are tied to this activity, and this object is the handler for both.
            adapter.setOnNdefPushCompleteCallback(this, activity);
            adapter.setNdefPushMessageCallback(this, activity);
        } else {
            // no nfc, fail
            Log.e(logTag, "sendMessage() NFC not supported on this device");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        NdefRecord record = NdefRecord.createUri(pendingMessage);
        NdefMessage msg = new NdefMessage(new NdefRecord[] { record } );
        return msg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNdefPushComplete(NfcEvent event) {
        // Null when sendMessage was given no listener; the push then completes with no callback.
        if (messageListener != null) {
            messageListener.onMessageSent();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableForegroundDispatch(Activity activity) {
        NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {

            // create a pending intent that will launch this app
            Intent intent = new Intent(activity, activity.getClass());
            // FLAG_ACTIVITY_SINGLE_TOP makes a tag intent reach the running activity through
            // onNewIntent instead of starting a second instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            // create an intent filter
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            // filters and tech lists are built but not passed on; dispatch uses no filters
            IntentFilter[] filters = new IntentFilter[] { ndef };

            String[][] techList = new String[][] {
                    new String[] { NfcF.class.getName() }
            };

            // Null filters and tech lists catch every tag while the activity is in front; per the
            // platform, call this while the activity is resumed and pair it with
            // disableForegroundDispatch.
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    @Override
    public void disableForegroundDispatch(Activity activity) {
        NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    @Override
    public NFCTag handleTag(Intent intent) {
        // An intent without EXTRA_TAG, such as a launch intent, gives null. The data string is the
        // intent's data URI, or else the first record of the tag's NDEF message as a URI, as
        // dispatch without filters delivers it as ACTION_TAG_DISCOVERED with no data URI. It may
        // be null.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return null;
        }
        String data = intent.getDataString();
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (data == null && messages != null && messages.length > 0) {
            // Only the first record of the first message is read; toUri gives null for a record
            // that cannot be read as a URI, so data then stays null.
            Uri uri = ((NdefMessage) messages[0]).getRecords()[0].toUri();
            data = uri != null ? uri.toString() : null;
        }
        // Id bytes and tech class names are passed on as the platform supplies them.
        return new NFCTag(tag.getId(), tag.getTechList(), data);
    }

}
