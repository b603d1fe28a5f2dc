package com.drarano.mydlinkbaby.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.drarano.mydlink.entity.AdvancedDevice;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.DeviceConnector;
import com.google.android.gcm.GCMRegistrar;
import com.drarano.mydlinkbaby.model.StreamSource;
import com.jalsalor.debug.LogEx;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers of the baby-camera screens: screen switching (the bundle always goes on as the
 * intent's extras), the one-shot camera CGI requests, reply parsing, and input format checks.
 */
public class BabyCamUtil {
	private static final String TAG = "BabyCamUtil";
	private static final String CRLF = "\r\n";
	private static final String HTTP_REQUEST_FAIL = StreamSource.HTTP_REQUEST_FAIL;

	/**
	 * The camera's own access point address during setup. Requests to it go to the address the
	 * system property babycam.setupap.address names (host or host:port), the code's own value
	 * by default.
	 */
	public static final String SETUP_AP_IP = "10.255.255.1";

	// Camera CGIs used only here
	private static final String CGI_COMMON_INFO = "common/info.cgi";
	private static final String CGI_CAMERA_INFO = "config/camera_info.cgi";
	private static final String CGI_CAMERA_NAME = "config/camera_info.cgi?name=%s";
	private static final String CGI_USER_MOD = "config/user_mod.cgi?name=%s&password=%s";
	private static final String CGI_SDCARD_STATUS = "config/sdcard.cgi";
	private static final String CGI_SDCARD_FORMAT = "config/sdcard_format.cgi?format=go";
	private static final String CGI_SNAPSHOT = "image/jpeg.cgi";

	/**
	 * Starts cls as the next screen with bundle as its extras, clearing the screens above an
	 * earlier instance of it.
	 */
	public static void startNewMainActivity(Activity activity, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Starts cls on top of the current screen with bundle as its extras.
	 */
	public static void switchToActivity(Activity activity, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	public static void switchToActivityForResult(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void TakeANap(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * True when the URL answers at all (any HTTP status) within 10 seconds. The mydlink site is
	 * probed where the openapi.site setting (the cloud's address) points, when it is set.
	 */
	public static boolean testURL(String strUrl) {
		HttpURLConnection connection = null;
		String site = System.getProperty("openapi.site");
		if (site != null && site.length() > 0 && strUrl.contains("mydlink.com"))
			strUrl = site;
		try {
			URL url = new URL(strUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.setRequestMethod("HEAD");
			connection.connect();
			int code = connection.getResponseCode();
			LogEx.i(TAG, "testURL: " + strUrl + " " + code);
			return code > 0;
		} catch (IOException e) {
			LogEx.i(TAG, "testURL: " + strUrl + " " + e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Stores the mydlink account where UIMainActivity reads it at the next start.
	 */
	public static void saveMydlinkSetting(Context context, String account, String password) {
		SharedPreferences settings = context.getSharedPreferences(ID_Defs.BABYCAM_SETTINGS, 0);
		settings.edit().putString(ID_Defs.BABYCAM_SETTINGS_MYDLINK_ACCOUNT, account)
				.putString(ID_Defs.BABYCAM_SETTINGS_MYDLINK_PASSWORD, password).commit();
	}

	/**
	 * A device for a camera found by MAC and model, with the model's connector data set.
	 */
	public static Device createTempDevice(String mac, String model) {
		Device device = new Device();
		device.setMac(mac);
		device.setDeviceModel(model);
		device.set_device_model(model);
		device.setUsername("admin");
		return device;
	}

	private static String setupApAddress() {
		return System.getProperty("babycam.setupap.address", SETUP_AP_IP);
	}

	/**
	 * The host a request to ip really goes to: the setup access point is looked up in the
	 * babycam.setupap.address property.
	 */
	public static String hostOf(String ip) {
		if (SETUP_AP_IP.equals(ip)) {
			String address = setupApAddress();
			int colon = address.lastIndexOf(':');
			return colon > 0 ? address.substring(0, colon) : address;
		}
		return ip;
	}

	public static int portOf(String ip, int port) {
		String address = setupApAddress();
		int colon = address.lastIndexOf(':');
		// The camera set up on its access point and then found by discovery on the home network
		// (at the setting's host, on the default port 80) is the same camera.
		if (colon > 0 && (SETUP_AP_IP.equals(ip) || (port == 80 && address.substring(0, colon).equals(ip))))
			return Integer.parseInt(address.substring(colon + 1));
		return port;
	}

	private static HttpURLConnection openCamera(String ip, int port, String user, String pwd, String path) throws IOException {
		String host = hostOf(ip);
		int realPort = portOf(ip, port);
		String urlString = String.format(Locale.US, "http://%s:%d/%s", host, realPort, path);
		LogEx.i(TAG, "httpRequest: " + urlString);
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setReadTimeout(30 * 1000);
		connection.setConnectTimeout(30 * 1000);
		connection.setUseCaches(false);
		String userInfo = String.format(Locale.US, "%s:%s", user == null ? "" : user, pwd == null ? "" : pwd);
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP));
		connection.setRequestProperty("Referer", host);
		return connection;
	}

	private static String readBody(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len;
		while ((len = in.read(buff)) > 0)
			out.write(buff, 0, len);
		in.close();
		String body = new String(out.toByteArray(), "UTF-8");
		// Lines end with CRLF as in StreamSource.httpRequest
		return body.replace("\r\n", "\n").replace("\n", CRLF);
	}

	/**
	 * GET http://ip:port/path with Basic credentials. Returns the body (or, with a key, the value
	 * of the first reply line whose name holds the key), or "Http Request Failed." when the status
	 * is not 200 or the body is empty. code[0], when given, gets the HTTP status.
	 */
	public static String httpRequest(String ip, int port, String user, String pwd, String path, String key, int[] code) {
		if (path.startsWith("/"))
			path = path.substring(1);
		String httpResponse = "";
		HttpURLConnection connection = null;
		try {
			connection = openCamera(ip, port, user, pwd, path);
			connection.setRequestMethod("GET");
			int status = connection.getResponseCode();
			if (code != null)
				code[0] = status;
			if (status == 200)
				httpResponse = readBody(connection);
		} catch (IOException e) {
			LogEx.e(TAG, "httpRequest: " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return answer(httpResponse, key);
	}

	/**
	 * POSTs the pairs as a form to the URL urlFormat makes of ip and port ("http://%s:%d/...").
	 * Returns what httpRequest would for the reply.
	 */
	public static String httpPostRequest(String urlFormat, String ip, int port, String user, String pwd, List<NameValuePair> params, String key) {
		String host = hostOf(ip);
		int realPort = portOf(ip, port);
		String httpResponse = "";
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : params) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			URL url = new URL(String.format(Locale.US, urlFormat, host, realPort));
			LogEx.i(TAG, "httpPostRequest: " + url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(30 * 1000);
			connection.setConnectTimeout(30 * 1000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			String userInfo = String.format(Locale.US, "%s:%s", user, pwd);
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP));
			connection.setRequestProperty("Referer", host);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() == 200)
				httpResponse = readBody(connection);
		} catch (IOException e) {
			LogEx.e(TAG, "httpPostRequest: " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return answer(httpResponse, key);
	}

	/** The reply, or the value under key in it; HTTP_REQUEST_FAIL for an empty reply or a missing key. */
	private static String answer(String httpResponse, String key) {
		if (httpResponse.isEmpty())
			return HTTP_REQUEST_FAIL;
		if (key != null) {
			String value = getDataInKey(httpResponse, key);
			return value == null ? HTTP_REQUEST_FAIL : value;
		}
		return httpResponse;
	}

	/**
	 * The value of the first "name=value" line whose name holds key (case ignored), or null.
	 */
	public static String getDataInKey(String data, String key) {
		if (data == null || key == null)
			return null;
		String lowerKey = key.toLowerCase(Locale.US);
		for (String line : data.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).toLowerCase(Locale.US).contains(lowerKey))
				return line.substring(eq + 1).trim();
		}
		return null;
	}

	/**
	 * The common/info.cgi reply (version, build, macaddr, model...), or null.
	 */
	public static String fetchCameraInfo(String ip, int port, String user, String pwd, int[] code) {
		String response = httpRequest(ip, port, user, pwd, CGI_COMMON_INFO, null, code);
		return HTTP_REQUEST_FAIL.equals(response) ? null : response;
	}

	/**
	 * The camera's name from its public common/info.cgi page (no login needed), or null.
	 */
	public static String fetchCameraName(String ip, int port, String user, String pwd) {
		String response = httpRequest(ip, port, user, pwd, CGI_COMMON_INFO, "name", null);
		return HTTP_REQUEST_FAIL.equals(response) ? null : response;
	}

	/**
	 * The camera's current picture, or null. respCode[0], when given, gets the HTTP status.
	 */
	public static Bitmap fetchCameraScreenshot(String ip, int port, String user, String pwd, int[] respCode) {
		HttpURLConnection connection = null;
		try {
			connection = openCamera(ip, port, user, pwd, CGI_SNAPSHOT);
			int status = connection.getResponseCode();
			if (respCode != null)
				respCode[0] = status;
			if (status != 200)
				return null;
			InputStream in = connection.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (IOException e) {
			LogEx.e(TAG, "fetchCameraScreenshot: " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Fetches an image by URL; credentials in the URL ("http://user:pwd@host/...") go as Basic
	 * authorization.
	 */
	public static Bitmap fetchImage(String strUrl) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(strUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			if (url.getUserInfo() != null)
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(Uri.decode(url.getUserInfo()).getBytes(), Base64.NO_WRAP));
			if (connection.getResponseCode() != 200)
				return null;
			InputStream in = connection.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (IOException e) {
			LogEx.e(TAG, "fetchImage: " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * 1 when the camera accepts the credentials, 0 when it refuses them, -1 when it does not
	 * answer.
	 */
	public static int checkIdPwdIsCorrect(String ip, int port, String user, String pwd) {
		int[] code = new int[] { -1 };
		httpRequest(ip, port, user, pwd, CGI_CAMERA_INFO, null, code);
		if (code[0] == 200)
			return 1;
		if (code[0] == 401)
			return 0;
		return -1;
	}

	/**
	 * Changes the camera's login (config/user_mod.cgi), proving the old one; true when the new
	 * login is then accepted.
	 */
	public static boolean changeIdPwd(String ip, int port, String oldUser, String oldPwd, String newUser, String newPwd) {
		try {
			// The camera takes the new password Base64-encoded, as the framework's user_mod call sends it.
			String path = String.format(Locale.US, CGI_USER_MOD, URLEncoder.encode(newUser, "UTF-8"),
					URLEncoder.encode(Base64.encodeToString(newPwd.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8"));
			String response = httpRequest(ip, port, oldUser, oldPwd, path, null, null);
			if (HTTP_REQUEST_FAIL.equals(response))
				return false;
		} catch (IOException e) {
			return false;
		}
		return checkIdPwdIsCorrect(ip, port, newUser, newPwd) == 1;
	}

	/**
	 * Renames the camera; true when the camera then reports the new name.
	 */
	public static boolean changeCameraNickName(String ip, int port, String user, String pwd, String name) {
		String response = httpRequest(ip, port, user, pwd, String.format(Locale.US, CGI_CAMERA_NAME, Uri.encode(name)), "name", null);
		return name.equals(response);
	}

	/**
	 * True when the camera reports a card ready for use.
	 */
	public static boolean doCheckSDCardStatus(String ip, int port, String user, String pwd) {
		String status = httpRequest(ip, port, user, pwd, CGI_SDCARD_STATUS, "status", null);
		return "ready".equalsIgnoreCase(status);
	}

	public static boolean doFormatSDCard(String ip, int port, String user, String pwd) {
		String result = httpRequest(ip, port, user, pwd, CGI_SDCARD_FORMAT, "format", null);
		return "ok".equalsIgnoreCase(result);
	}

	/**
	 * Sets the camera's clock to the phone's local date, time and time zone.
	 */
	public static void syncTimeAndDate(Device device) {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String[] parts = df.format(c.getTime()).split(" ");
		int model = device.get_device_model_id();
		String tz = getTimezoneIdx(c.getTimeZone().getID(), model == DeviceConnector.ID_MODEL_820 || model == DeviceConnector.ID_MODEL_825 || model == DeviceConnector.ID_MODEL_855);
		boolean ok = device.SyncSystemDateTime(parts[0], parts[1], tz);
		LogEx.i(TAG, "syncTimeAndDate: " + ok);
	}

	/**
	 * The zone's current UTC offset as the camera takes it: hours ("8", "-5", "5.5") for the
	 * 700/800/850 family, "+hh:mm" for the NIPCA family.
	 */
	public static String getTimezoneIdx(String tzId, boolean nipca) {
		TimeZone tz = TimeZone.getTimeZone(tzId);
		int minutes = tz.getOffset(System.currentTimeMillis()) / 60000;
		if (nipca) {
			int abs = Math.abs(minutes);
			return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
		}
		if (minutes % 60 == 0)
			return String.valueOf(minutes / 60);
		return String.valueOf(minutes / 60.0);
	}

	/**
	 * Camera names: 1 to 32 letters, digits, spaces, '-' or '_'.
	 */
	public static boolean isNicknameValid(String name) {
		return name != null && name.matches("[A-Za-z0-9 _\\-]{1,32}");
	}

	/**
	 * 0 when the camera password has the right form (6 to 32 printable ASCII characters, no
	 * space), 1 when it is too short or too long, 2 when it holds other characters.
	 */
	public static int checkBabycamPwdFormat(String pwd) {
		if (pwd == null || pwd.length() < 6 || pwd.length() > 32)
			return 1;
		if (!pwd.matches("[\\x21-\\x7e]+"))
			return 2;
		return 0;
	}

	/**
	 * As checkBabycamPwdFormat, and 3 when the confirmation differs.
	 */
	public static int checkBabycamPwdFormat(String pwd, String confirm) {
		int ret = checkBabycamPwdFormat(pwd);
		if (ret == 0 && !pwd.equals(confirm))
			ret = 3;
		return ret;
	}

	/**
	 * A WEP key: 5 or 13 ASCII characters, or 10 or 26 hex digits.
	 */
	public static boolean checkWebWifiPwdFormat(String pwd) {
		if (pwd == null)
			return false;
		int len = pwd.length();
		if (len == 5 || len == 13)
			return true;
		return (len == 10 || len == 26) && pwd.matches("[0-9A-Fa-f]+");
	}

	/**
	 * True for firmware from 1.10 on (version text "1.10(b03)" or "1.10"), which answers the
	 * users/babycam_info.cgi settings request.
	 */
	public static boolean isFirmwareNewVersion(String version) {
		if (version == null)
			return false;
		String number = version.split("\\(")[0].trim();
		try {
			String[] parts = number.split("\\.");
			int major = Integer.parseInt(parts[0]);
			int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return major > 1 || (major == 1 && minor >= 10);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Requests url without following redirects; when the camera redirects (307), the Location it
	 * names, else (no redirect, or no answer) null.
	 */
	public static String getRedirectUrl(String strUrl, String user, String pwd) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(strUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			String userInfo = String.format(Locale.US, "%s:%s", user, pwd);
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP));
			int code = connection.getResponseCode();
			if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null)
				return connection.getHeaderField("Location");
			return null;
		} catch (IOException e) {
			LogEx.e(TAG, "getRedirectUrl: " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Copies the raw PDF resource to the app's cache and hands it to a PDF viewer.
	 */
	public static void showPDF(Activity activity, int rawRes) {
		try {
			File file = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "terms.pdf");
			InputStream in = activity.getResources().openRawResource(rawRes);
			OutputStream out = new FileOutputStream(file);
			byte[] buff = new byte[4096];
			int len;
			while ((len = in.read(buff)) > 0)
				out.write(buff, 0, len);
			out.close();
			in.close();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/pdf");
			activity.startActivity(intent);
		} catch (IOException | ActivityNotFoundException e) {
			LogEx.e(TAG, "showPDF: " + e);
		}
	}

	/**
	 * Hex digits of the bytes, upper case, with ':' between bytes when withColon is set.
	 */
	public static String hexRepresentation(byte[] data, boolean withColon) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (withColon && i > 0)
				sb.append(':');
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}

	/**
	 * Models with two MACs report them together ("AP,LAN"); a single MAC serves as both.
	 */
	public static String getApMacAddress(String value) {
		if (value == null)
			return null;
		return value.split("[,;/ ]")[0].trim();
	}

	public static String getLanMacAddress(String value) {
		if (value == null)
			return null;
		String[] macs = value.split("[,;/ ]");
		return macs[macs.length - 1].trim();
	}

	/**
	 * Reads the four recording triggers of a /cgi/admin/recorder.cgi reply, in the order byMotion,
	 * bySound, byHotT, byColdT. A trigger is on when its element's text is 1 (or true, on, yes).
	 */
	public static boolean[] parseEventRecordingFromXML(String xml) {
		boolean[] state = new boolean[4];
		String[] names = { "byMotion", "bySound", "byHotT", "byColdT" };
		if (xml == null)
			return state;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.END_TAG) {
					tag = null;
				} else if (event == XmlPullParser.TEXT && tag != null) {
					for (int i = 0; i < names.length; i++) {
						if (names[i].equalsIgnoreCase(tag))
							state[i] = isOn(parser.getText());
					}
				}
			}
		} catch (Exception e) {
			LogEx.e(TAG, "parseEventRecordingFromXML: " + e);
		}
		return state;
	}

	private static boolean isOn(String value) {
		String v = value.trim();
		return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes");
	}

	/**
	 * The mydlink agent version of a cgi/admin/st_device.cgi XML reply (its agent element), or "".
	 */
	public static String parseAgentFromXML(String xml) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG)
					tag = parser.getName();
				else if (event == XmlPullParser.END_TAG)
					tag = null;
				else if (event == XmlPullParser.TEXT && tag != null && tag.toLowerCase(Locale.US).contains("agent"))
					return parser.getText().trim();
			}
		} catch (Exception e) {
			LogEx.e(TAG, "parseAgentFromXML: " + e);
		}
		return "";
	}

	/**
	 * The agent version of a key=value st_device.cgi reply, or "".
	 */
	public static String parseAgentFromString(String response) {
		String value = getDataInKey(response, "agent");
		return value == null ? "" : value;
	}

	/**
	 * True when the cloud's answer to a push (MPN) on or off request says it was done.
	 */
	public static boolean checkMPNSuccess(Object result, int enable) {
		if (result instanceof Boolean)
			return (Boolean) result;
		if (result instanceof Number)
			return ((Number) result).intValue() == enable;
		if (result instanceof String)
			return ((String) result).trim().equalsIgnoreCase("ok") || ((String) result).trim().equals(String.valueOf(enable));
		return false;
	}

	/**
	 * Turns the cloud's push notifications for the camera on or off for this phone's
	 * registration, with the signed-in account; up to four tries. Nothing is sent without an
	 * account.
	 */
	public static void SwitchPushNotification(boolean on, Device device) {
		Core system = Core.getCoreInstance();
		if (system.getContext() == null || system.getMydlinkID() == null || system.getMydlinkID().length() == 0)
			return;
		String regId = GCMRegistrar.getRegistrationId(system.getContext());
		AdvancedDevice ad = new AdvancedDevice();
		ad.setDeviceModel(device.getDeviceModel());
		ad.setDeviceName(device.getDeviceName());
		ad.setDevicePassword(device.getDevicePassword());
		ad.setMac(device.getMac());
		ad.setMydlinkno(device.getMydlinkno());
		List<AdvancedDevice> list = new ArrayList<AdvancedDevice>();
		list.add(ad);
		boolean success = false;
		for (int retry = 3; retry >= 0 && !success; retry--) {
			try {
				if (on)
					success = checkMPNSuccess(OpenApiUtils.openAllDevicesMPNService(list, regId, system.getMydlinkID(), system.getMydlinkPWD()), 1);
				else
					success = checkMPNSuccess(OpenApiUtils.closeDevicesMPNService(list, regId, system.getMydlinkID(), system.getMydlinkPWD()), 0);
			} catch (Exception e) {
				LogEx.e(TAG, "SwitchPushNotification: " + e);
			}
		}
		LogEx.i(TAG, "SwitchPushNotification(" + on + "): " + success);
	}
}
