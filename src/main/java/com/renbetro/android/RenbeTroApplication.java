/*
 * Holds the process-wide state: service objects built on first use, the catalogue fetched from the
 * server, the player being registered and the logged-in player, the Eyetivity and inventory lists,
 * and network-status listeners. Start-up goes through startInitiation, whose background thread
 * calls initiate to fetch regions, supported countries, games and providers. It then either
 * reports one error to the listener, or marks the app initiated, tells the listener and begins
 * prefetching game icons one at a time. getRegions, getGames, getEyetivities and getInventory hand
 * out fresh copies, while getProviders returns the held list itself.
 */
package com.renbetro.android;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.renbetro.android.communication.DBManager;
import com.renbetro.android.communication.OnApplicationInitiatedListener;
import com.renbetro.android.communication.ServerCommunication;
import com.renbetro.android.data.Country;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.Game;
import com.renbetro.android.data.InventoryItem;
import com.renbetro.android.data.Provider;
import com.renbetro.android.data.Region;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.data.SupportedCountries;
import com.renbetro.android.pusher.RenbeTroPusher;
import com.renbetro.android.receiver.ConnectivityChangeReceiver;
import com.renbetro.android.util.MonitoringUtil;
import com.renbetro.android.util.NetworkUtil;
import com.renbetro.android.util.NotificationSchedulingManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import se.altevel.androidutil.AbstractApplication;
import se.altevel.androidutil.communication.OnErrorListener;
import se.altevel.androidutil.util.FileUtil;
import se.altevel.androidutil.work.ImageManager;
import se.altevel.androidutil.work.WorkerManager;

/**
 * Casino saga application that keeps track of the current logged in player.
 */
public class RenbeTroApplication extends AbstractApplication {

	/**
	 * Also passed as the message to the listener's onError when a start-up fetch fails.
	 */
	private static final String TAG = RenbeTroApplication.class.getName();

	private ServerCommunication mServerCommunication;
	private DBManager mDBManager;
	private List<Region> mRegionList;
	private List<Provider> mProvidersList;
	private SupportedCountries mSupportedCountries;
	private List<Game> mGameList;
	private List<Eyetivity> mEyetivites;
	private List<InventoryItem> mInventoryList;
	private WorkerManager mWorkerManager;
	private RenbeTroPusher mPusherClient;
	private RegisteredPlayer mCurrentPlayer;
	private RegisterPlayerRequest mPlayer;
	private ImageManager mImageManager;
	private RenbeTroSettings mSettings;
	private MonitoringUtil mMonitoringUtil;
	private NotificationSchedulingManager mNotificationSchedulingManager;

	/**
	 * Index of the next game in mGameList whose icon downloadGameImages fetches. It is never
	 * reset, so a later successful initiation resumes from the current count.
	 */
	private int mDownloadedGameImages = 0;
	private List<NetworkUtil.OnNetworkStatusChangeListener> mNetworkListeners;

	/**
	 * Set only by a fully successful NetworkInitializer run; serverRequestResponded will not
	 * notify until it is true.
	 */
	private boolean mIsInitiated;
	/**
	 * Compared with mNumberOfInitResponses so that only the response that evens the two counts
	 * notifies the listener.
	 */
	private int mNumberOfInitRequests;
	private int mNumberOfInitResponses;
	private boolean mErrorHasOccurred;
	/**
	 * Built by initiate even when its fetches fail; null before the first initiate call.
	 */
	private String mPromotionUrl;

