/*
 * Tests the HTTP layer against an in-process HttpServer on loopback. It covers ServerProtocol's
 * raw GET and POST, then AbstractServerCommunication's typed calls, which parse JSON into
 * annotated classes and report errors to a listener. Requests that fail to send are stored as
 * CachedRequest rows, and a later Communication built on the same database and WorkerManager sends
 * them again. The server logs every request into requests and answers from the replies map.
 */
package se.altevel.androidutil.communication;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.altevel.androidutil.parser.json.JSONAnnotation;
import se.altevel.androidutil.persistance.AbstractDBManager;
import se.altevel.androidutil.persistance.DBCache;
import se.altevel.androidutil.work.WorkerManager;

@RunWith(RobolectricTestRunner.class)
public class AbstractServerCommunicationTest {

	public static class Player {
		@JSONAnnotation("name") String name;
	}

	/**
	 * Counts how often a 401 is handed here and returns false, and the test then still expects the
	 * 401 on the listener.
	 */
	static class Communication extends AbstractServerCommunication {
		int unauthorized;

		Communication(WorkerManager workerManager, AbstractDBManager db) {
			super(RuntimeEnvironment.getApplication(), "en", workerManager, "network", db);
		}

		@Override
		protected boolean handleUnAuthorizedResponse(NetworkWorker worker, OnErrorListener listener) {
			unauthorized++;
			return false;
		}
	}

	/**
	 * Collects callbacks in arrival order. A null result becomes "no data", and an error becomes
	 * the error followed by the message, such as "ERROR_404 not here".
	 */
	static class Results<T> extends LinkedBlockingQueue<Object> implements AbstractServerCommunication.OnDataListener<T> {
		public void onData(T result, boolean fromCache) { add(result == null ? "no data" : result); }

		public void onError(String message, Error error) { add(error + " " + message); }

		/**
		 * Waits up to 10 seconds and fails with "no callback" instead of returning null.
		 */
		Object next() throws InterruptedException {
			return Objects.requireNonNull(poll(10, TimeUnit.SECONDS), "no callback");
		}
	}

	/**
	 * Each entry is the method, path, X-Token header and body joined by spaces, and a missing
	 * header shows as null.
	 */
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	private final Map<String, String> replies = new HashMap<>();
	private HttpServer server;
	private String base;

