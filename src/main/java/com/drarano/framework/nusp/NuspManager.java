/*
 * Runs a device session by firing each command on its own CommandThread, each with a fresh
 * NuspClient. login must run first: it stores host and port and resets the CSeq counter that
 * queryIODevice and performPTZAction use. describe, getCamerasOnlineState, performPTZAction and
 * teardown store the CameraInfo that setup and play read for their paths, so calling setup before
 * any of them fails on a null cameraInfo. Results arrive through ResponseListener.onResult on the
 * worker thread, tagged with command ids 1 to 8.
 */
package com.drarano.framework.nusp;

import com.drarano.framework.log.Logger;
import com.drarano.framework.http.Base64Codec;

import java.io.IOException;

public class NuspManager {

	private String tag = "NuspUtil";

	private ResponseListener listener;
	private CommandThread loginThread;
	private CommandThread setupThread;
	/**
	 * Reused by every command except login and setup. Only the latest such thread stays reachable,
	 * and cancelAll never cancels any of them.
	 */
	private CommandThread playThread;

	private CameraInfo cameraInfo;
	private String userName;
	private String password;
	private String host;
	private String port;
	/**
	 * CSeq counter. login resets it to 0 and sends 0, and the next counted command sends 1.
	 */
	private int sequence;

	public NuspManager(String userName, String password, ResponseListener listener) {
		this.userName = userName;
		this.password = password;
		this.listener = listener;
	}

	public void cancelSetup() {
		if (setupThread != null) {
			setupThread.cancel();
		}
	}

	/**
	 * Closes the clients of the latest setup and login threads. A read already blocked on either
	 * socket then fails.
	 */
	public void cancelAll() {
		cancelSetup();
		if (loginThread != null) {
			loginThread.cancel();
		}
	}

	private class CommandThread extends Thread {
		private ResponseListener listener;
		private int commandId = 0;
		private String host;
		private String port;
		private NuspClient client;
		private byte [] body;

		public CommandThread(int commandId, String host, String port,
				NuspClient client, ResponseListener listener) {
			super();
			this.commandId = commandId;
			this.host = host;
			this.port = port;
			this.client = client;
			this.listener = listener;
		}
		
		public CommandThread(int commandId, String host, String port,
				NuspClient client, ResponseListener listener, byte [] body) {
			super();
			this.commandId = commandId;
			this.host = host;
			this.port = port;
			this.client = client;
			this.listener = listener;
			this.body = body;
		}

		@Override
		public void run() {
			boolean isError = false;
			try {
				// host here is the full request URI, and port is the port string passed to
				// NuspClient.connect.
				client.connect(host, port, body);
				// getStatusCode triggers the single network read. The readResponse and getHeaders
				// calls that follow return the cached values.
				int resultCode = client.getStatusCode();
				NusResponse response = new NusResponse();
				response.rawHeader = client.readResponse();
				response.headers = client.getHeaders();
				response.socket = client.getChannel();
				response.inputStream = client.getInputStream();
				response.outputStream = client.getOutputStream();
				// Reads the manager's cameraInfo when the reply arrives, so a command started in
				// the meantime can change which record this response carries.
				response.cameraInfo = cameraInfo;
				listener.onResult(commandId, resultCode, response);
			} catch (IOException e) {
				NusResponse response = new NusResponse();
				response.errorMessage = e.getMessage();
				isError = true;
				listener.onResult(commandId, -1, response);
				Logger.error(tag, "sendCmd (IOException)",e.getMessage());
			} finally {
				if(isError) {
                    if(client != null){
                        client.close();
                    }

				} else if (commandId != 6
						&& commandId != 1 && client != null) {
					// login (1) and setup (6) keep their connection open
					client.close();
				}
			}
		}
		
		/**
		 * A read already blocked on the socket then fails with an IOException, which run reports
		 * to the listener as -1.
		 */
		public void cancel() {
			if (client != null) {
				client.close();
			}
		}
	}

	/**
	 * ip and port are stored and reused as the target of every later command,
	 * so this must be called first.
	 */
	public void login(String ip, String port) {
		NuspClient nuspRequest = new NuspClient();
		Logger.debug(tag, "Login", "connnect");
		byte [] httpBody;
		sequence = 0;
		host = ip;
		this.port = port;
		Logger.info(tag, "Login", "control --> USERLOGIN " + this.userName);
		// Password-Length must match the byte count of this encoded body, which is written right
		// after the header block.
		httpBody = new Base64Codec(null, '=').encode(password).getBytes();
			
       	nuspRequest.setMethod("USERLOGIN");
    	nuspRequest.addHeader("CSeq", Integer.toString(sequence++));
    	nuspRequest.addHeader("Username", this.userName);
    	nuspRequest.addHeader("Password-Length", Integer.toString(httpBody != null ? httpBody.length : 0));
    	nuspRequest.addHeader("HasTextSession", "1");
    	nuspRequest.addHeader("NUSP-Version", "2.0");
    	nuspRequest.addHeader("ClientCodepageCap", "65001");
    	// A 20-second read timeout for the login reply, twice the client default.
    	nuspRequest.setReadTimeout(20000);
    	// The bare ip serves as the request URI for login. Later commands append a "live#..." path
    	// to it.
    	loginThread = new CommandThread(1, ip, port, nuspRequest, listener, httpBody);
    	loginThread.start();
	}
	
