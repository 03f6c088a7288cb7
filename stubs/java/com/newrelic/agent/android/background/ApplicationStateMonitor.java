// Stand-in for the New Relic agent's application state monitor (the agent is not served by a
// reachable registry): counts the started screens.
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {

    private static final ApplicationStateMonitor INSTANCE = new ApplicationStateMonitor();

    private int mStarted;

    public static ApplicationStateMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void activityStarted() {
        mStarted++;
    }

    public synchronized void activityStopped() {
        if (mStarted > 0) {
            mStarted--;
        }
    }
}
