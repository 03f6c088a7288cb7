/*
 * Runs the peer-to-peer service managers on Robolectric over a faked Wi-Fi connection on loopback.
 * One manager advertises a socket server, and another discovers it, connects and sends data.
 * Tearing down must stop servers, timers and listening threads. Callbacks from both sides land in
 * blocking queues, and counting threads by name prefix shows whether background threads were
 * released. The NSD-based and JmDNS-based variants are also driven directly through their listener
 * classes.
 */
package se.altevel.androidutil.p2p;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.altevel.androidutil.socket.DataListener;
import se.altevel.androidutil.socket.SocketClient;
import se.altevel.androidutil.socket.SocketServer;

@RunWith(RobolectricTestRunner.class)
public class P2PServiceManagerTest {

	/** Queues the callbacks that matter here. */
	static class Events extends LinkedBlockingQueue<Object> implements P2PServiceListener, DataListener {
		public void onDiscoveryStarted(long timeout) { }
		public void onDiscoveryStopped(long timeout) { }
		public void onServiceRegistered(P2PDevice registeredService) { add(registeredService); }
		public void onService(P2PDevice device) { add(device); }
		public void onServiceLost(P2PDevice device) { }
		public void onNotifyDiscoveryTimeout(long timeout) { add("timeout"); }
		public void onStartupFailed(String msg) { add(msg); }
		public void onDataReceived(SocketClient socketClient, SocketServer.ConnectedClient connectedClient, String data) { add(data); }
		public void onConnected(SocketClient socketClient, SocketServer.ConnectedClient connectedClient) { }
		public void onDisconnected(SocketClient socketClient, SocketServer.ConnectedClient connectedClient, Exception exception) { add("disconnected"); }

		/**
		 * Waits up to 15 seconds and fails with "no callback" instead of returning null.
		 */
		Object next() throws InterruptedException {
			return Objects.requireNonNull(poll(15, TimeUnit.SECONDS), "no callback");
		}
	}

	/** Wi-Fi connected, with this machine's loopback address as the device's. */
	static Application connectWifi() {
		Application app = RuntimeEnvironment.getApplication();
		// Reports Wi-Fi as the connected network so the managers do not fail at startup, as the
		// managers do in the test without it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1, lowest byte first
		dhcp.netmask = 0x000000FF; // 255.0.0.0, so the broadcast goes to 127.255.255.255
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The loopback address is set on the WifiInfo through reflection.
		ReflectionHelpers.callInstanceMethod(info, "setInetAddress", ClassParameter.from(InetAddress.class, InetAddress.getLoopbackAddress()));
		shadowOf(wifi).setConnectionInfo(info);
		return app;
	}

