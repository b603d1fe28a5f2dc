/*
 * Sends one HTTP or HTTPS request built from a ConnectionConfig and turns the reply into a Java
 * object chosen by content type: raw bytes, text, a list of lines, a Bitmap, an XML result or
 * parsed JSON. fetchData drives the flow: request and executeRequest build the URL, open the
 * connection, set headers and send parameters, then answer a WWW-Authenticate challenge with one
 * Digest or Basic retry; readResponse and convertData then decode the body. If the output is null,
 * shouldFallback may allow one more attempt with firstAttempt cleared, which makes config.buildUrl
 * pick its other base URL. Status, URL, error text and data are written into the Result made by
 * init, so init must run first or those setters do nothing. The instance keeps config,
 * firstAttempt, maxLength, textResult and the Digest counters between calls.
 */
package com.drarano.framework.http;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.DigestUtil;

/**
 * Holds per-request state in fields, so the text, status and Digest counters of one call stay
 * visible to the next call on the same instance.
 */
public class BaseHttpConnection {

    /**
     * executeRequest compares the method to GET_METHOD ignoring case and sends every other method
     * as POST.
     */
    public static String POST_METHOD = "POST";
    public static String GET_METHOD = "GET";

    /**
     * Supplies the base URL, timeouts, credentials and protocol choice, and shouldFallback changes
     * its protocol in place.
     */
    protected ConnectionConfig config = new ConnectionConfig();

    /**
     * When set and non-empty, readResponse uses this instead of the response Content-Type header.
     */
    private String forcedContentType;
    /**
     * Raw text of the last decoded response; convertData resets it to an empty string before each
     * read.
     */
    private String textResult = null;

    /**
     * Set only by openStream and stays -1 until it runs; the other paths store their status in
     * result instead.
     */
    private int responseCode = -1;

    /**
     * Sets firstAttempt back to true so the next buildUrl asks config for its first-choice base
     * again; the config field keeps the same object.
     */
    public void setConfig(ConnectionConfig config) {
        this.firstAttempt = true;
        if (this.config != null)
            ConnectionConfig.copyFrom(this.config, config);
    }


    /**
     * Used on the next open as both the connect and the read timeout, in milliseconds.
     */
    public void setTimeout(int timeout) {
        if (config!=null) config.timeoutMs = timeout;
    }

    /**
     * The readers check the cap only after a chunk or line is appended, so output can pass it:
     * with maxLength 100 and a 16 KiB first read, all 16384 bytes are kept.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    protected int getHttpPort() {
        return config.getHttpPort();
    }
    protected int getTimeout() {
        return config.timeoutMs;
    }
    private int maxLength = 0;

    protected String LOG_TAG = "BaseHttpURLConnEx";

    /**
     * Null until init runs; the setResult setters do nothing while it is null.
     */
    protected Result result;
    /**
     * Passed to config.buildUrl; fetchData clears it before its single retry, and it stays false
     * until setConfig runs again.
     */
    protected boolean firstAttempt;

    private String baseUrl;

    protected ResultCallback callback;

    /**
     * Must be called before fetchData so that status, URL, message and data have a Result to go
     * into.
     */
    public void init(int requestId, ResultCallback callback) {
        this.callback = callback;
        result = new Result(requestId);
    }

    protected String getBaseUrl() {
        return config.host;
    }
    protected String getUsername() {
        return config.username;
    }
    protected String getPassword() {
        return config.password;
    }

    /**
     * Any occurrence of "http" marks args as a full URL and returns it unchanged; otherwise
     * "/cmd?x=1" becomes base + "/cmd?x=1", and that URL is also stored in the result.
     */
    protected String buildUrl(String args) {
        if (args.indexOf("http") < 0) {
            baseUrl = config.buildUrl(firstAttempt);
            args = baseUrl + args;
            setResultUrl(args);
        }
        return args;
    }

    /**
     * Picks the scheme from the "https" prefix; returns null when opening fails, because both
     * helpers catch and log their errors.
     */
    protected HttpURLConnection openConnection2(String urlStr) {
        HttpURLConnection conn = null;
        if (urlStr.startsWith("https")) {
            conn = openHttps(urlStr);
        } else {
            conn = openHttp(urlStr);
        }
        return conn;
    }

