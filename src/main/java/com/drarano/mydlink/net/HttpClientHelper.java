/*
 * Wraps one HttpURLConnection per instance, kept in the conn field that every method shares. The
 * order of calls matters: openConnection builds the connection, taking the TLS path for URLs
 * starting with "https"; addBasicAuth can then add headers; getString, getBytes or getStream
 * performs the request. A fetch either connects for GET, or for POST re-sends the URL's query as a
 * UTF-8 form body, then reads the response or error stream. Failures are printed or logged and
 * come back as null or an empty string rather than exceptions.
 */
package com.drarano.mydlink.net;

import android.util.Log;

import com.drarano.framework.http.Base64Codec;
import com.drarano.framework.http.TlsSocketFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpClientHelper {

	String tag = "HttpClientHelperEx";
	/**
	 * Defaults in milliseconds; openConnection overwrites both before any connection is built.
	 */
	int readTimeout=5 * 1000;
	int connectTimeout=60 * 1000;
	boolean useHttps = false;
	/**
	 * Null until openConnection succeeds, and null again if building fails.
	 */
	HttpURLConnection conn = null;

	public HttpURLConnection openConnection(String url, int readTimeoutMs, int connectTimeoutMs) {

		if (url == null) return null;

		// Stored first because both create methods read these fields while configuring the
		// connection.
		readTimeout = readTimeoutMs;
		connectTimeout = connectTimeoutMs;

		if (url.startsWith("https")) {
			useHttps = true;
			conn = createHttpsConnection(url);
		} else {
			useHttps = false;
			conn = createHttpConnection(url);
		}

		return conn;

	}

	/**
	 * Must run after openConnection and before a fetch, since headers can only be added before
	 * connecting; with no connection it does nothing. User "a" and password "b" give the encoded
	 * text of "a:b".
	 */
	public void addBasicAuth(String user, String password) {
		
		String code;
		String userpass = user + ":" + password;

		code = new Base64Codec().encode(userpass);
		
		if (conn != null) {
			conn.addRequestProperty("Authorization", "Basic " + code);
		}
		
		
	}
	/**
	 * Sends the request and then reads the status. Any code other than 200, redirects included,
	 * returns the error stream, or the input stream when there is none. Exceptions yield null, and
	 * the caller must close the stream.
	 */
	public InputStream getStream(boolean isGetMethod) {

		InputStream is = null;
		int responseCode = 0;

		try {
			if (conn != null) {
				if(isGetMethod)
				{
				conn = prepareGet();
				}else
				{
					conn = preparePost();
				}
				responseCode = conn.getResponseCode();			
				Log.i(tag, "getStream(),responseCode = " + responseCode);
				if (responseCode == 200) {
					is = conn.getInputStream();
				} else {
					is = conn.getErrorStream();
					if (is == null) {
						is = conn.getInputStream();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
		
	}

	/**
	 * Copies the whole body in 1024-byte chunks. The finally block disconnects conn even on
	 * success, so the helper needs openConnection again before another request.
	 */
	public byte[] getBytes(boolean isGetMethod) {
			
		byte[] retBytes = null;
		int len = 1024;
		InputStream is = null;

		try {
			is = getStream(isGetMethod);
			if (is != null) {
				byte[] b = new byte[len];
				int readed;
				ByteArrayOutputStream bf = new ByteArrayOutputStream();
				while ((readed = is.read(b, 0, b.length)) != -1) {
					bf.write(b, 0, readed);
				}
				bf.flush();
				retBytes = bf.toByteArray();
			}
		} catch (Exception e) {
			Log.e(tag, "getBytes exception ",e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return retBytes;
	}	
	
	/**
	 * Decodes with the platform default charset, and returns "" for an empty body as well as for a
	 * failure.
	 */
	public String getString(boolean isGetMethod) {
	
		try {
			byte[] retBytes = getBytes(isGetMethod);			
			if (retBytes != null) return new String(retBytes);
		} catch (Exception e) {
			e.printStackTrace();	
			Log.e(tag, "doHttpGetRtnString", e);
		}
		return "";
		
	}
	
	private HttpURLConnection prepareGet() {
		return sendRequest(true);
	}

	private HttpURLConnection preparePost() {
		return sendRequest(false);
	}

	/**
	 * Splits on '&' and URL-decodes each side. Empty segments are skipped, a name without '=' gets
	 * "", and a repeated name keeps its last value: "a=1&b&a=2" gives {a=2, b=}.
	 */
	private HashMap<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		HashMap<String, String> parsedQuery = new HashMap<String, String>();
		if (query != null) {
			String[] params = query.split("&");
			for (String param : params) {
				if (param.length() == 0) continue;
				int eqPos = param.indexOf("=");
				if (eqPos < 0) eqPos = param.length();
				String name = URLDecoder.decode(param.substring(0, eqPos), "UTF-8");
				String value = eqPos < param.length() ? URLDecoder.decode(param.substring(eqPos + 1), "UTF-8") : "";
				parsedQuery.put(name, value);
			}
		}
		return parsedQuery;
	}

	/**
	 * Re-encodes the pairs joined by '&', in HashMap iteration order rather than the original
	 * query order.
	 */
	private String buildQuery(HashMap<String, String> params) {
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
		return result.toString();
	}
	
	// get: connect; post: write the url query as the request body
	private HttpURLConnection sendRequest(boolean bGET) {

		if (conn != null) {
			try {
				if (bGET) {								
					conn.setRequestMethod("GET");
					conn.connect();
				} else {					
					// The query stays on the URL as well, so a POST carries it both in the address
					// and in the body.
					String query = conn.getURL().getQuery();		
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// Getting the output stream opens the connection, so the method and flags must
					// be set before it.
					OutputStream os = conn.getOutputStream();
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

					HashMap<String, String> param = parseQuery(query);
					bw.write(buildQuery(param));
					bw.flush();
					bw.close();
					os.close();										
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return conn;
	}

	final String httpGet = "GET";
	final String httpPost = "POST";

	private HttpURLConnection createHttpConnection(String url) {

		HttpURLConnection conn = null;

		try {

			// A malformed URL or an open failure leaves conn null, which openConnection then
			// returns.
			URL target = new URL(url);

			conn = (HttpURLConnection) target.openConnection();
			
			conn.setReadTimeout(readTimeout); // milliseconds
			conn.setConnectTimeout(connectTimeout); // milliseconds

			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return conn;

	}
	
	/**
	 * Any failure while building the connection or its TLS socket factory returns null rather than
	 * a partly configured connection.
	 */
	private HttpURLConnection createHttpsConnection(String url) { // use httpUrlConnection class replace default
		HostnameVerifier hostnameVerifier;
		HttpsURLConnection conn;
		try {
			conn = (HttpsURLConnection) (new URL(url).openConnection());
			TlsSocketFactory provider = new TlsSocketFactory();
			
			SSLSocketFactory sslSocketFactory = provider.createSocketFactory(null, null, false);
			
			hostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String arg0, SSLSession arg1) {
					// accepts any host name
					return true;
				}
			};
			conn.setHostnameVerifier(hostnameVerifier);	
			conn.setSSLSocketFactory(sslSocketFactory);
		} catch (MalformedURLException e) {
			conn = null;
			Log.e(tag, "getHttpsClient", e);
			return conn;
		} catch (IOException e) {
			conn = null;
			Log.e(tag, "getHttpsClient", e);
			return conn;
		} catch (Exception e) {
			conn = null;
			e.printStackTrace();
			return conn;
		}
		// Timeouts and headers are only applied once the TLS setup above has succeeded.
		try {
			conn.setReadTimeout(readTimeout); // milliseconds
			conn.setConnectTimeout(connectTimeout); // milliseconds

			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

}
