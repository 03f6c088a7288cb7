package se.altevel.androidutil.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

	static class DB extends AbstractDBManager {
		DB() {
			super(RuntimeEnvironment.getApplication(), "requests.db", 1);
		}
	}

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

	/** Puts each result or error into one queue, so a test can wait for the callbacks in turn. */
	static class Results<T> implements AbstractServerCommunication.OnDataListener<T> {
		final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

		public void onData(T result, boolean fromCache) { queue.add(result == null ? "no data" : result); }

		public void onError(String tag, Error error) { queue.add(error + " " + tag); }

		Object next() throws InterruptedException {
			Object next = queue.poll(5, TimeUnit.SECONDS);
			assertTrue("no callback", next != null);
			return next;
		}
	}

	private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	private final Map<String, String> replies = new HashMap<>();
	private HttpServer server;
	private String base;

	/** Serves each path the reply "code body" set for it, or an empty 200, and logs every request. */
	private void startServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
			String[] reply = replies.getOrDefault(path, "200 ").split(" ", 2);
			byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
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
		replies.put("/404", "404 ");
		replies.put("/202", "202 ");
		replies.put("/302", "302 ");
		replies.put("/500", "500 boom");

		HttpResponseObject response = ServerProtocol.sendGet(base + "/ok");
		assertTrue(response.isResponseCodeOk());
		assertEquals("hello", response.getInputAsString("utf-8"));
		for (int code : new int[] { 404, 202, 302 }) {
			response = ServerProtocol.sendGet(base + "/" + code);
			assertEquals(code, response.getResponseCode());
			assertEquals("", response.getInputAsString("utf-8"));
		}
		assertEquals("boom", ServerProtocol.sendGet(base + "/500").getInputAsString("utf-8"));

		assertEquals(200, ServerProtocol.sendPost(base + "/post", ServerProtocol.MIME_PLAIN_TEXT, null).getResponseCode());
		assertEquals("POST /post null ", requests.stream().filter(r -> r.startsWith("POST")).findFirst().get());
	}

	@Test(timeout = 20000)
	public void restCallsParseJsonReportErrorsAndDelete() throws Exception {
		startServer(0);
		replies.put("/player", "200 {\"name\":\"Bo\"}");
		replies.put("/players", "200 [{\"name\":\"Al\"},{\"name\":\"Cy\"}]");
		replies.put("/gone", "404 not here");
		replies.put("/secret", "401 who");
		Communication communication = new Communication(new WorkerManager(), new DB());

		Results<Player> player = new Results<>();
		communication.getData("player", Player.class, base + "/player", player);
		assertEquals("Bo", ((Player) player.next()).name);
		communication.getData("gone", Player.class, base + "/gone", player);
		assertEquals("ERROR_404 not here", player.next());
		communication.getData("secret", Player.class, base + "/secret", player);
		assertEquals("ERROR_401 who", player.next());
		assertEquals(1, communication.unauthorized);

		BlockingQueue<List<Player>> lists = new LinkedBlockingQueue<>();
		communication.getData("players", Player.class, base + "/players", null, new AbstractServerCommunication.OnDataListListener<Player>() {
			public void onData(List<Player> result, boolean fromCache) { lists.add(result); }
			public void onError(String tag, Error error) { }
		});
		assertEquals("Cy", lists.poll(5, TimeUnit.SECONDS).get(1).name);

		Results<Void> deleted = new Results<>();
		communication.deleteData("delete", ServerProtocol.MIME_PLAIN_TEXT, base + "/player/1", true, deleted);
		assertEquals("no data", deleted.next());
		assertTrue(requests.contains("DELETE /player/1 null "));
	}

	@Test(timeout = 20000)
	public void requestsThatCouldNotBeSentAreReplayedByTheNextInstance() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port;
		DB db = new DB();
		WorkerManager workerManager = new WorkerManager();
		Communication offline = new Communication(workerManager, db);
		Results<Void> post = new Results<>(), delete = new Results<>();
		HashMap<String, String> headers = new HashMap<>(Map.of("X-Token", "t1"));
		offline.postData("post", void.class, ServerProtocol.MIME_PLAIN_TEXT, url + "/note", true, null, null, headers, "hello", post);
		offline.deleteData("delete", ServerProtocol.MIME_PLAIN_TEXT, url + "/note/1", true, delete);
		assertEquals("NETWORK", post.next().toString().split(" ")[0]);
		assertEquals("NETWORK", delete.next().toString().split(" ")[0]);
		assertEquals(6, db.getDataAsList(CachedRequest.class, (DBCache.Query) null).size());

		startServer(port);
		new Communication(workerManager, db);
		for (int i = 0; i < 6; i++) {
			String request = requests.poll(5, TimeUnit.SECONDS);
			assertTrue(request, "POST /note t1 hello".equals(request) || "DELETE /note/1 null ".equals(request));
		}
		while (workerManager.hasWork()) {
			Thread.sleep(20);
		}
		assertTrue(db.getDataAsList(CachedRequest.class, (DBCache.Query) null).isEmpty());
	}
}
