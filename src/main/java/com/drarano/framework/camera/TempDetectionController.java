/*
 * Reads and writes a camera's thermal-detection settings at /config/thermal_detection.cgi through
 * the inherited HTTP helpers, using one shared instance. getThermalDetection and
 * setThermalDetection each run on a new thread and hand the parsed reply map, or null on any
 * exception, to the callback. getThermalSwitch reuses the read and reduces the map to 1, 0 or -1
 * through notifySwitch and parseSwitchValue.
 */
package com.drarano.framework.camera;

import java.util.List;
import java.util.Map;

public class TempDetectionController extends HttpCommandClient {
	
	private static TempDetectionController instance;

	private TempDetectionController() {
		LOG_TAG = "TempDetectionController";
	}

	public static  TempDetectionController getInstance() {
		if (instance == null) {
			instance = new TempDetectionController();
		}
		return instance;
	}

	public static interface ThermalSwitchCallback {
		/** 热成像开关状态回调 */
		public void onSwitchState(int state);
	}
	
	public static interface ThermalInfoCallback {
		/** 热成像检测信息回调 */
		public void onResult(Map<String, String> map);
	}

	public void getThermalSwitch(final ThermalSwitchCallback callback) {
		// This catch only sees failures while starting the thread; a failed fetch arrives as a
		// null map, which notifySwitch turns into -1.
		try {
			getThermalDetection(new ThermalInfoCallback() {
				@Override
				public void onResult(Map<String, String> parser) {
					notifySwitch(parser, callback);
				}
			});
		} catch (Exception e) {
			if (callback != null) {
				callback.onSwitchState(-1);
			}
			e.printStackTrace();
			logError("getTempDetectionSwitch", e);
		}
	}
	
	private void notifySwitch(Map<String, String> map, final ThermalSwitchCallback callback){
		int state = -1;
		// A null map skips parsing and reports -1; the callback is called on the worker thread.
		if (map != null) {
			String sosVal = map.get("enable");
			state = parseSwitchValue(sosVal);
		}
		if (callback != null) {
			callback.onSwitchState(state);
		}
	}
	
	/** 解析开关状态值：1 开启，0 关闭，-1 未知 */
	private int parseSwitchValue(String switchValue) {
		// "1" must match exactly while yes and no ignore case, so "YES" gives 1; the value is
		// trimmed only for the blank check, so " 1" gives -1.
		int state = -1;
		if (switchValue != null && !switchValue.trim().equals("")) {
			if (switchValue.equals("1") || switchValue.equalsIgnoreCase("yes")) {
				state = 1;
			} else if (switchValue.equals("0") || switchValue.equalsIgnoreCase("no")) {
				state = 0;
			}
		}
		return state;
	}

	public void getThermalDetection(final ThermalInfoCallback callback)
	{
		new Thread()
		{
			@Override
			public void run() {
				try {
					String path = "/config/thermal_detection.cgi";
					
					List<String> list = fetchLines(path);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onResult(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onResult(null);
					}
					e.printStackTrace();
					logError("getThermalDetection", e);
				}

			}
		}.start();
	}

	public void setThermalDetection(final Map<String, Object> params, final ThermalInfoCallback callback)
	{
		new Thread() {
			@Override
			public void run() {
				try {
					String path = "/config/thermal_detection.cgi";
					
					String requestPath = appendParams(path, params);
					// The reboot parameter built from the same map follows the query; the callback
					// gets the reply map without any success check.
					requestPath += buildConfigRebootParam(params);
					
					List<String> list = fetchLines(requestPath);
					Map<String, String> parser = parseKeyValues(list);
					if (callback != null) {
						callback.onResult(parser);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onResult(null);
					}
					e.printStackTrace();
					logError("setThermalDetection", e);
				}
			}
		}.start();
	}
}
