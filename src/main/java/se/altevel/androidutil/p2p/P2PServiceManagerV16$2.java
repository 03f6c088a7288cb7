package se.altevel.androidutil.p2p;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import se.altevel.androidutil.util.FileUtil;

/**
 * Resolve callbacks. Success and failure both free the resolve slot and start the next queued
 * service, so one failure does not stall the queue.
 */
class P2PServiceManagerV16$2 implements NsdManager.ResolveListener {
	P2PServiceManagerV16$2(final P2PServiceManagerV16 manager, final P2PServiceListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
		Log.e(P2PServiceManagerV16.logTag, "Resolve for service[" + serviceInfo + "] failed: " + errorCode);
		manager.resolving = false;
		
		if(FileUtil.hasData(manager.pendingServices)) {
			manager.resolving = true;
			// Oldest queued service first.
			final NsdServiceInfo info = manager.pendingServices.remove(0);
			manager.nsdManager.resolveService(info, manager.resolveListener);
		}
	}
	
	@Override
	public void onServiceResolved(NsdServiceInfo serviceInfo) {
		Log.e(P2PServiceManagerV16.logTag, "Resolve for service[" + serviceInfo + "] succeeded");

		// A resolved service can still be the server's own; it is not reported.
		if (manager.isServer && serviceInfo.getServiceName().equals(manager.serviceName)) {
			Log.d(P2PServiceManagerV16.logTag, "Same IP.");
		} else {
			P2PDevice device = new P2PDevice(serviceInfo.getServiceName(), serviceInfo.getHost(), serviceInfo.getPort());
			// Keyed by service name: a repeat resolve replaces the entry, and onServiceLost
			// removes it.
			manager.resolvedServices.put(serviceInfo.getServiceName(), serviceInfo);
			listener.onService(device);
		}
		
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
