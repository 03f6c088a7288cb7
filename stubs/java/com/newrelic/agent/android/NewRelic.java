// Stand-in for the New Relic Android agent, which no reachable registry serves: the members the
// app calls, recording nothing beyond a log line.
package com.newrelic.agent.android;

import android.content.Context;
import android.util.Log;

public final class NewRelic {

    private static final String TAG = "NewRelic";

    private final String mToken;

    private NewRelic(String token) {
        mToken = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public void start(Context context) {
        Log.d(TAG, "agent started for " + context.getPackageName() + " with token " + mToken);
    }

    public static String startInteraction(String actionName) {
        Log.d(TAG, "interaction " + actionName);
        // Returns the action name itself; the New Relic agent returns an interaction id.
        return actionName;
    }
}