	/** Answers each path with the "code body" set for it, else an empty 200, and logs each request. */
	private void startServer(int port) throws Exception {
		// Port 0 lets the system pick a free port, while a fixed port is used when replaying to a
		// known address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Token")
					+ " " + new String(exchange.getRequestBody().readAllBytes()));
			// Splits on the first space only: "404 not here" gives code 404 and body "not here",
			// and the default "200 " gives an empty body.
			String[] reply = replies.getOrDefault(path, "200 ").split(" ", 2);
			// A length of -1 tells HttpServer there is no body. The length counts chars, which
			// matches the bytes for the ASCII replies used here.
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), reply[1].isEmpty() ? -1 : reply[1].length());
			exchange.getResponseBody().write(reply[1].getBytes());
			exchange.close();
		});
		server.start();
		// Built from the bound port, so it also works when 0 was asked for.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	@Test
	public void serverProtocolGivesAResponseForEveryCode() throws Exception {
		startServer(0);
		replies.put("/ok", "200 hello");
		replies.put("/500", "500 boom");
		assertEquals("hello", ServerProtocol.sendGet(base + "/ok").getInputAsString("utf-8"));
		// The body of an error status can still be read.
		assertEquals("boom", ServerProtocol.sendGet(base + "/500").getInputAsString("utf-8"));
		for (int code : new int[] { 404, 202, 302 }) {
			replies.put("/" + code, code + " ");
			HttpResponseObject response = ServerProtocol.sendGet(base + "/" + code);
			assertEquals(code, response.getResponseCode());
			// Codes with an empty reply body read back as an empty string, not as an error.
			assertEquals("", response.getInputAsString("utf-8"));
		}
		assertEquals(200, ServerProtocol.sendPost(base + "/post", ServerProtocol.MIME_PLAIN_TEXT, null).getResponseCode());
		// A null POST body arrives as an empty body, and no X-Token header was sent.
		assertTrue(requests.contains("POST /post null "));
	}

	@Test
	public void anHttpsCallLeavesTheAppsDefaultTrustSettingsAlone() throws Exception {
		int closedPort;
		// Binds and closes a socket to get a port that nothing listens on, so the HTTPS attempt
		// fails with IOException.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		assertThrows(IOException.class, () -> ServerProtocol.sendGet("https://127.0.0.1:" + closedPort + "/"));
		// The failed call must not have replaced the JVM-wide HTTPS defaults.
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}

	@Test(timeout = 30000)
	public void restCallsParseJsonReportErrorsAndDelete() throws Exception {
		startServer(0);
		replies.put("/player", "200 {\"name\":\"Bo\"}");
		replies.put("/gone", "404 not here");
		replies.put("/secret", "401 who");
		Communication communication = new Communication(new WorkerManager(), new DB());

		Results<Player> player = new Results<>();
		communication.getData("player", Player.class, base + "/player", player);
		assertEquals("Bo", ((Player) player.next()).name);
		communication.getData("gone", Player.class, base + "/gone", player);
		// Error statuses reach the listener as an error, with the response body as its message.
		assertEquals("ERROR_404 not here", player.next());
		communication.getData("secret", Player.class, base + "/secret", player);
		assertEquals("ERROR_401 who", player.next());
		assertEquals(1, communication.unauthorized);

		Results<Void> deleted = new Results<>();
		communication.deleteData("delete", ServerProtocol.MIME_PLAIN_TEXT, base + "/player/1", true, deleted);
		// DELETE has no result, so the listener is called with null.
		assertEquals("no data", deleted.next());
		assertTrue(requests.contains("DELETE /player/1 null "));
	}

	@Test(timeout = 30000)
	public void requestsThatCouldNotBeSentAreReplayedByTheNextInstance() throws Exception {
		int port;
		// The port is free once the socket closes, so the first calls below find no server.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port;
		DB db = new DB();
		WorkerManager workerManager = new WorkerManager();
		Communication offline = new Communication(workerManager, db);
		Results<Void> post = new Results<>(), delete = new Results<>();
		offline.postData("post", void.class, ServerProtocol.MIME_PLAIN_TEXT, url + "/note", true, null, null,
				new HashMap<>(Map.of("X-Token", "t1")), "hello", post);
		offline.deleteData("delete", ServerProtocol.MIME_PLAIN_TEXT, url + "/note/1", true, delete);
		// Both calls report a NETWORK error to their listeners while their requests stay cached.
		assertTrue(post.next().toString().startsWith("NETWORK"));
		assertTrue(delete.next().toString().startsWith("NETWORK"));
		assertEquals(2, db.getDataAsList(CachedRequest.class, (DBCache.Query) null).size()); // one each, whatever the tries

		// Opens the server on the same port, and a new Communication that shares the database and
		// WorkerManager resends the cached requests.
		startServer(port);
		new Communication(workerManager, db);
		// The two replays may arrive in either order.
		for (int i = 0; i < 2; i++) {
			String request = requests.poll(10, TimeUnit.SECONDS);
			assertTrue(request, "POST /note t1 hello".equals(request) || "DELETE /note/1 null ".equals(request));
		}
		// Waits until the workers are done so the cached rows have been removed.
		while (workerManager.hasWork()) {
			Thread.sleep(20);
		}
		assertTrue(db.getDataAsList(CachedRequest.class, (DBCache.Query) null).isEmpty());
		assertEquals(null, requests.poll(1, TimeUnit.SECONDS)); // each replayed once
	}

	/**
	 * A test database named requests.db, version 1, which holds the cached requests.
	 */
	static class DB extends AbstractDBManager {
		DB() {
			super(RuntimeEnvironment.getApplication(), "requests.db", 1);
		}
	}
}
