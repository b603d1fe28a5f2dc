package com.drarano.framework.http;

import android.content.Context;

public class ConnectionConfig {
    public enum Protocol {
        ONLY_HTTP,           // only use http protocal
        ONLY_HTTPS,          // only use https protocal
        BOTH_HTTP_FISRT,     // http protocal has more priority
        BOTH_HTTPS_FISRT,    // https protocal has more priority
        MEDIA_HTTPS
    }
    
    /**
     * Defaults are loopback host, HTTPS only, user "admin" with an empty password, and a 30 s
     * timeout.
     */
    public ConnectionConfig() {
    	host = "127.0.0.1";
    	// Settings camera.http.port / camera.https.port: the ports a camera answers on when no
    	// other is known (e.g. on its setup access point); the defaults are 80 and 443.
    	httpPort = Integer.getInteger("camera.http.port", 80);
    	httpsPort = Integer.getInteger("camera.https.port", 443);
    	protocol = Protocol.ONLY_HTTPS;
    	username = "admin";
    	password = "";
    	pathPrefix = "";
    	query = "";
    	label = "";
    	timeoutMs = 30000;
    }
    
    protected String getHost() {
    	return host;
    }
    
    protected int getHttpPort() {
    	return httpPort;
    }
    
    protected int getHttpsPort() {
    	return httpsPort;
    }
    
    public String buildUrl(boolean isRetry) {
    	String url = "";
    	if(useHttp(isRetry)) {
    		if(getHttpPort() == 0) {
    			url = "http://" + getHost();
    		} else {
    			url = "http://" + getHost() + ":" + getHttpPort();
    		}
    	} else {
    		if(getHttpsPort() == 0) {
    			url = "https://" + getHost();
    		} else {
    			url = "https://" + getHost() + ":" + getHttpsPort();
    		}
    	}
    	
    	return url;
    }
    
    /**
     * isRetry only matters for the BOTH_ modes, where HTTP-first switches to HTTPS on retry.
     * BOTH_HTTPS_FISRT on retry falls through to the initial true, so it uses HTTP; MEDIA_HTTPS
     * uses HTTPS.
     */
    public boolean useHttp(boolean isRetry) {
    	boolean bHttp = true;
    	
    	if(protocol == Protocol.ONLY_HTTP) {
    		bHttp = true;
    	} else if(protocol == Protocol.ONLY_HTTPS || protocol == Protocol.MEDIA_HTTPS) {
    		bHttp = false;
    	} else if(protocol == Protocol.BOTH_HTTP_FISRT && isRetry == false) {
    		bHttp = true;
    	} else if(protocol == Protocol.BOTH_HTTP_FISRT && isRetry == true) {
    		bHttp = false;
    	} else if(protocol == Protocol.BOTH_HTTPS_FISRT && isRetry == false) {
    		bHttp = false;
    	}
    	
    	return bHttp;
    }
    
    /**
     * Field-by-field copy in which the strings and context are shared, not cloned. Does nothing
     * when either argument is null.
     */
    public static void copyFrom(ConnectionConfig destCfg, ConnectionConfig srcCfg) {
    	if(destCfg != null && srcCfg != null) {
    		destCfg.host = srcCfg.host;
    		destCfg.httpPort = srcCfg.httpPort;
    		destCfg.httpsPort = srcCfg.httpsPort;
    		destCfg.username = srcCfg.username;
    		destCfg.password = srcCfg.password;
    		destCfg.protocol = srcCfg.protocol;
    		destCfg.pathPrefix = srcCfg.pathPrefix;
    		destCfg.query = srcCfg.query;
    		destCfg.label = srcCfg.label;
    		destCfg.timeoutMs = srcCfg.timeoutMs;
    		destCfg.context = srcCfg.context;
    	}
    }
    
    public String host;
    public int httpPort;
    public int httpsPort;
    public Protocol protocol;
    public String username;
    public String password;
    public String pathPrefix;
    public String query;
    public String label;
    public int timeoutMs;
    public Context context;
}