	@Override
	public void onCreate() {
		super.onCreate();
		// Counters start at zero so the first initiation's single request and response match.
		mNumberOfInitRequests = 0;
		mNumberOfInitResponses = 0;
		readCachedData();

		getMonitoringUtil().trackStartup();

		// Registered for the whole process; nothing in this class unregisters it.
		registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public WorkerManager getWorkerManager() {
		if (mWorkerManager == null) {
			mWorkerManager = new WorkerManager();
		}
		return mWorkerManager;
	}

	public DBManager getDBManager() {
		if (mDBManager == null) {
			mDBManager = new DBManager(this);
		}
		return mDBManager;
	}

	public ServerCommunication getServerCommunication() {
		if (mServerCommunication == null) {
			// The language code is read once, when the instance is first built. Creating the
			// server link also creates the worker and DB managers if they do not exist yet.
			mServerCommunication = new ServerCommunication(getApplicationContext(), Locale.getDefault().getLanguage(), getWorkerManager(), getDBManager());
		}
		return mServerCommunication;
	}

	public RenbeTroSettings getSettings() {
		if (mSettings == null) {
			mSettings = new RenbeTroSettings(this);
		}
		return mSettings;
	}

	public List<Region> getRegions() {
		// Never null: empty when no region list has been fetched or when FileUtil.hasData rejects
		// it.
		ArrayList<Region> regions = new ArrayList<>();
		if (FileUtil.hasData(mRegionList)) {
			regions.addAll(mRegionList);
		}
		return regions;
	}

	public List<Game> getGames() {
		ArrayList<Game> games = new ArrayList<>();
		if (FileUtil.hasData(mGameList)) {
			games.addAll(mGameList);
		}
		return games;
	}

	public RenbeTroPusher getPusherClient() {
		if (mPusherClient == null) {
			mPusherClient = new RenbeTroPusher(this);
		}
		return mPusherClient;
	}

	public void setCurrentPlayer(RegisteredPlayer aPlayer) {
		mCurrentPlayer = aPlayer;

	}

	public RegisteredPlayer getCurrentPlayer() {
		return mCurrentPlayer;
	}

	public SupportedCountries getSupportedCountries() {
		// Null until a call to initiate has fetched the countries.
		return mSupportedCountries;
	}

	/**
	 * Each fetch has its own try so one failing call leaves the others to run. A failed fetch
	 * keeps the field's previous value, which is null before the first success, and makes this
	 * return false.
	 */
	public boolean initiate() {
		boolean fetched = true;
		try {
			mRegionList = getServerCommunication().getRegions();
		} catch (Throwable e) {
			fetched = false;
		}

		try {
			List<Country> countries = getServerCommunication().getSupportedCountries();
			// The wrapper is replaced only after the fetch returns, so a throwing fetch leaves the
			// previous wrapper in place.
			mSupportedCountries = new SupportedCountries();
			mSupportedCountries.setCountries(countries);
		} catch (Throwable e) {
			fetched = false;
		}

		try {
			mGameList = getServerCommunication().getGames();
		} catch (Throwable e) {
			fetched = false;
		}

		try {
			mProvidersList = getServerCommunication().getProviders();
		} catch (Throwable e) {
			fetched = false;
		}

		// Image base URL formatted with the server URL, followed by the promotion path formatted
		// with the device language code.
		mPromotionUrl = getString(R.string.config_image_base_url_fmt, getString(R.string.config_server_url)) + getString(R.string.image_request_promotion_fmt, Locale.getDefault().getLanguage());
		return fetched;
	}

	public List<Provider> getProviders() {
		// Returns the held list rather than a copy, and null before the first successful fetch.
		return mProvidersList;
	}

	private void readCachedData() {
	}

	private void storeDataToCache() {
	}

	private synchronized void serverRequestSent() {
		// Counts the request and clears the error flag so that this initiation can report its own
		// first error.
		mNumberOfInitRequests++;
		mErrorHasOccurred = false;
	}

	private synchronized void serverRequestResponded(OnApplicationInitiatedListener aListener) {
		mNumberOfInitResponses++;
		// With overlapping runs A and B, the counts go requests 1, 2, then responses 1 (A, no
		// match) and 2 (B, match), so only the last to finish notifies. A failed first run
		// followed by a successful one gives 1/1, then 2/2, and the second notifies.
		if (mNumberOfInitRequests == mNumberOfInitResponses && (mIsInitiated == true)) {
			aListener.onApplicationInitiated();
		}
	}

	/**
	 * A failed request counts as answered, so a later initiation can still complete the count.
	 * mErrorHasOccurred is cleared by each new request, so each initiation's listener hears its
	 * first error only.
	 */
	private synchronized void serverRequestError(String aMessage, OnErrorListener.Error theError, OnApplicationInitiatedListener aListener) {
		mNumberOfInitResponses++;
		if (mErrorHasOccurred == false) {
			mErrorHasOccurred = true;
			aListener.onError(aMessage, theError);
		}
	}

	/**
	 * Fetches one icon at a time, and each Picasso callback advances the index and recurses. With
	 * 3 games the fetches are 0, 1 and 2, then the index reaches 3 and the chain stops. Reads
	 * mGameList without a null check, so it is called only after a successful initiation.
	 */
	private void downloadGameImages() {
		String baseUrl = getString(R.string.config_image_base_url_fmt, getString(R.string.config_server_url));
		if (mDownloadedGameImages < mGameList.size()) {

			Game game = mGameList.get(mDownloadedGameImages);

			// Icon path formatted with the game's provider in lower case and the game key,
			// appended to the image base URL.
			String imgUrl = baseUrl + getString(R.string.image_request_game_icon_fmt, game.getProvider().toLowerCase(), game.getKey());

			Picasso.with(this).load(Uri.parse(imgUrl)).fetch(new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					mDownloadedGameImages++;
					downloadGameImages();
				}

				@Override
				public void onError() {
					mDownloadedGameImages++;
					downloadGameImages();
				}
			});

		}
	}

	public boolean isInitiated() {
		return mIsInitiated;
	}

	/**
	 * Runs the start-up fetches on a new thread; aListener hears from that thread.
	 */
	public void startInitiation(OnApplicationInitiatedListener aListener) {
		new Thread(new NetworkInitializer(aListener)).start();
	}

	public String getPromotionUrl() {
		return mPromotionUrl;
	}

	/**
	 * Carries the listener into the background thread so the fetch results can be reported to it.
	 */
	class NetworkInitializer implements Runnable {

		OnApplicationInitiatedListener listener;

		public NetworkInitializer(OnApplicationInitiatedListener aListener) {
			listener = aListener;
		}

		/**
		 * The catalogue is in when every fetch of initiate() succeeded and none of its parts is
		 * missing.
		 */
		@Override
		public void run() {
			serverRequestSent();
			boolean fetched = initiate();
			if (!fetched || mRegionList == null || mSupportedCountries == null || mGameList == null || mProvidersList == null) {
				serverRequestError(TAG, OnErrorListener.Error.NETWORK, listener);
			} else {
				mIsInitiated = true;
				serverRequestResponded(listener);
				// Icon prefetching starts on this background thread after the listener has been
				// called.
				downloadGameImages();
			}
		}

	}

	public RegisterPlayerRequest getPlayer() {
		// Returns the same request object on every call until resetPlayer swaps in a new, empty
		// one.
		if (mPlayer == null) {
			mPlayer = new RegisterPlayerRequest();
		}
		return mPlayer;
	}

	public RegisterPlayerRequest resetPlayer() {
		mPlayer = new RegisterPlayerRequest();
		return mPlayer;
	}

	public ImageManager getImageManager() {
		if (mImageManager == null) {
			mImageManager = new ImageManager(this, getWorkerManager(), 1, null);
		}
		return mImageManager;
	}

	public String getFullBossImageUrl(int aPP, Region aRegion) {
		String baseUrl = getString(R.string.config_image_base_url_fmt, getString(R.string.config_server_url));
		// When no region is given, it is looked up from the entry PP. If no region matches, the
		// URL is built with an empty boss key.
		if (aRegion == null) {
			aRegion = getRegionByPP(aPP);
		}
		String key = "";
		if (aRegion != null) {
			key = aRegion.getBossKey();
		}
		return baseUrl + getString(R.string.image_request_boss_full_fmt, key);
	}

	public Region getRegionByPP(int aPP) {
		Region region = null;
		// Scans a copy of the regions without breaking out of the loop, so the last region with a
		// matching entry PP wins. Returns null when none match.
		for (Region reg : getRegions()) {
			if (reg.getEntryPP() == aPP) {
				region = reg;
			}
		}
		return region;
	}

	public void setEyetivities(List<Eyetivity> aEyetivities) {
		if (mEyetivites == null) {
			mEyetivites = new ArrayList<>();
		} else {
			mEyetivites.clear();
		}

		// Replaces the contents of the held list in place.
		mEyetivites.addAll(aEyetivities);

		// The comparison is reversed (rhs against lhs), so a later creation date sorts first: the
		// list runs newest to oldest.
		Collections.sort(mEyetivites, new Comparator<Eyetivity>() {

			@Override
			public int compare(Eyetivity lhs, Eyetivity rhs) {
				return rhs.getCreationDate().compareTo(lhs.getCreationDate());
			}
		});
	}

	public List<Eyetivity> getEyetivities() {
		ArrayList<Eyetivity> eyetivites = new ArrayList<>();
		if (FileUtil.hasData(mEyetivites)) {
			eyetivites.addAll(mEyetivites);
		}
		return eyetivites;
	}

	public void setInventoryList(List<InventoryItem> aList) {
		if (mInventoryList == null) {
			mInventoryList = new ArrayList<>();
		} else {
			mInventoryList.clear();
		}

		mInventoryList.addAll(aList);

	}

	public List<InventoryItem> getInventory() {
		ArrayList<InventoryItem> list = new ArrayList<>();
		if (mInventoryList != null) {
			for (InventoryItem it : mInventoryList) {
				// Null entries are dropped from the copy; the held list keeps them.
				if (it != null)
					list.add(it);
			}
		}
		return list;
	}

	public void addNewEyetivity(Eyetivity aEyetivity) {

		if (FileUtil.hasData(aEyetivity)) {
			if (mEyetivites == null) {
				mEyetivites = new ArrayList<>();
			}
			// Appends to the end without re-sorting by creation date.
			mEyetivites.add(aEyetivity);
		}
	}

	public void networkStatusChanged(NetworkUtil.NetworkStatus aNetworkStatus) {
		if (mNetworkListeners != null) {

			// Iterates over a copy, so a listener can register or unregister during its callback
			// without a ConcurrentModificationException.
			for (NetworkUtil.OnNetworkStatusChangeListener listener : new ArrayList<>(mNetworkListeners)) {
				listener.onNetworkStatusChanged(aNetworkStatus);
			}
		}
	}

	public void registerForNetworkChanges(NetworkUtil.OnNetworkStatusChangeListener aListener) {
		if (mNetworkListeners == null) {
			mNetworkListeners = new ArrayList<>();
		}
		// Duplicates are kept: a listener added twice is called twice, and each unregister call
		// removes one occurrence.
		mNetworkListeners.add(aListener);
	}

	public void unregisterForNetworkChanges(NetworkUtil.OnNetworkStatusChangeListener aListener) {
		if (mNetworkListeners != null && mNetworkListeners.contains(aListener)) {
			mNetworkListeners.remove(aListener);
		}
	}

	public Game findGameByKey(String key){
		if(mGameList != null){
			// Returns the first game whose key equals the argument, or null when the list is
			// missing or nothing matches.
			for (Game game : mGameList) {
				if(game.getKey().equals(key)){
					return game;
				}
			}
		}
		return null;
	}
	
	public MonitoringUtil getMonitoringUtil(){
		if(mMonitoringUtil == null){
			mMonitoringUtil = new MonitoringUtil(this);
		}
		return mMonitoringUtil;
	}
	
	public NotificationSchedulingManager getNotificationSchedulingManager(){
		if(mNotificationSchedulingManager == null){
			mNotificationSchedulingManager = new NotificationSchedulingManager(this);
		}
		return mNotificationSchedulingManager;
	}
	
	public void updateAllNotificationTimers(){
		getNotificationSchedulingManager().scheduleAllReminders();
	}
}
