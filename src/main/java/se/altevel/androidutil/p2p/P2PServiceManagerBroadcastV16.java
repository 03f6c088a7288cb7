package se.altevel.androidutil.p2p;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import se.altevel.androidutil.socket.DataListener;
import se.altevel.androidutil.socket.SocketClient;
import se.altevel.androidutil.socket.SocketServer;
import se.altevel.androidutil.util.FileUtil;

@TargetApi(16)
public class P2PServiceManagerBroadcastV16 implements P2PServiceManagerInterface {
    final static String TAG = P2PServiceManagerBroadcastV16.class.getName();
    private static final String DISCOVERY_KEY = "se.altevel.androidutil.p2p";
    /**
     * This is the pause between two announcements on the broadcast thread: 10 * 1000 = 10000 ms.
     */
    private static final long BROADCAST_INTERVAL_MS = 10 * 1000;
    /**
     * The server's MulticastSocket is bound to this port.
     */
    private static final int MULTICAST_PORT = 12345;
    private BroadcastDiscoverer discoverer;
    String serviceName = "HubService";

    private Context context;
    final P2PServiceListener listener;
    // Filled on the discoverer's thread and read on the caller's.
    ConcurrentHashMap<String, P2PDevice> devices;
    private boolean discovering;
    /**
     * This holds the timeout given to discoverServices(long), which is passed to the listener's
     * discovery callbacks; discoverServices() resets it to 0 after reporting it.
     */
    long discoveryTimeout;
    Timer timer;
    MulticastSocket multicastSocket;
    Thread listenerThread;
    private WifiManager.MulticastLock multicastLock;
    private PowerManager.WakeLock wakeLock;
    WifiManager wifiManager;
    boolean registered;
    SocketServer server;
    /**
     * It is volatile because registerService and unregisterService write it on the caller's thread
     * while the broadcast thread reads it as its loop condition; false ends the loop after the
     * current sleep.
     */
    volatile boolean serverActive;
    P2PDevice serviceDevice;

    /**
     * @param isServer - Register a service (or discover services if false)
     * @param listener - Results are delivered here (by call to listener methods)
     */
    public P2PServiceManagerBroadcastV16(Context context, boolean isServer, P2PServiceListener listener) {
        this.context = context;
        this.listener = listener;
        this.devices = new ConcurrentHashMap<>();

        // An exception here, such as a missing system service, is only logged and the listener
        // gets no startup callback.
        try {
            ConnectivityManager connManager = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE); // Not to be confused with the p2p manager
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWifi.isConnected()) {
                wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                // The locks are taken only when Wi-Fi is connected; otherwise multicastLock and
                // wakeLock stay null, which tearDown checks for.
                acquireLocks();

                // With a null handler these calls only set the registered or discovering flag (and
                // start the discoverer), so a later registerService or discoverServices call finds
                // the flag set and just runs its handler.
                if (isServer)
                    registerInternal(null);
                else
                    startDiscoveryInternal(null);

            } else {
                String msg = "No Wifi-network available";
                Log.e(TAG, msg);
                this.listener.onStartupFailed(msg);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * The flag is set once, but the handler runs either way, so registerService does its work both
     * on a server-mode instance and on a fresh one.
     */
    private void registerInternal(Runnable onResultHandler) {
        if (!registered) {
            registered = true;
            if (onResultHandler != null)
                onResultHandler.run();
        } else {
            if (onResultHandler != null)
                onResultHandler.run();
        }
    }

    /**
     * The discoverer is created only on the first call; later calls with a handler clear devices
     * before running it, and the running discoverer then refills the map.
     */
    private void startDiscoveryInternal(Runnable onResultHandler) {
        if (!discovering) {
            discovering = true;
            devices.clear();

            discoverer = new BroadcastDiscoverer(context, DISCOVERY_KEY);

            discoverer.setBroadcastReceivedListener(new OnBroadcastReceivedListener() {
                @Override
                public void onBroadcastReceived(String msg) {
                    try {
                        String[] urlParts = msg.split("://")[1].split(":");
                        String hostname = urlParts[0];
                        int port = Integer.parseInt(urlParts[1]);

                        P2PDevice service = new P2PDevice(hostname, BroadcastDiscoverer.getAddress(hostname), port);
                        // The map is keyed by getServiceName(), so a repeated announcement
                        // replaces the entry, yet onService is still called for every message.
                        devices.put(service.getServiceName(), service);
                        listener.onService(service);
                    } catch (Exception e) {
                        Log.e(TAG, "Error", e);
                    }
                }

                @Override
                public void onNoBroadcastReceived() {
                    Log.w(TAG, "No hubs detected...");
                }
            });

            discoverer.startDiscovering();

            if (onResultHandler != null)
                onResultHandler.run();
        } else {
            if (onResultHandler != null) {
                devices.clear();
                onResultHandler.run();
            }
        }
    }

    public boolean supportsP2P() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    public void registerService(final DataListener dataListener, final int port) {
        registerInternal(new Runnable() {
            @Override
            public void run() {
                // Because server must be null, a second registerService call while a server exists
                // does nothing.
                if (server == null && registered) {
                    try {
                        server = new SocketServer(dataListener, port);
                        // This is the port the server reports, and it is the one that gets
                        // announced and put in serviceDevice.
                        final int serverPort = server.getPort();

                        listenerThread = new Thread("BroadcastListener-Thread") {
                            @Override
                            public void run() {
                                try {
                                    multicastSocket = new MulticastSocket(MULTICAST_PORT);

                                    // Each round reads the current Wi-Fi IP again, so the
                                    // announcement follows an address change; a failed send is
                                    // logged and the loop goes on.
                                    while (serverActive) {
                                        try {
                                            String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                                            String txtRecord = "http://" + ip + ":" + serverPort;
                                            BroadcastDiscoverer.sendBroadcast(wifiManager, multicastSocket, txtRecord);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error", e);
                                        }

                                        try {
                                            Thread.sleep(BROADCAST_INTERVAL_MS);
                                        } catch (Exception ignore) {
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, "Error", e);
                                }
                            }
                        };

                        if (!listenerThread.isAlive()) {
                            // Set before the thread starts, so an unregisterService right after
                            // this is not undone by the thread.
                            serverActive = true;
                            listenerThread.start();
                        }

                        // The listener is given this device's Wi-Fi address together with the
                        // server's port through onServiceRegistered.
                        InetAddress address = BroadcastDiscoverer.getAddress(wifiManager);
                        serviceDevice = new P2PDevice(serviceName, address, serverPort);

                        Log.d(TAG, "Service[" + address + ":" + serverPort + "] registered");
                        listener.onServiceRegistered(serviceDevice);
                    } catch (Exception e) {
                        Log.e(TAG, "Error", e);
                    }
                }
            }
        });
    }

    private void acquireLocks() {
        try {
            // Get a multicast lock, to allow players to see eachother
            multicastLock = wifiManager.createMulticastLock(TAG + "Lock");
            // The lock is reference counted, so each acquire needs its own release; tearDown
            // releases it once.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();

            // Get a wakelock, to keep device from going into sleep while we wait
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            wakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), TAG + "WakeLock");
            wakeLock.acquire();

            // Setting this, allows devices to reconnect to the network
            ContentResolver cr = context.getContentResolver();
            // If writing the setting fails, the exception is only logged and the locks acquired
            // above stay held.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            } else {
                Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public void unregisterService() {
        // Clearing serverActive stops the broadcast thread after its current sleep; nothing
        // happens when no server exists.
        if (server != null) {
            server.stop();
            server = null;
            serverActive = false;
        }
    }

    public void discoverServices() {
        startDiscoveryInternal(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Service discovery started. RegType: " + SERVICE_TYPE);
                // This reports any timeout left by discoverServices(long), then resets it to 0.
                listener.onDiscoveryStarted(discoveryTimeout);
                discoveryTimeout = 0;
            }
        });
    }

