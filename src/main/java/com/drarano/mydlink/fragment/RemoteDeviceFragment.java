/*
 * Shows the account's remote devices in a list and routes a tap to live view, NVR login, router
 * status, a device menu, an external app or the add-device wizard. Data arrives through a chain of
 * asynchronous OpenApiHelper requests whose replies all land in onEvent. The device list (1007) is
 * filtered against the supported models and its details are fetched (1008). Push registration
 * (1015) and user service info (1204) follow, and only then does the progress dialog close. The
 * fetched lists and the in-progress firmware and Wi-Fi change entries are shared with other
 * screens through data manager keys, and buildAdapterItems rebuilds every row from them after each
 * change. A long click enters a drag-to-reorder edit mode whose new order is sent back with result
 * code 1017.
 */
package com.drarano.mydlink.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.base.app.PackageUtils;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.framework.http.ImageGetter;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.StreamInfo;
import com.drarano.framework.nusp.model.StreamSettings;
import com.drarano.framework.nusp.CameraInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceEntry;
import com.drarano.framework.cloud.openapi.model.UpgradeStatus;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.PushTokenRequest;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.ExtendedListFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.control.DragDropListener;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.control.MyScrollList;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.mydlink.adapter.DeviceListAdapter;
import com.drarano.mydlink.adapter.ListItemData;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.account.MenuFragment;
import com.drarano.mydlink.fragment.account.MyAppsFragment;
import com.drarano.mydlink.fragment.account.WebPageFragment;
import com.drarano.mydlink.fragment.routerstatus.RouterStatusFragment;
import com.drarano.mydlink.fragment.routerstatus.RouterStatusLandFragment;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.RequestSigner;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.config.DeviceDetectResult;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.lite20.Defines.DeviceType;
import com.drarano.mydlink.lite20.Defines.LibType;
import com.drarano.mydlink.litewizard.QrcodeReminderFragment;
import com.drarano.mydlink.litewizard.SelectDeviceModelFragment;
import com.drarano.mydlink.litewizard.SetupLogger;
import com.drarano.mydlink.nvr.cache.NvrConstants;
import com.drarano.mydlink.nvr.cache.ViewState;
import com.drarano.mydlink.login.LoginFragment;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.List;

