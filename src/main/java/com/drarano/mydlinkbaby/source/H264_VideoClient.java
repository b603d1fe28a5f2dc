/*
 * Streams H.264 video from a camera over a raw socket. connect() starts a background thread that
 * retries AsyncSocket.connectToHost until it succeeds or reconnecting is switched off.
 * didConnectToHost then sends a hand-built HTTP GET from another thread. didReadData collects
 * incoming bytes in the shared ring buffer and moves a three-state parser through the response
 * headers, a fixed-length video header and a payload whose length that header gives. Each complete
 * payload goes to OnReceiveVideoData, and the parser loops back to the next header.
 * willDisconnectWithError rebuilds the socket after a pause while _isNeedReconnect is set.
 */
package com.drarano.mydlinkbaby.source;

import android.util.Base64;

import com.drarano.mydlinkbaby.Utils.AsyncSocket;
import com.drarano.mydlinkbaby.Utils.ByteArrayBufferEx;
import com.drarano.mydlinkbaby.Utils.ID_Defs;
import com.drarano.mydlinkbaby.Utils.OnSocketListener;
import com.drarano.mydlinkbaby.model.StreamSource;
import com.jalsalor.debug.LogEx;

import java.util.Locale;

public class H264_VideoClient extends StreamSource implements OnSocketListener {
	
	public final static String TAG = "H264_VideoClient";
	// parse state: 0 = HTTP response headers, 1 = 40-byte video header, 2 = frame payload
	private int _tag = READ_TAG_HTTP_HEADERS;
	
	private AsyncSocket _asyncSocket;
	
	@Override
	public void run() {
		
	}

	@Override
	public void initRingBuffer() {
		// Gives 1024, 4096 and 131072 bytes; the ring buffer is allocated once with MAX_FRAME_SIZE
		// capacity, and later calls only empty it.
		BUFFER_SIZE = 32*32;
		BUFFER_SIZE_FOR_HEADER = 32*32*4;
		MAX_FRAME_SIZE = BUFFER_SIZE*128;
		if(_ringBuff == null)
			_ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);

