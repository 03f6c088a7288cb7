/*
 * Sends one HTTP request through HttpURLConnection and returns the status, headers and whole body
 * as an HttpResponseObject. The sendGet, sendPost and sendDelete shortcuts all lead into sendData,
 * which sets timeouts, basic authentication and headers, writes the body for POST and PUT, and
 * buffers the response in memory before disconnecting. For https URLs it installs a trust manager
 * and hostname verifier on that connection only. Both defer to the platform first and then accept
 * only certificates whose serial numbers appear in acceptedSelfCerts, and a ServerTrustListener is
 * told of any other certificate the platform rejects.
 */
package se.altevel.androidutil.communication;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import se.altevel.androidutil.util.Base64Encoder;
import se.altevel.androidutil.util.FileUtil;

public final class ServerProtocol {

    /**
     * Connecting must succeed within 5 seconds, while each read may wait up to 60 seconds for the
     * server.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * Content type values callers can pass as contentType to the POST overloads; only the first
     * urlencoded variant names UTF-8 as its charset.
     */
    public final static String MIME_PLAIN_TEXT = "text/plain";
    public final static String MIME_XML = "plaintext/xml";
    public final static String MIME_JSON = "application/json";
    public final static String MIME_APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded;charset=UTF-8";
    public final static String MIME_APPLICATION_X_WWW_FORM_URLENCODED_NO_CHARSET = "application/x-www-form-urlencoded";

    /**
     * Status codes isResponseCodeOk treats as success; any other code, including redirects other
     * than 304, has its body read from the error stream.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_CREATED = 201;
    private static final int HTTP_NO_CONTENT = 204;
    private static final int HTTP_NOT_MODIFIED = 304;

    private static final String TAG = ServerProtocol.class.getName();

    /**
     * Size of the BufferedInputStream wrapped around the response or error stream.
     */
    private static final int BUFFER_SIZE = 8192;

    // The platform's hostname verifier, which accepted self signed certificates fall back from
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ServerProtocol() {
    }

    /**
     * Plain GET with no credentials or headers; an https URL still gets the trust manager, but
     * with no listener and no accepted certificates it trusts only what the platform trusts.
     */
    public static final HttpResponseObject sendGet(String url) throws IOException {
        return sendData(Type.GET, url, null, null, null, null, null, null, null);
    }

    /**
     * Basic authentication is added only when both username and password are non-empty.
     */
    public static final HttpResponseObject sendGet(final String url, String username, String password,
                                                   HashMap<String, String> headerValues) throws IOException {
        return sendData(Type.GET, url, username, password, headerValues,
                null, null, null, null);
    }

    public static final HttpResponseObject sendPost(String url, String contentType, byte[] data)
            throws IOException {
        Log.d(TAG + " sendPost", "url = " + url + " data = " + data);
        return sendData(Type.POST, url, null, null, null, contentType, data, null, null);
    }

    public static final HttpResponseObject sendPost(final String url,
                                                    final HashMap<String, String> headerValues, String contentType, byte[] data)
            throws IOException {
        return sendData(Type.POST, url, null, null, headerValues, contentType, data, null, null);
    }

    public static final HttpResponseObject sendPost(final String url, final String username, final String password,
                                                    final HashMap<String, String> headerValues, String contentType, byte[] data)
            throws IOException {
        return sendData(Type.POST, url, username, password, headerValues, contentType, data, null,
                null);
    }

    /**
     * DELETE sends no body, since only POST and PUT open the output stream in sendData.
     */
    public static final HttpResponseObject sendDelete(final String url,
                                                      HashMap<String, String> headerValues) throws IOException {
        return sendData(Type.DELETE, url, null, null, headerValues, null, null, null, null);
    }

