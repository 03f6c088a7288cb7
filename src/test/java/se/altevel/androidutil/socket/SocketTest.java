package se.altevel.androidutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {

	/** Records what one side of a connection hears, and counts down on each line. */
	static class Recorder implements DataListener {
		final List<String> lines = new CopyOnWriteArrayList<>();
		final List<SocketServer.ConnectedClient> connected = new CopyOnWriteArrayList<>();
		int connects;
		volatile CountDownLatch received = new CountDownLatch(1);
		final CountDownLatch disconnected = new CountDownLatch(1);

		public void onDataReceived(SocketClient client, SocketServer.ConnectedClient connectedClient, String data) {
			lines.add(data);
			received.countDown();
		}

		public void onConnected(SocketClient client, SocketServer.ConnectedClient connectedClient) {
			connects++;
			if (connectedClient != null) {
				connected.add(connectedClient);
				try {
					connectedClient.sendData("welcome");
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		}

		public void onDisconnected(SocketClient client, SocketServer.ConnectedClient connectedClient, Exception exception) {
			disconnected.countDown();
		}

		void await() throws InterruptedException {
			assertTrue(received.await(5, TimeUnit.SECONDS));
			received = new CountDownLatch(1);
		}
	}

	@Test(timeout = 15000)
	public void clientAndServerExchangeLinesAnswerPingsAndStop() throws Exception {
		Recorder serverSide = new Recorder();
		Recorder clientSide = new Recorder();
		SocketServer server = new SocketServer(serverSide, 0);
		SocketClient client = new SocketClient(clientSide, InetAddress.getLoopbackAddress(), server.getPort());
		client.start();

		clientSide.await();
		assertEquals(1, clientSide.connects);
		assertEquals(1, server.getClientsCount());

		SocketServer.ConnectedClient connection = server.getClients().get(0);
		connection.sendPing2();
		connection.sendData("after ping");
		clientSide.await();
		client.sendData("hello");
		serverSide.await();
		assertEquals(List.of("welcome", "after ping"), clientSide.lines);
		assertEquals(List.of("hello"), serverSide.lines);

		server.stop();
		assertTrue(clientSide.disconnected.await(5, TimeUnit.SECONDS));
		assertEquals(0, server.getClientsCount());
	}
}
