/*
 * HTTP base class that adds vendor and port state to BaseHttpConnection and reports the base's
 * latest result to a registered listener after every fetchData or openStream. registerListener
 * must come first: it passes the id and callback to init, and each later fetch then invokes that
 * callback. Helpers build request URLs and vendor parameters, turn replies into lists of lines or
 * maps, map exceptions to error codes and choose timeouts. fetchListViaSocket is a separate path
 * that writes a GET request by hand over a plain or TLS socket with a Basic Authorization header.
 */
package com.drarano.framework.camera;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.http.TlsSocketFactory;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.http.Base64Codec;

public class HttpCommandClient extends BaseHttpConnection {
    private boolean connected = false;
	protected int port;
    int retryCount = 0;

    /**
     * Only buildConfigRebootParam reads this. It starts as ALPHA, and setting null makes it match
     * neither vendor checked there.
     */
    protected CameraVendor deviceModel = CameraVendor.ALPHA;

    /**
     * Used by buildPortUrl and buildCredentialUrl. fetchListViaSocket takes its port from the
     * config instead.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setDeviceModel(CameraVendor deviceModel) {
        this.deviceModel = deviceModel;
    }

    // The facade registers under an opcode; the result of each request made after it is handed to the listener.
    public void registerListener(int requestId, ResultCallback listener) {
        init(requestId, listener);
    }

    @Override
    public Object fetchData(String url, HashMap<String, String> params, HashMap<String, String> headers, String method) {
        // The callback runs synchronously after the base request returns, with the result object
        // the base left in its field. When either is null the report is skipped, and the output is
        // still returned.
        Object output = super.fetchData(url, params, headers, method);
        if (callback != null && result != null) {
            callback.onResult(result);
        }
        return output;
    }

    @Override
    public InputStream openStream(String url) {
        // Reports in the same way as fetchData. The stream is handed back unchanged and left open
        // for the caller.
        InputStream stream = super.openStream(url);
        if (callback != null && result != null) {
            callback.onResult(result);
        }
        return stream;
    }

    protected String buildConfigRebootParam(Map<String, Object> map) {
        String str = "";
        // Only the two listed vendors get the parameter, and only for a non-empty map.
        // {ConfigReboot=yes} gives "&ConfigReboot=yes", and a map without that key gives
        // "&ConfigReboot=no". A null or empty map, or any other vendor, gives an empty string.
        if (deviceModel == CameraVendor.ALPHA || deviceModel == CameraVendor.DCS940L) {
            if (map != null && map.size() > 0) {
                Object obj = map.get("ConfigReboot");
                if (obj != null) {
                    str += "&ConfigReboot=" +obj.toString();
                } else {
                    str = "&ConfigReboot=no";
                }
            }
        }
        return str;
    }

    protected String buildPortUrl(String path) {
        String urlStr = "http://" + this.getBaseUrl() + ":" + port;
        urlStr += path;

		return urlStr;
    }

    protected String buildCredentialUrl(String path) {
        String username = this.getUsername();
        String password = this.getPassword();

        // Username and password are placed before the host exactly as they are, with no URL
        // encoding.
        String urlStr = "http://" + this.getUsername() + ":" + this.getPassword() + "@" + this.getBaseUrl() + ":" + port;
        urlStr += path;

        return urlStr;
    }

    // An exception as a Result error value: no connection for I/O failures, general otherwise
    protected int toErrorCode(Exception e) {
        // SocketTimeoutException and other IOException subclasses also map to the no-connection
        // code.
        return (e instanceof IOException) ? Result.ERROR_NO_CONNECTION : Result.ERROR_GENERAL;
    }

    // Returns the larger of the configured timeout and the given one
    protected int resolveTimeout(int defaultMs) {
        int actualMs = this.config.timeoutMs;
        // For example, a configured 3000 with a default of 5000 gives 5000, while a configured
        // 8000 gives 8000. The default therefore acts as a floor that the config can only raise.
        if (actualMs < defaultMs) {
            actualMs = defaultMs;
        }
        return actualMs;
    }

	protected List<String> fetchListWithTimeout(String path, int timeout) {
		// The timeout value is handed to the base's setMaxLength before the lines are fetched.
		setMaxLength(timeout);
		return fetchLines(path);
	}
	
    @SuppressWarnings("unchecked")
    protected List<String> fetchLines(String url) {
        List<String> result = null;

        try {
            // Normalises the reply types the base may return. A List is used as it is, and a
            // String or byte[] is split on CRLF. Any other type, a null reply or an exception
            // gives null.
            Object data = fetchData(url, null, null, GET_METHOD);
            if (data != null && List.class.isInstance(data)) {
                result = (List<String>) data;
            } else if (data != null && String.class.isInstance(data)) {
                result = new ArrayList<String>();

                String dataStr = (String) data;
                if (dataStr.contains("\r\n")) {
                    // split drops trailing empty strings, so "a\r\nb\r\n" gives [a, b]. Lines
                    // ended by a bare LF are not split.
                    String[] strArray = dataStr.split("\r\n");
                    for (int i = 0; i < strArray.length; i++) {
                        result.add(strArray[i]);
                    }
                } else {
                    result.add(dataStr);
                }
            } else if (data != null && byte[].class.isInstance(data)) {
                result = new ArrayList<String>();

                // The bytes are decoded with the platform default charset.
                String dataStr = new String((byte[]) data);
                if (dataStr.contains("\r\n")) {
                    String[] strArray = dataStr.split("\r\n");
                    for (int i = 0; i < strArray.length; i++) {
                        result.add(strArray[i]);
                    }
                } else {
                    result.add(dataStr);
                }
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller only sees a null return.
            logError("performHttpAction", e);
        }

        return result;
    }
	
    @SuppressWarnings("unchecked")
    protected HashMap<String, String> fetchMap(String url) {
        HashMap<String, String> result = null;

        try {
            // Only a HashMap reply is accepted; a List, String or byte[] reply gives null.
            Object data = fetchData(url, null, null, GET_METHOD);
            if (data != null && HashMap.class.isInstance(data)) {
                result = (HashMap<String, String>) data;
            }
        } catch (Exception e) {
            logError("performHttpActionForGetSDFullAction", e);
        }

        return result;
    }
	
    // Sends a raw HTTP GET over a socket and returns the response lines
    protected List<String> fetchListViaSocket(String urlStr, int timeout) {
        List<String> list = null;

        String baseUrl = urlStr;
        // The built URL is used only to choose between https and http and to pick the port. urlStr
        // itself goes into the request line unchanged.
        baseUrl = buildUrl(baseUrl);
        String hostname = this.getBaseUrl();

        int port;
        boolean isHttps = baseUrl.toLowerCase().startsWith("https");
        if (isHttps) {
            port = config.httpsPort;
        } else {
            port = getHttpPort();
        }

        Socket socket = null;
        BufferedWriter bw = null;
        BufferedReader br = null;
        try {
            if (isHttps) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                TlsSocketFactory cf = new TlsSocketFactory();
                socket = cf.createSocketFactory(null, null, false).createSocket();
            } else {
                socket = new Socket();
            }

            // timeout bounds both the connect and each blocking read. A stalled read throws
            // SocketTimeoutException, which is caught below.
            socket.setSoTimeout(timeout);
            socket.connect(new InetSocketAddress(hostname, port), timeout);
            // GBK is used both to write the request and to read the reply.
            bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "GBK"));
            bw.write("GET " + new StringBuffer(urlStr).toString() + " HTTP/1.1" + "\r\n");
            bw.write("Host: " + hostname + ":" + port + "\r\n");
            bw.write("UserAgent: IE8.0" + "\r\n");
            // Connection: close makes the server end the stream after its reply, and that end is
            // what stops the readLine loop.
            bw.write("Connection: close" + "\r\n");

            // Must be written before the empty line that ends the header block; anything after
            // that line would be read as body.
            addAuthorizationHeader(bw);
            bw.write("\r\n");
            bw.flush();

            br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "GBK"));
            if (br != null) {

                String line;
                list = new ArrayList<String>();
                // Every line of the raw reply is kept, including the status line and headers, and
                // the body is not decoded.
                while ((line = br.readLine()) != null) {
                    list.add(line);
                }
            }
        } catch (Exception e) {
            // The list is null if the failure came before reading began. Otherwise it holds the
            // lines read before the error, and it is returned either way.
            logError("performHttpActionBySocket", e);
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (br != null) {
                    br.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Adds Basic credentials, the Base64 of "username:password". An HttpGet gets a header built
     * with android Base64 from UTF-8 bytes without line wrapping, and a BufferedWriter gets a raw
     * header line built with Base64Codec. Any other object is ignored. An encoding or write
     * failure is printed and dropped, so the request goes out without the header.
     */
    private void addAuthorizationHeader(Object objParam) {
        if (objParam != null) {
            try {
                String username = this.getUsername();
                String password = this.getPassword();

                if (HttpGet.class.isInstance(objParam)) {
                    HttpGet get = (HttpGet) objParam;

                    String userpass = username + ":" + password;
                    String httpEncodedString = Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);

                    get.addHeader("Authorization", "Basic " + httpEncodedString);
                } else if (BufferedWriter.class.isInstance(objParam)) {
                    BufferedWriter bw = (BufferedWriter) objParam;

                    String userpass = username + ":" + password;
                    String text = new Base64Codec().encode(userpass);

                    bw.write("Authorization: Basic "+ text + "\r\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
