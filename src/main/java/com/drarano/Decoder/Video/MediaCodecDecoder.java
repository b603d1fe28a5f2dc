/*
 * Decodes H.264 ("video/avc") with MediaCodec and renders frames straight to a Surface built on
 * the TextureView's SurfaceTexture. init creates and starts the codec and caches its buffer
 * arrays. Each setData call queues at most one input buffer, then drains at most one output buffer
 * and releases it to the surface. pause makes setData drop data, and close stops and releases the
 * codec and surface.
 */
package com.drarano.Decoder.Video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecDecoder extends DecoderFactory.DecoderBase{
	 TextureView textureView;
	 Surface surface;
	 MediaCodec codec;
	 MediaFormat format;
	 MediaCodec.BufferInfo bufferInfo;
	 ByteBuffer[] inputBuffers;
	 ByteBuffer[] outputBuffers;
	 volatile boolean paused = false;
	 
	 String tag = "MCDecoder";
	 
	 public MediaCodecDecoder() {
		 // Qualified superclass constructor call, required because DecoderBase is an inner class
		 // of DecoderFactory.
		 new DecoderFactory().super();
	}
	 
	 @SuppressLint("NewApi")
	@Override
    public int init(TextureView textureView, int width, int height) {
    	// Returns 0 on success, or -1 if any step throws. On failure the codec may be half set up.
    	int ret = 0;
    	
    	try {
    		this.textureView = textureView;
    		this.surface = new Surface(this.textureView.getSurfaceTexture());
    		this.codec = MediaCodec.createDecoderByType("video/avc");
	    	this.format = MediaFormat.createVideoFormat("video/avc", width, height);
			this.configureCodec();
			this.bufferInfo = new MediaCodec.BufferInfo();
    	} catch (Exception ex) {
    		ret = -1;
    	}
	    return ret;
    }
    
    @SuppressLint("NewApi")
	private void configureCodec() {
    	// Passing the surface means decoded frames are rendered to it rather than read back.
    	// configure must precede start, and the buffer arrays are only valid after start.
    	this.codec.configure(this.format, this.surface, null, 0);
    	this.codec.start();
		this.inputBuffers = this.codec.getInputBuffers();
		this.outputBuffers = this.codec.getOutputBuffers();
    }
    
    @Override
	public void close() {
    	try {
    		if (this.codec != null) {
    			this.codec.stop();
                this.codec.release();
	    	}
    		if (this.surface != null) {
    			this.surface.release();
    		}
		} catch (Exception ex) {
			
		}
	}
    
    @Override
    public int setData(byte[] data, int size) {
    	return setData(data, 0, size);
    }
    
    @Override
	public int setData(byte[] data, int pos, int size) {
    	int outputBufferIndex = 0;
        
        // While paused, the frame is discarded and 0 is returned.
        if (this.paused) return 0;

        {
	    	int inputBufferIndex = -1;
	    	try {
	    		// Waits up to 100000 µs (100 ms) for a free input buffer. On timeout the index
	    		// stays negative and this frame is skipped.
	    		inputBufferIndex = this.codec.dequeueInputBuffer(100000);
	    	} catch (Exception e) {
	    		Log.i("KK", e.getMessage());
	    	}
	        
	        if (inputBufferIndex >= 0) {
	        	ByteBuffer inputBuffer = this.inputBuffers[inputBufferIndex];
	        	inputBuffer.clear();
	        	inputBuffer.put(data, pos, size);
	    		inputBuffer.flip();
	        	// Every frame is queued with presentation time 0 and no flags.
	        	this.codec.queueInputBuffer(inputBufferIndex, 0, size, 0, 0);
	    	}
	    	
	    	// Waits up to 10 ms. The caller receives either a buffer index or one of the negative
	    	// MediaCodec.INFO_ codes.
	    	outputBufferIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 10000);
		
            switch (outputBufferIndex) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // The cached array is stale after this event, so it is refetched before any index
                // is used.
                this.outputBuffers = this.codec.getOutputBuffers();
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                ByteBuffer buffer = this.outputBuffers[outputBufferIndex];
                // render the decoded frame to the surface
                this.codec.releaseOutputBuffer(outputBufferIndex, true);
                break;
            }
        }
    	    
        return outputBufferIndex;
    }
    
    @Override
	public  void pause() {
    	// paused is volatile, so a pause from another thread is seen by the next setData.
    	this.paused = true;
	}
	
    @Override
	public  void resume() {
    	this.paused = false;
	}
	
	@Override
	public String getDecoderName() {
		return "MediaCodec";
	}
}