    /**
     * Does nothing when the username is empty; NO_WRAP keeps the Base64 of "user:password" on one
     * line, which the header value needs.
     */
    private void setBasicAuth(HttpURLConnection conn) {
        String username =  getUsername();
        if (username == null || username.length() == 0) {
            return;
        }

        String userPwd = username + ":" + getPassword();
        try {
            String encoded = Base64.encodeToString(userPwd.getBytes("UTF-8"),
                    Base64.NO_WRAP);
            String auth = "Basic " + encoded;
            conn.setRequestProperty("Authorization", auth);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a bad URL or I/O error; executeRequest then fails on the null and returns
     * null through its general catch.
     */
    private HttpURLConnection openHttp(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL mUrl = new URL(urlStr);
            conn = (HttpURLConnection) mUrl.openConnection();
            conn.setReadTimeout(config.timeoutMs);
            conn.setConnectTimeout(config.timeoutMs);
            // Asks the server to close after this exchange, so each request uses a new socket
            // instead of keep-alive.
            setConnectionClose(conn);
        } catch (MalformedURLException e) {
            logError("getHttpClient", e);
        } catch (IOException e) {
            logError("getHttpClient", e);
        }

        return conn;
    }

    /**
     * Any failure, including a null socket factory that setSSLSocketFactory rejects, is logged and
     * turns into a null return.
     */
    private HttpURLConnection openHttps(String urlStr) {
        HttpsURLConnection conn = null;
        try {
            URL mUrl = new URL(urlStr);
            conn = (HttpsURLConnection) mUrl.openConnection();
            conn.setReadTimeout(config.timeoutMs);
            conn.setConnectTimeout(config.timeoutMs);

            conn.setHostnameVerifier(createHostnameVerifier());
            SSLSocketFactory sslClient = createSslSocketFactory();
            conn.setSSLSocketFactory(sslClient);

            setConnectionClose(conn);
            return conn;
        } catch (MalformedURLException e) {
            conn = null;
            logError("getHttpsClient", e);
        } catch (Exception e) {
            conn = null;
            logError("getHttpsClient", e);
        }

        return conn;
    }

    /**
     * setRequestProperty throws once the connection is connected; the error is logged, not thrown
     * on.
     */
    private void setConnectionClose(HttpURLConnection conn) {
        try {
            conn.setRequestProperty("Connection", "close");
        } catch (Exception e) {
            logError("setDefaultProperty", e);
        }
    }


    protected HostnameVerifier createHostnameVerifier() {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                try {
                    hv.verify("localhost", session);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        };
        return hostnameVerifier;
    }

    /**
     * Returns null if TlsSocketFactory throws; openHttps then fails and returns null too.
     */
    protected SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sslClient = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            sslClient = new TlsSocketFactory().createSocketFactory(null, null, false);
        } catch (IOException e) {
            logError("getHttpsClient", e);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            logError("getHttpsClient", e);
        } catch (CertificateException e) {
            e.printStackTrace();
            logError("getHttpsClient", e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            logError("getHttpsClient", e);
        } catch (Exception e) {
            e.printStackTrace();
            logError("getHttpsClient", e);
        }

        return sslClient;
    }

