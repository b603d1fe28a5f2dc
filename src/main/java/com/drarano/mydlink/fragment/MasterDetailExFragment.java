/*
 * Hosts a master and a detail pane and turns string keywords sent by child fragments into
 * navigation between them. onCreateView settles isRemoteMode from the arguments or from
 * FeatureFlags.getDeviceMode(), and createMasterFragment uses it to pick a RemoteDeviceFragment or
 * a LocalDeviceFragment. onFragmentData dispatches first on the sender's class and then on the
 * keyword, usually clearing the detail stack with popToMaster before showing a new detail
 * fragment. Camera and NVR targets are read from FeatureFlags at that moment. The last local and
 * remote device fragments that sent data are kept for getLocalFragment and getRemoteFragment.
 */
package com.drarano.mydlink.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.ui.MasterDetailFragment;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.fragment.account.AboutFragment;
import com.drarano.mydlink.fragment.account.WebAboutFragment;
import com.drarano.mydlink.fragment.account.ChinaAboutFragment;
import com.drarano.mydlink.fragment.account.MenuFragment;
import com.drarano.mydlink.fragment.account.MyAppsFragment;
import com.drarano.mydlink.fragment.account.MyProfileFragment;
import com.drarano.mydlink.fragment.account.NewsFragment;
import com.drarano.mydlink.fragment.account.NotificationFragment;
import com.drarano.mydlink.fragment.account.SettingsFragment;
import com.drarano.mydlink.fragment.account.WebPageFragment;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.nvr.cache.NvrConstants;
import com.drarano.mydlink.nvr.cache.ViewState;
import com.drarano.mydlink.login.LoginFragment;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.List;

public class MasterDetailExFragment extends MasterDetailFragment
{
	/**
	 * Log tag, also used for the error lines in onFragmentData.
	 */
	private final String tag = "FgmtMasterDetailEx"; 
	LocalDeviceFragment localDeviceFragment;
	RemoteDeviceFragment remoteDeviceFragment;
	/**
	 * Starts as remote; onCreateView overwrites it, and a failed remote device-list fetch switches
	 * it to local.
	 */
	boolean isRemoteMode = true;
	/**
	 * Holds the arguments of the latest WebPageFragment; each web branch replaces it with a fresh
	 * Bundle.
	 */
	private Bundle webArgs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Arguments win when present, using the id_IsRemoteMode flag with remote as default.
		// Without arguments, device mode 0 means local, while 1 or any other value means remote.
		Bundle argument = getArguments();
		if(argument != null){
			isRemoteMode = argument.getBoolean("id_IsRemoteMode", true);
		} else if(argument == null) {
			if(FeatureFlags.getDeviceMode() == 1) {
				isRemoteMode = true;
			} else if(FeatureFlags.getDeviceMode() == 0){
				isRemoteMode = false;
			} else {
				isRemoteMode = true;
			}
		}
		Logger.info(tag, "onCreateView", "isRemoteMode=" + isRemoteMode);
		// isRemoteMode is settled before delegating to the base class, so createMasterFragment
		// sees the chosen mode.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected View createMasterHeader()
	{
		return null;
	}

	@Override
	protected View createSlaveHeader()
	{
		return null;
	}

	@Override
	protected Fragment createDefaultFragment()
	{
		// Placeholder detail; its tag matches getDefaultTag and the tag the reset branches in
		// onFragmentData use for the same fragment.
		return new StartFragment(R.string.setting_default_prompt);
	}

	@Override
	protected String getDefaultTag()
	{
		return "FgmtStart";
	}

	@Override
	protected Fragment createMasterFragment()
	{
		// Reads isRemoteMode as it stands at the time of the call.
		return isRemoteMode ? new RemoteDeviceFragment() : new LocalDeviceFragment();
	}

	@Override
	protected List<String> getMasterTags()
	{
		// Builds a new list on each call; MenuList is the tag NoDeviceFragment uses when it pushes
		// the menu.
		List<String> list = new ArrayList<String>();
		list.add("FgmtLocalDevice");
		list.add("FgmtRemoteDevice");
		list.add("MenuList");
		return list;
	}

