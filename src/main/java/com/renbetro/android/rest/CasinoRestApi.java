/*
 * Declares the casino backend's HTTP endpoints for a Retrofit 1 client, which builds the
 * implementation from these annotations, so the paths, fixed query strings and parameter
 * annotations make up the whole request contract. Methods that return a value block the calling
 * thread until the response is parsed. Methods that take a Callback return void and deliver the
 * result or the error to that callback. Authenticated calls pass the token unchanged as the
 * Authorization header.
 */
package com.renbetro.android.rest;

import com.renbetro.android.data.ClientVersion;
import com.renbetro.android.data.Country;
import com.renbetro.android.data.ErrorMessage;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.EyetivityReadRequest;
import com.renbetro.android.data.Game;
import com.renbetro.android.data.InventoryItem;
import com.renbetro.android.data.LoginRequest;
import com.renbetro.android.data.LoginResponse;
import com.renbetro.android.data.PasswordResetRequest;
import com.renbetro.android.data.Provider;
import com.renbetro.android.data.Region;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.data.ValidationResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Definition REST api for the Casino Saga Rest API
 */
public interface CasinoRestApi {

    // Synchronous methods

    @GET("/games/mobile?client_type=android")
    public List<Game> getGames();

    /**
     * Blocking twin of playerLogin below, posting to the same path, so it must run off the main
     * thread.
     */
    @POST("/session?client_type=android")
    public LoginResponse playerLoginSync(@Body LoginRequest loginRequest);

    /**
     * Shares its path with the callback overload of getPlayerInformation; Java tells the two apart
     * only by the trailing Callback parameter.
     */
    @GET("/me?client_type=android")
    public RegisteredPlayer getPlayerInformation(@Header("Authorization") String authorization);

    /**
     * Needs the session token; the response is read as a JSON list of Eyetivity objects.
     */
    @GET("/eyetivities?client_type=android")
    public List<Eyetivity> getEyetivities(@Header("Authorization") String authorization);

    /**
     * Sends no Authorization header, so it can be called before any login.
     */
    @GET("/regions?client_type=android")
    public List<Region> getRegions();

    /**
     * Unauthenticated like getRegions, and limited by its path to enabled countries.
     */
    @GET("/countries/enabled?client_type=android")
    public List<Country> getCountries();

    @GET("/inventory?client_type=android")
    public List<InventoryItem> getInventory(@Header("Authorization") String authorization);

    /**
     * Unlike the other synchronous calls, its fixed query carries no client_type.
     */
    @GET("/providers")
    public List<Provider> getProviders();

    /**
     * Deletes the session named by the header token; the body is read into a plain Object, so
     * callers get no typed result.
     */
    @DELETE("/session?client_type=android")
    Object logout(@Header("Authorization") String sessionToken);

    // Async methods

    @GET("/updates/android")
    public void checkForUpdates(Callback<ClientVersion> callback);

    /**
     * Same endpoint and body as playerLoginSync, but the LoginResponse arrives through the
     * callback.
     */
    @POST("/session?client_type=android")
    public void playerLogin(@Body LoginRequest loginRequest, Callback<LoginResponse> response);

    /**
     * GET on the session path returns the LoginResponse for an already issued token.
     */
    @GET("/session?client_type=android")
    public void getSession(@Header("Authorization") String authorization, Callback<LoginResponse> sessionCallback);

    /**
     * Asynchronous overload of the synchronous getPlayerInformation above.
     */
    @GET("/me?client_type=android")
    public void getPlayerInformation(@Header("Authorization") String authorization, Callback<RegisteredPlayer> playerCallback);

    /**
     * Registration takes no token and no client_type.
     */
    @POST("/register")
    public void registerPlayer(@Body RegisterPlayerRequest registerPlayerRequest, Callback<RegisteredPlayer> response);

    /**
     * The value is added as another query parameter after the fixed ones, giving
     * /validate/player?attribute=username&client_type=android&value=<value>.
     */
    @POST("/validate/player?attribute=username&client_type=android")
    public void getValidation(@Query("value") String value, Callback<ValidationResponse> usernameValidationStatus);

    /**
     * The reply is parsed as an ErrorMessage, not as a player or session type.
     */
    @POST("/password")
    public void passwordReset(@Body PasswordResetRequest passwordResetRequest, Callback<ErrorMessage> passwordResetCallback);

    // Eyetivity stuff
    @PUT("/eyetivities/{id}?client_type=android")
    public void putEyetivity(@Header("Authorization") String authorization, @Path("id") Integer id, @Body EyetivityReadRequest putEyetivityRequest, Callback<Eyetivity> putEyetivityCallback);

    // Inventory stuff
    @PUT("/inventory/{itemId}?client_type=android")
    public void putInventoryItem(@Header("Authorization") String authorization, @Path("itemId") int itemId, Callback<InventoryItem> putInventoryItemCallback);

}
