package com.renbetro.android.pusher;

import android.content.Context;
import android.util.Log;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.communication.OnPusherEventListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.NetEntSessionChanged;
import com.renbetro.android.data.PlayerChanged;
import com.renbetro.android.data.SessionExpired;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import se.altevel.androidutil.parser.json.JSONParser;
import se.altevel.androidutil.util.FileUtil;

/**
 * Keeps one Pusher connection on the current player's private channel. It applies pushed changes
 * to the current player and passes each event on to the registered listeners.
 */
public class RenbeTroPusher {
	
	// Logging entry tag
	private static final String TAG = RenbeTroPusher.class.getName();
	
	// The reconnection delay constants
	private static final int mConnectionDelayMultiplicity = 2;
	/**
	 * Reconnect backoff: the delay doubles while it is below 60000 ms, e.g. 1000, 2000, 4000, …,
	 * 32000, 64000, then stays at 64000.
	 */
	private static final int mMaxConnectionDelay = 60 * 1000;
	private static final int mStartConnectionDelay = 1 * 1000;
	
	// The pusher events
	private static final String PUSHER_EVENT_PLAYER_CHANGED = "playerChanged";
	private static final String PUSHER_EVENT_SESSION_EXPIRED = "sessionExpired";
	private static final String PUSHER_EVENT_EYETIVITY_CHANGED = "eyeChanged";
	private static final String PUSHER_EVENT_FRESSPINS_ACTIVATED = "freespinsActivated";
	private static final String PUSHER_EVENT_NET_ENT_SESSION_CHANGED = "netEntSessionChanged";
	
	// Token String
	private static final String PUSHER_KEY_SESSION_TOKEN = "sessionToken";
	
	// Username
	private static final String PUSHER_KEY_USERNAME = "username";
	
	// The pusher instance
	private Pusher mPusher;
	
	// A boolean that determines if the pusher library is connected
	private volatile boolean mPusherConnected = false;
	/**
	 * Reset to the start value on every CONNECTED state, so each new outage starts its backoff
	 * over.
	 */
	private int mDelay = mStartConnectionDelay;
	
	// The channel used for pusher
	private Channel mChannel;
	
	// The listeners
	private List<OnPusherEventListener> mPusherEventListeners;
	
	// The context given in the constructor
	private Context mContext;
	
	// The application cast
	private RenbeTroApplication mApp;
	
	/**
	 * The constructor which stores the context object
	 * 
	 * @param context the activity context
	 */
	public RenbeTroPusher(Context context) {
		
		// Store the context
		mContext = context;
		// Requires the application object to be a RenbeTroApplication; any other application
		// class throws ClassCastException here.
		mApp = (RenbeTroApplication) context.getApplicationContext();
	}
	
