/*
 * A bound service that collects H.264 recording data from clients over a Messenger and, when a
 * recording stops, turns it and raw audio into an MP4. Every client message is handled on one
 * HandlerThread, and each client is keyed by the hashCode of its reply Messenger, with a
 * ClientState holding its open output stream and file names. Message 3 appends H.264 bytes to a
 * file, opening it on first use; message 5 closes that file, reads recording settings from
 * ConfigStore, encodes the audio to AAC and combines audio and video. Progress goes back as reply
 * 6 text and the end as reply 7, with a toast and, on success, a notification. The temporary paths
 * live in service fields shared by the stop handler, its posted Runnable and deleteTempFiles.
 */
package com.drarano.mydlink.recordLib;


import com.drarano.mydlinkbaby.R;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.drarano.framework.data.config.ConfigStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordService extends Service {

	/**
	 * Result codes of the audio step in message 5: statusNone builds the MP4 from video alone, 0
	 * (convertToAac success) combines the H.264 file with the AAC file, and statusActive muxes a
	 * separate video MP4 with the AAC file.
	 */
	private final int statusNone = -1;
	private final int statusIdle = 0;
	private final int statusActive = 1;

	NotificationManager notificationManager;

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	@Override
	public void onDestroy() {
		// Posting onto the worker looper runs the cleanup after messages already queued and on the
		// thread that owns clientStates; quitSafely then ends the thread.
		new Handler(workerThread.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ClientState state : clientStates.values()) {
					closeClientStream(state);
				}
				workerThread.quitSafely();
			}
		});
	}

	/**
	 * Clearing the field means the next writeClientData call opens a new file instead of writing
	 * to a closed stream.
	 */
	private void closeClientStream(ClientState state) {
		if (state == null || state.outputStream == null) {
			return;
		}
		try {
			state.outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		state.outputStream = null;
	}

	private static HandlerThread startWorkerThread() {
		HandlerThread thread = new HandlerThread("RecordService");
		thread.start();
		return thread;
	}

	public enum CodecType {
		MJPEG, H264
	}

	class ClientState {
		int clientId;
		BufferedOutputStream outputStream;
		String outputFile;
		CodecType codecType;

		String h264FilePath;
		byte[] pendingData;


		String fileName;
		String recordPath;


		public ClientState(int id) {
			clientId = id;
		}


		private String outputDir;

		/**
		 * Builds recordPath/fileName/ and creates that last directory level; recordPath
		 * "/sdcard/rec" and fileName "a" give "/sdcard/rec/a/".
		 */
		public String getOutputDir() {
			outputDir = ensureDirectory(recordPath) + fileName + "/";
			File outputDirFile = new File(outputDir);
			if (outputDirFile != null && outputDirFile.exists() == false) {
				outputDirFile.mkdir();
			}
			return outputDir;
		}
	}

	ArrayList<Messenger> clients = new ArrayList<>();
	/**
	 * Hash of the Messenger of the latest message; reportFailure and the Runnable posted by
	 * message 5 use it to address their replies.
	 */
	int currentClientId = 0;

	/**
	 * Paths of the recording being finished, set by message 5 and read by deleteTempFiles,
	 * showToast and showSuccessNotification.
	 */
	private String rawAudioPath = "", h264Path = "", wavPath = "", aacPath = "", videoMp4Path = "", outputPath = "";
	private long sampleRate = 8000, bitRate = 22000 * 8;
	private int channelCount = 1;
	private int videoWidth = 320, videoHeight = 480;
	private int recordTime = 10;

	/**
	 * Started at field initialization so the Messenger below is built on its looper before onBind
	 * can return it.
	 */
	private final HandlerThread workerThread = startWorkerThread();
	final Messenger messenger = new Messenger(new ClientMessageHandler(workerThread.getLooper()));

	// Message codes: 1 add client, 2 remove client, 3 write H.264 data, 4 ignored, 5 stop recording.
	// Replies: 6 log text, 7 done.
	class ClientMessageHandler extends Handler {
		ClientMessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1:
					// The reply Messenger's hashCode becomes the client id, so later messages from
					// the same Messenger find this ClientState.
					clients.add(message.replyTo);
					currentClientId = message.replyTo.hashCode();

					ClientState state = new ClientState(currentClientId);
					clientStates.put(currentClientId, state);

					RecordService.this.sendMessage(6, message.replyTo.hashCode(), "MSG_ADD_CLIENT id=" + message.replyTo.hashCode());
					break;
				case 2:
					clients.remove(message.replyTo);
					currentClientId = message.replyTo.hashCode();

					closeClientStream(clientStates.get(currentClientId));
					clientStates.remove(currentClientId);

					RecordService.this.sendMessage(6, message.replyTo.hashCode(), "MSG_REMOVE_CLIENT id=" + message.replyTo.hashCode());

					deleteClientFiles(currentClientId);
					break;
				case 4: {
					break;
				}
				case 3: {
					try {
						if (message != null) {
							Bundle bundle = message.getData();
							if (bundle != null) {
								byte[] recordData = bundle.getByteArray("recordData");
								String filename = bundle.getString("filename");
								String pathrec = bundle.getString("pathrec");

								currentClientId = message.replyTo.hashCode();
								ClientState clientState = clientStates.get(currentClientId);
								// Each data message overwrites the names and path, but they only
								// choose the file when the stream is null, that is, on the first
								// write.
								clientState.codecType = CodecType.H264;
								clientState.fileName = filename + ".h264";
								clientState.pendingData = recordData;
								clientState.recordPath = pathrec;
								clientState.h264FilePath = ensureDirectory(pathrec) + filename + ".h264";
								writeClientData(currentClientId);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
				case 5: {

					Bundle bundle = message.getData();
					if (bundle != null) {
						currentClientId = message.replyTo.hashCode();
						int type = bundle.getInt("type");
						String filename = bundle.getString("filename");
						String pathrec = bundle.getString("pathrec");

						ClientState clientState = clientStates.get(currentClientId);
						// Here fileName has no extension; it names the final .mp4, while
						// h264FilePath keeps the path stored by message 3.
						clientState.fileName = filename;
						clientState.recordPath = pathrec;
						videoWidth = bundle.getInt("record_fw");
						videoHeight = bundle.getInt("record_fh");

						if (type == CodecType.H264.ordinal()) {
							clientState.codecType = CodecType.H264;

							// Stopping goes ahead only if message 3 opened a stream; otherwise the
							// client is told of failure.
							if (clientState.outputStream != null) {
								String h264FilePath = clientState.h264FilePath;
								try {
									RecordService.this.sendMessage(6, currentClientId, "MSG_STOP_RECORD id=" + currentClientId);

									clientState.outputStream.flush();
									clientState.outputStream.close();
									clientState.outputStream = null;

									String rawAudioPath = clientState.recordPath + "/audio.raw";
									String wavPath = clientState.recordPath + "/audio.wav";
									String aacPath = clientState.recordPath + "/audio.aac";
									String mp4VideoPath = clientState.recordPath + "/video.mp4";
									String finalpath = ensureDirectory(clientState.recordPath) + clientState.fileName + ".mp4";
									String outputPath = new String(finalpath);

									RecordService.this.rawAudioPath = new String(rawAudioPath);
									RecordService.this.wavPath = new String(wavPath);
									RecordService.this.aacPath = new String(aacPath);
									RecordService.this.h264Path = new String(h264FilePath);
									RecordService.this.videoMp4Path = new String(mp4VideoPath);
									RecordService.this.outputPath = new String(outputPath);

									ConfigStore settings = new ConfigStore(getApplicationContext());
									// Recording time, sample rate, bit rate and channel count come
									// from the REC section of ConfigStore and replace the field
									// defaults.
									recordTime = Integer.valueOf(settings.getValue("REC", "TIME"));
									sampleRate = Integer.valueOf(settings.getValue("REC", "SR"));
									bitRate = Integer.valueOf(settings.getValue("REC", "BR"));
									channelCount = Integer.valueOf(settings.getValue("REC", "CH"));

									RecordService.this.sendMessage(6, currentClientId, "mTime=" + recordTime + " mSR=" + sampleRate + " mBR=" + bitRate + " mCH=" + channelCount);
									final File wavFile = new File(wavPath);
									if (wavFile != null) {
										String audioLenLog = "audio len=" + wavFile.length();
										RecordService.this.sendMessage(6, currentClientId, audioLenLog);
									}
									int statusResult;
									if (wavFile == null) {
										statusResult = statusNone;
									} else if (wavFile != null && wavFile.length() < 50 || recordTime == 0) {
										statusResult = statusNone;
									} else {

										// On Android 7.0 and later, AAC and a video-only video.mp4
										// are made separately, and statusActive is chosen only
										// when both files exist and the video conversion returned
										// 0; earlier versions use convertToAac's 0 or -1.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											AudioEncoder audioEncoder = new AudioEncoder((int) sampleRate, (int) bitRate, channelCount);
											audioEncoder.encodeAac(new File(RecordService.this.rawAudioPath), RecordService.this.aacPath);
											File aacFile = new File(RecordService.this.aacPath);

											int muxResult = convertToMp4(RecordService.this.h264Path, "", RecordService.this.videoMp4Path, videoWidth, videoHeight, recordTime);
											File mp4File = new File(RecordService.this.videoMp4Path);

											statusResult = (aacFile.exists() != false && mp4File.exists() != false && muxResult == 0) ? statusActive : statusNone;
										} else {

											int aacResult = convertToAac(RecordService.this.rawAudioPath, RecordService.this.aacPath, (int) sampleRate, (int) bitRate, channelCount, 1);

											statusResult = aacResult;
										}
									}

									if (!(statusResult == 0 || statusResult == statusNone || statusResult == statusActive)) {

										reportFailure();

									} else {
										final int mode = statusResult;
										// handleMessage runs on the worker thread, so this handler
										// posts to the worker looper and the combining runs after
										// the current message, not on the main thread.
										Handler mainThreadHandler = new Handler(Looper.myLooper());
										mainThreadHandler.post(new Runnable() {
											@Override
											public void run() {
												int result = statusNone;

												// With recordTime 0, result stays statusNone and the
												// failure path runs.
												if (recordTime != 0) {
													if (mode == 0) {
														result = convertToMp4(h264Path, RecordService.this.aacPath, RecordService.this.outputPath, videoWidth, videoHeight, recordTime);
													} else if (mode == statusNone) {
														result = convertToMp4(h264Path, "", RecordService.this.outputPath, videoWidth, videoHeight, recordTime);
													} else if (mode == statusActive) {
														AudioEncoder audioEncoder = new AudioEncoder((int) sampleRate, (int) bitRate, channelCount);
														result = audioEncoder.muxAudioVideo(videoMp4Path, RecordService.this.aacPath, RecordService.this.outputPath);
													}
												}

												if (result == 0) {
													RecordService.this.sendMessage(7, currentClientId, "MSG_DONE");

													// Only intermediates are deleted; the final MP4 at
													// outputPath is kept.
													deleteTempFiles();

													showSuccessNotification();

													String successMsg = getString(R.string.RECORDING_SUCCESS_MSG);
													successMsg += " : " + RecordService.this.outputPath;
													showToast(successMsg);

												} else {
													reportFailure();
												}
											}
										});
									}
								} catch (IOException e) {
									reportFailure();
									e.printStackTrace();
								}
							} else {
								reportFailure();
							}
						}
					}
					break;
				}
				default:
					super.handleMessage(message);
					break;
			}
		}
	}

	private void showSuccessNotification() {
		String strRes = getString(R.string.CONVERT_VIDEO_COMPLETE);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Tapping the notification opens the finished MP4 in any app that views video.
		intent.setDataAndType(Uri.fromFile(new File(outputPath)), "video/*");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);


		Notification.Builder builder = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.ic_record_2);
		} else {
			builder.setSmallIcon(R.drawable.ic_record);
		}

		builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_record));
		builder.setTicker(strRes);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(getString(R.string.RECORDING_SUCCESS_MSG));
		builder.setContentText(strRes);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);

		if (Build.VERSION.SDK_INT >= 26) {
			//android 8 以上，必须给一个channelId
			String id = "record_channel_id";
			builder.setChannelId(id);
		} else {
			//android 8 以下
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		}

		Notification notification = builder.getNotification();
		notificationManager.notify(R.string.record_notify, notification);
	}


	/**
	 * Sends the same reply 7 "MSG_DONE" as success, so the client can only tell the outcome apart
	 * by the toast.
	 */
	void reportFailure() {
		sendMessage(7, currentClientId, "MSG_DONE");

		deleteTempFiles();

		String failedMsg = getString(R.string.recording_failed_msg);
		showToast(failedMsg);
	}

	/**
	 * ADTS is only written to the log.
	 */
	int convertToAac(String wavPath, String aacPath, int sampleRate, int bitRate, int channelCount, int ADTS) {
		AudioEncoder converter = new AudioEncoder(sampleRate, bitRate, channelCount);
		sendMessage(6, currentClientId, "start toAac");
		// encodeAac reports the share of the input it encoded; all of it counts as success (0)
		int aacResult = converter.encodeAac(new File(wavPath), aacPath) == 100 ? 0 : -1;
		sendMessage(6, currentClientId, "end toAac result=" + aacResult);

		String configLog = "wav2aac => wav=" + wavPath + ",aac=" + aacPath + ",sr=" + sampleRate + ",br=" + bitRate + ",ch=" + channelCount + ",adts=" + ADTS;
		sendMessage(6, currentClientId, configLog);

		return aacResult;
	}

	/**
	 * An empty aFile is how the stop handler asks for a video-only file.
	 */
	int convertToMp4(String vFile, String aFile, String mp4File, int width, int height, int time) {
		Mp4Combiner converter = new Mp4Combiner();
		sendMessage(6, currentClientId, "start toMp4");
		int mp4Result = converter.combine(vFile, aFile, mp4File, width, height, time);
		sendMessage(6, currentClientId, "end toMp4 result=" + mp4Result);

		String configLog = "combine2mp4 => vFile=" + vFile + " aFile=" + aFile + " oFile=" + mp4File + " fw=" + width + " fh=" + height + " time=" + time;
		sendMessage(6, currentClientId, configLog);
		return mp4Result;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return messenger.getBinder();
	}

	/**
	 * Read and written only on the worker thread, by the message handler and by the Runnable
	 * posted in onDestroy.
	 */
	HashMap<Integer, ClientState> clientStates = new HashMap<>();

	/**
	 * Also broadcasts a media scan of outputPath so the new file shows up in media apps; the toast
	 * is posted to the main looper.
	 */
	void showToast(final String message) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath)));
				getApplicationContext().sendBroadcast(intent);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	void deleteTempFiles() {
		deletePath(rawAudioPath);
		deletePath(h264Path);
		deletePath(wavPath);
		deletePath(aacPath);
		deletePath(videoMp4Path);
	}

	/**
	 * Deletes a directory only for MJPEG clients; H.264 clients leave their files in place.
	 */
	void deleteClientFiles(int clientId) {
		ClientState clientState = clientStates.get(clientId);
		if (clientState == null || clientState.codecType == null) {
			return;
		}

		switch (clientState.codecType) {
			case MJPEG:
				String path = clientState.getOutputDir();
				if (path != null) {
					File file = new File(path);
					deleteRecursively(file);
				}
				break;
			case H264:
				break;
		}
	}

	/**
	 * Children are deleted first because File.delete does not remove a non-empty directory.
	 */
	void deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File child : files) {
				deleteRecursively(child);
			}
		}

		file.delete();
	}

	void deletePath(String file) {
		try {
			File f = new File(file);
			if (f.exists() == true)
				f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first call after the stream is null creates recordPath/fileName, replacing any file
	 * already there; later calls append to the same buffered stream. Write errors are printed and
	 * that chunk is dropped.
	 */
	void writeClientData(int clientId) {
		ClientState clientState = clientStates.get(clientId);
		if (clientState == null) {
			return;
		}

		byte[] data = clientState.pendingData;
		BufferedOutputStream stream = clientState.outputStream;

		if (stream == null) {

			try {
				String abPath = ensureDirectory(clientState.recordPath) + clientState.fileName;
				FileOutputStream fos = new FileOutputStream(abPath);
				stream = clientState.outputStream = new BufferedOutputStream(fos);

				clientState.outputFile = abPath;

				if (data != null) {
					try {
						stream.write(data, 0, data.length);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		} else {

			if (data != null) {
				try {
					stream.write(data, 0, data.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Sends a text message to the client whose messenger has the given hash code.
	void sendMessage(int what, int clientId, String message) {
		// Walking backwards lets a dead Messenger be removed inside the loop without skipping the
		// next one.
		for (int i = clients.size() - 1; i >= 0; i--) {
			Messenger m = clients.get(i);
			if (m.hashCode() != clientId) {
				continue;
			}
			Message msg = new Message();
			msg.what = what;

			Bundle bundle = new Bundle();
			bundle.putString("msg", message);
			msg.setData(bundle);

			try {
				m.send(msg);
			} catch (RemoteException e) {
				clients.remove(m);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates missing parent directories and returns the path with one trailing slash, since File
	 * drops a trailing separator: "/sdcard/rec/" gives "/sdcard/rec/".
	 */
	String ensureDirectory(String pathRecord) {
		File outputDirFile = new File(pathRecord);
		if (outputDirFile != null && outputDirFile.exists() == false) {
			outputDirFile.mkdirs();
		}
		return outputDirFile.getPath() + "/";
	}
}