	public void queryIODevice(String userSessionNo) {
		Logger.debug(tag, "queryIODevice", "control --> QUERYIODEV");
		NuspClient nuspRequest = new NuspClient();
		nuspRequest.setMethod("QUERYIODEV");
		nuspRequest.addHeader("CSeq", Integer.toString(sequence++));
		nuspRequest.addHeader("User-Session-No", userSessionNo);
		playThread = new CommandThread(2, host, port, nuspRequest, listener);
		playThread.start();
	}

	public void getCamerasOnlineState(CameraInfo info) {
		Logger.debug(tag, "getCamerasOnlineState", "getCamerasOnlineState = " + info.getSerial());
		NuspClient nuspRequest = new NuspClient();
		nuspRequest.setMethod("DESCRIBE");
		// This method, describe, play and teardown send fixed CSeq values instead of the counter.
		nuspRequest.addHeader("CSeq", "0");
		nuspRequest.addHeader("Accept" , "application/h264");
		// For index 3 this gives host + "live#3_Low". The part after # is a URI fragment, so
		// NuspClient connects using only the host it parses out.
		String path = host + "live" + "#" + info.getIndex()+ "_Low";
		cameraInfo = info;
		playThread = new CommandThread(3, path, port, nuspRequest, listener);
		playThread.start();
	}
	
	public void performPTZAction(CameraInfo info, String direction, String userSessionNo) {
		Logger.debug(tag, "performPTZAction", "performPTZAction = " + direction);
		NuspClient nuspRequest = new NuspClient();
		nuspRequest.setMethod("PTZCONTROL");
		nuspRequest.addHeader("CSeq", Integer.toString(sequence++));
		nuspRequest.addHeader("User-Session-No", userSessionNo);
		nuspRequest.addHeader("Control", direction);
		cameraInfo = info;
		String path = host +  "live" + "#" + info.getIndex();
		playThread = new CommandThread(4, path, port, nuspRequest, listener);
		playThread.start();
	}
	
	public void describe(CameraInfo info) {
		Logger.debug(tag, "describe", "stream --> DESCRIBE");
		NuspClient nuspRequest = new NuspClient();
		// DESCRIBE, SETUP and PLAY use NUSP/2.0. The other commands keep NuspClient's default
		// version.
		nuspRequest.setVersion("NUSP/2.0");
		nuspRequest.setMethod("DESCRIBE");
		nuspRequest.addHeader("CSeq", "0");
		nuspRequest.addHeader("Accept" , "application/h264");
		cameraInfo = info;
		String path = host + "live" + "#" + cameraInfo.getCameraId()+ "_Low";
		playThread = new CommandThread(5, path, port, nuspRequest, listener);
		playThread.start();
	}
	
	public void setup(String userSessionNo) {
		Logger.debug(tag, "setup", "stream --> SETUP");
		NuspClient nuspRequest = new NuspClient();
		nuspRequest.setVersion("NUSP/2.0");
		nuspRequest.setMethod("SETUP");
		nuspRequest.addHeader("User-Session-No", userSessionNo);
		nuspRequest.addHeader("Transport", "TCP");
		nuspRequest.addHeader("EnableVideo", "1");
		nuspRequest.addHeader("EnableAudio", "0");
		// Integer.MAX_VALUE milliseconds means reads on this kept-open socket effectively never
		// time out.
		nuspRequest.setReadTimeout(Integer.MAX_VALUE);		
		String path = host + "live" + "#" + cameraInfo.getCameraId()+ "_Low";
		// Command 6 is not closed after its reply, so the listener can keep using the channel and
		// streams in the response after run ends.
		setupThread = new CommandThread(6, path, port, nuspRequest, listener);
		setupThread.start();
	}

	public void play(String session) {
		Logger.debug(tag, "play", "stream --> PLAY");
		NuspClient nuspRequest = new NuspClient();
		nuspRequest.setVersion("NUSP/2.0");
		nuspRequest.setMethod("PLAY");
		nuspRequest.addHeader("CSeq", "2");
		nuspRequest.addHeader("Session", session);
		nuspRequest.addHeader("Transport", "TCP");		
		String path = host + "live" + "#" + cameraInfo.getCameraId() + "_Low";
		playThread = new CommandThread(7, path, port, nuspRequest, listener);
		playThread.start();
	}
	
	public void teardown(CameraInfo info, String session) {
		Logger.debug(tag, "teardown", "teardown");
		String path = host + "live" + "#" + info.getIndex();
		NuspClient nuspRequest = new NuspClient();
		nuspRequest.setMethod("TEARDOWN");
		nuspRequest.addHeader("CSeq", "0");
		nuspRequest.addHeader("Session", session);
		cameraInfo = info;
		playThread = new CommandThread(8, path, port, nuspRequest, listener);
		playThread.start();
	}
}
