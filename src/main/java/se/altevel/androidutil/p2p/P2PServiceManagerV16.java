/*
 * Advertises a TCP socket server over DNS-SD through the platform NsdManager, finds peers offering
 * the same service type, and reports registration, found, lost, stopped and timeout events to a
 * P2PServiceListener. The three nested listener classes each keep a reference back to the manager
 * and read or write its package fields: resolving, pendingServices, resolvedServices, serviceName
 * and socketServer. Resolution therefore runs one request at a time. The discovery listener either
 * starts a resolve or queues the service, and the resolve listener starts the next queued service
 * after each result. discoverServices(long) also schedules a timer task, but that task only
 * notifies the listener.
 */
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
import java.util.TimerTask;

import se.altevel.androidutil.socket.DataListener;
import se.altevel.androidutil.socket.SocketClient;
import se.altevel.androidutil.socket.SocketServer;
import se.altevel.androidutil.util.FileUtil;

@TargetApi(16)
public class P2PServiceManagerV16 implements P2PServiceManagerInterface {
	final static String logTag = P2PServiceManagerV16.class.getName();
	
	NsdManager nsdManager;
	private Timer timer;
	private NsdManager.DiscoveryListener discoveryListener;
	
	private NsdManager.RegistrationListener registrationListener;
	final P2PServiceListener listener;
	/**
	 * This is the name asked for at registration. onServiceRegistered replaces it with the name
	 * the platform actually registered, and discovery matches any found name that contains it.
	 */
	String serviceName = "HubService";
	
	final boolean isServer;
	SocketServer socketServer;
	
	HashMap<String, NsdServiceInfo> resolvedServices;
	
	private Context context;
	
	/**
	 * This is true while a resolveService call is in flight. The same resolveListener is reused
	 * for every resolve, so only one request runs at a time, and other found services wait in
	 * pendingServices in arrival order.
	 */
	boolean resolving;
	List<NsdServiceInfo> pendingServices;
	
	NsdManager.ResolveListener resolveListener;
	P2PDevice localDevice;
	/**
	 * A value of 0 marks discovery started without a timeout. It is passed unchanged to the
	 * listener's started, stopped and timeout callbacks.
	 */
	long timeout;
	
	public P2PServiceManagerV16(Context context, boolean isServer, final P2PServiceListener listener) {
		this.context = context;

		this.isServer = isServer;
		this.listener = listener;
		
		resolvedServices = new HashMap<String, NsdServiceInfo>();
		
		nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
		pendingServices = new ArrayList<NsdServiceInfo>();
		
		discoveryListener = new ServiceDiscoveryListener(this, listener);
		
		resolveListener = new ServiceResolveListener(this, listener);

		registrationListener = new ServiceRegistrationListener(this, listener);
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
		// Only one server exists at a time. A second call while one is running does nothing, and
		// its dataListener and port are ignored.
		if(socketServer == null) {
			socketServer = new SocketServer(dataListener, servicePort);
	
			NsdServiceInfo serviceInfo = new NsdServiceInfo();
			
			// The advertised port is the one the server reports, since that is what peers connect
			// to.
			serviceInfo.setPort(socketServer.getPort());
			serviceInfo.setServiceName(serviceName);
			serviceInfo.setServiceType("_sensation._tcp.local.");
			
			nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
			
			setWifiSleepPolicy();
		}
	}