		_ringBuff.clearData();
	}
	
	public NIPCA_Client.MediaPlayStatus mediaPlay(){
		NIPCA_Client.MediaPlayStatus retVal;
		String str = String.format("GET %s HTTP/1.0\r\n", "/video/ACVS-H264.cgi?profileid=" + _profileID);
		
		// Without a socket nothing is sent and status_Live_Others is returned.
		if(_asyncSocket == null){
			retVal = NIPCA_Client.MediaPlayStatus.status_Live_Others;
		}else{
			String strHost = String.format("Host: %s\r\n", _host);
			String authString = null;
			String strAuth = null;
			// The Authorization line is added only when both user name and password are non-null.
			if((_userName != null ) && (_password != null)){
				authString = _userName + ":" + _password;
				// NO_WRAP keeps the encoded credentials on one line so the header line is not
				// split.
				byte[] baseVal = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
				authString = "Basic " + new String(baseVal);
				strAuth = String.format("Authorization: %s\r\n",authString);
			}
			String strReferer = String.format("Referer: %s\r\n",_host);
			String allHeader;
			if((strAuth != null) && !strAuth.isEmpty()){
				allHeader = String.format(Locale.US,"%s%s%s%s%s%s\r\n\r\n", str,strHost,
						"User-Agent: MyHttpClient 1.0\r\n",strAuth, "Connection: Keep-Alive\r\n",strReferer );
			}else{
				allHeader = String.format(Locale.US,"%s%s%s%s%s\r\n\r\n", str,strHost,
						"User-Agent: MyHttpClient 1.0\r\n", "Connection: Keep-Alive\r\n",strReferer );
			}
			
			_asyncSocket.writeData(allHeader);
			retVal = NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start;
		}
		
		return retVal;
	}
	
	@Override
	public void connect() {
		// Acts only when no socket exists, so a second call while one is open does nothing.
		if(_asyncSocket == null){
			_asyncSocket = new AsyncSocket("VideoClient");
			_asyncSocket.initRingBuffer(BUFFER_SIZE, BUFFER_SIZE_FOR_HEADER, MAX_FRAME_SIZE);
			_asyncSocket.setListener(this);
			_isNeedReconnect = true;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					AsyncSocket sock;
					// The field is re-read on every pass, so disconnect() setting it to null ends
					// the retries, as does clearing _isNeedReconnect; failed attempts are spaced
					// 100 ms apart.
					while(((sock = _asyncSocket) != null) &&
							!sock.connectToHost(_host, _port,30000)) {
						if(!_isNeedReconnect)
							break;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			_ringBuff.clearData();
		}
	}

	@Override
	public synchronized void disconnect() {
		if(_asyncSocket != null){
			_asyncSocket.disconnect();
			_asyncSocket = null;
		}
	}

	public void destroy() {
		stopStream();
		if(_ringBuff != null)
			_ringBuff.clearData();
	}

	@Override
	public void didWriteData() {
		// Once the request is written, the parser starts over so the next bytes are read as a
		// fresh HTTP response.
		_ringBuff.clearData();
		_tag = READ_TAG_HTTP_HEADERS;
	}

	/**
	 * One header object is reused for every frame and passed to OnReceiveVideoData each time, so
	 * its fields are overwritten by the next header.
	 */
	ACS_VideoHeader _videoHeader = new ACS_VideoHeader();
	@Override
	public int didReadData(byte[] buff, int size) {
		int retVal = BUFFER_SIZE_FOR_HEADER;
		if(_ringBuff.appendData(buff,size) || 
				_ringBuff.length() >= BUFFER_SIZE_FOR_HEADER){
			if (_tag == READ_TAG_HTTP_HEADERS) {
				// The +4 includes the blank-line terminator itself; with the terminator found at
				// 96, bytes 0..100 are the headers.
				int iOffsetPos = _ringBuff.findMatch(CRLF_CRLF);
				if (iOffsetPos != -1) {
						byte[] tmpData = _ringBuff.subdataWithRange(0, iOffsetPos + 4);
						String[] statusLine = getStatusLine(tmpData);
						// Any status line whose second token lacks "200" fails with -401 and stays
						// in the header state; a null status line is treated as success.
						if((statusLine != null) && (!statusLine[1].contains("200"))){
							_ringBuff.clearData();
							LogEx.i(TAG, "401 Unauthorized: Input correct combination of user/pwd..");
							retVal = -401;
						}else{
							// Bytes after the headers may already be the start of the video
							// header, so they are moved to the front instead of being dropped.
							tmpData = _ringBuff.subdataWithRange(iOffsetPos + 4, _ringBuff.length());
							_ringBuff.clearData();
							_ringBuff.appendData(tmpData,tmpData.length);
							
							_tag = READ_TAG_STREAM_HEADER;
						}
				}else{
					// No terminator yet: the buffer grows until it passes MAX_FRAME_SIZE, at which
					// point it is discarded and -2 returned.
					if(_ringBuff.length() > MAX_FRAME_SIZE){
						_ringBuff.clearData();
						LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
						
						retVal = -2;
					}else{
						_tag = READ_TAG_HTTP_HEADERS;
					}
				}
			}else if(_tag == READ_TAG_STREAM_HEADER){
					if(_ringBuff.length() < ACS_VideoHeader._VIDEO_HEADER_LENGTH){
						// Returns the shortfall, e.g. a 40-byte header with 25 bytes buffered
						// gives 15.
						retVal = ACS_VideoHeader._VIDEO_HEADER_LENGTH - _ringBuff.length();
					}else{
						byte[] tmpData = _ringBuff.subdataWithRange(0, ACS_VideoHeader._VIDEO_HEADER_LENGTH);
						_videoHeader.setHeader(tmpData);
						
						_payloadSize = _videoHeader.lDataLength;
						// The length from the header is checked against 0..MAX_FRAME_SIZE before
						// it is used as a range or cast to int.
						if(_payloadSize < 0 || _payloadSize > MAX_FRAME_SIZE){
							_ringBuff.clearData();
							LogEx.i(TAG, "Live payload size out of range");
							retVal = -2;
						}else{
							tmpData = _ringBuff.subdataWithRange(ACS_VideoHeader._VIDEO_HEADER_LENGTH, _ringBuff.length());
							_ringBuff.clearData();
							_ringBuff.appendData(tmpData,tmpData.length);

							_tag = READ_TAG_STREAM_PAYLOAD;
							// Here the full payload size is returned, even if part of it is
							// already buffered.
							retVal = (int) _payloadSize;
						}
					}
				
			}else if(_tag == READ_TAG_STREAM_PAYLOAD){
				if(_ringBuff.length() < _payloadSize){
					// E.g. a 5000-byte payload with 3000 bytes buffered gives 2000.
					retVal = (int) (_payloadSize - _ringBuff.length());
				}else{
					byte[] tmpData = _ringBuff.subdataWithRange(0, (int) _payloadSize);
					OnReceiveVideoData(tmpData, _videoHeader, NIPCA_Client.MediaType._VIDEO_H264);
					// Bytes beyond this payload are kept as the start of the next video header.
					tmpData = _ringBuff.subdataWithRange((int) _payloadSize,_ringBuff.length());
					
					_ringBuff.clearData();
					if(tmpData != null)
						_ringBuff.appendData(tmpData,tmpData.length);
					
					_tag = READ_TAG_STREAM_HEADER;
					retVal = ACS_VideoHeader._VIDEO_HEADER_LENGTH;
				}
			}
		}
		
		return retVal;
	}

	@Override
	public void willDisconnectWithError(long errorCode) {
        // Only these two error codes trigger a reconnect: wait 1 s, drop the socket, wait 1 s,
        // then connect(), which builds a new socket because disconnect() nulled the field.
        if((errorCode == ID_Defs.ERROR_ID_READ_SOCKET_FAIL)||
        		(errorCode == ID_Defs.ERROR_ID_NEED_TO_RECONNECT)){
        	if(_isNeedReconnect) {
        		new Thread(new Runnable() {
                	
                	@Override
                	public void run() {
                		try {
							Thread.sleep(1000);
							
	                		disconnect();
	                		
	                		Thread.sleep(1000);
	                		connect();
	                		
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                	}
                }).start();
        	}
        	
        }
	}
	
	@Override	
	public void didConnectToHost(String host, int port) {
		_tag = READ_TAG_HTTP_HEADERS;
		// mediaPlay runs on its own thread, so this callback returns without waiting for the
		// write.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NIPCA_Client.MediaPlayStatus ret = mediaPlay();
				if(NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start != ret){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The request is sent a second time only after a failed first try, following
					// a 200 ms pause.
					mediaPlay();
				}
			}
		}).start();
		// Success is reported at once, before the request is sent or answered.
		_listener.mediaPlayRequestStatus(0,null,null,NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start);
	}

	@Override
	public void onSocketDidDisconnect() {
		// Resetting the parser here means the next connection starts again from HTTP response
		// headers.
		_tag = READ_TAG_HTTP_HEADERS;
		_listener.mediaPlayRequestStatus(0,null,null,NIPCA_Client.MediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
		
	}
	
	
}
