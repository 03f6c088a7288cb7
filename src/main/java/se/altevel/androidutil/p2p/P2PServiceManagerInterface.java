/*
 * Declares what a peer service manager offers: support checks, registering a socket service,
 * discovering and listing services, running clients that send to a server, and inspecting a
 * server's connected clients. SERVICE_TYPE is an interface constant, so it is implicitly public
 * static final and used in the broadcast implementation's log messages.
 */
package se.altevel.androidutil.p2p;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import se.altevel.androidutil.socket.DataListener;
import se.altevel.androidutil.socket.SocketClient;
import se.altevel.androidutil.socket.SocketServer;

public interface P2PServiceManagerInterface {
    String SERVICE_TYPE = "_sensation._tcp.local.";

    boolean supportsP2P();

    boolean isEnabled();

    void registerService(DataListener dataListener, int port);

    void unregisterService();

    void discoverServices();

    void discoverServices(long timeout);

    void stopDiscovery();

    List<P2PDevice> getServices();

    void tearDown();

    SocketClient startClient(DataListener dataListener, InetAddress inetAddress, int port) throws IOException;

    void stopClient(SocketClient client);

    void sendDataToServer(SocketClient client, String msg) throws IOException;

    int getConnectedClientsCount();

    List<SocketServer.ConnectedClient> getConnectedClients();
}
