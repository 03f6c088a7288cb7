// Stand-in for the push service (Pusher protocol 5 over a plain WebSocket), for tests and local
// runs on this machine. Test-time code only, never part of the app. Started by StandInServer.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class PushServer extends WebSocketServer {

    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
    private final Random random = new Random();

    PushServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (path == null || !path.startsWith("/app/" + StandInServer.APP_KEY)) {
            sendError(conn, "Could not find app by key", 4001);
            conn.close(4001, "Unknown app key");
            return;
        }
        String socketId = random.nextInt(1000000) + "." + random.nextInt(1000000);
        socketIds.put(conn, socketId);
        channels.put(conn, ConcurrentHashMap.newKeySet());
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        conn.send(message("pusher:connection_established", null, data.toString()));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        String event = msg.has("event") ? msg.get("event").getAsString() : "";
        JsonElement d = msg.get("data");
        JsonObject data = d == null || d.isJsonNull() ? new JsonObject()
                : d.isJsonPrimitive() ? JsonParser.parseString(d.getAsString()).getAsJsonObject() : d.getAsJsonObject();
        String channel = data.has("channel") ? data.get("channel").getAsString() : null;
        Set<String> subscribed = channels.get(conn);
        // Unknown events, including client events, are dropped, whereas Pusher relays client
        // events on private and presence channels to the other subscribers.
        switch (event) {
            case "pusher:ping":
                conn.send(message("pusher:pong", null, "{}"));
                break;
            case "pusher:subscribe":
                if (channel == null || subscribed == null) {
                    sendError(conn, "No channel given", 4009);
                } else if (channel.startsWith("private-") && !(StandInServer.APP_KEY + ":"
                        + StandInServer.sign(socketIds.get(conn) + ":" + channel)).equals(
                        data.has("auth") ? data.get("auth").getAsString() : "")) {
                    sendError(conn, "Invalid signature for channel " + channel, 4009);
                } else {
                    subscribed.add(channel);
                    conn.send(message("pusher_internal:subscription_succeeded", channel, "{}"));
                }
                break;
            case "pusher:unsubscribe":
                if (channel != null && subscribed != null) subscribed.remove(channel);
                break;
            default:
                break;
        }
    }

    /**
     * Stops the server. This library version closes its server channel on stop but never its
     * selector, which keeps the port bound; closing the selector releases it.
     */
    void shutdown() throws InterruptedException {
        stop(1000);
        try {
            Field f = WebSocketServer.class.getDeclaredField("selector");
            f.setAccessible(true);
            Selector selector = (Selector) f.get(this);
            if (selector != null) selector.close();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not release the push port", e);
        }
    }

    /** Sends the event to every connection subscribed to the channel; answers how many got it. */
    int send(String channel, String event, String json) {
        String text = message(event, channel, json);
        int count = 0;
        for (Map.Entry<WebSocket, Set<String>> e : channels.entrySet()) {
            if (e.getValue().contains(channel) && e.getKey().isOpen()) {
                e.getKey().send(text);
                count++;
            }
        }
        return count;
    }

    /** Pusher message: data is always a JSON string, as the client library expects. */
    private static String message(String event, String channel, String dataJson) {
        JsonObject m = new JsonObject();
        m.addProperty("event", event);
        if (channel != null) m.addProperty("channel", channel);
        m.addProperty("data", dataJson);
        return m.toString();
    }

    private static void sendError(WebSocket conn, String text, int code) {
        JsonObject m = new JsonObject();
        m.addProperty("event", "pusher:error");
        JsonObject data = new JsonObject();
        data.addProperty("message", text);
        data.addProperty("code", code);
        m.add("data", data);
        conn.send(m.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        socketIds.remove(conn);
        channels.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) ex.printStackTrace(); // the server itself failed, e.g. port taken
    }
}
