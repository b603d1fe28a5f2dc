/*
 * Controls a camera's white light through /config/light_ctrl.cgi, using one shared instance.
 * setWhiteLight turns codes 1, 2 and 3 into action and mode query values, and getWhiteLight sends
 * the path without them. Both go through performWhiteLightAction, which fetches on a new thread
 * and reduces the reply's action and mode values to 1, 2, 3 or -1 for the callback.
 */
package com.drarano.framework.camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteLightController extends HttpCommandClient {
	
	/** 当前实例 */
	private static WhiteLightController instance;
	
	public static interface WhiteLightCallback {
		/** 白灯状态回调(1 表示开启 2 表示关闭 3 表示自动) */
		public void onWhiteLightResult(int state);
	}
	
	/** 私有构造 */
	private WhiteLightController() {
		LOG_TAG = "WhiteLightController";
	}
	
	/** 获取单例实例 */
	public static WhiteLightController getInstance() {
		if (instance == null)
			instance = new WhiteLightController();
		return instance;
	}
	
	/**
	 * 设置白光灯状态
	 * action=on&mode=active : 开启白光灯
	 * action=off&mode=none : 关闭白光灯
	 * action=on&mode=auto : 打开白光灯，并保持自动模式
	 */
		
	public void getWhiteLight(WhiteLightCallback callback) {
		performWhiteLightAction("/config/light_ctrl.cgi", callback);
	}

	public void setWhiteLight(int mode, WhiteLightCallback callback) {
		
		// Any other code leaves the path null and it is still passed on.
		String whiteLightCgiPath = null;
		
		switch(mode) {
		
		case 0x01: 
			whiteLightCgiPath = "/config/light_ctrl.cgi?action=on&mode=active";
			// 开启白光灯
			break;
			
		case 0x02:
			whiteLightCgiPath = "/config/light_ctrl.cgi?action=off&mode=none";
			// 关闭白光灯
			break;
			
		case 0x03:
			whiteLightCgiPath = "/config/light_ctrl.cgi?action=on&mode=auto";
			// 自动模式
			break;
			
		default:
			break;
		
		}
		
		performWhiteLightAction(whiteLightCgiPath, callback);
				
	}
	
	private void performWhiteLightAction(final String path, final WhiteLightCallback callback) {
		 new Thread() {
		 @Override
		 public void run() {
			 try {
				 final List<String> list = fetchLines(path);
				 // A null or empty reply is reported as -1.
				 if(list != null && list.size()>0) {
					 final int state = parseWhiteLightState(list);
					 // The callback is called without a null check, on the worker thread.
					 callback.onWhiteLightResult(state);
						} else {
							callback.onWhiteLightResult(-1);
						}
					} catch (Exception e) {
						callback.onWhiteLightResult(-1);
						e.printStackTrace();
						logError("performWhiteLightActionInternal", e);
					}
				}
				
			}.start();

	}
	// state : 1 表示开启  2 表示关闭  3 表示自动模式  -1 表示未知
	private int parseWhiteLightState(List<String> list) {
		int state = -1;
		if (list != null && list.size() != 0) {
			Map<String, String> resultMap = new HashMap<String, String>();
			for (int i = 0; i < list.size(); i++) {
				// Only the first two pieces of each split line are kept, and a repeated key keeps
				// its last value.
				String[] ss = list.get(i).split("=");
				String k = ss[0];
				String v = "";
				if (ss.length >= 2) {
					v = ss[1];
				}
				resultMap.put(k, v);
			}
						
			// The checks run in order: action=on with mode=none fails the first two and gives 2,
			// action=on with no mode line gives 1, and a reply with no action value and mode=auto
			// matches none and gives -1.
			if ( "on".equals(resultMap.get("action"))
					&& !"none".equals(resultMap.get("mode"))
					&& !"auto".equals(resultMap.get("mode"))
					) {
				state = 0x01;
			} else if ( "on".equals(resultMap.get("action"))
					&& "auto".equals(resultMap.get("mode"))
					) {
				// 自动模式是，不论灯是否发光都认定为自动模式
				state = 0x03;
			} else if ("off".equals(resultMap.get("action"))
					|| "none".equals(resultMap.get("mode"))
					) {
				state = 0x02;
			}
			
			
		}
		return state;
	}

}
