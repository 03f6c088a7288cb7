package se.altevel.androidutil.p2p;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.altevel.androidutil.socket.DataListener;
import se.altevel.androidutil.socket.SocketClient;
import se.altevel.androidutil.socket.SocketServer;
import se.altevel.androidutil.util.FileUtil;

/**
 * Forwards every operation to a version-specific delegate. It passes itself to the delegate as the
 * callback, so every delegate event reaches all listeners added here.
 */
public class P2PServiceManager implements P2PServiceListener, P2PServiceManagerInterface {

    // collection of listeners to notify
    private CopyOnWriteArrayList<P2PServiceListener> listeners;

    // the concrete implementation to use
    private P2PServiceManagerInterface delegate;

    // a startup failure the delegate reported, which may come before any listener is added
    private String startupFailure;

    /**
     * Creates a new ServiceManager
     * @param context the current context
     * @param isServer if true the device will allow incoming connections otherwise it's only listening for other services
     */
    public P2PServiceManager(Context context, boolean isServer) {
        // init
        delegate = null;

        // use the right implementation of the service depending on which version of android
        // that the device is running
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // SDK_INT 16 and above uses the broadcast implementation; lower levels use
            // P2PServiceManagerV1.
            delegate = new P2PServiceManagerBroadcastV16(context, isServer, this);
        } else {
            delegate = new P2PServiceManagerV1(context, isServer, this);
        }
    }

    /**
     * Add a listener that should be notified about updates
     * @param listener the listener to add
     */
    public void addListener(P2PServiceListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<P2PServiceListener>();
        }
        // Adding a listener twice is ignored, and current services are replayed only for a newly
        // added one.
        if (!listeners.contains(listener)) {
            listeners.add(listener);

            // make sure the listener is notified about current services
            List<P2PDevice> currentServices = getServices();
            if (FileUtil.hasData(currentServices)) {
                for (P2PDevice service : currentServices) {
                    listener.onService(service);
                }
            }

            // and about a startup failure it missed
            if (startupFailure != null) {
                listener.onStartupFailed(startupFailure);
            }
        }
    }

    /**
     * Remove a listener
     *
     * @param listener the listener that would like to stop listening for changes
     */
    public void removeListener(P2PServiceListener listener) {
        // Removing before any listener was added does nothing.
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsP2P() {
        return delegate.supportsP2P();
    }

    /**
     * {@inheritDoc}
     */
    public void registerService(DataListener dataListener, int port) {
        delegate.registerService(dataListener, port);
    }

    /**
     * {@inheritDoc}
     */
    public void unregisterService() {
        delegate.unregisterService();
    }

    /**
     * {@inheritDoc}
     */
    public void discoverServices() {
        delegate.discoverServices();
    }

    /**
     * {@inheritDoc}
     */
    public void discoverServices(long timeout) {
        delegate.discoverServices(timeout);
    }

    public void stopDiscovery() {
        delegate.stopDiscovery();
    }

    /**
     * {@inheritDoc}
     */
    public List<P2PDevice> getServices() {
        return delegate.getServices();
    }

    /**
     * {@inheritDoc}
     */
    public void tearDown() {
        delegate.tearDown();
    }

    /**
     * {@inheritDoc}
     */
    public SocketClient startClient(DataListener dataListener, InetAddress address, int port) throws IOException {
        // An IOException from the delegate passes straight to the caller.
        return delegate.startClient(dataListener, address, port);
    }

    /**
     * {@inheritDoc}
     */
    public void stopClient(SocketClient client) {
        delegate.stopClient(client);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    /**
     * {@inheritDoc}
     */
    public void sendDataToServer(SocketClient socketClient, String dataString) throws IOException {
        delegate.sendDataToServer(socketClient, dataString);
    }

    /**
     * {@inheritDoc}
     */
    public void onDiscoveryStarted(long timeout) {
        // callback registered
        if (FileUtil.hasData(listeners)) {
            // Every listener callback runs synchronously on the thread of the delegate's event.
            for (P2PServiceListener l : listeners) {
                l.onDiscoveryStarted(timeout);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onDiscoveryStopped(long timeout) {
        // callback registered
        if (FileUtil.hasData(listeners)) {
            for (P2PServiceListener l : listeners) {
                l.onDiscoveryStopped(timeout);
            }
        }
    }

    public void onServiceRegistered(P2PDevice registeredService) {
        // callback registered
        if (FileUtil.hasData(listeners)) {
            for (P2PServiceListener l : listeners) {
                l.onServiceRegistered(registeredService);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onService(P2PDevice device) {
        // callback registered
        if (FileUtil.hasData(listeners)) {
            for (P2PServiceListener l : listeners) {
                l.onService(device);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onServiceLost(P2PDevice device) {
        // callback registered
        if (FileUtil.hasData(listeners)) {
            for (P2PServiceListener l : listeners) {
                l.onServiceLost(device);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onNotifyDiscoveryTimeout(long timeout) {
        // callback registered
        if (FileUtil.hasData(listeners)) {
            for (P2PServiceListener l : listeners) {
                l.onNotifyDiscoveryTimeout(timeout);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onStartupFailed(String msg) {
        startupFailure = msg;
        // callback registered
        if (FileUtil.hasData(listeners)) {
            for (P2PServiceListener l : listeners) {
                l.onStartupFailed(msg);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getConnectedClientsCount() {
        return delegate.getConnectedClientsCount();
    }

    @Override
    public List<SocketServer.ConnectedClient> getConnectedClients() {
        return delegate.getConnectedClients();
    }

}
