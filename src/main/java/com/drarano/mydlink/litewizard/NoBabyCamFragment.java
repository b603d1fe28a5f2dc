/*
 * Shows the failure screen reached when the baby camera was not found, and drives the retry from
 * it. Rescan either starts a DCP scan at once or, when a router configuration was handed over,
 * starts CheckStatusHandler. On each message the handler checks the Wi-Fi link, SSID and IP, then
 * reconnects to the router, waits, or calls scanForCamera once the phone is on the router with an
 * address other than the camera's AP-mode one. The scan callbacks match the stored AttachDevice by
 * MAC and open the set-password step. A queued check is dropped in onPause and restarted in
 * onResume, and the right button finishes setup.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import java.lang.ref.WeakReference;
import java.util.List;

public class NoBabyCamFragment extends WizardBase {

	private View rootView;
	private WizardData wizardData;

	final String screenName = "Wizard_NoBabyCamView";

	/**
	 * Delay in milliseconds before the next status check after each connect attempt or each round
	 * that finds the link not yet usable.
	 */
	private final int connectTimeoutMs = 7000;
	private CheckStatusHandler statusHandler;
	/**
	 * Set by onPause only when it actually removed a queued check, so onResume restarts the loop
	 * only if one was running.
	 */
	private boolean statusCheckPending;
	/**
	 * Number of handler rounds that do work; the round after them only closes the loading dialog.
	 */
	private final int maxRetries = 5;
	private WifiManager wifiManager;
	private WifiConfiguration routerConfig;

	public NoBabyCamFragment() {
		super();
	}


	private DialogCallback loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initialStep = 15;

		rootView = super.onCreateView(inflater, container, savedInstanceState);

		loadingDialog = WizardUtils.createPanel(getActivity(), "", 500000, null);

		// The handler starts with maxRetries rounds, and onLeftClick resets the count before each
		// new check loop.
		statusHandler = new CheckStatusHandler(this, maxRetries);

		dcpManager = DcpController.getInstance(getActivity().getApplicationContext());

		wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

		// A missing or mistyped entry leaves wizardData as a fresh empty object and routerConfig
		// null, and a null routerConfig makes Rescan scan directly.
		Object ret = getData("WizardLIBDataDef");
		if(ret != null && ret instanceof WizardData)
			wizardData = (WizardData) ret;

		if(wizardData == null)
			wizardData = new WizardData();

		ret = getData("ConnRouterConfig");
		if(ret != null && ret instanceof WifiConfiguration)
			routerConfig = (WifiConfiguration) ret;

		TextView noBabyCamInfo = (TextView) rootView.findViewById(R.id.no_babycam_info);

		String info = getActivity().getResources().getString(R.string.mobile_connect_router_desc);
		// The resource text holds literal backslash-n pairs; this turns each pair into a real line
		// break before display.
		info = info.replace("\\n", "\n");
		noBabyCamInfo.setText(info);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Message 1 is the status-check message; removing it halts the loop while paused, and the
		// scan is stopped and the DCP client reset as well.
		if(statusHandler != null && statusHandler.hasMessages(1)){
			statusHandler.removeMessages(1);
			statusCheckPending = true;
		}

		if(dcpManager != null){
			dcpManager.stopScan();
			dcpManager.resetClient();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Restarts after 10 ms without resetting retriesLeft, so rounds used before the pause
		// still count.
		if(statusCheckPending && statusHandler != null){
			statusCheckPending = false;
			scheduleStatusCheck(10);
		}
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.no_babycam_view;
	}

	@Override
	protected boolean isSplitLayoutAllowed() {
		return true;
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		getTitleBarConfig().title = getResources().getString(R.string.failed_title);
		return getTitleBarConfig();
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		getBottomBarSettings().mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
		getBottomBarSettings().leftText = getResources().getString(R.string.rescan);
		// Only the label depends on wizardData.isReady(); onRightClick finishes setup in both
		// cases.
		if(wizardData != null && wizardData.isReady()){
			getBottomBarSettings().rightText = getResources().getString(R.string.close);
		}
		else{
			getBottomBarSettings().rightText = getResources().getString(R.string.local_list) ;
		}
		return getBottomBarSettings();
	}

	@Override
	protected void onLeftClick() {
		loadingDialog.onOpen();
		// Without a router SSID there is nothing to reconnect to, so the scan starts at once;
		// otherwise the loop gets a full retry count and its first round runs after 10 ms.
		if(routerConfig == null || routerConfig.SSID == null)
			scanForCamera();
		else{
			statusHandler.setRetriesLeft(maxRetries);
			statusHandler.sendEmptyMessageDelayed(1, 10);
		}
	}

	@Override
	protected void onRightClick() {
		goToSetupFinish();
	}

	@Override
	public void onHostBack() {
		popFragment();
	}

	private void goToSetupFinish(){

		setActivityData("FinishSetupDirect", null);
	}

	public void scheduleStatusCheck(int delay_ms){
		statusHandler.sendEmptyMessageDelayed(1, delay_ms);
	}

	public void connectToRouter(){
		try {
			if (routerConfig != null && wifiManager != null) {

				Logger.debug(screenName, "mobileConnectWifi", "Connect to Router");
				boolean isConnected = WifiUtils.connectToNetwork(wifiManager, routerConfig);
				if(!isConnected){

				}
				// The next check is queued whatever the connect call returns, and the catch below
				// queues it too, so the handler loop always decides the next step.
				scheduleStatusCheck(connectTimeoutMs);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
			Logger.debug(screenName, "mobileConnectWifi", ex.getMessage());
			scheduleStatusCheck(connectTimeoutMs);
		}
	}

	public void scanForCamera(){
		// Cleared for each new scan; onDeviceFound sets it once the target is seen, so a later
		// onScanComplete returns early instead of opening the password step twice.
		scanFinished = false;
		Logger.debug(screenName, "toScanCamByDCP", "Scan Camera");
		// The last argument to startScan works out to 300000 (5 × 60 × 1000).
		dcpManager.startScan(new DcpController.DiscoveryCallback() {
			@Override
			public void onScanComplete() {
				if (scanFinished) {
					return;
				}
				deviceLink.logDcpStatus(dcpManager);
				if(loadingDialog != null)
					loadingDialog.onClose();
				// On completion the found devices are checked once more: a match opens the
				// password step, otherwise only a timeout line is logged.
				if(!isBabyCamFound())
					deviceLink.logMessage("TIMEOUT");
				else
					openSetPassword();
			}

			@Override
			public void onDeviceFound() {
				Logger.debug(screenName, "onAddDCPDevices", " ");
				// Every device report triggers a full MAC check against AttachDevice, and only the
				// first match stops the scan and moves on.
				if (!isBabyCamFound() || scanFinished) {
					return;
				}

				deviceLink.logDcpStatus(dcpManager);
				DcpController.getInstance(getActivity()).stopScan();
				DcpController.getInstance(getActivity()).resetClient();
				scanFinished = true;
				if(loadingDialog != null)
					loadingDialog.onClose();
				openSetPassword();
			}

			private void openSetPassword() {
				try {
					DcpDevice camera = null;
					Object ret = getData("AttachDevice");
					if(ret != null && ret instanceof DcpDevice)
						camera = (DcpDevice) ret;
					// The camera passed on is null when AttachDevice is absent; any exception here
					// is logged and the screen stays as it is.
					WizardFlow.getInstance(getActivity()).setDevicePassword(camera);

					pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
				}
				catch (Exception ex){
					ex.printStackTrace();
					Logger.debug(screenName, "mobileConnectWifi", ex.getMessage());
				}
			}
		}, 5 * 60 * 1000);
		deviceLink.logMessage(dcpManager.getMaskedLastMessage());

	}


	/**
	 * Created in onCreateView, so its messages run on the main thread. It reaches the fragment
	 * through a WeakReference, so a queued message does not keep the fragment reachable, and once
	 * the fragment is gone a message does nothing.
	 */
	static class CheckStatusHandler extends Handler {

		private int retriesLeft = 5;
		private final WeakReference<NoBabyCamFragment> activityRef;

		public CheckStatusHandler(NoBabyCamFragment activity, int maxRetries){
			activityRef = new WeakReference<NoBabyCamFragment>(activity);
			retriesLeft = maxRetries;
		}

		public void setRetriesLeft(int maxRetries){
			retriesLeft = maxRetries;
		}

		@Override
		public void handleMessage(Message msg) {
			NoBabyCamFragment activity = activityRef.get();
			if(activity == null)
				return;

			// Trace with five retries: rounds at 5 down to 1 do work, the round at 0 falls to the
			// last branch and closes the dialog, and any later message finds -1 here and closes it
			// again.
			if(retriesLeft <0 ) {
				if(activity.loadingDialog != null)
					activity.loadingDialog.onClose();
				return;
			}

			WifiInfo conn = activity.wifiManager.getConnectionInfo();
			String ssid = conn.getSSID();
			String ip = WizardUtils.intToIp(conn.getIpAddress());

			if(WifiUtils.isLinkReady(activity.wifiManager) && retriesLeft >0){
				// Android reports SSIDs wrapped in double quotes, so both sides lose their quotes
				// before the comparison.
				String strSSID = activity.routerConfig.SSID.replace("\"", "");
				ssid = ssid.replace("\"", "");

				Logger.debug(activity.screenName, "CheckStatusHandler", "wifi ssid = " + ssid + "  strSSID = " + strSSID + "  ip=  " + ip);

				String apModeIP = "";
				Object ret = activity.getData("DEVICE_APMODE_IP");
				if(ret != null && ret instanceof String){
					apModeIP = (String) ret;

				}
				// Same SSID plus a non-empty IP different from DEVICE_APMODE_IP ends the loop by
				// starting the scan, which queues no further check; an empty or equal IP waits
				// another connectTimeoutMs.
				if(ssid !=null &&  ssid.compareTo(strSSID) == 0 ){
					if(ip.length() > 0 && apModeIP.compareTo(ip) != 0){
						activity.scanForCamera();
					}
					else{
						Logger.debug(activity.screenName, "CheckStatusHandler", " connect to router (retry) " + retriesLeft);
						activity.scheduleStatusCheck(activity.connectTimeoutMs);
					}
				}
				else{
					// A different SSID means the phone is on another network, so it reconnects,
					// and connectToRouter queues the next check.
					activity.connectToRouter();
				}
			}
			else if(!WifiUtils.isLinkReady(activity.wifiManager) && retriesLeft >0){
				Logger.debug(activity.screenName, "CheckStatusHandler", " connect to router");
				activity.connectToRouter();
			}
			else if(retriesLeft >0){
				activity.scheduleStatusCheck(activity.connectTimeoutMs);
			}
			else{
				activity.loadingDialog.onClose();
			}
			// Counted on every path that reached the branches, including the one that started the
			// scan.
			retriesLeft--;

			super.handleMessage(msg);
		}
	}



	private boolean scanFinished ;

	private DcpController dcpManager;

	/**
	 * True only when an AttachDevice is stored and DCP has found a device with the same MAC
	 * ignoring case, so aa:bb:cc matches AA:BB:CC; no stored device gives false.
	 */
	public boolean isBabyCamFound() {
		List<DcpDevice> dcpDevices = dcpManager.getDevices();

		if(wizardData.cameras != null){

		}

		DcpDevice targetDevice = null;
		Object ret = getData("AttachDevice");
		if(ret != null && ret instanceof DcpDevice)
			targetDevice = (DcpDevice) ret;

		if(targetDevice != null)
		{
			Logger.debug(screenName, "getBabyCam", "////////////>>>>>>>>>>>> attach device " + targetDevice.getMac());
			for(DcpDevice device: dcpDevices) {
				Logger.debug(screenName, "getBabyCam", "////////////>>>>>>>>>>>> device " + device.getMac());
				if (device.getMac().compareToIgnoreCase(targetDevice.getMac()) == 0)
					return true;
			}
			return false;
		}
		return false;
	}
}
