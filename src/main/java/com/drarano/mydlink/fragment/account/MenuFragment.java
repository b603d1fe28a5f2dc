/*
 * Builds an account menu screen whose eleven LinearLayout rows all use this fragment as their
 * click listener. Row visibility comes from login state, a stored Play-services flag, an
 * OS-version blacklist read from LiteConfig, and per-row boolean resources. In onClick, large
 * screens only report a string key to the listener through notifyListener, while other screens
 * push the target fragment directly. The cloud recording row first builds a CloudNvrData from
 * values read with getData and stores it with setData. The left bar button goes back to the local
 * or remote device list, chosen by the "MenuEntry" argument that is read when the action bar is
 * built.
 */
package com.drarano.mydlink.fragment.account;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.fragment.LocalDeviceFragment;
import com.drarano.mydlink.fragment.RemoteDeviceFragment;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment implements View.OnClickListener
{
	private View rootView;
	private LinearLayout myAppsItem;
	private LinearLayout localRecordingItem;
	private LinearLayout cloudRecordingItem;
	private LinearLayout pushNotificationItem;
	private LinearLayout settingsItem;
	private LinearLayout newsItem;
	private LinearLayout newFeaturesItem;
	private LinearLayout howToUseItem;
	private LinearLayout faqItem;
	private LinearLayout myProfileItem;
	private LinearLayout aboutItem;
	private Bundle webBundle;
	private Fragment webFragment;
	/**
	 * Log tag passed to every Logger.debug call in this class.
	 */
	private final String tag6 = "MenuList";
	/**
	 * Set from the "MenuEntry" argument in buildActionBar. Until then it stays "", which sends
	 * onLeftBarClick down the remote branch.
	 */
	private String menuEntry = "";
	private final String tabLocal = "TabLocal";
	private final String tabRemote = "TabRemote";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView must be assigned before initViews, because initViews looks up every menu row
		// inside it.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		initViews();
		return rootView;
	}

	/**
	 * The title starts as the mydlink_lite string and becomes "mydlink+" when
	 * getData("id_IsPlusApp") holds Boolean true. It then becomes baby_appname when the package
	 * name equals "com.drarano.mydlinkbaby" ignoring case, so the baby name wins over "mydlink+".
	 * A right image of 0 means no right image is set.
	 */
	private BarConfig buildActionBar() {
		menuEntry = getArguments().getString("MenuEntry");

		String strMydlinkTitle = getResources().getString(R.string.mydlink_lite);
		Object objCamCtrl = getData("id_IsPlusApp");
		if (objCamCtrl != null && objCamCtrl instanceof Boolean
				&& (Boolean) objCamCtrl) {
			strMydlinkTitle = "mydlink+";
		}

		String actionbarTitle = strMydlinkTitle;
		String packageName = this.getActivity().getPackageName();
		if (packageName.equalsIgnoreCase("com.drarano.mydlinkbaby"))
			actionbarTitle = getString(R.string.baby_appname);

		BarConfig actionBarConfig = new BarConfig();
		actionBarConfig.title = actionbarTitle;
		actionBarConfig.titleColor = getResources().getColor(
				R.color.actionbar_text_color);
		actionBarConfig.backgroundColor = getResources().getColor(
				R.color.actionbar_background_color);
		actionBarConfig.leftImageRes = R.drawable.devicelist_app_menu_button_focus;
		actionBarConfig.rightImageRes = 0;
		return actionBarConfig;
	}

	/**
	 * Listeners are attached before any visibility change. The resource flags come last, so a
	 * false flag hides its row whatever the login branch decided. None of those checks makes a row
	 * visible again.
	 */
	void initViews() {

		myAppsItem = (LinearLayout) rootView.findViewById(R.id.menu_myapp_id);
		localRecordingItem = (LinearLayout) rootView
				.findViewById(R.id.menu_local_recording);
		cloudRecordingItem = (LinearLayout) rootView
				.findViewById(R.id.menu_cloud_recording);
		pushNotificationItem = (LinearLayout) rootView
				.findViewById(R.id.push_notification_layout);
		settingsItem = (LinearLayout) rootView
				.findViewById(R.id.menu_settings_id);
		newsItem = (LinearLayout) rootView.findViewById(R.id.menu_news_id);
		newFeaturesItem = (LinearLayout) rootView
				.findViewById(R.id.menu_new_features_id);
		howToUseItem = (LinearLayout) rootView
				.findViewById(R.id.menu_howtouse_id);
		faqItem = (LinearLayout) rootView.findViewById(R.id.menu_faq_id);
		myProfileItem = (LinearLayout) rootView
				.findViewById(R.id.menu_myprofile_id);
		aboutItem = (LinearLayout) rootView.findViewById(R.id.menu_about_id);

		myAppsItem.setOnClickListener(this);
		localRecordingItem.setOnClickListener(this);
		cloudRecordingItem.setOnClickListener(this);
		pushNotificationItem.setOnClickListener(this);
		settingsItem.setOnClickListener(this);
		newsItem.setOnClickListener(this);
		newFeaturesItem.setOnClickListener(this);
		howToUseItem.setOnClickListener(this);
		faqItem.setOnClickListener(this);
		myProfileItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);

		// the local recorder is hidden when the account's OS version is on the blacklist
		boolean isAllowShowRecorder = true;
		// When the LiteConfig value is an ArrayList, each entry is compared case-insensitively
		// with the account OS version. For example, list ["1.0","2.0"] and version "2.0" give
		// false. Any exception, such as a failed cast, is printed and leaves isAllowShowRecorder
		// true.
		try {
			Object host = LiteConfig
					.getValue("Config.RecorderBlacklist.2Router");
			Object swap = getData("id_openapi_ctrl");
			if (swap != null && host != null) {
				String checkVersion = ((OpenApiHelper) swap)
						.getAccountInfo().getOsVersion();
				if (ArrayList.class.isInstance(host)) {
					for (String ignoreVersion : (ArrayList<String>) host) {
						if (checkVersion.equalsIgnoreCase(ignoreVersion)) {
							isAllowShowRecorder = false;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without Play services the push row is hidden here. The two branches below only touch
		// that row when the flag is true, so it stays hidden.
		if (isPlayServiceSupported() == false) {
			pushNotificationItem.setVisibility(View.GONE);
		}

		// When logged out, cloud recording, settings, new features, how-to-use, FAQ and about keep
		// whatever visibility the layout gave them.
		if (!FeatureFlags.isLoggedIn()) {
			Logger.debug(tag6, "initViews", "isRemoteSigned=false");
			myAppsItem.setVisibility(View.GONE);
			localRecordingItem.setVisibility(View.GONE);
			if (isPlayServiceSupported() == true) {
				pushNotificationItem.setVisibility(View.GONE);
			}
			newsItem.setVisibility(View.GONE);
			myProfileItem.setVisibility(View.GONE);
		} else {
			Logger.debug(tag6, "initViews", "isRemoteSigned=true");
			myAppsItem.setVisibility(View.VISIBLE);
			localRecordingItem.setVisibility(View.VISIBLE);
			// The blacklist result overrides the VISIBLE set just above. A blacklisted OS version
			// hides local recording even for a signed-in account.
			if (isAllowShowRecorder)
				localRecordingItem.setVisibility(View.VISIBLE);
			else
				localRecordingItem.setVisibility(View.GONE);
			cloudRecordingItem.setVisibility(View.VISIBLE);
			if (isPlayServiceSupported() == true) {
				pushNotificationItem.setVisibility(View.VISIBLE);
			}
			newsItem.setVisibility(View.VISIBLE);
			myProfileItem.setVisibility(View.VISIBLE);
		}

		if (getResources().getBoolean(R.bool.menu_app_enabled) == false) {
			myAppsItem.setVisibility(View.GONE);
		}
		// The baby package always hides My Apps, even when menu_app_enabled is true.
		String mPackageName = this.getActivity().getPackageName();
		if (mPackageName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0)
			myAppsItem.setVisibility(View.GONE);
		if (getResources().getBoolean(
				R.bool.menu_cloud_recording_enabled) == false) {
			cloudRecordingItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(
				R.bool.menu_local_recording_enabled) == false) {
			localRecordingItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.menu_notification_enabled) == false) {
			pushNotificationItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.menu_settings_enabled) == false) {
			settingsItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.menu_new_feacture_enabled) == false) {
			newFeaturesItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.menu_news_enabled) == false) {
			newsItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.menu_howtouse_enabled) == false) {
			howToUseItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.menu_faq_enabled) == false) {
			faqItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.menu_myprofile_enabled) == false) {
			myProfileItem.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.menu_about_enabled) == false) {
			aboutItem.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads "isGooglePlayServiceSupported" from the private "dlink_lite20" preferences and returns
	 * false when the key is absent. initViews calls this up to three times, and each call reads
	 * the preferences again.
	 */
	private boolean isPlayServiceSupported() {
		SharedPreferences shareds = getActivity().getSharedPreferences(
				"dlink_lite20", getActivity().MODE_PRIVATE);
		return shareds.getBoolean(
				"isGooglePlayServiceSupported", false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.menu_list;
	}

	@Override
	protected BarConfig createBarConfig() {
		return buildActionBar();
	}

	/**
	 * The local branch is taken only when menuEntry equals "TabLocal" exactly. On large screens
	 * the matching device list is pushed with slide animations and its key is reported. On smaller
	 * screens this menu is simply popped.
	 */
	@Override
	protected void onLeftBarClick() {
		Logger.debug(tag6, "onActionBarLeftButtonClick", "MenuEntry="
				+ menuEntry);
		if (menuEntry.equals(tabLocal)) {
			if (LiteUtils.isLargeScreen(getActivity())) {
				pushFragmentAnimated(new LocalDeviceFragment(),
						"FgmtLocalDevice",
						R.anim.slide_right_in, R.anim.slide_right_out,
						R.anim.slide_left_in, R.anim.slide_left_out);
				if (listener != null) {
					listener.onFragmentData(this, "key_toLocalDevice");
				}
			} else {
				popFragment();
			}
		} else {
			if (LiteUtils.isLargeScreen(getActivity())) {
				pushFragmentAnimated(new RemoteDeviceFragment(),
						"FgmtRemoteDevice",
						R.anim.slide_right_in, R.anim.slide_right_out,
						R.anim.slide_left_in, R.anim.slide_left_out);
				if (listener != null) {
					listener.onFragmentData(this, "key_toRemoteDevice");
				}
			} else {
				popFragment();
			}
		}
	}

	@Override
	protected void onRightBarClick() {
	}

	/**
	 * Does nothing when no listener is attached or the key is null.
	 */
	void notifyListener(String strKey) {
		if (listener != null && strKey != null) {
			listener.onFragmentData(this, strKey);
		}
	}

	@Override
	public void onClick(View view) {
		// Runs for every click before routing, but trackMenuClick only sends events for four of
		// the rows.
		trackMenuClick(view.getId());

		switch (view.getId()) {
		case R.id.menu_cloud_recording:
			// Called before the screen-size check, so CloudNvrData is stored even on large screens
			// where only "key_toCloudNvr" is reported.
			openCloudRecording();
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toCloudNvr");
			} else {
				pushFragment(new NvrTabPage(), "FragmentGateway");
			}

			break;
		case R.id.menu_local_recording:
			openLocalRecording();
			break;
		case R.id.menu_myapp_id:
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toMyApps");
			} else {
				pushFragment(new MyAppsFragment(), "MyApps");
			}

			break;
		case R.id.push_notification_layout:
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toNotification");
			} else {
				pushFragment(new NotificationFragment(), "Notification");
			}

			break;
		case R.id.menu_myprofile_id:
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toMyprofile");
			} else {
				pushFragment(new MyProfileFragment(), "MyProfile");
			}

			break;
		case R.id.menu_news_id:
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toNews");
			} else {
				pushFragment(new NewsFragment(), "News");
			}

			break;
		case R.id.menu_howtouse_id:
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toHowtouse");
			} else {
				// The three web rows differ only in the "WebKey" value placed in the
				// WebPageFragment arguments.
				webBundle = new Bundle();
				webBundle.putString("WebKey", "WebHowToUse");
				webFragment = new WebPageFragment();
				webFragment.setArguments(webBundle);
				pushFragment(webFragment, "WebPage");
			}

			break;
		case R.id.menu_new_features_id:
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toFeatures");
			} else {
				webBundle = new Bundle();
				webBundle.putString("WebKey", "WebNewFeatures");
				webFragment = new WebPageFragment();
				webFragment.setArguments(webBundle);
				pushFragment(webFragment, "WebPage");
			}

			break;
		case R.id.menu_faq_id:
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toFAQ");
			} else {
				webBundle = new Bundle();
				webBundle.putString("WebKey", "WebFAQ");
				webFragment = new WebPageFragment();
				webFragment.setArguments(webBundle);
				pushFragment(webFragment, "WebPage");
			}

			break;
		case R.id.menu_about_id:
			// use_china_about is checked first, so it wins when both it and use_mobilcom_about are
			// true. With neither flag set, the default AboutFragment is used.
			if (getResources().getBoolean(R.bool.use_china_about)) {
				if (LiteUtils.isLargeScreen(getActivity())) {
					notifyListener("key_toAboutChina");
				} else {
					pushFragment(new ChinaAboutFragment(), "About");
				}
			} else if (getResources().getBoolean(R.bool.use_mobilcom_about)) {
				if (LiteUtils.isLargeScreen(getActivity())) {
					notifyListener("key_toAboutMobileCom");
				} else {
					pushFragment(new WebAboutFragment(), "About");
				}
			} else {
				if (LiteUtils.isLargeScreen(getActivity())) {
					notifyListener("key_toAbout");
				} else {
					pushFragment(new AboutFragment(), "About");
				}
			}

			break;
		case R.id.menu_settings_id:
			if (LiteUtils.isLargeScreen(getActivity())) {
				notifyListener("key_toSettings");
			} else {
				pushFragment(new SettingsFragment(), "Settings");
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	@Override
	protected void onOkClick() {
	}

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {
	}

	private void openLocalRecording() {
	}

	/**
	 * Missing device lists default to empty lists, and missing service info defaults to a new
	 * UserServiceInfo. That way the pairing loop and the field assignments never see null from
	 * getData.
	 */
	private void openCloudRecording() {

		CloudNvrData cNvrData = new CloudNvrData();
		Object oApi = getData("id_openapi_ctrl");
		if (oApi instanceof OpenApiHelper) {
			cNvrData.setOpenApi((OpenApiHelper) oApi);
		}

		Object oInfoList = getData("id_getDeviceInfo");
		List<DeviceInfo2> cInfoList = null;

		Object oListEntryList = getData("id_getDeviceList");
		List<DeviceListEntry> cListEntryList = null;

		Object oServiceInfo = getData("id_userServiceInfo");
		UserServiceInfo cServiceInfo = null;

		if (oInfoList != null) {
			cInfoList = (ArrayList<DeviceInfo2>) oInfoList;
		} else {
			cInfoList = (List<DeviceInfo2>) new ArrayList();
		}

		if (oListEntryList != null) {
			cListEntryList = (ArrayList<DeviceListEntry>) oListEntryList;
		} else {
			cListEntryList = (List<DeviceListEntry>) new ArrayList();
		}

		if (oServiceInfo != null) {
			cServiceInfo = (UserServiceInfo) oServiceInfo;
		} else {
			cServiceInfo = new UserServiceInfo();
		}

		// pair each cloud device info with the device list entry of the same id
		List<CloudNvrData.CameraEntry> cEntryList = new ArrayList<CloudNvrData.CameraEntry>();
		// Each DeviceInfo2 is compared with every DeviceListEntry, and each pair with equal device
		// ids adds one entry. For example, info ids A,B and entry ids B,C yield one camera, for B.
		// Duplicate ids in either list add one entry per matching pair.
		for (DeviceInfo2 eCloud : cInfoList) {
			for (DeviceListEntry eRemote : cListEntryList) {
				if (eCloud.getDeviceId().equals(eRemote.getDeviceId())) {
					CloudNvrData.CameraEntry cEntry = new CloudNvrData.CameraEntry();
					cEntry.deviceInfo = eCloud;
					cEntry.device = eRemote.getDevice();
					cEntryList.add(cEntry);
				}
			}
		}

		cNvrData.cameras = cEntryList;
		cNvrData.serviceInfo = cServiceInfo;
		cNvrData.isTablet = LiteUtils.isLargeScreen(getActivity());

		Object oTunnelCtrl = getData("id_tunnel_ctrl");
		if (oTunnelCtrl != null) {
			cNvrData.setTunnel((CameraSettings) oTunnelCtrl);
		}

		Object oMessenger = getData("id_gemessenger");
		if (oMessenger != null) {
			cNvrData.setMessenger((Messenger) oMessenger);
		}

		// Unlike cameras, which are built from defaulted lists, the raw device list and info list
		// are handed over only when getData returned non-null.
		Object oDeviceList = getData("id_getDeviceList");
		if (oDeviceList != null) {
			cNvrData.setDeviceList((List<DeviceListEntry>) oDeviceList);
		}

		Object oDeviceInfo = getData("id_getDeviceInfo");
		if (oDeviceInfo != null) {
			cNvrData.setDeviceInfoList((List<DeviceInfo2>) oDeviceInfo);
		}

		// Publishes the data under "CloudNVRDataDef" and the page index 1002 under
		// NvrTabPage.PAGE_INDEX_KEY for the screen opened next.
		setData("CloudNVRDataDef", cNvrData);
		setData(NvrTabPage.PAGE_INDEX_KEY, Integer.valueOf(1002));

	}

	public void refreshView() {
	}

	/**
	 * Only the news, FAQ, how-to-use and new-features ids send an event, each with value 1. Any
	 * other id sends nothing.
	 */
	void trackMenuClick(int id) {
		if (id == R.id.menu_news_id) {
			AnalyticsTracker.getInstance(getActivity()).sendEvent("News", "Enter_News", "Enter_News",
					(long) 1);
		} else if (id == R.id.menu_faq_id) {
			AnalyticsTracker.getInstance(getActivity()).sendEvent(
					"FAQ", "Enter_FAQ", "Enter_FAQ", (long) 1);
		} else if (id == R.id.menu_howtouse_id) {
			AnalyticsTracker.getInstance(getActivity())
					.sendEvent("How_To_Use", "Enter_How_To_Use",
							"Enter_How_To_Use", (long) 1);
		} else if (id == R.id.menu_new_features_id) {
			AnalyticsTracker.getInstance(getActivity())
					.sendEvent("New_Features",
							"Enter_New_Features", "Enter_New_Features", (long) 1);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
