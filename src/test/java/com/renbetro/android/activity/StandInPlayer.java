/*
 * Test helper that creates players on StandInServer and logs them in through the app's own log-in
 * path. register and http talk to the server over a plain HttpURLConnection. logIn goes through
 * LoginActivity.logIn, then polls with waitFor until the application holds the player. waitFor and
 * http are shared with the activity tests.
 */
package com.renbetro.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.data.RegisteredPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Test helper: registers a player on the stand-in and logs in through the app's own sequence.
 */
public final class StandInPlayer {

    public static final String PASSWORD = "secret1";

    private StandInPlayer() {
    }

    /** Registers a player directly on the stand-in (setup only). */
    public static void register(String username) throws Exception {
        // The JSON is built by plain concatenation, so the user name must not contain quotes or
        // backslashes.
        String body = "{\"username\":\"" + username + "\",\"email\":\"" + username + "@example.com\",\"password\":\""
                + PASSWORD + "\",\"avatar\":\"Yoda\",\"countryCode\":\"SE\"}";
        // http returns an error as its status code in digits, so a body starting with "{" means
        // the server accepted the registration.
        assertTrue(http("POST", "/api/register", null, body).startsWith("{"));
    }

    /** Logs in through LoginActivity.logIn and waits until the player is there. */
    public static RegisteredPlayer logIn(final RenbeTroApplication app, String username) {
        LoginActivity.logIn(app, username, PASSWORD, new Callback<RegisteredPlayer>() {
            @Override
            public void success(RegisteredPlayer player, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        // logIn returns at once, so the test waits until the callback chain has stored the player
        // in the application.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getCurrentPlayer() != null;
            }
        });
        return app.getCurrentPlayer();
    }

    /** Runs the main looper until the condition holds (background threads and HTTP feed it). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // The timeout throws an AssertionError, which is not an Exception, so the catch
                // below lets it through unchanged.
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                // Sleeping first gives background threads time to post their results before the
                // looper is idled.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // Any exception from the condition or the sleep becomes an AssertionError, so callers
            // need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** A plain request to the stand-in, to read its state; answers the body or the HTTP code. */
    public static String http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 300 and above the body is not read. The code is returned as text, such as
        // "401".
        if (c.getResponseCode() >= 300) {
            return String.valueOf(c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
