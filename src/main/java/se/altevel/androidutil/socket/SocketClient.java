/*
 * Connects to a host and port, then reads text lines on its own thread and hands each one to a
 * DataListener, answering JSON ping messages itself with a pong. start() connects and reports
 * onConnected before the reader thread begins. stop() closes the socket, reader and writer, then
 * reports onDisconnected with any read error held in error. Pong answers go out through sendData,
 * on the same writer the caller uses.
 */
package se.altevel.androidutil.socket;

import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import se.altevel.androidutil.util.FileUtil;

public class SocketClient implements Runnable {
	
	private static final String tag = SocketClient.class.getName();
	private static final Logger logger = Logger.getLogger(SocketClient.class.getName());
	
	/**
	 * The cast applies to SECOND_IN_MILLIS before the multiplication, giving (int)1000 * 10, so a
	 * connect attempt waits at most 10000 ms.
	 */
	private static final int connectTimeout = (int) DateUtils.SECOND_IN_MILLIS*10;

	private static final int bufferSize = 1024;
	
	/**
	 * Set by stop() and never reset; run() reads it to tell a requested stop from a read failure.
	 */
	private boolean stopped = false;
	
	private final InetAddress host;
	private final int port;
	
	private Thread thread;
	private Socket socket;
	private PrintWriter writer;
	private BufferedReader reader;

	private final DataListener listener;
	
	private JSONObject pongObject;

	/**
	 * The read error that ended run(), reported once by stop().
	 */
	private Exception error;
	
	
	public SocketClient(DataListener listener, InetAddress host, int port) {
		this.listener = listener;
		this.host = host;
		this.port = port;
	}
	
	public void start() throws IOException {
		
		// A second start() while the reader thread exists does nothing.
		if ( thread==null ) {		
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), connectTimeout);
				writer = new PrintWriter(socket.getOutputStream());
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				listener.onConnected(this, null);		
	
				thread = new Thread(this, "SocketClient-Thread");
				thread.start();
				
			} catch ( IOException e ) {
				// Closes whatever was already opened and reports onDisconnected before rethrowing
				// the connect or stream error.
				if ( ! stopped ) stop();
				throw e;
			}
		}
	}

	public void stop() {
		Log.d(tag, "Client-socket stopped");
		
		stopped = true;
		thread = null;
		
		//Close the socket
		if ( socket!=null ) {
			if ( socket.isConnected() ) try { socket.close(); } catch (IOException e) { }
			socket = null;
		}

		//Close the reader
		if ( reader!=null ) {
			try { reader.close(); } catch (IOException e) { }
			reader = null;
		}
		
		//Close the writer
		if ( writer!=null ) {
			writer.close();
			writer = null;
		}

		// The exception is null unless a read error ended run().
		listener.onDisconnected(this, null, error);
	}

	/**
	 * Does nothing before start() or after stop(), when writer is null; PrintWriter itself does
	 * not throw on write failures.
	 */
	public void sendData(String data) throws IOException {
		if ( writer!=null ) {
			writer.println(data);
			writer.flush();
		}
	}

	@Override
	public void run() {
		try {
			String data;
			
			//Process data
			while ( true ) {
				data = reader.readLine();

				if ( FileUtil.hasData(data) ) {
					Log.d(tag, "run() Data " + data);
					// Ping messages are answered here and never reach the listener.
					if ( ! handlePing(data) ) {
						listener.onDataReceived(this, null, data);
					}
				} else {
					Log.d(tag, "run() Data was null, stopping client");
					stop();
				}
			}
		} catch ( Exception e ) {
			// Errors after a requested stop come from the closed socket and are not reported. Any
			// other error goes to the listener once, through the stop() below.
			if ( ! stopped ) {
				logger.log(Level.SEVERE, "run() Error", e);
				error = e;
			}
		} finally {
			if ( ! stopped ) {
				stop();
			}
		}
	}
	
  private void sendPong() {
	  
    try {
    	//Create object if missing
    	if ( pongObject==null ) {
    		// One object is reused; each call overwrites its pong value with the current time in
    		// milliseconds.
    		pongObject = new JSONObject();
    	}
    	
    	//Set data
    	pongObject.put("pong", System.currentTimeMillis());
    	
    	//Send as data
    	Log.d(tag, "sendPong() sending pong...");
    	sendData(pongObject.toString());

    } catch (Exception e) {
    	Log.e(tag, "sendPong() ERROR", e);
    }
    
  }
  
  /**
   * Text that is not a JSON object throws JSONException and counts as ordinary data, as does JSON
   * without a ping key.
   */
  private boolean handlePing(String data) {
    try {
      JSONObject obj = new JSONObject(data);
      if (obj.has("ping")) {
        Log.d(tag, "handlePing() received ping");
        sendPong();
        return true;
      }
    } catch ( JSONException e ) { }    
    return false;
  }

  @Override
	public boolean equals(Object o) {
		boolean result = false;
		if ( o instanceof SocketClient) {
			SocketClient client = (SocketClient) o;
			if ( client.host.equals(this.host) ) {
				if ( client.port==this.port ) {
					result = true;
				}
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
        // Combines the two fields that equals compares, so equal clients hash alike; for example,
        // port 80 adds 80 to 13 times the host hash.
        return this.host.hashCode()*13 + this.port;
    }

}
