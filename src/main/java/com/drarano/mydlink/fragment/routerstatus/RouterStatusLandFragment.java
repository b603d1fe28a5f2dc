/*
 * Builds and refreshes a landscape router status screen: model name, 2.4GHz and 5GHz SSIDs, WAN
 * and LAN IP, upload and download speed, and three device lists (connected, suspect, blocked), all
 * read from the RouterSettings singleton. Router events arrive as RouterEvent values in the
 * Handler created in bindViews, and CONNECT_SUCCESS drives updateStatus, which redraws the status
 * rows, the device lists and the bottom bar. Tapping a device row opens a block or unblock dialog.
 * That dialog edits MAC filter and WLAN ACL entries in RouterSettings, flips the row's cached
 * "iconstate" and redraws from the cached lists. The three list fields act as caches that
 * buildDeviceLists fills only while they are null, so clearDeviceLists must run first whenever the
 * lists should be re-read from RouterSettings. The reset/apply bottom bar is shown only while
 * RouterSettings reports pending changes.
 */
package com.drarano.mydlink.fragment.routerstatus;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.router.RouterController;
import com.drarano.framework.router.RouterController.RouterEvent;
import com.drarano.framework.router.RouterSettings;
import com.drarano.framework.router.RouterSettings.DhcpClientField;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Landscape variant that fills in the view binding, list building and dialog hooks of
 * RouterStatusFragment, which owns the shared fields used here (routerHandler, routerCtrl,
 * connected, progressDialog and others).
 */
public class RouterStatusLandFragment extends RouterStatusFragment{
	private String TAG = "RTStatusFgmtLand"; 
	private LinearLayout statusLayout;
	private LinearLayout connectedLayout;
	private LinearLayout suspectLayout;
	private LinearLayout blockedLayout;
	/**
	 * Cached rows for the three lists, one map per row with keys "name", "address" ("IP/ MAC"
	 * form) and "iconstate" ("0" or "1"). Null means buildDeviceLists must rebuild that list from
	 * RouterSettings; the click listeners index into these same lists.
	 */
	ArrayList<HashMap<String, String>> connectedDevices;
	ArrayList<HashMap<String, String>> suspectDevices;
	ArrayList<HashMap<String, String>> blockedDevices;	
	/**
	 * MAC of the device whose DNS history was requested, stored before the request so the
	 * ROUTER_HISTORY_REFRESH branch of the handler knows which device to show.
	 */
	private String selectedMac;
	
	@Override
	protected int getLayoutId() {
		return R.layout.router_status_landscape;
	}

	@Override
	protected void bindViews(View view) {
		// The handler runs on the thread that creates it, so the UI updates in each branch happen
		// there, not on the router thread that posts the events.
		routerHandler = new Handler(){
            @Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				RouterEvent event;
				try{	
					// Every message is expected to carry a RouterEvent in obj; any other object
					// throws ClassCastException and a null obj throws NullPointerException in the
					// switch, and the catch below only logs either one.
					event = (RouterEvent) msg.obj;	
					switch(event){
					case ROUTER_SPEED_REFRESHED:
						Logger.debug(TAG, "handleMessage", "Trace: ROUTER_SPEED_REFRESHED");
						updateSpeed();
						dismissProgress();
						break;
					// Only logged; no redraw happens for an API change.
					case ROUTER_API_CHANGE:
						Logger.debug(TAG, "handleMessage", "Trace: ROUTER_API_CHANGE");
						break;
					case ROUTER_COMMAND_TIMEOUT:
						Logger.debug(TAG, "handleMessage", "Trace: ROUTER_COMMAND_TIMEOUT");
						dismissProgress();
						break;
					case CONNECT_SUCCESS:
						Logger.debug(TAG, "handleMessage", "Trace: CONNECT_SUCCESS");
						connected = true;
						updateStatus();
						dismissProgress();
						break;
					case ROUTER_ERROR:
						Logger.debug(TAG, "handleMessage", "Trace: ROUTER_ERROR");
						dismissProgress();
						// The progress dialog is dismissed before the timeout dialog opens, so the
						// two are never on screen together.
						showTimeoutDialog();
						break;
					case ROUTER_HISTORY_REFRESH:
						Logger.debug(TAG, "handleMessage", "Trace: ROUTER_HISTORY_REFRESH");
						dismissProgress();
						// Reads selectedMac, which the history button sets before it calls
						// refreshDnsQuery.
						showHistoryDialog(selectedMac);
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
					Logger.error(TAG, "handleMessage", e.getMessage());
				}
			}
	    };
		statusIcon = (ImageView)view.findViewById(R.id.router_status_icon);  
		routerIcon = (ImageView)view.findViewById(R.id.router_icon); 
		
		refreshSpeedLayout = (LinearLayout)view.findViewById(R.id.router_refresh_speed);
		uploadSpeedText = (TextView)view.findViewById(R.id.txtUploadSpeed);
		downloadSpeedText = (TextView)view.findViewById(R.id.txtDownloadSpeed);
		uploadUnitText = (TextView)view.findViewById(R.id.txtUploadUnit);
		downloadUnitText = (TextView)view.findViewById(R.id.txtDownloadUnit);
		statusLayout = (LinearLayout)view.findViewById(R.id.lnrStatus);
		// Must run after statusLayout is found, because it adds the five placeholder rows into it.
		fillStatusLabels();

		connectedLayout = (LinearLayout)view.findViewById(R.id.lnrConnectDev);
		suspectLayout = (LinearLayout)view.findViewById(R.id.lnrSuspectDev);
		blockedLayout = (LinearLayout)view.findViewById(R.id.lnrBlockDev); 
		
		// Shows the three "no devices" placeholders until the first CONNECT_SUCCESS triggers
		// buildDeviceLists.
		resetEmptyLists();
		    	
		// bind shared tunnel controller, current device and its features
		tunnelCtrl = (CameraSettings) getData("id_tunnel_ctrl");
		currentDevice = (CameraModels) getData("id_current_device");
		deviceFeatures = (List<Integer>) getData("id_device_features");
		// initialize display data
		Bitmap defaultImage = DeviceFragmentUtils.loadDeviceBitmap(getActivity(), currentDevice.getModelName(), currentDevice.getDeviceKey());	  
		
		// Falls back to the model's default image when no device image could be loaded.
		if(defaultImage == null)		
		{
			defaultImage = LiteUtils.getDefaultDeviceImage(getActivity(), currentDevice.getModelName());
			Logger.debug(TAG, "initView", "Trace: Use default device image.");
		}
		routerIcon.setImageBitmap(defaultImage); // init router icon.		
		
		// Built once here but only shown when updateBottomBar finds pending changes; left is reset
		// and right is apply.
		bottomBar = new BottomBarConfig();
		bottomBar.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;                                              
		bottomBar.leftText = getString(R.string.reset);          
		bottomBar.rightText = getString(R.string.apply);
		// The fragment keeps this dialog in progressDialog; the history button replaces it with a
		// fresh one each time it is pressed.
		progressDialog = ((DialogHost)getActivity()).createLoadingDialog
				(getString(R.string.progressLoadSettings), 180000, null);
		
		// Hands the activity context to the shared RouterSettings before any of its getters are
		// called from this screen.
		RouterSettings.getInstance().setContext(getActivity());
	}

