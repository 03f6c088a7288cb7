package se.altevel.androidutil.p2p;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

class P2PServiceManagerV16$3 implements NsdManager.RegistrationListener {

	P2PServiceManagerV16$3(final P2PServiceManagerV16 manager, final P2PServiceListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void onServiceRegistered(NsdServiceInfo serviceInfo) {
		
		// The registered name may differ from the requested one. Storing it lets discovery and
		// resolve recognise this device's own service.
		manager.serviceName = serviceInfo.getServiceName();
		// The local device has no host; its port comes from the running server.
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
};
