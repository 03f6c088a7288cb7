/*
 * Wraps HTTP GET, POST, PUT and DELETE calls for a subclass. Every request ends in an anonymous
 * NetworkWorker queued on the shared WorkerManager under one group name. The worker's
 * executeNetwork sends the call through ServerProtocol, parses a JSON reply with JSONParser and
 * reports to an OnDataListener or OnDataListListener. POST, PUT and DELETE can be stored as
 * CachedRequest records in the AbstractDBManager before sending and removed once a response comes
 * back, and the constructor queues leftover POST and DELETE records again. Status codes that
 * isResponseCodeOk rejects go through handleErrorResponse, which offers 401 to the subclass's
 * handleUnAuthorizedResponse before telling the listener.
 */
package se.altevel.androidutil.communication;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.altevel.androidutil.parser.json.JSONParser;
import se.altevel.androidutil.persistance.AbstractDBManager;
import se.altevel.androidutil.persistance.DBCache;
import se.altevel.androidutil.util.FileHandler;
import se.altevel.androidutil.util.FileUtil;
import se.altevel.androidutil.work.WorkerManager;

/**
 * Subclasses must implement handleUnAuthorizedResponse. All request methods are protected, so
 * other code reaches them only through a subclass.
 */
public abstract class AbstractServerCommunication
{
    static final String logTag = AbstractServerCommunication.class.getName();

    /**
     * Holds the application context, not the one passed in, so a long-lived instance does not keep
     * a shorter-lived context such as an Activity alive.
     */
    private final Context appContext;
    private final WorkerManager workerManager;
    /**
     * Every worker this class queues is added under this group name.
     */
    private final String workerGroupName;
    /**
     * Stores the CachedRequest records: read once in the constructor, then written by
     * saveCachedRequest and removed by deleteCachedRequest.
     */
    private final AbstractDBManager dbManager;

    public AbstractServerCommunication(final Context context, final String language, final WorkerManager workerManager,
                                       final String workerGroupName, final AbstractDBManager dbManager)
    {
        appContext = context.getApplicationContext();
        this.workerManager = workerManager;
        this.workerGroupName = workerGroupName;
        this.dbManager = dbManager;

        // Check if there are cached requests.
        try
        {
            // A DBAnnotationException from this read lands in the catch at the end of the
            // constructor and skips the whole replay, so no stored record is touched.
            final List<CachedRequest> cachedRequestList = dbManager.getDataAsList(CachedRequest.class, (DBCache.Query) null);
            if (FileUtil.hasData(cachedRequestList))
            {
                for (CachedRequest cachedRequest : cachedRequestList)
                {
                    String contentType = cachedRequest.getContentType();
                    String url = cachedRequest.getUrl();
                    ServerProtocol.Type requestType = cachedRequest.getType();
                    // The stored parse class is passed back unchanged, so the replayed POST parses
                    // its reply with the same type as the first attempt.
                    Class<?> parseTypeClass = cachedRequest.getParseTypeClass();
                    HashMap<String, String> headParams = cachedRequest.getHeadParams();
                    String bodyParams = cachedRequest.getBodyParams();

                    if (requestType == ServerProtocol.Type.POST)
                    {
                        // A replayed POST is queued with cacheRequest true, so executeRequest
                        // stores one fresh copy while it is in flight. The stored record is deleted
                        // as soon as the worker is queued, before it runs. The null listener means
                        // the replay result is discarded.
                        postData("cachedRequest[" + requestType + ": " + url + "]", parseTypeClass, contentType, url, true, null, null,
                                headParams, bodyParams, null);
                        deleteCachedRequest(cachedRequest);
                    }
                    else if (requestType == ServerProtocol.Type.DELETE)
                    {
                        // This overload queues the DELETE with cacheRequest false, so a replayed
                        // DELETE is not stored again; if it fails after its record is deleted
                        // here, nothing keeps it.
                        deleteData("cachedRequest[" + requestType + ": " + url + "]", contentType, url, null);
                        deleteCachedRequest(cachedRequest);
                    }
                    else
                    {
                        // Any other type, PUT included, is only logged here, and its record stays
                        // in the database and is read again on the next construction.
                        Log.e(logTag, "Unknown type of cached request: " + requestType + ": " + url);
                    }
                }
            }
        }
        catch (DBCache.DBAnnotationException e)
        {
            Log.e(logTag, "Error reading cached requests", e);
        }
    }

    protected Context getContext()
    {
        return appContext;
    }