    /**
     * Skips pairs with a null key or value; setRequestProperty replaces a header of the same name,
     * so an Authorization entry here wins over the one setBasicAuth set just before.
     */
    private void applyHeaders(HttpURLConnection conn, HashMap<String, String> params) {
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() != null && param.getValue() != null) {
                    conn.setRequestProperty(param.getKey(), param.getValue());
                }
            }
        }
    }

    /**
     * Builds form encoding in HashMap iteration order, for example {"a":"1 2"} gives "a=1+2"; the
     * "&" goes only before a pair after one already written, so skipped null pairs leave no stray
     * separator, and a null or empty map gives "".
     */
    protected String encodeParams(HashMap<String, String> params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() != null && param.getValue() != null) {
                    if (first) {
                        first = false;
                    } else {
                        result.append("&");
                    }
                    try {
                        result.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        result.append("=");
                        result.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result.toString();
    }

    public void setForcedContentType(String type) {
        forcedContentType = type;
    }

    /**
     * The forced type comes first, then the header, and last null, which makes convertData return
     * raw bytes; getStream also stores the status code.
     */
    protected Object readResponse(HttpURLConnection conn) {
        String contentType = conn.getContentType();

        InputStream dataStream = getStream(conn);
        if (forcedContentType != null && forcedContentType.length() > 0) {
            return convertData(dataStream, forcedContentType);
        } else if (contentType != null && contentType.length() > 0) {
            return convertData(dataStream, contentType);
        } else {
            return convertData(dataStream, null);
        }
    }

    /**
     * Reads the whole stream under maxLength and decodes it; the return is null if decodeByteArray
     * cannot decode the bytes or reading throws.
     */
    private Object readBitmap(InputStream dataStream) {
        byte[] dataBytes = null;
        try {
            Object data = readBytes(dataStream); // covert stream to byte[]
            if (data != null && byte[].class.isInstance(data)) {
                dataBytes = (byte[]) data;
                return BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length);
            }
        } catch (Exception e) {
            logError("getBitmap Exception:", e);
        }
        return null;
    }

    /**
     * Tests substrings in order and takes the first match, so the custom tokens "Byte", "String"
     * and "Bitmap" (case-sensitive) beat the MIME types, and "text/plain; charset=utf-8" still
     * matches "text/plain". Any exception gives null.
     */
    protected Object convertData(InputStream dataStream, String contentType) {
        Object data = null;
        textResult = "";
        if (contentType != null) {
            try {
                if (contentType.indexOf("Byte") >= 0) {
                    data = readBytes(dataStream);
                } else if (contentType.indexOf("String") >= 0) {
                    data = readText(dataStream);
                } else if (contentType.indexOf("Bitmap") >= 0) {
                    data = readBitmap(dataStream);
                } else if (contentType.indexOf("text/plain") >= 0) {
                    // Returns a List of lines, while textResult gets the same lines joined with
                    // CRLF.
                    data = readLines(dataStream);
                } else if (contentType.indexOf("text/xml") >= 0) {
                    // Returns what XmlParser produced, or the raw XML text when the parser gives
                    // null.
                    Object dataXml = readText(dataStream);
                    if (dataXml != null && String.class.isInstance(dataXml)) {
                        String dataXmlStr = (String) dataXml;
                        setTextResult(dataXmlStr);
                        XmlParser mXmlParser = new XmlParser();
                        data = mXmlParser.parseXml(dataXmlStr);
                        if (data != null) {
                            return data;
                        } else {
                            return getTextResult();
                        }
                    }
                } else if (contentType.indexOf("application/xml") >= 0) {
                    // Only the few element names that parseXmlMap knows reach the returned map.
                    data = parseXmlMap(dataStream);
                } else if (contentType.indexOf("image/jpeg") >= 0 || contentType.indexOf("image/png") >= 0) {
                    data = readBitmap(dataStream);
                } else if (contentType.indexOf("application/ALPHA-inf") >= 0) {
                    data = readLines(dataStream);
                } else if (contentType.indexOf("application/json") >= 0) {
                    Object dataJson = readText(dataStream);
                    if (dataJson != null && String.class.isInstance(dataJson)) {
                        data = JsonUtils.parseJson((String) dataJson);
                    }
                } else if (contentType.indexOf("text/html") >= 0) {
                    data = readText(dataStream);
                } else if (contentType.indexOf("application/octet-stream") >= 0) {
                    data = readBitmap(dataStream);
                } else {
                    // Unknown types are still read as text, and logError also puts the message
                    // into result.rawBody.
                    data = readText(dataStream);
                    logError("convertData not support", null);
                }
            } catch (Exception e) {
                logError("convertData Exception:", e);
            }
        } else {
            // With no type at all, the body comes back as a byte array.
            try {
                data = readBytes(dataStream);
            } catch (Exception e) {
                logError("convertData Exception:", e);
            }
        }

        return data;
    }

    public String getTextResult() {
        return textResult;
    };

    private void setTextResult(String textResult) {
        this.textResult = textResult;
    };

    /**
     * Collects "enable" only when it is the first child tag of a "record", plus "recycle" and
     * "keepSpace" at any depth, and later duplicates overwrite earlier ones. The map is made at
     * START_DOCUMENT, so after a parse error the part filled so far is returned.
     */
    private Map<String, String> parseXmlMap(InputStream xml) throws IOException {
        InputStreamReader srdr = new InputStreamReader(xml);
        BufferedReader buffreader = new BufferedReader(srdr);

        Map<String, String> map = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(buffreader);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        map = new HashMap<String, String>();
                        break;
                    case XmlPullParser.START_TAG:
                        // For <record><recycle>1</recycle></record>, nextTag moves to recycle,
                        // which is not "enable", and the check below then stores recycle as "1".
                        if (nodeName.equals("record")) {
                            xmlPullParser.nextTag();
                            nodeName = xmlPullParser.getName();
                            if ("enable".equals(nodeName)) {
                                map.put(nodeName, xmlPullParser.nextText());
                            }
                        }
                        if (nodeName.equals("recycle") || nodeName.equals("keepSpace")) {
                            map.put(nodeName, xmlPullParser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                // nextText leaves the parser on the element's END_TAG, so next() moves past it.
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            logError("performHttpActionForGetSDFullAction", e);
        }
        return map;
    }

    /**
     * Copies the stream in 16 KiB chunks until end of stream or the cap; returns null for a null
     * stream or an I/O error.
     */
    protected Object readBytes(final InputStream mInputStream) {
        byte[] data = null;
        if (mInputStream != null) {
            try {
                byte[] buf = new byte[16*1024];

                int count = 0;
                int bytesTotal = 0;
                int bufLen = buf.length;
                ByteArrayOutputStream _baos = new ByteArrayOutputStream();
                while( (count= mInputStream.read(buf, 0, bufLen)) != -1) {
                    _baos.write(buf, 0, count);
                    bytesTotal += count;
                    // a maxLength of 0 means no limit
                    if (maxLength != 0 && maxLength < bytesTotal) {
                        break;
                    }
                }

                _baos.flush();
                data = _baos.toByteArray();
                // Decodes with the platform default charset, so textResult is a text view of the
                // bytes.
                setTextResult(new String(data));
            } catch (IOException e) {
                logError("getByteData", e);
            }
        }
        return data;
    }

    /**
     * readLine strips line ends and lines are joined with CRLF; the count is in characters, not
     * bytes, and leaves out separators. With maxLength 10, lines "abcdef" and "ghijk" give totals
     * 6 and then 11, so it stops with both kept. Returns "" for a null stream and does not set
     * textResult.
     */
    protected Object readText(final InputStream mInputStream) {
        String textData = "";
        if (mInputStream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        mInputStream));
                if (reader != null) {
                    int bytesTotal = 0;
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // The separator depends on the count, not on the line index, so leading
                        // empty lines add none: lines "" and "x" give "x".
                        if (bytesTotal > 0) {
                            textData += "\r\n";
                        }
                        textData += line;
                        bytesTotal += line.length();
                        if (maxLength != 0 && maxLength < bytesTotal) {
                            break;
                        }
                    }
                }

            } catch (IOException e) {
                logError("getTextData", e);
            }
        }
        return textData;
    }

    /**
     * Returns null for a null stream and the lines read so far after an I/O error; textResult
     * always gets the joined text.
     */
    protected Object readLines(final InputStream mInputStream) {
        String textData = "";
        ArrayList<String> lineData = null;
        if (mInputStream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        mInputStream));
                if (reader != null) {
                    int bytesTotal = 0;
                    String line = null;
                    lineData = new ArrayList<String>();
                    while ((line = reader.readLine()) != null) {
                        lineData.add(line);
                        if (bytesTotal > 0) {
                            textData += "\r\n";
                        }
                        textData += line;
                        bytesTotal += line.length();
                        if (maxLength != 0 && maxLength < bytesTotal) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                logError("getTextData", e);
            }
        }
        textResult = textData;
        return lineData;
    }

    /**
     * Starts with no authentication; executeRequest adds Digest or Basic only if the server asks
     * for it.
     */
    public HttpURLConnection request(String urlStr, HashMap<String, String> params,
                                     HashMap<String, String> headers, String method) {
        return executeRequest(urlStr, params, headers, method, AUTH_NONE);
    }

    /**
     * Returns the last connection used, or null if setup failed; exceptions are logged, not
     * thrown. The final status code goes into result.
     */
    protected HttpURLConnection executeRequest(String urlArgs, HashMap<String, String> params,
                                               HashMap<String, String> headers, String method, String authMethod) {
        String urlStr = "";
        HttpURLConnection conn = null;
        try {
            urlStr = buildUrl(urlArgs);
            // A null method throws here, and the catch below turns that into a null return.
            if (params != null && method.compareToIgnoreCase(GET_METHOD) == 0) {
                String query = encodeParams(params);
                if (query.length() > 0) {
                    // Adds the query with "?" or "&": "/a" with {k:v} gives "/a?k=v", and "/a?x=1"
                    // gives "/a?x=1&k=v".
                    urlStr += (urlStr.indexOf("?") < 0 ? "?" : "&") + query;
                }
            }
            conn = openConnection2(urlStr);

            if (method.compareToIgnoreCase(GET_METHOD) == 0) {
                conn.setRequestMethod(GET_METHOD);
            } else {
                // Any method other than GET is sent as POST with input and output turned on.
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod(POST_METHOD);
            }

            // Compares references, not contents: only the AUTH_ fields of this instance match, and
            // any other string applies no headers.
            if (authMethod == AUTH_NONE) {
                applyHeaders(conn, headers);
            } else if (authMethod == AUTH_BASIC) {
                setBasicAuth(conn);
                applyHeaders(conn, headers);
            } else if (authMethod == AUTH_DIGEST) {
                // For Digest, the Authorization value is already in headers, put there by the
                // challenge handling below.
                applyHeaders(conn, headers);
            }

            // A body is written only for POST with parameters; the other cases connect without
            // one.
            if(params != null && conn.getDoOutput()) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();
            }else {
                conn.connect();
            }

            int code = conn.getResponseCode();
            Logger.info("tagsecurity","", "authType="+ authMethod+  " urlStr="+ urlStr+ " code="+ code);
            // Only the unauthenticated first pass reads the first WWW-Authenticate value, and the
            // retries pass an auth method, so at most one retry follows. Digest is checked before
            // Basic, and the header lookup is case-sensitive.
            if (code != HttpsURLConnection.HTTP_OK) {
                if (authMethod == AUTH_NONE) {
                    Map<String, List<String>> fields = conn.getHeaderFields();
                    if (fields != null && fields.size() > 0) {
                        List<String> headerFields = fields.get("WWW-Authenticate");
                        if (headerFields != null) {
                            String auth = headerFields.get(0);
                            if (auth.contains(AUTH_DIGEST)) {
                                // Uses urlArgs without the base as the Digest uri; if no header
                                // can be built, there is no retry and the 401-style code stays.
                                String digestAuth = buildDigestAuth(conn, urlArgs);
                                if (digestAuth != null) {
                                    conn.disconnect();
                                    // The caller's headers map is changed in place and keeps the
                                    // Authorization entry after this call returns.
                                    headers = (headers == null)? new HashMap<String, String>(): headers;
                                    headers.put("Authorization", digestAuth);
                                    conn = executeRequest(urlArgs, params, headers, method, AUTH_DIGEST);
                                    code = conn.getResponseCode();
                                }
                            } else if (auth.contains(AUTH_BASIC)) {
                                conn.disconnect();
                                headers = (headers == null)? new HashMap<String, String>(): headers;
                                conn = executeRequest(urlArgs, params, headers, method, AUTH_BASIC);
                                code = conn.getResponseCode();

                            }
                        }
                    }
                }
            }

            // Records the code of the last attempt, after any retry.
            setResultCode(code);
        } catch (IOException err) {
            String exErr = err.getMessage();
            if(exErr != null){
                Logger.info("tagsecurity", "", "" + exErr + ", urlStr=" + urlStr);
            }
        } catch (Exception e) {
            String exErr = e.getMessage();
            if(exErr != null){
                Logger.info("tagsecurity", "", "" + exErr + ", urlStr=" + urlStr);
            }
        }
        return conn;
    }

    /**
     * Made once per instance and reused, while nonceCount rises with each Digest header, so nc
     * goes 00000001, 00000002 and so on.
     */
    private String cnonce;
    int nonceCount = 0;
    /**
     * These same instances are compared by reference in executeRequest; contains() on the
     * challenge text is case-sensitive.
     */
    protected String AUTH_BASIC = "Basic";
    protected String AUTH_DIGEST = "Digest";
    protected String AUTH_NONE = "Empty";
    /**
     * Computes HA1 = hash(user:realm:password), HA2 = hash(method:uri) and response =
     * hash(HA1:nonce:nc:cnonce:qop:HA2) with DigestUtil.hash. Any exception gives null, and the
     * caller then skips the retry.
     */
    protected String buildDigestAuth(HttpURLConnection conn, String urlStr) {
        String digestAuth = null;
        String authen  = null;
        try {
            Map<String, List<String>> fields = conn.getHeaderFields();
            if (fields == null) return null;
            List<String> headerFields = fields.get("WWW-Authenticate");
            if (headerFields == null) return null;
            // The raw challenge becomes the start of the header, so realm, nonce and other fields
            // go back as sent: Digest realm="r", nonce="n" becomes Digest realm="r",
            // nonce="n",username="u",uri=/x,response="…",nc=…,cnonce="…".
            authen= headerFields.get(0);
            HashMap<String, String> headerMap = parseAuthHeader(headerFields);
            if (headerMap == null) return null;

            // parseAuthHeader splits on commas and then equals, so the scheme word stays on the
            // first key, "Digest realm".
            String realm = headerMap.get("Digest realm");
            String nonce = headerMap.get("nonce");
            String qop = headerMap.get("qop");

            String ha1 = DigestUtil.hash(getUsername() + ":" + realm + ":" + getPassword());
            // Uses the method of the challenged connection, GET or POST, with the same uri that is
            // sent below.
            String ha2 = DigestUtil.hash(conn.getRequestMethod() + ":" + urlStr);
            nonceCount+=1;
            // Zero-pads to eight digits: 1 becomes "00000001".
            String nc = String.format("%08d", nonceCount);
            // A qop list such as qop="auth,auth-int" was split on its comma by parseAuthHeader, so
            // only "auth" is seen here; with no qop, "auth" is used.
            String qopValue = (qop == null || qop.length() == 0) ? "auth" : qop;
            if (cnonce == null || cnonce.length() == 0) {
                cnonce = generateNonce(16);
            }
            String result = DigestUtil.hash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qopValue + ":" + ha2);
            digestAuth = authen;
            digestAuth += ",username=\"" + getUsername() + "\"";
            digestAuth += ",uri=" + urlStr;
            digestAuth += ",response=\"" + result + "\"";
            // the server sent no qop, so announce the default one
            if (qop == null || qop.length() == 0) {
                digestAuth += ",qop=\"" + qopValue + "\"";
            }
            digestAuth += ",nc=" + nc;
            digestAuth += ",cnonce=\"" + cnonce + "\"";
        } catch (Exception e) {
            logError("getDigestAuth", e);
        }

        return digestAuth;
    }

    /**
     * Splits each header on commas, then each piece on "=", keeping only pieces with exactly two
     * parts, trimmed and with quotes removed. nonce="ab=cd" splits into three parts and is
     * skipped, and later headers overwrite equal keys. The return is null for a null or empty
     * list.
     */
    protected HashMap<String, String> parseAuthHeader(List<String> headerFields) {
        HashMap<String, String> headerMap = null;
        if (headerFields != null && headerFields.size() > 0) {
            headerMap = new HashMap<String, String>();
            for (String authen : headerFields) {
                String[] auths = authen.split(",");
                if (auths != null) {
                    for (int i = 0; i < auths.length; i++) {
                        String[] values = auths[i].split("=");
                        if (values != null && values.length == 2)
                        {
                            headerMap.put(values[0].trim(), values[1].trim().replace("\"", ""));
                        }
                    }
                }
            }
        }
        return headerMap;
    }

    /**
     * Requests, decodes and disconnects; a null connection makes readResponse throw, which is
     * logged, and output stays null. A null output may lead to one recursive retry after
     * firstAttempt is cleared, and inside it shouldFallback returns false because firstAttempt is
     * false.
     */
    public Object fetchData(String url, HashMap<String, String> params, HashMap<String, String> headers, String method) {
        Object output = null;
        try {
            HttpURLConnection conn = request(url, params, headers, method);
            output = readResponse(conn);
            conn.disconnect();
        } catch (Exception e) {
            logError("doHttpPostRetByte", e);
        }
        try {
            // buildUrl runs again here with firstAttempt still true, so baseUrl and the stored URL
            // are those of the first attempt when the check is made.
            if (output == null && shouldFallback(buildUrl(url))) {
                firstAttempt = false;
                output = fetchData(url, params, headers, method);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResultData(output);
        return output;
    }

    /**
     * A GET with no parameters or headers; the caller owns the returned stream and must close it,
     * since the connection is not disconnected here. Returns null on failure.
     */
    public InputStream openStream(String url) {
        InputStream dataStream = null;
        try {
            HttpURLConnection conn = request(url, null, null, GET_METHOD);
            responseCode = conn.getResponseCode();
            String contentType = conn.getContentType();
            dataStream = getStream(conn);
        } catch (Exception e) {
            logError("getStream", e);
        }
        return dataStream;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * For non-200 codes the error body is returned so callers can still decode it; when there is
     * none, getInputStream is tried, which throws for 4xx and 5xx codes, and that gives null.
     */
    public InputStream getStream(HttpURLConnection conn) {
        InputStream dataStream = null;

        if (conn != null) {
            try {
                int code = conn.getResponseCode();
                setResultCode(code);
                if (code == HttpURLConnection.HTTP_OK) {
                    dataStream = conn.getInputStream();
                } else {
                    dataStream = conn.getErrorStream();
                    if (dataStream == null) {
                        dataStream = conn.getInputStream();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logError("getStream", e);
            }
        }

        return dataStream;
    }

    /**
     * Splits each entry at its first "=": "a=b=c" gives a → "b=c", and "flag" gives flag → "".
     * Null entries are skipped, nothing is trimmed, and a null or empty list gives null.
     */
    protected Map<String, String> parseKeyValues(List<String> cookieStrList) {
        Map<String, String> kvs = null;
        if (cookieStrList != null && cookieStrList.size() != 0) {
            kvs = new HashMap<String, String>();
            for (int i = 0; i < cookieStrList.size(); i++) {
                String cookStr = cookieStrList.get(i);
                if (cookStr != null) {
                    int index = cookStr.indexOf("=");
                    if (index >= 0) {
                        kvs.put(cookStr.substring(0, index), cookStr
                                .substring(index + 1));
                    } else {
                        kvs.put(cookStr, "");
                    }
                }
            }
        }
        return kvs;
    }

    /**
     * Adds "?" if the string has none, then "&name=value" for each entry, then turns "?&" into
     * "?": "/cmd" with {a:1} goes "/cmd?&a=1" to "/cmd?a=1". Values are not URL-encoded, and a
     * null value throws.
     */
    protected String appendParams(String cmdStr, Map<String, Object> params) {
        String result = cmdStr;
        if (params != null) {
            StringBuilder cmd = new StringBuilder(cmdStr);
            if (cmd.indexOf("?") < 0) {
                cmd.append('?');
            }
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                cmd.append('&');
                cmd.append(name);
                cmd.append('=');
                cmd.append(params.get(name).toString());
            }
            result = cmd.toString();
            result = result.replace("?&", "?");
        }
        return result;
    }

    /**
     * Every key=value pair in the query must be found inside the first param whose text contains
     * its key, after essid and SSID values are URL-encoded. Pairs with a key no param contains,
     * pairs without exactly one "=", and a URI with no query all pass. params must not be null.
     */
    protected boolean containsParams(final String uri, final List<String> params) {
        boolean isMatch = true;

        String searchString = uri;
        int qindex = uri.indexOf("?");
        if (qindex >= 0) {
            searchString = uri.substring(qindex + 1);
        }

        int count = params.size();

        if (searchString != null && searchString.length() > 0) {
            String[] uri_params = searchString.split("&");
            for (String str : uri_params) {
                if (str != null && str.length() > 0) {
                    String[] kv = str.split("=");
                    if (kv.length == 2) {
                        for (int i = 0; i < count; i++) {
                            String param = params.get(i);
                            // Matching uses substrings, so a key "id" also matches "essid=…"; for
                            // "/set?essid=ab&ch=6" with params ["ch=6","essid=ab"], both pairs are
                            // found and the result is true.
                            if (param != null && param.length() > 0 && param.contains(kv[0])) {
                                if (param.contains("essid=")) {
                                    param = "essid=" + URLEncoder.encode(param.replace("essid=", ""));
                                } else if (param.contains("SSID")) {
                                    param = "SSID=" + URLEncoder.encode(param.replace("SSID=", ""));
                                }
                                isMatch = param.contains(str);
                                break;
                            }
                        }
                    } else {
                        isMatch = true;
                    }
                } else {
                    isMatch = true;
                }
                // Stops at the first failed pair, so isMatch is still true whenever a later pair
                // leaves it unchanged.
                if (isMatch == false) break;
            }
        }
        return isMatch;
    }
    /**
     * The message also replaces result.rawBody, so the result keeps only the last logged error.
     */
    protected void logError(String errorInfo, Object errorObject) {
        String errorMessage = describeError(errorObject);
        setResultMessage(errorMessage);
        Log.e(LOG_TAG, errorInfo + " error = " + errorMessage);
    }

    /**
     * Only ever true while firstAttempt is set. A loopback https URL turns into plain HTTP when a
     * context and a non-empty query exist: false is stored under that query in the "IsHttps"
     * preferences and the protocol becomes ONLY_HTTP. Otherwise, either BOTH_ protocol allows one
     * retry.
     */
    private boolean shouldFallback(String url) {
        boolean fallback = false;

        String key = "IsHttps";
        if (firstAttempt && url.contains("127.0.0.1")
                && url.contains("https")) {
            try {
                if (config.context != null
                        && config.query != null
                        && ! config.query.equals("")) {

                    // commit() writes the preference before returning, so the switch is saved
                    // before the retry starts.
                    config.context.getSharedPreferences(key, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(config.query, false)
                            .commit();
                    Logger.info("tagsecurity","", "set prefs, mIsHttps=false, cmd=" + url);
                    config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
                    fallback = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ((config.protocol == ConnectionConfig.Protocol.BOTH_HTTP_FISRT && firstAttempt) ||
                (config.protocol == ConnectionConfig.Protocol.BOTH_HTTPS_FISRT && firstAttempt)) {
            fallback = true;
        }
        return fallback;
    }

    /**
     * The URL is kept in the errorText field of Result.
     */
    protected void setResultUrl(String url) {
        if (result != null) {
            result.errorText = url;
        }
    }

    protected void setResultCode(int status) {
        if (result != null) {
            result.status = status;
        }
    }

    /**
     * Error messages from logError go into the rawBody field of Result.
     */
    protected void setResultMessage(String msg) {
        if (result != null) {
            result.rawBody = msg;
        }
    }

    protected void setResultData(Object data) {
        if (result != null) {
            result.data = data;
        }
    }

    public Result getResult() {
        return result;
    }

    /**
     * Null gives a fixed text, exceptions give getMessage(), which may be null, and other objects
     * give toString().
     */
    protected String describeError(Object errorObject) {
        String errInfo = "get Exception message fail";
        try {
            if (errorObject == null) {
                errInfo = "error object = null";
            } else if (SocketTimeoutException.class.isInstance(errorObject)) {
                errInfo = ((SocketTimeoutException) errorObject).getMessage();
            } else if (Exception.class.isInstance(errorObject)) {
                errInfo = ((Exception) errorObject).getMessage();
            } else if (IOException.class.isInstance(errorObject)) {
                errInfo = ((IOException) errorObject).getMessage();
            } else if (UnsupportedEncodingException.class.isInstance(errorObject)) {
                errInfo = ((UnsupportedEncodingException) errorObject).getMessage();
            } else if (KeyStoreException.class.isInstance(errorObject)) {
                errInfo = ((KeyStoreException) errorObject).getMessage();
            } else if (CertificateException.class.isInstance(errorObject)) {
                errInfo = ((CertificateException) errorObject).getMessage();
            } else if (UnrecoverableKeyException.class.isInstance(errorObject)) {
                errInfo = ((UnrecoverableKeyException) errorObject).getMessage();
            } else if (NoSuchAlgorithmException.class.isInstance(errorObject)) {
                errInfo = ((NoSuchAlgorithmException) errorObject).getMessage();
            } else if (KeyManagementException.class.isInstance(errorObject)) {
                errInfo = ((KeyManagementException) errorObject).getMessage();
            } else {
                //Not Exception, get other information
                errInfo = errorObject.toString();
            }
        } catch (Exception ex) {

        }
        return errInfo;
    }

    /**
     * Seeds Random with the current time and turns length bytes into 2 × length hex characters, so
     * 16 gives 32.
     */
    private String generateNonce(int length) {
        Random generator = new Random(System.currentTimeMillis());
        byte bytes[] = new byte[length];
        generator.nextBytes(bytes);
        return toHex(bytes, "");
    }

    /**
     * "%02x" formats a negative byte as its unsigned value, so -1 gives "ff"; the separator is
     * added after every byte, the last one too, and null input gives null.
     */
    private String toHex(byte[] data, String seperator) {
        String outdata = null;

        if (data == null) {
        } else {

            StringBuilder result = new StringBuilder();
            for (byte b : data) {
                result.append(String.format("%02x" + seperator, b));
            }

            outdata = result.toString();
        }

        return outdata;
    }
}