	private void setWifiSleepPolicy() {
		try {
			ContentResolver contentResolver = context.getContentResolver();
			// On SDK 16 and below the constant comes from Settings.System, and above that from
			// Settings.Global. Either way the value is written through Settings.System. Any
			// exception, such as a SecurityException when the app may not write system settings,
			// is logged so that registration still goes ahead.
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
		// Without a server this does nothing, so unregisterService and tearDown can be called
		// repeatedly.
		if(socketServer != null) {
			socketServer.stop();
			socketServer = null;
			nsdManager.unregisterService(registrationListener);
		}
	}
	
	@Override
	public void discoverServices() {
		// Setting this to 0 tells the listener callbacks that this discovery has no timeout.
		timeout = 0;
		nsdManager.discoverServices("_sensation._tcp.local.", NsdManager.PROTOCOL_DNS_SD,
				discoveryListener);
	}
	
	@Override
	public void discoverServices(long timeout) {
		this.timeout = timeout;
		nsdManager.discoverServices("_sensation._tcp.local.", NsdManager.PROTOCOL_DNS_SD,
				discoveryListener);
		
		// One Timer is reused across timed discoveries. Each call adds a one-shot task that fires
		// after timeout ms, and earlier tasks stay scheduled. The task does not stop discovery.
		if(timer == null) {
			timer = new Timer();
		}
		timer.schedule(new DiscoveryTimeoutTask(this, timeout), timeout);
	}
	
	@Override
	public void stopDiscovery() {
		try {
			// The platform throws IllegalArgumentException when this listener is not registered
			// for discovery, for example when discovery was never started. Swallowing it lets
			// stopDiscovery be called at any time.
			nsdManager.stopServiceDiscovery(discoveryListener);
		} catch (IllegalArgumentException e) {
		}
	}
	
	
	@Override
	public List<P2PDevice> getServices() {
		// This always returns an empty list. Found peers reach the caller only through
		// listener.onService.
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
		// The client is started before it is returned, and any IOException goes to the caller.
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
		// A null client makes the send a silent no-op.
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

	static class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
		ServiceDiscoveryListener(P2PServiceManagerV16 manager, P2PServiceListener listener) {
			this.manager = manager;
			this.listener = listener;
		}

		@Override
		public void onDiscoveryStarted(String regType) {
			Log.d(P2PServiceManagerV16.logTag, "Service discovery started. RegType: " + regType);
		
			listener.onDiscoveryStarted(manager.timeout);
		}

		@Override
		public void onServiceFound(NsdServiceInfo service) {
			Log.d(P2PServiceManagerV16.logTag, "Service discovery success: " + service);
			// The platform may report the type without the "local." domain.
			if (!service.getServiceType().startsWith("_sensation._tcp.")) {
				Log.d(P2PServiceManagerV16.logTag, "Unknown Service Type: " + service.getServiceType());
			} else if (manager.isServer && service.getServiceName().equals(manager.serviceName)) {
				Log.d(P2PServiceManagerV16.logTag, "Same machine: " + manager.serviceName);
			} else if (service.getServiceName().contains(manager.serviceName)) {
				if(!manager.resolving) {
					manager.resolving = true;
					manager.nsdManager.resolveService(service, manager.resolveListener);
				} else {
					manager.pendingServices.add(service);
				}
			}
		}

		@Override
		public void onServiceLost(NsdServiceInfo service) {
			Log.e(P2PServiceManagerV16.logTag, "serviceInfo lost: " + service);
			// The lost device is reported by name only, with a null host and port 0.
			manager.resolvedServices.remove(service.getServiceName());
		
			P2PDevice device = new P2PDevice(service.getServiceName(), null, 0);
			listener.onServiceLost(device);
		}

		@Override
		public void onDiscoveryStopped(String serviceType) {
			Log.i(P2PServiceManagerV16.logTag, "Discovery stopped: " + serviceType);
		
			listener.onDiscoveryStopped(manager.timeout);
		}

		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode) {
			Log.e(P2PServiceManagerV16.logTag, "Discovery failed: Error code: " + errorCode);
			// The platform has already dropped this listener; stopDiscovery ignores the exception that
			// stopping it again throws.
			manager.stopDiscovery();
		}

		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode) {
			Log.e(P2PServiceManagerV16.logTag, "Discovery failed: Error code: " + errorCode);
		}

