/*
 * Listens on a port and, on a background thread, wraps each accepted socket in a ConnectedClient
 * that reads lines on a thread of its own. The server is the DataListener of every client: it
 * keeps the connected ones in clients and forwards their events to its own listener. All clients
 * share one Timer, which sends a JSON ping 30 s after connecting or after each pong, and each
 * client consumes pongs itself. stop() closes the listening socket and stops every client, and
 * each client then reports onDisconnected.
 */
package se.altevel.androidutil.socket;

import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import se.altevel.androidutil.util.FileUtil;

public class SocketServer implements Runnable, DataListener {
	
	private static final String tag = SocketServer.class.getName();
	
	/**
	 * Null after stop(), or when binding in start() failed; getPort() needs it open.
	 */
	private ServerSocket serverSocket;
	private boolean stopped = false;
	private Thread thread;
	private Timer timer;

	private final DataListener listener;
	private final int port;
	
	/**
	 * Copy-on-write, so stop() and getClients() can walk it while client threads add and remove
	 * entries.
	 */
	private CopyOnWriteArrayList<ConnectedClient> clients;
	
	public SocketServer(DataListener listener, int port) {
		this.listener = listener;
		this.port = port;
		this.clients = new CopyOnWriteArrayList<ConnectedClient>();
		// The constructor binds the port and starts accepting at once.
		start();
	}
	
	public void start() {
		try {
			// If binding fails, for example when the port is taken, the error is only logged and
			// no thread starts.
			serverSocket = new ServerSocket(port);
			
			//Start thread if not already started
			if ( this.thread==null ) {
				this.thread = new Thread(this, "SocketServer-Thread");
				this.thread.start();
			}
						
		} catch ( IOException e ) {
			Log.e(tag, "run() Error", e);
		}
	}
	
	public void stop() {
		Log.d(tag, "Server-socket stopped");
		stopped = true;
		
		thread = null;
		
		//Close the socket
		if ( serverSocket!=null ) {
			try { serverSocket.close(); } catch (IOException e) { }
			serverSocket = null;
		}

		//Stop all existing clients
		for ( ConnectedClient client : clients ) {
			client.stop();
		}
	}