    /**
     * Send data to the requested destination
     *
     * @param type              the type of request (POST/GET/PUT/DELETE)
     * @param url               the url to send data to
     * @param username          the user name for basic authentication
     * @param password          the password for basic authentication
     * @param headerValues      the additional header values to send
     * @param contentType       the content type of the data
     * @param data              the data to send
     * @param listener          notified when an unaccepted self signed certificate is found
     * @param acceptedSelfCerts serial numbers of accepted self signed certificates
     * @throws IOException
     */
    public static final HttpResponseObject sendData(Type type, final String url,
                                                    final String username, final String password,
                                                    final HashMap<String, String> headerValues, final String contentType, byte[] data,
                                                    final ServerTrustListener listener, final ArrayList<BigInteger> acceptedSelfCerts)
            throws IOException {

        // These start as null so the finally block can tell which resources were actually opened
        // when an exception cuts the steps short.
        HttpURLConnection httpConnection = null;
        InputStream inData = null;
        HttpResponseObject resultData;
        SSLContext sslcontext = null;

        try {
            // Only URLs starting with lowercase "https" get the custom trust setup; all others
            // connect with sslcontext left null.
            if (url.startsWith("https")) {
                try {
                    // Create a trust manager that validates certificate chains
                    // and also accepts the given self signed certificates
                    TrustManager[] trustManagers = new TrustManager[]{new ServerTrustManager(
                            listener, acceptedSelfCerts)};

                    // The trust manager is installed on this connection only, below
                    sslcontext = SSLContext.getInstance("TLS");
                    // An empty KeyManager array means no client certificate is offered during the
                    // handshake.
                    sslcontext.init(new KeyManager[]{}, trustManagers, new SecureRandom());
                } catch (Exception ex) {
                    // If SSLContext.getInstance or the ServerTrustManager constructor throws,
                    // sslcontext stays null, the error is only logged, and the request goes on
                    // with the platform's default socket factory and hostname verifier.
                    Log.e(TAG, "sendHttpData() Error", ex);
                }
            }

            // Open connection
            Log.i(TAG, "sendHttpData() url: " + url + ", header: ("
                    + (headerValues != null ? headerValues.keySet() : null) + ")");
            // openConnection does not connect yet; the socket opens when the output stream or the
            // response code is first requested, so every setting below must come before that.
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            // Both are needed: the trust manager only judges the certificate chain, while the
            // verifier decides whether that certificate may serve this host name.
            if (sslcontext != null && httpConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) httpConnection).setSSLSocketFactory(sslcontext.getSocketFactory());
                ((HttpsURLConnection) httpConnection).setHostnameVerifier(new ServerHostnameVerifier(acceptedSelfCerts));
            }

