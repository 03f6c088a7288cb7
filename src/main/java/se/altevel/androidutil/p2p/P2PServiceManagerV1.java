/*
 * Implements the P2P interface with no P2P support at all. The support checks return false, every
 * action does nothing, and no listener callback ever fires. getServices and startClient return
 * null, while the client queries return zero or an empty list.
 */
package se.altevel.androidutil.p2p;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import se.altevel.androidutil.socket.DataListener;
import se.altevel.androidutil.socket.SocketClient;
import se.altevel.androidutil.socket.SocketServer;

/**
 * Stub implementation without P2P support.
 */
public class P2PServiceManagerV1 implements P2PServiceManagerInterface {

	public P2PServiceManagerV1(Context context, boolean isServer, final P2PServiceListener listener){}
	
	@Override
	public boolean supportsP2P(){ return false; }

	@Override
	public boolean isEnabled(){ return false; }
	
	@Override
	public void registerService(final DataListener dataListener, int port){}

	@Override
	public void unregisterService() {}

	@Override
	public void discoverServices() {}

	@Override
	public void discoverServices(final long timeout) {}

	@Override
	public void stopDiscovery() {}

	@Override
	public List<P2PDevice> getServices() { return null; }
	
	@Override
	public void tearDown() {}

	@Override
	public SocketClient startClient(final DataListener listener, InetAddress address, int port) throws IOException { return null; }

	@Override
	public void stopClient(SocketClient socketClient) {}

	@Override
	public void sendDataToServer(SocketClient socketClient, String dataString){}
	
	@Override
	public int getConnectedClientsCount() { return 0; }

	@Override
	public List<SocketServer.ConnectedClient> getConnectedClients() { return new ArrayList<SocketServer.ConnectedClient>(); }
	
}