	@Override
	protected List<String> getDetailTags()
	{
		// Among these are CamLiveview, CamFirmware, NvrLoginFgmt and FgmtJoinToMydlink, the tags
		// onFragmentData uses when it shows those fragments.
		List<String> list = new ArrayList<String>();
		list.add("CamMenu");
		
		list.add("CamSettings");
		list.add("CamSoundDetection");
		list.add("CamMotionDetection");
		list.add("CamTempDetection");
		list.add("CamSoundDetectLevel");
		list.add("CamMotionActiveArea");
        list.add("CamTemperature");
		list.add("CamTimezone");
		
		list.add("CamWiFiWarning");
		list.add("CamWiFiSetting");
        list.add("CamWifiManual");
        list.add("CamWifiReminding");
		
		list.add("CamMultiviewPager");
		list.add("CamFirmware");
		list.add("CamRemoveDevice");
		list.add("CamChangePassword");
		list.add("PlaybackMainpage");
		list.add("PlaybackMainpageLand");
		list.add("PlaybackTimeList");
		list.add("PlaybackClipList");
		list.add("PlaybackVideopage");
		list.add("PlaybackSetting");
		list.add("NvrLoginFgmt");
		list.add("NvrListFgmt");
		list.add("CamLiveview");

		list.add("RTStatusFgmt");
		list.add("RTWanFgmt");
		list.add("RTLanFgmt");

		list.add("RTListFgmt");

		list.add("RTEmailSettingFgmt");
		list.add("RTNotifySettingFgmt");
		
		list.add("RTStatusFgmtLand");
		list.add("RTSettingFgmtLand");
		
		list.add("ChangeEmail");
		list.add("ChangePassword");
		list.add("MyProfileInfo");
		list.add("SelectCountry");
		list.add("DeleteAccountDesc");
		list.add("FgmtJoinToMydlink");
		return list;
	}

