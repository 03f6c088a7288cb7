/*
 * Checks the application object under Robolectric: the app name resource, the analytics session
 * started when the app is created, and how startInitiation reports its outcome. The second test
 * reaches into ServerCommunication by reflection and swaps its REST service before each of three
 * start-ups. Each start-up must report exactly one callback to the listener, in order.
 */
package com.renbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renbetro.android.communication.OnApplicationInitiatedListener;
import com.renbetro.android.communication.ServerCommunication;
import com.renbetro.android.rest.CasinoRestApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RestAdapter;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RenbeTroApplicationTest {

    @Test
    public void startsWithItsMonitoringThroughTheStandIns() {
        RenbeTroApplication app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        assertEquals("RenbeTro", app.getString(R.string.app_name));
        boolean sessionStarted = false;
        // Any hit logged under the analytics tag that contains the session-start parameter counts
        // as the session having begun.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            sessionStarted |= item.msg.contains("sc=start");
        }
        assertTrue(sessionStarted);
    }

    @Test
    public void eachInitiationReportsWhetherTheCatalogueCameIn() throws Exception {
        StandInServer.start().reset();
        RenbeTroApplication app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        // The list is synchronized because the listener's callbacks arrive from the initiation
        // while this thread polls the list's size.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        OnApplicationInitiatedListener listener = new OnApplicationInitiatedListener() {
            public void onApplicationInitiated() {
                heard.add("initiated");
            }

            public void onError(String message, Error error) {
                heard.add("error");
            }
        };
        Field service = ServerCommunication.class.getDeclaredField("mRestService");
        service.setAccessible(true);
        CasinoRestApi server = (CasinoRestApi) service.get(app.getServerCommunication());
        // A Retrofit client whose every request throws IOException, so a start-up using it fails
        // as it would with no network.
        CasinoRestApi unreachable = new RestAdapter.Builder().setEndpoint("http://localhost:8089/api").setClient(request -> {
            throw new IOException("no network");
        }).build().create(CasinoRestApi.class);

        // loaded, then a start-up that can't reach the server, then one that can again
        for (CasinoRestApi api : new CasinoRestApi[] {server, unreachable, server}) {
            service.set(app.getServerCommunication(), api);
            // Counting before each start lets the poll wait for just this round's callback, for at
            // most 500 × 10 ms = 5 s.
            int count = heard.size();
            app.startInitiation(listener);
            for (int i = 0; i < 500 && heard.size() == count; i++) {
                Thread.sleep(10);
            }
        }
        // There is one entry per round, in order, so an extra, a missing or a reordered callback
        // changes the string.
        assertEquals("[initiated, error, initiated]", heard.toString());
    }
}
