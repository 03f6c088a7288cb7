package se.altevel.androidutil.p2p;

import android.util.Log;

import java.util.TimerTask;

/**
 * Fires once after the discovery timeout and only notifies the listener.
 */
class P2PServiceManagerV16$4 extends TimerTask {
	P2PServiceManagerV16$4(P2PServiceManagerV16 manager, long timeout) {
		this.manager = manager;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		Log.d(P2PServiceManagerV16.logTag, "DiscoverServices was started with a timeout on " + timeout + "ms. This time has passed now");

		// Sends the manager's current timeout, which a later discoverServices call may have
		// changed.
		manager.listener.onNotifyDiscoveryTimeout(manager.timeout);
	}
	
	final P2PServiceManagerV16 manager;
	final long timeout;
}