	/**
	 * The method which registers the Pusher library and listens
	 * on the server.
	 */
	public void registerPusher() {
		
		// Don't register if there is no player
		if (FileUtil.hasData(mApp.getCurrentPlayer())) {
			// Setup the authorizer with the session token and the username
			HttpAuthorizer authorizer = new HttpAuthorizer(mContext.getString(R.string.config_rush_play_push_auth_url, mContext.getString(R.string.config_server_url)));
			
			// The session token and username go into the query string of the private-channel auth
			// request, so both must be current when this runs.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(PUSHER_KEY_SESSION_TOKEN, mApp.getServerCommunication().getToken());
			params.put(PUSHER_KEY_USERNAME, mApp.getCurrentPlayer().getUsername());
			
			authorizer.setQueryStringParameters(params);
			
			// Setup the options with the authorizer and the push server from the settings
			int port = mContext.getResources().getInteger(R.integer.config_rush_play_push_port);
			PusherOptions options = new PusherOptions().setAuthorizer(authorizer)
					.setHost(mContext.getString(R.string.config_rush_play_push_host)).setWsPort(port).setWssPort(port)
					.setEncrypted(mContext.getResources().getBoolean(R.bool.config_rush_play_push_encrypted));
			
			// Create the Pusher object
			mPusher = new Pusher(mContext.getString(R.string.config_rush_play_push_key), options);
	
			// Connect to the server
			mPusher.connect(new ConnectionEventListener() {
				public void onConnectionStateChange(ConnectionStateChange change) {
					Log.d(TAG, "State changed to " + change.getCurrentState()
							+ " from " + change.getPreviousState());
					
					// Reconnects only after a drop from a connection that once reached CONNECTED.
					// A first connect that never succeeds is not retried, and unRegisterPusher
					// clears the flag to suppress this.
					if (change.getCurrentState() == ConnectionState.DISCONNECTED && (mPusher != null && mPusherConnected)) {						
						if (mDelay < mMaxConnectionDelay) {
							// The delay doubles before the wait, so the first retry waits 2000 ms,
							// not 1000.
							mDelay = mDelay * mConnectionDelayMultiplicity;
						}
						
						// Blocks the thread that delivers this callback for the whole delay, then
						// builds a fresh Pusher through registerPusher unless unRegisterPusher ran
						// meanwhile.
						delayedConnect(mDelay);
					}
					
					if (change.getCurrentState() == ConnectionState.CONNECTED) {
						mPusherConnected = true;
						mDelay = mStartConnectionDelay;
					}
				}
				
				public void onError(String message, String code, Exception e) {
					Log.e(TAG, "There was a problem connecting!");
				}
			}, ConnectionState.ALL);
	
			// Subscribe to the private channel of the current player
			mChannel = mPusher.subscribePrivate(mApp.getCurrentPlayer().getPrivateChannel(), new PrivateChannelEventListener() {
				public void onAuthenticationFailure(String message, Exception e) {
					Log.e(TAG, String.format("Authentication failure due to [%s], exception was [%s]", message, e));
				}
	
				public void onSubscriptionSucceeded(String channelName) {
				}
	
				// Events are dispatched by name. A JSONException drops the event after logging,
				// without touching the player or the listeners.
				public void onEvent(String channelName, String eventName, String data) {
					if (eventName.equals(PUSHER_EVENT_PLAYER_CHANGED)) {
						JSONParser<PlayerChanged> parser = new JSONParser<PlayerChanged>(PlayerChanged.class);
						
						try {
							PlayerChanged info = parser.parseJSONObject(data);
							
							if (info != null) {
								// Only fields that are present are applied.
								if (FileUtil.hasData(info.getBalanceCents())) {
									mApp.getCurrentPlayer().updateBalanceInCents(info.getBalanceCents());
								}
								
								// Here a PP or XP of 0 is skipped even when present, unlike
								// sessionExpired, which has no such check.
								if (FileUtil.hasData(info.getPP()) && info.getPP() != 0) {
									mApp.getCurrentPlayer().setPP(info.getPP());
								}
								
								if (FileUtil.hasData(info.getXP()) && info.getXP() != 0) {
									mApp.getCurrentPlayer().setXP(info.getXP());
								}
								
								// Forward the playerChanged event to the listeners
								if (mPusherEventListeners != null &&  !mPusherEventListeners.isEmpty()) {
									
									for (OnPusherEventListener listener: mPusherEventListeners) {
										listener.onPlayerChanged(info);
									}
								}
							}
						} catch (JSONException e) {
							Log.e(TAG, "JSONException while parsing the pusher response.");
						}
						
						
					} else if (eventName.equals(PUSHER_EVENT_SESSION_EXPIRED)) {
						JSONParser<SessionExpired> parser = new JSONParser<SessionExpired>(SessionExpired.class);
						
						try {
							SessionExpired info = parser.parseJSONObject(data);
							
							// An expiry carrying a token from a different session is ignored
							// entirely. One without a token always applies to this session.
							if (info != null) {
								// Only handle the event if it has no token or the token matches the current session
								if ((!FileUtil.hasData(info.getToken())) || (FileUtil.hasData(info.getToken()) && mApp.getServerCommunication().getToken().equals(info.getToken()))) {
									// The reason is not used yet
									if (FileUtil.hasData(info.getReason())) {
									}
								
									// Save the balance if the data isn't null
									if (FileUtil.hasData(info.getBalanceCents())) {
										mApp.getCurrentPlayer().updateBalanceInCents(info.getBalanceCents());
									}
									
									if (FileUtil.hasData(info.getPP())) {
										mApp.getCurrentPlayer().setPP(info.getPP());
									}
									
									if (FileUtil.hasData(info.getXP())) {
										mApp.getCurrentPlayer().setXP(info.getXP());
									}
									
									// The region key is not used yet
									if (FileUtil.hasData(info.getRegionKey()))  {
									}
									
									// Send out the event to listeners
									if (mPusherEventListeners != null &&  !mPusherEventListeners.isEmpty()) {
										for (OnPusherEventListener listener : mPusherEventListeners) {
											listener.onSessionExpired(info);
										}
									}
								}
							}
						} catch (JSONException e) {
							Log.e(TAG, "JSONException while parsing the pusher response.");
						}
							
					} else if (eventName.equals(PUSHER_EVENT_EYETIVITY_CHANGED)) {
						JSONParser<Eyetivity> parser = new JSONParser<Eyetivity>(Eyetivity.class);
						
						try {
							// Parse the response
							Eyetivity info = parser.parseJSONObject(data);
							
							// The eyetivity is stored only when parsing gave a value.
							if (info != null) {
								// Store the new eyetivity in the application
								mApp.addNewEyetivity(info);
							}
							
							// Send out the event to listeners
							if (mPusherEventListeners != null &&  !mPusherEventListeners.isEmpty()) {
								// Listeners are notified even when parsing returned null, so
								// onEyeChanged can receive null.
								for (OnPusherEventListener listener : mPusherEventListeners) {
									listener.onEyeChanged(info);
								}
							}
							
						} catch (JSONException e) {
							Log.e(TAG, "JSONException while parsing the pusher response.");
						}
						
					} else if (eventName.equals(PUSHER_EVENT_FRESSPINS_ACTIVATED)) {
						// Send out the event to listeners
						if (mPusherEventListeners != null &&  !mPusherEventListeners.isEmpty()) {
							for (OnPusherEventListener listener : mPusherEventListeners) {
								listener.onFreespinsActivated();
							}
						}
						
					} else if (eventName.equals(PUSHER_EVENT_NET_ENT_SESSION_CHANGED)) {
						JSONParser<NetEntSessionChanged> parser = new JSONParser<NetEntSessionChanged>(NetEntSessionChanged.class);
						
						try {
							NetEntSessionChanged info = parser.parseJSONObject(data);
							
							// The stored session id is replaced only when the event carries one.
							if ((info != null) && (FileUtil.hasData(info.getNetEntSessionId()))) {							
								// Update the local authentication parameters
								mApp.getCurrentPlayer().setNetEntSessionId(info.getNetEntSessionId());
							}
		
							// Send out the event to listeners
							if (mPusherEventListeners != null &&  !mPusherEventListeners.isEmpty()) {
								// Listeners are told in every case that parsed, with no payload;
								// they read the current player.
								for (OnPusherEventListener listener : mPusherEventListeners) {
									listener.onNetEntSessionChanged();
								}
							}
						} catch (JSONException e) {
							Log.e(TAG, "JSONException while parsing the pusher response.");
						}
						
					} else {
						// Only the five event names passed to subscribePrivate are bound, so this
						// branch runs only if that list and these branches differ.
						Log.e(TAG, "The event: " + eventName + " is not handled. Please add it to the onEvent() method");
					}
				}
			}, PUSHER_EVENT_PLAYER_CHANGED, PUSHER_EVENT_SESSION_EXPIRED, PUSHER_EVENT_EYETIVITY_CHANGED, PUSHER_EVENT_FRESSPINS_ACTIVATED, PUSHER_EVENT_NET_ENT_SESSION_CHANGED);
		}
	}

