/*
 * Wraps a native H.264 decoder reached over JNI. The constructor loads a native library picked by
 * API level, at most once per process, then creates the native decoder. Each DecoderBase call maps
 * directly to a native method. Use order: construct, init with the TextureView's surface, setData
 * per NAL unit, then close.
 */
package com.drarano.Decoder.Video;

import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.util.Arrays;

public class NtDecoder extends DecoderFactory.DecoderBase {
	/**
	 * Never assigned by the Java code here; it is only read by the finalize log.
	 */
	private int mNativeDecoder = 0; 
	
	public NtDecoder() {
		new DecoderFactory().super();
		load();
		CreateDecoder();
	}
	
	void load()
	{
		String decoderName = "DecoderNotSupport";

		// Above API 19 loads decoder501, API 19 loads decoder44, and API 14 to 18 loads hdecoder.
		// Below 14 no library is loaded.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) { //19
			decoderName = "decoder501";
		}
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) { //19
			decoderName = "decoder44";
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){ // 14
			decoderName = "hdecoder";
		}

		// The system property marks the library as loaded, so later instances skip loadLibrary.
		if (System.getProperty(decoderName, "false").equals("false")
				&& !decoderName.equals("DecoderNotSupport")) {
			System.setProperty(decoderName, "true");

			Log.v("KJDbg", "Load library [ "+decoderName+" ] ...");
			System.loadLibrary(decoderName);
		}
	}

	@Override
    public int init(TextureView textureView, int width, int height) {
    	Surface sf = new Surface(textureView.getSurfaceTexture());
        return this.InitDecoder(sf, width, height);
    }
    
    @Override
	public void close() {
    	UninitDecoder();
		DestroyDecoder();
	}
    
    @Override
    public int setData(byte[] data, int len) {
        return DecoderNal(data, len);
    }
    
    @Override
    public int setData(byte[] data, int pos, int len) {
    	// A non-zero offset copies the slice into a new array, because the native call reads from
    	// index 0.
    	return setData(pos == 0 ? data : Arrays.copyOfRange(data, pos, pos + len), len);
    }
    
    @Override
	public  void pause() {
		PauseVideo();
	}
	
    @Override
	public  void resume() {
		ResumeVideo();
	}

	@Override
	public String getDecoderName() {
		return GetName();
	}

	public String getDecoderVersion() {
		String version = GetVersion();
		Log.i("KJDbg", "Now you are using NtDecoder version "+ version);
		return version;
	}
	
	@Override
    protected void finalize() throws Throwable {
	     try {
	         super.finalize();
	     } finally {
	         Log.w("KJDbg", "NtDecoder.finalize() has work. will destroy NativeDecoder("+mNativeDecoder+")");
	     }
	}

	private native int CreateDecoder();
    private native int InitDecoder(Surface sf, int screenWidth, int screenHeigth);
    private native int DecoderNal(byte[] in, int inSize);
    private native void UninitDecoder();
    private native void DestroyDecoder();
    private native void PauseVideo();
    private native void ResumeVideo();
    private native String GetName();
    private native String GetVersion();
}
