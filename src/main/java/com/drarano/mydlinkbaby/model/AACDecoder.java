/*
 * Declares audio type codes twice, as int constants and as an enum whose ids carry the same
 * numbers 1 to 8, and exposes static native methods backed by the AACDecoder native library.
 */
package com.drarano.mydlinkbaby.model;

public class AACDecoder {
	public final static int _AudioTypeUnknown = 1;
	public final static int _AudioTypePCM =2;
	public final static int _AudioTypeADPCM = 3;
	public final static int _AudioTypeAAC = 4;
	public final static int _AudioTypeAMR = 5;
	public final static int _AudioTypeG711u = 6;
	public final static int _AudioTypeG711a = 7;
	public final static int _AudioTypeg726 = 8;
	
	public enum AudioType {
		AudioTypeUnknown(1),
		AudioTypePCM(2),
		AudioTypeADPCM (3),
		AudioTypeAAC (4),
		AudioTypeAMR(5),
		AudioTypeG711u(6),
		AudioTypeG711a(7),
		AudioTypeg726(8);
		final int id;
		private AudioType(int i) {id = i;}
		public int getType() {return id;}
	} 
	
	static {
        // Runs once when the class is first initialized; if the library cannot be found,
        // loadLibrary throws UnsatisfiedLinkError and none of the native methods below can be
        // called.
        System.loadLibrary("AACDecoder");
    }
	
	
	public static native String hello();
	public static native void init();
	public static native int decode(byte[] in, int inLen, short[] out);
	public static native byte[] shortToByte(short[] out);
	public static native int getDecodedSize();
	public native static int decodeAAC(byte[] pData, int unSize, byte[] pOutData);
}
