// Stand-in for the New Relic agent's trace interface (the agent is not served by a reachable
// registry). Nothing the app calls is declared on it.
package com.newrelic.agent.android.api.v2;

public interface TraceFieldInterface {
}
