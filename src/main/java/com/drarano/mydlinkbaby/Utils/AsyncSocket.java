/*
 * TCP client wrapper that connects and then, if a listener is set, runs a max-priority read
 * thread. That thread polls available() and hands each chunk to didReadData, whose return value
 * sets the next read size or ends the connection. Strings are written through a BufferedWriter and
 * byte arrays through the raw stream, each followed by didWriteData. _isRunning and _thread are
 * shared with the read loop: close and reconnect clear or replace them, which makes the old loop
 * exit.
 */
package com.drarano.mydlinkbaby.Utils;

import com.jalsalor.debug.LogEx;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class AsyncSocket {

	// Base buffer length; the default maximum frame size is derived from it
	public int	 BUFFER_SIZE  		  		= 1024;
	public int 	 BUFFER_SIZE_FOR_HEADER = 4096;
	
	/**
	 * Computed once at construction as 1024 × 128 = 131072 bytes; later changes to BUFFER_SIZE do
	 * not update it, while initRingBuffer sets it directly.
	 */
	public int 	 	 MAX_FRAME_SIZE 		= BUFFER_SIZE * 128;
	private int 	 NO_DATA_SLEEP_TIME  	= 5;							 // Read Thread sleep times when socket has no data
	/**
	 * With the defaults, 5000 retries at 5 ms each means about 25 s of empty polls; the loop gives
	 * up on the 5002nd empty poll in a row.
	 */
	private int 	 NO_DATA_RETRY_TIMES 	= NO_DATA_SLEEP_TIME * 1000; // Read Thread stops after this many empty reads in a row (0 = never)

	private OnSocketListener _listener 	= null;
	private Socket			 _socket 	= null;
	private InetAddress 	 _serverAddr = null;
	private SocketAddress 	 _sc_add 	= null;
	private BufferedWriter 	 _out         = null;
	private OutputStream   	 _os   	  	= null;
	private InputStream 	 _in      	= null;
	private boolean 		 _isRunning 	= false;
	private String 		 	 _name 		= "AsyncSocket";
	private volatile Thread _thread;			     // Socket read thread
	/**
	 * Guards every creation, interruption and clearing of _thread.
	 */
	private Object 			 _threadLocker = new Object();
	
	/*
	 * set socket name
	 */
	public AsyncSocket (String name) {
		_name = name;
	}

	/*
	 * set TCP listener
	 */
	public void setListener (OnSocketListener listener) {
		_listener = listener;
	}

	/*
	 * set buffer size
	 */
	public void initRingBuffer (int buff, int header, int frame) {
		BUFFER_SIZE  			= buff;
		BUFFER_SIZE_FOR_HEADER 	= header;
		MAX_FRAME_SIZE       	= frame;
	}

	/*
	 * set no data sleep time
	 */
	public void setSleepTime (int time) {
		NO_DATA_SLEEP_TIME = time;
	}

	/*
	 * set retry time
	 */
	public void setRetryTime (int time) {
		NO_DATA_RETRY_TIMES = time;
	}

	/*
	 * connect to host
	 */
	public boolean connectToHost (String serverName, int port, int socket_timeout) {
		
		boolean ret = true;
		
		try {
			
			if (_isRunning) {
				_isRunning = false;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized(_threadLocker) {
					if (_thread != null) {
						_thread.interrupt();
					}
					_thread = null;
				}
			}
			_serverAddr = InetAddress.getByName(BabyCamUtil.hostOf(serverName));
			if (_sc_add != null) {
				_sc_add = null;
			}
			_sc_add = new InetSocketAddress(_serverAddr, BabyCamUtil.portOf(serverName, port));
			if (_socket != null) {
				synchronized (_socket) {
					_socket.close();
				}
				_socket = null;
			}
			
			_socket = new Socket();
			_socket.connect(_sc_add, socket_timeout);
			_socket.setReceiveBufferSize(MAX_FRAME_SIZE);
			_socket.setKeepAlive(true);
			_socket.setTcpNoDelay(true);
			_socket.setTrafficClass(8);
			 
			_out = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream()));
			_os = _socket.getOutputStream();
			_in = _socket.getInputStream();
			_in.mark(MAX_FRAME_SIZE);
			
			//connected successfully
			if (_listener != null) {
				//Create read data thread
				_listener.didConnectToHost (serverName, port);
				_isRunning = true;
				synchronized(_threadLocker) {
					_thread = new Thread(runnable);  
					_thread.setPriority(Thread.MAX_PRIORITY);
					_thread.start();
				}
			}

		} catch (UnknownHostException e) {
			this.close();
			e.printStackTrace();
			ret = false;


		} catch (IOException e) {
			this.close();
			e.printStackTrace();
			ret = false;

		}
		return ret;
	}

	/*
	 * return is connected
	 */
	public boolean isConnected () {
		// After close(), _socket is null, so this returns false; otherwise it reflects that a
		// connection was made, since Socket.isConnected does not turn false when the peer drops.
		return (_socket == null) ? false : _socket.isConnected();
	}

	/*
	 * disconnect
	 */
	public void disconnect() {
		if (_socket != null) {
			this.close();
		}
		if (_listener != null) {
			synchronized (_listener) {
				_listener.onSocketDidDisconnect();
			}
		}
	}

	
	/*
	 * send string data
	 */
	public void writeData (String data) {
		// On an encoding or I/O exception it returns without calling didWriteData.
		try {
			if (_out != null) {
				synchronized (_out) {
					_out.write(new String(data.getBytes(), "UTF-8"));
					_out.flush();		
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		//notify listener
		if (_listener != null) {
			synchronized (_listener) {
				_listener.didWriteData();
			}
		}

	}
	
	/*
	 * send byte[] data
	 */
	public void writeData (byte[] data) {
		// Without a socket it stops the read loop and reports ERROR_ID_WRITE_SOCKET_FAIL instead
		// of writing. Bytes go straight to the stream, and flushing _out reaches the socket's
		// output stream that the writer wraps.
		try {
			if (_socket == null) {
				_isRunning = false;
				if (_listener != null) {
					_listener.willDisconnectWithError(ID_Defs.ERROR_ID_WRITE_SOCKET_FAIL);
				}
				return;
			}
			else {
				synchronized(_os) {
					_os.write(data);
				}
				synchronized (_out) {
					_out.flush();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		//notify listener
		if (_listener != null) {
			synchronized (_listener) {
				_listener.didWriteData();
			}
		}

	}

	/*
	 * close socket
	 */
	private void close() {
		synchronized (this) {
			try {
				_isRunning = false;
				if (_in != null) {
					synchronized (_in) {
						_in.close();
					}
					_in = null;
				}
				if (_os != null) {
					synchronized (_os) {
						_os.close();
					}
					_os = null;
				}
				if (_out != null) {
					synchronized (_out) {
						_out.close();
					}
					_out = null;
				}
				if (_socket != null) {
					synchronized (_socket) {
						_socket.close();
					}
					_socket = null;
				}
				synchronized(_threadLocker) {
					if (_thread != null) {
						_thread.interrupt();
					}
					_thread = null;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Read thread
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (_listener == null)
				return;

			int retry = 0;
			int size = 0;
			// Starts at the full frame size; afterwards each didReadData return sets how many
			// bytes the next read may take.
			int readSize = MAX_FRAME_SIZE;
	        byte [] buff = new byte[MAX_FRAME_SIZE];
			
			// A close or reconnect clears or replaces _thread, which also ends this loop.
			while (_isRunning && _thread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
				
				try {
					// If the listener asks for more than the frame buffer holds, the connection
					// ends with ERROR_ID_NEED_TO_RECONNECT.
					if ( readSize > MAX_FRAME_SIZE) {
						//error handling
						
						LogEx.e("", _name + " size out of bound - " + readSize);
						readSize = MAX_FRAME_SIZE;
						_listener.willDisconnectWithError(ID_Defs.ERROR_ID_NEED_TO_RECONNECT);
						_isRunning = false;
						break;
					}
					
					// available() is checked first so the read does not block; an empty poll gives
					// size 0.
					if ( _in != null && _in.available() > 0) {
						size = _in.read(buff, 0, readSize);
					}else{
						size = 0;
					}

				} catch (IOException e) {
					e.printStackTrace();
					_listener.willDisconnectWithError(ID_Defs.ERROR_ID_READ_SOCKET_FAIL);
					return;
				}
				// Called on every pass, including empty polls with size 0.
				readSize = _listener.didReadData(buff, size);
				// If a reconnect installed a new thread during the callback, this one leaves
				// without touching shared state.
				if (_thread != null && _thread != Thread.currentThread()) {
					return;
				}
				
				if (size > 0) {
					// After real data, -401 ends with ERROR_ID_SOCKET_UNAUTHORIZED and any other
					// value <= 0 with ERROR_ID_NEED_TO_RECONNECT. A positive value becomes the next
					// read size and resets retry.
					if (readSize == -401) {
						_listener.willDisconnectWithError(ID_Defs.ERROR_ID_SOCKET_UNAUTHORIZED);
						_isRunning = false;
						break;
					}
					else if (readSize <= 0) {
						_listener.willDisconnectWithError(ID_Defs.ERROR_ID_NEED_TO_RECONNECT);
						_isRunning = false;
						break;
					}
					retry = 0;
					continue;
				}
				else {
					
					// With no data, a return of -3 ends the connection with ERROR_ID_NEED_TO_RECONNECT.
					if (readSize == -3) {
						_listener.willDisconnectWithError(ID_Defs.ERROR_ID_NEED_TO_RECONNECT);
						_isRunning = false;
						break;
					}
					
					if (NO_DATA_SLEEP_TIME != 0) {
						try {
							Thread.sleep(NO_DATA_SLEEP_TIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (NO_DATA_RETRY_TIMES == 0){
						continue;
					}
					else if (retry++ <= NO_DATA_RETRY_TIMES){
						continue;
					}
					else{
						_listener.willDisconnectWithError(ID_Defs.ERROR_ID_NEED_TO_RECONNECT);
						_isRunning = false;
						break;
					}
				}
			}
			if (_thread != null && _thread != Thread.currentThread()) {
				return;
			}
			_isRunning = false;
			// Every exit except the IOException return, or a thread replaced by a reconnect,
			// disconnects and notifies onSocketDidDisconnect.
			disconnect();
		}
	};
}