		final P2PServiceManagerV16 manager;
		final P2PServiceListener listener;
	}

	static class ServiceResolveListener implements NsdManager.ResolveListener {
		ServiceResolveListener(final P2PServiceManagerV16 manager, final P2PServiceListener listener) {
			this.manager = manager;
			this.listener = listener;
		}

		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
			Log.e(P2PServiceManagerV16.logTag, "Resolve for service[" + serviceInfo + "] failed: " + errorCode);
			// The flag is cleared before the queue is checked. The failed service is dropped, not
			// retried, and the next queued one starts.
			manager.resolving = false;
		
			if(FileUtil.hasData(manager.pendingServices)) {
				manager.resolving = true;
				final NsdServiceInfo info = manager.pendingServices.remove(0);
				manager.nsdManager.resolveService(info, manager.resolveListener);
			}
		}
	
		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			Log.e(P2PServiceManagerV16.logTag, "Resolve for service[" + serviceInfo + "] succeeded");

			// This applies the same self-check as onServiceFound, now using the resolved name.
			if (manager.isServer && serviceInfo.getServiceName().equals(manager.serviceName)) {
				Log.d(P2PServiceManagerV16.logTag, "Same IP.");
			} else {
				P2PDevice device = new P2PDevice(serviceInfo.getServiceName(), serviceInfo.getHost(), serviceInfo.getPort());
				// Entries are keyed by service name, so resolving the same name again overwrites
				// the earlier entry.
				manager.resolvedServices.put(serviceInfo.getServiceName(), serviceInfo);
				listener.onService(device);
			}
		
			// The queue drains first in, first out through remove(0). Suppose A, B and C are found
			// quickly. A resolves while B and C are queued. When A finishes, B starts, then C.
			// After C the queue is empty and resolving stays false.
			manager.resolving = false;
		
			if(FileUtil.hasData(manager.pendingServices)) {
				manager.resolving = true;
				final NsdServiceInfo info = manager.pendingServices.remove(0);
				manager.nsdManager.resolveService(info, manager.resolveListener);
			}
	
		}

		final P2PServiceManagerV16 manager;
		final P2PServiceListener listener;
	}

	static class ServiceRegistrationListener implements NsdManager.RegistrationListener {

		ServiceRegistrationListener(final P2PServiceManagerV16 manager, final P2PServiceListener listener) {
			this.manager = manager;
			this.listener = listener;
		}

		@Override
		public void onServiceRegistered(NsdServiceInfo serviceInfo) {
		
			// The platform may register under a different name than requested. Storing it keeps
			// the self-checks matching this device's actual name.
			manager.serviceName = serviceInfo.getServiceName();
			manager.localDevice = new P2PDevice(manager.serviceName, null, manager.socketServer.getPort());
		
			Log.d(P2PServiceManagerV16.logTag, "Service[" + serviceInfo + "] registered");
		
			listener.onServiceRegistered(manager.localDevice);
		}

		@Override
		public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
			// serviceName keeps its requested value. The server is stopped and cleared so that
			// registerService can try again, and the listener is told.
			Log.d(P2PServiceManagerV16.logTag, "Service[" + serviceInfo + "] failed to register: " + errorCode);
			if (manager.socketServer != null) {
				manager.socketServer.stop();
				manager.socketServer = null;
			}
			listener.onStartupFailed("Service registration failed: " + errorCode);
		}

		@Override
		public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
			Log.d(P2PServiceManagerV16.logTag, "Service[" + serviceInfo + "] unregistered");
		}

		@Override
		public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
			Log.d(P2PServiceManagerV16.logTag, "Service[" + serviceInfo + "] failed to unregister: " + errorCode);
		}
	
		final P2PServiceManagerV16 manager;
		final P2PServiceListener listener;
	}

	static class DiscoveryTimeoutTask extends TimerTask {
		DiscoveryTimeoutTask(P2PServiceManagerV16 manager, long timeout) {
			this.manager = manager;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			Log.d(P2PServiceManagerV16.logTag, "DiscoverServices was started with a timeout on " + timeout + "ms. This time has passed now");

			// The timeout reported is the manager's current value, which a later discoverServices
			// call may have changed. The task's own field is used only in the log line.
			manager.listener.onNotifyDiscoveryTimeout(manager.timeout);
		}
	
		final P2PServiceManagerV16 manager;
		final long timeout;
	}
}
