package se.altevel.androidutil.p2p;

/**
 * BroadcastDiscoverer calls onBroadcastReceived from its listening thread and never calls
 * onNoBroadcastReceived.
 */
public interface OnBroadcastReceivedListener {

    /**
     * Invoked when a message has been received during a scan
     * @param message the message
     */
    void onBroadcastReceived(String message);

    /**
     * Invoked when the discovery has ended without finding any devices
     * within the specified timeout
     */
    void onNoBroadcastReceived();
}