    @Override
    public void discoverServices(final long timeout) {
        startDiscoveryInternal(new Runnable() {
            @Override
            public void run() {
                // Storing the timeout lets both the timeout callback and a later stopDiscovery
                // report it.
                discoveryTimeout = timeout;

                // One Timer is reused by every timed call and each call schedules its own task, so
                // several timeouts can fire; tearDown cancels it.
                if (timer == null) {
                    timer = new Timer();
                }
                // The task fires once after timeout ms and only notifies the listener; discovery
                // keeps running.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "DiscoverServices was started with a timeout on " + timeout + "ms. This time has passed now");
                        listener.onNotifyDiscoveryTimeout(discoveryTimeout);
                    }
                }, timeout);
            }
        });
    }

    /**
     * onDiscoveryStopped is called even when discovery was not running.
     */
    public void stopDiscovery() {
        if (discovering) {
            discoverer.cancelDiscovering();
            discovering = false;
        }
        Log.i(TAG, "Discovery stopped: " + SERVICE_TYPE);
        listener.onDiscoveryStopped(discoveryTimeout);
    }

    public List<P2PDevice> getServices() {
        List<P2PDevice> list = new ArrayList<>();

        // The result is a new list holding the current devices, or an empty one, so changing it
        // leaves devices untouched.
        if (FileUtil.hasData(devices)) {
            list.addAll(devices.values());
        }

        return list;
    }

    /**
     * The order is: stop discovery and the server first, then release the locks and cancel the
     * timer.
     */
    public void tearDown() {
        if (discovering) {
            stopDiscovery();
        }
        if (registered) {
            unregisterService();
        }

        if (multicastLock != null) {
            multicastLock.release();
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A client is created for a service's address and port, and it is started before it is
     * returned.
     */
    public SocketClient startClient(DataListener dataListener, InetAddress inetAddress, int port) throws IOException {
        SocketClient client = new SocketClient(dataListener, inetAddress, port);
        client.start();

        return client;
    }

    public void stopClient(SocketClient client) {
        if (client != null)
            client.stop();
    }

    public void sendDataToServer(SocketClient client, String msg) throws IOException {
        if (client != null)
            client.sendData(msg);
    }

    /**
     * With no server registered, these return 0 and a new empty list.
     */
    public int getConnectedClientsCount() {
        return server != null ? server.getClientsCount() : 0;
    }

    public List<SocketServer.ConnectedClient> getConnectedClients() {
        return server != null ? server.getClients() : new ArrayList<SocketServer.ConnectedClient>();
    }
}
