/*
 * Groups the talk session states, the error codes reported to callers, and the listener through
 * which both are delivered.
 */
package com.drarano.audio.stream;

public class TalkDefs {
	public static enum TalkState {
		P2T_IDLE, P2T_CONNECTING, P2T_RUNNING, P2T_TALKING, P2T_STOP;
	}

	public static enum ErrorCode {
		NO_ERROR, NOTSUPPORT, SPEAKER_OFF, BADRECORDER, BADSERVER, SERVICEBUSY, UNKNOWN;
	}

	public static interface TalkListener {
		void onStateChange(TalkState state);

		void onError(ErrorCode code);
	}

}
