/*
 * Drives one router's web interface over HTTP. It logs in with a form post, reads configuration
 * pages into the shared RouterSettings singleton, posts changed settings back and asks for
 * reboots. The feature types given at construction decide which pages are read and which forms are
 * posted. fetchAllSettings, refreshInternetSpeed and refreshDnsQuery run on their own threads and
 * report through the Handler as RouterEvent objects; login, sendTestEmail and requestReboot block
 * the caller. Login and page reads go through the inherited fetchData, while form saves go through
 * RouterHttpClient using the credentials the constructor hands it.
 */
package com.drarano.framework.router;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.net.RuntimeConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class RouterController extends BaseHttpConnection {

	private Context context;
	private Handler handler;

	private String logTag = "RouterController";

	private String loginName;
	private String loginPassword;
	private String routerId;

	/**
	 * Holds FEATURE_* values. Every contains() check below compares with Integer.equals, so any
	 * Integer of the same value matches a constant. A value missing from the list skips its pages
	 * on fetch and its forms on save.
	 */
	List<Integer> featureTypes ;
	public static final Integer FEATURE_BASIC = 1;
	public static final Integer FEATURE_WIRELESS = 2;
	public static final Integer FEATURE_WIRELESS_5G = 3;
	public static final Integer FEATURE_ADVANCED = 4;

	/**
	 * Zero-length array used only as the monitor around the requestCount/responseCount comparison
	 * in fetchConfigPage.
	 */
	private byte[] responseLock = new byte[0];
	private byte[] spareBuffer = new byte[0];
	/**
	 * Counts pages requested since the last fetchAllPages(); compared with responseCount to tell when
	 * every page so far has loaded.
	 */
	private int requestCount = 0;
	private int responseCount = 0;
	private String spareText = "";

	/**
	 * Sent as the obj of handler messages. Every send in this class uses what 0, except
	 * refreshDnsQuery, which uses its caller's msgType.
	 */
	public enum RouterEvent {
		ROUTER_ERROR, ROUTER_SPEED_REFRESHED, ROUTER_COMMAND_TIMEOUT, CONNECT_SUCCESS, ROUTER_API_CHANGE, ROUTER_HISTORY_REFRESH
	}

	public RouterController(Context context, List<Integer> featureTypes, String name,
													String pwd, String routerId, Handler handler) {

		this.context = context;
		this.loginName = name;
		this.loginPassword = pwd;
		this.routerId = routerId;
		this.featureTypes = featureTypes;
		this.handler = handler;
		// The credentials go into RouterHttpClient's static fields, so constructing another
		// controller replaces the credentials used by every form post, including this instance's.
		RouterHttpClient.setCredentials(loginName, loginPassword);
	}

	/**
	 * Blocks the calling thread. It returns true only when the reply contains "ok" anywhere, so
	 * any reply holding that substring counts as a successful login.
	 */
	public boolean login() {
		boolean result = false;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("login_n", loginName);
		params.put("login_pass", loginPassword);
		String postResult = performPostRequest("/goform/form_login", params);
		if (postResult != null && postResult.contains("ok")) {
			result = true;
		} else if ("timeout".equals(postResult)) {
			RuntimeConfig.setSecondaryPort(4);
			Logger.debug(logTag, "isLogin", "loginByIp->timeout");
		}
		return result;
	}

	/**
	 * Returns at once. The login and every page fetch run one after another on a new thread, so
	 * results arrive later through the handler.
	 */
	public void fetchAllSettings() {
		new Thread() {
			@Override
			public void run() {
				String commandStr = buildUrl("/mydlink/");
				Logger.info(logTag, "getAllSettingsOfRouter", "commandStr:" + commandStr);
				boolean isLogin = login();
				if (isLogin) {
					fetchAllPages(commandStr);
				} else {
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
					}
				}
			}
		}.start();
	}

	/**
	 * Fetches pages strictly in sequence on the calling thread, grouped by feature type: 7 pages
	 * for FEATURE_BASIC, 1 each for the two wireless types and 3 for FEATURE_ADVANCED. A list
	 * holding all four types therefore issues 12 GETs.
	 */
	private void fetchAllPages(String host) {
		//reset request/response counters
		requestCount = 0;
		responseCount = 0;

		if (featureTypes.contains(FEATURE_BASIC)) {
			fetchConfigPage(host, "get_Network.asp");
			fetchConfigPage(host, "get_Email.asp?displaypass=1");
			fetchConfigPage(host, "get_Dhcpclient.asp");
			fetchConfigPage(host, "get_Macfilter.asp");
			fetchConfigPage(host, "get_WlanAcl.asp");
			fetchConfigPage(host, "get_Logopt.asp");
			fetchConfigPage(host, "get_TriggedEventHistory.asp");
		}

		if (featureTypes.contains(FEATURE_WIRELESS)) {
			fetchConfigPage(host, "get_Wireless.asp?displaypass=1");
		}

		if (featureTypes.contains(FEATURE_WIRELESS_5G)) {
			fetchConfigPage(host, "get_Wireless_5g.asp?displaypass=1");
		}

		if (featureTypes.contains(FEATURE_ADVANCED)) {
			fetchConfigPage(host, "get_Internet.asp");
			fetchConfigPage(host, "get_Admin.asp");
			fetchConfigPage(host, "get_LogDnsQuery.asp");
		}

		// CONNECT_SUCCESS is sent once every page has been attempted, even if some pages already
		// sent ROUTER_ERROR or ROUTER_API_CHANGE. Listeners see any failures first, then this
		// event.
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(0, RouterEvent.CONNECT_SUCCESS));
		}
		Logger.debug(logTag, "getRouterSettingsByAddress", "----------send CONNECT_SUCCESS msg");
	}

	/**
	 * Reads one page and turns the reply into text. It hands the text to the RouterSettings loader
	 * chosen by exact match on configType, and on success it may reset the change flags and take a
	 * backup. configType must be one of the strings fetchAllPages passes; any other value reaches
	 * the final else and is reported as ROUTER_API_CHANGE.
	 */
	private void fetchConfigPage(String host, String configType) {
		String strRsp = "";
		boolean isSuccess = false;
		try {
			// Counted before the request, so a page that throws or returns nothing leaves
			// requestCount one ahead of responseCount.
			requestCount++;
			Object result = fetchData(host + configType, null, null, GET_METHOD);
			if (result != null && result instanceof String) {
				strRsp = (String) result;
			} else if (result != null && result instanceof byte[]) {
				byte[] value = (byte[]) result;
				// The bytes are decoded with the platform default charset.
				strRsp = new String(value);
			} else if (result != null) {
				// Any other non-null result type falls back to the connection's stored text
				// result.
				strRsp = getTextResult();
			} else {
				strRsp = null;
			}

			// An empty reply is replaced by getTextResult's value. If that is also empty, it goes
			// on to the loader as is, because only null is checked below.
			if (strRsp != null && strRsp.equals("")) {
				strRsp = getTextResult();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "getRouterSetting", e.getMessage());
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
			}
			return;
		}

		// A null reply gets one more try through getTextResult. Null or empty text there ends the
		// page with ROUTER_ERROR.
		if (strRsp == null) {
			if ((strRsp = getTextResult()) == null || strRsp.equals("")) {
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
				return;
			}
		}
		Logger.info(logTag, "getRouterSetting", "configType = " + configType);
		Logger.info(logTag, "getRouterSetting", "strRsp length = " + strRsp.length());
		try {
			// Each loader returns whether the page was accepted. Only the two wireless loaders and
			// loadEventHistory also take routerId.
			if ("get_Network.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadNetwork(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_NETWORK isSuccess1 = " + isSuccess);
			} else if ("get_Internet.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadInternet(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_INTERNET isSuccess2 = " + isSuccess);
			} else if ("get_Wireless.asp?displaypass=1".equals(configType)) {
				// the body arrives decoded as ISO-8859-1; re-decode its bytes as UTF-8
				try {
					strRsp = new String(strRsp.getBytes("iso-8859-1"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Logger.error(logTag, "getRouterSetting", e.getMessage());
				}
				isSuccess = RouterSettings.getInstance().updateWireless24g(strRsp, routerId);
				Logger.info(logTag, "getRouterSetting", "GET_WIRELESS_PWD isSuccess3 = " + isSuccess);
			} else if ("get_Wireless_5g.asp?displaypass=1".equals(configType)) {
				// Same ISO-8859-1 to UTF-8 re-decode as the 2.4 GHz page. If the charset is
				// reported unsupported, the text reaches the loader as received.
				try {
					strRsp = new String(strRsp.getBytes("iso-8859-1"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Logger.error(logTag, "getRouterSetting", e.getMessage());
				}
				isSuccess = RouterSettings.getInstance().updateWireless5g(strRsp, routerId);
				Logger.info(logTag, "getRouterSetting", "GET_WIRELESS_5G_PWD isSuccess4 = " + isSuccess);
			} else if ("get_Dhcpclient.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadDhcpClients(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_DHCPCLIENT isSuccess5 = " + isSuccess);
			} else if ("get_Admin.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadAdmin(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_ADMIN isSuccess6 = " + isSuccess);
			} else if ("get_Macfilter.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadMacFilter(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_MACFILTER isSuccess7 = " + isSuccess);
			} else if ("get_WlanAcl.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadWlanAcl(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_WLANACL isSuccess8 = " + isSuccess);
			} else if ("get_Email.asp?displaypass=0".equals(configType) || "get_Email.asp?displaypass=1".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadEmail(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_EMAIL/GET_EMAIL_PWD isSuccess9 = "
						+ isSuccess);
			} else if ("get_Logopt.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadLogOptions(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_LOGOPT isSuccess10 = "
						+ isSuccess);
			} else if ("get_LogDnsQuery.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadDnsQuery(strRsp);
				Logger.info(logTag, "getRouterSetting", "GET_DNSQUERY isSuccess11 = "
						+ isSuccess);
			} else if ("get_TriggedEventHistory.asp".equals(configType)) {
				isSuccess = RouterSettings.getInstance().loadEventHistory(strRsp, routerId);
				Logger.info(logTag, "getRouterSetting", "GET_TRIGGEREVENTHISTORY isSuccess12 = "
						+ isSuccess);
			} else {
				isSuccess = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "getRouterSetting", e.getMessage());
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
			}
		}

		// Pages run in sequence on one thread, so after N successful pages both counters equal N,
		// and the flags are reset and a backup taken after each page. Once a page fails, the
		// counts stay apart. For example, with 3 requests and 2 responses, the next success
		// compares 4 with 3 and returns early, and so does every later page in that run.
		if (isSuccess) {
			responseCount++;
			Logger.info(logTag, "getRouterSetting", "responseCounter = " + responseCount);
			synchronized (responseLock) {
				if (responseCount != requestCount) {
					return;
				}
			}
			RouterSettings.getInstance().resetChangeFlags();
			RouterSettings.getInstance().backup();
		} else {
			Logger.debug(logTag, "getRouterSetting", "onSuccess->routerError");
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_API_CHANGE));
			}
		}
	}

	/**
	 * Returns at once and works on a background thread. A router without FEATURE_ADVANCED gets no
	 * request and no event.
	 */
	public void refreshInternetSpeed() {
		new Thread() {
			@Override
			public void run() {
				if(featureTypes.contains(FEATURE_ADVANCED)) {
					String getInternetUrl = "/mydlink/get_Internet.asp";
					String strRsp = fetchText(getInternetUrl);
					// The event is sent whenever any text came back, whatever loadInternet
					// returns. An empty or null reply sends nothing, though fetchText may already
					// have sent ROUTER_ERROR.
					if (!TextUtils.isEmpty(strRsp)) {
						RouterSettings.getInstance().loadInternet(strRsp);
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_SPEED_REFRESHED));
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Runs on the caller's thread and can block for the login plus up to 60 seconds of posting. It
	 * returns "" when the login fails or FEATURE_BASIC is absent; otherwise it returns the
	 * router's reply, which postToRouterWithTimeout never leaves null.
	 */
	public String sendTestEmail() {
		String commandStr = buildUrl("");
		Logger.info(logTag, "sendTestMail", "commandStr:" + commandStr);
		HashMap<String, String> params = new HashMap<String, String>();
		String result = "";
		boolean isLogin = login();
		if (isLogin && featureTypes.contains(FEATURE_BASIC)) {
			// Fills the enabled email map, whereas postChangedSettings posts the disabled map to
			// the same form when saving.
			RouterSettings.getInstance().fillEmailMapEnabled(params);
			result = RouterHttpClient.postToRouterWithTimeout(commandStr + "/goform/form_emailsetting", params, 60 * 1000);
			if (result.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "sendTestMail", "sendTestEmailByUrl->timeout");
			}
		}
		return result;
	}

	public void rebootRouter() {
		requestReboot(false);
	}

	public void saveSettingsAndReboot() {
		requestReboot(true);
	}

	/**
	 * When saveSettingsFirst is true, changed settings are posted first and the reboot form is sent only if
	 * all of them succeed. Without FEATURE_BASIC no reboot is posted and the result is always
	 * false.
	 */
	public boolean requestReboot(boolean saveSettingsFirst) {
		String commandStr = buildUrl("");
		Logger.info(logTag, "requestForReboot", "commandStr:" + commandStr);
		// Starts as true so that a plain reboot, with no save step, goes straight to the reboot
		// post.
		boolean result = true;
		HashMap<String, String> params = new HashMap<String, String>();

		if (saveSettingsFirst) {
			result = postChangedSettings(commandStr);
			// The flags are reset and a backup taken only when every changed section replied ok.
			if (result) {
				RouterSettings.getInstance().resetChangeFlags();
				RouterSettings.getInstance().backup();
			}
		}

		if (featureTypes.contains(FEATURE_BASIC)) {
			if (result) {
				RouterSettings.getInstance().fillRebootMap(params);
				// The form_apply reply is only logged. The returned value reflects the save step
				// alone, so a failed reboot post still returns true.
				String postResult = RouterHttpClient.postToRouter(commandStr + "/goform/form_apply",
						params);
				Logger.info(logTag, "requestForReboot", "postResult = " + postResult);
				// Runs after the reboot post whether or not settings were saved first.
				RouterSettings.getInstance().resetChangeFlags();
			} else {
				Logger.info(logTag, "requestForReboot", "requestForReboot->routerError");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		} else {
			result &= false;
		}
		return result;
	}

	/**
	 * Posts each changed section the router supports, in this fixed order: network, 2.4 GHz, 5
	 * GHz, MAC filter, WLAN ACL, admin, port forwarding, email, log options. A failing section
	 * does not stop later ones. For example, if network replies ok and 2.4 GHz replies "timeout",
	 * the result turns false and ROUTER_ERROR is sent, yet the remaining sections are still
	 * posted. requestReboot then sends a second ROUTER_ERROR and skips the reboot.
	 */
	private boolean postChangedSettings(String host) {
		boolean isAllSuccess = true;
		// One map is reused for every form; each fill method clears it first, so no post carries
		// the keys filled by earlier sections.
		HashMap<String, String> params = new HashMap<String, String>();

		//Network Settings
		if (RouterSettings.getInstance().isNetworkChanged() && featureTypes.contains(FEATURE_ADVANCED)) {
			RouterSettings.getInstance().fillNetworkMap(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_network", params);
			// postToRouter returns "" rather than null, so contains needs no null check here. A
			// reply that merely includes "ok" counts as success.
			isAllSuccess &= postResult.contains("ok");
			Logger.info(logTag, "saveSettings", "  config network :postResult = " + postResult
							   + " ,isSuccess = " + isAllSuccess);
			// Each section that times out calls setSecondaryPort(4) and sends its own
			// ROUTER_ERROR, so several timeouts send several events.
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->networkChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		//wireless 2.4G
		if (RouterSettings.getInstance().isWireless24gChanged() && featureTypes.contains(FEATURE_WIRELESS)) {
			RouterSettings.getInstance().fillWireless24gMap(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_wireless", params);
			isAllSuccess &= postResult.contains("ok");
			Logger.info(logTag, "saveSettings", "  config wireless :postResult = " + postResult
							   + " ,isSuccess = " + isAllSuccess);
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->wirelessChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		//wireless 5G
		if (RouterSettings.getInstance().isWireless5gChanged() && featureTypes.contains(FEATURE_WIRELESS_5G)) {
			RouterSettings.getInstance().fillWireless5gMap(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_wireless_5g", params);
			isAllSuccess &= postResult.contains("ok");
			Logger.info(logTag, "saveSettings", "  config wireless 5g :postResult = " + postResult
							   + " ,isSuccess = " + isAllSuccess);
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->wireless5gChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		//MAC filter Settings
		if (RouterSettings.getInstance().isMacFilterChanged() && featureTypes.contains(FEATURE_BASIC)) {
			RouterSettings.getInstance().fillMacFilterMap(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_macfilter", params);
			isAllSuccess &= postResult.contains("ok");
			Logger.info(logTag, "saveSettings", "  config macfilter :postResult = " + postResult
							   + " ,isSuccess = " + isAllSuccess);
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->macFilterChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		//wlan acl Settings
		if (RouterSettings.getInstance().isWlanAclChanged() && featureTypes.contains(FEATURE_BASIC)) {
			RouterSettings.getInstance().fillWlanAclMap(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_wlan_acl", params);
			isAllSuccess &= postResult.contains("ok");
			Logger.info(logTag, "saveSettings", "  config wlanacl :postResult = " + postResult
							   + " ,isSuccess = " + isAllSuccess);
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->wlanAlcChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		//Admin Settings
		if (RouterSettings.getInstance().isAdminChanged() && featureTypes.contains(FEATURE_ADVANCED)) {
			RouterSettings.getInstance().fillAdminMap(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_admin", params);
			isAllSuccess &= postResult.contains("ok");
			Logger.info(logTag, "saveSettings", "  config admin :postResult = " + postResult
							   + " ,isSuccess = " + isAllSuccess);
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->adminChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		//Port forwarding Settings
		if (RouterSettings.getInstance().isDnsQueryChanged()) {
			RouterSettings.getInstance().fillPortForwardingMap(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_portforwarding", params);
			isAllSuccess &= postResult.contains("ok");
			Logger.info(logTag, "saveSettings", "  config portforwarding :postResult = "
							   + postResult + " ,isSuccess = " + isAllSuccess);
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->portForwardingChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		//Email Settings
		if (RouterSettings.getInstance().isEmailChanged() && featureTypes.contains(FEATURE_BASIC)) {
			RouterSettings.getInstance().fillEmailMapDisabled(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_emailsetting", params);
			isAllSuccess &= postResult.contains("ok");
			Logger.info(logTag, "saveSettings", "  config email :postResult = " + postResult
							   + " ,isSuccess = " + isAllSuccess);
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->emailChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		//Log Options
		if (RouterSettings.getInstance().isLogOptChanged() && featureTypes.contains(FEATURE_BASIC)) {
			RouterSettings.getInstance().fillLogOptMap(params);
			String postResult = RouterHttpClient.postToRouter(host + "/goform/form_mydlink_log_opt", params);
			isAllSuccess &= postResult.contains("ok");
			Logger.debug(logTag, "saveSettings", "  config logopt :postResult = " + postResult
								+ " ,isSuccess = " + isAllSuccess);
			if (postResult.equals("timeout")) {
				RuntimeConfig.setSecondaryPort(4);
				Logger.debug(logTag, "saveSettings", "saveSettings->logOptChanged");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
				}
			}
		}

		return isAllSuccess;
	}

	/**
	 * Performs a GET on one path built by buildUrl and is used by the refresh threads. A String
	 * reply is used as is; null, any other type or an empty string fall back to getTextResult. On
	 * an exception it sends ROUTER_ERROR and returns whatever result held, which is "" if the
	 * request itself threw.
	 */
	private String fetchText(String fetchUrl) {
		String commandStr = buildUrl(fetchUrl);
		Logger.info(logTag, "performRequestForRouter", "commandStr:" + commandStr);
		String result = "";
		try {
			Object resultObj = fetchData(commandStr, null, null, GET_METHOD);
			if (resultObj != null && resultObj instanceof String) {
				result = (String) resultObj;
			} else if (resultObj == null) {
				result = getTextResult();
			} else if (!(resultObj instanceof String)) {
				result = getTextResult();
			}
			if (result.equals("")) {
				result = getTextResult();
			}
			Logger.info(logTag, "performRequestForRouter", "----------performRequestForRouter " +
												  "commandStr = " + commandStr + "     "
												  + "-----result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "getRouterSetting", e.getMessage());
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
			}
		}
		return result;
	}

	/**
	 * Same fallback rules as fetchText, but an exception is only logged and sends no event.
	 */
	private String performPostRequest(String fetchUrl, HashMap<String, String> params) {
		String commandStr = buildUrl(fetchUrl);
		Logger.info(logTag, "performRequestForRouter", "commandStr:" + commandStr);
		String result = "";
		try {
			Object resultObj = fetchData(commandStr, params, null, POST_METHOD);
			if (resultObj != null && resultObj instanceof String) {
				result = (String) resultObj;
			} else if (resultObj == null) {
				result = getTextResult();
			} else if (!(resultObj instanceof String)) {
				result = getTextResult();
			}
			// Unlike fetchText, this checks for null before the empty test, so a null from
			// getTextResult is returned as is; login checks for that null.
			if (result != null && result.equals("")) {
				result = getTextResult();
			}
			Logger.debug(logTag, "performPostWithParams", "----------isLogin result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "performPostWithParams", e.getMessage());
		}
		return result;
	}

	/**
	 * The threads read this field at the moment they send, so a handler set here also receives
	 * events from threads that are already running.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Unlike refreshInternetSpeed, no feature type is checked, and the reply goes to loadDnsQuery
	 * even when it is empty.
	 */
	public void refreshDnsQuery(final int msgType) {
		new Thread() {
			@Override
			public void run() {
				String getDnsQueryUrl = "/mydlink/get_LogDnsQuery.asp";
				String strRsp = fetchText(getDnsQueryUrl);
				RouterSettings.getInstance().loadDnsQuery(strRsp);
				if (handler != null) {
					// The caller's msgType becomes the message's what, where every other send in
					// this class uses 0.
					handler.sendMessage(handler.obtainMessage(msgType, RouterEvent.ROUTER_HISTORY_REFRESH));
				}
			}
		}.start();
	}

}