	@Override
	public void run() {		
		try {
			//Timer shared by the clients for ping scheduling
			timer = new Timer();
			Log.d(tag, "Starting server-socket on port " + serverSocket.getLocalPort());

			//Wait for a connection
			while ( ! stopped ) {

				//Create a client between socket and this object
				new ConnectedClient(serverSocket.accept(), timer, this);			
			}
			
		} catch ( IOException e ) {
			// Closing the socket in stop() makes accept() throw; with stopped set, that error is
			// not logged.
			if ( !stopped ) Log.e(tag, "run() Error", e);
		} finally {
			if ( ! stopped ) {
				stop();
			}
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void onConnected(SocketClient socketClient, ConnectedClient connectedClient) {
		clients.add(connectedClient);
		if ( this.listener != null ) {
			this.listener.onConnected(socketClient, connectedClient);
		}
	}

	@Override
	public void onDisconnected(SocketClient socketClient, ConnectedClient connectedClient, Exception exception) {
		clients.remove(connectedClient);
		if ( this.listener != null ) {
			this.listener.onDisconnected(socketClient, connectedClient, exception);
		}
	}

	@Override
	public void onDataReceived(SocketClient socketClient, ConnectedClient connectedClient, String data) {
		if ( this.listener != null ) {
			this.listener.onDataReceived(socketClient, connectedClient, data);
		}
	}
	
	public int getClientsCount() {
		return clients.size();
	}

	/**
	 * Returns a copy, so callers may change it without touching the server's list.
	 */
	public List<ConnectedClient> getClients() {
		ArrayList<ConnectedClient> list = new ArrayList<ConnectedClient>();
		list.addAll(clients);
		return list;
	}

	public static final class ConnectedClient implements Runnable {

		/**
		 * 30 seconds: the delay from connecting, or from the last pong, to the next ping.
		 */
		private static final long pingDelay = 30*DateUtils.SECOND_IN_MILLIS; 
		
		private PrintWriter writer;
		private BufferedReader reader;

		private Socket socket;
		private boolean stopped;
		private boolean authenticated;
		private boolean liveDataActive;
		
		private Timer timer;
		private TimerTask timeoutTask;
		private DataListener listener;
		
		private JSONObject pingObject;
		
		
		public ConnectedClient(Socket socket, Timer timer, DataListener listener) {
			try {
				this.timer = timer;
				this.listener = listener;

				this.socket = socket;
				this.writer = new PrintWriter(socket.getOutputStream());
				this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				
				Log.d(tag, "Client-socket connected");
				// Registers with the server before the reader thread starts, so clients already
				// holds this client when data arrives.
				listener.onConnected(null, this);
				
				new Thread(this, "ConnectedClient[" + this + "]").start();

			} catch (IOException e) {
				// If a stream cannot be opened, the error is only logged, no thread starts and
				// onConnected is not called.
				Log.e(tag, "Error", e);
			}
		}
		
		public void sendData(String data) throws IOException {
			if ( writer!=null ) {
				writer.println(data);
				// PrintWriter does not throw; checkError flushes the line and reports any write
				// failure, which ends the client.
				if ( writer.checkError() ) {
					Log.e(tag, "[" + this + "]sendData() has error, stopping connected client");
					stop();
				}
			}
		}

		public void stop() {
			Log.d(tag, "[" + this + "]Disconnecting client");
			stopped = true;
			
			if ( socket!=null ) {
				try { socket.close(); } catch (IOException e) { }
				socket = null;
			}
			if ( reader!=null ) {
				try { reader.close(); } catch (IOException e) { }
				reader = null;
			}
			if ( writer!=null ) {
				writer.close();
				writer = null;
			}
			
			// Cancels the pending ping so the shared Timer does not write to a stopped client.
			if ( timeoutTask!=null ) timeoutTask.cancel();

			// Reports through the listener with a null exception, whatever caused the stop.
			listener.onDisconnected(null, this, null);
		}
		
		@Override
		public void run() {
			String data;

			//Start ping/pong timer
			resetTimeout();

			//Process data
			while ( ! stopped ) {
				try {					
					data = reader.readLine();

					if ( FileUtil.hasData(data) ) {
						Log.d(tag, "[" + this + "]run() Data " + data);
						if ( ! handlePong(data) ) {
							listener.onDataReceived(null, this, data);
						}
					} else {
						Log.d(tag, "[" + this + "]run() Data was null, stopping client");
						stop();
					}
				} catch ( Exception e ) {
					if ( ! stopped ) {
						Log.e(tag, "[" + this + "]run() Error", e);
						stop();
					}
				}
			}
		}

		/**
		 * Replaces any scheduled ping with one due pingDelay from now. It runs at start and on
		 * each pong, so a ping goes out only after 30 s without a pong; the ping task does not
		 * reschedule itself.
		 */
		private void resetTimeout() {
			//Cancel any existing timeout-handlers
			if ( timeoutTask != null ) {
				timeoutTask.cancel();
				timeoutTask = null;
			}

			//Create and start a new timeout-handler
			timeoutTask = new TimerTask() {
				@Override
				public void run() {
					sendPing();
				}
			};
			timer.schedule(timeoutTask, pingDelay);
		}
		
	  /**
	   * Runs on the Timer thread and reuses pingObject, overwriting its ping value with the
	   * current time in ms; a write failure stops the client inside sendData.
	   */
	  final void sendPing() {
		  
	    try {
	    	//Create object if missing
	    	if ( pingObject==null ) {
	    		pingObject = new JSONObject();
	    	}
	    	
	    	//Set data
	    	pingObject.put("ping", System.currentTimeMillis());
	    	
	    	//Send as data
	    	Log.d(tag, "[" + this + "]sendPing() sending ping...");
	    	sendData(pingObject.toString());
	
	    } catch (Exception e) {
	    	Log.e(tag, "[" + this + "]sendPing() ERROR", e);
	    }
	    
	  }
	  
	  /**
	   * Non-JSON text, or JSON without a pong key, is ordinary data for the listener.
	   */
	  private boolean handlePong(String data) {
	    try {
	      JSONObject obj = new JSONObject(data);
	      if (obj.has("pong")) {
	        Log.d(tag, "[" + this + "]handlePong() received pong");
	        resetTimeout();
	        return true;
	      }
	    } catch (JSONException e) {
	      // Not JSON
	    }
	    return false;
	  }

		public void setAuthenticated(boolean authenticated) {
			this.authenticated = authenticated;
		}

		public boolean isAuthenticated() {
			return authenticated;
		}

		public void setLiveDataActive(boolean liveDataActive) {
			this.liveDataActive = liveDataActive;
		}

		public boolean isLiveDataActive() {
			return liveDataActive;
		}
		
	}

}
