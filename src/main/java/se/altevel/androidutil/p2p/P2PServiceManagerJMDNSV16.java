/*
 * Advertises this device and finds peers over Wi-Fi with multicast DNS through JmDNS, and passes
 * the data traffic to a SocketServer for the registered service and to SocketClient instances for
 * links to peers. Each public call that needs JmDNS goes through runWhenReady. That method builds
 * the JmDNS instance on a background thread, chained behind any earlier setup thread, and then
 * runs the call's callback. The service listener resolves added events one at a time: later events
 * wait in pendingEvents, and a timer frees the slot if a resolve never answers. Resolved peers go
 * into discoveredEvents and are reported to the P2PServiceListener. tearDown releases everything
 * and sets jmdns to null, so a later call sets it up again.
 */
package se.altevel.androidutil.p2p;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import se.altevel.androidutil.socket.DataListener;
import se.altevel.androidutil.socket.SocketClient;
import se.altevel.androidutil.socket.SocketServer;
import se.altevel.androidutil.util.FileUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class P2PServiceManagerJMDNSV16 implements P2PServiceManagerInterface {

	/**
	 * How long, in milliseconds, one outstanding resolve may run before scheduleResolveTimeout
	 * frees the slot for the next pending event.
	 */
	private static final long TIMEOUT_MILLIS = 30000;

	final static String TAG = P2PServiceManagerJMDNSV16.class.getName();

	JmDNS jmdns;
	
	ServiceListener serviceListener;
	ServiceInfo serviceInfo;
	
	SocketServer socketServer;

	P2PDevice localDevice;

	Context context;
    WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;
	
	String serviceName = "HubService";

	/**
	 * Resolved events keyed by service name. A second resolve of the same name replaces the entry,
	 * serviceRemoved drops it, and getServices reads it.
	 */
	HashMap<String, ServiceEvent> discoveredEvents;
	
	/**
	 * Added events that arrived while another resolve was outstanding. They are served first in,
	 * first out.
	 */
	List<ServiceEvent> pendingEvents;

	Timer timer;
	final boolean isServer;
	final P2PServiceListener listener;

	/**
	 * True while one requestServiceInfo is outstanding. It is read and written only in the
	 * listener's synchronized callbacks and in the timeout task's synchronized block.
	 */
	boolean resolving;

	/**
	 * The timeout given to the last discoverServices(long). The started, timeout and stopped
	 * callbacks receive it, and discoverServices() resets it to 0 after reporting it.
	 */
	long discoveryTimeout;

	/**
	 * The last setup thread started. A later one waits for it, so only one JmDNS is created.
	 */
	Thread setupThread;

	/**
	 * Counts resolve requests, so a resolve timeout acts only while its own request is the last.
	 */
	int resolveRequests;
	
	public P2PServiceManagerJMDNSV16(Context context, boolean isServer, final P2PServiceListener listener){
		this.context = context;
		this.isServer = isServer;
		this.listener = listener;

		discoveredEvents = new HashMap<String, ServiceEvent>();
		pendingEvents = new ArrayList<ServiceEvent>();
		
		if (android.os.Build.VERSION.SDK_INT > 9) {
			// Allows every operation under StrictMode for the thread that constructs this object,
			// so network work on that thread is not rejected.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Setup starts at once with no callback, so later calls usually find JmDNS ready.
		runWhenReady(null);
	}
	
	private void runWhenReady(final Runnable setupCallback){
		// If JmDNS already exists, the callback runs at once on the caller's thread. Otherwise it
		// runs later on the setup thread, and only if setup succeeds.
		if(jmdns==null){
			final Thread previousSetup = setupThread;
			setupThread = new Thread(TAG+"-setupThread"){
				public void run(){
					try{
						// An earlier setup still running may create JmDNS; then only the callback
						// runs here.
						if(previousSetup!=null)
							previousSetup.join();
						if(jmdns!=null){
							if(setupCallback!=null)
								setupCallback.run();
							return;
						}
						ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// Without Wi-Fi, jmdns stays null and the callback never runs. The next
						// runWhenReady call tries setup again.
						if(!wifi.isConnected()){
							Log.e(TAG, "No Wifi-network available");
							listener.onStartupFailed("No Wifi-network available");
							return;
						}	
						wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						int wifiInt = wifiInfo.getIpAddress();
						String address = Formatter.formatIpAddress(wifiInt);
						Log.d(TAG, "IP-address: "+address);
						
						// Binds JmDNS to the Wi-Fi interface's address, which formatIpAddress
						// turned from the int that WifiInfo reports into a dotted string.
						jmdns = JmDNS.create(InetAddress.getByName(address));

						serviceListener = new ServiceListener() {
			                /**
			                 * Callback when a serviceInfo is added.
			                 */
							@Override
			                public synchronized void serviceAdded(ServiceEvent event) {
			                	Log.d(TAG, "Service discovery success: " + event);
	        					if(!event.getType().equals(SERVICE_TYPE)) {
	        	        			// Do not also match the service names! Only the service types!
	        	                    Log.d(TAG, "Unknown Service Type: " + event.getType());
	        	                } else if (isServer && event.getName().equals(serviceName)){
	                    			// A server sees its own registration under serviceName and
	                    			// ignores it.
	                    			Log.d(TAG, "Same machine: "+serviceName);
	        					} else if (event.getName().contains(serviceName)){
	        						if(!resolving){
	           							resolving = true;
		                    			// Starts a resolve; the result comes back through
		                    			// serviceResolved.
		                    			jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
		                    			scheduleResolveTimeout();
		                    		} else {
				                	    // Only one resolve is outstanding at a time.
				                	    // serviceResolved or the timeout takes this event off the
				                	    // queue later.
				                	    pendingEvents.add(event);
		                    		}
	        	                }		                		
			                }

			                /**
			                 * Callback when a serviceInfo is removed.
			                 */
							@Override
			                public void serviceRemoved(ServiceEvent event) {
			                	Log.e(TAG, "serviceInfo lost: " + event);
			                	discoveredEvents.remove(event.getName());
			                	// A lost device carries only its name: the address is null and the
			                	// port is 0.
			                	P2PDevice device = new P2PDevice(event.getName(), null, 0);
								listener.onServiceLost(device);
			                }

			                /**
			                 * Callback when a serviceInfo is resolved.
			                 */
							@Override
			                public synchronized void serviceResolved(ServiceEvent event) {
			                    Log.e(TAG, "Resolve for service["+event+"] succeeded");
			                    
			                    if (isServer && event.getName().equals(serviceName)){
			                    	Log.d(TAG, "Same IP.");
			                    } else {
				                	// Only the first address that the service reports is used.
				                	P2PDevice device = new P2PDevice(event.getName(), event.getInfo().getInetAddresses()[0], event.getInfo().getPort());
				    				discoveredEvents.put(event.getName(), event);
				                    listener.onService(device);
			                    }
			                    
			                    // Frees the slot and then starts the next queued resolve at once,
			                    // keeping the one-at-a-time order.
			                    resolving = false;
	                		    if(FileUtil.hasData(pendingEvents)){
	                		    	resolving = true;
	                		    	ServiceEvent nextEvent = pendingEvents.remove(0);
			                    	jmdns.requestServiceInfo(nextEvent.getType(), nextEvent.getName(), 1);
			                    	scheduleResolveTimeout();
	                		    }
			                }
			            };
			            
						if(setupCallback!=null)
							setupCallback.run();
					} catch (Exception ex){
						// A setup failure is only logged, and the callback does not run.
						Log.e(TAG, "Error", ex);
					}
				}
			};
			setupThread.start();
		} else {
			if(setupCallback!=null)
				setupCallback.run();
		}
	}
	
	@Override
	public boolean supportsP2P(){
		return true;
	}
	
	@Override
	public boolean isEnabled(){
		return true;
	}
	
	@Override
	public void registerService(final DataListener dataListener, final int port){
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				// Guards against registering twice, and does nothing if setup failed.
				if(socketServer == null && jmdns != null){
					try {
						socketServer = new SocketServer(dataListener, port);

		                // The advertisement carries the port the server reports, which is the port
		                // peers will connect to.
		                serviceInfo = ServiceInfo.create(SERVICE_TYPE, serviceName, socketServer.getPort(), serviceName);
		                jmdns.registerService(serviceInfo);

		                // JmDNS may rename the service on a name conflict while registering. The listener,
		                // added only now, makes its self-checks against this final name.
		                serviceName = serviceInfo.getName();
						jmdns.addServiceListener(SERVICE_TYPE, serviceListener);
						localDevice = new P2PDevice(serviceName, null, socketServer.getPort());
						Log.d(TAG, "Service["+serviceInfo+"] registered");
						// Listeners are told of registration once JmDNS has announced the service.
						listener.onServiceRegistered(localDevice);
		                
		                // Android Wi-Fi filters multicast packets unless a multicast lock is held,
		                // so mDNS traffic needs this lock.
		                acquireMulticastLock();
					} catch (Exception e) {
						Log.e(TAG, "Error", e);
					}
				}
			}
		});
	}
	
	/**
	 * JmDNS gives up on a service that never answers without calling serviceResolved. Unless
	 * another request has been made meanwhile, the resolve slot is freed after TIMEOUT_MILLIS and
	 * the next pending event is requested. Called from the service listener's synchronized
	 * methods; the timeout takes the same lock.
	 */
	final void scheduleResolveTimeout() {
		// Each call takes a new request number. If request 3 is scheduled and serviceResolved then
		// starts request 4, the timer for 3 fires, sees 3 != 4 and does nothing.
		final int request = ++resolveRequests;
		if(timer==null)
			timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				synchronized(serviceListener){
					if(resolving && request==resolveRequests && jmdns!=null){
						resolving = false;
						if(FileUtil.hasData(pendingEvents)){
							resolving = true;
							ServiceEvent event = pendingEvents.remove(0);
							jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
							scheduleResolveTimeout();
						}
					}
				}
			}
		}, TIMEOUT_MILLIS);
	}

	final void acquireMulticastLock() {
		try{
			multicastLock = wifiManager.createMulticastLock("JMDNSLock");
			// With reference counting, each acquire needs a matching release; tearDown makes one
			// release.
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();
			ContentResolver cr = context.getContentResolver();
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			    // Writes the system Wi-Fi sleep policy as never. If the write is refused, the
			    // exception is only logged.
			    Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} else {
			    Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			}
		} catch (Exception ex){
			Log.e(TAG, "Error", ex);
		}
	}

	@Override
	public void unregisterService() {
		// Works only while a server exists. serviceName keeps any name JmDNS chose during
		// registration.
		if(socketServer!=null){
			socketServer.stop();
			socketServer=null;
			if(jmdns!=null){
		        jmdns.unregisterService(serviceInfo);
			}
		}
	}

	@Override
	public void discoverServices() {
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				if(jmdns!=null){
					Log.d(TAG, "Service discovery started. RegType: _sensation._tcp.local.");
					// Reports the timeout of any earlier timed discovery, then clears it.
					listener.onDiscoveryStarted(discoveryTimeout);
		            discoveryTimeout=0;
					jmdns.addServiceListener(SERVICE_TYPE, serviceListener);
				}
			}
		});
	}

	@Override
	public void discoverServices(final long timeout) {
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				if(jmdns!=null){
					// The timer task reads this field when it fires, so if discoverServices() ran
					// in the meantime it reports 0. The timer only sends a notice and leaves the
					// listener in place.
					discoveryTimeout=timeout;
					jmdns.addServiceListener(SERVICE_TYPE, serviceListener);

					if(timer==null)
						timer = new Timer();
					timer.schedule(new TimerTask(){
						@Override
						public void run() {
							Log.d(TAG, "DiscoverServices was started with a timeout on "+timeout+"ms. This time has passed now");
							listener.onNotifyDiscoveryTimeout(discoveryTimeout);
						}
					}, timeout);
				} 
			}
		});
	}

	@Override
	public void stopDiscovery() {
		if(jmdns!=null && serviceListener!=null){
			jmdns.removeServiceListener(SERVICE_TYPE, serviceListener);
		}
		Log.i(TAG, "Discovery stopped: _sensation._tcp.local.");
		// The stopped callback fires even if JmDNS was never set up.
		listener.onDiscoveryStopped(discoveryTimeout);
	}

	@Override
	public List<P2PDevice> getServices() {
		List<P2PDevice> discovered = new ArrayList<P2PDevice>();
		// Builds fresh P2PDevice objects from the resolved events and skips any whose first
		// address fails hasData. Duplicates are found through P2PDevice.equals.
		if(FileUtil.hasData(discoveredEvents)){
			for(ServiceEvent event : discoveredEvents.values()){
				InetAddress addr = event.getInfo().getInetAddresses()[0];
				if(FileUtil.hasData(addr)){
					P2PDevice dev = new P2PDevice(event.getName(), addr, event.getInfo().getPort());
					if(!discovered.contains(dev)){
						discovered.add(dev);
					}
				}
			}
		}
		return discovered;
	}
	
	@Override
	public void tearDown() {
		// Order matters: stop the server, stop listening, withdraw the services, then close.
		// Nulling jmdns makes the next runWhenReady build a fresh instance.
		unregisterService();
		if(jmdns!=null){
			if(serviceListener!=null){
				jmdns.removeServiceListener(SERVICE_TYPE, serviceListener);
			}
			jmdns.unregisterAllServices();
			try {
				jmdns.close();
			} catch (IOException ignore) {}
			jmdns=null;
		}
	    // Releases one count of the reference-counted lock taken in acquireMulticastLock.
	    if(multicastLock!=null)
	        multicastLock.release();
		if(timer!=null){
			// Cancelling drops every pending resolve timeout and discovery timeout. A new timer is
			// created when next needed.
			timer.cancel();
			timer=null;
		}
	}

	@Override
	public SocketClient startClient(final DataListener listener, InetAddress host, int port) throws IOException {
		// Needs no JmDNS; the client is already started when it is returned.
		SocketClient socketClient = new SocketClient(listener, host, port);
		socketClient.start();
		return socketClient;
	}

	@Override
	public void stopClient(SocketClient socketClient) {
		if(socketClient!=null){
			socketClient.stop();
		}
	}

	@Override
	public void sendDataToServer(SocketClient socketClient, String data) throws IOException{
		if(socketClient!=null){
			socketClient.sendData(data);
		}
	}

	@Override
	public int getConnectedClientsCount() {
		// Reports zero when no server is registered.
		return socketServer!=null ? socketServer.getClientsCount() : 0;
	}

	@Override
	public List<SocketServer.ConnectedClient> getConnectedClients() {
		return socketServer!=null ? socketServer.getClients() : new ArrayList<SocketServer.ConnectedClient>();
	}
	
}