    /**
     * Lets subclasses queue their own workers on the same manager and under the same group as the
     * requests built here.
     */
    protected WorkerManager getWorkerManager()
    {
        return workerManager;
    }

    protected String getWorkerGroupName()
    {
        return workerGroupName;
    }

    //======================================================================================================================================================================================================================================
    // Get list
    //======================================================================================================================================================================================================================================

    protected <T> void getData(final String workerName, final Class<T> parseTypeClass, final String url,
                               final OnDataListener<T> listener)
    {
        // Delegates with no header parameters; because the listener is an OnDataListener, this
        // resolves to the single-object GET below, not the list GET.
        getData(workerName, parseTypeClass, url, null, listener);
    }

    /**
     * Queues a GET whose reply is a JSON array and delivers it as a List of T through
     * OnDataListListener.
     */
    protected <T> void getData(final String workerName, final Class<T> parseTypeClass, final String url,
                               final HashMap<String, String> headParams, final OnDataListListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                // Sends no credentials and no body, with a JSON content type; an IOException from
                // here propagates out of executeNetwork to the worker.
                final HttpResponseObject response = ServerProtocol.sendData(ServerProtocol.Type.GET, url, null, null, headParams,
                        "application/json", null, null, null);
                // The body is read before the status check so it serves both parsing on success
                // and the error report in handleErrorResponse.
                final String responseBody = response.getInputAsString("utf-8");
                if (response.isResponseCodeOk())
                {
                    try
                    {
                        boolean isFinished = false;

                        // These branches run only when isResponseCodeOk accepted the code; both
                        // 204 and 304 give the listener a null list and skip parsing.
                        if (response.getResponseCode() == 204)
                        {
                            // No content, but we do a call to the listener anyhow.
                            if (listener != null)
                            {
                                listener.onData(null, false);
                            }
                            isFinished = true;
                        }
                        else if (response.getResponseCode() == 304)
                        {
                            // Data has not been modified. Call listener and stop parsing data.
                            if (listener != null)
                            {
                                listener.onData(null, false);
                            }
                            isFinished = true;
                        }

                        if (!isFinished)
                        {
                            List<T> dataList = null;
                            // Passing void.class means no parsing: the listener then receives a
                            // null list even when the server sent a body.
                            if (parseTypeClass != void.class)
                            {
                                JSONParser<T> parser = new JSONParser<T>(parseTypeClass);
                                dataList = parser.parseJSON(responseBody);
                            }

                            if (listener != null)
                            {
                                listener.onData(dataList, false);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, "Error from response: " + response.getResponseCode(), e);
                        if (listener != null)
                        {
                            // A body that JSONParser cannot read is reported as JSON_PARSE_DATA
                            // with the exception message, not through handleErrorResponse.
                            listener.onError(e.getMessage(), OnErrorListener.Error.JSON_PARSE_DATA);
                        }
                    }
                }
                else
                {
                    // Error requesting data.
                    handleErrorResponse(this, response, url, responseBody, listener);
                }
            }
        });
    }

    //======================================================================================================================================================================================================================================
    // Get object
    //======================================================================================================================================================================================================================================

    protected <T> void getData(final String workerName, final Class<T> parseTypeClass, final String url,
                               final HashMap<String, String> headParams, final OnDataListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                final HttpResponseObject response = ServerProtocol.sendData(ServerProtocol.Type.GET, url, null, null, headParams,
                        "application/json", null, null, null);
                final String responseBody = response.getInputAsString("utf-8");
                if (response.isResponseCodeOk())
                {
                    try
                    {
                        boolean isFinished = false;

                        if (response.getResponseCode() == 204)
                        {
                            // No content, but we do a call to the listener anyhow.
                            if (listener != null)
                            {
                                listener.onData(null, false);
                            }
                            isFinished = true;
                        }
                        else if (response.getResponseCode() == 304)
                        {
                            // Data has not been modified. Call listener and stop parsing data.
                            if (listener != null)
                            {
                                listener.onData(null, false);
                            }
                            isFinished = true;
                        }

                        if (!isFinished)
                        {
                            T object = null;
                            if (parseTypeClass != void.class)
                            {
                                JSONParser<T> parser = new JSONParser<T>(parseTypeClass);
                                // Unlike executeRequest, an empty body is handed to the parser as
                                // it is, with no substitute object.
                                object = parser.parseJSONObject(responseBody);
                            }

                            if (listener != null)
                            {
                                listener.onData(object, false);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, "Error from response: " + response.getResponseCode(), e);
                        if (listener != null)
                        {
                            listener.onError(e.getMessage(), OnErrorListener.Error.JSON_PARSE_DATA);
                        }
                    }
                }
                else
                {
                    // Error requesting data.
                    handleErrorResponse(this, response, url, responseBody, listener);
                }
            }
        });
    }

    //======================================================================================================================================================================================================================================
    // Post/Put methods
    //======================================================================================================================================================================================================================================

    protected <T> void postData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                                final String url, final HashMap<String, String> bodyParams, final OnDataListener<T> listener)
    {
        // Forwards with the request not cached and no credentials or header parameters.
        postData(workerName, parseTypeClass, contentType, url, false, null, null, null, bodyParams, listener);
    }

    protected <T> void postData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                                final String url, final boolean cacheRequest, final HashMap<String, String> bodyParams, final OnDataListener<T> listener)
    {
        // Forwards with no credentials or header parameters.
        postData(workerName, parseTypeClass, contentType, url, cacheRequest, null, null, null, bodyParams, listener);
    }

    /**
     * Posts form-style parameters; the body string is built inside executeNetwork, so it is
     * assembled on the worker, not at call time.
     */
    protected <T> void postData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                                final String url, final boolean cacheRequest, final String username, final String password, final HashMap<String, String> headParams,
                                final HashMap<String, String> bodyParams, final OnDataListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                // Prepare post parameters.
                StringBuilder bodyParamBuilder = new StringBuilder();
                // A null map leaves the builder empty, so the request goes out with an empty body
                // string.
                if (bodyParams != null)
                {
                    // Order follows HashMap iteration, not insertion. Example: {name: "a b", city:
                    // "x"} can give "name=a+b&city=x", and an entry whose value FileUtil.hasData
                    // rejects is left out.
                    for (final String key : bodyParams.keySet())
                    {
                        String value = bodyParams.get(key);
                        if (FileUtil.hasData(value))
                        {
                            try
                            {
                                // An ampersand is added only before the second and later pairs, so
                                // the string never starts with a separator.
                                if (bodyParamBuilder.length() > 0)
                                {
                                    bodyParamBuilder.append("&");
                                }
                                bodyParamBuilder.append(key);
                                bodyParamBuilder.append("=");
                                // Only the value is URL-encoded; the key is appended unchanged, so
                                // keys must already be safe for a form body.
                                bodyParamBuilder.append(URLEncoder.encode(value, "utf-8"));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                Log.e(logTag, "Error", e);
                            }
                        }
                    }
                }

                executeRequest(this, parseTypeClass, contentType, url, ServerProtocol.Type.POST, cacheRequest, username, password, headParams,
                        bodyParamBuilder.toString(), listener);
            }
        });
    }

    /**
     * Sends a ready-made body string as it is; the constructor's replay of stored POSTs uses this
     * overload.
     */
    protected <T> void postData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                                final String url, final boolean cacheRequest, final String username, final String password, final HashMap<String, String> headParams,
                                final String bodyParams, final OnDataListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                executeRequest(this, parseTypeClass, contentType, url, ServerProtocol.Type.POST, cacheRequest, username, password, headParams,
                        bodyParams, listener);
            }
        });
    }

    /**
     * body.toString() runs when the worker executes, not now, so the JSONObject should not be
     * changed after this call.
     */
    protected <T> void postData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                                final String url, final boolean cacheRequest, final JSONObject body, final OnDataListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                executeRequest(this, parseTypeClass, contentType, url, ServerProtocol.Type.POST, cacheRequest, null, null, null,
                        body.toString(), listener);
            }
        });
    }

    /**
     * Same as the JSONObject POST above, plus caller-supplied header parameters.
     */
    protected <T> void postData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                                final String url, final boolean cacheRequest, final HashMap<String, String> headParams, final JSONObject body, final OnDataListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                executeRequest(this, parseTypeClass, contentType, url, ServerProtocol.Type.POST, cacheRequest, null, null, headParams,
                        body.toString(), listener);
            }
        });
    }

    /**
     * Sends a JSON array body; the reply is still parsed as one object by executeRequest.
     */
    protected <T> void postData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                                final String url, final boolean cacheRequest, final JSONArray body, final OnDataListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                executeRequest(this, parseTypeClass, contentType, url, ServerProtocol.Type.POST, cacheRequest, null, null, null,
                        body.toString(), listener);
            }
        });
    }

    /**
     * PUT counterpart of the JSONObject POST; a stored PUT record is not replayed by the
     * constructor.
     */
    protected <T> void putData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                               final String url, final boolean cacheRequest, final JSONObject body, final OnDataListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                executeRequest(this, parseTypeClass, contentType, url, ServerProtocol.Type.PUT, cacheRequest, null, null, null,
                        body.toString(), listener);
            }
        });
    }

    /**
     * PUT with caller-supplied header parameters and a JSONObject body serialised when the worker
     * runs.
     */
    protected <T> void putData(final String workerName, final Class<T> parseTypeClass, final String contentType,
                               final String url, final boolean cacheRequest, final HashMap<String, String> headParams, final JSONObject body, final OnDataListener<T> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                executeRequest(this, parseTypeClass, contentType, url, ServerProtocol.Type.PUT, cacheRequest, null, null, headParams,
                        body.toString(), listener);
            }
        });
    }

    /**
     * Shared send, parse and report step for every POST and PUT worker. It is final and
     * package-private, so subclasses cannot replace it.
     */
    final <T> void executeRequest(final NetworkWorker worker, final Class<T> parseTypeClass, final String contentType, final String url,
                                  final ServerProtocol.Type requestType, final boolean cacheRequest, final String username, final String password, final HashMap<String, String> headParams,
                                  final String bodyParams, final OnDataListener<T> listener)
            throws IOException
    {
        // Prepare header parameters.
        HashMap<String, String> headerParams = new HashMap<String, String>();
        // A fresh map goes to sendData, so a null headParams becomes an empty header map; the
        // record saved below still gets the caller's original map.
        if (headParams != null)
        {
            headerParams.putAll(headParams);
        }

        // Save cached request if the remote host is not available.
        // The request is stored once, before the first try, and removed only after sendData
        // returns, whatever the status code. If every try throws an IOException, the one record
        // stays in the database, so the next construction of this class replays it.
        if (cacheRequest && worker.cachedRequest == null)
        {
            // saveCachedRequest returns null on a database error, and the request is then sent
            // without a stored copy.
            worker.cachedRequest = saveCachedRequest(contentType, url, requestType, parseTypeClass, headParams, bodyParams);
        }
        CachedRequest cachedRequest = worker.cachedRequest;

        // Send the request.
        HttpResponseObject response = ServerProtocol.sendData(requestType, url, username, password, headerParams,
                contentType, bodyParams.getBytes(), null, null);

        if (cachedRequest != null)
        {
            // Remove the cached request.
            deleteCachedRequest(cachedRequest);
            worker.cachedRequest = null;
        }

        // Handle the response.
        final String responseBody = response.getInputAsString("utf-8");
        if (response.isResponseCodeOk())
        {
            try
            {
                T object = null;
                if (parseTypeClass != void.class)
                {
                    JSONParser<T> parser = new JSONParser<T>(parseTypeClass);
                    // An empty reply is parsed as the empty JSON object "{}" instead of an empty
                    // string, so a 200 or 204 with no body still goes through parseJSONObject.
                    object = parser.parseJSONObject(TextUtils.isEmpty(responseBody) ? "{}" : responseBody);
                }

                if (listener != null)
                {
                    // The result is delivered on the worker that ran the request; every onData
                    // call in this class passes false for fromCache.
                    listener.onData(object, false);
                }
            }
            catch (JSONException e)
            {
                Log.e(logTag, "Error", e);
                if (listener != null)
                {
                    listener.onError(e.getMessage(), OnErrorListener.Error.JSON_PARSE_DATA);
                }
            }
        }
        else
        {
            // Error requesting data.
            handleErrorResponse(worker, response, url, responseBody, listener);
        }
    }

    //======================================================================================================================================================================================================================================
    // Delete method
    //======================================================================================================================================================================================================================================

    protected void deleteData(final String workerName, final String contentType, final String url, final OnDataListener<Void> listener)
    {
        // Forwards with cacheRequest false, so the DELETE is never stored.
        deleteData(workerName, contentType, url, false, listener);
    }

    protected void deleteData(final String workerName, final String contentType, final String url, final boolean cacheRequest, final OnDataListener<Void> listener)
    {
        workerManager.addWorker(workerGroupName, new NetworkWorker(workerManager, workerName, listener)
        {
            @Override
            public void executeNetwork(final WorkerManager.Worker worker)
                    throws IOException
            {
                // Save cached request if the remote host is not available, once for all tries.
                if (cacheRequest && cachedRequest == null)
                {
                    // cachedRequest here is the worker's own field, so it persists if
                    // executeNetwork runs again on the same worker; DELETE stores no parse class,
                    // headers or body.
                    cachedRequest = saveCachedRequest(contentType, url, ServerProtocol.Type.DELETE, void.class, null, null);
                }

                // Perform the delete request.
                final HttpResponseObject response = ServerProtocol.sendDelete(url, null);

                if (cachedRequest != null)
                {
                    // Remove the cached request.
                    deleteCachedRequest(cachedRequest);
                    cachedRequest = null;
                }

                // Handle the response.
                final String responseBody = response.getInputAsString("utf-8");
                // On success the reply body is ignored and the listener gets null.
                if (response.isResponseCodeOk())
                {
                    if (listener != null)
                    {
                        listener.onData(null, false);
                    }
                }
                else
                {
                    // Error requesting data.
                    handleErrorResponse(this, response, url, responseBody, listener);
                }
            }
        });
    }

    //======================================================================================================================================================================================================================================
    // Error handling
    //======================================================================================================================================================================================================================================

    final void handleErrorResponse(final NetworkWorker worker, final HttpResponseObject response, final String url, final String responseBody, final OnErrorListener listener)
    {
        // Example: a 401 maps to ERROR_401 and goes to the subclass first; a code for which
        // Error.get returns null is reported as UNKNOWN_ERROR.
        OnErrorListener.Error errorType = getErrorFromResponseCode(response.getResponseCode());
        Log.e(logTag, "Error from response: " + response.getResponseCode() + ", " + url + ", " + responseBody);
        if (errorType == OnErrorListener.Error.ERROR_401)
        {
            // If the subclass returns true, the listener is not told about the 401 at all.
            if (!handleUnAuthorizedResponse(worker, listener))
            {
                // Call any given listener.
                if (listener != null)
                {
                    listener.onError(responseBody, errorType);
                }
            }
        }
        else
        {
            // Call any given listener.
            if (listener != null)
            {
                listener.onError(responseBody, errorType);
            }
        }
    }

    /**
     * Called only for ERROR_401 responses. Return true when the subclass has dealt with the
     * response itself, or false to pass responseBody and the error to the listener.
     */
    protected abstract boolean handleUnAuthorizedResponse(final NetworkWorker worker, final OnErrorListener listener);

    /**
     * Overridable mapping from HTTP status to listener error; the default never returns null.
     */
    protected OnErrorListener.Error getErrorFromResponseCode(final int responseCode)
    {
        OnErrorListener.Error errorType = OnErrorListener.Error.get(responseCode);
        if (errorType == null)
        {
            errorType = OnErrorListener.Error.UNKNOWN_ERROR;
        }
        return errorType;
    }

    //======================================================================================================================================================================================================================================
    // Network and file access
    //======================================================================================================================================================================================================================================

    private boolean hasLocalFile(final String localFileName)
    {
        return FileHandler.hasFile(appContext, localFileName);
    }

    //======================================================================================================================================================================================================================================
    // Cached requests
    //======================================================================================================================================================================================================================================

    final CachedRequest saveCachedRequest(final String contentType, final String url, final ServerProtocol.Type type, final Class<?> parseTypeClass,
                                          final HashMap<String, String> headParams, final String body)
    {
        // Returns the stored record, or null if adding it failed; callers treat null as "not
        // cached" and send anyway.
        CachedRequest cachedRequest = null;
        try
        {
            cachedRequest = new CachedRequest(contentType, url, type, parseTypeClass, headParams, body);
            dbManager.addData(cachedRequest);
        }
        catch (DBCache.DBAnnotationException e)
        {
            Log.e(logTag, "Error", e);
            cachedRequest = null;
        }
        return cachedRequest;
    }

    /**
     * Database errors are logged and swallowed, so callers carry on as if the record were gone,
     * though it may remain and be replayed later.
     */
    private void deleteCachedRequest(final CachedRequest cachedRequest)
    {
        try
        {
            dbManager.deleteData(cachedRequest, true);
        }
        catch (DBCache.DBAnnotationException e)
        {
            Log.e(logTag, "Error", e);
        }
    }

    /**
     * Receives one parsed result, or null for void.class, 204, 304 or a successful DELETE; errors
     * arrive through the inherited OnErrorListener methods.
     */
    protected interface OnDataListener<T> extends OnErrorListener
    {
        void onData(T result, boolean fromCache);
    }

    /**
     * List form used by the array GET; a null list means either no content, not modified, or no
     * parsing requested.
     */
    protected interface OnDataListListener<T> extends OnErrorListener
    {
        void onData(List<T> result, boolean fromCache);
    }
}