	/**
	 * Draws the five status rows with titles and empty content, so the layout has its shape before
	 * any router data arrives.
	 */
	protected void fillStatusLabels() {
		// clear the status list
		statusLayout.removeAllViews();
		// inflate the status list
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		// Row order is fixed: 0 model, 1 SSID 2.4GHz, 2 SSID 5GHz, 3 WAN IP, 4 LAN IP; the tag on
		// each row is this index.
		for (int i = 0; i < 5; i++) {
			View view = inflater.inflate(R.layout.router_status_item_land, null);
			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			TextView txtContent = (TextView) view.findViewById(R.id.txtContent);
			
			if (i == 0) {
				txtTitle.setText(getString(R.string.model_name));
			} else if (i == 1) {
				txtTitle.setText(getString(R.string.network_name) + "(2.4GHz)");
			} else if (i == 2) {
				txtTitle.setText(getString(R.string.network_name) + "(5GHz)");
			} else if (i == 3) {
				txtTitle.setText(getString(R.string.wanIp));
			} else if (i == 4) {
				txtTitle.setText(getString(R.string.lanIp));
			}
			txtContent.setText("");

			view.setTag(i);
			statusLayout.addView(view);
		}
	}

	/**
	 * Rebuilds the status rows with live values. A row whose feature is missing is skipped, so the
	 * screen shows three to five rows.
	 */
	protected void updateStatusRows() {
		statusLayout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		int length = 5;
		
		for (int i = 0; i < length; i++) {
			View view = inflater.inflate(R.layout.router_status_item_land, null);
			view.setBackgroundResource(R.drawable.all_listentry_right_normal);
			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			TextView txtContent = (TextView) view.findViewById(R.id.txtContent);
			
			if (i == 0) {
				txtTitle.setText(getString(R.string.model_name));
				txtContent.setText(currentDevice.getModelName());
			} else if (i == 1) {
				txtTitle.setText(getString(R.string.network_name) + "(2.4GHz)");
				
				if (deviceFeatures.contains(RouterController.FEATURE_WIRELESS)) {
					String content = RouterSettings.getInstance().getWireless24gField
							(RouterSettings.WirelessField24g.SSID).toString();
					// SSIDs longer than 16 characters are cut to 16 plus "...": a 20-character
					// SSID shows as 19 characters, and a 16-character SSID stays as it is.
					if(content.length() > 16){
						content = content.substring(0, 16).concat("...");
					}
					txtContent.setText(content);
				} else {
					// Setting view to null drops this row; the check below then skips addView.
					view = null;
				}
			} else if (i == 2) {
				txtTitle.setText(getString(R.string.network_name) + "(5GHz)");
				
				if (deviceFeatures.contains(RouterController.FEATURE_WIRELESS_5G)) {
					String content = RouterSettings.getInstance().getWireless5gField
							(RouterSettings.WirelessField5g.SSID);
					if(content.length() > 16){
						content = content.substring(0, 16).concat("...");
					}
					txtContent.setText(content);
				} else {
					view = null;
				}
			} else if (i == 3) {
				txtTitle.setText(getString(R.string.wanIp));
				txtContent.setText(RouterSettings.getInstance().getInternetField
						(RouterSettings.InternetField.IP_ADDRESS));
			} else if (i == 4) {
				txtTitle.setText(getString(R.string.lanIp));
				txtContent.setText(RouterSettings.getInstance().getNetworkField
						(RouterSettings.NetworkField.LAN_NETWROK_ADDRESS));
			}
			
			// Tags keep the fixed row index even when rows are dropped, so without 5G support the
			// tags are 0, 1, 3, 4.
			if (view != null) {
				view.setTag(i);
				statusLayout.addView(view);
			}
			
		}
	}

