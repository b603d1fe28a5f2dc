/*
 * Streams AAC audio from a camera over HTTP. connect opens an AsyncSocket in a retry loop,
 * didConnectToHost then sends a GET for the audio CGI with optional Basic auth, and didReadData
 * parses the reply in three stages: HTTP headers, a fixed-length audio header, then the payload.
 * Each complete payload goes to OnReceiveAudioData together with its header. _tag, _ringBuff and
 * _payloadSize hold the parse state across socket callbacks and are reset on write, connect and
 * disconnect.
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

public class AAC_AudioInClient extends StreamSource implements OnSocketListener {

	public static final String TAG= "AAC_AudioInClient";
	private int _tag = READ_TAG_HTTP_HEADERS;
	private AsyncSocket _asyncSocket;
	ACS_AudioHeader _audioHeader = new ACS_AudioHeader();

	@Override
	public void initRingBuffer() {
		// Header buffer is 2048 bytes and the largest frame 20480; the ring buffer is created once
		// and emptied on each call.
		BUFFER_SIZE = 1024;
		BUFFER_SIZE_FOR_HEADER = 2 * 1024;
		MAX_FRAME_SIZE = BUFFER_SIZE * 20;
		if( null == _ringBuff ) { _ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE); }
		_ringBuff.clearData();
	}
	
	/**
	 * The request line and headers go out in two writes; the result is status_Live_Others only
	 * when there is no socket, and success otherwise, since the writes are not checked.
	 */
	public NIPCA_Client.MediaPlayStatus mediaPlay() {

        NIPCA_Client.MediaPlayStatus status = NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start;
        final String url = "/audio/ACAS-AAC.cgi?profileid=1";
        String _path = String.format("GET %s HTTP/1.0\r\n", url);

        if (_asyncSocket == null) {
            return NIPCA_Client.MediaPlayStatus.status_Live_Others;
        }
        
        _asyncSocket.writeData(_path);

        String hostHeader = String.format("Host: %s\r\n", _host);

        String authHeader = null;
        // The Authorization header is sent only when both user name and password are non-null, as
        // Base64 of "user:password" without line wrapping.
        if( _userName != null && _password != null ) {
            String authString = _userName + ":" + _password ;
            String authedString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
            String value = "Basic " + authedString;

            authHeader = String.format("Authorization: %s\r\n", value);
            
        }

        String referer = String.format("Referer: %s\r\n", _host);

        String userAgent = "User-Agent: MyHttpClient 1.0\r\n";

        String connect = "Connection: Keep-Alive\r\n";

        String req;
        if( authHeader != null && !authHeader.isEmpty() ) {
            req = String.format(Locale.US, "%s%s%s%s%s\r\n\r\n", hostHeader, userAgent, authHeader, connect, referer);
        }
        else {
            req = String.format(Locale.US, "%s%s%s%s\r\n\r\n", hostHeader, userAgent, connect, referer);
        }
        
        _asyncSocket.writeData(req);

        return status;
	}
	
	@Override
	public void run() {
	
	}

	@Override
	public void didWriteData() {
		// Each write resets the parse state, so the reply to a new request is parsed from its HTTP
		// headers again.
		_payloadSize = 0;
		_ringBuff.clearData();
		_tag = READ_TAG_HTTP_HEADERS ;
	}

	@Override
	public int didReadData(final byte[] recvBuff, int recvSize) {
		// Returns the number of bytes still needed for the current stage, or a negative code on
		// error; this default applies when the appended data settles nothing yet.
		int nRet = BUFFER_SIZE_FOR_HEADER;
		if( !_ringBuff.appendData(recvBuff, recvSize) ) {
			;;
		}
		else if( _tag == READ_TAG_HTTP_HEADERS ) {
			int offset = _ringBuff.findMatch(CRLF_CRLF);
			if( -1 == offset ) {
				// With no header terminator yet, the read gives up once more than 20480 bytes are
				// buffered.
				if( _ringBuff.length() > MAX_FRAME_SIZE ) {
					_ringBuff.clearData();
					LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
					nRet = -2 ;
				}
				else 
					_tag = READ_TAG_HTTP_HEADERS;
			}
			else {
				// skip past the CRLF CRLF that ends the HTTP headers
				offset += 4;
				byte[] headerData = null;
				headerData = _ringBuff.subdataWithRange(0, offset);

				// The second token of the status line must contain "200", and anything else
				// returns -401; a null status line is treated as success.
				String[] headLine = getStatusLine(headerData);
				if(headLine != null && !headLine[1].contains("200"))
				{
					_ringBuff.clearData();
					LogEx.i(TAG, "401 Unauthorized: Input correct combination of user/pwd..");
					nRet = -401 ;
				}
				else
				{
					// Bytes after the headers are kept as the start of the audio stream.
					final byte[] tmpData = _ringBuff.subdataWithRange(offset, _ringBuff.length());
					_ringBuff.clearData();
					_ringBuff.appendData(tmpData, tmpData.length);
					
					_tag = READ_TAG_STREAM_HEADER ;
				}
			}
		}
		else if( _tag == READ_TAG_STREAM_HEADER) {
			// read ACS_AudioHeader and payloadSize
			if( _ringBuff.length() < ACS_AudioHeader._AUDIO_HEADER_LENGTH ) {
				// Returns only the shortfall needed to complete the audio header.
				nRet = ACS_AudioHeader._AUDIO_HEADER_LENGTH - _ringBuff.length();
			}
			else {
				byte[] headerData = _ringBuff.subdataWithRange(0, ACS_AudioHeader._AUDIO_HEADER_LENGTH);
				_audioHeader.setHeader(headerData);

				// The header id must equal this fixed constant; a mismatch drops the buffer and
				// returns -3.
				if( _audioHeader.lHdrID != -167706624L ) {
					_ringBuff.clearData();
					LogEx.i(TAG,"401 Unauthorized: Input correct combination of user/pwd..");
					nRet = -3;
				}
				else if( _audioHeader.lDataLength < 0 || _audioHeader.lDataLength > MAX_FRAME_SIZE ) {
					_ringBuff.clearData();
					LogEx.i(TAG, "Live audio payload length out of range");
					nRet = -3;
				}
				else {
					_payloadSize = _audioHeader.lDataLength;
					final byte[] tmpData = _ringBuff.subdataWithRange(ACS_AudioHeader._AUDIO_HEADER_LENGTH, _ringBuff.length());
					_ringBuff.clearData();
					_ringBuff.appendData(tmpData, tmpData.length);
					
					_tag = READ_TAG_STREAM_PAYLOAD ;

					nRet = (int)_payloadSize ;
				}
			}
		}
		else if( _tag == READ_TAG_STREAM_PAYLOAD ){
			// read _payloadSize bytes then send them to subscribe
			if( _ringBuff.length() < _payloadSize ) {
				// Example: a 500-byte payload with 200 bytes buffered returns 300.
				nRet = (int)(_payloadSize - _ringBuff.length());
			}
			else {
				byte[] audioData = _ringBuff.subdataWithRange(0, (int)_payloadSize);
				OnReceiveAudioData(audioData, audioData.length, _audioHeader, NIPCA_Client.MediaType._AUDIO_AAC);

				// Bytes after the payload, the start of the next audio header, are kept.
				byte[] tmpData = _ringBuff.subdataWithRange((int)_payloadSize, _ringBuff.length());
				_ringBuff.clearData();
				if( tmpData != null ) { _ringBuff.appendData(tmpData, tmpData.length);}
				
				_tag = READ_TAG_STREAM_HEADER ;

				nRet = ACS_AudioHeader._AUDIO_HEADER_LENGTH ;
			}
		}
		return nRet ;
	}

	@Override
	public void willDisconnectWithError(long errorCode) {
		// reconnect on these connection errors
		if((errorCode == ID_Defs.ERROR_ID_READ_SOCKET_FAIL || errorCode == ID_Defs.ERROR_ID_NEED_TO_RECONNECT) && _isNeedReconnect)
		{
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

	@Override
	public void didConnectToHost(final String host, final int port) {
		// mediaPlay runs on its own thread and is retried once after 200 ms if it fails, which
		// happens only when there is no socket.
		_tag = READ_TAG_HTTP_HEADERS;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				NIPCA_Client.MediaPlayStatus status = mediaPlay();
				if(NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start != status) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start != status) { mediaPlay(); }
				
			}
		}).start();
	}

	@Override
	public void onSocketDidDisconnect() {
		_tag = READ_TAG_HTTP_HEADERS;
	}

	@Override
	public void connect() {
		// One socket at a time; repeated calls do nothing until disconnect clears the field.
		if (_asyncSocket != null) { return; }
		
		_asyncSocket = new AsyncSocket("AudioInClient");
		_asyncSocket.initRingBuffer(BUFFER_SIZE, BUFFER_SIZE_FOR_HEADER, MAX_FRAME_SIZE);
		_asyncSocket.setListener(this);
		// _ringBuff must already exist, so initRingBuffer has to be called before connect.
		_ringBuff.clearData();
		_isNeedReconnect = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				AsyncSocket socket;
				// Retries every 100 ms until a connect succeeds, disconnect clears the socket, or
				// _isNeedReconnect goes false; the local copy avoids calling through a field
				// another thread may have just nulled.
				while((socket = _asyncSocket) != null && !socket.connectToHost(_host, _port, 60000) && _isNeedReconnect)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public void disconnect() {
		if( null == _asyncSocket ) { return; }
		
		_asyncSocket.disconnect();

		// Clearing the field ends the connect retry loop and lets the next connect build a new
		// socket.
		_asyncSocket = null ;
	}
	
	public void destroy() {
		stopStream();
		if( null != _ringBuff ) { _ringBuff.clearData(); }
	}
}
