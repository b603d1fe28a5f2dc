/*
 * Static helpers for cloud recording. They read numeric service and device codes, reduce a device
 * list to cloud-enabled entries, pick an intro page URL per currency, map plan name strings to
 * numeric plan types, and keep a new-clip flag in shared preferences. The only state they share is
 * the cloud_recording preferences file, which setClipHasNew writes and hasClipNew reads.
 * buildRecordingItems reaches containsCode through hasCloudFlag.
 */
package com.drarano.mydlink.cnvr.snapshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.cnvr.device.model.DeviceWithInfo;
import com.drarano.mydlink.cnvr.events.TunnelController;
import com.drarano.mydlink.config.BaseConfig;

import java.util.ArrayList;
import java.util.List;

public class CloudRecordingUtils {
	
	/**
	 * Returns true if any entry equals code. A null or empty list gives false. The loop does not
	 * stop early, so every entry is checked.
	 */
	public static boolean containsCode(int code, List<Integer> codes) {
		
		boolean ret = false;
		
		if (codes != null && codes.size() > 0) {
			
			for (final int dev : codes) {
				
				ret = (dev == code ? true : ret);
			}
		}
		
		return ret;
	}
	
	/**
	 * Maps vendor codes to a CameraVendor and returns UNKNOWN when no code matches. When several
	 * codes match, the last one in the list wins, so [303, 302] gives NIPCA.
	 */
	public static CameraVendor modelFromCodes(List<Integer> codes) {
		
		CameraVendor model = CameraVendor.UNKNOWN;
		
		if (codes != null && codes.size() > 0) {
		
			for (final int dev : codes) {
				
				if (dev == 302) {
					model = CameraVendor.NIPCA;
				}
				else if (dev == 303) {
					model = CameraVendor.ALPHA;
				}
				else if (dev == 304) {
					model = CameraVendor.APPRO;
				}
				else if (dev == 305) {
					model = CameraVendor.DCS940L;
				}
			}
		}
		
		return model;
	}
	
	/**
	 * config must be non-null. The result is true only when the tunnel is not in RELAY mode and
	 * bit value 2 of connectionId is set, so connectionId 3 passes and connectionId 5 fails.
	 */
	public static boolean isCloudCapable(TunnelController.TunnelConfig config) {
		
		return (config.mode != TunnelWorker.TunnelState.RELAY) && (config.connectionId & 0x0002) != 0; 
	}
	
	/**
	 * Pairs each DeviceInfo2 with the first DeviceListEntry whose id matches it, ignoring case.
	 * Each pair gets a BaseConfig filled from both. Only pairs whose service codes contain 6 are
	 * kept, in the order of infos. Both lists must be non-null, and an info with no matching
	 * device is dropped.
	 */
	public static List<DeviceWithInfo> buildRecordingItems(List<DeviceListEntry> devs, List<DeviceInfo2> infos) {
		
		List<DeviceWithInfo> devices = new ArrayList<DeviceWithInfo>();
		
		if (devs.size() > 0 && infos.size() > 0) {
			
			for (final DeviceInfo2 info : infos) {
				
				String deviceId = info.getDeviceId();
				
				for (final DeviceListEntry dev : devs) {
					
					// deviceId must be non-null here, or equalsIgnoreCase throws.
					if (deviceId.equalsIgnoreCase(dev.getDeviceId())) {
						
						DeviceWithInfo item = new DeviceWithInfo();
						item.device = dev;
						item.info = info;
						item.config = new BaseConfig();
						item.config.setDeviceType(dev.getDeviceType());
						// The device id and the device number must both parse as integers, or
						// Integer.valueOf throws NumberFormatException and the whole build fails.
						item.config.setMydlinkNo(Integer.valueOf(info.getDeviceId()));
						item.config.setCameraName(info.getDeviceName());
						item.config.setMydlinkNo(Integer.valueOf(info.getDeviceNumber()));
						item.config.setModelName(info.getModelName());
						item.config.setFirmwareVersion(info.getFirmwareVersion());
						item.config.setLocalIp(info.getLocalAddress());
						item.config.setMacAddress(info.getMacAddress());
				
						if (hasCloudFlag(info.getServiceCodes())) {
							
							devices.add(item);
						}
						// Stops at the first matching device, so a duplicate id in devs never
						// produces a second item for the same info.
						break;
					}
				}
			}
		}
		
		return devices;
	}
	
