/*
 * Binds to a native library loaded at class load: set up an encoder, encode byte frames, finalize.
 */
package net.jalrivo.openwatch2.video;

public class FFDualVideoEncoder {
	
	static {
		System.loadLibrary("FFDualVideoEncoder");
	}  
	
    public native void initializeEncoder(String tempVideoFileName, String outputVideo, int width, int height); 
   
    public native void encodeFrame(byte[] data);
    
    public native void finalizeEncoder();
}