	/**
	 * The method which retries connecting to Pusher after the given delay.
	 * 
	 * @param delay the delay on which to connect again.
	 */
	private void delayedConnect(int delay) {
		// Wait before connecting again
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error letting the thread sleep", e);
		}
		
		// Connect again, unless unRegisterPusher ran during the wait
		if (mPusherConnected) {
			registerPusher();
		}
	}
	
	/**
	 * The method which unregisters the Pusher library and disconnects
	 * from the server.
	 */
	public void unRegisterPusher() {
		// Cleared before disconnecting so the resulting DISCONNECTED state does not schedule a
		// reconnect.
		mPusherConnected = false;
		
		// Does nothing if registerPusher found no player and never subscribed.
		if (mPusher != null && mChannel != null) {
			// Unsubscribe from the channel
			try {
				mPusher.unsubscribe(mChannel.getName());
			} catch (Exception e) {
				// Logged and swallowed so that disconnect still runs.
				Log.e(TAG, "Exception while unsubscribing from channel", e);
			}
			
			// Disconnect from the server
			mPusher.disconnect();
		}
	}
	
	/**
	 * The list is created on first use. The same listener can be added twice and is then called
	 * twice per event.
	 */
	public void registerPusherEventListener(OnPusherEventListener listener) {
		if (mPusherEventListeners == null) {
			mPusherEventListeners = new ArrayList<OnPusherEventListener>();
		}
		
		mPusherEventListeners.add(listener);
	}
	
	/**
	 * Removes only one occurrence of a listener that was added more than once.
	 */
	public void unregisterPusherEventListener(OnPusherEventListener listener) {
		if (mPusherEventListeners != null) {
			if (mPusherEventListeners.contains(listener)) {
				mPusherEventListeners.remove(listener);
			}
		}
	}
}
