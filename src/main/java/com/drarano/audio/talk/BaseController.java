/*
 * Holds what a talk controller needs before it starts: the media session, a target string and an
 * integer mode. Subclasses read these back through protected getters.
 */
package com.drarano.audio.talk;

import com.drarano.audio.info.MediaInfo;

public abstract class BaseController {
	protected MediaInfo session;
	public final String tag = "BaseController";

	public void setSession(MediaInfo session) {
		this.session = session;
	}

	String target;
	int mode;

	public void setTarget(String target) {
		this.target = target;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	protected int getMode() {
		return mode;
	}

	protected String getTarget() {
		return target;
	}
}
