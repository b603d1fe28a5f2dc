/*
 * Wraps a TalkController obtained from getInstance and registers itself as that controller's
 * listener. It forwards state and error events to the caller's listener only while enabled. start
 * and enable set the flag, while stop and disable clear it.
 */
package com.drarano.audio;

import android.os.Handler;

import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.stream.TalkDefs.ErrorCode;
import com.drarano.audio.stream.TalkDefs.TalkListener;
import com.drarano.audio.stream.TalkDefs.TalkState;
import com.drarano.audio.talk.TalkController;

public class AudioController implements TalkListener {
	TalkController player;
	Handler handler;
	TalkListener listener;
	boolean enabled = true;
	
	public AudioController(Handler handler,TalkListener listener) {
		this.handler = handler;
		this.listener = listener;
		// The handler and listener are set on the controller returned by getInstance, so events
		// arrive on the given handler.
		this.player = TalkController.getInstance();
		this.player.setCallbackHandler(handler);
		this.player.setListener(this);
	}
	
	public void setSource(MediaInfo info) {
		this.player.setSession(info);
	}
	
	public void configure(String url, int mode) {
		this.player.setTarget(url);
		this.player.setMode(mode);
	}
	
	public TalkState getState() {
		return this.player.getState();
	}
	
	public void stop() {
		// Cleared before stopService, so events raised during shutdown are not passed on.
		enabled = false;
		this.player.stopService();
	}

	public boolean isStarted() {
		return this.player.isRunning();
	}

	public void start() {
		// Set before startService, so events raised while starting reach the listener.
		enabled = true;
		this.player.startService();
	}

	public void startTalk() {
		this.player.startTalk();
	}

	public void stopTalk() {
		this.player.stopTalk();
	}

	public boolean isRunning() {
		return this.player.isRunning();
	}
	
	public void disable() {
		enabled = false;
	}
	
	public void enable() {
		enabled = true;
	}
	
	@Override
	public void onStateChange(TalkState state) {
		// Events are passed on only while enabled, that is until stop() or disable().
		if (enabled && this.listener != null) {
			this.listener.onStateChange(state);
		}
	}

	@Override
	public void onError(ErrorCode error) {
		if (enabled && this.listener != null) {
			this.listener.onError(error);
		}
	}
}
