package se.altevel.androidutil.p2p;

/**
 * Callback to receive notifications from the p2p service manager
 */
public interface P2PServiceListener {

    /**
     * Called when discovery for other devices has started.
     * The parameter indicates for how long it will be running if a timeout was
     * specified.
     * @param timeout if > 0: how long the discovery will last otherwise the discovery will be ongoing
     */
    void onDiscoveryStarted(long timeout);

    /**
     * Called when discovering stopped for some reason during the discovery process
     * @param timeout how long the discovery lasted
     */
    void onDiscoveryStopped(long timeout);

    /**
     * Called when the local device started up and registered a service for discovery
     * @param registeredService the device that has been registered
     */
    void onServiceRegistered(P2PDevice registeredService);

    /**
     * Called whenever another device is discovered nearby
     * @param device the device that has been discovered
     */
    void onService(P2PDevice device);

    /**
     * Called whenever a discovered device nearby is no longer available
     * @param device the device that has been lost
     */
    void onServiceLost(P2PDevice device);

    /**
     * Invoked when a discovery has been active for a defined period of time
     * @param timeout how long the discovery has been active
     */
    void onNotifyDiscoveryTimeout(long timeout);

    /**
     * Invoked when the device is not able to start the server
     * @param msg details
     */
    void onStartupFailed(String msg);
}
