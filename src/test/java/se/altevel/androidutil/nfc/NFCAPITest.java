/*
 * Exercises NFCAPI on Robolectric's NFC shadow: support and enabled checks, beaming a URI through
 * the NDEF push callbacks, foreground dispatch on an activity, and turning NFC intents into NFCTag
 * objects. The beamed message is read back through the shadow's registered callbacks instead of a
 * real peer.
 */
package se.altevel.androidutil.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NFCAPITest {

	@Test
	public void beamsAUriDispatchesToTheForegroundAndReadsATag() {
		// The NFC system feature is switched on first, so supportsNFC has it to report.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		NFCAPI nfc = NFCAPI.getAPI();

		assertTrue(nfc.supportsNFC(activity));
		shadowOf(adapter).setEnabled(false);
		assertFalse(nfc.isActive(activity));
		shadowOf(adapter).setEnabled(true);
		assertTrue(nfc.isActive(activity));

		AtomicInteger sent = new AtomicInteger();
		// The message is only built when the shadow's push callback is asked for it, and its first
		// record must carry the URI.
		nfc.sendMessage(activity, "https://example.com/room/7", sent::incrementAndGet);
		assertEquals(Uri.parse("https://example.com/room/7"),
				shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0].toUri());
		// Firing the completion callback must run the passed action exactly once.
		shadowOf(adapter).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		assertEquals(1, sent.get());

		nfc.enableForegroundDispatch(activity);
		assertSame(activity, shadowOf(adapter).getEnabledActivity());
		// Enabling dispatch must also hand the adapter an intent.
		assertNotNull(shadowOf(adapter).getIntent());
		nfc.disableForegroundDispatch(activity);
		assertSame(activity, shadowOf(adapter).getDisabledActivity());

		Tag tag = ShadowNfcAdapter.createMockTag();
		// For an NDEF_DISCOVERED intent, the tag's id and tech list come from the EXTRA_TAG tag,
		// and the data comes from the intent's URI.
		NFCTag read = nfc.handleTag(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://example.com/room/7"))
				.putExtra(NfcAdapter.EXTRA_TAG, tag));
		assertArrayEquals(tag.getId(), read.getId());
		assertArrayEquals(tag.getTechList(), read.getTechList());
		assertEquals("https://example.com/room/7", read.getData());

		// Dispatch without filters hands a beamed message over as a tag without a data URI
		NdefMessage beamed = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null);
		read = nfc.handleTag(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { beamed }));
		assertEquals("https://example.com/room/7", read.getData());
	}

	@Test
	public void anIntentWithoutATagGivesNoTag() {
		// An intent without EXTRA_TAG yields null rather than an empty tag.
		assertNull(NFCAPI.getAPI().handleTag(new Intent(Intent.ACTION_MAIN)));
	}
}
