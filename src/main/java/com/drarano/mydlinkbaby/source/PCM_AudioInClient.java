/*
 * Streams PCM audio from an HTTP endpoint through an AsyncSocket whose callbacks drive all
 * parsing. connect opens the socket, didConnectToHost sends the request through mediaPlay, and
 * didWriteData resets the parse state. didReadData then walks a three-state machine: HTTP response
 * headers, a 44-byte PCM header, and payload bytes handed to OnReceiveAudioData. The callbacks
 * share _ringBuff, _tag and _payloadSize. initRingBuffer has to run before connect, because
 * connect clears _ringBuff.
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

public class PCM_AudioInClient extends StreamSource implements OnSocketListener{	
	public static final String TAG = "PCM_AudioInClient";
	/**
	 * Selects the parse step in didReadData, which moves from HTTP headers to the stream header,
	 * then to the payload, and back to HTTP headers.
	 */
	private int _tag = READ_TAG_UNKNOWN;
	PCM_AudioHeader _audioHeader = new PCM_AudioHeader();
	/**
	 * Null while not connected. connect creates the socket only when this is null, and disconnect
	 * sets it to null, which also ends the connect retry loop.
	 */
	private AsyncSocket _asyncSocket; 
	
	@Override
	public void initRingBuffer() {
		// These sizes give MAX_FRAME_SIZE = 1024 * 20 = 20480 bytes. The buffer is allocated only
		// on the first call; later calls only clear it.
		BUFFER_SIZE				 	= 1024;
		BUFFER_SIZE_FOR_HEADER   	= 4*1024;
		MAX_FRAME_SIZE 			 	= BUFFER_SIZE*20;
		
		if(_ringBuff==null){
			_ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
		}
		_ringBuff.clearData();
	}
	
	@Override
	public void run() {
		
	}

	/**
	 * Returns status_Live_Others only when there is no socket. Otherwise it reports success as
	 * soon as the request is queued, and the HTTP reply is judged later in didReadData.
	 */
	public NIPCA_Client.MediaPlayStatus mediaPlay(){
		
		String path = String.format("GET %s HTTP/1.0\r\n", "/audio.cgi");
		if(_asyncSocket == null)
			return NIPCA_Client.MediaPlayStatus.status_Live_Others;
		
		String host = String.format("Host: %s\r\n", _host);
		String authorization = null;
		// Basic authorization is added only when both user name and password are set; for example
		// "u:p" becomes "Authorization: Basic dTpw".
		if(_userName!=null&&_password!=null){
			String userPassword = _userName+":"+_password;
			byte[] auth = userPassword.getBytes();
			String authBase64 = Base64.encodeToString(auth, Base64.NO_WRAP);
			authorization = "Basic "+authBase64;
			authorization = String.format("Authorization: %s\r\n", authorization);
		}
		String referer = String.format("Referer: %s\r\n", _host);
		
		String userAgent = "User-Agent: MyHttpClient 1.0\r\n";
		String connection = "Connection: Keep-Alive\r\n";

		String header;
		// When present, the Authorization line sits between User-Agent and Connection.
		if(authorization!=null&&!authorization.isEmpty()){
			header = String.format(Locale.US, "%s%s%s%s%s%s\r\n\r\n", path, host, userAgent, authorization, connection, referer);
		}else{
			header = String.format(Locale.US, "%s%s%s%s%s\r\n\r\n", path, host, userAgent, connection, referer);
		}
		
		_asyncSocket.writeData(header);		
		NIPCA_Client.MediaPlayStatus status = NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start;
		return status;		
	}

	@Override
	public void didWriteData() {
		// Once the request is written, leftover bytes and payload count are dropped so that the
		// reply is parsed from its HTTP headers.
		_payloadSize = 0;
		_ringBuff.clearData();
		
		_tag = READ_TAG_HTTP_HEADERS;
	}

	@Override
	public int didReadData(byte[] buff, int size) {
		int nSize = BUFFER_SIZE;
		boolean bValid = _ringBuff.appendData(buff, size);
		// If appending fails while fewer than 4096 bytes are buffered, this chunk is skipped
		// without parsing.
		if (!bValid &&_ringBuff.length()<BUFFER_SIZE_FOR_HEADER)
			return nSize;
		
		if(_tag == READ_TAG_HTTP_HEADERS){
			int iHeaderLen;
			int fullFrameEndIdx = _ringBuff.findMatch(CRLF_CRLF);
			if(fullFrameEndIdx != -1){
				// The length includes the 4 terminator bytes, so a match at index 96 gives 100
				// header bytes.
				iHeaderLen = fullFrameEndIdx + 4;
				byte[] buffHeader = _ringBuff.subdataWithRange(0, iHeaderLen);

				// a missing status line is accepted like a 200 response
				int nHttpCode =400;
				String[] header = getStatusLine(buffHeader);
				if(header==null || header[1].contains("200")){
					nHttpCode = 200;
				}
				
				if(nHttpCode == 200){
					// Bytes after the headers may already be the start of the PCM header, so they
					// are moved to the front of the buffer.
					byte[] buffRemind = _ringBuff.subdataWithRange(iHeaderLen, _ringBuff.length());
					_ringBuff.clearData();	
					_ringBuff.appendData(buffRemind, buffRemind.length);
					_tag = READ_TAG_STREAM_HEADER;
				}else{
					_ringBuff.clearData();	
					// Any non-200 status gives -401, whatever the actual code was.
					nSize = -401;
					LogEx.i(TAG, "401 Unauthorized: Input correct combination of user/pwd..");
				}
			
			}else{
				// With no header terminator yet, the code keeps buffering until more than 20480
				// bytes have piled up, then drops them all and returns -2.
				if(_ringBuff.length()>MAX_FRAME_SIZE){
					_ringBuff.clearData();	
					nSize = -2;	
					LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
				}else{
					_tag = READ_TAG_HTTP_HEADERS;
				}
				
			}
		}else if(_tag == READ_TAG_STREAM_HEADER){
			if(_ringBuff.length()<PCM_AudioHeader._AUDIO_HEADER_LENGTH){	
				// For example, with 30 bytes buffered this returns 44 - 30 = 14.
				nSize = PCM_AudioHeader._AUDIO_HEADER_LENGTH - _ringBuff.length();
			}else{				
				byte[] tmpHeader = _ringBuff.subdataWithRange(0, PCM_AudioHeader._AUDIO_HEADER_LENGTH);
				// The length check above guarantees 44 bytes, so setHeader cannot return false
				// here.
				_audioHeader.setHeader(tmpHeader);				
				_payloadSize = _audioHeader.lLengthOfDataChunk; 				
				byte[] tmp = _ringBuff.subdataWithRange(PCM_AudioHeader._AUDIO_HEADER_LENGTH, _ringBuff.length());
				_ringBuff.clearData();
				_ringBuff.appendData(tmp, tmp.length);							
				_tag = READ_TAG_STREAM_PAYLOAD;
			}
		}else if(_tag == READ_TAG_STREAM_PAYLOAD){
			if (_ringBuff.length()==0)
				return nSize;
			
			// Forwards no more than the payload still owed. With 1500 bytes buffered and 1000
			// owed, it sends 1000 and keeps 500, which are parsed later as the next HTTP headers.
			int iPayloadRemain = (int) Math.min(_ringBuff.length(), _payloadSize);
			byte[] bufPayload = _ringBuff.subdataWithRange(0, iPayloadRemain);				
			OnReceiveAudioData(bufPayload, iPayloadRemain, null, NIPCA_Client.MediaType._AUDIO_PCM);	
			_payloadSize -= iPayloadRemain;
			
			byte[] tmpRemain = _ringBuff.subdataWithRange(iPayloadRemain, _ringBuff.length());
			_ringBuff.clearData();
			_ringBuff.appendData(tmpRemain, tmpRemain.length);
			// The state goes back to HTTP headers only when the payload count reaches exactly
			// zero.
			if(_payloadSize==0){
				_tag = READ_TAG_HTTP_HEADERS;
			}
		}
		return nSize;
	}

	@Override
	public void willDisconnectWithError(long error) {		
		// Only a socket read failure or a reconnect request triggers a restart. The restart runs
		// on a new thread: it waits 200 ms, disconnects, waits another 200 ms, then connects, so
		// connect finds a null socket and builds a new one.
		if((error==ID_Defs.ERROR_ID_READ_SOCKET_FAIL)||
				(error==ID_Defs.ERROR_ID_NEED_TO_RECONNECT)){
			//reconnect
			if(_isNeedReconnect){
				new Thread(new Runnable() {		
					@Override
					public void run() {

						try {
							Thread.sleep(200);
							disconnect();
							Thread.sleep(200);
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
	public void didConnectToHost(String ressultIP, int port) {		
		_tag = READ_TAG_HTTP_HEADERS;		
		// The request is sent off the callback thread and is retried once after 200 ms if
		// mediaPlay does not report success.
		new Thread(new Runnable() {		
			@Override
			public void run() {
			     boolean need_retry = false;
			     if(NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start != mediaPlay()) {      
			    	 need_retry = true;
			    	 try {
			    		 Thread.sleep(200);
			    	 } catch (InterruptedException e) {
			    	 	e.printStackTrace();
			    	 }
			    }
			    if(need_retry) {
			    	mediaPlay();
			    }
			}
		}).start();
		
		// The listener is told of success right away, possibly before the request has been
		// written.
		_listener.mediaPlayRequestStatus(
				0, 
				null, 
				null, 
				NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start);
	}

	@Override
	public void onSocketDidDisconnect() {
		// Resetting the state means the next connection starts parsing from HTTP headers.
		_tag = READ_TAG_HTTP_HEADERS;
		_listener.mediaPlayRequestStatus(
				0, 
				null, 
				null, 
				NIPCA_Client.MediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
		
	}

	@Override
	public void connect() {
		// Does nothing while a socket already exists.
		if (_asyncSocket == null){
			_asyncSocket = new AsyncSocket(TAG);
			_asyncSocket.initRingBuffer(BUFFER_SIZE, BUFFER_SIZE_FOR_HEADER, MAX_FRAME_SIZE);
			_asyncSocket.setListener(this);		
			_ringBuff.clearData();
			_isNeedReconnect = true;
			
			new Thread(new Runnable() {		
				@Override
				public void run() {
					AsyncSocket socket;
					// The field is read again on each pass, so once disconnect sets it to null the
					// loop stops. Failed attempts are retried every 100 ms while _isNeedReconnect
					// is set.
					while((socket = _asyncSocket)!=null){
						if(socket.connectToHost(_host, _port, 60000)){
							break;
						}else{
							if(_isNeedReconnect){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}else{
								break;
							}
						}
					}
				}
			}).start();
		}							
	}

	@Override
	public void disconnect() {
		if (_asyncSocket != null){	
			_asyncSocket.disconnect();
			// Setting the field to null lets a later connect create a new socket.
			_asyncSocket = null;
		}		
	}
	
	public void destroy(){	
		stopStream();
		// The null check covers a call made before initRingBuffer has allocated the buffer.
		if(_ringBuff!=null){
			_ringBuff.clearData();
		}
	}
}
