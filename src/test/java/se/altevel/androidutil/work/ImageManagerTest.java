/*
 * Tests ImageManager's download, memory cache, disk cache and failure paths against a local
 * HttpServer. Before each test the server is started with an 8×6 red PNG at /red.png, non-image
 * text at /text.png and 404 for every other path. It logs each requested path, so tests count real
 * downloads. Results turns the listener callbacks, which arrive on worker threads, into a queue
 * that the test thread reads.
 */
package se.altevel.androidutil.work;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.altevel.androidutil.util.FileHandler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {

	static class Results extends LinkedBlockingQueue<Object> implements ImageManager.ImageListener {
		public void onImageDownloaded(String url, Bitmap bitmap) { add(bitmap); }

		public void onImageNotFound(String url, Exception exception) { add(exception); }

		Object next() throws InterruptedException {
			return Objects.requireNonNull(poll(10, TimeUnit.SECONDS), "no callback");
		}
	}

	/**
	 * Scales to 2×2, so a result can be told apart from the 8×6 original by its width; the tag is
	 * passed along with the modification.
	 */
	static final ImageManager.CosmeticModification THUMBNAIL = new ImageManager.CosmeticModification() {
		public Bitmap modify(Bitmap bitmap) { return Bitmap.createScaledBitmap(bitmap, 2, 2, false); }
		public String getTag() { return "#thumbnail"; }
	};

	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Results results = new Results();
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/red.png") ? png.toByteArray() : path.equals("/text.png") ? "not an image".getBytes() : new byte[0];
			// A length of -1 tells HttpServer there is no body; every path without content gets
			// 404.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test(timeout = 30000)
	public void imagesAreDownloadedOnceAndThenComeFromMemoryOrDisk() throws Exception {
		String url = base + "/red.png";
		WorkerManager workers = new WorkerManager();
		ImageManager images = new ImageManager(app, workers, 1, null);
		// The first request returns null and delivers the bitmap later through the listener.
		assertNull(images.getImage(url, results));
		Bitmap downloaded = (Bitmap) results.next();
		assertEquals(Color.RED, downloaded.getPixel(7, 5));
		// Once the image is in memory, getImage returns it at once and also calls the listener
		// with the same object.
		assertSame(downloaded, images.getImage(url, results));
		assertSame(downloaded, results.next());

		// A new manager has an empty memory cache, but it gets the thumbnail back at once. Since
		// requests still holds a single path, the modified image came from disk.
		Bitmap thumbnail = new ImageManager(app, workers, 1, null).getImage(url, THUMBNAIL, results);
		assertEquals(2, thumbnail.getWidth());
		assertEquals(Color.RED, thumbnail.getPixel(1, 1));
		assertEquals(List.of("/red.png"), requests);

		images.deleteImage(url);
		// After deleteImage the request returns null and downloads again, raising the count to 2.
		assertNull(new ImageManager(app, workers, 1, null).getImage(url, true, THUMBNAIL, results));
		assertEquals(2, ((Bitmap) results.next()).getWidth());
		assertEquals(2, requests.size());
	}

	@Test(timeout = 30000)
	public void aMissingImageIsNotRequestedAgainUntilItsTimeoutHasPassed() throws Exception {
		String url = base + "/missing.png";
		// With 300 here, a 404 blocks new requests for that URL: the second call gets
		// FileNotRequestedException without a server hit. After sleeping 400 ms the URL is fetched
		// again.
		ImageManager images = new ImageManager(app, new WorkerManager(), 1, 300, null);
		images.getImage(url, results);
		assertTrue(results.next() instanceof FileNotFoundException);
		long before = System.currentTimeMillis();
		images.getImage(url, results);
		assertTrue(((FileNotRequestedException) results.next()).getNextRequestTime() > before);
		assertEquals(1, requests.size());

		Thread.sleep(400);
		images.getImage(url, results);
		assertTrue(results.next() instanceof FileNotFoundException);
		assertEquals(2, requests.size());
	}

	@Test(timeout = 30000)
	public void anImageThatDoesNotDecodeIsReportedAndNotKept() throws Exception {
		// With -1 there is no such hold, so each call for a missing URL reaches the server, as the
		// request log at the end shows.
		ImageManager images = new ImageManager(app, new WorkerManager(), 1, -1, null);
		images.getImage(base + "/text.png", results);
		assertTrue(results.next() instanceof IOException);

		String url = base + "/missing.png";
		// Bytes saved under the URL that do not decode must not count as a cached image: both
		// calls go to the server and get 404. The second request shows the broken file was not
		// kept.
		FileHandler.saveFile(app, url, "truncated".getBytes());
		images.getImage(url, results);
		assertTrue(results.next() instanceof FileNotFoundException);
		images.getImage(url, results);
		assertTrue(results.next() instanceof FileNotFoundException);
		assertEquals(List.of("/text.png", "/missing.png", "/missing.png"), requests);
	}

	@Test(timeout = 30000)
	public void aRequestFromAListenerOfTheSameUrlStartsANewDownload() throws Exception {
		ImageManager images = new ImageManager(app, new WorkerManager(), 1, -1, null);
		// The listener asks for the same URL while the failed download is still reporting. Two
		// requests show that download no longer counts as in progress by then.
		images.getImage(base + "/missing.png", new ImageManager.ImageListener() {
			public void onImageDownloaded(String url, Bitmap bitmap) {}

			public void onImageNotFound(String url, Exception exception) { images.getImage(url, results); }
		});
		assertTrue(results.next() instanceof FileNotFoundException);
		assertEquals(2, requests.size());
	}
}
