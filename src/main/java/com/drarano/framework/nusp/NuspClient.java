/*
 * Sends one text request over a blocking TCP socket and parses the reply's status line and
 * headers, leaving the socket open for whatever follows. A caller sets the method, version,
 * headers and read timeout, then calls connect, which opens the socket, writes the request plus an
 * optional body, and marks the client connected. The first call to readResponse, getStatusCode or
 * getHeaders reads the header block and caches it until reset or close clears it. After that,
 * getInputStream, getOutputStream and getChannel expose the same socket.
 */
package com.drarano.framework.nusp;

import android.util.Log;

import com.drarano.framework.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NuspClient {
    private Socket socket;
    private boolean connected;
    
    private String tag = "NuspRequest";
    private String method;
    private String uri;
    private String version = "NUSP/1.0";
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * LinkedHashMap keeps headers in the order they were added. Adding a key again replaces its
     * value but keeps its first position.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();

    /**
     * Ten-second connect timeout with no setter. readTimeout is applied as SO_TIMEOUT inside
     * connect, so setReadTimeout takes effect only if it runs before connect.
     */
    private int connectTimeout = 10 * 1000;
    private int readTimeout = 10 * 1000;
    private boolean responseRead = false;
    /**
     * Stays -1 until a status line with a second token is parsed.
     */
    private int statusCode = -1;
    private String rawResponse;
    private Map<String, String> responseHeaders = new HashMap<String, String>();

    public void setMethod(String method) {
        this.method = method;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

	/**
	 * Null until readResponse has run, since only readResponse assigns it.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}    
	
    /**
     * Builds the request line, one "Key: value" line per header, then an empty line. For example,
     * method SETUP, version NUSP/2.0 and the single header Transport: TCP give "SETUP <uri>
     * NUSP/2.0\r\nTransport: TCP\r\n\r\n". Any body bytes are written separately by connect.
     */
    private String buildRequest() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(method);
        stringBuilder.append(" ").append(uri).append(" ");
        stringBuilder.append(version).append("\r\n");

        for (Map.Entry<String, String> header : headers.entrySet()) {
            stringBuilder.append(header.getKey());
            stringBuilder.append(": ");
            stringBuilder.append(header.getValue()).append("\r\n");
        }
        
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    public String readResponse() throws IOException {

        if (!responseRead) {
        	inputStream = socket.getInputStream();
        	DataInputStream dis = new DataInputStream(inputStream);

            StringBuilder builder = new StringBuilder();
            String line;
            Logger.debug(tag, "getResponseRawHeader", "read header");
			line = dis.readLine();
			if (line != null && line.contains("NUSP")) {
				Logger.info(tag, "getResponseRawHeader", "FIRSTLINE: " + line);
				// Drops anything before "NUSP" on the status line, so the cached text starts with
				// the protocol token.
				line = line.substring(line.indexOf("NUSP"));
				builder.append(line + "\r\n");
				Logger.info(tag, "getResponseRawHeader", "FIRSTLINE: "  + line);

				// Stops at the empty line that ends the headers, at end of stream, when close
				// clears connected, or once more than 32768 chars are buffered. Whatever follows
				// stays unread in the stream.
				while (connected && (line = dis.readLine()) != null) {
					if ("".equals(line)) {
						break;
					}
					if (builder.length() > 1024 * 32) {
						break;
					}
					builder.append(line + "\r\n");
				}
			} else {
				// A first line without "NUSP", including end of stream, closes the client before
				// the exception is thrown.
				close();
				throw new IOException("Invalid NUSP response " + line);
			}

            rawResponse = builder.toString();
            String[] headers = this.rawResponse.split("\r\n");
            if (headers != null) {
                // The status code is the second space-separated token, so "NUSP/1.0 200 OK" gives
                // 200. A non-number there becomes an IOException, and responseRead stays false.
                String[] infos = headers[0].split(" ");
                if (infos.length >= 2) {
                    try {
                        this.statusCode = Integer.parseInt(infos[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IOException("Get Status Code Error!");
                    }
                }
            }

            responseHeaders.clear();
            headers = rawResponse.split("\r\n");
            for (int i = 1; i < headers.length; i++) {
                String header = headers[i];
                if (header != null && header.length() > 0) {
                    String[] kv = header.split(": ");
                    if (kv != null && kv.length >= 2) {
                        String key = kv[0];
                        // The value is everything after the first ": ", so values containing ": "
                        // stay whole. For example, "Range: a: b" stores key Range with value "a:
                        // b". A repeated key keeps its last value.
                        int idx = header.indexOf(": ");
                        String value = header.substring(idx + ": ".length(),
                                header.length());
                        responseHeaders.put(key, value);
                    }
                }
            }

            this.responseRead = true;
        }
        return rawResponse;
    }

    public Map<String, String> getHeaders() throws IOException {
        this.readResponse();
        return responseHeaders;
    }

    public int getStatusCode() throws IOException {
        this.readResponse();
        return statusCode;
    }
    public SocketChannel getChannel() {
    	if (socket != null)
    		return socket.getChannel(); 
    	return null;
    }

    public void connect(String URI, String rtspSessionNo, byte [] body)
	        throws IOException {
    	// A second connect on a live client only logs. The new URI, port and body are ignored and
    	// nothing is resent.
    	if (connected) {
    		Logger.debug(tag, "connect", "NVR connected");
    	} else {
	        this.uri = URI;
	        SocketChannel sc = SocketChannel.open();
	        sc.configureBlocking(true);
	        socket = sc.socket();
	
	        URI url;
	        try {
	            url = new URI(this.uri);
	        } catch (URISyntaxException e) {
	            throw new IOException("Invalid URI: " + URI);
	        }
	
	        String host = url.getHost();
	        // the port is passed separately from the URI
	        int port = Integer.parseInt(rtspSessionNo);
	
	        Logger.info(tag, "connect", "Try to connect " + host + ":" + String.valueOf(port));

	        InetSocketAddress remoteSocketAddress = new InetSocketAddress(host, port);   
            socket.setSoTimeout(this.readTimeout);
            socket.connect(remoteSocketAddress, this.connectTimeout);
	        outputStream = socket.getOutputStream();
	        
	        String request = buildRequest();
	        outputStream.write(request.getBytes());
	        
	        if(body !=null) {
	        	Logger.debug(tag, "connect", "append data");
	        	outputStream.write(body);
	        }
	        outputStream.flush();
	        // Set only after the request and body are flushed, so any earlier exception leaves
	        // connected false.
	        connected = true;
	        Logger.debug(tag, "connect", "connect finished");
	    }
    }

    /**
     * Clears only the cached reply state, so the next readResponse reads a fresh header block from
     * the same socket.
     */
    public void reset() {
    	responseRead = false;
        statusCode = -1;
    }
    
    /**
     * reset runs first and connected is cleared, so connect can open a new connection after close.
     */
    public void close() {
        Log.d(tag, this.method + " close");
        reset();
        connected = false;
        // If one close throws, the later closes are skipped and the exception is only printed.
        try {
           	if (socket != null) {
           	    socket.close();
                socket = null;
            }
            if (inputStream != null) {
            	inputStream.close();
            	inputStream = null;
            }
            if (outputStream != null) {
            	outputStream.close();
            	outputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return buildRequest();
    }
}
