package se.altevel.androidutil.p2p;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import se.altevel.androidutil.socket.DataListener;
import se.altevel.androidutil.socket.SocketClient;
import se.altevel.androidutil.socket.SocketServer;

/**
 * Network service discovery for API 16 and later. One instance serves both the advertising side
 * and the discovering side, chosen by isServer.
 */
@TargetApi(16)
public class P2PServiceManagerV16 implements P2PServiceManagerInterface {
	final static String logTag = P2PServiceManagerV16.class.getName();
	
	NsdManager nsdManager;
	private Timer timer;
	private NsdManager.DiscoveryListener discoveryListener;
	
	private NsdManager.RegistrationListener registrationListener;
	final P2PServiceListener listener;
	/**
	 * Starting name only. onServiceRegistered replaces it with the name actually registered, and
	 * discovery compares peers against it.
	 */
	String serviceName = "HubService";
	
	final boolean isServer;
	SocketServer socketServer;
	
	HashMap<String, NsdServiceInfo> resolvedServices;
	
	private Context context;
	
	/**
	 * Only one resolve runs at a time. Services found meanwhile wait in pendingServices and are
	 * resolved one by one from the resolve callbacks.
	 */
	boolean resolving;
	List<NsdServiceInfo> pendingServices;
	
	NsdManager.ResolveListener resolveListener;
	P2PDevice localDevice;
	/**
	 * Zero means discovery runs without a limit. The value is handed to the listener on discovery
	 * start, stop and timeout.
	 */
	long timeout;
	
	public P2PServiceManagerV16(Context context, boolean isServer, final P2PServiceListener listener) {
		this.context = context;

		this.isServer = isServer;
		this.listener = listener;
		
		resolvedServices = new HashMap<String, NsdServiceInfo>();
		
		nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
		pendingServices = new ArrayList<NsdServiceInfo>();
		
		discoveryListener = new P2PServiceManagerV16$1(this, listener);
		
		resolveListener = new P2PServiceManagerV16$2(this, listener);

		registrationListener = new P2PServiceManagerV16$3(this, listener);
	}
	
	@Override
	public boolean supportsP2P() {
		return true;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void registerService(DataListener dataListener, int servicePort) {
		// A second call while a server exists does nothing, so the first port and data listener
		// stay in effect.
		if(socketServer == null) {
			socketServer = new SocketServer(dataListener, servicePort);
	
			NsdServiceInfo serviceInfo = new NsdServiceInfo();
			
			// Advertises the port the server reports, which need not be servicePort.
			serviceInfo.setPort(socketServer.getPort());
			serviceInfo.setServiceName(serviceName);
			serviceInfo.setServiceType("_sensation._tcp.local.");
			
			nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
			
			setWifiSleepPolicy();
		}
	}

	private void setWifiSleepPolicy() {
		// Any failure here is logged and swallowed, so it never makes registerService throw.
		try {
			ContentResolver contentResolver = context.getContentResolver();
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) { // JellyBean
				 Settings.System.putInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				 Settings.System.putInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
			}
		} catch (Exception e) {
			Log.e(logTag, "Error", e);
		}
	}

	@Override
	public void unregisterService() {
		if(socketServer != null) {
			// Clearing the field lets a later registerService build a new server and register
			// again.
			socketServer.stop();
			socketServer = null;
			nsdManager.unregisterService(registrationListener);
		}
	}
	
	@Override
	public void discoverServices() {
		// Zero marks an untimed discovery for the listener callbacks.
		timeout = 0;
		nsdManager.discoverServices("_sensation._tcp.local.", NsdManager.PROTOCOL_DNS_SD,
				discoveryListener);
	}
	
	@Override
	public void discoverServices(long timeout) {
		this.timeout = timeout;
		nsdManager.discoverServices("_sensation._tcp.local.", NsdManager.PROTOCOL_DNS_SD,
				discoveryListener);
		
		if(timer == null) {
			// One timer is reused across calls, and each call adds its own one-shot notice after
			// timeout ms. Discovery is not stopped by it.
			timer = new Timer();
		}
		timer.schedule(new P2PServiceManagerV16$4(this, timeout), timeout);
	}
	
	@Override
	public void stopDiscovery() {
		try {
			// NsdManager throws IllegalArgumentException for a listener with no active discovery.
			// Ignoring it makes a repeated stop harmless.
			nsdManager.stopServiceDiscovery(discoveryListener);
		} catch (IllegalArgumentException e) {
		}
	}
	
	
	@Override
	public List<P2PDevice> getServices() {
		// Always empty; found services reach the caller only through the listener.
		return new ArrayList<P2PDevice>();
	}
	
	@Override
	public void tearDown() {
		// Stops the server and withdraws its registration, if there is one, and ends the timer of
		// timed discovery.
		unregisterService();
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}	
	
	@Override
	public SocketClient startClient(DataListener dataListener, InetAddress targetHost, int port) throws IOException {
		SocketClient client = new SocketClient(dataListener, targetHost, port);
		client.start();
		return client;
	}
	
	@Override
	public void stopClient(SocketClient client) {
		if(client != null) {
			client.stop();
		}
	}
	
	@Override
	public void sendDataToServer(SocketClient client, String json) throws IOException {
		if(client != null) {
			client.sendData(json);
		}
	}
	
	@Override
	public int getConnectedClientsCount() {
		if(socketServer != null) {
			return socketServer.getClientsCount();
		}
		return 0;
	}
	
	@Override
	public List<SocketServer.ConnectedClient> getConnectedClients() {
		if(socketServer != null) {
			return socketServer.getClients();
		}
		return new ArrayList<SocketServer.ConnectedClient>();
	}
}
