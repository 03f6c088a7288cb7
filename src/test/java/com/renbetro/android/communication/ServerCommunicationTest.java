/*
 * Exercises ServerCommunication against the StandInServer, which setUp starts and resets before
 * every test. Asynchronous calls take a Result callback and then block in await, which idles the
 * Robolectric main looper until Retrofit delivers success or failure. The catalogue and player
 * getters are called directly and return their values. Tests that need a session first register a
 * player and then log in, because the login response's token is what ServerCommunication later
 * hands out from getToken. The last test uses reflection to replace the private mRestService with
 * a client that records headers, so it depends on that field's name and must run after login.
 */
package com.renbetro.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.data.GameInstance;
import com.renbetro.android.data.InventoryItem;
import com.renbetro.android.data.LoginRequest;
import com.renbetro.android.data.LoginResponse;
import com.renbetro.android.data.Provider;
import com.renbetro.android.data.Region;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.data.ValidationResponse;
import com.renbetro.android.rest.CasinoRestApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import se.altevel.androidutil.parser.json.JSONParser;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCommunicationTest {

    /**
     * Taken from the application rather than built here, so a token stored by one call is on the
     * same instance that later calls read.
     */
    private ServerCommunication mServer;

    /** Collects one Retrofit callback, idling the main looper until it arrives. */
    static class Result<T> implements Callback<T> {
        T value;
        RetrofitError error;
        /**
         * Either callback sets done, so await stops on failure as well as success. On failure
         * value stays null; on success error stays null.
         */
        boolean done;

        @Override
        public void success(T t, Response response) {
            value = t;
            done = true;
        }

        @Override
        public void failure(RetrofitError e) {
            error = e;
            done = true;
        }

        Result<T> await() throws InterruptedException {
            // Polls at most 500 times, sleeping 10 ms each time, which gives roughly 5 s plus
            // idling time. Idling is needed because Retrofit delivers callbacks on the main
            // thread, and Robolectric runs that thread's queue only when the looper is idled.
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Fails the test here, rather than returning a Result whose fields were never set,
            // when neither callback fired.
            assertTrue("no answer from the server", done);
            return this;
        }
    }

    @Before
    public void setUp() {
        // Runs before each test, so each test starts from the server's reset state regardless of
        // what earlier tests registered.
        StandInServer.start().reset();
        mServer = ((RenbeTroApplication) RuntimeEnvironment.getApplication()).getServerCommunication();
    }

    /**
     * Builds a complete registration with a matching password and confirmation. The email is the
     * username plus a fixed domain, which the first test reads back after fetching the player.
     */
    static RegisterPlayerRequest newPlayer(String username) {
        RegisterPlayerRequest player = new RegisterPlayerRequest();
        player.setUsername(username);
        player.setEmail(username + "@example.com");
        player.setPassword("secret12");
        player.setPasswordConfirmation("secret12");
        player.setFirstName("Anna");
        player.setLastName("Berg");
        player.setBirthDay("1990-01-31");
        player.setStreet("Storgatan 1");
        player.setZipCode("11122");
        player.setCity("Stockholm");
        player.setCountryId("SE");
        player.setPhoneCountryCode(46);
        player.setPhone("701234567");
        player.setGender("female");
        player.setAvatar("zelda");
        return player;
    }

    @Test
    public void registerThenLogInThenFetchThePlayer() throws Throwable {
        Result<RegisteredPlayer> registered = new Result<>();
        mServer.postPlayerRegistration(newPlayer("anna"), registered);
        assertNull(registered.await().error);
        // A successful registration must carry a private channel name that starts with "private-".
        assertTrue(registered.value.getPrivateChannel().startsWith("private-"));

        Result<LoginResponse> login = new Result<>();
        mServer.postLogin(new LoginRequest("anna", "secret12"), login);
        assertNull(login.await().error);
        // After login, ServerCommunication must report exactly the token the login response
        // carried.
        assertEquals(login.value.getToken(), mServer.getToken());

        // Called synchronously and only after login, so the player returned must be the one just
        // logged in, as matched by username and email.
        RegisteredPlayer me = mServer.getPlayerInformation();
        assertEquals("anna", me.getUsername());
        assertEquals("anna@example.com", me.getEmail());
    }

    @Test
    public void catalogueCallsGiveRegionsInAscendingPPAndProvidersWithAddresses() throws Throwable {
        List<Region> regions = mServer.getRegions();
        assertFalse(regions.isEmpty());
        // Starts at 1 so that each neighbouring pair is compared. Because the check is strict,
        // equal entry values also fail: 0, 1000, 1000 fails at the third region.
        for (int i = 1; i < regions.size(); i++) {
            assertTrue(regions.get(i - 1).getEntryPP() < regions.get(i).getEntryPP());
        }
        assertFalse(mServer.getGames().isEmpty());
        assertFalse(mServer.getSupportedCountries().isEmpty());
        // An empty provider list passes this loop, since only the play addresses of listed
        // providers are checked.
        for (Provider provider : mServer.getProviders()) {
            assertNotNull(provider.getRealPlayUrl());
            assertNotNull(provider.getDemoPlayUrl());
        }
    }

    @Test
    public void wrongPasswordFailsAndKeepsNoToken() throws Exception {
        Result<RegisteredPlayer> registered = new Result<>();
        mServer.postPlayerRegistration(newPlayer("carl"), registered);
        registered.await();
        // Clears any token left from the registration, so the null check below reflects only the
        // failed login.
        mServer.invalidateToken();

        Result<LoginResponse> login = new Result<>();
        mServer.postLogin(new LoginRequest("carl", "wrong"), login);
        assertNotNull(login.await().error);
        // The rejection must arrive as an HTTP response with status 401; getResponse is read, so a
        // failure without a response would not pass here.
        assertEquals(401, login.error.getResponse().getStatus());
        assertNull(mServer.getToken());
    }

    @Test
    public void takenUsernameFailsValidation() throws Exception {
        Result<ValidationResponse> free = new Result<>();
        mServer.getValidation("dora", free);
        // Error code 0 means the name is still free before it is registered; any non-zero code
        // afterwards means it is taken.
        assertEquals(0, free.await().value.getErrorCode());

        Result<RegisteredPlayer> first = new Result<>();
        mServer.postPlayerRegistration(newPlayer("dora"), first);
        assertNull(first.await().error);
        Result<RegisteredPlayer> second = new Result<>();
        mServer.postPlayerRegistration(newPlayer("dora"), second);
        // Registering the same username a second time must fail.
        assertNotNull(second.await().error);

        Result<ValidationResponse> taken = new Result<>();
        mServer.getValidation("dora", taken);
        assertTrue(taken.await().value.getErrorCode() != 0);
    }

    @Test
    public void absentDatesReadAsNull() throws Throwable {
        RegisterPlayerRequest request = newPlayer("erik");
        // A missing birthday must come back as null, not as some default date.
        request.setBirthDay(null);
        Result<RegisteredPlayer> registered = new Result<>();
        mServer.postPlayerRegistration(request, registered);
        assertNull(registered.await().value.getBirthday());
        // a game session that has not ended yet
        assertNull(new JSONParser<>(GameInstance.class).parseJSONObject("{\"playerId\":1,\"machineId\":2}").getEndedAt());
    }

    @Test
    public void usingAnInventoryItemSendsTheSessionToken() throws Throwable {
        Result<RegisteredPlayer> registered = new Result<>();
        mServer.postPlayerRegistration(newPlayer("fia"), registered);
        registered.await();
        Result<LoginResponse> login = new Result<>();
        mServer.postLogin(new LoginRequest("fia", "secret12"), login);
        assertNull(login.await().error);

        // The REST client answers through a client that keeps each request's Authorization header.
        final List<String> authorization = new ArrayList<>();
        Field service = ServerCommunication.class.getDeclaredField("mRestService");
        service.setAccessible(true);
        // The client lambda answers every request with 200 and a fixed JSON item body, so this
        // call reaches no server and only the outgoing headers matter.
        service.set(mServer, new RestAdapter.Builder().setEndpoint("http://localhost:8089/api").setClient(request -> {
            String value = null;
            for (Header header : request.getHeaders()) {
                // Keeps the value of the last Authorization header found, or null if there is
                // none.
                value = header.getName().equals("Authorization") ? header.getValue() : value;
            }
            authorization.add(value);
            return new Response(request.getUrl(), 200, "OK", new ArrayList<Header>(),
                    new TypedByteArray("application/json", "{\"id\":3,\"used\":true}".getBytes(StandardCharsets.UTF_8)));
        }).build().create(CasinoRestApi.class));

        Result<InventoryItem> used = new Result<>();
        mServer.putInventoryItem(3, used);
        assertNull(used.await().error);
        // Expects a single request whose header value is the login token itself, with nothing
        // added before it.
        assertEquals("[" + login.value.getToken() + "]", authorization.toString());
    }
}
