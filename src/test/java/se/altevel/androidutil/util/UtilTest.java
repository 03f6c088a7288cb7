/*
 * Tests the util helpers under Robolectric: AbstractSettings persistence and listeners, the
 * FileHandler, FileUtil and CacheUtil file cache on mounted and read-only external storage, file
 * downloads, and the Base64, hex and version-string converters. Settings shows the subclass
 * contract, where internalInit reads a field from the preferences and internalCommit writes it
 * back. The storage state is set through ShadowEnvironment before the file tests, because it
 * decides where the helpers put their files.
 */
package se.altevel.androidutil.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;

import java.io.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Application app = RuntimeEnvironment.getApplication();

	static class Settings extends AbstractSettings {
		String nickname;

		Settings(Context context) {
			// All Settings instances share the preferences named "test_settings", which is how the
			// reloaded instance sees committed values.
			super(context, "test_settings");
		}

		@Override
		protected void internalInit(Context context, SharedPreferences preferences) {
			nickname = preferences.getString("nickname", null);
		}

		@Override
		protected void internalCommit(SharedPreferences.Editor editor) {
			editor.putString("nickname", nickname);
		}
	}

	@Test
	public void settingsAreStoredOnCommitAndListenersHearTheChanges() {
		Settings settings = new Settings(app);
		List<Integer> flags = new ArrayList<>();
		// The test expects the listener to have been called twice, with 0 and then 1, by the time
		// commit returns.
		settings.addListener((changed, changedSettings) -> flags.add(changed));
		settings.addStartup();
		// After the first addStartup the count is 1, and the reloaded instance reads that same 1.
		assertTrue(settings.isFirstStartup());
		settings.nickname = "Bo";
		Location location = new Location("test");
		location.setLatitude(59.5);
		location.setLongitude(18.25);
		settings.setLocation(location);
		settings.commit();
		assertEquals(List.of(0, 1), flags);

		// A fresh instance only sees values that were written by commit.
		Settings reloaded = new Settings(app);
		assertEquals(1, reloaded.getStartUp());
		assertEquals("Bo", reloaded.nickname);
		assertEquals(18.25, reloaded.getLocation().getLongitude(), 0.001);
		// Portrait mode is never set here, so this checks its default.
		assertTrue(reloaded.isPortraitMode());
	}

	@Test
	public void filesAreCachedUnderTheirUrlUntilDeletedOrCleared() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = "http://example.com/data?id=7&size=2";
		byte[] data = "0123456789".getBytes();
		assertFalse(FileHandler.hasFile(app, url));
		FileHandler.saveFile(app, url, data);
		assertTrue(FileHandler.hasFile(app, url));
		assertArrayEquals(data, FileHandler.loadFile(app, url));
		// Cached files are listed under the name convertUrlToFilename derives from the URL.
		assertTrue(FileUtil.listFiles(app).contains(CacheUtil.convertUrlToFilename(url)));
		// The cache size counts bytes: the ten data bytes give 10, and 10 / 1024 rounds to "0.01
		// KB".
		assertEquals(10, CacheUtil.getCacheSize(app));
		assertEquals("0.01 KB", CacheUtil.getReadableCacheSize(app));
		// getParameter takes the value of a named query parameter, here id=7 from "?id=7&size=2".
		assertEquals("7", FileUtil.getParameter(url, "id"));

		FileHandler.deleteFile(app, url);
		assertNull(FileHandler.loadFile(app, url));
		FileUtil.writeDataToFile(app, "plain.txt", data);
		assertArrayEquals(data, FileUtil.readDataFromFile(app, "plain.txt"));
		CacheUtil.clearCache(app);
		// clearCache also removes files written with writeDataToFile, and afterwards the size is
		// 0.
		assertNull(FileUtil.readDataFromFile(app, "plain.txt"));
		assertEquals(0, CacheUtil.getCacheSize(app));
	}

	@Test
	public void onAReadOnlyCardFilesAreFoundWhereTheyWereSaved() {
		// On a read-only card, saves must still land somewhere writable, and loads, lists and
		// deletes must look in that same place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		String url = "http://example.com/read-only";
		byte[] data = "0123456789".getBytes();
		FileHandler.saveFile(app, url, data);
		assertTrue(FileHandler.hasFile(app, url));
		assertArrayEquals(data, FileHandler.loadFile(app, url));
		FileUtil.writeDataToFile(app, "plain.txt", data);
		assertArrayEquals(data, FileUtil.readDataFromFile(app, "plain.txt"));
		assertTrue(FileUtil.listFiles(app).contains("plain.txt"));
		FileHandler.deleteFile(app, url);
		assertFalse(FileHandler.hasFile(app, url));
	}

	@Test
	public void downloadsCloseTheirFileAndStreamsAreReadToTheEnd() throws Exception {
		File source = new File(app.getCacheDir(), "source.txt");
		File target = new File(app.getCacheDir(), "target.txt");
		FileUtil.save(source, "downloaded".getBytes());
		FileUtil.load(source.toURI().toString(), target);
		// The overload with a third argument is called with null; both calls write the same target
		// file.
		FileUtil.load(source.toURI().toString(), target, null);
		assertArrayEquals("downloaded".getBytes(), FileUtil.load(target));
		// On Linux, /proc/self/fd lists this process's open descriptors, so no entry may resolve
		// to target once load has closed it.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(target.getCanonicalPath(), fd.getCanonicalPath());
		}

		// A SequenceInputStream returns at most one chunk per read, so readData must keep reading
		// until the end to get all four bytes.
		InputStream chunks = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()), new ByteArrayInputStream("cd".getBytes()));
		assertArrayEquals("abcd".getBytes(), FileUtil.readData(chunks));
	}

	@Test
	public void base64HexAndVersionsConvertBothWays() {
		// Three input bytes make four characters, two bytes get one '=' pad and one byte gets two.
		assertEquals("TWFu", Base64Encoder.encode("Man"));
		assertEquals("TWE=", Base64Encoder.encode("Ma"));
		assertEquals("TQ==", Base64Encoder.encode("M"));
		byte[] bytes = new byte[100];
		new Random(1).nextBytes(bytes);
		String encoded = Base64Encoder.encode(bytes);
		// The encoder breaks its output with "\r\n" after 60 characters, and decode skips the
		// break.
		assertEquals("\r\n", encoded.substring(60, 62));
		assertArrayEquals(bytes, Base64Encoder.decode(encoded));
		assertArrayEquals("Ma".getBytes(), Base64Encoder.decode("TWE="));

		// Parsing accepts a "0x" prefix and either letter case; formatting writes uppercase with
		// "0x" unless the second argument is false.
		assertArrayEquals(new byte[] { 0x1F, 0x0A, (byte) 0xFF }, HexUtil.hexStringToBytes("0x1F0aFF"));
		assertEquals("0x1F0AFF", HexUtil.bytesToHexString(new byte[] { 0x1F, 0x0A, (byte) 0xFF }));
		assertEquals("0A", HexUtil.bytesToHexString(new byte[] { 0x0A }, false));
		assertEquals("0x80", HexUtil.byteToHexString((byte) 0x80));

		// 1.2.9 ranks above 1.10, so the second parts are not compared as whole integers (2
		// against 10 would give -1). "1.4" equals "1.4.0", so a missing trailing part counts as
		// zero.
		assertEquals(1, VersionUtil.compareVersions("1.2.9", "1.10"));
		assertEquals(-1, VersionUtil.compareVersions("2.0", "1.9.9"));
		assertEquals(0, VersionUtil.compareVersions("1.4", "1.4.0"));
	}
}
