/*
 * Wraps a Retrofit REST client created from CasinoRestApi and keeps the session token that the
 * player-specific calls pass along. The constructor reads the base URL from string resources and
 * then builds the client once, so every request method can use it straight away. postLogin and a
 * successful getSession store the token the server returns, while invalidateToken and a failed
 * getSession clear it. Methods that take a Callback run through Retrofit's asynchronous path, and
 * methods that return a value block the calling thread. Provider responses are parsed by a
 * hand-written Gson deserializer that turns the replacements object into key-to-pair entries.
 */
package com.renbetro.android.communication;

import android.content.Context;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.RenbeTroSettings;
import com.renbetro.android.R;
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
import com.renbetro.android.rest.CasinoRestApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import se.altevel.androidutil.communication.AbstractServerCommunication;
import se.altevel.androidutil.communication.NetworkWorker;
import se.altevel.androidutil.communication.OnErrorListener;
import se.altevel.androidutil.persistance.AbstractDBManager;
import se.altevel.androidutil.util.FileUtil;
import se.altevel.androidutil.work.WorkerManager;

public class ServerCommunication extends AbstractServerCommunication {

    private static final String TAG = ServerCommunication.class.getName();

    /**
     * Group name handed to the superclass together with the worker manager.
     */
    private static final String WORKER_GROUP_NAME = "ServerCommunication";

    /**
     * Endpoint for the RestAdapter, built in the constructor by formatting
     * config_rp_api_base_url_fmt with config_server_url as its only argument.
     */
    private String mBaseUrl;
    private String mGetEndUrl;
    /**
     * Created by checkRestServiceInitialized. Every request method dereferences it without a
     * check, so it must be set before any call, which the constructor ensures.
     */
    private CasinoRestApi mRestService;
    private RenbeTroSettings mSettings;
    /**
     * Session token. It is set from the LoginResponse after a successful login or session refresh,
     * set to null by invalidateToken or a failed getSession, and passed as the first argument to
     * every call that needs a token. It is null until a login succeeds.
     */
    private String mToken;
    /**
     * Language given at construction; generateHeader falls back to it when no language list has
     * been set.
     */
    private String mLanguage;
    /**
     * Preferred languages, replaced as a whole by setLanguageList; null until that method is first
     * called.
     */
    private List<String> mLanguageList;

    /**
     * Instantiate this class.
     *
     * @param context
     * @param language
     * @param workerManager
     * @param dbManager
     */
    public ServerCommunication(Context context, String language, WorkerManager workerManager, AbstractDBManager dbManager) {
        super(context, language, workerManager, WORKER_GROUP_NAME, dbManager);
        mLanguage = language;
        mBaseUrl = context.getString(R.string.config_rp_api_base_url_fmt, context.getString(R.string.config_server_url));
        mGetEndUrl = context.getString(R.string.server_request_get_requests_ending);

        // The context passed in must be the RenbeTroApplication itself; an Activity context
        // throws ClassCastException here.
        mSettings = ((RenbeTroApplication)context).getSettings();

        // Must stay the last step, because the client reads mBaseUrl, which has to hold the
        // formatted URL by then; calling it earlier would build the adapter without its endpoint.
        checkRestServiceInitialized();
    }

    /**
     * Builds the client only when none exists yet, so calling it again does nothing and keeps the
     * same service instance.
     */
    void checkRestServiceInitialized() {
        if (mRestService == null) {
            // This Gson handles only fields marked @Expose, and it routes every Provider through
            // ProviderDeserializer; the same Gson instance serializes request bodies and parses
            // responses.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(Provider.class, new ProviderDeserializer())
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(mBaseUrl)
                    .setConverter(new GsonConverter(gson))
                    .build();

            mRestService = restAdapter.create(CasinoRestApi.class);

        }
    }

    /**
     * Register a player.
     * @param playerRequest POJO containing data for registration.
     * @param listener Callback. success is invoked upon success, containing a RegisteredPlayer. failure is invoked upon
     *                 error.
     */
    public void postPlayerRegistration(RegisterPlayerRequest playerRequest, Callback<RegisteredPlayer> listener) {
        // Calls clearValidation on the request before handing it to Retrofit for serialization and
        // sending.
        playerRequest.clearValidation();
        mRestService.registerPlayer(playerRequest, listener);
    }

