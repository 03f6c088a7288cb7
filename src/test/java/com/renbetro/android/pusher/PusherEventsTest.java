/*
 * Checks that events pushed on a player's private channel reach the listener registered with the
 * application's pusher client, and that unregistering stops any reconnection. Each test registers
 * and logs in a player through StandInPlayer, then pushes through the StandInServer, whose push
 * returns how many subscribers received the event. The listener appends to the shared heard list,
 * and the test reads it; both sides lock on the list itself. tearDown unregisters the client after
 * every test.
 */
package com.renbetro.android.pusher;

import static com.renbetro.android.activity.StandInPlayer.waitFor;
import static org.junit.Assert.assertEquals;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.activity.StandInPlayer;
import com.renbetro.android.communication.OnPusherEventListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.PlayerChanged;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.data.SessionExpired;
import com.pusher.client.Pusher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PusherEventsTest {

    StandInServer server;
    RenbeTroApplication app;
    /**
     * An ordered record of listener calls, compared as a whole at the end of the first test.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.reset();
        app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        app.getPusherClient().unRegisterPusher();
    }

    /**
     * Waits twice. It first retries until a push reaches exactly one subscriber, which also covers
     * the time the client needs to subscribe. It then waits until heard holds expected entries.
     * Passing the running total, for example 3 for the third event, ties each wait to exactly one
     * new event.
     */
    void pushAndHear(final String channel, final String event, final String json, final int expected) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.push(channel, event, json) == 1;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (heard) {
                    return heard.size() == expected;
                }
            }
        });
    }

    @Test
    public void eachPushedEventReachesTheRegisteredListeners() throws Exception {
        StandInPlayer.register("cleo");
        RegisteredPlayer player = StandInPlayer.logIn(app, "cleo");
        String channel = player.getPrivateChannel();
        app.getPusherClient().registerPusherEventListener(new OnPusherEventListener() {
            void hear(String what) {
                synchronized (heard) {
                    heard.add(what);
                }
            }

            public void onPlayerChanged(PlayerChanged changedData) {
                hear("playerChanged " + changedData.getBalanceCents());
            }

            public void onEyeChanged(Eyetivity eye) {
                hear("eyeChanged " + eye.getId());
            }

            public void onSessionExpired(SessionExpired sessionExpired) {
                hear("sessionExpired " + sessionExpired.getToken());
            }

            public void onNetEntSessionChanged() {
                hear("netEntSessionChanged");
            }

            public void onFreespinsActivated() {
                hear("freespinsActivated");
            }
        });

        pushAndHear(channel, "playerChanged", "{\"balanceCents\":4321,\"pp\":1200,\"xp\":90}", 1);
        // The playerChanged push must also update the logged-in player object, not only reach the
        // listener.
        assertEquals(4321, player.getAccount().getBalanceInCents());
        assertEquals(1200, player.getPP());
        assertEquals(90, player.getXP());
        pushAndHear(channel, "eyeChanged", "{\"id\":77,\"type\":\"bossAvailable\",\"status\":\"unread\",\"createdAt\":\"2026-01-02T10:00:00Z\"}", 2);
        // The pushed entry must appear at index 0 of the application's eyetivity list.
        assertEquals(77, app.getEyetivities().get(0).getId());
        pushAndHear(channel, "freespinsActivated", "{}", 3);
        pushAndHear(channel, "netEntSessionChanged", "{\"netEntSessionId\":\"ne-2\"}", 4);
        // The listener call has no argument, yet the player's session id must take the value from
        // the payload.
        assertEquals("ne-2", player.getNetEntSessionId());
        // An expiry for another session is dropped; one for this session is heard.
        String token = app.getServerCommunication().getToken();
        // Pushed without waiting. If this expiry were heard, the count would reach 5 early and the
        // final list would hold "other" instead of the real token.
        server.push(channel, "sessionExpired", "{\"token\":\"other\"}");
        // Reaching a count of exactly 5 confirms that the mismatched expiry added nothing.
        pushAndHear(channel, "sessionExpired", "{\"token\":\"" + token + "\",\"balanceCents\":100}", 5);

        assertEquals("[playerChanged 4321, eyeChanged 77, freespinsActivated, netEntSessionChanged, sessionExpired " + token + "]",
                heard.toString());
    }

    @Test
    public void unregisteringDuringTheReconnectWaitLeavesNoConnection() throws Exception {
        StandInPlayer.register("dana");
        final String channel = StandInPlayer.logIn(app, "dana").getPrivateChannel();
        // Waits until one subscriber receives a push, which shows the client is connected and
        // subscribed.
        waitFor(() -> server.push(channel, "freespinsActivated", "{}") == 1);

        // the connection drops, which starts the 2 s wait before reconnecting; the player logs out meanwhile
        Field pusher = RenbeTroPusher.class.getDeclaredField("mPusher");
        // Reads the private mPusher field so the connection can be dropped directly, which sends
        // the client into its reconnect path.
        pusher.setAccessible(true);
        ((Pusher) pusher.get(app.getPusherClient())).disconnect();
        Thread.sleep(500);
        app.getPusherClient().unRegisterPusher();
        // Waits well past the 2 s reconnect delay. If the client had reconnected, it would have
        // resubscribed and the push below would count 1.
        Thread.sleep(4000);
        assertEquals(0, server.push(channel, "freespinsActivated", "{}"));
    }
}