	/**
	 * Counts live threads whose name starts with the prefix, across the whole JVM.
	 */
	static long threads(String name) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith(name)).count();
	}

	/**
	 * Polls every 100 ms for up to 100 tries, about 10 seconds, then asserts the count so that a
	 * mismatch still fails.
	 */
	static void awaitThreads(String name, long count) throws InterruptedException {
		for (int i = 0; i < 100 && threads(name) != count; i++) Thread.sleep(100);
		assertEquals(count, threads(name));
	}

	@Test(timeout = 30000)
	public void aServiceIsAdvertisedDiscoveredConnectedAndStoppedOverTheLocalNetwork() throws Exception {
		Application app = connectWifi();

		Events client = new Events(), server = new Events();
		// The boolean is false for the manager that discovers and true for the one that hosts.
		P2PServiceManager discovering = new P2PServiceManager(app, false);
		discovering.addListener(client);
		P2PServiceManager hosting = new P2PServiceManager(app, true);
		hosting.addListener(server);
		assertTrue(hosting.supportsP2P());

		// Registers with 0 and expects the registered device to carry a real port.
		hosting.registerService(server, 0);
		P2PDevice registered = (P2PDevice) server.next();
		assertNotEquals(0, registered.getPort());
		P2PDevice found;
		do {
			found = (P2PDevice) client.next(); // another run on this machine may advertise too
		} while (found.getPort() != registered.getPort());
		assertEquals(InetAddress.getLoopbackAddress(), found.getAddress());
		assertTrue(discovering.getServices().contains(found));

		// Connects to the discovered address and port, after which the server side must receive
		// the data and count one client.
		SocketClient connection = discovering.startClient(client, found.getAddress(), found.getPort());
		discovering.sendDataToServer(connection, "hello");
		assertEquals("hello", server.next());
		assertEquals(1, hosting.getConnectedClientsCount());

		hosting.unregisterService();
		// Unregistering closes the server side, which the client sees as a disconnect.
		assertEquals("disconnected", client.next());
		discovering.tearDown();
		hosting.tearDown();
	}

	@Test
	public void aStartupFailureReachesAListenerAddedAfterIt() {
		P2PServiceManager manager = new P2PServiceManager(RuntimeEnvironment.getApplication(), true); // Wi-Fi not connected
		Events events = new Events();
		manager.addListener(events);
		// poll does not wait, so the failure must already be queued when addListener returns.
		assertEquals("No Wifi-network available", events.poll());
	}

	@Test(timeout = 30000)
	public void nsdFailuresAreSurvivedAndTearDownReleasesTheServerAndTimer() throws Exception {
		Events events = new Events();
		// The listener is also passed to the constructor here.
		P2PServiceManagerV16 manager = new P2PServiceManagerV16(RuntimeEnvironment.getApplication(), true, events);
		manager.tearDown(); // nothing registered
		// A failed discovery start is fed in directly and must not throw.
		new P2PServiceManagerV16.ServiceDiscoveryListener(manager, events).onStartDiscoveryFailed("_sensation._tcp.local.", NsdManager.FAILURE_INTERNAL_ERROR);

		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName("HubService (2)");
		found.setServiceType("_sensation._tcp."); // as the platform reports it, without "local."
		new P2PServiceManagerV16.ServiceDiscoveryListener(manager, events).onServiceFound(found);
		// Finding a service sets resolving.
		assertTrue(manager.resolving);

		manager.registerService(events, 0);
		// A failed registration is reported to the listener and leaves no socket server.
		new P2PServiceManagerV16.ServiceRegistrationListener(manager, events).onRegistrationFailed(new NsdServiceInfo(), NsdManager.FAILURE_INTERNAL_ERROR);
		assertTrue(events.contains("Service registration failed: " + NsdManager.FAILURE_INTERNAL_ERROR));
		assertNull(manager.socketServer);

		events.clear();
		// A fresh manager is needed because the registration of the one above has failed.
		manager = new P2PServiceManagerV16(RuntimeEnvironment.getApplication(), true, events);
		manager.registerService(events, 0);
		SocketServer server = manager.socketServer;
		manager.discoverServices(300);
		// tearDown while discovery is running must stop the server and clear the field.
		manager.tearDown();
		assertNull(manager.socketServer);
		assertThrows(NullPointerException.class, server::getPort); // stopped
		// Sleeps 600 ms, and no timeout may be reported, so tearDown must have cancelled the
		// discovery timer.
		Thread.sleep(600);
		assertFalse(events.contains("timeout"));
	}

	@Test(timeout = 30000)
	public void aDiscovererRestartedAtOnceListensOnOneThread() throws Exception {
		String name = "BroadcastDiscoverer-Listening-Thread";
		// Threads from earlier tests must be gone first, or the counts below would include them.
		awaitThreads(name, 0);
		BroadcastDiscoverer discoverer = new BroadcastDiscoverer(RuntimeEnvironment.getApplication(), "key");
		discoverer.startDiscovering();
		discoverer.cancelDiscovering();
		// Restarting right after cancelling must not leave the old listening thread alive next to
		// the new one.
		discoverer.startDiscovering();
		Thread.sleep(500);
		assertEquals(1, threads(name));
		discoverer.cancelDiscovering();
		awaitThreads(name, 0);
	}

	@Test(timeout = 60000)
	public void jmdnsRegistersOnceUnderItsFinalNameAndTearsDownItsServer() throws Exception {
		Application app = connectWifi();
		// Counted against a baseline rather than zero.
		String name = "SocketListener(";
		long before = threads(name);
		Events events = new Events(), secondEvents = new Events();
		P2PServiceManagerJMDNSV16 first = new P2PServiceManagerJMDNSV16(app, true, events);
		first.registerService(events, 0); // before the constructor's setup has finished
		P2PDevice one = (P2PDevice) events.next();
		// Registration started exactly one listener thread.
		assertEquals(before + 1, threads(name));

		// A second host on the same machine registers while the first is still advertised.
		P2PServiceManagerJMDNSV16 second = new P2PServiceManagerJMDNSV16(app, true, secondEvents);
		second.registerService(secondEvents, 0);
		P2PDevice two = (P2PDevice) secondEvents.next();
		assertNotEquals(one.getServiceName(), two.getServiceName()); // renamed on the conflict
		assertEquals(second.serviceName, two.getServiceName()); // its registration, not itself discovered

		SocketServer server = first.socketServer;
		first.tearDown();
		second.tearDown();
		assertThrows(NullPointerException.class, server::getPort); // stopped
		// After both tearDowns the listener threads return to the baseline.
		awaitThreads(name, before);
	}
}
