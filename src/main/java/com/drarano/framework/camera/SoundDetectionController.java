/*
 * Reads and writes a camera's sound-detection settings over HTTP through the inherited fetchLines,
 * parseKeyValues and appendParams helpers, using one shared instance. deviceModel picks both
 * endpoint and format: ALPHA uses /sdbdetection.cgi with SoundDetectionEnable and SoundDetectionDB
 * and 1 or 0, others use /config/audio_detection.cgi with enable and sensitivity and yes or no.
 * Each request runs on a new thread and callbacks are called on that thread. setSoundDetection and
 * getSoundLevel reduce the reply map to an on/off value through parseSensitivity.
 */
package com.drarano.framework.camera;

import com.drarano.framework.nusp.model.CameraVendor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 声音报警控制端
 * 
 */
public class SoundDetectionController extends HttpCommandClient {
	private static SoundDetectionController instance;
	// 声音报警 key
	public static String enableKey = "enable";
	public static String sensitivityKey = "sensitivity";
	public static String soundEnableKey = "SoundDetectionEnable";
	public static String soundDbKey = "SoundDetectionDB";

	private SoundDetectionController() {
		LOG_TAG = "SoundDetectionController";
	}

	public static SoundDetectionController getInstance() {
		if (instance == null)
			instance = new SoundDetectionController();
		return instance;
	}

	/**
	 * For a non-ALPHA camera, enable true and level 3 send enable=yes and sensitivity=3. The
	 * callback gets the on/off state parsed from the reply, not the level, and isSuccess is not
	 * passed on.
	 */
	public void setSoundDetection(boolean enableDetection, int level, SoundLevelCallback callback) {

		Map<String, Object> processSoundMap = new HashMap<String, Object>();
		if (deviceModel == CameraVendor.ALPHA) {
			String sosValString = enableDetection ? "1" : "0";
			processSoundMap.put(soundEnableKey, sosValString);
			processSoundMap.put(soundDbKey, "" + level);
		} else {
			String sosValString = enableDetection ? "yes" : "no";
			processSoundMap.put(enableKey, sosValString);
			processSoundMap.put(sensitivityKey, "" + level);
		}

		updateSoundDetection(processSoundMap, new SoundSetCallback() {
			@Override
			public void onComplete(boolean isSuccess, Map<String, String> parser) {
				if (callback != null) {
					int level = parseSensitivity(parser);
					callback.onLevel(level);
				}
			}
		});
	}

	public void getSoundLevel(SoundLevelCallback callback) {
		getSoundDetectionInfo(new SoundInfoCallback() {
			@Override
			public void onMap(Map<String, String> map) {
				if (callback != null) {
					int level = parseSensitivity(map);
					callback.onLevel(level);
				}
			}
		});
	}

	/**
	 * Returns 1 for "1" or "yes", 0 for "0" or "no", and -1 for a null map, a missing key or any
	 * other value; both spellings are accepted for either vendor, only the key differs.
	 */
	private int parseSensitivity(Map<String, String> params) {
		int level = -1;
		if (null == params) {
			return level;
		}
		String enableSensitivity;
		if (deviceModel == CameraVendor.ALPHA) {
			enableSensitivity = params.get(soundEnableKey);
		} else {
			enableSensitivity = params.get(enableKey);
		}
		// 1 => "On", 0 => "Off"
		if ("1".equals(enableSensitivity) || "yes".equals(enableSensitivity)) {
			level = 1;
		} else if ("0".equals(enableSensitivity) || "no".equals(enableSensitivity)) {
			level = 0;
		}
		return level;
	}

	public static interface SoundLevelCallback {
		/** 声音等级 */
		public void onLevel(int level);
	}

	public static interface SoundInfoCallback {
		/** 声音检测信息 */
		public void onMap(Map<String, String> map);
	}
	
	public static interface SoundSetCallback {
		/** 设置声音率状态回调 */
		public void onComplete(boolean isSuccess, Map<String, String> parser);
	}

	public void getSoundDetectionInfo(final SoundInfoCallback callback) {
		new Thread() {
			@Override
			public void run() {
				String soundPath;
				if (deviceModel == CameraVendor.ALPHA) {
					soundPath = "/sdbdetection.cgi";
				} else {
					soundPath = "/config/audio_detection.cgi";
				}
				try {
					List<String> list = fetchLines(soundPath);
					Map<String, String> userParser = parseKeyValues(list);
					if (callback != null) {
						callback.onMap(userParser);
					}
				} catch (Exception e) {
					// An exception thrown by the callback during the first attempt is caught here
					// as well, so the fetch and the callback then run a second time.
					try {
						// Retry once
						List<String> list = fetchLines(soundPath);
						Map<String, String> userParser = parseKeyValues(list);
						if (callback != null) {
							callback.onMap(userParser);
						}
					} catch (Exception e1) {
						// After the second failure the callback gets null, which parseSensitivity
						// turns into -1.
						if (callback != null) {
							callback.onMap(null);
						}
						logError("getSoundDetection", e1);
					}
				}
			}
		}.start();
	}

	public void updateSoundDetection(final Map<String, Object> params, final SoundSetCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					String soundPath;
					if (deviceModel == CameraVendor.ALPHA) {
						soundPath = "/sdbdetection.cgi";
					} else {
						soundPath = "/config/audio_detection.cgi";
					}
					String requestPath = appendParams(soundPath, params);
					// The reboot parameter built from the same map is appended after the query
					// from appendParams.
					requestPath += buildConfigRebootParam(params);
					
					List<String> list = fetchLines(requestPath);
					Map<String, String> parser = parseKeyValues(list);
					// Success is judged by containsParams comparing the sent request with the
					// reply lines.
					boolean isSuccess = containsParams(requestPath, list);
					if (callback != null) {
						callback.onComplete(isSuccess, parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onComplete(false, null);
					}
					logError("setSoundDetection", e);
				}
			}
		}.start();
	}

}
