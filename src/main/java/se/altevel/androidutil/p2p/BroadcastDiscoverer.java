package se.altevel.androidutil.p2p;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Class for discovering devices using a simple network broadcast
 */
public class BroadcastDiscoverer {

    private static final String logTag = BroadcastDiscoverer.class.getName();

    // how many milliseconds to wait for when discovering
    private static final int timeout = 2000;

    // port to send and listen for data on
    public static final int DISCOVERY_PORT = 12345;

    // the data to send in the broadcast
    private final String broadcastKey;

    // the interface to the wifi
    private final WifiManager wifiManager;

    // the socket to send and listen on
    private DatagramSocket socket;

    // the listener that should be notified
    private OnBroadcastReceivedListener listener;

    // flag to indicate if this discoverer is running or not; the listening thread reads it
    volatile boolean stopped;

    /**
     * Creates a new BroadcastDiscoverer
     * @param context current context
     * @param broadcastKey the key to send and to receive
     */
    public BroadcastDiscoverer(Context context, String broadcastKey) {
        this.broadcastKey = broadcastKey;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Starts stopped, so the first startDiscovering() opens the socket.
        stopped = true;
    }

    /**
     * Start the discover process
     */
    public void startDiscovering() {
        if (stopped) {
            try {
                stopped = false;
                // Created unbound so that address reuse can be set before bind, where it takes
                // effect.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                // Zero means receive blocks with no time limit. The listening loop ends only after
                // cancelDiscovering closes the socket and the blocked receive throws.
                socket.setSoTimeout(0);
                // Binds every local address on DISCOVERY_PORT, the same port that sendBroadcast
                // targets.
                socket.bind(new InetSocketAddress(DISCOVERY_PORT));

                // start a new thread that listens for broadcast messages
                final DatagramSocket listening = socket;
                Thread t = new Thread("BroadcastDiscoverer-Listening-Thread") {
                    @Override
                    public void run() {
                        // Also ends when its own socket is closed, so after a quick restart this
                        // thread does not go on to read the new socket.
                        while (!stopped && !listening.isClosed()) {
                            receiveResponse();
                            try {
                                // A 100 ms pause between receives keeps repeated receive errors
                                // from spinning the thread.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                };
                t.start();
            } catch (SocketException e) {
                // If setup fails, stopped stays false, and later startDiscovering calls do nothing
                // until cancelDiscovering runs.
                Log.d("BroadcastDiscoverer.run()", "Error", e);
            }
        }
    }

    /**
     * Stop the discovery process
     */
    public void cancelDiscovering() {
        // Set before closing, so the listening thread leaves its loop once the closed socket makes
        // receive fail.
        stopped = true;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Set a listener that will be notified upon receiving a broadcast
     * @param l the listener to notify
     */
    public void setBroadcastReceivedListener(OnBroadcastReceivedListener l) {
        this.listener = l;
    }

    /**
     * Sends a broadcast message that allows nearby devices to respond with information
     */
    private void sendDiscoveryBroadcast() {
        sendBroadcast(wifiManager, socket, broadcastKey);
    }

    /**
     * Send a broadcast message using the specified socket
     *
     * @param wifiManager the wifimanager to use
     * @param socket the socket to use
     * @param dataString the string to send
     */
    public static void sendBroadcast(WifiManager wifiManager, DatagramSocket socket, String dataString) {
        try {
            Log.d(logTag, "Sending data " + dataString);
            // Encoded with the platform default charset; receiveResponse decodes with the same
            // default.
            byte[] data = dataString.getBytes();
            InetAddress multicastAddr = getBroadcastAddress(wifiManager);
            // Broadcasts also reach this device's own listener on the same port. That is why
            // receiveResponse skips packets equal to the key.
            DatagramPacket packet = new DatagramPacket(data, data.length, multicastAddr, BroadcastDiscoverer.DISCOVERY_PORT);
            socket.send(packet);
        } catch (IOException e) {
            Log.e("BroadcastDiscoverer", "Error", e);
        }
    }

    /**
     * Get the right broadcast address
     * @param wifiManager the line to the wifi
     * @return a broadcast address for the current network, or null if no dhcp info is available
     * @throws IOException thrown if the address could not be created
     */
    public static InetAddress getBroadcastAddress(WifiManager wifiManager) throws IOException {
        InetAddress result = null;
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            Log.d(logTag, "Could not get dhcp info");
        } else {
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                // Byte k comes from bits 8k, so the lowest byte becomes the first octet, the order
                // DhcpInfo uses. Example: 0xFF01A8C0 gives 192.168.1.255.
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
            result = InetAddress.getByAddress(quads);
        }
        return result;
    }

    /**
     * Get the address of this computer
     * @param wifiManager the line to the wifi
     * @return the inetaddress or null if none found
     * @throws IOException thrown when an error occurs
     */
    public static InetAddress getAddress(WifiManager wifiManager) throws IOException {
        InetAddress result = null;
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            Log.d(logTag, "Could not get dhcp info");
        } else {
            int ip = dhcp.ipAddress;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                // Same byte order as getBroadcastAddress: the lowest byte is the first octet.
                quads[k] = (byte) ((ip >> k * 8) & 0xFF);
            }
            result = InetAddress.getByAddress(quads);
        }
        return result;
    }

    /**
     * Get the address from the specified IP.
     * The IP should be of the format xxx.xxx.xxx.xxx
     * The address object is needed for some socket connect methods.
     *
     * @param ip the ip address stored as a string
     * @return an address object to be used for socket-operations
     * @throws IOException if an error occurs
     */
    public static InetAddress getAddress(String ip) throws IOException {
        byte[] quads = new byte[4];
        String[] adrs = ip.split("\\.");
        // Missing parts stay 0 and extra parts are ignored, so "10.0" gives 10.0.0.0. Values wrap,
        // so 256 becomes 0, and a non-numeric part throws NumberFormatException.
        for (int i = 0; i < quads.length && i < adrs.length; i++) {
            int val = Integer.parseInt(adrs[i]);
            quads[i] = (byte) (val & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * Blocking until broadcast is received
     * @return true if a response was received
     */
    final boolean receiveResponse() {
        boolean receivedServer = false;
        // Datagrams longer than 1024 bytes are cut to the buffer size.
        byte[] buffer = new byte[1024];
        try {
            DatagramPacket receivePacket;
            String result;
            do {
                receivePacket = new DatagramPacket(buffer, buffer.length);
                // Blocks until a packet arrives or the socket is closed. A close lands in the
                // IOException branch and returns false.
                socket.receive(receivePacket);
                result = new String(receivePacket.getData(), 0, receivePacket.getLength());
            } while (result.equals(broadcastKey) || !result.startsWith("http"));
            Log.d(logTag, "Received response " + result);
            if (listener != null) {
                // Runs on the listening thread, not the main thread.
                listener.onBroadcastReceived(result);
            }
            receivedServer = true;
        } catch (SocketTimeoutException e) {
            // ok
            Log.d(logTag, "Receive timed out");
        } catch (IOException e) {
            Log.d("BroadcastDiscoverer", "Error", e);
        }
        return receivedServer;
    }

}
