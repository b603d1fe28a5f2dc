/*
 * Reads and changes camera system settings over HTTP: LED, privacy mode, boot-up music, and
 * brightness or sensor data. Every public method starts a new thread, fetches one CGI path with
 * fetchLines, parses the reply lines with parseKeyValues and hands the map to the callback on that
 * thread; any exception delivers null instead. Setters add their values as query parameters
 * through appendParams. Brightness depends on deviceModel: ALPHA cameras use /image.cgi with
 * BrightnessControl and a reboot parameter, others /config/sensor.cgi with brightness.
 */
package com.drarano.framework.camera;

import com.drarano.framework.nusp.model.CameraVendor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemToolsController extends HttpCommandClient {
	/**
	 * Created by getInstance on first use and shared by every later call.
	 */
	private static SystemToolsController instance;
	private String ledUrl = "/config/led.cgi";
	private String ledModeUrl = "/config/led_mode.cgi";
	private String privacyUrl = "/config/privacy.cgi";
	private String bootupMusicUrl = "/users/bootup_music.cgi";
	private String sensorUrl = "/config/sensor.cgi";
	private String imageUrl = "/image.cgi";

	/**
	 * Used by setBrightness: brightnessKey for non-ALPHA cameras, brightnessControlKey for ALPHA
	 * ones.
	 */
	public static String brightnessKey = "brightness";
	public static String brightnessControlKey = "BrightnessControl";
	public static String ledKey = "led";
	public static String modeKey = "mode";

	private SystemToolsController() {
		LOG_TAG = "SystemToolsController";
	}

	public static SystemToolsController getInstance() {
		if (instance == null) {
			instance = new SystemToolsController();
		}
		return instance;
	}

	/**
	 * 获取 LED 设置
	 */
	public void getLed(final ConfigCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					// A plain request without parameters returns the current LED settings as
					// key-value lines.
					List<String> list = fetchLines(ledUrl);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onConfig(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onConfig(null);
					}
					e.printStackTrace();
					logError("getLED", e);
				}
			}
		}.start();
	}

	public void setLed(final Map<String, Object> params, final ConfigCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The callback receives the reply map as is; no check is made that the new
					// values were applied.
					String requestPath = appendParams(ledUrl, params);
					List<String> list = fetchLines(requestPath);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onConfig(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onConfig(null);
					}
					e.printStackTrace();
					logError("setLED", e);
				}
			}
		}.start();
	}

	/**
	 * 获取隐私模式
	 */
	public void getPrivacyMode(final ConfigCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> list = fetchLines(privacyUrl);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onConfig(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onConfig(null);
					}
					e.printStackTrace();
					logError("getPrivacyMode", e);
				}
			}
		}.start();
	}

	/**
	 * 设置隐私模式
	 */
	public void setPrivacyMode(final boolean enable, final ConfigCallback callback) {
		// The map is filled on the caller's thread before the worker starts and is only read
		// afterwards; true sends enable=yes, false enable=no.
		Map<String, Object> param = new HashMap<String, Object>();
		if (enable) {
			param.put("enable", "yes");
		} else {
			param.put("enable", "no");
		}
		new Thread() {
			@Override
			public void run() {
				try {
					String requestPath = appendParams(privacyUrl, param);
					List<String> list = fetchLines(requestPath);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onConfig(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onConfig(null);
					}
					e.printStackTrace();
					logError("setPrivacyMode", e);
				}
			}
		}.start();
	}

	/**
	 * 获取开机音乐
	 */
	public void getBootupMusic(final ConfigCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> list = fetchLines(bootupMusicUrl);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onConfig(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onConfig(null);
					}
					// Unlike the LED and privacy methods, boot-up music failures are only printed,
					// not passed to logError.
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 设置开机音乐
	 */
	public void setBootupMusic(final boolean enable, final ConfigCallback callback) {
		Map<String, Object> param = new HashMap<String, Object>();
		if (enable) {
			param.put("enable", "yes");
		} else {
			param.put("enable", "no");
		}
		new Thread() {
			@Override
			public void run() {
				try {
					String requestPath = appendParams(bootupMusicUrl, param);
					List<String> list = fetchLines(requestPath);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onConfig(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onConfig(null);
					}
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Brightness And Sensor Config
	 */
	public void getSensorInfo(final SensorCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					String path;
					// deviceModel is read when the worker runs, not when the method is called.
					if (deviceModel == CameraVendor.ALPHA) {
						path = imageUrl;
					} else {
						path = sensorUrl;
					}
					List<String> list = fetchLines(path);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onSensor(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onSensor(null);
					}
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void setBrightness(final int brightnessLevel, final SensorCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					String requestPath;
					Map<String, Object> param = new HashMap<String, Object>();
					if (deviceModel == CameraVendor.ALPHA) {
						// For level 5 an ALPHA camera gets /image.cgi with BrightnessControl=5 and
						// the reboot parameter appended; any other camera gets /config/sensor.cgi
						// with brightness=5 and no reboot parameter.
						param.put(brightnessControlKey, String.valueOf(brightnessLevel));
						requestPath = appendParams(imageUrl, param);
						requestPath += buildConfigRebootParam(param);
					} else {
						param.put(brightnessKey, String.valueOf(brightnessLevel));
						requestPath = appendParams(sensorUrl, param);
					}

					List<String> list = fetchLines(requestPath);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onSensor(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onSensor(null);
					}
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The map is null when the request or parsing failed; called on the worker thread.
	 */
	public static interface SensorCallback {
		public void onSensor(Map<String, String> map);
	}

	/**
	 * Same null-on-failure rule as SensorCallback, also called on the worker thread.
	 */
	public static interface ConfigCallback {
		public void onConfig(Map<String, String> map);
	}

}
