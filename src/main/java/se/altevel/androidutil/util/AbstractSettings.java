/*
 * Holds app settings in memory, loaded once from a private SharedPreferences file in the
 * constructor and written back only by commit(). Setters change fields alone; setLocation and
 * subclasses record what changed as bit flags through addChangeFlag. commit() hands the collected
 * flags to each listener, then clears them and saves. Subclasses load and save their own keys
 * through internalInit and internalCommit, which run after the shared keys.
 */
package se.altevel.androidutil.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractSettings {

	public static final int FIRST_STARTUP = 1;

	public static final int MEASURE_METRIC = 0;
	public static final int MEASURE_UK = 1;
	public static final int MEASURE_US = 2;

	/**
	 * Bit value that subclasses can pass to addChangeFlag; bit 1 is used by setLocation.
	 */
	protected static final int CHANGE_FLAG_EXTRA = 2;

	private static final String STARTUPS_KEY = "startups";
	private static final String MEASURE_SYSTEM_KEY = "measure_system";
	private static final String C2DM_REGISTRATION_KEY = "c2dm_reg";
	private static final String LOCATION_LAT_KEY = "loc_lat";
	private static final String LOCATION_LON_KEY = "loc_lon";
	private static final String LOCATION_ACC_KEY = "loc_acc";
	private static final String ORIENTATION_PORTRAIT_KEY = "orientation_portrait";

	/**
	 * OR of the flags set since the last commit; for example, a location change plus
	 * CHANGE_FLAG_EXTRA gives 3.
	 */
	private int changeFlags = 0;
	private int startUp;
	private int measureSystem;
	private String c2dmRegistration;
	private Location location;
	private boolean portraitMode;
	private CopyOnWriteArrayList<SettingsListener> listeners;

	private final Context context;
	private final SharedPreferences preferences;
	
	
	public AbstractSettings(Context context, String sharedPrefsName) {

		//Init preferences
		this.context = context;
		this.preferences = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		// Runs internalInit from this constructor, before the subclass's own field initializers
		// have run.
		loadPreferences(context);
		
	}

	protected Context getContext() {
		return context;
	}

	public boolean isFirstStartup() {
		// True only while the count is exactly 1: a fresh install loads 0, and one addStartup
		// makes it 1.
		return this.startUp == FIRST_STARTUP;
	}

	public int getStartUp() {
		return startUp;
	}

	public void addStartup() {
		// Changes memory only; the count persists when commit() runs.
		this.startUp++;
	}

	public void setMeasureSystem(int measureSystem) {
		this.measureSystem = measureSystem;
	}

	public int getMeasureSystem() {
		return measureSystem;
	}

	public void setC2DMRegistrationId(String registration) {
		this.c2dmRegistration = registration;
	}

	public String getC2DMRegistration() {
		return c2dmRegistration;
	}

	public void setLocation(Location location) {
		//Check if location has changed, flag 1 marks a location change
		if ( this.location==null || ! this.location.equals(location) ) {
			addChangeFlag(1);
		}
		
		//Set new location
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}


	public boolean isPortraitMode() {
		return portraitMode;
	}

	public void setPortraitMode(boolean isPortraitMode) {
		this.portraitMode = isPortraitMode;
	}

	@SuppressWarnings("deprecation")
	private void loadPreferences(Context context) {
		//Load primitives
		this.startUp = preferences.getInt(STARTUPS_KEY, 0);
		
		// The locale default applies only when no measure system is stored: US gives MEASURE_US,
		// GB, AU, CA or IE give MEASURE_UK, and any other country gives metric.
		int defaultMeasure = MEASURE_METRIC;
		Locale current = Locale.getDefault();
		String countryCode = current.getCountry();
	    if ( countryCode.equalsIgnoreCase( "US" ) ) {
	    	defaultMeasure = MEASURE_US;
	    } else if ( countryCode.equals( "GB" ) || countryCode.equals( "AU" ) || countryCode.equals( "CA" ) || countryCode.equals( "IE" ) ) {
	    	defaultMeasure = MEASURE_UK;
	    }
	    
		this.measureSystem = preferences.getInt(MEASURE_SYSTEM_KEY, defaultMeasure);
		this.c2dmRegistration = preferences.getString(C2DM_REGISTRATION_KEY, null);
		
		//Check if location is set
		if ( preferences.contains(LOCATION_LAT_KEY) && preferences.contains(LOCATION_LON_KEY) && preferences.contains(LOCATION_ACC_KEY) ) {
			this.location = new Location("Cached-location");
			this.location.setLatitude(preferences.getFloat(LOCATION_LAT_KEY, 0f));
			this.location.setLongitude(preferences.getFloat(LOCATION_LON_KEY, 0f));
			this.location.setAccuracy(preferences.getFloat(LOCATION_ACC_KEY, Float.MAX_VALUE));
		}
		
		// Portrait is the default when nothing is stored.
		this.portraitMode = preferences.getBoolean(ORIENTATION_PORTRAIT_KEY, true);

		//Internal init
		internalInit(context, preferences);
	}
	
	public void commit() {
		commit(false, null);
	}
	
	public void commit(SettingsListener skipListener) {
		commit(false, skipListener);
	}
	
	public void commit(boolean skipListeners) {
		commit(skipListeners, null);
	}

	protected void addChangeFlag(int flag) {
		changeFlags |= flag;
	}

	/**
	 * Listeners are told before the save, and changeFlags clears even when listeners are skipped,
	 * so those changes are never reported later.
	 */
	public void commit(boolean skipListeners, SettingsListener skipListener) {
		//Notify listeners with the collected change flags
		if ( listeners!=null && !skipListeners ) {
			for ( SettingsListener listener : listeners ) {
				// Compared by identity, so only that exact listener instance is passed over.
				if ( listener != skipListener ) {
					listener.onSettingsChanged(changeFlags, this);
				}
			}
		}
		changeFlags = 0;
		
		//Save preferences
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(STARTUPS_KEY, this.startUp);
		editor.putInt(MEASURE_SYSTEM_KEY, this.measureSystem);
		editor.putString(C2DM_REGISTRATION_KEY, this.c2dmRegistration);
		// A null location removes the stored coordinates, so none load on the next start.
		if ( this.location!=null ) {
			// Doubles are narrowed to float, so reloaded coordinates keep about seven significant
			// digits.
			editor.putFloat(LOCATION_LAT_KEY, (float) this.location.getLatitude());
			editor.putFloat(LOCATION_LON_KEY, (float) this.location.getLongitude());
			editor.putFloat(LOCATION_ACC_KEY, this.location.getAccuracy());
		} else {
			editor.remove(LOCATION_LAT_KEY).remove(LOCATION_LON_KEY).remove(LOCATION_ACC_KEY);
		}
		editor.putBoolean(ORIENTATION_PORTRAIT_KEY, portraitMode);
		
		//Save extra settings
		internalCommit(editor);
		
		//Apply settings
		editor.commit();
	}

	protected abstract void internalInit(Context context, SharedPreferences preferences);

	protected abstract void internalCommit(SharedPreferences.Editor editor);

	public void addListener(SettingsListener listener) {
		if ( listeners==null ) listeners = new CopyOnWriteArrayList<SettingsListener>();
		// Listeners that are equal to one already added are ignored; a new listener gets one call
		// with flags 0 right away so it can read every value.
		if ( ! listeners.contains(listener) ) {
			listeners.add(listener);
			
			//Initial notification, get all data
			listener.onSettingsChanged(0, this);
		}
	}

	public void removeListener(SettingsListener listener) {
		if ( listeners!=null ) {
			listeners.remove(listener);
		}
	}

	public interface SettingsListener {
		
		public void onSettingsChanged(int flags, AbstractSettings settings);

	}

}
