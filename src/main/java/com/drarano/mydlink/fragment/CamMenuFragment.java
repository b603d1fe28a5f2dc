/*
 * Builds a device menu with a features grid of screens the user can open for the selected device
 * and an apps grid. onCreateView fetches the AppState stored under "id_camera_data", creates each
 * adapter once around its own list and wires the click listeners. buildMenu then refills the lists
 * from the device's capabilities, and updateSectionVisibility hides any empty section. Both steps
 * run before the grids are first drawn. MenuItemClickListener maps each item's type code to a pop,
 * a fragment push or an event sent to the hosting activity.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.playback.PlaybackMainFragment;
import com.drarano.mydlink.playback.PlaybackMainLandFragment;
import java.util.ArrayList;
import java.util.List;

public class CamMenuFragment extends BaseFragment {

	private AppState 	cameraData;
	private ViewState 	cameraInfo;
	private CameraModels.ModelInfo capabilities;
	private LinearLayout featuresSection;
	private LinearLayout appsSection;
	private GridView	 featuresGrid;
	private GridView	 appsGrid;
	private TextView	 featuresTitle;
	private TextView	 appsTitle;
	private MenuAdapter  featuresAdapter;
	private MenuAdapter  appsAdapter;
	/**
	 * The adapters keep these same list objects, so buildMenu clears and refills them rather than
	 * assigning new lists.
	 */
	private List<MenuItem> featureItems = null;
	private List<MenuItem> appItems = null;
	
	@Override
	protected int getLayoutId() {
		return R.layout.cam_menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A previous screen must have stored the state under this key, as CamFirmwareFragment
		// does.
		cameraData = (AppState)getData("id_camera_data");
		cameraInfo = cameraData.getDevice();
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Adapters survive view recreation, so they are built only on the first call, each
		// together with the list it wraps.
		if (featuresAdapter == null) {
			featureItems = new ArrayList<MenuItem>();
			featuresAdapter = new MenuAdapter(featureItems);
		}
		if (appsAdapter == null) {
			appItems = new ArrayList<MenuItem>();
			appsAdapter = new MenuAdapter(appItems);
		}
		
		// Both sections use the same child ids, so the title and grid are looked up inside each
		// section rather than across the whole content view.
		featuresSection = (LinearLayout)getContentView().findViewById(R.id.features);
		featuresTitle 	= (TextView)featuresSection.findViewById(R.id.textSection);
		featuresTitle.setText(getString(R.string.main_features));
		featuresGrid 	= (GridView)featuresSection.findViewById(R.id.gridview);
		featuresGrid.setAdapter(featuresAdapter);
		featuresGrid.setOnItemClickListener(new MenuItemClickListener());
		
		appsSection		= (LinearLayout)getContentView().findViewById(R.id.apps);
		appsTitle 		= (TextView)appsSection.findViewById(R.id.textSection);
		appsTitle.setText(getString(R.string.related_apps));
		appsGrid		= (GridView)appsSection.findViewById(R.id.gridview);
		appsGrid.setAdapter(appsAdapter);
		appsGrid.setOnItemClickListener(new AppItemClickListener());	
		
		buildMenu();
		updateSectionVisibility();
		
		return view;
	}
	
	private void buildMenu() {
		capabilities = cameraInfo.modelInfo;
		
		if (cameraInfo.isNvr()) {
			// NVRs read their playback and push capabilities from options instead of modelInfo.
			capabilities = cameraInfo.options;
		}
		
		// --------------------------------------------------------------------------------------
		// build Features menu
		// --------------------------------------------------------------------------------------
		featureItems.clear();
		// appItems is left empty here, so updateSectionVisibility hides the apps section.
		appItems.clear();
		
		// Live View
		MenuItem item 		= new MenuItem();
		item.iconRes 		= R.drawable.device_menu_camera_live_view; 
		item.label			= getString(R.string.Live_view);
		// Type codes drive MenuItemClickListener: 0 live view, 1 playback, 2 settings, 5 push, 6
		// firmware, 7 remove. Codes 3 and 4 are handled there but are not added here.
		item.type			= 0; // 0: Live View
		featureItems.add(item);	
		
		// Camera Playback
		if (capabilities.enabled && !capabilities.hidden) {			
			item 				= new MenuItem();
			item.iconRes 		= R.drawable.device_menu_camera_playback; 
			item.label			= getString(R.string.camera_playback_txt);
			item.type			= 1; // 1: Camera Playback
			featureItems.add(item);	
		}
		
		// Settings
		item 				= new MenuItem();
		item.iconRes 		= R.drawable.device_menu_camera_settings; 
		item.label			= getString(R.string.settings);
		item.type			= 2; // 2: Settings
		featureItems.add(item);	
		
		// Push support stays false when reading the flag throws, for example when it is absent and
		// unboxing null fails.
		boolean pushAllow = false;
		try {
			pushAllow = (Boolean) getDataManager().getData("id_gcm_support");
		} catch (Exception e) {
			
		}
		if (capabilities.pushEnabled && !cameraData.isSoundOn() && pushAllow) {
			// Push Notification
			item 				= new MenuItem();
			item.iconRes 		= R.drawable.device_menu_camera_notifications; 
			item.label			= getString(R.string.push_notification);
			item.type			= 5; // 5: Push Notification
			featureItems.add(item);	
		}
		
		// An offline device drops every item above. Cameras still get the firmware and remove
		// entries below, while an offline NVR ends with an empty list.
		if (cameraInfo.isOnline() == false) {
			featureItems.clear();
		}
		
		// Firmware Update
		if (!cameraInfo.isNvr()) {
			item 				= new MenuItem();
			// For cameras the entry is always added; only the label changes. It reads
			// FIRMWARE_VERSION under the same conditions in which CamFirmwareFragment shows its
			// read-only screen.
			if (cameraData.isSoundOn()
				|| cameraInfo.isUpdating()
				|| cameraInfo.isFirmwareChecking()
				|| cameraInfo.isOnline() == false) {
				item.iconRes 		= R.drawable.device_menu_firmware_upgrade; 
				item.label			= getString(R.string.FIRMWARE_VERSION);
			} else {
				item.iconRes 		= R.drawable.device_menu_firmware_upgrade; 
				item.label			= getString(R.string.FIRMWARE_UPGRADE);
			}
			item.type			= 6; // 6: Firmware Update
			featureItems.add(item);	
		
			item = new MenuItem();
			item.label			= getString(R.string.REMOVE_DEVICE);
			item.iconRes		= R.drawable.device_menu_delete;
			item.type			= 7; // 7: remove camera
			featureItems.add(item);
		} 
	}
	
	private void updateSectionVisibility() {
		// An empty list hides its section; for example, an offline NVR leaves both lists empty and
		// both sections hidden.
		if (featureItems.size() == 0) {
			featuresSection.setVisibility(View.GONE);
		}
		
		if (appItems.size() == 0) {
			appsSection.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig barConfig = new BarConfig();
		barConfig.backgroundColor	= cameraData.getSelectedIndex();
		barConfig.titleColor		= cameraData.getAccentColor();
		barConfig.title				= cameraData.getDevice().getName();
		
		return barConfig;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	@Override
	protected void onLeftBarClick() {

	}

	@Override
	protected void onRightBarClick() {

	}

	@Override
	protected void onLeftClick() {

	}

	@Override
	protected void onRightClick() {

	}

	@Override
	protected void onOkClick() {
		
	}

	
	private class AppItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent,  View view,  int position,  long id) {
			
			if (view.getId() == R.id.imgSound) {
				
			} 
		}
	}	

	private class MenuItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent,  View view,  int position,  long id) {
			
			// The position indexes featureItems directly, which matches the grid because the
			// adapter draws that same list in order.
			MenuItem item = featureItems.get(position);
			if (item.type == 0) {
				// Type 0 returns to live view by popping this menu rather than pushing a new
				// screen.
				popFragment();
			}
			else if (item.type == 1) {
				// Night mode picks the landscape playback fragment, which is pushed under its own
				// tag.
				if(cameraData.isNightModeOn()){
					pushFragment(new PlaybackMainLandFragment(), "PlaybackMainpageLand");
				}
				else 
					pushFragment(new PlaybackMainFragment(), "PlaybackMainpage");
			}
			else if (item.type == 2) {
				pushFragment(new DeviceSettingFragment(), "CamSettings");
			}
			else if (item.type == 3) {
				((DialogHost)getActivity()).handleEvent("id_run_cloudnvr", null);
			}
			else if (item.type == 4) {
				((DialogHost)getActivity()).handleEvent("id_run_localrecording", null);
			}
			else if (item.type == 5) {
				((DialogHost)getActivity()).handleEvent("id_run_notification", null);		
			}
			else if (item.type == 6) {
				// The firmware screen receives the shared state through its constructor.
				pushFragment(new CamFirmwareFragment(
						cameraData),
						"CamFirmware");
			}
			else if (item.type == 7) {
				pushFragment(new CamRemoveDeviceFragment(), "CamRemoveDevice");
			}
		}
	}	
	
	private final class MenuItem {
		/**
		 * type selects the click action; iconRes and label are what the adapter draws.
		 */
		int 	type;
		int 	iconRes;
		String	label;
		boolean	enabled = false;
	}
	
	private class MenuAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private List<MenuItem> items = null;

		public MenuAdapter(List<MenuItem> items) {
			this.items = items;						
			// Calls getActivity at construction, so the fragment must be attached; onCreateView
			// satisfies this.
			this.inflater = LayoutInflater.from(getActivity().getApplicationContext());
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			// Item lookups go through featureItems rather than through the adapter.
			return null;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup root) {

			ViewHolder holder;
			
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.cam_menu_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.menuImage);
				holder.label = (TextView) convertView.findViewById(R.id.menuLabel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.icon.setImageResource(items.get(index).iconRes);
			holder.label.setText(items.get(index).label);
			
			return convertView;
		}

		public final class ViewHolder {
			ImageView  	icon;
			TextView	label;
		}		
	}
}
