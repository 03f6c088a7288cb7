/*
 * Tests SocketServer and SocketClient over loopback TCP. A Side records what one end hears through
 * the DataListener callbacks and hands it to the test thread through its blocking queue. One test
 * runs a full exchange with pings and a server stop. The other drops the connection from a bare
 * ServerSocket and expects exactly one disconnect report.
 */
package se.altevel.androidutil.socket;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {

	/** Queues the lines one side hears; a server side greets each new client. */
	static class Side extends LinkedBlockingQueue<String> implements DataListener {
		/**
		 * Counts onConnected calls, which arrive on the socket's threads; the test reads it only
		 * after next() has returned the greeting.
		 */
		int connects;

		public void onDataReceived(SocketClient client, SocketServer.ConnectedClient connectedClient, String data) { add(data); }

		public void onConnected(SocketClient client, SocketServer.ConnectedClient connectedClient) {
			connects++;
			try {
				// Only the server end receives a non-null ConnectedClient, so only the server
				// greets, and the client's first line is "welcome".
				if (connectedClient != null) connectedClient.sendData("welcome");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		public void onDisconnected(SocketClient client, SocketServer.ConnectedClient connectedClient, Exception exception) { add("disconnected"); }

		String next() throws InterruptedException {
			// poll waits up to 10 seconds; on a timeout requireNonNull throws with "nothing heard"
			// rather than handing null to the assertions.
			return Objects.requireNonNull(poll(10, TimeUnit.SECONDS), "nothing heard");
		}
	}

	@Test(timeout = 30000)
	public void clientAndServerExchangeLinesAnswerPingsAndStop() throws Exception {
		Side serverSide = new Side(), clientSide = new Side();
		// Port 0 lets the system choose a free port, which getPort reports.
		SocketServer server = new SocketServer(serverSide, 0);
		SocketClient client = new SocketClient(clientSide, InetAddress.getLoopbackAddress(), server.getPort());
		client.start();
		assertEquals("welcome", clientSide.next());
		assertEquals(1, clientSide.connects);
		assertEquals(1, server.getClientsCount());

		SocketServer.ConnectedClient connection = server.getClients().get(0);
		// The ping must be answered without reaching onDataReceived, so the client's next line is
		// the data sent after it.
		connection.sendPing();
		connection.sendData("after ping");
		assertEquals("after ping", clientSide.next());
		client.sendData("hello");
		assertEquals("hello", serverSide.next());

		server.stop();
		// Stopping the server disconnects the client and empties the server's client list.
		assertEquals("disconnected", clientSide.next());
		assertEquals(0, server.getClientsCount());
	}

	@Test(timeout = 30000)
	public void aDroppedConnectionIsReportedOnce() throws Exception {
		try (ServerSocket listening = new ServerSocket(0)) {
			Side clientSide = new Side();
			new SocketClient(clientSide, InetAddress.getLoopbackAddress(), listening.getLocalPort()).start();
			Socket accepted = listening.accept();
			accepted.setSoLinger(true, 0); // closes with a reset, so the client's read fails
			accepted.close();
			assertEquals("disconnected", clientSide.next());
			// A second "disconnected" within a second would mean the failed read was reported
			// twice.
			assertNull(clientSide.poll(1, TimeUnit.SECONDS));
		}
	}
}
