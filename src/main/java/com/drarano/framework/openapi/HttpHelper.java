/*
 * Opens HTTP and HTTPS connections with 30-second timeouts, the HTTPS ones using a socket factory
 * built from up to two certificates read from the app's assets. readResponse drives a prepared
 * connection: it connects, returns the Location header of a 302 and turns every other outcome into
 * an exception chosen by status code and by text in the body, disconnecting in all cases.
 * getResponseStream, readResponseBytes and readResponseString read a body, taking the error stream
 * for non-200 codes and returning null or an empty string instead of throwing. setAssets has to
 * run before openHttpsConnection for the asset certificates to be loaded.
 */
package com.drarano.framework.openapi;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.exception.AuthException;
import com.drarano.framework.nusp.exception.ConfigException;
import com.drarano.framework.nusp.exception.ParameterException;
import com.drarano.framework.nusp.exception.ProtocolException2;
import com.drarano.framework.nusp.exception.RequestException;
import com.drarano.framework.nusp.exception.SessionException;
import com.drarano.framework.nusp.exception.StreamException;
import com.drarano.framework.nusp.exception.TimeoutException;
import com.drarano.framework.http.TlsSocketFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpHelper {

    private static boolean enabled = true;

    /**
     * Read by openHttpsConnection; while null, no asset certificates are loaded and both are
     * passed to the socket factory as null.
     */
    private static AssetManager assets = null;

    /**
     * 设置enabled标志
     * @param enable true/false
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * 设置AssetManager
     * @param am assets
     */
    public static void setAssets(AssetManager am) {
        assets = am;
    }

    /**
     * 连接并处理响应: 302 返回 Location, 其它情况按响应内容抛出对应异常
     */
    public static String readResponse(HttpURLConnection connection) throws AuthException, TimeoutException, StreamException, ProtocolException2, ConfigException, SessionException, ParameterException, RequestException, IllegalAccessException {
        // Only a 302 with a non-empty Location header returns a value; every other status, 200
        // included, ends in an exception.
        try {
            String contents = "";

            connection.connect();
            int code = connection.getResponseCode();
            if (code == 302) {
                contents = connection.getHeaderField("Location");
                if (TextUtils.isEmpty(contents)) {
                    // An empty Location is logged by the ProtocolException2 handler below and
                    // rethrown as a new ProtocolException2.
                    throw new ProtocolException2();
                } else {
                    return contents;
                }
            } else if (code == 400) {
                BufferedInputStream buffer = null;

                try {
                    // HttpURLConnection.getInputStream throws IOException for status 400 and
                    // above, so a 400 normally falls back to the error stream here.
                    buffer = new BufferedInputStream(connection.getInputStream());
                } catch (Exception e) {
                    try {
                        buffer = new BufferedInputStream(connection.getErrorStream());
                    } catch (Exception e1) {
                        throw new TimeoutException();
                    }
                }

                byte[] rbuf = new byte[8 * 1024];
                int rlen = 0;
                while ((rlen = buffer.read(rbuf)) > 0) {
                    // Each chunk of up to 8 KB is decoded on its own with the platform default
                    // charset and appended.
                    contents += new String(rbuf, 0, rlen);
                }
                if (!TextUtils.isEmpty(contents)) {
                    Logger.info("OpenApiHttpHelper", "getRedirectUri", "(400) error message:" + contents);
                }

                // The 133 test must come first: "code":133 also contains "code":13, so in the
                // other order a session error would surface as a config error. The 13 test also
                // matches longer codes such as 130.
                if (!TextUtils.isEmpty(contents) && contents.contains("\"code\":133")) throw new SessionException();
                if (!TextUtils.isEmpty(contents) && contents.contains("\"code\":13")) throw new ConfigException();

                //throw RequestException
                if (!TextUtils.isEmpty(contents) && contents.contains("\"code\":10") && !contents.contains("\"code\":101") && contents.contains("\"timestamp\":")) {
                    try {
                        JSONObject rspObj = (JSONObject) new JSONTokener(contents).nextValue();
                        JSONObject error = rspObj.getJSONObject("error");
                        String rbt = error.getString("timestamp");
                        throw new RequestException(rbt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new TimeoutException();
                    }
                }
                if (!TextUtils.isEmpty(contents) && contents.contains("\"code\":101")) {
                    throw new IllegalAccessException();
                }

                // Any other 400 body, empty ones included, lands here; the TimeoutException
                // handler below rethrows it as ProtocolException2.
                throw new TimeoutException();
            } else if (code == 503) {
                // getResponseStream picks the error stream for 503, falling back to the input
                // stream when there is none.
                BufferedInputStream buffer = new BufferedInputStream(getResponseStream(connection, code));
                byte[] rbuf = new byte[8 * 1024];
                int rlen = 0;
                while ((rlen = buffer.read(rbuf)) > 0) {
                    contents += new String(rbuf, 0, rlen);
                }
                if (!TextUtils.isEmpty(contents)) {
                    Logger.info("OpenApiHttpHelper", "getRedirectUri", "(503) error message:" + contents);
                }


                if (TextUtils.isEmpty(contents)) {
                    throw new TimeoutException();
                }


                try {
                    // Expects data.info as an array whose first object has a string msg; that msg
                    // becomes the ParameterException message, and an empty array, empty msg,
                    // missing key or wrong type all end as TimeoutException.
                    JSONObject rspobj = (JSONObject) new JSONTokener(contents).nextValue();
                    JSONObject dataobj = rspobj.getJSONObject("data");
                    JSONArray array = dataobj.getJSONArray("info");

                    String keyword = "";
                    if(array != null && array.length() >= 1) {
                        JSONObject value = (JSONObject)array.get(0);
                        keyword = (String)value.get("msg");
                    }

                    if (TextUtils.isEmpty(keyword)) {
                        throw new TimeoutException();
                    } else {
                        throw new ParameterException(keyword);
                    }
                } catch (JSONException | ClassCastException e) {
                    Logger.error("OpenApiHttpHelper", "getRedirectUri - JSONException", e.getMessage());
                    throw new TimeoutException();
                }

            } else {
                // For status codes below 400 the body comes back here, so a 200 ends as
                // ProtocolException2 whether it has a body or not; other codes throw IOException
                // from getInputStream and map to AuthException.
                BufferedInputStream buffer = new BufferedInputStream(connection.getInputStream());
                byte[] rbuf = new byte[8 * 1024];
                int rlen = 0;
                while ((rlen = buffer.read(rbuf)) > 0) {
                    contents += new String(rbuf, 0, rlen);
                }
                if (!TextUtils.isEmpty(contents)) {
                    Logger.info("OpenApiHttpHelper", "getRedirectUri", "(" + code + ") error message:" + contents);
                    throw new TimeoutException();
                } else {
                    throw new ProtocolException2();
                }
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException and ConnectTimeoutException are IOException subclasses, so
            // their handlers must stay ahead of the IOException one to map to StreamException
            // instead of AuthException.
            Logger.error("OpenApiHttpHelper", "getRedirectUri - SocketTimeoutException", e.getMessage());
            throw new StreamException();
        } catch (ConnectTimeoutException e) {
            Logger.error("OpenApiHttpHelper", "getRedirectUri - ConnectTimeoutException", e.getMessage());
            throw new StreamException();
        } catch (IllegalStateException e) {
            Logger.error("OpenApiHttpHelper", "getRedirectUri - IllegalStateException", e.getMessage());
            throw new AuthException();
        } catch (ClientProtocolException e) {
            Logger.error("OpenApiHttpHelper", "getRedirectUri - ClientProtocolException", e.getMessage());
            throw new AuthException();
        } catch (IOException e) {
            Logger.error("OpenApiHttpHelper", "getRedirectUri - IOException", e.getMessage());
            throw new AuthException();
        } catch (ProtocolException2 e) {
            Logger.error("OpenApiHttpHelper", "getRedirectUri - ResponseIsEmptyException", e.getMessage());
            throw new ProtocolException2();
        } catch (TimeoutException e) {
            // Every TimeoutException raised above, whatever the status, reaches the caller as
            // ProtocolException2.
            Logger.error("OpenApiHttpHelper", "getRedirectUri - ResponseIsEmptyException", e.getMessage());
            throw new ProtocolException2();
        } catch (ConfigException e) {
            Logger.error("OpenApiHttpHelper", "getRedirectUri - UserInvalidException", e.getMessage());
            throw new ConfigException();
        } catch (SessionException e) {
            Logger.error("OpenApiHttpHelper", "getRedirectUri - ServerMaintenanceException", e.getMessage());
            throw new SessionException();
        } catch (IllegalAccessException e) {
            Logger.error("OpenApiHttpHelper", "getRedirectUri - IllegalAccessException", e.getMessage());
            throw new IllegalAccessException();
        } finally {
            // Runs after every outcome, so the connection is disconnected once this method returns
            // or throws.
            connection.disconnect();
        }
    }

    public static HttpURLConnection openConnection3(String tag) {
        // Sets a process-wide system property on each call rather than an option of this one
        // connection.
        System.setProperty("http.keepAlive", "false");
        // This checks the scheme prefix of the address.
        if (tag.startsWith("https:")) {
            // The prefix test is case-sensitive, and a null address throws NullPointerException.
            return openHttpsConnection(tag);
        } else {
            return openHttpConnection(tag);
        }
    }

    /**
     * 获得https connection
     * @param tag 访问地址
     * @return null 出现异常
     */
    public static HttpURLConnection openHttpsConnection(String tag) {
        HttpsURLConnection httpClient = null;
        try {
            // If the URL does not yield an HttpsURLConnection, this cast throws and the method
            // returns null.
            httpClient = (HttpsURLConnection) (new URL(tag)).openConnection();
            Certificate ca1 = null;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Each certificate is optional: with assets unset or the file missing or unreadable,
            // it stays null and is still handed to the socket factory; the asset stream is closed
            // in every case.
            if (cf != null && assets != null) {
                InputStream caInput = null;
                try {
                    caInput = new BufferedInputStream(assets.open("ca1.crt"));
                    ca1 = cf.generateCertificate(caInput);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (caInput != null) caInput.close();
                }
            }

            Certificate ca2 = null;
            cf = CertificateFactory.getInstance("X.509");
            if (cf != null && assets != null) {
                InputStream caInput4test = null;
                try {
                    caInput4test = new BufferedInputStream(assets.open("ca2.pem"));
                    ca2 = cf.generateCertificate(caInput4test);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (caInput4test != null) caInput4test.close();
                }
            }

            httpClient.setSSLSocketFactory(new TlsSocketFactory().createSocketFactory(ca1, ca2, true));
        } catch (Exception e) {
            // Any failure up to here returns null, so callers must check the result before use.
            e.printStackTrace();
            Logger.error("OpenApiHttpHelper", "getHttpsClient", e.getMessage());
            return null;
        }

        try {
            // Read and connect timeouts are 30000 ms, 30 seconds each; a failure in this block is
            // only logged and the connection is still returned.
            httpClient.setReadTimeout(30000);
            httpClient.setConnectTimeout(30000);

            httpClient.setRequestProperty("accept", "*/*");
            httpClient.setRequestProperty("connection", "Keep-Alive");
            httpClient.setRequestProperty("User-Agent", "Mozilla/5.0");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("OpenApiHttpHelper", "getHttpsClient", e.getMessage());
        }
        return httpClient;
    }

    private static HttpURLConnection openHttpConnection(String tag) {
        HttpURLConnection httpURLConnection = null;
        try {
            // Returns null when the URL is malformed or opening fails; a failure while setting
            // options returns the partly configured connection.
            httpURLConnection = (HttpURLConnection) (new URL(tag)).openConnection();
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setConnectTimeout(30000);

            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("OpenApiHttpHelper", "getHttpClient", e.getMessage());
        }

        return httpURLConnection;
    }

    /**
     * @param connection http connection
     * @param responseCode http response code
     * @return 返回流 对于 http response code 200 返回 input stream, 其它返回 error stream (为空时返回 input stream), 出现异常返回null
     */
    protected static InputStream getResponseStream(HttpURLConnection connection, int responseCode) {
        InputStream inputStream = null;

        // A null connection, or an exception while fetching a stream, gives null rather than
        // throwing.
        if (null != connection) {
            try {
                Logger.info("OpenApiHttpHelper", "doHttpPostRtnStream", "Method:" + connection.getRequestMethod() + " responseCode = " + responseCode);

                if (200 == responseCode) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                    if (null == inputStream) { // 没有error stream时读input stream
                        inputStream = connection.getInputStream();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    /**
     * 读http connection 的数据
     * @param connection http connection
     * @param responseCode http response code
     * @return 返回读到的数据 错误返回""
     */
    protected static String readResponseString(HttpURLConnection connection, int responseCode) {
        String responseString = "";
        try {
            // A null array from readResponseBytes makes the String constructor throw, which is
            // caught so the result stays ""; bytes are decoded with the platform default charset.
            byte[] bytes = readResponseBytes(connection, responseCode);
            responseString = new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * 读http connection 的数据
     * @param connection http connection
     * @param responseCode http response code
     * @return 返回读到的数据 错误返回null
     */
    protected static byte[] readResponseBytes(HttpURLConnection connection, int responseCode) {
        byte[] result = null;
        try {
            // The whole body is buffered in memory; a null stream throws on the first read and the
            // caught exception leaves the result null.
            InputStream stream = getResponseStream(connection, responseCode);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] rbuf = new byte[8 * 1024];
            int rlen = 0;
            while ((rlen = stream.read(rbuf)) > 0) {
                baos.write(rbuf, 0, rlen);
            }
            result = baos.toByteArray();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
