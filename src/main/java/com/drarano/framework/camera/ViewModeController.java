/*
 * Sets and reads a camera's display mode through /config/displaymode.cgi and reports how the
 * camera is mounted from /config/displaymode_info.cgi, using one shared instance. Mode codes 0x01
 * to 0x06 map to mode strings in the request, and parseViewMode maps the reply's mode value back
 * to the same codes. Each request runs on a new thread, and its callback, called there without a
 * null check, must not be null.
 */
package com.drarano.framework.camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全景/多镜头显示模式控制端
 * 
 */
public class ViewModeController extends HttpCommandClient {
	/** 当前实例 */
	private static ViewModeController instance;

	public static interface ViewModeCallback {
		/** 显示模式回调 */
		public void onViewModeResult(int mode);
	}

	/** 私有构造 */
	private ViewModeController() {
		LOG_TAG = "ViewModeController";
	}

	/** 获取单例实例 */
	public static ViewModeController getInstance() {
		if (instance == null)
			instance = new ViewModeController();
		return instance;
	}

	/**
	 * 设置显示模式(0x01: 1O, 0x02: 1R, 0x03: 2P, 0x04: 1O3R, 0x05: 4R, 0x06: 1P2R)
	 */

	public void setViewMode(int mode, ViewModeCallback callback) {
		// Any other code leaves the path null and it is still handed to performViewModeAction.
		String viewModeCgiPath = null;
		switch (mode) {
		case 0x01:
			viewModeCgiPath = "/config/displaymode.cgi?mode=1O";
			break;

		case 0x02:
			viewModeCgiPath = "/config/displaymode.cgi?mode=1R";
			break;

		case 0x03:
			viewModeCgiPath = "/config/displaymode.cgi?mode=2P";
			break;

		case 0x04:
			viewModeCgiPath = "/config/displaymode.cgi?mode=1O3R";
			break;

		case 0x05:
			viewModeCgiPath = "/config/displaymode.cgi?mode=4R";
			break;
		case 0x06:
			viewModeCgiPath = "/config/displaymode.cgi?mode=1P2R";
			break;

		default:
			break;
		}

		performViewModeAction(viewModeCgiPath, callback);
	}

	public void getViewMode(ViewModeCallback callback) {
		performViewModeAction("/config/displaymode.cgi", callback);
	}

	private void performViewModeAction(final String path, final ViewModeCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					final List<String> list = fetchLines(path);
					// Set and get share this path, so setViewMode reports the mode read back from
					// the reply, not the one requested.
					final int mode = parseViewMode(list);
					callback.onViewModeResult(mode);
				} catch (Exception e) {
					callback.onViewModeResult(-1);
					e.printStackTrace();
					logError("performViewModeActionInternal", e);
				}
			}
		}.start();
	}

	/** 解析显示模式 */
	private int parseViewMode(List<String> list) {
		int mode = -1;
		if (list != null && list.size() != 0) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < list.size(); i++) {
				// Each line is split at '=' and only the first two pieces are kept, so "a=b=c"
				// stores "b"; a later line with the same key replaces an earlier one.
				String[] ss = list.get(i).split("=");
				String k = ss[0];
				String v = "";
				if (ss.length >= 2) {
					v = ss[1];
				}
				map.put(k, v);
			}
			// "mode=1O3R" gives 0x04; a missing or unknown mode, or an empty reply, gives -1.
			String value = map.get("mode");
			if ("1O".equals(value)) {
				mode = 0x01;
			} else if ("1R".equals(value)) {
				mode = 0x02;
			} else if ("2P".equals(value)) {
				mode = 0x03;
			}else if ("1O3R".equals(value))
			{
				mode = 0x04;
			}else if ("4R".equals(value)) {
				mode = 0x05;
			}else if ("1P2R".equals(value)) {
				mode = 0x06;
			}

		}

		return mode;
	}

	/** 获取当前支持的安装方式 */
	public void getCurrentMountType(final MountTypeCallback callback) {
		// 获取挂装方式
		new Thread() {
			@Override
			public void run() {
				try {
					final List<String> list = fetchLines("/config/displaymode_info.cgi");
					final int mountType = parseMountType(list);
					callback.onMountType(mountType);
				} catch (Exception e) {
					// 默认为墙装类型
					callback.onMountType(2);
					e.printStackTrace();
					logError("getCurrentMountType", e);
				}
			}
		}.start();
	}

	/** 解析当前安装方式 */
	private int parseMountType(List<String> list) {
		// An empty or null reply keeps the default of 2.
		int mountType = 2;
		if (list != null && list.size() != 0) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < list.size(); i++) {
				String[] ss = list.get(i).split("=");
				String k = ss[0];
				String v = "";
				if (ss.length >= 2) {
					v = ss[1];
				}
				map.put(k, v);
			}
			// 模式含 1P2R 视为吊装(1)，否则为非吊装(2)
			String modeStr = map.get("mode");
			// A reply with no mode line leaves modeStr null, so contains throws and the catch in
			// getCurrentMountType reports 2.
			boolean isCelling = modeStr.contains("1P2R");
			if (isCelling) {
				mountType = 1;
			} else {
				mountType = 2;
			}

		}

		return mountType;
	}

	public static interface MountTypeCallback {
		/** 安装方式回调 */
		public void onMountType(int mountType);
	}
}
