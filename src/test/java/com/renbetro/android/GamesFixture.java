package com.renbetro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbetro.android.communication.ServerCommunication;
import com.renbetro.android.data.LoginRequest;
import com.renbetro.android.data.LoginResponse;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.data.RegisteredPlayer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.StandInServer;

/**
 * The games tests' setting: the stand-in server, its catalogue in the app and a logged-in player.
 */
public final class GamesFixture {

    private GamesFixture() {
    }

    /** A fresh stand-in and the app with the catalogue loaded as start-up loads it. */
    public static RenbeTroApplication loadCatalogue() throws Exception {
        StandInServer.start().reset();
        RenbeTroApplication app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        offMain(() -> {
            app.initiate();
            return null;
        });
        return app;
    }

    /** Registers and logs in a player through the app's ServerCommunication; it becomes the current player with the PP given. */
    public static RegisteredPlayer logIn(RenbeTroApplication app, int pp) throws Exception {
        ServerCommunication server = app.getServerCommunication();
        RegisterPlayerRequest request = new RegisterPlayerRequest();
        request.setUsername("gamer");
        request.setEmail("gamer@example.com");
        request.setPassword("secret1");
        request.setPasswordConfirmation("secret1");
        GamesFixture.<RegisteredPlayer>await(callback -> server.postPlayerRegistration(request, callback));
        GamesFixture.<LoginResponse>await(callback -> server.postLogin(new LoginRequest("gamer", "secret1"), callback));
        RegisteredPlayer player = offMain(() -> {
            try {
                return server.getPlayerInformation();
            } catch (Throwable e) {
                throw new Exception(e);
            }
        });
        player.setPP(pp);
        app.setCurrentPlayer(player);
        return player;
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<Callback<T>> call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                result.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                result.set(error);
            }
        });
        waitFor(() -> result.get() != null);
        if (result.get() instanceof RetrofitError) {
            throw (RetrofitError) result.get();
        }
        return (T) result.get();
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }
}
