/*
 * Wraps one streaming AudioTrack built in the constructor and guards every use of it with one
 * lock; samples go in through write, play starts or resumes output, pauseAllSounds pauses it, and
 * stopAllSounds stops and releases it, after which this instance has no way to play again.
 */
package com.drarano.mydlinkbaby.model;

import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {
	private Object _lock = new Object();
	private AudioTrack _audioTrack = null;
	private int _audioMinBufSize = 0;
	
	public AudioPlayer(int freq, int channel, int bits) {
		synchronized(_lock) {
			// The minimum buffer size for this rate, channel mask and sample format is also used
			// as the track's buffer size.
			_audioMinBufSize = AudioTrack.getMinBufferSize(freq, channel, bits);
			_audioTrack =new AudioTrack(AudioManager.STREAM_MUSIC,
					freq, channel,
					bits, _audioMinBufSize,
					AudioTrack.MODE_STREAM); 
			
			_audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		}
	}

	public void loadFile(String fileName, boolean loop) {
	}
	
	public void playSound(String soundKey) {
	}
	
	/**
	 * outLen counts shorts here but bytes in the byte[] overload; null arrays and non-positive
	 * lengths are ignored. In stream mode the write blocks until the data is queued, and it holds
	 * the lock meanwhile, so play, pause and stop wait for it.
	 */
	public void write(short[] out, int outLen) {
		synchronized(_lock) {
			if(out != null && outLen > 0)
				_audioTrack.write(out, 0, outLen);
		}
	}

	public void write(byte[] out, int outLen) {
		synchronized(_lock) {
			if(out != null && outLen > 0)
				_audioTrack.write(out, 0, outLen);
		}
	}
	
	public void play() {
		synchronized(_lock) {
			// Starting is only attempted from the stopped or paused state, so calling play while
			// already playing does nothing.
			if(_audioTrack.getPlayState() ==  AudioTrack.PLAYSTATE_STOPPED) {
				_audioTrack.play();
			}else if(_audioTrack.getPlayState() ==  AudioTrack.PLAYSTATE_PAUSED) {
				_audioTrack.play();
			}
		}
	}
	
	public void pauseAllSounds() {
		synchronized(_lock) {
			if(_audioTrack.getPlayState() ==  AudioTrack.PLAYSTATE_PLAYING) {
				_audioTrack.pause();
			}
		}
	}
	
	public void resumeAllSounds() {
	}
	
	public void pauseSound(String soundKey) {
	}
	
	public void stopAllSounds() {
		synchronized(_lock) {
			_audioTrack.stop();
			_audioTrack.release();
		}
	}
	
	public void loadFile(String fullPath, String soundKey, boolean loop) {
	}
}