            // Set request properties
            httpConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpConnection.setRequestMethod(type.getMethod());
            httpConnection.setRequestProperty("Charset", "utf-8");
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                String token = username + ":" + password;
                // Example: user "a" with password "b" gives the token "a:b", whose Base64 form
                // follows "Basic "; getBytes uses the platform default charset.
                String hash = "Basic " + Base64Encoder.encode(token.getBytes());
                httpConnection.setRequestProperty("Authorization", hash);
            }
            // Add any parameter in the header
            if (headerValues != null) {
                // Applied after Charset and Authorization, so a caller's header with either key
                // replaces them; for POST and PUT, the Content-Type and Content-Length set
                // afterwards override any caller header with those keys.
                for (String key : headerValues.keySet()) {
                    httpConnection.setRequestProperty(key, headerValues.get(key));
                }
            }
            // Only POST and PUT write a body; for GET and DELETE the data and contentType
            // arguments are ignored.
            if (type == Type.POST || type == Type.PUT) {
                httpConnection.setRequestProperty("Content-Type", contentType);
                // The length is the byte count of data, or 0 when data is null; e.g. a 12-byte
                // array gives "12".
                httpConnection.setRequestProperty("Content-Length",
                        "" + Integer.toString(data != null ? data.length : 0));

                // Caching is turned off and output enabled before getOutputStream, which throws
                // ProtocolException while doOutput is false and also opens the connection.
                httpConnection.setUseCaches(false);
                httpConnection.setDoOutput(true);

                // Send data
                final DataOutputStream wr = new DataOutputStream(
                        httpConnection.getOutputStream());
                // With null data, an empty body is still flushed and the stream closed, matching
                // the Content-Length of 0.
                if (data != null) {
                    wr.write(data);
                }
                wr.flush();
                wr.close();
            }

            int responseCode = 0;
            try {
                // A first IOException here is caught and the call repeated once; a second failure
                // propagates to the caller after the finally block runs.
                responseCode = httpConnection.getResponseCode();
            } catch (IOException ex) {
                //Try one more time
                responseCode = httpConnection.getResponseCode();
            }
            // For failure codes the body comes from getErrorStream, which can be null when the
            // server sent none; an empty stream is used instead, so inData is never null past this
            // point.
            if (!ServerProtocol.isResponseCodeOk(responseCode)) {
                final InputStream errorStream = httpConnection.getErrorStream();
                inData = new BufferedInputStream(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]), BUFFER_SIZE);
            } else {
                inData = new BufferedInputStream(httpConnection.getInputStream(), BUFFER_SIZE);
            }

            // The whole body is copied into memory so the returned stream no longer depends on the
            // connection that the finally block closes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileUtil.load(inData, bos, null);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

            resultData = new HttpResponseObject(responseCode, bis, httpConnection.getHeaderFields());
        } finally {
            // Closing and disconnecting run whether the request succeeded or threw; a close
            // failure is only logged, so it does not replace an exception already thrown.
            if (inData != null) {
                try {
                    inData.close();
                } catch (IOException e) {
                    Log.v(TAG, "Error", e);
                }
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return resultData;
    }

    /**
     * Check the response code so that it is one of ok (200), created (201),
     * no content (204) or not modified (304)
     *
     * @param responseCode the response code to check
     * @return true if response code are 200, 201, 204 or 304 otherwise false
     */
    public static boolean isResponseCodeOk(int responseCode) {

        // Example: 200 and 304 return true, while 202 Accepted and 302 Found return false.
        return (responseCode == HTTP_OK || responseCode == HTTP_CREATED
                || responseCode == HTTP_NO_CONTENT || responseCode == HTTP_NOT_MODIFIED);
    }

    /**
     * Installed on each https connection: it extends the platform verifier by also passing
     * sessions whose first peer certificate has a serial number in acceptedSelfCerts.
     */
    private static class ServerHostnameVerifier implements HostnameVerifier {

        private final ArrayList<BigInteger> acceptedSelfCerts;

        public ServerHostnameVerifier(ArrayList<BigInteger> acceptedSelfCerts) {
            this.acceptedSelfCerts = acceptedSelfCerts;
        }

        @Override
        public boolean verify(String hostname, SSLSession sslsession) {
            // The platform verifier decides first, so a host whose certificate matches its name
            // passes whatever the accepted list holds.
            if (DEFAULT_HOSTNAME_VERIFIER != null && DEFAULT_HOSTNAME_VERIFIER.verify(hostname, sslsession)) {
                return true;
            }
            // Accepted self signed certificates need not match the host name
            if (acceptedSelfCerts != null) {
                try {
                    Certificate[] certs = sslsession.getPeerCertificates();
                    // Only the first peer certificate, the server's own, is compared; a session
                    // without verified peers throws SSLPeerUnverifiedException, which is logged
                    // and ends in rejection.
                    if (certs.length > 0 && certs[0] instanceof X509Certificate
                            && acceptedSelfCerts.contains(((X509Certificate) certs[0]).getSerialNumber())) {
                        return true;
                    }
                } catch (SSLPeerUnverifiedException e) {
                    Log.v(TAG, "Error", e);
                }
            }
            return false;
        }
    }

    /**
     * Wraps the platform's default X509TrustManager: chains the platform trusts pass unchanged,
     * and a chain it rejects passes only when its first certificate's serial number is in
     * acceptedSelfCerts.
     */
    private static class ServerTrustManager implements X509TrustManager {

        private ServerTrustListener listener;
        private ArrayList<BigInteger> acceptedSelfCerts;
        private X509TrustManager defaultTrustManager;

        public ServerTrustManager(ServerTrustListener listener, ArrayList<BigInteger> acceptedSelfCerts)
                throws GeneralSecurityException {
            this.listener = listener;
            this.acceptedSelfCerts = acceptedSelfCerts;
            // A null KeyStore makes the factory use the platform's default trust store; the first
            // X509TrustManager it returns becomes the delegate, and if there is none, the
            // KeyStoreException is caught and logged by sendData.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (defaultTrustManager == null) {
                throw new KeyStoreException("No default X509TrustManager");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] cert, String s)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] cert, String s)
                throws CertificateException {
            try {
                // The platform check runs first; IllegalArgumentException is caught too because
                // standard trust managers throw it for a null or empty chain.
                defaultTrustManager.checkServerTrusted(cert, s);
            } catch (CertificateException | IllegalArgumentException ex) {
                // Not trusted by the platform, so only accepted self signed certificates pass
                if (cert == null || cert.length == 0 || cert[0] == null) {
                    // A null or empty chain has no certificate to match, so the platform's
                    // exception is rethrown.
                    throw ex;
                }
                if (isAcceptedSelfCert(cert[0])) {
                    return;
                }
                // For an unaccepted certificate, the listener receives its serial number and the
                // handshake fails with a new CertificateException; once that number is in
                // acceptedSelfCerts, a later sendData call passes both this check and
                // ServerHostnameVerifier.
                if (listener != null) {
                    listener.onSelfSignedCert(cert[0].getSerialNumber());
                    throw new CertificateException("Self signed cert detected");
                }
                // Without a listener, the platform's original exception is rethrown unchanged.
                throw ex;
            }
        }

        /**
         * Linear scan comparing the certificate's serial number with BigInteger.equals; a null
         * list accepts nothing.
         */
        private boolean isAcceptedSelfCert(X509Certificate cert) {
            if (acceptedSelfCerts != null) {
                for (BigInteger serialNumber : acceptedSelfCerts) {
                    if (cert.getSerialNumber().equals(serialNumber)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Called from ServerTrustManager during the TLS handshake with the serial number of a
     * certificate the platform rejected and the list does not hold, just before the handshake
     * fails.
     */
    public interface ServerTrustListener {

        void onSelfSignedCert(final BigInteger serialNumber);
    }

    /**
     * HTTP methods sendData supports; getMethod gives the exact string passed to setRequestMethod
     * and stored by CachedRequest.
     */
    public static enum Type {

        GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

        private String method;

        Type(String method) {
            this.method = method;
        }

        public String getMethod() {
            return method;
        }

        /**
         * Exact, case-sensitive lookup by method name; "get", an unknown name or null returns
         * null.
         */
        public static Type get(String method) {
            for (Type type : values()) {
                if (type.getMethod().equals(method)) {
                    return type;
                }
            }
            return null;
        }
    }
}