	private static boolean hasCloudFlag(List<Integer> codes) {
		
		boolean ret = containsCode(6, codes);
		return ret;
	}
	
	/**
	 * Chooses the intro page for a currency. The currency is matched case-insensitively, so "usd"
	 * takes the USD branch. A non-empty server URL for that currency wins over the built-in
	 * default, and any other currency gets the USD default. currency must be non-null.
	 */
	public static String getIntroUrl(final CloudNvrData.IntroPageUrls udpUrls, String currency) {
		
		CloudNvrData.IntroPageUrls urls = udpUrls;
		// A null set of URLs is replaced by a fresh IntroPageUrls so the field reads below cannot
		// throw.
		if (urls == null) {
			urls = new CloudNvrData.IntroPageUrls();
		}
		
		String url = "https://d3w50y3vm0ysj5.cloudfront.net/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_usd.html";
		
		if (currency.toUpperCase().equals("USD")) {
			
			url = ((urls.usdUrl == null || urls.usdUrl.isEmpty()) ? "https://d3w50y3vm0ysj5.cloudfront.net/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_usd.html" : urls.usdUrl );
		}
		else if (currency.toUpperCase().equals("EUR")) {
			url = ((urls.eurUrl == null || urls.eurUrl.isEmpty()) ? "https://d3w50y3vm0ysj5.cloudfront.net/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_eur.html" : urls.eurUrl);
		}
		else if (currency.toUpperCase().equals("CAD")) {
			url = ((urls.cadUrl == null || urls.cadUrl.isEmpty()) ? "https://d3w50y3vm0ysj5.cloudfront.net/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_cad.html" : urls.cadUrl);
		}
		else if (currency.toUpperCase().equals("GBP")) {
			url =  ((urls.gbpUrl == null || urls.gbpUrl.isEmpty()) ? "https://d3w50y3vm0ysj5.cloudfront.net/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_gbp.html" : urls.gbpUrl);
		}
		
		return url;
	}
	
	/**
	 * Converts a plan name, ignoring case, into a number. Event plans map to 10 to 13 and
	 * continuous plans to 20 to 23. Monthly 7 days gives x0, monthly 30 days x1, yearly 7 days x2
	 * and yearly 30 days x3, so "CNVR_Continuous_30_Days_Yearly" becomes 23.
	 */
	public static int getPlanType(String strType) {
		
		int planType = 0;
		
		if (strType == null || strType.isEmpty()) return planType;
		
		if (strType.toLowerCase().equals("cnvr_event_7_days_monthly")) {
			planType = 10;
		}
		else if (strType.toLowerCase().equals("cnvr_event_30_days_monthly")) {
			planType = 11;
		}
		else if (strType.toLowerCase().equals("cnvr_continuous_7_days_monthly")) {
			planType = 20;
		}
		else if (strType.toLowerCase().equals("cnvr_continuous_30_days_monthly")) {
			planType = 21;
		}else if (strType.toLowerCase().equals("cnvr_event_7_days_yearly")) {
			planType = 12;
		}
		else if (strType.toLowerCase().equals("cnvr_event_30_days_yearly")) {
			planType = 13;
		}
		else if (strType.toLowerCase().equals("cnvr_continuous_7_days_yearly")) {
			planType = 22;
		}
		else if (strType.toLowerCase().equals("cnvr_continuous_30_days_yearly")) {
			planType = 23;
		}
		else if (strType.toLowerCase().equals("cnvr_free_trial")) {
		}
		
		// The free trial, unknown names, null and empty input all return 0.
		return planType;
	}
	
	public static void setClipHasNew(Context context, boolean hasNew) {
		
		// Mode 0 is Context.MODE_PRIVATE. commit writes the flag synchronously before returning.
		final SharedPreferences settings = context.getSharedPreferences("cloud_recording", 0);
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("clip_has_new", hasNew).commit();
		}
	}
	
	public static boolean hasClipNew(Context context) {
		
		boolean hasNew = false;
		
		final SharedPreferences settings = context.getSharedPreferences("cloud_recording", 0);
		if (settings != null) {
			
			// Reads the flag stored by setClipHasNew; it is false if never written.
			hasNew = settings.getBoolean("clip_has_new", false);
		}
		
		return hasNew;
	}
}
