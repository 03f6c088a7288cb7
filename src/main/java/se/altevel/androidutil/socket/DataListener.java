/*
 * Callbacks for socket events: SocketClient passes itself with a null ConnectedClient, while
 * server-side events carry the ConnectedClient and a null SocketClient.
 */
package se.altevel.androidutil.socket;

public interface DataListener {

	void onDataReceived(final SocketClient socketClient, final SocketServer.ConnectedClient connectedClient, String data);
	
	void onConnected(final SocketClient socketClient, final SocketServer.ConnectedClient connectedClient);

    void onDisconnected(final SocketClient socketClient, final SocketServer.ConnectedClient connectedClient, Exception exception);

}
