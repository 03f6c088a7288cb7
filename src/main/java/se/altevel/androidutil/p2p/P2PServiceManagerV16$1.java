package se.altevel.androidutil.p2p;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Discovery callbacks. Found services are filtered and fed into the single-resolve queue.
 */
class P2PServiceManagerV16$1 implements NsdManager.DiscoveryListener {
	P2PServiceManagerV16$1(P2PServiceManagerV16 manager, P2PServiceListener listener) {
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
			// NsdManager rejects a second resolve on a listener that is still busy, so further
			// services queue until the running one ends.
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
		manager.resolvedServices.remove(service.getServiceName());
		
		// A lost service has no address; the device is known by its name only, with port 0.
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
