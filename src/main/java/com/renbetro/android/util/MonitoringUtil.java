package com.renbetro.android.util;

import android.content.Context;

import com.renbetro.android.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.newrelic.agent.android.NewRelic;

/**
 * Utility class for tracking events using Google Analytics and New Relic "agents"
 */
public class MonitoringUtil {

    public static final String ACTION_PASSWORD_RESET = "password_reset";
    public static final String ACTION_REGISTRATION = "registration_submitted";
    public static final String ACTION_PLAY = "game_started";
    public static final String ACTION_MENU = "menu_click";
    public static final String ACTION_NOTIFICATION = "local_notification";


    private Tracker mTracker;
    private Context mContext;

    private static final String CATEGORY_BUTTON_PRESSED = "button_events";
    private static final String CATEGORY_APP_LAUNCHED_FROM_NOTIFICATION = "mobile_event_launch";


    public MonitoringUtil(Context context) {
        this.mContext = context;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // One tracker per instance, configured from the app_tracker XML resource.
        mTracker = analytics.newTracker(R.xml.app_tracker);
    }

    /**
     * Starts New Relic and reports a new analytics session
     */
    public void trackStartup() {
        // The New Relic token comes from a string resource. The agent is started with the
        // application context, not whatever Context was passed in.
        NewRelic.withApplicationToken(mContext.getString(R.string.config_rush_play_new_relic_key))
                .start(mContext.getApplicationContext());

        // setNewSession makes this hit start a new Analytics session.
        mTracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());

    }

    /**
     * Track an event with category, action and/or label
     * @param category Event category
     * @param action Event action, also used as New Relic interaction name
     * @param label Event label
     */
    public void trackEvent(String category, String action, String label) {
        // Every tracked event also starts a New Relic interaction named after its action.
        NewRelic.startInteraction(action);
        mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Track when a new screen is shown
     * @param screenName Name of the screen shown
     */
    public void trackScreenViewed(String screenName) {
        // The screen name stays set on the tracker and is attached to later hits until it is
        // changed.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Track when a game is started
     * @param gameId ID of the game that's started
     */
    public void trackGameStarted(String gameId) {
        // A null id is replaced by a fixed label, so the event is still sent. Unlike trackEvent,
        // this does not start a New Relic interaction.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(CATEGORY_BUTTON_PRESSED)
                .setAction(ACTION_PLAY)
                .setLabel(gameId == null ? "Bad game id" : gameId).build());
    }

    /**
     * Records a launch from a notification; a null text is sent as a fixed placeholder label.
     */
    public void trackApplicationStartedViaNotification(String notificationText) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(CATEGORY_APP_LAUNCHED_FROM_NOTIFICATION)
                .setAction(ACTION_NOTIFICATION)
                .setLabel(notificationText == null ? "No notification text supplied" : notificationText)
                .build());
    }

    /**
     * Indicate that a button has been pressed by the user
     * @param button_pressed String describing the button that's pressed
     * @param screenName Label sent with the event
     */
    public void trackButtonPressed(String button_pressed, String screenName) {
        // Goes through trackEvent, so the button name also becomes a New Relic interaction.
        trackEvent(CATEGORY_BUTTON_PRESSED, button_pressed, screenName);
    }
}