	/**
	 * Clears the three list containers and puts one "no devices" placeholder into each, for a
	 * total of three.
	 */
	protected void resetEmptyLists() {
		connectedLayout.removeAllViews();
		suspectLayout.removeAllViews();
		blockedLayout.removeAllViews(); 
				
		// Loop index picks the container: 0 connected, 1 suspect, 2 blocked.
		for(int i=0; i<3; i++){
			LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			View view = inflater.inflate(R.layout.router_empty_item, null);
			view.setId(R.id.empty_item);
			TextView showText = (TextView)view.findViewById(R.id.txtEmpty);
			showText.setVisibility(View.VISIBLE);
			
			switch(i){
			case 0:
				showText.setText(getString(R.string.router_no_connection_list));
				connectedLayout.addView(view); 
				break;
			case 1:
				showText.setText(getString(R.string.router_no_suspect_list));
				suspectLayout.addView(view); 
				break;
			case 2:
				showText.setText(getString(R.string.no_blocked_list));
				blockedLayout.addView(view); 
				break;	
			}						
		}				
	}

	/**
	 * Fills each cached list from RouterSettings only when it is null, then redraws all three
	 * containers from the cache or a placeholder. Block and unblock rely on the cache: they flip
	 * "iconstate" in a cached map and call this, so the icon changes without the list being
	 * re-read.
	 */
	protected void buildDeviceLists() {
		connectedLayout.removeAllViews();
		suspectLayout.removeAllViews();
		blockedLayout.removeAllViews();  

		ArrayList<HashMap<String, String>> arrConnectedDev = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> arrSuspectDev = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> arrBlockDev = new ArrayList<HashMap<String, String>>();
		
		//Connected devices list
		if(connectedDevices == null){
					
			// Connected rows come from the DHCP client table, one candidate per index from 0 to
			// count minus one.
			int dhcpCount = RouterSettings.getInstance().getDhcpClientCount();
			
			for(int i=0; i<dhcpCount; i++){
				// Only clients for which isDeviceConnected returns false are listed here; the same
				// test later sends a tapped row to the block or unblock dialog.
				if(!isDeviceConnected(RouterSettings.getInstance()
						.getDhcpClientField(DhcpClientField.MAC, i))){
					String hostname;
					hostname = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.HOST_NAME, i);
				
					// An empty hostname is shown as "--"; names over 16 characters are cut as for
					// the SSIDs.
					if(hostname.equalsIgnoreCase("")){
						hostname = "--";
					}
				
					if(hostname.length() > 16){
						hostname = hostname.substring(0, 16).concat("...");
					}
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", hostname);
					// The "/ " separator matters: the click listeners and dialogs split "address"
					// on it and take element 1 as the MAC.
					map.put("address", RouterSettings.getInstance().getDhcpClientField
							(DhcpClientField.IP_ADDRESS, i) + "/ " + RouterSettings.getInstance().getDhcpClientField
							(DhcpClientField.MAC, i));
					// Every row starts at "0"; only the dialogs change it.
					map.put("iconstate", "0");
				
					arrConnectedDev.add(map);
					Logger.info(TAG, "getDeviceLists", "Trace: arrConnectedDev add name = " + 
								 map.get("name") + " ,address = " + map.get("address"));	
				}
			}
			// Stored even when empty, so an empty list is cached and not rebuilt until
			// clearDeviceLists runs.
			connectedDevices = arrConnectedDev;
		}else{
			arrConnectedDev = connectedDevices;
		}
		
		//Suspect device list	
		if(suspectDevices == null){
						
				// Suspect rows come from the event history entries, which the code treats as MAC
				// strings.
				int historyCount = RouterSettings.getInstance().getEventHistoryCount();
				
				for (int i = 0; i < historyCount; i++) {
					if (!isDeviceConnected(RouterSettings.getInstance().getEventHistoryEntry(i))) {					
						HashMap<String, String> smap = new HashMap<String, String>();
						smap.put("name", "--");
						// No IP is known, so a dash pattern fills the IP part; splitting on "/ "
						// still yields the MAC at index 1.
						smap.put("address", "-  .  -  .  -  .  -/ " + RouterSettings.getInstance().getEventHistoryEntry(i));
						smap.put("iconstate", "0"); 
						arrSuspectDev.add(smap); 
						Logger.info(TAG,"getDeviceLists","Trace: arrSuspectDev add name = " + 
									smap.get("name") + " ,address = " + smap.get("address"));					
					}
				}
			suspectDevices = arrSuspectDev;
		}else{
			arrSuspectDev = suspectDevices;
		}
				
		//Blocked devices list
		if(blockedDevices == null){
			// When the MAC filter mode equals "1" nothing is read, blockedDevices stays null and
			// the blocked list shows its placeholder on every rebuild.
			if (!RouterSettings.getInstance().getMacFilterMode().equals("1")) {
				int macAclCount = RouterSettings.getInstance().getMacFilterCount();
		    	
				for (int i = 0; i < macAclCount; i++) {
					String hostname = RouterSettings.getInstance().getMacFilterHostname(i);
					
					if(hostname.equalsIgnoreCase("")){
						hostname = "--";
					}
		    	
					if(hostname.length() > 16){
						hostname = hostname.substring(0, 16).concat("...");
					}
					
					HashMap<String, String> bmap = new HashMap<String, String>();
		    		bmap.put("name", hostname);
		    		bmap.put("address", "-  .  -  .  -  .  -/ " + RouterSettings.getInstance().getMacFilterAddr(i)); 				
		    		bmap.put("iconstate", "0"); 
		    		arrBlockDev.add(bmap); 
		    		Logger.info(TAG,"getDeviceLists","Trace: arrBlockDev add name = " + 
		    				bmap.get("name") + " ,address = " + bmap.get("address"));		    		
				}
				// Set only inside the mode check, so a mode of "1" leaves the cache unset.
				blockedDevices = arrBlockDev;
			}	    	    
		}else{
			arrBlockDev = blockedDevices;
		}
		
