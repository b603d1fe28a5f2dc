/*
 * Callbacks through which a socket client reports connect, data read, write done, an error code
 * and disconnect.
 */
package com.drarano.mydlinkbaby.Utils;

public interface OnSocketListener {
	public void didConnectToHost(String hostname, int port);

	public int didReadData(byte[] data, int dataLength);

	public void didWriteData();

	public void willDisconnectWithError(long errorId);

	public void onSocketDidDisconnect();

}
