/*
 * Drives a camera's SD card over HTTP: status, listing, deletion, formatting, recording-full
 * settings, music list and playback, and building download URLs. Each async method runs on a new
 * thread and fills the inherited result object's status and data, then passes it to an optional
 * ResultCallback. Record settings come either as key/value lines or as XML parsed by
 * getRecordSettings. formatSdCard can fall back to a direct Apache HttpClient request, built by
 * createHttpClient with the config ports, timeout and credentials.
 */
package com.drarano.framework.camera;

import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SDCardController extends HttpCommandClient {
    /**
     * Endpoint paths; appendParams and fetchLines resolve them against the camera.
     */
    private String sdCardPath = "/config/sdcard.cgi";
    private String formatPath = "/config/sdcard_format.cgi?format=go";
    private String listPath = "/config/sdcard_list.cgi";
    private String downloadPath = "/config/sdcard_download.cgi";
    private String deletePath = "/config/sdcard_delete.cgi";
    private String uploadPath = "/music/sdcard_upload.cgi";
    private String musicListPath = "/music/sdcard_music_list.cgi";
    private String musicPlayPath = "/music/sdcard_play.cgi";

    private static SDCardController instance;

    private SDCardController() {
        LOG_TAG = "SDCardController";
    }

    /**
     * Lazily creates the single shared controller on first call and returns the same object
     * afterwards.
     */
    public static SDCardController getInstance() {
        if (null == instance) {
            instance = new SDCardController();
        }
        return instance;
    }

    /**
     * Fetches the card status as key/value lines. On an exception only result.status changes, and
     * data keeps whatever value it held before.
     */
    public void getSdCardStatus(final ResultCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = sdCardPath;
                    List<String> response = fetchLines(path);
                    Map<String, String> map = parseKeyValues(response);
                    result.data = map;
                } catch (Exception e) {
                    result.status = toErrorCode(e);
                    e.printStackTrace();
                    logError("getSDCardStatus", e);
                }
                // A null callback is allowed; the request still runs.
                if (null != callback) {
                    callback.onResult(result);
                }
            }
        }.start();
    }

    /**
     * Reads the recorder settings, first as key/value pairs. If that yields null or exactly one
     * entry, the same path is read again and parsed as XML.
     */
    public void getSdFullStatus(final ResultCallback callback) {
        new Thread() {
            private HashMap<String, String> settings;

            @Override
            public void run() {
                try {
                    String path = "/cgi/admin/recorder.cgi";
                    settings = fetchMap(path);
                    // Status is set to OK before the fallback; getRecordSettings writes an error
                    // code into result.status itself if its parse fails.
                    result.status = Result.STATUS_OK;
                    if ((settings == null) || (settings.size() == 1)) {
                        settings = getRecordSettings(path);
                    }
                    result.data = settings;
                } catch (Exception e) {
                    result.status = toErrorCode(e);
                    e.printStackTrace();
                    logError("getSDFullAction", e);
                }
                if (null != callback) {
                    callback.onResult(result);
                }
            }
        }.start();
    }

    /**
     * Sends the recycle value as a query parameter to the recorder endpoint and returns the
     * XML-parsed settings from the reply.
     */
    public void setSdRecycle(final String recycle, final ResultCallback callback) {
        new Thread() {
            private Map<String, String> recycleResult;

            @Override
            public void run() {
                String path = "/cgi/admin/recorder.cgi?recycle=" + recycle;
                try {
                    result.status = Result.STATUS_OK;
                    recycleResult = getRecordSettings(path);
                    result.data = recycleResult;
                } catch (Exception e) {
                    result.status = toErrorCode(e);
                    e.printStackTrace();
                    logError("setSDFullAction", e);
                }
                if (null != callback)
                    callback.onResult(result);
            }
        }.start();
    }

    /**
     * Formats the card. If fetchData returns null, the same request is sent again through a direct
     * HttpClient GET, and its HTTP status code becomes both result.status and result.data.
     */
    public void formatSdCard(final ResultCallback callback) {
        new Thread() {
            private int statusCode;

            public void run() {
                try {
                    if (fetchData(formatPath, null, null,
                            BaseHttpConnection.GET_METHOD) == null) {
                        String url = buildUrl(formatPath);
                        DefaultHttpClient httpClient = createHttpClient(url);
                        try {
                            HttpGet httpget = new HttpGet(url);
                            HttpResponse response = httpClient.execute(httpget);
                            // Only the status line is read; the response entity is not consumed
                            // before the connection manager is shut down.
                            statusCode = response.getStatusLine().getStatusCode();
                            result.status = statusCode;
                            result.data = statusCode;
                        } finally {
                            // Shutting down in finally releases this one-off client's connections
                            // whether execute succeeds or throws.
                            httpClient.getConnectionManager().shutdown();
                        }
                    } else {
                        // When fetchData returns a non-null value, data mirrors the status already
                        // held in result.
                        result.data = result.status;
                    }
                } catch (Exception e) {
                    result.status = toErrorCode(e);
                    // On an exception, data is set to 404 while status comes from toErrorCode.
                    result.data = 404;
                    e.printStackTrace();
                    logError("setSDFormat", e);
                }
                if (null != callback)
                    callback.onResult(result);
            };
        }.start();
    }

    /**
     * Picks the client by URL prefix: any URL starting with "https" gets the TLS-capable client,
     * and all others get the plain one.
     */
    protected DefaultHttpClient createHttpClient(final String url) {
        DefaultHttpClient defaultHttpClient;
        if (url.startsWith("https")) {
            defaultHttpClient = createSslHttpClient();
        } else {
            defaultHttpClient = createPlainHttpClient();
        }
        return defaultHttpClient;
    }

    private DefaultHttpClient createPlainHttpClient() {
        HttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the "http" scheme is registered, using config.httpPort as its default port when the
        // URL omits one.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), config.httpPort));
        ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params,
                schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, params);
        // The same timeout, in milliseconds, bounds both connecting and each socket read.
        int timeout = config.timeoutMs;
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
                timeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
        HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(),
                true);
        // Credentials apply to any host and realm, and are set only when a username is present.
        if (hasCredentials()) {
            httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(getUsername(), getPassword()));
        }
        return httpClient;
    }

    /**
     * Builds a client that registers both the "http" scheme and the "https" scheme, each with its
     * configured default port. Timeouts and credentials are applied after the try, so they are
     * applied even when the fallback client is used.
     */
    private DefaultHttpClient createSslHttpClient() {
        DefaultHttpClient client = null;
        try {
            KeyStore trustStore = KeyStore
                    .getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, which the socket factory's constructor
            // requires.
            trustStore.load(null, null);
            SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), config.httpPort));
            registry.register(new Scheme("https", sf, config.httpsPort));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);
            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
            client = new DefaultHttpClient();
        }
        int timeout = config.timeoutMs;
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
        HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
        if (hasCredentials()) {
            client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(getUsername(), getPassword()));
        }
        return client;
    }

    /**
     * Only the username decides this; an empty or null password still counts as having
     * credentials.
     */
    private boolean hasCredentials() {
        String username = getUsername();
        if ((username == null) || (username.length() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Lists card contents, with params added to the list path by appendParams, and returns the
     * key/value pairs in result.data.
     */
    public void getSdCardList(final Map<String, Object> params,
            final ResultCallback callback) {
        new Thread() {
            public void run() {
                try {
                    String path = appendParams(listPath, params);
                    List<String> response = fetchLines(path);
                    Map<String, String> map = parseKeyValues(response);
                    result.data = map;
                } catch (Exception e) {
                    result.status = toErrorCode(e);
                    e.printStackTrace();
                    logError("getSDCardList", e);
                }
                if (null != callback)
                    callback.onResult(result);
            };
        }.start();
    }

    /**
     * Builds a download URL for a video file through buildPortUrl and sends no request. Example:
     * folder "rec" and file "a.mp4" give path "/rec" and file "a.mp4". HashMap iteration order
     * leaves the order of the query parameters unspecified.
     */
    public String downloadSdFile(String folder, String fileName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "video");
        params.put("path", "/" + folder);
        params.put("file", fileName);
        String url = appendParams(downloadPath, params);
        return buildPortUrl(url);
    }

    /**
     * Same parameters as downloadSdFile, but the final URL comes from buildCredentialUrl.
     */
    public String downloadSdFileContent(String folder, String fileName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "video");
        params.put("path", "/" + folder);
        params.put("file", fileName);
        String url = appendParams(downloadPath, params);
        return buildCredentialUrl(url);
    }

    /**
     * Deletes the files named by params on the card and returns the parsed key/value reply.
     */
    public void deleteSdFiles(final Map<String, Object> params,
            final ResultCallback callback) {
        new Thread() {
            public void run() {
                try {
                    String path = appendParams(deletePath, params);
                    List<String> response = fetchLines(path);
                    Map<String, String> map = parseKeyValues(response);
                    result.data = map;
                } catch (Exception e) {
                    result.status = toErrorCode(e);
                    e.printStackTrace();
                    logError("deleteFilesFromSDPlaybackList", e);
                }
                if (null != callback)
                    callback.onResult(result);
            };
        }.start();
    }

    /**
     * Inner SSLSocketFactory whose sockets come from its own TLS SSLContext rather than from the
     * superclass's truststore-based factory.
     */
    class TrustAllSocketFactory extends SSLSocketFactory {
        /**
         * Runs after super(truststore) and before the constructor body, so sslContext exists when
         * init is called below.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        /**
         * Both createSocket overrides delegate to sslContext's socket factory, so every TLS socket
         * this factory makes uses the context set up in the constructor.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Parses the recorder reply as XML into a map holding "enable" from inside <record>, plus
     * "recycle" and "keepSpace" wherever they occur. On any error it returns whatever was
     * collected so far and sets result.status.
     */
    private HashMap<String, String> getRecordSettings(String path) {
        HashMap<String, String> settings = new HashMap<String, String>();
        BufferedReader br = null;
        try {
            // The path is passed straight to openStream, without the buildUrl call
            // RecordingController makes first.
            InputStream stream = openStream(path);
            br = new BufferedReader(new InputStreamReader(stream));
            XmlPullParser pullParser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            pullParser.setInput(br);
            int evtType = pullParser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                String tag = pullParser.getName();
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        // Only the first child of <record> is inspected. For
                        // <record><enable>1</enable>... the map gets enable=1. If that first child
                        // is <recycle> instead, tag now names it, and the check below still
                        // records it.
                        if (tag.equals("record")) {
                            pullParser.nextTag();
                            tag = pullParser.getName();
                            if ("enable".equals(tag)) {
                                String value = pullParser.nextText();
                                settings.put(tag, value);
                            }
                        }
                        // For tags other than record, tag is the current start tag. nextText
                        // leaves the parser on the matching end tag, and next() then moves past
                        // it.
                        if (tag.equals("recycle") || tag.equals("keepSpace")) {
                            String value = pullParser.nextText();
                            settings.put(tag, value);
                        }
                        break;
                    // A START_DOCUMENT event starts a fresh map, so only values parsed from this
                    // document are returned.
                    case XmlPullParser.START_DOCUMENT:
                        settings = new HashMap<String, String>();
                        break;
                }
                evtType = pullParser.next();
            }
        } catch (Exception e) {
            // Errors are recorded in the shared result object rather than thrown, so callers see
            // them through result.status.
            result.status = toErrorCode(e);
            e.printStackTrace();
            logError("getSDcardRecordInfoEx", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return settings;
    }

    /**
     * Sends params to the music-list endpoint and returns the parsed key/value reply.
     */
    public void setSdMusicList(final Map<String, Object> params,
            final ResultCallback callback) {
        new Thread() {
            public void run() {
                try {
                    String path = appendParams(musicListPath, params);
                    List<String> response = fetchLines(path);
                    Map<String, String> map = parseKeyValues(response);
                    result.data = map;
                } catch (Exception e) {
                    result.status = toErrorCode(e);
                    e.printStackTrace();
                    logError("setSDCardMusicList", e);
                }
                if (null != callback)
                    callback.onResult(result);
            };
        }.start();
    }

    /**
     * Sends params to the music-play endpoint and returns the parsed key/value reply. As in the
     * other async methods, the callback is optional.
     */
    public void playSdMusic(final Map<String, Object> params,
            final ResultCallback callback) {
        new Thread() {
            public void run() {
                try {
                    String path = appendParams(musicPlayPath, params);
                    List<String> response = fetchLines(path);
                    Map<String, String> map = parseKeyValues(response);
                    result.data = map;
                } catch (Exception e) {
                    result.status = toErrorCode(e);
                    e.printStackTrace();
                    logError("sdcardMusicPlay", e);
                }
                if (null != callback)
                    callback.onResult(result);
            };
        }.start();
    }
}