	    // Create all list views
		for(int i=0; i<3; i++){
			LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			View view = inflater.inflate(R.layout.router_empty_item, null);
			view.setId(R.id.empty_item);	
			TextView showText = (TextView)view.findViewById(R.id.txtEmpty);
			showText.setVisibility(View.VISIBLE);
			// Placed after setVisibility, so it cannot prevent a failure from a missing txtEmpty.
			if(showText != null){
			switch(i){
			case 0:
				if(arrConnectedDev.size()==0){
					showText.setText(getString(R.string.router_no_connection_list));
					connectedLayout.addView(view); 
				}else{
					for (int j = 0; j < arrConnectedDev.size(); j++) {
						LayoutInflater rlInflate = (LayoutInflater) this.getActivity().
								getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
						View rlView = rlInflate.inflate(R.layout.router_connectionlist_item, null);
						
						ImageView imgIcon = (ImageView) rlView.findViewById(R.id.router_connection_icon);
						TextView deviceName = (TextView) rlView.findViewById(R.id.device_name);
						TextView deviceAddress = (TextView) rlView.findViewById(R.id.router_list_address);
						ImageView imgMore = (ImageView) rlView.findViewById(R.id.imgDeviceMore);
				    	
				    	imgMore.setVisibility(View.GONE);

				    	HashMap<String, String> map = arrConnectedDev.get(j);
				    	deviceName.setText(map.get("name"));
				    	deviceAddress.setText(map.get("address"));
				    	
				    	// Connected rows show connection1 for "0" and connection2 for "1".
				    	if (map.get("iconstate").equals("0")) {
							imgIcon.setImageResource(R.drawable.icon_3_connection1);
						} else {
							imgIcon.setImageResource(R.drawable.icon_3_connection2);
						} 
				    	// The row id is its list position. The click listeners read it back
				    	// through getId() as the index into the list.
				    	rlView.setId(j);	
				    	rlView.setOnClickListener(new ConnectedDeviceClickListener());
				    	connectedLayout.addView(rlView);
					}					
				}
				break;
			case 1:
				if(arrSuspectDev.size()==0){
					showText.setText(getString(R.string.router_no_suspect_list));
					suspectLayout.addView(view); 
				}else{
					for (int j = 0; j < arrSuspectDev.size(); j++) {
						LayoutInflater rlInflate = (LayoutInflater) this.getActivity().
								getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
				    	View rlView = rlInflate.inflate(R.layout.router_connectionlist_item, null);
				    	ImageView imgIcon = (ImageView)rlView.findViewById(R.id.router_connection_icon);
				    	TextView deviceName = (TextView)rlView.findViewById(R.id.device_name);
				    	TextView deviceAddress = (TextView)rlView.findViewById(R.id.router_list_address);
				    	ImageView imgMore = (ImageView) rlView.findViewById(R.id.imgDeviceMore);
				    	
				    	imgMore.setVisibility(View.GONE);
				    	
						HashMap<String, String> map = arrSuspectDev.get(j); 
						deviceName.setText(map.get("name"));				
						deviceAddress.setText(map.get("address"));

				    	// Suspect rows show the suspect icon for "0" and connection2 for "1".
				    	if(map.get("iconstate").equals("0")){
				    		imgIcon.setImageResource(R.drawable.icon_3_suspect);						
				    	} else{
				    		imgIcon.setImageResource(R.drawable.icon_3_connection2);
				    	}
				    	rlView.setId(j);
				    	rlView.setOnClickListener(new SuspectDeviceClickListener());
				    	suspectLayout.addView(rlView);
					}
				}
				break;
			case 2:
				if(arrBlockDev.size()==0){
					showText.setText(getString(R.string.no_blocked_list));
					blockedLayout.addView(view); 
				}
				else{
					for (int j = 0; j < arrBlockDev.size(); j++) {
						LayoutInflater rlInflate = (LayoutInflater) this.getActivity().
								getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
				    	View rlView = rlInflate.inflate(R.layout.router_connectionlist_item, null);
				    	ImageView imgIcon = (ImageView)rlView.findViewById(R.id.router_connection_icon);
				    	TextView deviceName = (TextView)rlView.findViewById(R.id.device_name);
				    	TextView deviceAddress = (TextView)rlView.findViewById(R.id.router_list_address);
				    	ImageView imgMore = (ImageView) rlView.findViewById(R.id.imgDeviceMore);
				    	
				    	imgMore.setVisibility(View.GONE);
				    	
						HashMap<String, String> map = arrBlockDev.get(j); 
						deviceName.setText(map.get("name"));				
						deviceAddress.setText(map.get("address"));

				    	// Blocked rows reverse the connected mapping: "0" shows connection2 and
				    	// "1" shows connection1.
				    	if(map.get("iconstate").equals("0")){
				    		imgIcon.setImageResource(R.drawable.icon_3_connection2);							
				    	} else{
				    		imgIcon.setImageResource(R.drawable.icon_3_connection1);		
				    	}
				    	rlView.setId(j);	
				    	rlView.setOnClickListener(new BlockedDeviceClickListener());
				    	blockedLayout.addView(rlView);
					}
				}		
				break;
			}
		}
	  }
	}

	/**
	 * Starts saveSettingsAndReboot on a new thread and, without waiting for it, clears and
	 * rebuilds the lists and hides the bottom bar. The catch only covers these steps; a failure
	 * inside run() happens on the other thread.
	 */
	@Override
	protected void doSaveAndReboot() {
		try {	
			Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
					routerCtrl.saveSettingsAndReboot();
				}
			});
			thread.start();
			// Clearing first makes the next buildDeviceLists re-read all three lists from
			// RouterSettings.
			clearDeviceLists();
			buildDeviceLists();
			applyBottomBarConfig(null);
		} 
		catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "doSaveReboot", e.getMessage());
		}
	}

	/**
	 * Restores RouterSettings, drops the cached lists, redraws everything from the restored
	 * values, then hides the bottom bar.
	 */
	@Override
	protected void doReset() {
		try {
			RouterSettings.getInstance().restore(); // restore settings
			clearDeviceLists();
			
			updateStatus();
			// Runs after updateStatus, which may already have shown the bar, so the bar ends up
			// hidden whatever hasChanges reports.
			applyBottomBarConfig(null);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "doReset", e.getMessage());
		}
	}

	/**
	 * Only the speed area gets a listener here; device rows get theirs in buildDeviceLists.
	 */
	@Override
	protected void setClickListeners() {		
		this.refreshSpeedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap does nothing until CONNECT_SUCCESS has set connected and the network check
				// passes.
				if(connected && checkNetworkState())
					refreshSpeed();
			}
		});
		
	}

	
	/**
	 * Empties and nulls each cached list, which is what makes buildDeviceLists read RouterSettings
	 * again.
	 */
	protected void clearDeviceLists() {
		if (this.connectedDevices != null) 
		{
			this.connectedDevices.clear(); 
			this.connectedDevices = null;
		}
		
		if (this.suspectDevices != null) 
		{
			this.suspectDevices.clear();
			this.suspectDevices = null;
		}
		
		if (this.blockedDevices != null) 
		{
			this.blockedDevices.clear(); 
			this.blockedDevices = null;
		}
	}

	/**
	 * Speed is refreshed only with FEATURE_ADVANCED; rows and lists are redrawn in every case. Any
	 * exception ends the sequence at that step and is only logged.
	 */
	@Override
	protected void updateStatus() {
		try {
			updateStatusIcon();
			if (deviceFeatures.contains(RouterController.FEATURE_ADVANCED)) {            
				updateSpeed();
			}
			
			updateStatusRows();	
			// Uses the cached lists when present, so after a reconnect the caller must call
			// clearDeviceLists for fresh data.
			buildDeviceLists();
			updateBottomBar();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "updateTextField", e.getMessage());
		}
	}

	/**
	 * Shows the reset/apply bar while RouterSettings has unsaved changes and removes it otherwise;
	 * called after every block or unblock.
	 */
	protected void updateBottomBar() {
		if (RouterSettings.getInstance().hasChanges()) {
			Logger.info(TAG, "checkBottomBar", "Trace: getSettingsChanged = true");
			applyBottomBarConfig(bottomBar); // reloadBottomBarFrag
		} else {
			Logger.info(TAG, "checkBottomBar", "Trace: getSettingsChanged = false");
			applyBottomBarConfig(null); // removeBottomBarFrag
		}		
	}

	/**
	 * Drops the cached lists before releaseResources.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		clearDeviceLists();
		releaseResources();
	}	
	
	/**
	 * The MAC is read from the row's address at the view id position. isDeviceConnected(mac) picks
	 * between the block dialog and the unblock dialog.
	 */
	public class ConnectedDeviceClickListener implements View.OnClickListener {
    	@Override
		public void onClick(View v) {
    		// Row ids are list positions set in buildDeviceLists, so position indexes
    		// connectedDevices directly.
    		final int position=v.getId();
    		// For an address such as "IP/ MAC", splitting on "/ " gives ["IP", "MAC"], and element
    		// 1 is the MAC.
    		String mac = connectedDevices.get(position).get("address").split("/ ")[1];
    		
    		if (!isDeviceConnected(mac)) {
    			showConnectedDeviceDialog(connectedDevices, position);	
    		} else {
    			showUnblockDialog(connectedDevices, position, mac);
    		}
    	}
    } 
	
	/**
	 * Looks up the row's DHCP index again by MAC, so the title, history and block actions use the
	 * current DHCP table and not the cached row text.
	 */
	private void showConnectedDeviceDialog(final ArrayList<HashMap<String, String>> list, final int position) {
		final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);	
		dialog.setContentView(R.layout.router_connecteddevice_newdialog);
										
        // For setup Title of the Dialog
		TextView title = (TextView)dialog.getWindow().findViewById(R.id.txtTitle);
		// dhcpIndexOf returns -1 when the MAC is no longer in the DHCP table.
		final int dhcpIndex = dhcpIndexOf(list.get(position).get("address").split("/ ")[1]);
		String hostname = RouterSettings.getInstance().getDhcpClientField
				(DhcpClientField.HOST_NAME, dhcpIndex);
		
		if(hostname.length() > 16){
			title.setText(hostname.substring(0, 16).concat("..."));
		}
		else
			title.setText(hostname);
		
		Button viewHistory_btn = (Button)dialog.getWindow().findViewById(R.id.btnviewHistory);
		Button cancel_btn = (Button)dialog.getWindow().findViewById(R.id.btncancelBlock);
    	
    	// DNS history is offered only for routers with FEATURE_ADVANCED.
    	if (!deviceFeatures.contains(RouterController.FEATURE_ADVANCED)) {
    		viewHistory_btn.setVisibility(View.GONE);
    	}
    	
    	viewHistory_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the request is sent so the handler's ROUTER_HISTORY_REFRESH branch
				// opens the history for this device.
				selectedMac = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, dhcpIndex);
	    		dismissProgress();
	    		progressDialog = ((DialogHost)getActivity()).createLoadingDialog
	    				(getString(R.string.progressLoadSettings), 180000, null);	    		
	    		progressDialog.onOpen();
	    		scheduleCommandTimeout(30);
	    		// The event ordinal is passed along so the reply comes back to the handler as
	    		// ROUTER_HISTORY_REFRESH.
	    		routerCtrl.refreshDnsQuery(RouterEvent.ROUTER_HISTORY_REFRESH.ordinal());
	    		
	    		dialog.dismiss();
			}
		});	
    	
    	Button block_btn = (Button)dialog.getWindow().findViewById(R.id.btnBlock);
		String custMac = RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, dhcpIndex);
		
		// The block button is hidden when the client's MAC matches this phone's own Wi-Fi MAC,
		// compared without case.
		if (custMac.equalsIgnoreCase(WifiUtils.getMacAddress2(getActivity()))) {
			block_btn.setVisibility(View.GONE);
		}	
		
		block_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts are read when the button is pressed, so a new entry goes at the end: with
				// 3 MAC filter entries and a maximum of 10, it is written at index 3.
				int macAclCount = RouterSettings.getInstance().getMacFilterCount();
	    		int wlanAclCount = RouterSettings.getInstance().getWlanAclCount();
	    			    			
				if (!isDeviceConnected(RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, dhcpIndex))) {
					
					// A full table is skipped with no message; the row's icon still flips below.
					if (macAclCount < RouterSettings.getInstance().getMaxMacFilterCount()) {
						RouterSettings.getInstance().setMacFilterEntry(macAclCount, RouterSettings.getInstance().
								getDhcpClientField(DhcpClientField.MAC, dhcpIndex),
								RouterSettings.getInstance().getDhcpClientField(DhcpClientField.HOST_NAME, dhcpIndex), "1");
					}
					
					// The WLAN ACL entry is added on its own limit check, so one table can gain
					// the device while the other is full.
					if (wlanAclCount < RouterSettings.getInstance().getMaxWlanAclCount()) {
						RouterSettings.getInstance().setWlanAclEntry(wlanAclCount, RouterSettings.getInstance().
								getDhcpClientField(DhcpClientField.MAC, dhcpIndex), "1");
					}			
					
					// Flips the cached "iconstate" in place; buildDeviceLists then redraws from
					// the cache with the other icon.
					HashMap<String, String> map = list.get(position);

					if (map.get("iconstate").equals("0")) {
						map.put("iconstate", "1");			
					} else {
						map.put("iconstate", "0");
					}	    				
	    			   					
					// Redraws and refreshes the bottom bar only when something was changed inside
					// this branch.
					buildDeviceLists();
					updateBottomBar();
				}
				
				// Guarded, since the dialog may already be gone when the click runs.
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
		});
		
		cancel_btn.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v)
			{									
				dialog.dismiss();		
			}
		});
		
		dialog.show();				
	}
	
	/**
	 * Linear search of the DHCP table using exact, case-sensitive equals; the first match wins.
	 */
	private int dhcpIndexOf(String mac) {
		int count = RouterSettings.getInstance().getDhcpClientCount();
		for (int i = 0; i < count; i++) {
			if (RouterSettings.getInstance().getDhcpClientField(DhcpClientField.MAC, i).equals(mac)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Lists the DNS addresses RouterSettings holds for the MAC, passing the "no history" string to
	 * getDnsAddresses.
	 */
	private void showHistoryDialog(String mac) {
		final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog); 	
        dialog.setContentView(R.layout.viewhistory_dialog);
	
		ListView historyList = (ListView)dialog.getWindow().findViewById(R.id.historyList);
    	
		ArrayAdapter<String> history = new ArrayAdapter<String>
				(getActivity(), R.layout.viewhistory_item,
				RouterSettings.getInstance().getDnsAddresses
				(mac, getResources().getString(R.string.no_history)));
	    	
		historyList.setAdapter(history);
		// Must run after setAdapter, because it measures the adapter's items.
		fitListViewHeight(historyList);
    	
		Button dismiss_btn = (Button)dialog.getWindow().findViewById(R.id.dismissbtn);
		dismiss_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Sizes the list to at most 7 item heights plus the dividers between them and 40 pixels of
	 * padding. Three 40px items with a 1px divider give 120 + 2 + 40 = 162, and ten 40px items with
	 * a 2px divider give 280 + 12 + 40 = 332. An empty list gives 40 − dividerHeight.
	 */
	private static void fitListViewHeight(ListView mylistview) {
		// the max item showed
		final int itemLimitNumbers = 7;
		
		// Assumes an ArrayAdapter, as set by showHistoryDialog; a null adapter leaves the height
		// unchanged.
		ArrayAdapter<String> mAdapter = (ArrayAdapter<String>) mylistview.getAdapter();

		if (mAdapter == null) {
			return;
		}	

		int totalHeight = 0;
		int count = mAdapter.getCount();		
		// With 12 entries only the first 7 are measured, so the list is 7 rows tall and the rest
		// scroll.
		int itemLimitBound = (count<=itemLimitNumbers)? count : itemLimitNumbers;
		      
		// A measure spec of 0 is UNSPECIFIED with size 0, so each row is measured at its natural
		// height.
		for (int i = 0; i < itemLimitBound; i++) {
			View listItem = mAdapter.getView(i, null, mylistview);
		
			// Get subView's height
			listItem.measure(0, 0);

			// Sum totalHeight of all subviews
			totalHeight += listItem.getMeasuredHeight();
		}
		
		ViewGroup.LayoutParams params = mylistview.getLayoutParams();
		// The divider count is one fewer than the measured rows, and the two 20s form the 40-pixel
		// padding.
		int dividerHeight = mylistview.getDividerHeight();
		
		// Get total height of all items devides
        params.height = totalHeight + (dividerHeight * (itemLimitBound - 1)) + 20 + 20;

		mylistview.setLayoutParams(params);
	}
	
	/**
	 * The MAC is read from the row's address at the row position. isDeviceConnected(mac) picks
	 * between the block dialog and the unblock dialog.
	 */
	public class SuspectDeviceClickListener implements View.OnClickListener {
    	@Override
		public void onClick(View v) {
    		final int position=v.getId();
    		String mac = suspectDevices.get(position).get("address").split("/ ")[1];
    		
    		if (!isDeviceConnected(mac)) {
    			showSuspectDeviceDialog(suspectDevices, position);	
    		} else {
    			showUnblockDialog(suspectDevices, position, mac);
    		}
    	}
    }
	
	/**
	 * Suspect rows have no hostname or DHCP entry, so the title is fixed to "--" and the history
	 * button is always hidden.
	 */
	private void showSuspectDeviceDialog(final ArrayList<HashMap<String, String>> list, final int position) {
		final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);	
		dialog.setContentView(R.layout.router_connecteddevice_newdialog);
										   
    	TextView title = (TextView)dialog.getWindow().findViewById(R.id.txtTitle);
		title.setText("--");
                
		Button history_btn = (Button)dialog.getWindow().findViewById(R.id.btnviewHistory);
		history_btn.setVisibility(View.GONE);
 		
		Button block_btn = (Button)dialog.getWindow().findViewById(R.id.btnBlock);
		block_btn.setText(R.string.blockThisDevice);
		block_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int wlanAclCount = RouterSettings.getInstance().getWlanAclCount();

				// Reads the MAC from the row again when pressed, using the same "/ " split.
				String mac = list.get(position).get("address").split("/ ")[1];
				// Both conditions must hold; if the WLAN ACL is full, nothing is added to either
				// table.
				if (!isDeviceConnected(mac)
						&& wlanAclCount < RouterSettings.getInstance().getMaxWlanAclCount()) {
					
					// Appends through addMacFilterEntry with "--" as the hostname; this method
					// does no count check of its own here.
					RouterSettings.getInstance().addMacFilterEntry(mac, "--", "1");

					RouterSettings.getInstance().setWlanAclEntry(wlanAclCount, mac, "1");
					
					HashMap<String, String> map = list.get(position);

					if (map.get("iconstate").equals("0")) {
						map.put("iconstate", "1");			
					} else {
						map.put("iconstate", "0");
					}	    				
	    			   					
					buildDeviceLists();
					updateBottomBar();
				}
				
				// Dismissed in every case, even when nothing was added.
				dialog.dismiss();				
			}
		});
		
		Button cancel_btn = (Button)dialog.getWindow().findViewById(R.id.btncancelBlock);
		cancel_btn.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {					
				dialog.dismiss();		
			}
		});
		
		dialog.show();				
	}

	/**
	 * Finds the MAC in the MAC filter and WLAN ACL tables, comparing without case, and offers to
	 * remove it from whichever holds it.
	 */
	private void showUnblockDialog(final ArrayList<HashMap<String, String>> list, final int position, String mac) {
		final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);	
        dialog.setContentView(R.layout.unblock_newdialog);
		
		Button unblock_btn = (Button)dialog.getWindow().findViewById(R.id.unblock);
        Button cancel_btn= (Button)dialog.getWindow().findViewById(R.id.cancel_unblock);
        TextView title = (TextView)dialog.getWindow().findViewById(R.id.txtTitle);
    	
        boolean findMacFilter = false;    	
        int i = 0;
        
    	// When the loop ends without a match, i equals the count; findMacFilter stays false and
    	// guards every use of i.
    	for (i = 0; i < RouterSettings.getInstance().getMacFilterCount(); i++)		        		
    	{      		
    		if (RouterSettings.getInstance().getMacFilterAddr(i).equalsIgnoreCase(mac))		        			
    		{	        			
    			findMacFilter = true;		        			
    			break;		        		
    		}		        	
    	}        		    	
    	
        boolean findWlanAcl = false;		    
        int j = 0;        		  
        
       // The same search for the WLAN ACL, using its own index j.
       for (j = 0; j < RouterSettings.getInstance().getWlanAclCount(); j++)        		
       {        			
    	   if (RouterSettings.getInstance().getWlanAclAddr(j).equalsIgnoreCase(mac))        			
    	   {	        			
    		   findWlanAcl = true;	        			
    		   break;	        		
    	   }	        	
       }        		    	
          	    	        
       // The title shows the hostname stored in the MAC filter entry when there is one, or "--"
       // otherwise.
       if (findMacFilter) {
    	   title.setText(RouterSettings.getInstance().getMacFilterHostname(i));
       } else {
    	   title.setText("--");
       }
    			        
       // Showing before the listeners are attached works, because clicks are handled later on the
       // same thread.
       dialog.show();
       
       // Index copies are fixed when the dialog opens; the removal uses them even if the tables
       // change before the button is pressed.
       final boolean macFound = findMacFilter;
       final int macAclIndex = i;
       final boolean wlanFound = findWlanAcl;
       final int wlanAclIndex = j;
       
	   unblock_btn.setOnClickListener(new View.OnClickListener() {						
	    	@Override
	        public void onClick(View v) {						
	    		if (macFound) { 
	    			RouterSettings.getInstance().removeMacFilterEntry(macAclIndex); 
	    		}
	    			
	    		if (wlanFound) { 
	    			RouterSettings.getInstance().removeWlanAclEntry(wlanAclIndex); 
	    		}
	    			    			
	    		// The cached row's icon is flipped and the lists redrawn, as in the block flows.
	    		HashMap<String, String> map = list.get(position);
	    			    			
	    		if(map.get("iconstate").equals("0")){
	    			map.put("iconstate", "1");
	    		} else{
	    			map.put("iconstate", "0");
	    		}    			    			
	    			   					
	    		buildDeviceLists();
	    		updateBottomBar();
	    			
	    		dialog.dismiss();		
	        }
	    });
			    
	    cancel_btn.setOnClickListener(new View.OnClickListener() {						
	    	@Override
	        public void onClick(View v) {						
	    		dialog.dismiss();		
	        }
	    });
	}	
		
	/**
	 * Block flow for rows of the blocked list. Only a MAC filter entry is written, with "--" as
	 * its hostname, and the WLAN ACL is not touched.
	 */
	private void showBlockDialog(final ArrayList<HashMap<String, String>> list, final int position, final String mac) {
		final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);	
		dialog.setContentView(R.layout.router_connecteddevice_newdialog);									
    	
		TextView title = (TextView)dialog.getWindow().findViewById(R.id.txtTitle);
		title.setText("--");
			
		Button viewHistory_btn = (Button)dialog.getWindow().findViewById(R.id.btnviewHistory);
		Button cancel_btn = (Button)dialog.getWindow().findViewById(R.id.btncancelBlock);
		
    	if (!deviceFeatures.contains(RouterController.FEATURE_ADVANCED)) {
    		viewHistory_btn.setVisibility(View.GONE);
    	}
    	
    	// This makes the history button hidden in this dialog whatever the feature check above
    	// decides.
    	viewHistory_btn.setVisibility(View.GONE);
				
		Button block_btn = (Button)dialog.getWindow().findViewById(R.id.btnBlock);
		block_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int macAclCount = RouterSettings.getInstance().getMacFilterCount();
	    			    			
				// Appends at the end only while below the maximum; the icon flips and the lists
				// redraw either way.
				if (macAclCount < RouterSettings.getInstance().getMaxMacFilterCount()) {
					RouterSettings.getInstance().setMacFilterEntry(macAclCount, mac, "--", "1");
				}
							
				HashMap<String, String> map = list.get(position);

				if (map.get("iconstate").equals("0")) {
					map.put("iconstate", "1");			
				} else {
					map.put("iconstate", "0");
				}	    				
	    			   					
				buildDeviceLists();
				updateBottomBar();
				
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		
		cancel_btn.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v)
			{									
				dialog.dismiss();		
			}
		});
		
		dialog.show();				
	}
	
	/**
	 * The title bar shows the current device's name, or an empty title when no device is stored.
	 */
	@Override
	protected BarConfig createBarConfig() {
		CameraModels device = (CameraModels)getData("id_current_device");		
		BarConfig config = new BarConfig();
		if(device != null)
			config.title = device.getName();
		else
			config.title = "";		
		
		return config;
	}

	/**
	 * Replaces the title area with an action bar holding status, settings and reboot buttons, and
	 * does nothing once the fragment has no activity.
	 */
	@Override
	protected void applyBarConfig(BarConfig barConfig) {
		if (getActivity() != null) 
		{			
			View actionBarView = LayoutInflater.from(getActivity())
	            .inflate(R.layout.actionbar_router_status, null);
			ViewGroup titleLayout = getTitleLayout();
			ImageButton btnStatus = (ImageButton) actionBarView.findViewById(R.id.btnStatus);
		    ImageButton btnSetting = (ImageButton) actionBarView.findViewById(R.id.btnSetting);
		    ImageButton btnReboot = (ImageButton) actionBarView.findViewById(R.id.btnReboot);
			TextView textView = ((TextView) actionBarView.findViewById(R.id.barTitle));
			
			btnSetting.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Settings opens RouterSettingLandFragment on top of this screen.
					pushFragment(new RouterSettingLandFragment(), "RTSettingFgmtLand");	
				}	
			});
			
			btnReboot.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Reboot is offered only after the network check passes.
					if(checkNetworkState())
						showRebootConfirm();
				}
			});		    
	        
			// The status button is marked selected because this screen is the status view.
			btnStatus.setSelected(true);
			
			if (barConfig != null) {
				textView.setText(barConfig.title);
			    // A color of 0 means "not set", so the resource defaults are used.
			    if(barConfig.titleColor == 0)
			    	textView.setTextColor(getResources().getColor(R.color.actionbar_text_color));
			    else
			    	textView.setTextColor(barConfig.titleColor);
			    
			    if(barConfig.backgroundColor == 0)
			    	actionBarView.setBackgroundColor(getResources().getColor(R.color.actionbar_background_color));
			    else
			    	actionBarView.setBackgroundColor(barConfig.backgroundColor);
				
			}
			
			// TitleBar Layout
			titleLayout.removeAllViews();
			// Cleared first so only this action bar sits in the title area.
			titleLayout.addView(actionBarView);
			titleLayout.setVisibility(View.VISIBLE);
		}		
	}  
    
	/**
	 * Asks the host activity to clear the row selection through the "id_clearselection" event
	 * before the fragment is popped.
	 */
	@Override
	public void popFragment() {		
		// deselect selected row
		((DialogHost)getActivity()).handleEvent("id_clearselection", null);
        super.popFragment();
	}   
	
	/**
	 * Same dispatch as the other listeners: the row id indexes blockedDevices, and
	 * isDeviceConnected(mac) chooses between showBlockDialog and showUnblockDialog.
	 */
	public class BlockedDeviceClickListener implements View.OnClickListener {
    	@Override
		public void onClick(View v) {
    		final int position=v.getId();
    		// Rows exist only when blockedDevices was filled, so the index refers to a cached
    		// entry.
    		String mac = blockedDevices.get(position).get("address").split("/ ")[1].toString();
    				
    		if (!isDeviceConnected(mac)) { 
    			showBlockDialog(blockedDevices, position, mac);  													
    		} else {
    			showUnblockDialog(blockedDevices, position, mac);
    		}
    	}
    }

	
}
