/*
 * Carries one NUSP reply to a listener: headers, raw header text, socket, streams, camera and
 * error message.
 */
package com.drarano.framework.nusp;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.Map;

public class NusResponse {

	public String errorMessage;
    public Map<String, String>headers;
    public SocketChannel socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public CameraInfo cameraInfo;
    public String rawHeader;
	
}
