// Stand-in for the New Relic agent's HTTP instrumentation (the agent is not served by a reachable
// registry): hands the connection back untouched.
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class HttpInstrumentation {

    private HttpInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
