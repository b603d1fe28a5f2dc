/*
 * Plays an audio InputStream with two threads that share a FramePool. AudioParseThread reads the
 * stream into the pool and AudioPlayThread plays from it. The muted, playing, skip-late and
 * progress settings are stored here and applied to each new output thread. All but progress
 * reporting also update a running one. Each play first stops any previous threads.
 */
package com.drarano.audio;

import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.stream.AudioParseThread;
import com.drarano.audio.stream.AudioPlayThread;
import com.drarano.audio.stream.FramePool;
import com.drarano.framework.log.Logger;

import java.io.InputStream;

public class AudioPlayer {

	private final String tag = "AudioPlayer";
	
	/** data source information */
	private MediaInfo source;
	private boolean silent = false;
	private boolean playing = false; 
	private boolean dropLate = false;
	/** event callback */
	private PlayCallback callback = null;
	private boolean reportProgress = false;
	
	private AudioParseThread feedThread;
	private AudioPlayThread outputThread;
	
	/** to be played data source */
	private InputStream stream;
	
	/**
	 * Defaults: 44100 Hz, mono, 16-bit samples.
	 */
	public static class AudioConfig {
		public int sampleRate = 44100;
		public int channelCount = 1;
		public int bitsPerSample = 16;
	}
	
	public interface PlayCallback {
		void onEvent(int what, Object extra);
	}
	
	public AudioPlayer(MediaInfo info) {
		this.source = info;
	}
	
	public void setSource(MediaInfo info) {
		this.source = info;
	}
	
	public void setCallback(PlayCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Only read in play, so a change takes effect on the next play, not on a running thread.
	 */
	public void setReportProgress(boolean reportProgress) {
		this.reportProgress = reportProgress;
	}
	
	/**
	 * A null stream is logged and returns without touching the threads already running.
	 */
	public void play(InputStream stream) {
		this.stream = stream;
			
		if (this.stream != null) {
			this.stop();
		
			// A new pool per play, so frames from a previous stream are not played.
			FramePool queue = new FramePool();
			
			this.feedThread = new AudioParseThread(this.stream, this.source, queue, this.callback);
			this.feedThread.start();
			
			this.outputThread = new AudioPlayThread(this.source, queue, this.callback);
			this.outputThread.setReportProgress(this.reportProgress);
			this.outputThread.setSkipping(this.dropLate);
			this.outputThread.start();
			
			// silent mutes the output thread and playing lets it play
			this.outputThread.setMuted(this.silent);
			// playing defaults to false, so output starts held until setPlaying(true).
			this.outputThread.setPlaying(this.playing);
		} else {
			Logger.error(this.tag, "play", "Trace: play stream is null");
		}
	}
	
	/**
	 * Signals and interrupts both threads, then drops the references without waiting. The threads
	 * may still be finishing when this returns.
	 */
	public void stop() {
		if(this.feedThread != null){
			this.feedThread.setRunning(false);
			this.feedThread.interrupt();
			this.feedThread = null;
		}
		
		if(this.outputThread != null){
			this.outputThread.setRunning(false);
			this.outputThread.interrupt();
			this.outputThread = null;
		}
	}
	
	public void setDropLate(boolean skipping) {
		this.dropLate = skipping;
		
		if (this.outputThread != null) {
			this.outputThread.setSkipping(skipping);
		}
	}
	
	public void setPlaying(boolean playing) {
		this.playing = playing;
		
		if (this.outputThread != null) {
			this.outputThread.setPlaying(playing);
		}
	}
	
	/**
	 * Like setPlaying, kept for the next play() and applied to a running output thread.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
		
		if (this.outputThread != null) {
			this.outputThread.setMuted(silent);
		}
	}
}
