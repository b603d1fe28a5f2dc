/*
 * Runs a push-to-talk audio session with a camera through a singleton state machine. Public calls
 * post START and STOP messages to a dedicated handler thread. handleStart launches a send thread
 * that connects, exchanges control commands and, while talking, drains recorded frames from a
 * shared FramePool to the uploader. A separate record thread fills that pool from the microphone.
 * The volatile state field is how these threads, the handler thread and the heartbeat timer
 * coordinate, and listener callbacks are posted to the callback handler.
 */
package com.drarano.audio.talk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.stream.AudioFrame;
import com.drarano.audio.stream.FramePool;
import com.drarano.audio.stream.TalkDefs.ErrorCode;
import com.drarano.audio.stream.TalkDefs.TalkListener;
import com.drarano.audio.stream.TalkDefs.TalkState;
import com.drarano.audio.stream.Uploader;
import com.drarano.audio.stream.UploaderFactory;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.CameraModels.ModelInfo;
import com.drarano.framework.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TalkController extends BaseController {

	/**
	 * Created lazily by getInstance without locking, and cleared by stopService.
	 */
	private static TalkController instance;
	private int sampleRate = 8000;
	private boolean running = false;
	/**
	 * Volatile because the send, record, handler and timer threads all read it.
	 */
	private volatile TalkState state = TalkState.P2T_IDLE;
	private Uploader uploader;
	/**
	 * 128 frames of 1024 bytes, matching the 1024-byte chunks that recordInternal reads.
	 */
	private FramePool frameHolder = new FramePool(128, 1024);

	private HandlerThread handlerThread;
	private Handler handler;
	private Handler callbackHandler;
	private Thread sendThread;
	private Thread recordThread;
	private TalkListener listener;

	private Timer heartBeatTimer;
	private AudioRecord recorder;
	/**
	 * Set true after the connect commands are sent and false on a 409 reply. handleStart only
	 * begins recording while it is true.
	 */
	private boolean granted;

	private Selector selector;
	private SocketChannel channel;
	private int recordBufferSize;

	public boolean isRunning() {
		return running;
	}

	/**
	 * The posted runnable reads the field when it runs, not the argument, so rapid changes can
	 * report the latest state more than once.
	 */
	private synchronized void setState(TalkState state) {
		this.state = state;
		if (listener != null && callbackHandler != null) {
			callbackHandler.post(new Runnable() {
				public void run() {
					listener.onStateChange(TalkController.this.state);
				}
			});
		}
	}

	public void setCallbackHandler(Handler handler) {
		this.callbackHandler = handler;
	}

	private synchronized void notifyError(final ErrorCode code) {
		if (listener != null && callbackHandler != null) {
			callbackHandler.post(new Runnable() {
				public void run() {
					listener.onError(code);
				}
			});
		}
	}

	/**
	 * Every START and STOP message is handled one at a time, in order, on this thread's looper.
	 */
	private TalkController() {
		handlerThread = new HandlerThread("TalkService");
		handlerThread.start();
		handler = new TalkHandler(handlerThread.getLooper());
	}

	public static TalkController getInstance() {
		if (instance == null) {
			instance = new TalkController();
		}
		return instance;

	}

	/**
	 * Only a different session object resets state to IDLE.
	 */
	@Override
	public void setSession(MediaInfo session) {
		if (session != this.session) {
			resetState();
			super.setSession(session);
		}
	}

	public void setListener(TalkListener listener) {
		this.listener = listener;
	}

	private void initRecorder() throws Exception {
		// ALPHA records at 16 kHz and others at 8 kHz.
		if (session.getVendor() == CameraVendor.ALPHA) {
			sampleRate = 16000;
		} else {
			sampleRate = 8000;
		}

		int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		Logger.info("Push2Talk", "initRecorder", "Trace: Push2Talk init = "
				+ bufferSize);
		// The buffer is never smaller than 1024 bytes. For example, a minimum of 640 or a negative
		// error code both become 1024.
		recordBufferSize = bufferSize > 1024 ? bufferSize : 1024;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
	}

	// 32-byte little-endian control packet; the command is written twice at the end
	private void sendCommand(int command) throws Exception {
		Logger.info("Push2Talk", "sendCmd", "Trace: send control command "
				+ command);
		ByteBuffer buffer = ByteBuffer.wrap(new byte[32]);
		Arrays.fill(buffer.array(), (byte) 0);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.limit(32);
		buffer.putInt(0, 0xF7010000);
		buffer.putInt(4, 0x20);
		buffer.putInt(8, 4);
		buffer.putInt(12, 0);
		buffer.putInt(16, 0);
		buffer.putInt(20, 0);
		buffer.putInt(24, command);
		buffer.putInt(28, command);
		// The absolute puts leave position at 0 and limit at 32, so the whole packet is written.
		uploader.send(buffer);
	}

	private void runTalkSession() throws Exception {
		// wait for a previous session to return to idle
		int count = 0;
		// At most 6 checks, 500 ms apart, so it waits about 3 seconds before reporting
		// SERVICEBUSY.
		while (state != TalkState.P2T_IDLE && count < 6) {
			Logger.debug("Push2Talk", "talkServiceInternal",
					"Trace: Push2Talk has running, pls stop it first");
			count++;
			Thread.sleep(500);
		}

		if (state != TalkState.P2T_IDLE) {
			Logger.debug("Push2Talk", "talkServiceInternal",
					"Trace: talkServiceInternal state is not idle!!!!!!!!");
			notifyError(ErrorCode.SERVICEBUSY);
			return;
		}
		setState(TalkState.P2T_CONNECTING);
		boolean sendStartCmd = false;
		// A JVM-wide property, so it also affects later lookups elsewhere in the process.
		System.setProperty("java.net.preferIPv6Addresses", "false");

		// The factory returns null for unsupported sessions. The next line then throws, and
		// startService reports BADSERVER.
		uploader = UploaderFactory.create(session);
		// The mode integer is passed as the port.
		uploader.setTarget(getTarget(), getMode());
		uploader.setMediaInfo(session);
		channel = uploader.getConnection().getChannel();
		channel.configureBlocking(false);
		selector = Selector.open();
		channel.register(selector, SelectionKey.OP_WRITE
				| SelectionKey.OP_READ);
		sendStartCmd = true;
		// The loop ends only when this thread is interrupted, either by itself after a reply or
		// stop, or by stopService.
		while (!Thread.currentThread().isInterrupted()) {
			// Waits at most 10 ms, so state changes are rechecked about every 10 ms while the
			// channel is idle.
			int selectCount = selector.select(10);
			if (selectCount > 0) {
				Set<SelectionKey> keys = selector.selectedKeys();
				Iterator<?> iter = keys.iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey) iter.next();
					// Any reply from the server ends the session. Text containing 409 withdraws
					// the grant and reports SERVICEBUSY, and any other text reports BADSERVER. A
					// closed stream (-1) notifies nothing but still interrupts.
					if (key.isReadable()) {
						try {
							byte[] result = new byte[4096];
							int readbytes = channel.read(ByteBuffer
									.wrap(result));
							if (-1 != readbytes) {
								String response = new String(result, 0,
										readbytes);
								Logger.info("Push2Talk", "talkServiceInternal",
										"Trace: --------The server result is "
												+ response + "---------");
								if (response.contains("409")) {
									granted = false;
									notifyError(ErrorCode.SERVICEBUSY);
								} else {
									notifyError(ErrorCode.BADSERVER);
								}
							}
							Thread.currentThread().interrupt();
							break;
						} catch (Exception e) {
							Logger.error(
									"Push2Talk",
									"talkServiceInternal",
									"--------Get server result cause "
											+ e.toString());
							notifyError(ErrorCode.BADSERVER);
							// This path does not interrupt, so the outer loop selects again.
							break;
						}
					} else if (key.isWritable()) {
						// The first writable pass sends 1, moves to RUNNING, sends 2 and grants
						// talking. handleStart is waiting for that RUNNING.
						if (state == TalkState.P2T_CONNECTING) {
							sendCommand(1);
							setState(TalkState.P2T_RUNNING);
							sendCommand(2);
							granted = true;
						}
						if (state == TalkState.P2T_TALKING) {
							if (session.getVendor() == CameraVendor.APPRO) {
								sendCommand(2);
							}
							// Picked once per session from the model flags. Only talk mode gives
							// 4, only alt gives 7, both follow the session preference, and neither
							// gives 4.
							if (sendStartCmd) {
								ModelInfo info = session.getModelInfo();
								if (info.talkModeSupported && !info.altTalkModeSupported) {
									sendCommand(4);
								} else if (!info.talkModeSupported && info.altTalkModeSupported) {
									sendCommand(7);
								} else if (info.talkModeSupported && info.altTalkModeSupported) {
									if (!session.prefersAltTalkMode()) {
										sendCommand(4);
									} else {
										sendCommand(7);
									}
								} else {
									sendCommand(4);
								}
								sendStartCmd = false;
							}
							Logger.info("Push2Talk", "talkServiceInternal",
									"Trace: The current mstate is " + state);
							// This loop blocks the selector thread. Each take can wait 5 seconds,
							// so a state change may be noticed up to 5 seconds late.
							while (state == TalkState.P2T_TALKING) {

								AudioFrame frame = frameHolder.take();
								 Logger.info("Push2Talk",
								 "talkServiceInternal",
								 "Trace: Get the record data " + frame);
								if (frame != null && frame.getLength() > 0) {
									try {
										uploader.sendFrame(frame);
										 Logger.info("Push2Talk",
										 "talkServiceInternal",
										 "Trace: Write data to camera " +
										 frame);
									} catch (Exception e) {
										e.printStackTrace();
										Logger.error("Push2Talk",
												"talkServiceInternal",
												"Write data caused "
														+ e.toString());
										notifyError(ErrorCode.BADSERVER);
										// State stays TALKING, so the next writable key enters the
										// drain loop again.
										break;
									}
									frame.clearBuffer();
									frameHolder.release(frame);
								}
							}
						}
						// Stops recording, sends 5 then 3, returns to IDLE and interrupts itself,
						// so the outer loop exits and release runs. sendStartCmd is reset for the
						// next session.
						if (state == TalkState.P2T_STOP) {
							stopRecord();
							sendCommand(5);
							sendCommand(3);
							setState(TalkState.P2T_IDLE);
							Thread.currentThread().interrupt();
							sendStartCmd = true;
						}
					}
					// Removed so the key is reported again only when it becomes ready anew.
					iter.remove();

				}
			}
		}
		// release runs again in startService's finally. That pass finds the fields null and only
		// logs the failed command 6.
		release();
		setState(TalkState.P2T_IDLE);

	}

	public void startService() {
		Logger.debug("Push2Talk", "startService",
				"Trace: startService is called");

		// running stays true only while this thread is inside runTalkSession.
		sendThread = new Thread("tackling service thread") {
			public void run() {
				try {
					running = true;
					runTalkSession();
				} catch (Exception e) {
					notifyError(ErrorCode.BADSERVER);
					Logger.error("Push2Talk", "startService",
							"startService occurred exception " + e.toString());
					e.printStackTrace();
				} finally {
					running = false;
					// Posts a STOP message, while the following lines reset the connection and
					// state directly.
					stopTalk();
					release();
					setState(TalkState.P2T_IDLE);
				}
			}
		};
		sendThread.start();
	}

	/**
	 * Sends command 6 while the connection is still open, then closes the heartbeat, channel,
	 * selector and uploader in that order. Each field is nulled so a repeated call skips it.
	 */
	public void release() {
		Logger.debug("Push2Talk", "release", "Trace: release is called");
		try {
			try {
				sendCommand(6);
			} catch (Exception e) {
				Logger.error("Push2Talk", "release", "send command 6 cause "
						+ e.toString());
			}
			cancelHeartBeat();
			if (channel != null) {
				channel.close();
				channel = null;
			}
			if (selector != null) {
				selector.close();
				selector = null;
			}
			if (uploader != null) {
				uploader.close();
				uploader = null;
			}
		} catch (Exception e) {
			Logger.error("Push2Talk", "release", "release is called cause "
					+ e.toString());
			e.printStackTrace();
		}
	}

	public void stopService() {
		Logger.debug("Push2Talk", "stopService",
				"Trace: stopService is called");
		try {
			// STOP is set before the interrupt. A send thread in the drain loop then leaves it and
			// sends the stop commands in the same pass.
			setState(TalkState.P2T_STOP);
			if (sendThread != null) {
				sendThread.interrupt();
				sendThread = null;
			}
			// After this the handler thread has quit, so getInstance must build a new controller
			// with its own thread.
			instance = null;
			handlerThread.quit();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("Push2Talk", "stopService", e.getMessage());
		}

	}

	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Logger.error("Push2Talk", "sleep", e.getMessage());
		}
	}

	/**
	 * Runs on the handler thread, and the action depends on the current state.
	 */
	private void handleStart() {
		switch (state) {
		case P2T_IDLE:
		case P2T_CONNECTING:
			// Only IDLE starts a new send thread. CONNECTING just waits on the existing one.
			if (state == TalkState.P2T_IDLE) {
				startService();
			}
			// Spins without sleeping until the send thread reaches RUNNING or ends, or this thread
			// is interrupted.
			while (true) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				Thread t = sendThread;
				if (t == null || !t.isAlive()) {
					break;
				}
				if (state == TalkState.P2T_RUNNING) {
					// Waits 1 second before checking the grant. Without a grant it returns without
					// recording.
					sleep(1000);
					if (granted) {
						setState(TalkState.P2T_TALKING);
						Logger.debug("Push2Talk", "start",
								"Trace: startRecord is called P2T_CONNECTING");
						startRecord();
					}
					break;
				}
			}
			break;
		// Checks every 10 ms until state leaves STOP, a STOP message is queued, or the thread is
		// interrupted. If the session turns RUNNING meanwhile, talking starts again.
		case P2T_STOP:
			while (true) {
				if (Thread.currentThread().isInterrupted()
						|| state != TalkState.P2T_STOP) {
					break;
				}
				// Checking the queue matters because this loop blocks the handler thread, so a
				// queued STOP could not otherwise be handled.
				if (handler.hasMessages(MSG_STOP)) {
					break;
				}

				sleep(10);
				if (state == TalkState.P2T_RUNNING) {
					setState(TalkState.P2T_TALKING);
					Logger.debug("Push2Talk", "start",
							"Trace: startRecord is called P2T_STOP");
					startRecord();
				}
			}
			break;
		case P2T_RUNNING:
			// Without a grant, for example after a 409 reply, START is ignored.
			if (!granted) {
				break;
			}
			setState(TalkState.P2T_TALKING);
			Logger.debug("Push2Talk", "start",
					"Trace: startRecord is called P2T_RUNNING");
			startRecord();
			break;

		default:
			break;
		}
	}

	public void startTalk() {
		Logger.debug("Push2Talk", "startTalk", "Trace: startTalk is called");

		// Dropping pending START and STOP messages keeps only the newest request. A message
		// already being handled still runs to its end.
		handler.removeMessages(MSG_START);
		handler.removeMessages(MSG_STOP);
		handler.sendEmptyMessage(MSG_START);

		cancelHeartBeat();
	}

	private void handleStopTalk() {
		if (state == TalkState.P2T_TALKING) {
			setState(TalkState.P2T_STOP);
			// Heartbeats start after 5 seconds and repeat every 25 seconds. HeartBeatTask sends
			// only while state is RUNNING.
			scheduleHeartBeat();
		}
	}

	private void scheduleHeartBeat() {
		Logger.debug("Push2Talk", "scheduleHeartBeat",
				"Trace: scheduleHeartBeat is called");
		// cancelHeartBeat nulls the field because a cancelled Timer cannot schedule again.
		if (heartBeatTimer == null) {
			heartBeatTimer = new Timer();
		}
		heartBeatTimer.schedule(new HeartBeatTask(), 5 * 1000, 25 * 1000);
	}

	private void cancelHeartBeat() {
		if (heartBeatTimer != null) {
			Logger.debug("Push2Talk", "cancelHeartBeat",
					"Trace: cancelHeartBeat is called");
			heartBeatTimer.cancel();
			heartBeatTimer.purge();
			heartBeatTimer = null;
		}
	}

	public void stopTalk() {
		Logger.debug("Push2Talk", "stopTalk", "Trace: stopTalk is called");

		handler.removeMessages(MSG_START);
		handler.removeMessages(MSG_STOP);
		handler.sendEmptyMessage(MSG_STOP);

	}

	private void stopRecord() {
		try {
			if (recordThread != null) {
				Logger.debug("Push2Talk", "stopRecord",
						"Trace: stopRecord is called");
				// The interrupt is seen only at the record loop's next check, after any blocking
				// read returns.
				recordThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("Push2Talk", "stopRecord", e.getMessage());
		}
	}

	private void startRecord() {
		recordThread = new Thread("Record Thread") {
			public void run() {
				try {
					Logger.debug("Push2Talk", "startRecord",
							"Trace: startRecord is called");
					recordInternal();
				} catch (Exception e) {
					e.printStackTrace();
					Logger.debug("Push2Talk", "startRecord",
							"record cause exception!!!!!!!!");
					notifyError(ErrorCode.BADRECORDER);
				}

			}
		};
		recordThread.start();
	}

	private void recordInternal() throws Exception {
		Logger.debug("Push2Talk", "recordInternal",
				"Trace: Set state from IDLE 2 RUNNING");
		initRecorder();
		// 0 is AudioRecord.STATE_UNINITIALIZED, which means the recorder could not be set up.
		if (recorder.getState() == 0) {
			return;
		}
		// 1024 bytes is 512 16-bit mono samples, which is 64 ms at 8 kHz or 32 ms at 16 kHz.
		byte[] buffer = new byte[1024];
		int readLength = 0;
		AudioFrame frame = null;
		Logger.debug("Push2Talk", "recordInternal", "Trace: start recording !!!!!");
		recorder.startRecording();
		while (state == TalkState.P2T_TALKING) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			readLength = recorder.read(buffer, 0, buffer.length);
			 Logger.info("Push2Talk", "recordInternal", "Trace: readLength: "
			 + readLength);
			if (readLength <= 0) {
				continue;
			}
			// The acquire wait is only 5 ns, so when no free frame is available this chunk is
			// dropped.
			frame = frameHolder.acquire();
			 Logger.info("Push2Talk", "recordInternal",
			 "Trace: record and get the frame from holder " + frame);
			if (frame == null) {
				continue;
			}
			frame.clearBuffer();
			frame.appendData(buffer, 0, readLength);
			frameHolder.submit(frame);
		}
		System.out.println("[record] release resource");
		Logger.debug("Push2Talk", "recordInternal", "Trace: release resources");
		recorder.stop();
		recorder.release();
		recorder = null;
		// take waits 5 seconds on an empty queue, so this returns at least 5 seconds after the
		// last filled frame is drained.
		cleanMediaHolder();
	}


	private void cleanMediaHolder() {
		AudioFrame frame = null;
		while ((frame = frameHolder.take()) != null) {
			Logger.debug("Push2Talk", "cleanMediaHolder",
					"Trace: clean the filled media frame");
			frame.clearBuffer();
			frameHolder.release(frame);
		}
	}

	private class TalkHandler extends Handler {

		public TalkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_START:
				handleStart();
				break;
			case MSG_STOP:
				handleStopTalk();
				break;
			}
		}
	}

	private class HeartBeatTask extends TimerTask {
		public void run() {
			// Sends command 1, the same command sent on connect.
			if (TalkController.this.state == TalkState.P2T_RUNNING) {
				try {
					Logger.debug("Push2Talk", "HeartBeatTask",
							"Trace: send heart beat command");
					sendCommand(1);
				} catch (Exception e) {
					Logger.error("Push2Talk", "HeartBeatTask",
							"send heart beat cause " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public TalkState getState() {
		return state;
	}

	/**
	 * Changes only the state and does not touch threads or the connection.
	 */
	public void resetState() {
		this.state = TalkState.P2T_IDLE;

	}

	/**
	 * Message codes for the handler. startTalk and stopTalk keep at most one of them queued.
	 */
	private static final int MSG_START = 1;
	private static final int MSG_STOP = 2;
}
