/*
 * Streams MJPEG images from /mjpeg.cgi over a raw socket, using the same retrying connect,
 * request-on-connect and delayed reconnect scheme as the H.264 client. didReadData first strips
 * the HTTP response headers. It then repeatedly finds a part header ending in a blank line, reads
 * its content-length, and hands that many following bytes to OnReceiveVideoData. Every complete
 * image already in the buffer is emitted in one call. When an image is only partly present, the
 * parser keeps it at the front of the buffer, records its size in sizeOfImg and waits in a
 * separate state until the rest arrives.
 */
package com.drarano.mydlinkbaby.source;

import android.util.Base64;

import com.drarano.mydlinkbaby.Utils.AsyncSocket;
import com.drarano.mydlinkbaby.Utils.ByteArrayBufferEx;
import com.drarano.mydlinkbaby.Utils.ID_Defs;
import com.drarano.mydlinkbaby.Utils.OnSocketListener;
import com.drarano.mydlinkbaby.model.StreamSource;
import com.jalsalor.debug.LogEx;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Properties;

public class MJPG_VideoClient extends StreamSource implements
		OnSocketListener {

	public final static String TAG = "MJPG_VideoClient";
	private AsyncSocket _asyncSocket;

	// parse state: 0 = HTTP response headers, 5 = part headers / images, 6 = rest of an image
	private int _tag = READ_TAG_HTTP_HEADERS;
	/**
	 * Lowercase because getHeaders lowercases every key before storing it.
	 */
	private final String CONTENT_LENGTH = "content-length";

	/**
	 * Length of the image awaited across calls while in the image state; set only when that state
	 * is entered.
	 */
	private int sizeOfImg = 0;

	@Override
	public void run() {

	}

	public NIPCA_Client.MediaPlayStatus mediaPlay() {

		NIPCA_Client.MediaPlayStatus retVal;
		// The request is built before the socket check, unlike the H.264 client; it ends with a
		// single blank line after Referer.
		String str = String.format("GET %s HTTP/1.0\r\n", "/mjpeg.cgi");

		String strHost = String.format("Host: %s\r\n", _host);
		String authString = null;
		String strAuth = null;
		if ((_userName != null) && (_password != null)) {
			authString = _userName + ":" + _password;
			byte[] baseVal = Base64.encode(authString.getBytes(),
					Base64.NO_WRAP);
			authString = "Basic " + new String(baseVal);
			strAuth = String.format("Authorization: %s\r\n", authString);
		}
		String strReferer = String.format("Referer: %s\r\n", _host);
		String allHeader;
		if ((strAuth != null) && !strAuth.isEmpty()) {
			allHeader = String.format(Locale.US, "%s%s%s%s%s%s\r\n", str,
					strHost, "Connection: Keep-Alive\r\n",
					"User-Agent: MyHttpClient 1.0\r\n", strAuth, strReferer);
		} else {
			allHeader = String.format(Locale.US, "%s%s%s%s%s\r\n", str,
					strHost, "Connection: Keep-Alive\r\n",
					"User-Agent: MyHttpClient 1.0\r\n", strReferer);
		}

		// Without a socket, nothing is sent and a connection-error status is returned.
		if (_asyncSocket == null) {
			retVal = NIPCA_Client.MediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error;
		} else {
			_asyncSocket.writeData(allHeader);
			retVal = NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start;
		}

		return retVal;
	}

	@Override
	public void didWriteData() {
		_tag = READ_TAG_HTTP_HEADERS;
		_ringBuff.clearData();
	}

	@Override
	public int didReadData(byte[] buff, int size) {
		int retVal = BUFFER_SIZE_FOR_HEADER;
		if (_ringBuff.appendData(buff, size)
				|| _ringBuff.length() >= BUFFER_SIZE_FOR_HEADER) {
			if (_tag == READ_TAG_HTTP_HEADERS) {
				int iOffsetPos = _ringBuff.findMatch(CRLF_CRLF);
				if (iOffsetPos != -1) {
					byte[] tmpData = _ringBuff.subdataWithRange(0,
							iOffsetPos + 4);
					String[] statusLine = getStatusLine(tmpData);
					// A status line without "200" clears the buffer and returns -3; a null status
					// line counts as success.
					if ((statusLine != null) && (!statusLine[1].contains("200"))) {
						_ringBuff.clearData();

						_tag = READ_TAG_HTTP_HEADERS;
						LogEx.i(TAG,
								"401 Unauthorized: Input correct combination of user/pwd..");
						retVal = -3;
					} else {
						tmpData = _ringBuff.subdataWithRange(iOffsetPos + 4,
								_ringBuff.length());
						_ringBuff.clearData();
						_ringBuff.appendData(tmpData, tmpData.length);
						// Remaining bytes become the start of the first part header.
						_tag = READ_TAG_STREAM_SOI;
					}
				} else {
					if (_ringBuff.length() > MAX_FRAME_SIZE) {
						_ringBuff.clearData();
						LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");

						retVal = -2;
					} else {
						_tag = READ_TAG_HTTP_HEADERS;
					}
				}
			} else if (_tag == READ_TAG_STREAM_SOI) {
				int lengthOfImage = 0;
				// posOfSOI is the offset just past the part header's blank line, or 0 if none is
				// complete yet, in which case nothing happens and the default return stands.
				int posOfSOI = findHeaderOfImageLength(_ringBuff.subdataWithAll());
				if (posOfSOI > 0) {
					byte[] soiHeaderData = _ringBuff.subdataWithRange(0, posOfSOI);
					// getContentLength yields 0 when the header has no content-length line.
					lengthOfImage = getContentLength(soiHeaderData);
				}

				if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE) {
					_ringBuff.clearData();
					LogEx.i(TAG, "Live image length out of range");

					retVal = -2;
				} else if (lengthOfImage != 0) {
					// Image bytes already present after the part header.
					int remainLen = _ringBuff.length() - posOfSOI;
					int currentPos = posOfSOI;
					while (true) {

						if (remainLen >= lengthOfImage) {
							// With posOfSOI 80, length 5000 and 12000 bytes buffered, bytes
							// 80..5080 form the image and 6920 bytes remain.
							byte[] tmpData = _ringBuff.subdataWithRange(currentPos,
									currentPos + lengthOfImage);
							currentPos += lengthOfImage;

							if (tmpData != null)
								OnReceiveVideoData(tmpData, null, NIPCA_Client.MediaType._VIDEO_Mjpeg);

							// The remainder is moved to the front so offsets for the next part
							// header start at 0.
							tmpData = _ringBuff.subdataWithRange(currentPos,
									_ringBuff.length());
							_ringBuff.clearData();
							if (tmpData != null)
								_ringBuff.appendData(tmpData, tmpData.length);

							lengthOfImage = 0;
							remainLen = _ringBuff.length();

							// If the next part header is incomplete, lengthOfImage stays 0 and the
							// loop ends with the bytes kept for the next call.
							posOfSOI = findHeaderOfImageLength(_ringBuff.subdataWithAll());
							if (posOfSOI > 0) {
								byte[] soiHeaderData = _ringBuff.subdataWithRange(0,
										posOfSOI);
								lengthOfImage = getContentLength(soiHeaderData);
								// The same range check is applied to every later part in the
								// buffer.
								if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE) {
									_ringBuff.clearData();
									LogEx.i(TAG, "Live image length out of range");

									retVal = -2;
									break;
								}

								remainLen = _ringBuff.length() - posOfSOI;
								currentPos = posOfSOI;
							}

							if (lengthOfImage != 0) {
								continue;
							}

						} else {
							// With posOfSOI 80, length 5000 and 1000 bytes buffered, 5000 - 920 =
							// 4080 bytes are still needed.
							int lengthToread = lengthOfImage
									- (_ringBuff.length() - posOfSOI);
							// The part header is dropped and the partial image kept at offset 0,
							// so the image state can compare buffer length with sizeOfImg
							// directly.
							byte[] tmpData = _ringBuff.subdataWithRange(
									posOfSOI, _ringBuff.length());
							_ringBuff.clearData();
							if (tmpData != null)
								_ringBuff.appendData(tmpData, tmpData.length);
							_tag = READ_TAG_STREAM_IMAGE;
							retVal = lengthToread;
							sizeOfImg = lengthOfImage;
						}
						break;
					}

				}
			} else if (_tag == READ_TAG_STREAM_IMAGE) {
				// Returns the shortfall until sizeOfImg bytes are buffered.
				if (_ringBuff.length() < sizeOfImg) {
					retVal = sizeOfImg - _ringBuff.length();
				} else {
					// The whole buffer is handed on as the image, then emptied, and the parser
					// goes back to looking for part headers.
					byte[] tmpData = _ringBuff.subdataWithAll();
					OnReceiveVideoData(tmpData, null, NIPCA_Client.MediaType._VIDEO_Mjpeg);

					_ringBuff.clearData();
					_tag = READ_TAG_STREAM_SOI;
				}
			}
		}

		return retVal;
	}

	@Override
	public void willDisconnectWithError(long errorCode) {
		// Only these two codes reconnect, with 200 ms pauses around the disconnect.
		if ((errorCode == ID_Defs.ERROR_ID_READ_SOCKET_FAIL)
				|| (errorCode == ID_Defs.ERROR_ID_NEED_TO_RECONNECT)) {
			if (_isNeedReconnect) {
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
		// Runs for every error code, whether or not a reconnect was started.
		OnReceiveFrame(null);
	}

	@Override
	public void didConnectToHost(String host, int port) {
		_tag = READ_TAG_HTTP_HEADERS;
		new Thread(new Runnable() {
			@Override
			public void run() {
				NIPCA_Client.MediaPlayStatus ret = mediaPlay();
				// mediaPlay is retried once, 100 ms after a failed first attempt.
				boolean isRetry = false;
				if (NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start != ret) {
					isRetry = true;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (isRetry)
					mediaPlay();
			}
		}).start();
		// Success is reported immediately, before the request is sent or answered.
		_listener.mediaPlayRequestStatus(0, null, null,
				NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start);
	}

	@Override
	public void onSocketDidDisconnect() {
		_tag = READ_TAG_HTTP_HEADERS;
		_listener.mediaPlayRequestStatus(0, null, null,
				NIPCA_Client.MediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
	}

	@Override
	public void initRingBuffer() {
		// Gives 1024, 1024 and 524288 bytes; the ring buffer is allocated once at MAX_FRAME_SIZE.
		BUFFER_SIZE = 1024;
		BUFFER_SIZE_FOR_HEADER = 1024;
		MAX_FRAME_SIZE = BUFFER_SIZE * 512;
		if (_ringBuff == null)
			_ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);

		_ringBuff.clearData();
	}

	@Override
	public void connect() {
		// Does nothing while a socket exists; the retry loop re-reads the field each pass, so
		// disconnect() or clearing _isNeedReconnect stops it.
		if (_asyncSocket == null) {
			_asyncSocket = new AsyncSocket("VideoClient");
			_asyncSocket
					.initRingBuffer(BUFFER_SIZE, BUFFER_SIZE_FOR_HEADER,
							MAX_FRAME_SIZE);
			_asyncSocket.setListener(this);
			_isNeedReconnect = true;

			new Thread(new Runnable() {
				@Override
				public void run() {
					for (AsyncSocket socket = _asyncSocket; (socket != null)
							&& !socket.connectToHost(_host, _port, 60000); socket = _asyncSocket) {
						if (!_isNeedReconnect)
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
		// synchronized, so concurrent callers cannot both disconnect the same socket; the second
		// one sees null.
		if (_asyncSocket != null) {
			_asyncSocket.disconnect();
			_asyncSocket = null;
		}
	}

	public void destroy() {
		stopStream();
		if (_ringBuff != null)
			_ringBuff.clearData();
	}

	/**
	 * Splits on CRLF and then on ':', keeping only lines with exactly one colon, so status lines,
	 * boundary lines and values containing a colon are skipped; keys are lowercased and values
	 * keep their leading space.
	 */
	public Properties getHeaders(byte[] data) {
		Properties resultHeaders = new Properties();

		try {
			String str = new String(data, "UTF-8");
			String[] headers = str.split("\r\n");

			if (headers.length > 0) {
				for (String header : headers) {
					String[] headerComp = header.split(":");

					if (headerComp.length == 2) {
						resultHeaders.setProperty(headerComp[0].toLowerCase(),
								headerComp[1]);
					}
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return resultHeaders;

	}

	public int getContentLength(byte[] data) {
		int retVal = 0;

		String strContentLength = getHeaders(data).getProperty(CONTENT_LENGTH);
		if (strContentLength != null) {
			// trim removes the space after the colon; a non-numeric value throws
			// NumberFormatException out of didReadData.
			retVal = Integer.valueOf(strContentLength.trim());
		}

		return retVal;
	}

	/**
	 * Returns the index just past the first full match of the first length bytes of target, or 0
	 * when data is shorter than length or nothing matches.
	 */
	private int findPos(byte[] target, int length, byte[] data) {
		int index = 0;

		if (data.length < length) {
			return 0;
		} else {

			int i = 0; // i = 0: start to search from beginning of data, i = 2:
						// start to search from behind first 2 bytes
			if (data[0] == '\r' && data[1] == '\n') {
				i += 2;

				if (data[2] == '\r' && data[3] == '\n') {
					i += 2;
				}
			}

			for (; i < data.length; i++) {
				if (data[i] == target[index]) {
					index++;

					if (index > length - 1) {
						return i + 1;
					}

				} else {
					// On a mismatch the match restarts from the first target byte at the next
					// position.
					index = 0;
				}
			}
		}

		return 0;
	}

	/**
	 * A result of 0 means not found, since a real match always ends at offset 4 or later.
	 */
	private int findHeaderOfImageLength(byte[] data) {
		return findPos(CRLF_CRLF, 4, data);
	}
}