	/**
	 * context must be a String keyword for the device and menu senders; a null or non-String value
	 * throws inside the try and is only logged. Keywords a sender has no branch for are ignored,
	 * and handling depends on the sender, so key_showCamFirmware works only from a
	 * RemoteDeviceFragment.
	 */
	@Override
	public void onFragmentData(Fragment frgmt, Object context)
	{
		try
		{
			if (frgmt instanceof LocalDeviceFragment)
			{
				// Stored for getLocalFragment before the keyword is examined, so even an unhandled
				// keyword updates it.
				localDeviceFragment = (LocalDeviceFragment) frgmt;
				String keyWord = (String) context;
				if (keyWord.equals("key_dcpScanFinish"))
				{
					// When a local scan finishes, the no-device page is stacked on the detail pane
					// without clearing it first.
					showDetailWithBackStack(new NoDeviceFragment(), "FgmtNoDevice");
				}
				else if (keyWord.equals("key_gotoLogin"))
				{
					// Login is pushed over the whole host with slide animations instead of going
					// into the detail pane.
					pushFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand", R.anim.slide_up_in, R.anim.slide_up_out, R.anim.slide_down_in, R.anim.slide_down_out);
				}
				else if (keyWord.equals("key_changeToMenuList"))
				{
					// key_changeToMenuList and key_toLandStart both clear the detail stack and
					// show the start prompt with showDetail.
					popToMaster();
					StartFragment fragment = new StartFragment(R.string.setting_default_prompt);
					showDetail(fragment, false, "FgmtStart");
				}
				else if (keyWord.equals("key_toLandStart"))
				{
					popToMaster();
					StartFragment fragment = new StartFragment(R.string.setting_default_prompt);
					showDetail(fragment, false, "FgmtStart");
				}
				else if (keyWord.equals("key_showCamView"))
				{
					// The camera comes from FeatureFlags, not from the sender, and a null one
					// makes this keyword do nothing. The live view is registered as the current
					// fragment before the stack is cleared and the view is shown.
					AppState camera = FeatureFlags.getAppState();
					if (camera != null)
					{
						CamLiveviewFragment fragment = new CamLiveviewFragment(camera);
						FeatureFlags.setCurrentFragment(fragment);
						this.popToMaster();
						showDetailWithBackStack(fragment, "CamLiveview");
					}
				}
				else if (keyWord.equals("key_toJoinAccount"))
				{
					popToMaster();
					JoinToMydlinkFragment fragment = new JoinToMydlinkFragment();
					showDetailWithBackStack(fragment, "FgmtJoinToMydlink");
				}
				else if (keyWord.equals("key_clearDetailBackStack")){
					popToMaster();
				}
			}
			else if (frgmt instanceof RemoteDeviceFragment)
			{
				remoteDeviceFragment = (RemoteDeviceFragment) frgmt;
				String keyWord = (String) context;
				if (keyWord.equals("key_getDeviceListFail"))
				{
					pushFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand", R.anim.slide_up_in, R.anim.slide_up_out, R.anim.slide_down_in, R.anim.slide_down_out);
					// Switching to local here changes only what later reads of isRemoteMode see,
					// such as createMasterFragment.
					isRemoteMode = false;
				}
				else if (keyWord.equals("key_showCamView"))
				{
					AppState camera = FeatureFlags.getAppState();
					if (camera != null)
					{
						CamLiveviewFragment fragment = new CamLiveviewFragment(camera);
						FeatureFlags.setCurrentFragment(fragment);
						this.popToMaster();
						showDetailWithBackStack(fragment, "CamLiveview");
					}
				}
				else if (keyWord.equals("key_showCamFirmware"))
				{
					AppState camera = FeatureFlags.getAppState();
					if (camera != null)
					{
						CamFirmwareFragment fragment = new CamFirmwareFragment(camera);
						this.popToMaster();
						showDetailWithBackStack(fragment, "CamFirmware");
					}
				}
				else if (keyWord.equals("key_changeToMenuList"))
				{
					popToMaster();
					StartFragment fragment = new StartFragment(R.string.setting_default_prompt);
					showDetail(fragment, false, "FgmtStart");
				}
				else if(keyWord.equals("key_toLandStart")){
					popToMaster();
					StartFragment fragment = new StartFragment(R.string.setting_default_prompt);
					showDetail(fragment, false, "FgmtStart");
				}
				else if (keyWord.equals("key_showNVRView"))
				{
					ViewState nvr = FeatureFlags.getNvrState();
					if (nvr != null)
					{
						// The NVR state is stored under NvrConstants.INFO_DATA_KEY before the
						// login fragment is created and shown; a null state makes this keyword do
						// nothing.
						setData(NvrConstants.INFO_DATA_KEY, nvr);
						LoginFragment fragment = new LoginFragment();
						popToMaster();
						showDetailWithBackStack(fragment, "NvrLoginFgmt");
					}
				}
				else if (keyWord.equals("key_clearDetailBackStack")){
					popToMaster();
				}
				else if(keyWord.equals("key_toCommingSoon")){
					popToMaster();
					webArgs = new Bundle();
					webArgs.putString("WebKey", "WebCommingSoon");
					Fragment frgmtWeb = new WebPageFragment();
					frgmtWeb.setArguments(webArgs);
					showDetailWithBackStack(frgmtWeb, "WebPage");
				}
			}
			else if (frgmt instanceof MenuFragment)
			{
				String keyWord = (String) context;
				if (keyWord.equals("key_toLocalDevice") || keyWord.equals("key_toRemoteDevice"))
				{
					popToMaster();
					StartFragment fragment = new StartFragment(R.string.setting_default_prompt);
					showDetail(fragment, false, "FgmtStart");
				}
				else if(keyWord.equals("key_toCloudNvr")){
					// Cloud NVR opens as a page pushed over the host and leaves the detail stack
					// as it is.
					pushFragment(new NvrTabPage(), "FragmentGateway");
				}
				else if(keyWord.equals("key_toMyApps"))
				{
					popToMaster();
					MyAppsFragment fragment = new MyAppsFragment();
					showDetailWithBackStack(fragment, "MyApps");
				}
				else if(keyWord.equals("key_toNotification")){
					popToMaster();
					NotificationFragment fragment = new NotificationFragment();
					showDetailWithBackStack(fragment, "Notification");
				}
				else if(keyWord.equals("key_toSettings")){
					popToMaster();
					SettingsFragment fragment = new SettingsFragment();
					showDetailWithBackStack(fragment, "Settings");
				}
				else if(keyWord.equals("key_toNews")){
					popToMaster();
					NewsFragment fragment = new NewsFragment();
					showDetailWithBackStack(fragment, "News");
				}
				else if(keyWord.equals("key_toMyprofile"))	{
					popToMaster();
					MyProfileFragment fragment = new MyProfileFragment();
					showDetailWithBackStack(fragment, "MyProfile");
				}
				else if(keyWord.equals("key_toAbout")){
					popToMaster();
					AboutFragment fragment = new AboutFragment();
					// The three about variants share the About tag; only the keyword decides which
					// class opens.
					showDetailWithBackStack(fragment, "About");
				}
				else if(keyWord.equals("key_toAboutChina")){
					popToMaster();
					ChinaAboutFragment fragment = new ChinaAboutFragment();
					showDetailWithBackStack(fragment, "About");
				}
				else if(keyWord.equals("key_toAboutMobileCom")){
					popToMaster();
					WebAboutFragment fragment = new WebAboutFragment();
					showDetailWithBackStack(fragment, "About");
				}
				else if(keyWord.equals("key_toFeatures")){
					popToMaster();
					// The web keywords all open a WebPageFragment and differ only in the WebKey
					// value passed in its arguments.
					webArgs = new Bundle();
					webArgs.putString("WebKey", "WebNewFeatures");
					Fragment frgmtWeb = new WebPageFragment();
					frgmtWeb.setArguments(webArgs);
					showDetailWithBackStack(frgmtWeb, "WebPage");
				}
				else if(keyWord.equals("key_toHowtouse")){
					popToMaster();
					webArgs = new Bundle();
					webArgs.putString("WebKey", "WebHowToUse");
					Fragment frgmtWeb = new WebPageFragment();
					frgmtWeb.setArguments(webArgs);
					showDetailWithBackStack(frgmtWeb, "WebPage");
				}
				else if(keyWord.equals("key_toFAQ")){
					popToMaster();
					webArgs = new Bundle();
					webArgs.putString("WebKey", "WebFAQ");
					Fragment frgmtWeb = new WebPageFragment();
					frgmtWeb.setArguments(webArgs);
					showDetailWithBackStack(frgmtWeb, "WebPage");
				}
				else if(keyWord.equals("key_toTermsOfUse")){
					popToMaster();
					webArgs = new Bundle();
					webArgs.putString("WebKey", "WebTermsOfUse");
					Fragment frgmtWeb = new WebPageFragment();
					frgmtWeb.setArguments(webArgs);
					showDetailWithBackStack(frgmtWeb, "WebPage");
				}
				else if(keyWord.equals("key_toPrivacyPolicy")){
					popToMaster();
					webArgs = new Bundle();
					webArgs.putString("WebKey", "WebPrivacyPolicy");
					Fragment frgmtWeb = new WebPageFragment();
					frgmtWeb.setArguments(webArgs);
					showDetailWithBackStack(frgmtWeb, "WebPage");
				}
			}
			else if(frgmt instanceof NewsFragment){
				// Any data from NewsFragment opens the news content page; context is not read and
				// the detail stack is not cleared first.
				webArgs = new Bundle();
				webArgs.putString("WebKey", "WebNewsContent");
				Fragment frgmtWeb = new WebPageFragment();
				frgmtWeb.setArguments(webArgs);
				showDetailWithBackStack(frgmtWeb, "WebPage");
			}
		}
		catch (Exception e)
		{
			// Both lines label the method onFragmentCallback; the second carries the exception
			// message, which may be null.
			Logger.error(tag, "onFragmentCallback", "onFragmentCallback exception, msg=");
			Logger.error(tag, "onFragmentCallback", e.getMessage());
		}
	}

	@Override
	public void onPop()
	{
		super.onPop();
	}
	
	/**
	 * Returns the last LocalDeviceFragment that sent data, or null if none has.
	 */
	public LocalDeviceFragment getLocalFragment(){
		return localDeviceFragment;
	}
	
	/**
	 * Returns the last RemoteDeviceFragment that sent data, or null if none has.
	 */
	public RemoteDeviceFragment getRemoteFragment(){
		return remoteDeviceFragment;
	}
}