// device list
public class RemoteDeviceFragment extends ExtendedListFragment
		implements EventListener, TimeoutListener {

	private final String logTag = "FgmtRemoteDevice";

	SetupLogger setupWizard;

	private View rootView;

	/**
	 * Row objects currently shown by the adapter, each an ItemInfo carrying a DeviceItem extra;
	 * click positions, drag positions and the saved order all index into this list, so it must be
	 * replaced together with deviceAdapter.setItems.
	 */
	private ArrayList<Object> adapterItems = null;
	/**
	 * Device entries kept after filtering to supported, status-1 models; row x of the list is
	 * built from deviceList.get(x), and the same list is stored under "id_getDeviceList".
	 */
	private ArrayList<DeviceListEntry> deviceList = null;
	/**
	 * Per-device details from the 1008 reply; openCameraMenu and openLiveviewOrNvr index it with
	 * the row position, so it must stay in the same order as deviceList.
	 */
	private ArrayList<DeviceInfo2> deviceInfoList;

	private DialogCallback progressDialog = null;
	private OpenApiHelper apiController;
	/**
	 * The one request whose reply is honored for result codes 1007, 1008, 1017 and 1006; replies
	 * whose task differs are dropped, so starting a new request makes any older one stale.
	 */
	private AsyncTask<?, ?, ?> pendingTask;
	private BarConfig actionBarConfig;

	private ArrayList<LiteConfig.DeviceInfo> modelList;
	private ArrayList<LiteConfig.ThirdPartyApp> appEntries;

	private boolean editMode = false;
	private MyScrollList deviceListView;
	private View headerView;
	/**
	 * Measured height of the reorder header, used to hide it with a negative top padding outside
	 * edit mode.
	 */
	private int headerHeight;

	/**
	 * Devices with a Wi-Fi change in progress, shared with the data manager under "id_chlat_devs"
	 * and reloaded from there on every rebuild.
	 */
	private List<StreamInfo> latDevices;
	/**
	 * Devices with a firmware upgrade in progress, shared under "id_upfw_devs"; in these entries
	 * bitRate holds the upgrade stage and frameRate the percent, with -2 meaning no known percent.
	 */
	private List<StreamSettings> firmwareUpgrades;

	private LatListener latListener;
	private FirmwareListener firmwareListener;
	boolean isPlusApp = false;
	private AlertHandler messageHandler;
	private List<String> orderList = new ArrayList<>();

	public RemoteDeviceFragment() {

		isPlusApp = false;
		progressDialog = null;

		messageHandler = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The "id_IsPlusApp" value must already be in the data manager, because it is cast and
		// unboxed straight to boolean.
		isPlusApp = (Boolean) this.getDataManager().getData("id_IsPlusApp");
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		initViews();

		if (getResources().getBoolean(R.bool.hide_tabhost)) {
			this.listener.onFragmentData(this, "key_hideTabHost");
		}
		return rootView;
	}

	/**
	 * Measures a view before it has a parent, so its natural height can be read. A positive layout
	 * height is measured exactly, and any other value is measured with no limit.
	 */
	private void measureView(View rowRes) {

		ViewGroup.LayoutParams p = rowRes.getLayoutParams();

		if (p == null) {

			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

		}

		int childWidthSpec = android.view.ViewGroup.getChildMeasureSpec(0,
				0 + 0, p.width);

		int lpHeight = p.height;

		int childHeightSpec;

		if (lpHeight > 0) {

			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);

		} else {

			childHeightSpec = View.MeasureSpec
					.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		}

		rowRes.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Shows the reorder header with true and hides it with false. Hiding uses twice the measured
	 * height as negative top padding, for example -96 px for a 48 px header, which slides it fully
	 * above the list.
	 */
	private void setHeaderPadding(boolean b) {

		if (b) {

			headerView.setPadding(0, 0, 0, 0);

		} else {

			headerView.setPadding(0, headerHeight * -1 * 2, 0, 0);

		}

	}

	/**
	 * Shows or hides the "no device" message in the header layout. The layout is emptied first, so
	 * repeated calls never stack copies of the message.
	 */
	private void updateEmptyView(boolean show) {
		ViewGroup layout = getHeaderLayout();
		layout.removeAllViews();

		if (!show) {

			layout.setVisibility(View.GONE);

		} else {
			// This reassigns headerView, the same field that setHeaderPadding later pads.
			headerView = this.getActivity().getLayoutInflater()
					.inflate(R.layout.item_no_device, null);

			TextView text = (TextView) headerView
					.findViewById(R.id.nodev_remotelist_text);
			text.setText(R.string.mydlink_single_ipcam_view_no_ipcam);

			layout.removeAllViews();
			layout.addView(headerView);

			if (show) {

				layout.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Adds the change-order hint as a non-selectable list header, starting hidden. Its height must
	 * be measured before the padding is set, because the hiding offset comes from it.
	 */
	void addOrderHeader() {
		headerView = this.getActivity().getLayoutInflater()
				.inflate(R.layout.item_change_order, null);

		TextView text = (TextView) headerView
				.findViewById(R.id.change_order_text);
		text.setText(R.string.my_devices_change_order_content);

		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, headerHeight * -1 * 2, 0, 0);
		headerView.invalidate();

		// The header takes a list position ahead of the device rows, which is part of the offset
		// handled in DragListener.onRangeChanged.
		deviceListView.addHeaderView(headerView, null, false);
	}

	/**
	 * Wires the list, the API controller, the listeners and the dialogs. It either shows rows
	 * cached in the data manager or starts a fresh device list fetch.
	 */
	private void initViews() {

		deviceListView = getListView();

		deviceListView.setDragDropListener(new DragListener());
		// getListView must run first, because addOrderHeader adds the header to deviceListView.
		addOrderHeader();
		modelList = LiteConfig.getDevices();

		// The API setup runs only when the data manager holds an OpenApiHelper; otherwise
		// apiController and setupWizard stay null.
		Object objApiCtrl = getData("id_openapi_ctrl");

		if (objApiCtrl instanceof OpenApiHelper) {
			apiController = (OpenApiHelper) objApiCtrl;

			DeviceInfo userData = DeviceFragmentUtils.loadUserData(
					this.getActivity(), getDataManager());

			if (userData != null) {
				apiController.setUserSession(userData);
			}

			// Registers this fragment so its onEvent receives request replies; onPause removes it
			// and onResume adds it back.
			apiController.addListener(this);

			// Setup logging failures are logged and swallowed, so the list still opens without a
			// logger.
			try {
				setupWizard = SetupLogger.getInstance(
						this.getActivity(),
						(OpenApiHelper) getData("id_openapi_ctrl"),
						LiteUtils.getLogDirectory(this.getActivity()));

				setupWizard.init(this.getActivity(),
						(OpenApiHelper) getData("id_openapi_ctrl"),
						LiteUtils.getLogDirectory(this.getActivity()));
			} catch (Exception e) {
				e.printStackTrace();

				Logger.error(logTag, "onCreateView",
						"new SetupLoggingMech Exception!!");

			}

		}

		// This fragment is passed in as the TimeoutListener, so a timeout of the loading dialog
		// calls onTimeout, which shows timeoutDialog.
		if (progressDialog == null) {

			progressDialog = ((DialogHost) this.getActivity()).createLoadingDialog(
					getString(R.string.refreshing), 120000, this);

		}

		deviceList = (ArrayList<DeviceListEntry>) getData("id_getDeviceList");
		deviceInfoList = (ArrayList<DeviceInfo2>) getData("id_getDeviceInfo");

		// With no cached list, a fetch starts and rows appear once the 1007 and 1008 replies
		// arrive. With a cached list, rows are built straight from it, using deviceAdapter from
		// createAdapter.
		if (deviceList == null) {
			showProgress();
			pendingTask = apiController.getDeviceList(Integer.valueOf(1007));
		} else if (deviceList.size() >= 0) {

			adapterItems = buildAdapterItems(deviceList);

			deviceAdapter.setItems(adapterItems);

		}

		// The handler is made once and bound to the thread running initViews, so alerts the
		// listener callbacks post are shown on that thread.
		if (this.messageHandler == null) {

			this.messageHandler = new AlertHandler();

		}

		if (this.firmwareListener == null) {

			this.firmwareListener = new FirmwareListener();

		}

		// The firmware and Wi-Fi change listeners are created once and registered here and again
		// in onResume, each time reusing the same instances.
		this.registerFwListener(this.firmwareListener);

		if (this.latListener == null) {

			this.latListener = new LatListener();

		}

		this.registerLatListener(this.latListener);

		// Dialog shown when adding a device without Wi-Fi; its done button clears the row focus
		// before closing.
		this.offlineDialog = ((DialogHost) this.getActivity()).createOneButtonDialog(
				getString(R.string.alert_button_ok),
				getString(R.string.wifi_disconnect_title),
				getString(R.string.wifi_disconnect_content),
				new CustomDialog.ViewEventListener() {
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long id) {
					}

					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
					}

					@Override
					public void onViewClick(View wdg) {

						if (wdg.getId() == R.id.buttonDone) {

							updateRemoteFocus("");
							offlineDialog.cancel();

						}

					}
				}, false);

		// Dialog shown from onTimeout; its done button clears the row focus the same way as the
		// offline dialog.
		this.timeoutDialog = ((DialogHost) this.getActivity()).createOneButtonDialog(
				getString(R.string.alert_button_ok),
				getString(R.string.TimeOut), getString(R.string.TimeOut),
				new CustomDialog.ViewEventListener() {
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long id) {
					}

					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
					}

					@Override
					public void onViewClick(View wdg) {

						if (wdg.getId() == R.id.buttonDone) {

							updateRemoteFocus("");
							timeoutDialog.cancel();

						}

					}
				}, false);

	}

	private DeviceListAdapter deviceAdapter;
	private CustomDialog offlineDialog;
	private CustomDialog timeoutDialog;

	/**
	 * Multi-select is enabled but selection is off, and every row event goes to
	 * DeviceClickListener.
	 */
	@Override
	protected ListAdapter createAdapter() {
		deviceAdapter = new DeviceListAdapter(this.getActivity(), null);
		deviceAdapter.setMultiSelect(Boolean.valueOf(true));
		deviceAdapter.setSelectable(false);
		deviceAdapter.setOnItemEventListener(new DeviceClickListener());
		return deviceAdapter;
	}

	/**
	 * Public entry point that shows progress and starts the 1007 request; onEvent then carries on
	 * through the rest of the chain.
	 */
	public void refreshDeviceList() {

		this.showProgress();

		pendingTask = apiController.getDeviceList(Integer.valueOf(1007));
	}

	/**
	 * The left button opens the menu and the right button refreshes. The extra multiview button
	 * appears only on phone-sized screens when "id_IsPlusApp" is true, and 0 hides it.
	 */
	@Override
	protected BarConfig createBarConfig() {
		BarConfig actionbar = new BarConfig();

		Resources rec = getResources();

		actionbar.titleColor = rec.getColor(R.color.actionbar_text_color);
		actionbar.backgroundColor = rec
				.getColor(R.color.actionbar_background_color);

		actionbar.title = rec.getString(R.string.remote_devices);
		actionbar.leftImageRes = R.drawable.devicelist_app_menu_button_normal;
		actionbar.rightImageRes = R.drawable.devicelist_refresh_button_normal;

		if (!LiteUtils.isLargeScreen(getActivity())) {

			Boolean b = (Boolean) this.getDataManager().getData("id_IsPlusApp");

			if (b) {

				actionbar.rightPlusImageRes = R.drawable.devicelist_multiview_button_normal;

			} else {

				actionbar.rightPlusImageRes = 0;

			}

		} else {

			actionbar.rightPlusImageRes = 0;

		}

		actionBarConfig = actionbar;
		return actionbar;
	}

	/**
	 * Swaps the refresh icon to its focused image while a request runs; on large screens the bar
	 * is left as it is.
	 */
	private void highlightRefresh() {

		if (!LiteUtils.isLargeScreen(getActivity())) {
			if (actionBarConfig != null) {

				actionBarConfig.rightImageRes = R.drawable.devicelist_refresh_button_focus;

				applyBarConfig(actionBarConfig);

			}
		}
	}

	private void unhighlightRefresh() {

		if (!LiteUtils.isLargeScreen(getActivity())) {
			if (actionBarConfig != null) {

				actionBarConfig.rightImageRes = R.drawable.devicelist_refresh_button_normal;

				applyBarConfig(actionBarConfig);

			}
		}
	}

	/**
	 * On large screens the menu slides in and the row focus is cleared; on phones the menu is
	 * simply pushed.
	 */
	@Override
	protected void onLeftBarClick() {
		Bundle data = new Bundle();
		data.putString("MenuEntry", "TabRemote");

		MenuFragment mf = new MenuFragment();

		mf.setArguments(data);

		if (LiteUtils.isLargeScreen(getActivity())) {

			updateRemoteFocus("");
			this.pushFragmentAnimated(mf, "MenuList", R.anim.slide_left_in,
					R.anim.slide_left_out, R.anim.slide_right_in,
					R.anim.slide_right_out);

			if (this.listener != null) {

				this.listener.onFragmentData(this, "key_changeToMenuList");

			}

		} else {

			this.pushFragment(mf, "MenuList");

		}

	}

	/**
	 * Refresh is ignored while reordering, so a reload cannot replace rows in the middle of a
	 * drag.
	 */
	@Override
	protected void onRightBarClick() {
		if (this.editMode)
			return;

		this.showProgress();

		this.pendingTask = this.apiController
				.getDeviceList(Integer.valueOf(1007));
	}

	/**
	 * Shown for unsupported or unknown device types: large screens hand off to the host, and
	 * phones open a web page fragment.
	 */
	private void openComingSoon() {

		if (LiteUtils.isLargeScreen(getActivity())) {

			if (this.listener != null) {

				this.listener.onFragmentData(this, "key_toCommingSoon");

			}

		} else {

			Bundle data = new Bundle();
			data.putString("WebKey", "WebCommingSoon");

			WebPageFragment mf = new WebPageFragment();

			mf.setArguments(data);

			this.pushFragment(mf, "WebPage");

		}
	}

	/**
	 * Launches the companion app whose appId matches appName, ignoring case, passing signed
	 * credentials as extras. If that app is not installed, the browser opens its intro page
	 * instead.
	 */
	private void launchApp(String appName, String idx) {

		if (LiteUtils.isLargeScreen(getActivity())) {

			appEntries = LiteConfig.getTabletApps();

		} else {

			appEntries = LiteConfig.getPhoneApps();

		}

		if (appEntries == null) {

			return;

		}

		String pkg = "";
		String act = "";
		String imgUrl = "";
		String[] website = null;

		// The first matching entry wins; with no match pkg stays "" and website stays null.
		for (int i = 0; i < appEntries.size(); i++) {

			if (appEntries.get(i).appId.equalsIgnoreCase(appName)) {

				pkg = appEntries.get(i).component;
				act = appEntries.get(i).action;
				website = appEntries.get(i).introPages;
				break;
			}

		}

		// The launch runs only when the package manager also returns a launch intent; otherwise
		// nothing happens.
		if (PackageUtils.isInstalled(getActivity(), pkg)) {

			Intent intent = getActivity().getPackageManager()
					.getLaunchIntentForPackage(pkg);

			if (intent != null) {

				reportLaunch(appName, idx);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(act);

				OpenApiHelper ctrl = (OpenApiHelper) this.getDataManager().getData(
						"id_openapi_ctrl");
				DeviceInfo info = null;

				if (ctrl != null) {

					info = ctrl.getUserSession();

				}

				String url = "";
				String userkey = "";
				String devicekey = "";

				if (info != null) {

					userkey = info.getUserKey();
					url = info.getServerUrl();
					devicekey = info.getDeviceKey();
					imgUrl = info.getImageUrl();

				}

				// Both extras are signed by RequestSigner; with no user session the signing gets
				// empty strings.
				devicekey = RequestSigner.signParams(devicekey, imgUrl, idx);

				userkey = RequestSigner.signUrl(userkey, url, "lite", "launch", "");

				Bundle bundle = new Bundle();
				bundle.putString("arg", devicekey);
				bundle.putString("arg2", userkey);
				intent.putExtras(bundle);

				try {

					startActivity(intent);

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

		} else {

			// The intro URL is built from the first two page entries, and any error opening it is
			// printed and dropped.
			try {

				Uri uri = Uri.parse(MyAppsFragment.joinFirstTwo(website));
				Intent it = new Intent(Intent.ACTION_VIEW, uri);

				getActivity().startActivity(it);

			} catch (Exception ee) {

				ee.printStackTrace();

			}

		}

	}

	/**
	 * Sends one analytics event as "appName,model,hwVersion" for the device whose number equals
	 * inputIdx, and nothing when no device matches.
	 */
	private void reportLaunch(String appName, String inputIdx) {

		DeviceListEntry dev = null;
		String modelName;
		String hwVer;
		String desc = "";

		if (deviceList != null) {

			for (int j = 0; j < deviceList.size(); j++) {

				dev = deviceList.get(j);

				if (dev.getMydlinkNo().equals(inputIdx)) {

					break;

				}

				// Clearing dev at the end of each unmatched pass leaves it null unless the loop
				// broke on a match.
				dev = null;
			}

		}

		if (dev != null) {

			modelName = dev.getModelName();
			hwVer = dev.getHwVersion();
			desc = appName + "," + modelName + "," + hwVer;

			AnalyticsTracker.getInstance(this.getActivity()).sendEvent("Launcher", "Launcher_App_Type", desc, 1L);

		}

	}

	/**
	 * Enters or leaves reorder mode: the hint header is shown or hidden and the bottom bar
	 * switches between cancel/done and its normal state. The tab host is toggled only when
	 * hide_tabhost is false, since otherwise it stays hidden from onCreateView.
	 */
	private void setEditMode2(boolean mode) {

		if (mode) {

			editMode = true;

			setHeaderPadding(true);

			updateBottomBar(true);

			if (this.listener != null) {

				if (!getResources().getBoolean(R.bool.hide_tabhost)) {

					this.listener.onFragmentData(this, "key_hideTabHost");

				}

			}

		} else {

			editMode = false;

			setHeaderPadding(false);

			updateBottomBar(false);

			if (this.listener != null) {

				if (!getResources().getBoolean(R.bool.hide_tabhost)) {

					this.listener.onFragmentData(this, "key_showTabHost");

				}

			}

		}
	}

	private void clearDetailBackStack() {

		if (this.listener != null) {

			this.listener.onFragmentData(this, "key_clearDetailBackStack");

		}

	}

	/**
	 * Opens the router status page only for model names LiteConfig reports as routers, and only
	 * when saveDeviceData finds the details for position x.
	 */
	private void openRouterPage(String name, int x) {

		if (LiteConfig.isRouter(name)) {

			if (this.saveDeviceData(x)) {

				if (LiteUtils.isLargeScreen(getActivity())) {

					if (this.listener != null) {

						this.listener.onFragmentData(this, "key_clearDetailBackStack");

					}
					RouterStatusLandFragment mf = new RouterStatusLandFragment();
					this.pushFragment(mf, "RTStatusFgmtLand");

				} else {

					RouterStatusFragment mf = new RouterStatusFragment();
					this.pushFragment(mf, "RTStatusFgmt");

				}

			} else {

				Logger.info(logTag, "gotoRouterPage",
						"saveRouterDatas failed.");

			}

		}

	}

	/**
	 * Prepares the camera's AppState for position x and shows its menu. Large screens notify the
	 * host, and phones push the menu fragment.
	 */
	public void openCameraMenu(int x) {

		// The row position indexes deviceInfoList directly, which relies on it being in the same
		// order as the list rows.
		DeviceInfo2 dev = deviceInfoList.get(x);
		LiteUtils.getDeviceType(dev.getModelName());
		AppState camera = DeviceFragmentUtils.buildDeviceData(this.getActivity(),
				getDataManager(), dev);

		if (camera != null) {

			camera.setClient(apiController);

			setData("id_camera_data", camera);

			if (LiteUtils.isLargeScreen(getActivity())) {

				if (this.listener != null) {

					this.listener.onFragmentData(this, "key_showCamFirmware");

				}

			} else {

				CamMenuFragment lf = new CamMenuFragment();
				this.pushFragment(lf, "CamMenu");

			}

		}

	}

	/**
	 * Works only for online devices. A camera opens live view, and an NVR gets a CameraInfo
	 * wrapped in a ViewState and goes to the login page.
	 */
	public void openLiveviewOrNvr(int x) {

		DeviceInfo2 dev = deviceInfoList.get(x);
		DeviceType type;

		if (dev.isOnline()) {

			type = LiteUtils.getDeviceType(dev.getModelName());

			if (type == DeviceType.CAMERA_DEVICE) {

				AppState camera = DeviceFragmentUtils.buildDeviceData(this.getActivity(),
						getDataManager(), dev);

				if (camera != null) {

					camera.setClient(apiController);

					setData("id_camera_data", camera);

					if (LiteUtils.isLargeScreen(getActivity())) {

						if (this.listener != null) {

							this.listener.onFragmentData(this, "key_showCamView");

						}

					} else {

						CamLiveviewFragment lf = new CamLiveviewFragment(camera);
						FeatureFlags.setLiveviewFragment(lf);
						this.pushFragment(lf, "CamLiveview");

					}

					// Closes the progress the click handler opened before calling this method, but
					// only when camera data could be built.
					this.hideProgress();

				}

			} else if (type == DeviceType.NVR_DEVICE) {

				CameraInfo cam = this.createDeviceInfo(dev);

				ViewState stateControl = new ViewState();
				stateControl.setView(getDataManager());
				stateControl.setTitle("id_tunnel_ctrl");
				stateControl.setSubtitle("id_nvrPwdData");
				stateControl.setEnabled(LiteUtils
						.isLargeScreen(this.getActivity()));

				// The MAC is copied from the list entry with the same number, because
				// createDeviceInfo fills none.
				for (DeviceListEntry i : deviceList) {

					if (i.getMydlinkNo().equals(dev.getMydlinkNo())) {

						cam.setMacAddress(i.getMac());

					}

				}

				stateControl.setCamera(cam);
				FeatureFlags.setNvrState(stateControl);

				if (LiteUtils.isLargeScreen(getActivity())) {

					if (this.listener != null) {

						this.listener.onFragmentData(this, "key_clearDetailBackStack");

					}

				}

				Bundle data = new Bundle();

				this.setData(NvrConstants.INFO_DATA_KEY, stateControl);

				LoginFragment mf = new LoginFragment();
				this.pushFragment(mf, "NvrLoginFgmt");

			}

		}

	}

	/**
	 * Stores the selected router's features and model for the next screen. It returns false when
	 * either stored list is missing or no detail entry has the same number as list row x.
	 */
	protected boolean saveDeviceData(int x) {

		ArrayList listOfDevices = (ArrayList) getData("id_getDeviceList");
		List deviceDetails = (List) getData("id_getDeviceInfo");

		if (listOfDevices != null && deviceDetails != null) {

			DeviceListEntry dev = (DeviceListEntry) listOfDevices.get(x);
			CameraModels rt = null;

			for (int y = 0; y < deviceDetails.size(); y++) {

				DeviceInfo2 detail = (DeviceInfo2) deviceDetails.get(y);

				if (dev.getMydlinkNo().equals(detail.getMydlinkNo())) {

					setData("id_device_features", detail.getFeatures());
					rt = this.createRouterModel(dev, detail);
					break;

				}

			}

			if (rt == null) {

				Logger.info(logTag, "saveRouterDatas",
						"Cannot get selected device and feasture");
				return false;

			}

			setData("id_current_device", rt);

			return true;
		}

		return false;
	}

	/**
	 * Copies one device's list and detail fields into a router CameraModels. The numeric fields go
	 * through Integer.valueOf, which throws NumberFormatException for non-numeric strings.
	 */
	protected CameraModels createRouterModel(DeviceListEntry dev, DeviceInfo2 dev2) {

		CameraModels flow = new CameraModels();

		flow.setName(dev2.getDeviceName());

		flow.setHardwareVersion(dev2.getHwVersion());
		flow.setModelName(dev2.getModelName());

		flow.setMydlinkNo(Integer.valueOf(dev2.getMydlinkNo()).intValue());

		flow.setMydlinkNo(Integer.valueOf(dev2.getMydlinkNo()).intValue());

		flow.setMacAddress(dev.getMac());
		flow.setPublicIp(dev2.getPublicIp());
		flow.setPublicPort(Integer.valueOf(dev2.getPublicPort()).intValue());
		flow.setPublicPort(Integer.valueOf(dev2.getPublicPort()).intValue());

		flow.setLocalIp(dev2.getLocalIp());
		flow.setLocalPort(Integer.valueOf(dev2.getLocalPort()).intValue());
		flow.setLocalPort(Integer.valueOf(dev2.getLocalPort()).intValue());

		flow.setFwDate(dev2.getFwDate());
		flow.setAdminPassword(dev2.getAdminPassword());
		flow.setOnline(dev2.isOnline());

		flow.setAdminName(dev2.getAdminName());
		flow.setFirmwareVersion(dev2.getFwVersion());
		// This later call replaces the local IP set above with the LAN IP, so the LAN value is the
		// one kept.
		flow.setLocalIp(dev2.getLanIp());

		flow.setDeviceKind(CameraModels.DeviceKind.ROUTER_DEVICE);

		return flow;
	}

	/**
	 * Central reply handler, dispatching on avp.getResultCode. Any exception anywhere is caught,
	 * the progress is hidden and the error is logged, so a bad reply never reaches the caller.
	 */
	@Override
	public void onEvent(int taskID, Object values) {
		try {

			ApiResult avp = (ApiResult) values;

			// Status 533 on any request hands "id_maintenance" to the activity and stops
			// processing this reply.
			if ((avp != null) && (avp.getCode().intValue() == 533)) {

				this.hideProgress();

				DialogHost DH = (DialogHost) this.getActivity();
				DH.handleEvent("id_maintenance", null);

			} else if (avp.getResultCode().intValue() == 1007) {

				// Only the reply to the current request is used; pendingTask is cleared before the
				// next request replaces it.
				if ((pendingTask != null)
						&& pendingTask.equals(avp.getTask())) {
					pendingTask = null;

					if (avp.getCode().intValue() == 200) {

						deviceList = (ArrayList<DeviceListEntry>) avp.getData();
						deviceAdapter.setItems(null);

						ArrayList<DeviceListEntry> newDeviceList = new ArrayList<DeviceListEntry>();
						ArrayList<LiteConfig.DeviceInfo> sdkDeviceInfoList = LiteConfig.getDevices();

						// A device is kept only when its normalized model equals a supported
						// model, ignoring case, and its status is 1. If either list is empty,
						// nothing is kept and the empty view shows.
						if ((deviceList != null)
								&& (deviceList.size() > 0)
								&& ((sdkDeviceInfoList != null) && (sdkDeviceInfoList
										.size() > 0))) {
							Logger.info(logTag, "onOpenApiRcv",
									"cmd=id_getDeviceList, not filter device count="
											+ deviceList.size());
							Logger.info(logTag, "onOpenApiRcv",
									"cmd=id_getDeviceList, not filter list:");

							for (int i = 0; i < deviceList.size(); i++) {
								String normalizeDeviceModel = LiteConfig
										.normalizeModel(deviceList.get(i)
												.getModelName());

								for (int j = 0; j < sdkDeviceInfoList
										.size(); j++) {
									if (normalizeDeviceModel
											.equalsIgnoreCase(sdkDeviceInfoList
													.get(j).model)
											&& (deviceList.get(i).getStatus() == 1)) {
										newDeviceList
												.add(deviceList.get(i));

										break;
									}
								}
							}
						}

						// Empties the list object that came from the reply before pointing
						// deviceList at the filtered copy.
						deviceList.clear();

						deviceList = newDeviceList;
						setData("id_getDeviceList", deviceList);

						// The detail request is built from the filtered entries only, so
						// unsupported devices get no details.
						List<DeviceEntry> listOfDeviceMACs = new ArrayList<DeviceEntry>();
						Logger.info(logTag, "onOpenApiRcv", "filter device count="
										+ deviceList.size());
						Logger.info(logTag, "onOpenApiRcv",
								"filter list:");

						for (DeviceListEntry element : deviceList) {

							DeviceEntry device = new DeviceEntry();
							device.setMac(element.getMac());
							device.setModel(element.getModelName());
							device.setMydlinkNo(element.getMydlinkNo());
							listOfDeviceMACs.add(device);

							Logger.info(logTag, "Remote onOpenApiRcv",
									"device_model=" + element.getModelName()
									+ " device_name=" + element.getDeviceName()
									+ " mac=" + element.getMac()
									+ " mydlinkno=" + element.getMydlinkNo());

						}

						FeatureFlags.setDeviceListLoaded(true);

						// The progress stays open; it is closed by the 1204 reply or by a failure
						// branch.
						pendingTask = apiController.getDeviceInfo(
								listOfDeviceMACs,
								Integer.valueOf(1008));

					} else {
						Logger.debug(logTag, "onOpenApiRcv",
								"cme=id_getDeviceList, errcode="
										+ avp.getCode());

						hideProgress();
						FeatureFlags.setDeviceListLoaded(false);

						if (this.listener != null) {

							this.listener
									.onFragmentData(this, "key_getDeviceListFail");

						}

						cancelSetup();

					}

				}

			} else if (avp.getResultCode().intValue() == 1008) {

				if ((pendingTask != null)
						&& pendingTask.equals(avp.getTask())) {
					pendingTask = null;

					if (avp.getCode().intValue() == 200) {

						deviceInfoList = (ArrayList<DeviceInfo2>) avp.getData();
						setData("id_getDeviceInfo", avp.getData());

						SharedPreferences settings = this.getActivity()
								.getSharedPreferences("mydlink_fcm",
										Context.MODE_PRIVATE);

						boolean updated = settings.getBoolean(
								"id_mpnChanged", false);

						// Push tokens are registered for every device when the feature is on and
						// "id_mpnChanged" is not set, and the 1015 reply then asks for service
						// info. Otherwise service info is requested directly.
						if (FeatureFlags.isPushRegistrationEnabled() && (!updated)) {

							List<PushTokenRequest> listOfDeviceRegisterInfo = new ArrayList<PushTokenRequest>();
							String token = FcmManager.getInstance().getToken();

							for (DeviceInfo2 x : deviceInfoList) {

								PushTokenRequest device = new PushTokenRequest();
								device.setType(1);
								device.setMydlinkNo(x.getMydlinkNo());
								device.setToken(token);
								device.setPlatform("android");

								listOfDeviceRegisterInfo.add(device);

							}

							apiController.registerPush(listOfDeviceRegisterInfo,
									Integer.valueOf(1015));

						} else {

							apiController.getUserServiceInfo(Integer.valueOf(1204));

						}

						this.firmwareUpgrades = (List<StreamSettings>) this
								.getData("id_upfw_devs");

						this.latDevices = (List<StreamInfo>) this
								.getData("id_chlat_devs");

						// Rebuilds the firmware entries from persisted settings only when the
						// shared list exists but is empty, for example after the app restarts
						// during an upgrade.
						if ((this.firmwareUpgrades != null)
								&& (this.firmwareUpgrades.size() == 0)) {

							for (DeviceInfo2 x : deviceInfoList) {

								String db = x.getMydlinkNo();
								String code = FeatureFlags.getSettingsStore()
										.get("FW_STATUS", db);

								try {

									// The staleness check runs only while the list is still empty.
									// After one device is re-added, later devices with any non-"0"
									// status are re-added without it.
									if ((this.firmwareUpgrades.size() == 0)
											&& (code != null)
											&& (code.equals("1"))) {

										String tick = FeatureFlags
												.getSettingsStore()
												.get("FW_TICKCOUNT", db);

										if ((tick != null)
												&& (!tick.equals(""))) {

											long oldValue = Long
													.valueOf(tick);

											// The elapsed time is in whole minutes, by integer
											// division. A tick 17 minutes old gives 1,020,000 /
											// 60000 = 17 > 16, so the status is reset to "0"; at
											// 16 min 59 s the result is 16 and the entry stays.
											if ((System.currentTimeMillis() - oldValue)
													/ 60000L > 16L) {

												FeatureFlags
														.getSettingsStore()
														.put("FW_STATUS", db, "0");

												code = FeatureFlags
														.getSettingsStore()
														.get("FW_STATUS", db);

											}

										} else {

											FeatureFlags
													.getSettingsStore()
													.put("FW_STATUS", db, "0");

											code = FeatureFlags
													.getSettingsStore()
													.get("FW_STATUS", db);

										}

									}

								} catch (Exception e) {

									Logger.debug(logTag, "onOpenApiRcv",
											"check over then 15 min run app again fw icon");

								}

								// The persisted counter becomes the entry's frameRate, which
								// buildAdapterItems shows as the percent. Integer.valueOf throws
								// if the counter is missing, and the outer catch ends this reply.
								String id = FeatureFlags.getSettingsStore()
										.get("FW_COUNTER", db);

								if ((code != null) && (!code.equals("0"))) {

									StreamSettings temp = new StreamSettings();
									temp.setMydlinkNo(Integer.valueOf(db).intValue());
									temp.setName(x.getModelName());
									temp.setMac(LiteUtils.getMacByMydlinkId(
											getDataManager(), db));
									temp.setFrameRate(Integer.valueOf(id).intValue());

									this.firmwareUpgrades.add(temp);

								}

							}

							this.setData("id_upfw_devs",
									this.firmwareUpgrades);

						}

						// Same restore as for firmware, but with the LAT_ keys and a limit of more
						// than 6 whole minutes.
						if ((this.latDevices != null)
								&& (this.latDevices.size() == 0)) {

							for (DeviceInfo2 x : deviceInfoList) {

								String db = x.getMydlinkNo();
								String code = FeatureFlags.getSettingsStore()
										.get("LAT_STATUS", db);

								try {

									if ((this.latDevices.size() == 0)
											&& (code != null)
											&& (code.equals("1"))) {

										String tick = FeatureFlags
												.getSettingsStore()
												.get("LAT_TICKCOUNT", db);

										if ((tick != null)
												&& (!tick.equals(""))) {

											long oldValue = Long
													.valueOf(tick);

											if ((System.currentTimeMillis() - oldValue)
													/ 60000L > 6L) {

												FeatureFlags
														.getSettingsStore()
														.put("LAT_STATUS", db, "0");

												code = FeatureFlags
														.getSettingsStore()
														.get("LAT_STATUS", db);

											}

										} else {

											FeatureFlags
													.getSettingsStore()
													.put("LAT_STATUS", db, "0");

											code = FeatureFlags
													.getSettingsStore()
													.get("LAT_STATUS", db);

										}

									}

								} catch (Exception e) {

									e.printStackTrace();
								}

								FeatureFlags.getSettingsStore()
										.get("LAT_COUNTER", db);

								if ((code != null) && (!code.equals("0"))) {

									StreamInfo temp = new StreamInfo();
									temp.setMydlinkNo(Integer.valueOf(db).intValue());
									temp.setName(x.getModelName());
									temp.setMac(LiteUtils.getMacByMydlinkId(
											getDataManager(), db));

									this.latDevices.add(temp);

								}

							}

							this.setData("id_chlat_devs",
									this.latDevices);

						}

						if (!((deviceInfoList == null) || (deviceInfoList
								.size() <= 0))) {

							DeviceFragmentUtils.updateFirmwareProgress(this, this.getDataManager());
							DeviceFragmentUtils.updateLatencyProgress(this, this.getDataManager());

						}

						// Rows are rebuilt from the filtered deviceList only after the firmware
						// and Wi-Fi change lists are refreshed, so restored entries show their
						// progress state straight away.
						adapterItems = buildAdapterItems(deviceList);

						DeviceFragmentUtils.updateFirmwareProgress(this, this.getDataManager());
						DeviceFragmentUtils.updateLatencyProgress(this, this.getDataManager());

						deviceAdapter.setItems(adapterItems);

						DeviceFragmentUtils.loadUserData(this.getActivity(),
								this.getDataManager());

					} else {

						Logger.debug(logTag, "onOpenApiRcv",
								"cme=id_getDeviceInfo, errcode="
										+ avp.getCode());

						hideProgress();
						Toast.makeText(this.getActivity(),
								"id_getDeviceInfo fail", Toast.LENGTH_SHORT)
								.show();

						cancelSetup();

					}

				}

			} else if (avp.getResultCode().intValue() == 1015) {

				// Push registration is not gated by pendingTask; whatever its result, service info
				// is fetched next.
				apiController.getUserServiceInfo(Integer.valueOf(1204));

			} else if (avp.getResultCode().intValue() == 1204) {

				// Last step of the refresh chain: service info is stored only on status 200, but
				// the progress closes, logs are sent and analytics fire in every case.
				if (avp.getCode().intValue() == 200) {

					setData("id_userServiceInfo",
							(UserServiceInfo) avp.getData());

				}

				hideProgress();
				cancelSetup();
				this.reportDeviceListEntered();

			} else if (avp.getResultCode().intValue() == 1017) {

				if ((pendingTask != null)
						&& pendingTask.equals(avp.getTask())) {
					pendingTask = null;
					// Edit mode must end before onRightBarClick, which returns early while
					// editMode is true; the call then starts a fresh list request.
					setEditMode2(false);
					deviceListView.setDragDropMode(false);
					onRightBarClick();

					if (avp.getCode().intValue() != 200) {
						Logger.debug(logTag, "onOpenApiRcv",
								"cme=id_setDeviceOrder, errcode="
										+ avp.getCode());
						String msg = "setDeviceOrder Error["
								+ avp.getCode().toString() + "]";
						Toast.makeText(this.getActivity(), msg,
								Toast.LENGTH_SHORT).show();
					}

					DeviceFragmentUtils.loadUserData(this.getActivity(), this.getDataManager());
				}

			} else if ((avp.getResultCode().intValue() == 1006)
					&& (pendingTask != null)
					&& pendingTask.equals(avp.getTask())) {

				// Reply to triggerFirmwareUpgrade. On status 200 the device is added to the shared
				// firmware list with a start time in FW_TICKCOUNT, which the restore path later
				// ages.
				pendingTask = null;

				if (avp.getCode().intValue() == 200) {

					this.registerFwListener(this.firmwareListener);

					String mydlinkno = (String) this
							.getData("id_upfw_mydlinkid");

					String macaddr = LiteUtils.getMacByMydlinkId(
							this.getDataManager(), mydlinkno);

					DeviceInfo2 d = LiteUtils
							.getDeviceInfoByMydlinkId(
									this.getDataManager(), mydlinkno);

					// The device must already be in the stored details, or the
					// NullPointerException is caught by the outer handler.
					String name = d.getModelName();

					List<StreamSettings> stream = (List<StreamSettings>) this
							.getData("id_upfw_devs");

					StreamSettings temp = new StreamSettings();
					temp.setMydlinkNo(Integer.valueOf(mydlinkno).intValue());

					temp.setMac(macaddr);

					temp.setName(name);

					if (stream != null) {

						stream.add(temp);

						if (FeatureFlags.getSettingsStore() != null) {

							String val = String.valueOf(System
									.currentTimeMillis());
							FeatureFlags.getSettingsStore().put("FW_TICKCOUNT",
									mydlinkno, val);

						}

						this.triggerFw(0, temp);

						DeviceFragmentUtils.setFirmwareState(false,
								temp.getMydlinkNo());

						adapterItems = buildAdapterItems(deviceList);
						deviceAdapter.setItems(adapterItems);

						this.setData("id_upfw_devs", stream);

						this.hideProgress();

					}

				} else {

					Logger.debug(logTag, "onOpenApiRcv",
							"cme=id_upgradeFW, errcode="
									+ avp.getCode());

					this.hideProgress();

				}

			}

		} catch (Exception e) {

			this.hideProgress();

			Logger.error(logTag, "onOpenApiRcv", "onOpenApiRcv Exception");

			e.printStackTrace();

		}

	}

	private void reportDeviceListEntered() {

		AnalyticsTracker.getInstance(this.getActivity()).sendEvent("Device_List", "Enter_Device_List",
				"Enter_Device_List", 1L);

	}

	@Override
	public void onRefresh() {
	}

	@Override
	protected boolean isRefreshable() {
		return false;
	}

	/**
	 * Sends the setup logs unless a send is already running; called when a refresh chain finishes
	 * or fails.
	 */
	void cancelSetup() {

		if (!setupWizard.isSending()) {

			try {

				setupWizard.sendLogs();

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

	}

	@Override
	protected boolean showHeader() {

		return false;
	}

	/**
	 * Builds one row per device in list order, plus an optional add-camera row at the end. It also
	 * toggles the empty view and reloads the shared firmware and Wi-Fi change lists.
	 */
	@SuppressLint("DefaultLocale")
	private ArrayList<Object> buildAdapterItems(ArrayList<DeviceListEntry> deviceList) {

		ArrayList<Object> adapterItems = new ArrayList<Object>();

		DeviceListEntry MyDlinkDevice;
		ListItemData deviceItem;
		ItemInfo item;
		DeviceItem device;
		DeviceType type;

		if ((deviceList == null) || (deviceList.size() == 0)) {

			this.updateEmptyView(true);

		} else {

			this.updateEmptyView(false);

		}

		// Both lists are reloaded from the data manager on every build, so changes made by other
		// screens show up.
		firmwareUpgrades = (List<StreamSettings>) this
				.getData("id_upfw_devs");

		latDevices = (List<StreamInfo>) this
				.getData("id_chlat_devs");

		if (deviceList != null) {

			for (int x = 0; x < deviceList.size(); x++) {

				MyDlinkDevice = deviceList.get(x);

				boolean upgrade = false;
				boolean latency = false;

				StreamSettings upfw = null;
				StreamInfo chlat = null;

				// Matching compares the entry's int number as a string with the row's number, so
				// "42" matches 42.
				if (firmwareUpgrades != null) {

					for (int y = 0; y < firmwareUpgrades.size(); y++) {

						if ((String.valueOf(firmwareUpgrades.get(y).getMydlinkNo()))
								.equals(MyDlinkDevice.getMydlinkNo())) {

							upfw = firmwareUpgrades.get(y);
							break;

						}

					}

				}

				if (latDevices != null) {

					for (int y = 0; y < latDevices.size(); y++) {

						if ((String.valueOf(latDevices.get(y).getMydlinkNo()))
								.equals(MyDlinkDevice.getMydlinkNo())) {

							chlat = latDevices.get(y);
							break;

						}

					}

				}

				deviceItem = new ListItemData();

				// The cached image file name is the MAC with colons removed, in lower case:
				// "AA:BB:CC:DD:EE:FF" gives "aabbccddeeff.png" in the cache directory.
				String imagefile = MyDlinkDevice.getMac().replace(":", "")
						.toLowerCase();

				String cacheDir = ImageGetter.getInstance(this.getActivity())
						.getCacheDirectory(this.getActivity());

				if (cacheDir != null) {

					deviceItem.setImageFilePath(cacheDir + "/" + imagefile + ".png");

				}

				try {

					if (modelList != null) {

						for (LiteConfig.DeviceInfo DI : modelList) {

							if (DI.model
									.equalsIgnoreCase(MyDlinkDevice.getModelName())) {

								// Density picks the image: 160 or less uses mdpi, 161 to 240 uses
								// hdpi, and above 240 uses xhdpi, so 320 gets xhdpi.
								int dpi = DeviceDetectResult.getInstance().getDensityDpi();

								if (dpi <= 160) {

									deviceItem.setImageUrl(DI.mdpi);

								} else if (dpi <= 240) {

									deviceItem.setImageUrl(DI.hdpi);

								} else if (dpi > 240) {

									deviceItem.setImageUrl(DI.xhdpi);

								}

								break;
							}

						}

					}

				} catch (Exception e) {

					Logger.debug(logTag, "getRemoteDevListAdapter",
							"set Left online Bmp Path Exception");

				}

				deviceItem.setImage(LiteUtils.getDefaultDeviceImage(
						this.getActivity(), MyDlinkDevice.getModelName()));

				deviceItem.setTitle(MyDlinkDevice.getDeviceName());
				deviceItem.setEnabled(true);
				deviceItem.setDetail(MyDlinkDevice.getModelName() + "/"
						+ MyDlinkDevice.getMydlinkNo());
				deviceItem.setShowPercent(false);
				deviceItem.setShowProgress(false);

				// Status icon priority for online devices is firmware upgrade, then Wi-Fi change,
				// then plain online. Offline devices always get the offline icon, so their
				// deviceType stays the model type even during an upgrade.
				if (MyDlinkDevice.isOnline()) {

					if (upfw != null) {

						upgrade = true;

						// A downloading entry shows the percent, or an indeterminate bar when
						// frameRate is -2. Installing and upgrading always show the bar.
						if (upfw.getBitRate() == StreamSettings.LEVEL_1) {

							deviceItem.setShowPercent(true);
							deviceItem.setDetail(getString(R.string.downloading));

							if (upfw.getFrameRate() == -2) {

								deviceItem.setShowPercent(false);
								deviceItem.setShowProgress(true);

							}

						} else if (upfw.getBitRate() == StreamSettings.LEVEL_4) {

							deviceItem.setShowProgress(true);
							deviceItem.setDetail(getString(R.string.installing));

						} else if (upfw.getBitRate() == StreamSettings.LEVEL_2) {

							deviceItem.setShowProgress(true);
							deviceItem.setDetail(getString(R.string.upgrading));

						}

						deviceItem.setImageResId(0);
						deviceItem.setPercent(upfw.getFrameRate());

					} else if (chlat != null) {

						latency = true;

						deviceItem.setImageResId(R.drawable.device_upgrade_icon);

					} else {

						deviceItem.setImageResId(R.drawable.online_camera_sign_in);

					}

				} else {

					deviceItem.setImageResId(R.drawable.device_offline_icon);

				}

				deviceItem.setRightImageResId(R.drawable.all_listentry_right_normal);

				if (LiteUtils.isLargeScreen(getActivity())) {

					if (MyDlinkDevice.getMac().replace(":", "")
							.equalsIgnoreCase(FeatureFlags.getFocusedMac())) {

						deviceItem.setRightImageResId(R.drawable.all_listentry_right_pressed);

					}

				}

				item = new ItemInfo(1, deviceItem);
				device = new DeviceItem();
				device.position = x;
				device.mydlinkNo = MyDlinkDevice.getMydlinkNo();

				// Upgrade and Wi-Fi change states replace the model type, which routes clicks to
				// the matching "in progress" alert.
				if (upgrade) {

					device.deviceType = DeviceType.UPGRADING_DEVICE;

				} else if (latency) {

					device.deviceType = DeviceType.WIFICHANGE_DEVICE;

				} else {

					type = LiteUtils.getDeviceType(MyDlinkDevice
							.getModelName());
					device.deviceType = type;

				}

				device.modelName = MyDlinkDevice.getModelName();
				device.modelVersion = MyDlinkDevice.getHwVersion();
				device.deviceName = MyDlinkDevice.getDeviceName();
				if (MyDlinkDevice.isOnline()) {
					device.online = true;
				} else {
					device.online = false;
				}
				device.macAddress = MyDlinkDevice.getMac();
				item.setExtra(device);
				adapterItems.add(item);
				Logger.info(logTag, "getRemoteDevListAdapter",
						"model_name=" + device.modelName + "device_name="
								+ device.deviceName
								+ "mac=" + device.macAddress + "mydlinkno="
								+ device.mydlinkNo);
			}

		}

		// The add-camera row, view type 2, is added only for the four app types listed, read from
		// "id_APPVer"; its DeviceItem keeps an empty number, so onRightClick skips it.
		SharedPreferences prefs = this.getActivity()
				.getSharedPreferences("dlink_lite20",
						Context.MODE_PRIVATE);
		String appType = prefs.getString("id_APPVer", "");

		if (appType.equals(OpenApiHelper.AppType.LITE_RETAIL.name()) || appType.equals(OpenApiHelper.AppType.PLUS_RETAIL.name()) || appType.equals(OpenApiHelper.AppType.LITE_MOBILCOM.name()) || appType.equals(OpenApiHelper.AppType.BABYCAM_RETAIL.name())) {

			item = new ItemInfo(2, this.createAddCameraItem());
			device = new DeviceItem();
			device.deviceType = DeviceType.ADDNEW_DEVICE;
			device.online = true;
			item.setExtra(device);
			adapterItems.add(item);

		}

		return adapterItems;
	}

	private ListItemData createAddCameraItem() {
		ListItemData item = new ListItemData();
		item.setTitle(this.getResources().getString(
				R.string.devicelist_add_camera));
		item.setEnabled(false);
		item.setImageResId(0);
		return item;
	}

	/**
	 * Copies the fields the NVR login needs; the MAC is filled in by the caller.
	 */
	private CameraInfo createDeviceInfo(DeviceInfo2 dev) {
		CameraInfo info = new CameraInfo();
		info.setCameraId(Integer.valueOf(dev.getMydlinkNo()));
		info.setAdminName(dev.getAdminName());
		info.setAdminPassword(dev.getAdminPassword());
		info.setPublicIp(dev.getPublicIp());
		info.setLocalIp(dev.getLocalIp());
		info.setModelName(dev.getModelName());
		info.setDeviceName(dev.getDeviceName());
		return info;
	}

	/**
	 * Opens the loading dialog when isCancelable reports false and focuses the refresh icon;
	 * hideProgress is the mirror, closing it only when isCancelable reports true.
	 */
	public void showProgress() {
		if ((progressDialog != null) && (!progressDialog.isCancelable())) {
			progressDialog.onOpen();
		}

		highlightRefresh();
	}

	private void hideProgress() {
		if ((progressDialog != null) && (progressDialog.isCancelable())) {
			progressDialog.onClose();
		}

		unhighlightRefresh();
	}

	/**
	 * Stores whether this list is in front under "notification_in_list": true on resume, false
	 * when another fragment is pushed or this view is destroyed.
	 */
	private void setNotificationInList(boolean flag) {
		SharedPreferences sp = this.getActivity().getSharedPreferences(
				"mydlink_fcm", Context.MODE_PRIVATE);

		if (sp != null) {

			sp.edit().putBoolean("notification_in_list", flag).commit();

		}
	}

	@Override
	public void pushFragmentAnimated(Fragment fragment, String name,
			int animId1, int animId2, int animId3, int animId4) {
		this.setNotificationInList(false);
		super.pushFragmentAnimated(fragment, name, animId1, animId2, animId3,
				animId4);
	}

	@Override
	public void pushFragment(Fragment fragment, String name) {
		this.setNotificationInList(false);
		super.pushFragment(fragment, name);
	}

	@Override
	public void onDestroyView() {
		this.setNotificationInList(false);
		super.onDestroyView();
	}

	/**
	 * Detaches from the controller and cancels the pending request, so no reply reaches this
	 * fragment while it is paused; onResume reattaches.
	 */
	@Override
	public void onPause() {

		try {

			LiteUtils.setOnline(false);

			if ((progressDialog != null)
					&& (progressDialog.isCancelable())) {

				progressDialog.onClose();

			}

			if (apiController != null) {

				apiController.removeListener(this);

			}

			if (pendingTask != null) {

				pendingTask.cancel(true);
				pendingTask = null;

			}

			goBack();

		} catch (Exception e) {

			Logger.error(logTag, "onPause", "onPause Exception");

			e.printStackTrace();

		}

		super.onPause();
	}

	/**
	 * Re-registers the listeners, drops expired firmware and Wi-Fi change entries with a row
	 * rebuild, then reacts to whatever action the activity left behind.
	 */
	@Override
	public void onResume() {

		try {

			this.getDataManager().putData("id_isSetupFlow", Boolean.valueOf(false));
			this.setNotificationInList(true);
			LiteUtils.setOnline(true);

			if (apiController != null) {

				apiController.addListener(this);

			}

			this.registerFwListener(this.firmwareListener);

			this.registerLatListener(this.latListener);

			// The rows are rebuilt only when something expired and the list has already been built
			// once.
			boolean b = DeviceFragmentUtils.expireFirmwareUpgrades(this
					.getDataManager());

			if ((b) && (adapterItems != null) && (deviceList != null) && (deviceAdapter != null)) {

				this.adapterItems = this.buildAdapterItems(deviceList);
				this.deviceAdapter.setItems(adapterItems);

			}

			b = DeviceFragmentUtils.expireLatencyChecks(this
					.getDataManager());

			if ((b) && (adapterItems != null) && (deviceList != null) && (deviceAdapter != null)) {

				this.adapterItems = this.buildAdapterItems(deviceList);
				deviceAdapter.setItems(adapterItems);

			}

			if (MainActivity.class != null) {

				// After the wizard, large screens refresh only while LiteUtils reports online, and
				// phones only when the wizard result is 1; the activity state is cleared only when
				// the refresh happens.
				if (MainActivity.getCurrentLib() == LibType.Lib_Wizard) {

					FeatureFlags.getWizardResult();

					if (LiteUtils.isLargeScreen(getActivity())) {

						if (LiteUtils.getOnline()) {

							MainActivity.setCurrentLib(LibType.Lib_None);
							MainActivity.setCurrentAction("");
							this.refreshDeviceList();
							this.setData("id_dcp_dev_list", null);

						}

					} else {

						if (FeatureFlags.getWizardResult() == 1) {

							MainActivity.setCurrentLib(LibType.Lib_None);

							MainActivity.setCurrentAction("");
							this.refreshDeviceList();

						}

					}

				} else if (MainActivity.getCurrentLib() == LibType.Lib_Camera) {
					// Actions from the camera screens: start a firmware upgrade, refresh on
					// phones, refresh after a password change, or record a Wi-Fi change.
					if (MainActivity.getCurrentAction().equals("id_firmwareupgrade")) {

						this.triggerFirmwareUpgrade();

					} else if (MainActivity.getCurrentAction().equals(
							"id_updatedevice_clearselection")) {

						if (!LiteUtils
								.isLargeScreen(this.getActivity())) {

							this.refreshDeviceList();

							MainActivity
									.setCurrentLib(LibType.Lib_None);
							MainActivity.setCurrentAction("");

						}
					} else if (MainActivity.getCurrentAction().equals(
							"id_change_camera_password")) {

						this.showProgress();

						// The password-change refresh waits 2 s (2000 ms) before requesting the
						// list.
						final Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {

								pendingTask = apiController
										.getDeviceList(Integer.valueOf(1007));

							}
						}, 2000L);

						MainActivity.setCurrentLib(LibType.Lib_None);
						MainActivity.setCurrentAction("");

					} else if (MainActivity.getCurrentAction()
							.equals("id_change_wifi")) {

						this.triggerWifiChange();

						MainActivity.setCurrentLib(LibType.Lib_None);
						MainActivity.setCurrentAction("");

					}

				} else {

					try {

						// Otherwise a rename flag of "1" triggers a list reload delayed by 2 s,
						// and a bind flag of "1" triggers an immediate refresh; each flag is reset
						// to "0" first.
						String temp = (String) this.getData("id_bind_refresh");
						String flag = (String) this
								.getDataManager().getData(
										"changed_device_name_remote");

						if ((flag != null) && (flag.equals("1"))) {

							this.setData("changed_device_name_remote", "0");
							this.showProgress();

							final Handler h = new Handler();
							h.postDelayed(new Runnable() {
								@Override
								public void run() {

									pendingTask = apiController
											.getDeviceList(Integer.valueOf(1007));

								}
							}, 2000L);

						} else if ((temp != null) && (temp.equals("1"))) {

							this.setData("id_bind_refresh", "0");
							this.refreshDeviceList();

							MainActivity.setCurrentLib(LibType.Lib_None);
							MainActivity.setCurrentAction("");

						}

					} catch (Exception e) {

						e.printStackTrace();

					}

				}

			}

		} catch (Exception e) {

			Logger.error(logTag, "onResume", "onResume Exception");

			e.printStackTrace();

		}

		super.onResume();
	}

	/**
	 * Starts the firmware upgrade for the device stored under "id_upfw_mydlinkid"; the 1006 reply
	 * then tracks it.
	 */
	public void triggerFirmwareUpgrade() {

		String mydlinkid = (String) this.getData("id_upfw_mydlinkid");

		if (mydlinkid != null) {

			String mac = LiteUtils.getMacByMydlinkId(
					this.getDataManager(), mydlinkid);

			// The MAC must be exactly 12 characters, for example "aabbccddeeff"; other lengths
			// start no upgrade.
			if ((apiController != null) && (mac.length() == 12)
					&& (mydlinkid != null)) {

				MainActivity.setCurrentLib(LibType.Lib_None);
				MainActivity.setCurrentAction("");

				this.showProgress();

				pendingTask = apiController.upgradeDeviceFW(mydlinkid, mac,
						Integer.valueOf(1006));

			}

		} else {

			Logger.debug(logTag, "doUpgradeFW",
					"KeyDef.id_upfw_mydlinkid is null");

		}

	}

	/**
	 * Records a Wi-Fi change for the camera stored under "id_chlat_camera". It saves the start
	 * time and a zero value, starts the check and redraws the rows.
	 */
	public void triggerWifiChange() {

		Object obj = getData("id_chlat_camera");

		if (obj != null) {

			com.drarano.mydlink.model.ViewState entry = (com.drarano.mydlink.model.ViewState) obj;

			String id = String.valueOf(entry.getMydlinkNo());

			String macAddress = entry.getMacAddress();
			String deviceName = entry.getName();
			long lat = entry.getLatency();

			List<StreamInfo> stream = (List<StreamInfo>) this
					.getDataManager().getData("id_chlat_devs");

			StreamInfo wifiChangeEntry = new StreamInfo();
			wifiChangeEntry.setMydlinkNo(Integer.valueOf(id).intValue());

			wifiChangeEntry.setMac(macAddress);
			wifiChangeEntry.setName(deviceName);

			if (stream != null) {

				stream.add(wifiChangeEntry);

				if (FeatureFlags.getSettingsStore() != null) {

					String val = String.valueOf(System.currentTimeMillis());
					FeatureFlags.getSettingsStore().put("LAT_TICKCOUNT", id, val);

					val = "0";
					FeatureFlags.getSettingsStore().put("LAT_VALUE", id, val);

				}

				Log.d("tag", "TriggerLAT lat=" + lat);

				this.triggerLat(0, wifiChangeEntry);

				DeviceFragmentUtils.setLatencyState(false,
						wifiChangeEntry.getMydlinkNo());

				adapterItems = buildAdapterItems(deviceList);
				deviceAdapter.setItems(adapterItems);

				this.getDataManager().putData("id_chlat_devs", stream);

			}

			// The camera key is cleared even when the shared list is missing, so the same change
			// is not recorded twice.
			this.setData("id_chlat_camera", null);

		}

	}

	/**
	 * Large screens get an OK button that switches to local cameras; phones get no bottom bar.
	 */
	@Override
	protected BottomBarConfig getBottomBarConfig() {
		BottomBarConfig bar = null;

		if (LiteUtils.isLargeScreen(getActivity())) {
			bar = new BottomBarConfig();
			bar.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
			bar.okText = getString(R.string.local_cameras);
		}

		return bar;
	}

	/**
	 * true shows cancel/done for reordering; false restores the normal bar for the screen size.
	 */
	private void updateBottomBar(boolean editing) {
		if (editing) {
			BottomBarConfig bar = new BottomBarConfig();
			bar.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
			bar.leftText = getString(R.string.cancel);
			bar.rightText = getString(R.string.doneSet);
			applyBottomBarConfig(bar);
		} else if (LiteUtils.isLargeScreen(getActivity())) {
			BottomBarConfig bar = new BottomBarConfig();
			bar.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
			bar.okText = getString(R.string.local_cameras);
			applyBottomBarConfig(bar);
		} else {
			applyBottomBarConfig(null);
		}
	}

	@Override
	protected void onOkClick() {
		if (LiteUtils.isLargeScreen(getActivity())) {
			FeatureFlags.setLocalMode(true);
			updateRemoteFocus("");
			this.pushFragmentAnimated(new LocalDeviceFragment(), "FgmtLocalDevice",
					R.anim.slide_up_in, R.anim.slide_up_out,
					R.anim.slide_down_in, R.anim.slide_down_out);

			if (this.listener != null) {
				this.listener.onFragmentData(this, "key_toLandStart");
			}
		}
	}

	// cancel: leave edit mode and restore the list
	@Override
	protected void onLeftClick() {
		// Rebuilding from deviceList drops the reordered adapterItems, so the previous order comes
		// back.
		setEditMode2(false);
		deviceListView.setDragDropMode(false);
		deviceAdapter.setItems(null);
		adapterItems = buildAdapterItems(deviceList);
		deviceAdapter.setItems(adapterItems);
	}

	// done: send the new device order to the server
	@Override
	protected void onRightClick() {
		if (editMode) {
			showProgress();
			List<String> order = new ArrayList<>();

			// The order comes from adapterItems as dragged, skipping entries with a negative
			// position or an empty number, such as the add-camera row.
			for (ItemInfo item : (ArrayList<ItemInfo>) (ArrayList) adapterItems) {
				DeviceItem device = (DeviceItem) item.getExtra();

				if ((device != null) && (device.position >= 0)) {
					String no = device.mydlinkNo;

					if (!no.equals("") && no != null) {
						order.add(no);
					}
				}
			}

			pendingTask = apiController.setDeviceOrder(order, Integer.valueOf(1017));
		}
	}

	@Override
	protected ExtendedListFragment.ExtendedRefreshTexts getHeaderTexts() {
		return null;
	}

	/**
	 * Called when the loading dialog times out; the dialog is shown only if it is not already
	 * visible.
	 */
	@Override
	public void onTimeout() {
		try {
			if ((timeoutDialog != null) && (!timeoutDialog.isShowing())) {
				timeoutDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Large screens only: stores the focused MAC, without colons or "" for none, and rebuilds so
	 * that row shows the pressed arrow.
	 */
	public void updateRemoteFocus(String mac) {
		try {
			if (LiteUtils.isLargeScreen(getActivity())) {
				FeatureFlags.setFocusedMac(mac);
				adapterItems = buildAdapterItems((ArrayList) getData("id_getDeviceList"));
				deviceAdapter.setItems(adapterItems);
			}
		} catch (Exception e) {
			Logger.error(logTag, "updateRemoteFocusAdapter",
					"updateRemoteFocusAdapter exception");
			e.printStackTrace();
		}
	}

	@Override
	protected void onRightPlusClick() {
		Logger.info(logTag, "onActionBarRightPlusButtonClick", "");
		openMultiview();
	}

	/**
	 * Opens multiview for the first online camera in deviceInfoList, starting on the page that
	 * holds that camera.
	 */
	private void openMultiview() {
		int page = 0;
		AppState camera = null;

		if (deviceInfoList == null) {
			return;
		}
		for (DeviceInfo2 dev : deviceInfoList) {
			if (dev.isOnline()
					&& LiteUtils.getDeviceType(dev.getModelName()) == DeviceType.CAMERA_DEVICE) {
				camera = DeviceFragmentUtils.buildDeviceData(getActivity(),
						getDataManager(), dev);
				break;
			}
		}

		if (camera != null) {
			setData("id_camera_data", camera);

			// The loop leaves page equal to x / 4: x = 9 passes 9 >= 4 and 9 >= 8 but not 9 >= 12,
			// giving page 2.
			for (int x = 0; x < camera.getDevices().size(); x++) {
				if (camera.getDevices().get(x).getMydlinkNo() == camera
						.getDevice().getMydlinkNo()) {
					// four cameras per page
					for (; x >= (page + 1) * 4; page++) {
					}
					break;
				}
			}

			MultiviewFragment multiview = new MultiviewFragment(camera);
			multiview.setActivePage(page);
			pushFragment(multiview, "CamMultiviewPager");
		}
	}

	/**
	 * Content for one alert, carried as a Message's obj to AlertHandler.
	 */
	class AlertMessage {
		public String title;
		public String message;
		public String buttonText;

		public AlertMessage(String title, String message, String buttonText) {
			this.title = title;
			this.message = message;
			this.buttonText = buttonText;
		}
	}

	/**
	 * Builds a one-button dialog that dismisses itself on done, and closes the loading dialog
	 * before showing the alert.
	 */
	class AlertDialogHelper {
		CustomDialog dialog;

		public void showAlert(String title, String message, String buttonText) {

			this.dialog = ((DialogHost) RemoteDeviceFragment.this
					.getActivity()).createOneButtonDialog(buttonText, title, message,
					new CustomDialog.ViewEventListener() {
						@Override
						public void onItemClick2(AdapterView<?> parent,
								View view, int position, long id) {
						}

						@Override
						public void onCheckedChange(
								CompoundButton buttonView, boolean isChecked) {
						}

						@Override
						public void onViewClick(View wdg) {

							if (wdg.getId() == R.id.buttonDone) {

								if (dialog != null) {

									dialog.dismiss();

								}

							}
						}
					}, false);

			try {

				if ((RemoteDeviceFragment.this.progressDialog != null)
						&& (RemoteDeviceFragment.this.progressDialog.isCancelable())) {

					RemoteDeviceFragment.this.progressDialog.onClose();

				}

				if (dialog != null) {

					this.dialog.show();

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}
	}

	/**
	 * Shows the AlertMessage carried in msg.obj for what values 1 through 5, the codes the
	 * firmware and Wi-Fi change listeners post; other values are ignored.
	 */
	@SuppressLint("HandlerLeak")
	class AlertHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {

				if ((msg.what == 1) || (msg.what == 2)) {

					AlertMessage data = (AlertMessage) msg.obj;
					AlertDialogHelper adh = new AlertDialogHelper();
					adh.showAlert(data.title, data.message, data.buttonText);

				} else if ((msg.what == 4) || (msg.what == 5)) {

					AlertMessage data = (AlertMessage) msg.obj;
					AlertDialogHelper adh = new AlertDialogHelper();
					adh.showAlert(data.title, data.message, data.buttonText);

				} else if (msg.what == 3) {

					AlertMessage data = (AlertMessage) msg.obj;
					AlertDialogHelper adh = new AlertDialogHelper();
					adh.showAlert(data.title, data.message, data.buttonText);

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}
	}

	/**
	 * Ends a Wi-Fi change for a device number: the entry is removed and the state cleared, then
	 * the rows rebuild, the list reloads and a success (4) or failure (5) alert is posted.
	 */
	class LatListener implements DialogHost.ActivityCallback {

		@Override
		public void onLatChanged(int id) {

			try {

				for (int y = 0; y < latDevices.size(); y++) {

					StreamInfo temp = latDevices.get(y);

					if (temp.getMydlinkNo() == id) {

						DeviceFragmentUtils.setLatencyState(true,
								temp.getMydlinkNo());

						latDevices.remove(temp);
						setData("id_chlat_devs", latDevices);

						adapterItems = buildAdapterItems(deviceList);
						deviceAdapter.setItems(adapterItems);

						showProgress();

						pendingTask = apiController
								.getDeviceList(Integer.valueOf(1007));

						String fmt = getResources().getString(R.string.successful_title);
						String msg = temp.getName() + " "
								+ getString(R.string.wifi_succeed);

						Message data = new Message();
						data.what = 4;
						data.obj = new AlertMessage(fmt, msg, getResources()
								.getString(R.string.ok));

						messageHandler.sendMessage(data);

					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		@Override
		public void onLatTimeout(int id) {

			try {

				for (int y = 0; y < latDevices.size(); y++) {

					StreamInfo temp = latDevices.get(y);

					if (temp.getMydlinkNo() == id) {

						DeviceFragmentUtils.setLatencyState(true,
								temp.getMydlinkNo());

						latDevices.remove(temp);
						setData("id_chlat_devs", latDevices);

						adapterItems = buildAdapterItems(deviceList);
						deviceAdapter.setItems(adapterItems);

						showProgress();

						pendingTask = apiController
								.getDeviceList(Integer.valueOf(1007));

						String fmt = getResources().getString(R.string.failed_title);
						String msg = temp.getName() + getString(R.string.connect_device_to_wifi_cgi_error);

						Message data = new Message();
						data.what = 5;
						data.obj = new AlertMessage(fmt, msg, getResources()
								.getString(R.string.ok));

						messageHandler.sendMessage(data);

					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

	}

	/**
	 * Tracks firmware upgrades through stage reports and plain percentages, updating the shared
	 * entry for the row and finishing it on success or failure.
	 */
	class FirmwareListener implements DialogHost.ActivityBarOptions {

		@Override
		public void onUpgradeStatus(Object data) {

			Logger.debug(logTag, "FW_StatusUpdate", "<<Enter>>");

			StreamSettings firmware = null;

			int progress = -2;

			try {

				UpgradeStatus info = (UpgradeStatus) data;

				try {

					// An empty or unparsable progress becomes -2, which the row shows as an
					// indeterminate bar.
					progress = !TextUtils.isEmpty(info.getProgress())
							? Integer.parseInt(info.getProgress()) : -2;

				} catch (Exception f) {

					f.printStackTrace();
					progress = -2;

				}

				// Reports for devices not in firmwareUpgrades are ignored.
				for (int i = 0; i < firmwareUpgrades.size(); i++) {

					StreamSettings temp = firmwareUpgrades.get(i);

					if (String.valueOf(temp.getMydlinkNo())
							.equals(info.getMydlinkNo())) {

						firmware = temp;
						break;

					}

				}

				if (firmware == null) {

					return;

				}

				// Success and failure remove the entry and post alert 1 or 2. Only success also
				// reloads the device list.
				if (info.getResult().compareToIgnoreCase(
						UpgradeStatus.RESULT_SUCCESS) == 0) {

					firmware.setFrameRate(100);
					firmware.setBitRate(StreamSettings.LEVEL_3);

					DeviceFragmentUtils
							.setFirmwareState(true, firmware.getMydlinkNo());

					firmwareUpgrades.remove(firmware);

					setData("id_upfw_devs", firmwareUpgrades);

					adapterItems = buildAdapterItems(deviceList);
					deviceAdapter.setItems(adapterItems);

					showProgress();

					pendingTask = apiController
							.getDeviceList(Integer.valueOf(1007));

					String msg = LiteUtils.getDescriptionByMydlinkId(getDataManager(), info.getMydlinkNo()) + "\n\n" + getResources().getString(R.string.FirmwareUpgradeSucceedMsg);
					String fmt = getResources().getString(R.string.FirmwareUpgradeSucceedTitle);

					Message messageData = new Message();
					messageData.what = 1;
					messageData.obj = new AlertMessage(fmt, msg, getResources()
							.getString(R.string.ok));

					messageHandler.sendMessage(messageData);

				} else if (info.getResult().compareToIgnoreCase(
						UpgradeStatus.RESULT_FAILED) == 0) {

					firmware.setFrameRate(0);
					firmware.setBitRate(StreamSettings.LEVEL_5);

					DeviceFragmentUtils
							.setFirmwareState(true, firmware.getMydlinkNo());

					firmwareUpgrades.remove(firmware);

					setData("id_upfw_devs", firmwareUpgrades);

					adapterItems = buildAdapterItems(deviceList);
					deviceAdapter.setItems(adapterItems);

					String msg = LiteUtils.getDescriptionByMydlinkId(getDataManager(), info.getMydlinkNo()) + "\n\n" + getResources().getString(R.string.failed_to_upgrade_firmware_msg);

					Message messageData = new Message();
					messageData.what = 2;
					messageData.obj = new AlertMessage(getResources()
							.getString(R.string.failed_to_upgrade_firmware),
							msg, getResources().getString(R.string.ok));
					messageHandler.sendMessage(messageData);

				} else {

					// Any other stage counts as upgrading and keeps the previous percent.
					if (info.getStage().compareToIgnoreCase(
							UpgradeStatus.STAGE_DOWNLOADING) == 0) {

						firmware.setBitRate(StreamSettings.LEVEL_1);
						firmware.setFrameRate(progress);

					} else if (info.getStage()
							.compareToIgnoreCase(
									UpgradeStatus.STAGE_INSTALLING) == 0) {

						firmware.setBitRate(StreamSettings.LEVEL_4);
						firmware.setFrameRate(progress);

					} else {

						firmware.setBitRate(StreamSettings.LEVEL_2);

					}

					setData("id_upfw_devs", firmwareUpgrades);

					adapterItems = buildAdapterItems(deviceList);
					deviceAdapter.setItems(adapterItems);

				}

			} catch (Exception e) {

				e.printStackTrace();

				Logger.error(logTag, "FW_StatusUpdate",
						"FW_StatusUpdate Exception!!");

			}

		}

		/**
		 * percent of 100 or more counts as success and reloads the list, below 0 counts as
		 * failure, and anything else only updates the percent shown.
		 */
		@Override
		public void onProgress(int mdlno, int percent) {

			for (int i = 0; i < firmwareUpgrades.size(); i++) {

				StreamSettings temp = firmwareUpgrades.get(i);

				if (temp.getMydlinkNo() == mdlno) {

					if (percent >= 100) {

						temp.setFrameRate(100);

						DeviceFragmentUtils.setFirmwareState(true,
								temp.getMydlinkNo());

						firmwareUpgrades.remove(temp);

						setData("id_upfw_devs", firmwareUpgrades);

						adapterItems = buildAdapterItems(deviceList);
						deviceAdapter.setItems(adapterItems);

						showProgress();

						pendingTask = apiController
								.getDeviceList(Integer.valueOf(1007));

						String msg = LiteUtils.getDescriptionByMydlinkId(getDataManager(), String.valueOf(mdlno)) + "\n\n" + getResources().getString(R.string.FirmwareUpgradeSucceedMsg);

						Message data = new Message();
						data.what = 1;
						String fmt = getResources().getString(R.string.FirmwareUpgradeSucceedTitle);
						data.obj = new AlertMessage(fmt, msg, getResources()
								.getString(R.string.ok));
						messageHandler.sendMessage(data);

					} else if (percent < 0) {

						temp.setFrameRate(0);

						DeviceFragmentUtils.setFirmwareState(true,
								temp.getMydlinkNo());

						firmwareUpgrades.remove(temp);

						setData("id_upfw_devs", firmwareUpgrades);

						adapterItems = buildAdapterItems(deviceList);
						deviceAdapter.setItems(adapterItems);

						String msg = LiteUtils.getDescriptionByMydlinkId(getDataManager(), String.valueOf(mdlno)) + "\n\n" + getResources().getString(R.string.failed_to_upgrade_firmware_msg);

						Message data = new Message();
						data.what = 2;
						data.obj = new AlertMessage(getResources().getString(R.string.failed_to_upgrade_firmware), msg, getResources().getString(R.string.ok));
						messageHandler.sendMessage(data);

					} else {

						temp.setFrameRate(percent);

						adapterItems = buildAdapterItems(deviceList);
						deviceAdapter.setItems(adapterItems);

					}

				}

			}

			Logger.debug(logTag, "FWupdateEvent", "remote page, mydlink no:"
					+ mdlno + " progress:" + percent);

		}

	}

	/**
	 * Applies list drag moves to adapterItems. List positions run 2 ahead of adapterItems indexes,
	 * matching setDragRange(2, ...) in the long-click handler.
	 */
	public class DragListener implements DragDropListener {
		private boolean dragging = false;

		@Override
		public void onViewShown(View v) {
			dragging = true;
		}

		@Override
		public void onViewHidden(View v) {
			dragging = false;
		}

		@Override
		public void onRangeChanged(int start, int end) {
			if (!dragging)
				return;

			// Drag events that arrive while the drag view is hidden are ignored.
			ItemInfo info = (ItemInfo) adapterItems.get(start - 2);

			Logger.info(logTag, "onMoveTo", "start=" + start + " end=" + end);

			// Down: start 3, end 5 takes item 1, inserts it at 4, then removes index 1. Up: start
			// 5, end 3 takes item 3, inserts it at 1, then removes index 4, which is the old slot
			// after the insert shifted it; an end of 2 or less inserts at the front.
			if (start < end) {
				adapterItems.add(end - 1, info);
				adapterItems.remove(start - 2);
			} else if (start > end) {

				if (end <= 2) {
					adapterItems.add(0, info);
				} else {
					adapterItems.add(end - 2, info);
				}

				adapterItems.remove(start - 1);
			}
			deviceAdapter.setItems(adapterItems);
		}
	}

	/**
	 * Sends a row click to the screen or app for its device type, and a long click into reorder
	 * mode.
	 */
	public class DeviceClickListener implements ItemEventListener {

		@Override
		public void onItemEvent(ItemInfo.EventType event, int position, Object extra) {
			if (event == ItemInfo.EventType.EVENT_ITEM_CLICK) {
				if (editMode)
					return;
				// Clicks are ignored in edit mode and while "id_camera_recording" is "true".
				String recording = (String) getData("id_camera_recording");
				if (recording != null) {
					if (recording.equalsIgnoreCase("true")) {
						return;
					}

				}

				ItemInfo item = (ItemInfo) adapterItems.get(position);
				DeviceItem device = (DeviceItem) item.getExtra();
				String macAddress = device.macAddress;

				// A device row acts only when its MAC does not match the local MAC check; the
				// add-camera row always acts.
				if ((device.deviceType == DeviceType.ADDNEW_DEVICE)
						|| (!LiteUtils.matchesLocalMac(
								RemoteDeviceFragment.this.getActivity(), macAddress))) {

					// This one model with a non-empty hardware version not starting with "A" goes
					// to an external app.
					if ((device.modelName.equals("DNR-322L"))
							&& (device.modelVersion.indexOf("A") != 0)
							&& (!TextUtils.isEmpty(device.modelVersion))) {

						launchApp("mydlink View-NVR", device.mydlinkNo);

					} else if ((!device.online)
							&& (device.deviceType != DeviceType.ADDNEW_DEVICE)
							&& (device.deviceType != DeviceType.UNKNOWN_DEVICE)
							&& (device.deviceType != DeviceType.UNSUPPORT_DEVICE)
							&& (device.deviceType != DeviceType.UPGRADING_DEVICE)
							&& (device.deviceType != DeviceType.WIFICHANGE_DEVICE)) {

						FeatureFlags.setWizardStep(-1);
						updateRemoteFocus("");
						updateRemoteFocus(macAddress.replace(
								":", ""));
						openCameraMenu(position);

					} else {

						// A non-empty display name means the device is handled by an external app;
						// otherwise the type picks an in-app screen.
						String titleString = LiteUtils
								.getDisplayNameForApp(
										device.modelName,
										device.modelVersion,
										RemoteDeviceFragment.this.getActivity().getPackageName());

						if (!TextUtils.isEmpty(titleString)) {

							launchApp(titleString, device.mydlinkNo);

						} else {

							FeatureFlags.setWizardStep(-1);

							updateRemoteFocus("");

							if (device.deviceType == DeviceType.CAMERA_DEVICE) {

								updateRemoteFocus(macAddress.replace(
										":", ""));
								showProgress();
								openLiveviewOrNvr(position);

							} else if (device.deviceType == DeviceType.GATEWAY_DEVICE) {

								launchApp("mydlink Home",
										device.mydlinkNo);

							} else if (device.deviceType == DeviceType.NAS_DEVICE) {

								launchApp("mydlink Access-NAS",
										device.mydlinkNo);

							} else if (device.deviceType == DeviceType.NVR_DEVICE) {

								updateRemoteFocus(macAddress.replace(
										":", ""));
								openLiveviewOrNvr(position);

							} else if (device.deviceType == DeviceType.ROUTER_DEVICE) {

								updateRemoteFocus(macAddress.replace(
										":", ""));
								openRouterPage(device.modelName,
										position);

								String action = "Enter_Router_Setting" + ","
										+ device.modelName + ",";

								String prefix = action;

								action = prefix + device.modelVersion;

								AnalyticsTracker.getInstance(
										RemoteDeviceFragment.this.getActivity()).sendEvent(
										"Router_Setting",
										"Enter_Router_Setting", action, 1L);

							} else if (device.deviceType == DeviceType.SENSOR_DEVICE) {

								launchApp("mydlink Home",
										device.mydlinkNo);

							} else if (device.deviceType == DeviceType.SMARTPLUG_DEVICE) {

								launchApp("mydlink Home",
										device.mydlinkNo);

							} else if (device.deviceType == DeviceType.UPGRADING_DEVICE) {
								AlertDialogHelper adh = new AlertDialogHelper();
								adh.showAlert(
										getResources()
												.getString(
														R.string.alert),
										getResources()
												.getString(
														R.string.firmware_upgrade_progressing),
										getResources()
												.getString(R.string.exit));

							} else if (device.deviceType == DeviceType.WIFICHANGE_DEVICE) {
								AlertDialogHelper adh = new AlertDialogHelper();
								adh.showAlert(
										getResources()
												.getString(
														R.string.try_again_title),
										getResources()
												.getString(
														R.string.wifi_saving),
										getResources()
												.getString(R.string.ok));

							} else if (device.deviceType == DeviceType.UNSUPPORT_DEVICE) {
								openComingSoon();
							} else if (device.deviceType == DeviceType.UNKNOWN_DEVICE) {
								openComingSoon();
							} else if (device.deviceType == DeviceType.ADDNEW_DEVICE) {

								// Adding a device needs Wi-Fi; without it the offline dialog is
								// shown. The baby package goes to model selection, and other
								// packages go to the QR code page.
								if (WifiUtils.isWifiConnected(RemoteDeviceFragment.this.getActivity())) {

									if (LiteUtils.isLargeScreen(getActivity())) {
										clearDetailBackStack();
									}

									// Setup Flow Logging Mechanism for adding a device
									if (RemoteDeviceFragment.this.setupWizard != null) {
										RemoteDeviceFragment.this.setupWizard
												.logAppStart();

										RemoteDeviceFragment.this.setupWizard
												.logProgress(1);
										RemoteDeviceFragment.this.setupWizard
												.logProgress(4);
									}

									updateRemoteFocus("");
									FeatureFlags.setWizardStep(1);
									FeatureFlags
											.setLocalMode(false);

									setData(
											"WizardLIBDataDef",
											DeviceFragmentUtils.createWizardConfig(getActivity(), null, (OpenApiHelper) getData("id_openapi_ctrl"), false));

									AnalyticsTracker.getInstance(
											RemoteDeviceFragment.this.getActivity()).sendEvent(
											"Remote_Device_List",
											"Add_Cameras",
											"Add_Cameras", 1L);

									if (getActivity().getPackageName().equalsIgnoreCase(
											"com.drarano.mydlinkbaby")) {
										// Go SelectDeviceModel page.
										Fragment deviceModelpage = new SelectDeviceModelFragment();
										deviceModelpage
												.setArguments(DeviceFragmentUtils
														.createManualModeBundle(getDataManager()));
										pushFragment(deviceModelpage,
												"Wizard_SelectDeviceModel");
									} else {
										// Go QrcodeReminderFragment page.

										QrcodeReminderFragment qrcodeReminderFgmt = new QrcodeReminderFragment();

										pushFragment(qrcodeReminderFgmt,
												"Wizard_QrcodeReminding");
									}
								} else {
									offlineDialog.show();
								}
							}
						}

					}

				}

			} else if (event == ItemInfo.EventType.EVENT_ITEM_LONGCLICK) {
				// Reordering needs a device row and is blocked in edit mode and when the list
				// holds exactly 2 rows.
				if ((adapterItems != null)
						&& (((DeviceItem) ((ItemInfo) adapterItems.get(position)).getExtra()).deviceType
								!= DeviceType.ADDNEW_DEVICE)
						&& (adapterItems.size() != 2)
						&& (!editMode)) {

					setEditMode2(true);

					// count is compared with the total of all rows. With 3 devices and the add
					// row, total is 4 and counts 1 to 3 all get the grip; without the add row, the
					// last device gets none.
					int count = 1;
					int total = adapterItems.size();

					for (ItemInfo item : (ArrayList<ItemInfo>) (ArrayList) adapterItems) {

						if (item.getViewType() == 1) {
							ListItemData d = (ListItemData) item.getData();

							if (count != total) {
								d.setImageResId(R.drawable.changeorder_listgrip);
							}

							count++;
						}
					}

					deviceListView.setDragDropSelectRectbyId(R.id.imgRight);
					// Rows from position 2 to the adapter count can be dragged, grabbed by the
					// right image.
					deviceListView.setDragRange(2, deviceAdapter.getCount());
					deviceListView.setDragDropMode(editMode);
					deviceAdapter.setItems(adapterItems);
				}
			} else if (event == ItemInfo.EventType.EVENT_IMG_LEFT_CLICK) {

			} else if (event == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK) {
			}
		}
	}

	/**
	 * Per-row data attached as the ItemInfo extra: list position, number, routing type, model,
	 * hardware version, name, MAC and online state. Defaults give an unknown type and empty
	 * strings.
	 */
	public class DeviceItem {
		int position;
		String mydlinkNo = "";
		DeviceType deviceType = DeviceType.UNKNOWN_DEVICE;
		String modelName = "";
		String modelVersion = "";
		String deviceName = "";
		String macAddress = "";
		boolean online;
	}
}
