/*
 * Shared static helpers for the app. They build custom dialogs from fixed layouts, check screen
 * size, and provide a character-wise XOR encode/decode pair that LocalPasswordStore uses for saved
 * passwords. They also classify devices by model name and look up device lists cached in a
 * DataManager under "id_getDeviceInfo" and "id_getDeviceList". Several lookups match devices by
 * MAC after stripping colons and comparing case-insensitively. Three static flags hold app-wide
 * refresh, sync and online state, and the lookup helpers catch and log exceptions and return a
 * fallback value.
 */
package com.drarano.mydlink.lite20;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.log.Logger;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.DialogConfig;
import com.drarano.mydlink.lite20.Defines.DeviceType;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.lite20.config.LiteConfig.DeviceInfo;
import com.drarano.mydlinkbaby.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiteUtils {
	/**
	 * These process-wide flags are plain static fields with no synchronization, and they are read
	 * and written only through the accessors below.
	 */
	private static boolean pendingRefresh = false;
	private static boolean pendingSync = false;
	private static boolean online = false;

	/**
	 * Builds a single-choice list dialog on custom_list_dialog2. The config gets the list and
	 * dismiss-button ids before the CustomDialog is built, and the listener is registered before
	 * the views are filled. The dialog is returned non-cancelable.
	 */
	public static CustomDialog showListDialog(Context context,
			String buttonText, String title, ListAdapter adapter,
			CustomDialog.ViewEventListener listener) {
		DialogConfig config = new DialogConfig();
		config.setLayoutId(R.layout.custom_list_dialog2);
		List<Integer> idList = new ArrayList<Integer>();
		idList.add(R.id.list);
		idList.add(R.id.dismissbtn);
		config.setViewIds(idList);
		CustomDialog dialog = new CustomDialog(context, config);
		dialog.registerListeners(listener);

		TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		ListView list = (ListView) dialog.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Button dismissbtn = (Button) dialog.findViewById(R.id.dismissbtn);
		textTitle.setText(title);
		dismissbtn.setText(buttonText);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Follows the same pattern as showListDialog, adding an input field and two buttons. A null or
	 * empty message hides the message view with GONE, so it leaves no gap in the layout.
	 */
	public static CustomDialog showTwoButtonInputDialog(Context context,
			String buttonL, String buttonR, String title, String msg,
			CustomDialog.ViewEventListener listener) {
		DialogConfig config = new DialogConfig();
		config.setLayoutId(R.layout.custom_twobtn_input_dialog2);
		List<Integer> idList = new ArrayList<Integer>();
		idList.add(R.id.editInput);
		idList.add(R.id.buttonL);
		idList.add(R.id.buttonR);
		config.setViewIds(idList);
		CustomDialog dialog = new CustomDialog(context, config);
		dialog.registerListeners(listener);

		TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		TextView textMsg = (TextView) dialog.findViewById(R.id.txtMessage);

		EditText input = (EditText) dialog.findViewById(R.id.editInput);

		Button btnL = (Button) dialog.findViewById(R.id.buttonL);
		Button btnR = (Button) dialog.findViewById(R.id.buttonR);
		textTitle.setText(title);
		if (msg != null && msg.length() > 0) {
			textMsg.setText(msg);
		} else {
			textMsg.setVisibility(View.GONE);
		}
		btnL.setText(buttonL);
		btnR.setText(buttonR);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Works like showTwoButtonInputDialog but has a single done button. The input is masked with
	 * PasswordTransformationMethod, so typed characters show as dots.
	 */
	public static CustomDialog showPasswordDialog(Context context,
			String buttonText, String title, String msg,
			CustomDialog.ViewEventListener listener) {
		DialogConfig config = new DialogConfig();
		config.setLayoutId(R.layout.custom_password_dialog2);
		List<Integer> idList = new ArrayList<Integer>();

		idList.add(R.id.editInput);
		idList.add(R.id.btnDone);
		config.setViewIds(idList);
		CustomDialog dialog = new CustomDialog(context, config);
		dialog.registerListeners(listener);
		TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
		EditText editText = (EditText) dialog.findViewById(R.id.editInput);
		Button btnDone = (Button) dialog.findViewById(R.id.btnDone);
		textTitle.setText(title);
		if (msg != null && msg.length() > 0) {
			textMessage.setText(msg);
		} else {
			textMessage.setVisibility(View.GONE);
		}
		editText.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		btnDone.setText(buttonText);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Builds a two-button reminder dialog whose config ids also include the remind_me_check
	 * control. Title and message are set as given; unlike the other dialogs, an empty message is
	 * not hidden.
	 */
	public static CustomDialog showReminderDialog(Context context,
			String buttonL, String buttonR, String customTitle,
			String customMessage, CustomDialog.ViewEventListener listener) {
		DialogConfig config = new DialogConfig();
		config.setLayoutId(R.layout.custom_reminder_dialog2);
		List<Integer> idList = new ArrayList<Integer>();

		idList.add(R.id.buttonL);
		idList.add(R.id.buttonR);
		idList.add(R.id.remind_me_check);
		config.setViewIds(idList);
		CustomDialog dialog = new CustomDialog(context, config);
		dialog.registerListeners(listener);

		TextView customMessageText = (TextView) dialog
				.findViewById(R.id.customMessage);
		TextView customTitleText = (TextView) dialog
				.findViewById(R.id.customTitle);
		Button btnL = (Button) dialog.findViewById(R.id.buttonL);
		Button btnR = (Button) dialog.findViewById(R.id.buttonR);

		btnL.setText(buttonL);
		btnR.setText(buttonR);

		customTitleText.setText(customTitle);
		customMessageText.setText(customMessage);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * The masked field here is input_device_password, while editInput and rememberPassword appear
	 * only in the config id list.
	 */
	public static CustomDialog showDevicePasswordDialog(Context context,
			String buttonL, String buttonR, String title,
			CustomDialog.ViewEventListener listener) {
		DialogConfig config = new DialogConfig();
		config.setLayoutId(R.layout.custom_two_button_input_devicepwd_dialog2);
		List<Integer> idList = new ArrayList<Integer>();

		idList.add(R.id.input_device_password);
		idList.add(R.id.editInput);
		idList.add(R.id.rememberPassword);
		idList.add(R.id.buttonL);
		idList.add(R.id.buttonR);
		config.setViewIds(idList);
		CustomDialog dialog = new CustomDialog(context, config);
		dialog.registerListeners(listener);

		TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);

		EditText input = (EditText) dialog.findViewById(R.id.input_device_password);

		Button btnL = (Button) dialog.findViewById(R.id.buttonL);
		Button btnR = (Button) dialog.findViewById(R.id.buttonR);
		textTitle.setText(title);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		btnL.setText(buttonL);
		btnR.setText(buttonR);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Masks screenLayout with SCREENLAYOUT_SIZE_MASK and accepts LARGE or XLARGE. Normal and small
	 * screens give false, as does any exception while reading the configuration.
	 */
	public static boolean isLargeScreen(Context context) {
		boolean bLargeScreen = false, bXLScreen = false;
		try{
			bLargeScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
			bXLScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bLargeScreen || bXLScreen;
	}

	/**
	 * Processes at most 512 characters and stops early at a NUL. Each character is XORed with a
	 * key character whose index cycles through 0 to 60, and each result goes through
	 * String.format. Only UnsupportedEncodingException is caught; it is logged, and whatever was
	 * built so far is returned.
	 */
	public static String encodeString(String value)
	{
		int indexKey = 0;
		StringBuilder mout= new StringBuilder();
		try{
			// Reinterprets the text by decoding each char's low byte, taken via ISO-8859-1, as
			// UTF-8. For example, the two chars "Ã©" (bytes C3 A9) become "é". Chars above U+00FF
			// turn into '?' first.
			value = new String(value.getBytes("ISO-8859-1"),"UTF-8");

			char[] mval = value.toCharArray();
			char[] mkey = "".toCharArray();
			for (int i = 0; (i < 512) && (i < value.length()) && (mval[i] != 0x0); i++)
			{
				mout.append(String.format("", Integer.valueOf((char)(mval[i] ^ mkey[indexKey]))));
				indexKey = (indexKey + 1) % 61;
			}
		}catch (UnsupportedEncodingException e) {
			Logger.error("LiteUtils", "encString", "encString exception, msg=");
			Logger.error("LiteUtils", "encString", e.getMessage());
			e.printStackTrace();
		}
		return mout.toString();
	}

	/**
	 * Reads values that LocalPasswordStore wrote with encodeString. It applies the same
	 * ISO-8859-1/UTF-8 step and the regex check, then reads two characters at a time as a base-16
	 * number and XORs it with the cycling key character. At most 512 input characters are read,
	 * giving at most 256 output characters.
	 */
	public static String decodeString(String value)
	{
		StringBuilder mout = new StringBuilder();
		try{
			value = new String(value.getBytes("ISO-8859-1"),"UTF-8");
			if (!value.matches("")) {
				value = encodeString(value);
			}
			char[] mval = value.toCharArray();
			char[] mkey = "".toCharArray();
			char[] tmpchar = new char[2];
			int indexKey = 0;
			// stops at a NUL character or when no complete hex pair is left
			for (int i = 0; (i < 512) && (i < value.length()) && (mval[i] != 0x0)
					&& (((i + 1) >= value.length()) ? 0x0 : mval[(i + 1)]) != 0x0; i += 2)
			{
				tmpchar[0] = mval[i];
				tmpchar[1] = mval[(i + 1)];
				// A pair that is not valid base-16 throws NumberFormatException, which the catch
				// below does not handle, so it reaches the caller.
				int t = Integer.parseInt(String.valueOf(tmpchar), 16);
				mout.append((char)(t ^ mkey[indexKey]));
				indexKey = (indexKey + 1) % 61;
			}
		}catch (UnsupportedEncodingException e) {
			Logger.error("LiteUtils", "showString", "showString exception, msg=");
			Logger.error("LiteUtils", "showString", e.getMessage());
			e.printStackTrace();
		}
        return mout.toString();
    }
    
	/**
	 * Tests the lower-cased model against substring families in the order written, and the first
	 * matching branch wins. Camera, NAS, NVR and router matches are confirmed through LiteConfig,
	 * which receives the original-case model; an unconfirmed match becomes UNSUPPORT_DEVICE.
	 * Gateway, smart plug and sensor matches need no confirmation. A null model, or one matching
	 * nothing and rejected by LiteConfig.isOther, stays UNKNOWN_DEVICE.
	 */
	public static DeviceType getDeviceType(String model) {
		DeviceType type = DeviceType.UNKNOWN_DEVICE;

		if (model != null ) {
			String lowerModel = model.toLowerCase();
			type = DeviceType.UNKNOWN_DEVICE;

			if(lowerModel.contains("")) {
				if (LiteConfig.isCamera(model)) {
					type = DeviceType.CAMERA_DEVICE;
				} else {
					type = DeviceType.UNSUPPORT_DEVICE;
				}
			} else if(lowerModel.contains("dns")) {
				if (LiteConfig.isNas(model)) {
					type = DeviceType.NAS_DEVICE;
				} else {
					type = DeviceType.UNSUPPORT_DEVICE;
				}
			} else if(lowerModel.contains("")) { 
				if (LiteConfig.isNvr(model)) {
					type = DeviceType.NVR_DEVICE;
				} else {
					type = DeviceType.UNSUPPORT_DEVICE;
				}
			} else if(lowerModel.contains("dir") || lowerModel.contains("") || lowerModel.contains("")) { 
				if (LiteConfig.isRouter(model)) {
					type = DeviceType.ROUTER_DEVICE;
				} else {
					type = DeviceType.UNSUPPORT_DEVICE;
				}
			} else if(lowerModel.contains("")) { 
				type = DeviceType.GATEWAY_DEVICE;
			} else if(lowerModel.contains("")) {
				type = DeviceType.SMARTPLUG_DEVICE;
			}else if(lowerModel.contains("")) {
				type = DeviceType.SENSOR_DEVICE;
			} else if (LiteConfig.isOther(model)) {
				type = DeviceType.UNSUPPORT_DEVICE;
			}
		}
		return type;
	} 
	/**
	 * Looks up the device by model and firmware. A mydlinkplus package selects the device's tablet
	 * app list, and any other package selects the phone list; the package also picks the tag.
	 * Returns the list's first entry, or an empty string when the tag appears in the list. An
	 * exception before the first entry is read, such as a null device info or an empty list, also
	 * yields an empty string.
	 */
	public static String getDisplayNameForApp(String model, String fw, String packageName) {
		String displayName = "";
		try{
			DeviceInfo deviceInfo= LiteConfig.findDevice(model, fw);

			String[] gAppString;
			String tag = "";

			if(packageName.contains("com.drarano.mydlinkplus")) { 
				gAppString = deviceInfo.gTabletApps;
				tag = "mydlink+";
			}else if(packageName.contains("com.drarano.mydlinkbaby")) {  
				gAppString = deviceInfo.gPhoneApps;
				tag = "mydlinkBaby";
			} else {  
				gAppString = deviceInfo.gPhoneApps;
				tag = "mydlink Lite";
			}
			displayName = gAppString[0];

			for (String appName: gAppString) {
				if(appName.equals(tag)) {
					return "";
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return displayName;
	}

	public static Bitmap getDefaultDeviceImage(Context context, String defaultPhotoId) {
		Bitmap bg = null;
		int id = 0;
		try {
			// Turns the id into a drawable resource name by lower-casing it, changing dashes to
			// underscores and removing spaces. For example, "AB-12 C" becomes "ab_12c".
			String str = defaultPhotoId.toLowerCase().replace("-", "_").replace(" ", "");
			id = context.getResources().getIdentifier(str , "drawable", context.getPackageName());
			// getIdentifier returns 0 when no drawable has that name, and then null is returned.
			if (id != 0) {
	                	bg =BitmapFactory.decodeResource(context.getResources(),id);
            		}

		} catch (Exception e) {
			Logger.error("LiteUtils", "getDeviceDefaultImage", "getDeviceDefaultImage exception, msg=");
			Logger.error("LiteUtils", "getDeviceDefaultImage", e.getMessage());
			e.printStackTrace();
		}
		return bg;
	}

	/**
	 * Scans the cached DeviceInfo2 list for the first entry whose mydlink id equals cid exactly. A
	 * null element, or a null cid with a non-empty list, throws inside the try and ends the
	 * search. Any miss or error returns the literal "unknow".
	 */
	public static String getDescriptionByMydlinkId(DataManager dataManager, String cid) {
		try{
			List<DeviceInfo2> infos = (List<DeviceInfo2>) dataManager
					.getData("id_getDeviceInfo");
					if (infos != null && infos.size() > 0) {
						for (int index = 0; index < infos.size(); index ++) {
							DeviceInfo2 info = infos.get(index);
							String mydlinkID = info.getMydlinkId();
							if (cid.equals(mydlinkID)) {
								return info.getDescription();
							}
						}
					}
		}catch (Exception e) {
			Logger.error("LiteUtils", "getDescByMydlinkID", "getDescByMydlinkID exception, msg=");
			Logger.error("LiteUtils", "getDescByMydlinkID", e.getMessage());
			e.printStackTrace();
		}
		return "unknow";
	}

	/**
	 * Runs the same scan as getDescriptionByMydlinkId but skips null elements. It returns the
	 * whole entry, or null when nothing matches or an exception occurs.
	 */
	public static DeviceInfo2 getDeviceInfoByMydlinkId(DataManager dataManager, String cid) {
		try {
			List<DeviceInfo2> infos = (List<DeviceInfo2>) dataManager
					.getData("id_getDeviceInfo");
					if (infos != null && infos.size() > 0) {
						for (int index = 0; index < infos.size(); index ++) {
							DeviceInfo2 info = infos.get(index);
							if (info != null) {
								String mydlinkID = info.getMydlinkId();
								if (cid.equals(mydlinkID)) {
									return info;
								}
							}
						}
					}
		}catch (Exception e) {
			Logger.error("LiteUtils", "getDeviceInfoByMydlinkId", "getDeviceInfoByMydlinkId exception, msg=");
			Logger.error("LiteUtils", "getDeviceInfoByMydlinkId", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks for a case-insensitive mydlink id match in the cached device list and returns that
	 * entry's MAC as stored, colons kept. A null argument or a null entry id never matches, and a
	 * miss returns an empty string.
	 */
	public static String getMacByMydlinkId(DataManager dataManager, String _mydlinkID) {
		try{
			List<DeviceListEntry> deviceList = (List<DeviceListEntry>) dataManager
					.getData("id_getDeviceList");
					if (deviceList != null && deviceList.size() > 0) {
						for (int index = 0; index < deviceList.size(); index++) {
							DeviceListEntry entry = deviceList.get(index);
							String mydlinkID = entry.getMydlinkId();
							if (_mydlinkID != null
									&& mydlinkID != null
									&& _mydlinkID
									.equalsIgnoreCase(mydlinkID)) {
								return entry.getMac();
							}
						}
					}

		} catch (Exception e) {
			Logger.error("LiteUtils", "getMacByMydlinkId", "getMacByMydlinkId exception, msg=");
			Logger.error("LiteUtils", "getMacByMydlinkId", e.getMessage());
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Matches by MAC ignoring colons and case, so "A1:B2" finds an entry stored as "a1b2". A null
	 * _mac, or an entry with a null MAC, throws in replaceAll and ends the search with an empty
	 * string.
	 */
	public static String getMydlinkIdByMac(DataManager dataManager, String _mac) {
		try {
			List<DeviceListEntry> deviceList = (List<DeviceListEntry>) dataManager
					.getData("id_getDeviceList");
					_mac = _mac.replaceAll(":", "");
					if (deviceList != null && deviceList.size() > 0) {
						for (int index = 0; index < deviceList.size(); index++) {
							DeviceListEntry entry = deviceList.get(index);
							String mac = entry.getMac();
							mac = mac.replaceAll(":", "");
							if (_mac != null && mac != null
									&& _mac.equalsIgnoreCase(mac)) {
								return entry.getMydlinkId();
							}
						}
					}

		} catch (Exception e) {
			Logger.error("LiteUtils", "getMydlinkIdByMac", "getMydlinkIdByMac exception, msg=");
			Logger.error("LiteUtils", "getMydlinkIdByMac", e.getMessage());
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Compares dev's MAC with each list entry's MAC, ignoring colons and case. Every matching
	 * entry renames dev to its mydlink id, whether or not that entry is signed in. The first
	 * matching entry that is signed in enables dev and returns true. No signed-in match, or an
	 * exception, disables dev and returns false, so dev must not be null.
	 */
	public static boolean isDcpDeviceSignedInAccount(DataManager dataManager,
			DcpDevice dev) {
		try {
			List<DeviceListEntry> deviceList = (List<DeviceListEntry>) dataManager
					.getData("id_getDeviceList");
					String mac = dev.getMac();
					mac = mac.replaceAll(":", "");

					if (deviceList != null && deviceList.size() > 0) {
						for (int index = 0; index < deviceList.size(); index++) {
							DeviceListEntry entry = deviceList.get(index);
							String deviceMac = entry.getMac();
							deviceMac = deviceMac.replaceAll(":", "");
							
							if (mac != null && deviceMac != null) {
								if (mac.equalsIgnoreCase(deviceMac))
	                                				dev.setDeviceName(entry.getMydlinkId());
							}

							if (mac != null && deviceMac != null
									&& mac.equalsIgnoreCase(deviceMac) 
									&& entry.isSignedIn()) {

								dev.setEnabled(true);
								return true;
							}
						}
					}

		} catch (Exception e) {
			Logger.error("LiteUtils", "isDcpDeviceSignedInAccount", "isDcpDeviceSignedInAccount exception, msg=");
			Logger.error("LiteUtils", "isDcpDeviceSignedInAccount", e.getMessage());
			e.printStackTrace();
		}
		dev.setEnabled(false);
		return false;
	}

	public static boolean getPendingRefresh() {
		return pendingRefresh;
	}
	public static void setPendingRefresh(boolean pendingRefresh) {
		LiteUtils.pendingRefresh = pendingRefresh;
	}

	public static boolean getPendingSync() {
		return pendingSync;
	}
	public static void setPendingSync(boolean pendingSync) {
		LiteUtils.pendingSync = pendingSync;
	}

	public static boolean getOnline() {
		return online;
	}
	public static void setOnline(boolean online) {
		LiteUtils.online = online;
	}

	/**
	 * Only large or extra-large screens can match. On those, colons are stripped from _mac and it
	 * is compared case-insensitively with FeatureFlags.getLocalMac(). Other screens always return
	 * false, and a null _mac throws on large screens.
	 */
	public static boolean matchesLocalMac(Context context, String _mac) {
		boolean result = false;
		if (isLargeScreen(context)) {
			String localMac = FeatureFlags.getLocalMac();
			_mac = _mac.replace(":", "");
			if (_mac.equalsIgnoreCase(localMac)) {
				result = true;
			}
		}
		return result;
	}
	
	public static String getPictureFolder(boolean isLocal){
		// The path is built under the external storage root, and nothing here creates the folder.
		String result = Environment.getExternalStorageDirectory().getPath();
		if (isLocal){
			result = result + "/Pictures/mydlink";
		}else{
			result = result + "/Pictures/mydlink";
		}
		return result;
	}

	public static String getLogDirectory(Context context){
		String ret="";
		if (context!=null){
			// Returns the app-private files directory plus "/Log/", trailing slash included. A
			// null context gives an empty string, and the directory is not created here.
			ret=context.getFilesDir().getPath()+"/Log/";
		}
		return ret;
	}

	/**
	 * Splits each line on commas and stores the second column as key and the first as value, so
	 * "a,b" maps b to a. A later line with the same key replaces the earlier value. A line with
	 * fewer than two columns throws ArrayIndexOutOfBoundsException, which is not caught here, but
	 * finally still closes the stream. A null stream yields an empty map.
	 */
	public static HashMap<String, String> readCsvToMap(InputStream is) {
		HashMap<String, String> mapSupportDevice = new HashMap<String, String>();
		if (is != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = "";
			try {
				while ((line = br.readLine()) != null) {
					String[] tokens = line.split(",");
					mapSupportDevice.put(tokens[1], tokens[0]);
					Logger.debug("LiteUtils", "getDataFromCSVFile", "Key= " + tokens[0] + " Value= " + tokens[1]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mapSupportDevice;
	}
}