    /**
     * Login and store the returned token.
     * @param loginRequest POJO containing the login data.
     * @param listener Callback. success is invoked upon success, containing a LoginResponse. failure is invoked upon
     *                 error.
     */
    public void postLogin(LoginRequest loginRequest, final Callback<LoginResponse> listener) {
        // Wraps the caller's callback so the token is stored before the caller sees the response,
        // which means getToken already returns the new value inside listener.success.
        mRestService.playerLogin(loginRequest, new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                // If the response carries no token, this stores null and drops any earlier token.
                mToken = loginResponse.getToken();
                listener.success(loginResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure leaves the current token as it is, unlike a failed getSession, which
                // clears it.
                listener.failure(error);
            }
        });
    }

    /**
     * Blocking variant that sends the current token, which is null before a successful login or
     * after invalidateToken.
     */
    public RegisteredPlayer getPlayerInformation() throws Throwable {
        return mRestService.getPlayerInformation(mToken);
    }

    /**
     * Asynchronous variant of the same request; the player goes only to the callback and nothing
     * is kept in this class.
     */
    public void getPlayerInformation(Callback<RegisteredPlayer> callback) {
        mRestService.getPlayerInformation(mToken, callback);
    }

    /**
     * Validate data for registration.
     * @param validationJson Value to be validated.
     * @param listener Callback. success is invoked upon success, containing a ValidationResponse. failure is invoked upon
     *                 error.
     */
    public void getValidation(String validationJson, Callback<ValidationResponse> listener) {
        // Sent without the token, so validation works before any login.
        mRestService.getValidation(validationJson, listener);
    }

    /**
     * Get list of supported countries.
     */
    public List<Country> getSupportedCountries() throws Throwable {
        return mRestService.getCountries();
    }

    public List<Eyetivity> getEyetivities() throws Throwable {
        return mRestService.getEyetivities(mToken);
    }

    public void putEyetivity(EyetivityReadRequest readRequest, Callback<Eyetivity> listener) {
        // The request's id is passed as its own argument in addition to the full request object,
        // together with the current token.
        mRestService.putEyetivity(mToken, readRequest.getId(), readRequest, listener);
    }

    /**
     * Region, game, provider and country lists are fetched without a token and block the caller.
     */
    public List<Region> getRegions() throws Throwable {
        return mRestService.getRegions();
    }

    public List<Game> getGames() throws Throwable {
        return mRestService.getGames();
    }

    public List<Provider> getProviders() throws Throwable {
        // Each Provider in the response is built by ProviderDeserializer, not by reflective field
        // mapping.
        return mRestService.getProviders();
    }

    public List<InventoryItem> getInventory() throws Throwable {
        return mRestService.getInventory(mToken);
    }

    /**
     * Only the item id and the token are sent; the updated item arrives through the listener.
     */
    public void putInventoryItem(int id, Callback<InventoryItem> listener) {
        mRestService.putInventoryItem(mToken, id, listener);
    }

    public void postPasswordReset(PasswordResetRequest passwordResetRequest, Callback<ErrorMessage> listener) {
        mRestService.passwordReset(passwordResetRequest, listener);
    }

    public void checkForUpdates(Callback<ClientVersion> listener) {
        mRestService.checkForUpdates(listener);
    }

    /**
     * Refreshes the session with the current token. On success the returned token replaces mToken,
     * and on any failure the token is cleared, so later token calls send null. listener may be
     * null, in which case only the token is updated.
     */
    public void getSession(final Callback<LoginResponse> listener) {
        mRestService.getSession(mToken, new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                mToken = loginResponse.getToken();

                if (listener != null) {
                    listener.success(loginResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The token is cleared before the listener is told, so a failure handler that
                // calls getToken already gets null.
                invalidateToken();
                if (listener != null) {
                    listener.failure(error);
                }
            }
        });
    }

    /**
     * Ends the session of the held token on the server. Blocks the calling thread; the token is
     * kept until invalidateToken.
     */
    public Object logout() throws Throwable {
        return mRestService.logout(mToken);
    }

    public String getToken() {
        return mToken;
    }

    public void invalidateToken() {
        mToken = null;
    }

    /**
     * Copies the given list into a list owned by this class, so later changes to the caller's list
     * do not change the headers. Passing null makes addAll throw NullPointerException after the
     * old contents have already been cleared.
     */
    public void setLanguageList(List<String> languageList) {
        if (mLanguageList == null) {
            mLanguageList = new ArrayList<>();
        } else {
            mLanguageList.clear();
        }
        mLanguageList.addAll(languageList);
    }

    /**
     * Builds the request headers: Accept is always JSON, Accept-Language comes from the language
     * list or else the single language, and Authorization holds the raw token with no scheme
     * prefix, set only while a token is held.
     */
    private HashMap<String, String> generateHeader() {
        HashMap<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        if (FileUtil.hasData(mLanguageList)) {
            // Comma separated list of all preferred languages
            String languageText = mLanguageList.get(0);
            for (int i = 1; i < mLanguageList.size(); i++) {
                languageText = languageText + ", " + mLanguageList.get(i);
            }
            header.put("Accept-Language", languageText);
        } else if (FileUtil.hasData(mLanguage)) {
            header.put("Accept-Language", mLanguage);
        }
        if (FileUtil.hasData(mToken)) {
            header.put("Authorization", mToken);
        }
        return header;
    }

    private class ProviderDeserializer implements JsonDeserializer<Provider> {

        @Override
        public Provider deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Retrieve the data
            Provider provider;

            // Only a Java null element produces a null Provider; any other element must be a JSON
            // object, or getAsJsonObject throws.
            if ( json != null ) {

                provider = new Provider();

                JsonObject jsonObject = json.getAsJsonObject();
                JsonElement name = jsonObject.get("name");
                JsonElement realUrl = jsonObject.get("realPlayUrl");
                JsonElement demoUrl = jsonObject.get("demoPlayUrl");
                JsonElement replacements = jsonObject.get("replacements");

                // name, realPlayUrl and demoPlayUrl are all required. A missing key makes get
                // return null and this line throw NullPointerException, and a value that is not a
                // primitive makes getAsJsonPrimitive throw.
                provider.setName(name.getAsJsonPrimitive().getAsString());
                provider.setRealPlayUrl(realUrl.getAsJsonPrimitive().getAsString());
                provider.setDemoPlayUrl(demoUrl.getAsJsonPrimitive().getAsString());

                // Maps each replacement key to a (key, value) pair. setReplacements is called only
                // when the replacements key is present, so a provider without that key keeps
                // whatever default Provider has.
                Map<String, Map.Entry<String, String>> providerReplacements = new HashMap<>();
                if ( replacements != null ) {

                    JsonObject replObj = replacements.getAsJsonObject();
                    Set<Map.Entry<String, JsonElement>> entrySet = replObj.entrySet();
                    if ( entrySet != null ) {

                        Iterator<Map.Entry<String, JsonElement>> it = entrySet.iterator();
                        while ( it.hasNext() ) {

                            // Element is either String "local" or an object with one value
                            Map.Entry<String, JsonElement> element = it.next();
                            String elementKey = element.getKey();

                            boolean isLocal = false;
                            // An exact class check, which matches instanceof here because
                            // JsonPrimitive is final; only a primitive value can mean "local", and
                            // it is compared without regard to case.
                            if ( element.getValue().getClass() == JsonPrimitive.class ) {

                                String elVal = element.getValue().getAsJsonPrimitive().getAsString();
                                if (elVal.equalsIgnoreCase("local")) {
                                    isLocal = true;
                                }
                            }

                            // Example: {"a":{"x":"y"}} stores a -> (x, y), and {"b":"LOCAL"}
                            // stores b -> (local, local). Only the first entry of an object value
                            // is kept. An empty object makes next() throw NoSuchElementException,
                            // and a primitive other than "local" or a JSON null makes
                            // getAsJsonObject throw.
                            if ( !isLocal ) {
                                Set<Map.Entry<String, JsonElement>> finalVal = element.getValue().getAsJsonObject().entrySet();
                                Map.Entry<String, JsonElement> first = finalVal.iterator().next();
                                // The inner value is read with getAsString, which throws for an
                                // object or a JSON null.
                                Map.Entry<String, String> replacement = new AbstractMap.SimpleEntry<String, String>(first.getKey(), first.getValue().getAsString());
                                providerReplacements.put(elementKey, replacement);
                            } else {
                                providerReplacements.put(elementKey, new AbstractMap.SimpleEntry<String, String>("local", "local"));
                            }
                        }
                    }
                    provider.setReplacements(providerReplacements);
                }
            } else {

                provider = null;
            }
            return provider;
        }
    }

    @Override
    protected boolean handleUnAuthorizedResponse(NetworkWorker worker, OnErrorListener listener) {
        return false;
    }

}
