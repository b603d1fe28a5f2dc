/*
 * Wizard step that lists the hardware versions of the camera model picked earlier and, when one is
 * tapped, records the choice and opens the power-on step. onCreateView wires the list's click
 * listener, loads the shared WizardData (or makes a fresh one) and then calls loadHwVerList.
 * loadHwVerList turns the "hwver" map of the stored "selectmodel" entry into one row per key, each
 * row holding the key and its device parameter. The click listener builds a SelectDeviceData from
 * the tapped row and the model name, stores it under "SelectDeviceData" and pushes
 * PowerOnFragment.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.ui.control.MyScrollList;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SelectDeviceHwVerPage extends WizardBase {

	final String logTag = "Wizard_SelectDeviceHWVer";

	View rootView;
	MyScrollList hwVerList;
	ModelListAdapter modelAdapter;
	WizardData wizardData;

	/**
	 * Rows for the list; each map holds "modelname" (a hardware version key) and
	 * "device_parameter". The same list object is handed to the adapter, so clear and add here
	 * change the adapter's contents directly.
	 */
	List<HashMap<String, Object>> modelList = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> modelMap = new HashMap<String, Object>();
	
	/**
	 * Set on each tap to the tapped row's hardware version key; selectedModelName comes from the
	 * "selectmodel" entry.
	 */
	String selectedHwVer = "";
	String selectedModelName = "";

	final int codeFirst = 2001;

	final int codeSecond = 1002;
	final int codeThird = 1003;
	final int codeFourth = 1004;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initialStep = 6;
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		hwVerList = (MyScrollList) rootView.findViewById(R.id.hwverlist);
		if(hwVerList != null){
			AdapterView.OnItemClickListener listViewClickListener = new HwVerItemClickListener();
			hwVerList.setOnItemClickListener(listViewClickListener);
		}
		Object wData = getData("WizardLIBDataDef");
		// instanceof is false for null and for other types, so either case falls through to a new
		// WizardData below.
		if (wData != null && wData instanceof WizardData) {
			wizardData = (WizardData) wData;
		}
		if(wizardData == null){
			wizardData = new WizardData();
		}
		
		wData = getData("modellist");
		if (wData != null && wData instanceof HashMap<?, ?>) {
			modelMap = (HashMap<String, Object>)wData;
		}

		loadHwVerList();

		return rootView;
	}

	@Override
	protected int getContentLayoutId(){
		return R.layout.select_hwver;
	}
	/**
	 * Does nothing when no "selectmodel" entry is stored. Otherwise it expects "hwver" to be a map
	 * from hardware version to device parameter; for example {"A1": x, "B1": y} yields two rows,
	 * {"modelname": "A1", "device_parameter": x} and {"modelname": "B1", "device_parameter": y}.
	 */
	private void loadHwVerList() {
		Object object = getData("selectmodel");
		if(object != null){
			HashMap<String,Object> m = (HashMap<String, Object>) object;
			Object mObject = m.get("hwver");
			HashMap<String, Object> mm = (HashMap<String, Object>)mObject;
			selectedModelName = (String) m.get("modelname");
			 Set<String> keys = mm.keySet();
			 modelList.clear();
			 // HashMap key order is unspecified, so the rows are put in order by the adapter's
			 // DeviceModelComparator sort.
			 for (String key : keys) {
				 HashMap<String, Object> ma = new HashMap<String, Object>();
				 ma.put("modelname", key);
				 ma.put("device_parameter", mm.get(key));
				 modelList.add(ma);
			 }
			 // The first load creates the adapter and later loads reuse it, re-sorting and
			 // notifying the list.
			 if(modelAdapter == null){
				 modelAdapter = new ModelListAdapter(getActivity(), android.R.layout.simple_list_item_1, modelList);
			 }else{
				 modelAdapter.updateModels(modelList);
			 }
			 hwVerList.setAdapter(modelAdapter);
		}
	}
	
	/**
	 * ArrayAdapter over the row maps. super.sort reorders the list given to the superclass
	 * constructor in place, while getCount, getModel and getView read the modelList field, so both
	 * must refer to the same list for the sorted order to show.
	 */
	class ModelListAdapter extends ArrayAdapter {
		private LayoutInflater inflater;
		private List<HashMap<String, Object>> modelList;

		public ModelListAdapter(Context context, int textViewResourceId,
				List<HashMap<String, Object>> modelList) {
			super(context, textViewResourceId, modelList);
			inflater = LayoutInflater.from(context);
			super.sort(new DeviceModelComparator());
			this.modelList = modelList;
		}
		@Override
		public int getCount() {
			return modelList.size();
		}

		@Override
		public Object getItem(int i) {
			return getModel(i);
		}

		public HashMap<String, Object> getModel(int i) {
			return modelList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ModelItemViewHolder modelItemViewHolder;
			// A new row view is inflated only when none is recycled; the holder kept in the view's
			// tag saves repeated findViewById lookups on reuse.
			if (convertView == null) {
				modelItemViewHolder = new ModelItemViewHolder();
				convertView = inflater.inflate(R.layout.item_model_list, parent, false);

				modelItemViewHolder.modelNameView = (TextView) convertView.findViewById(R.id.model_name);
				modelItemViewHolder.modelIconView = (ImageView) convertView.findViewById(R.id.model_icon);
				convertView.setTag(modelItemViewHolder);
			} else {
				modelItemViewHolder = (ModelItemViewHolder) convertView.getTag();
			}

			String modelName = (String) modelList.get(position).get("modelname");
			modelItemViewHolder.modelNameView.setText(modelName);
			// Every row hides its icon and uses a white background, whatever state the recycled
			// view was in.
			modelItemViewHolder.modelIconView.setVisibility(View.INVISIBLE);
			convertView.setBackgroundColor(Color.WHITE);
			
			return convertView;
		}

		class ModelItemViewHolder {
			public TextView modelNameView;
			public ImageView modelIconView;
		}

		public void updateModels(List<HashMap<String, Object>> modelItems){
			if(modelItems != null){
				this.modelList = modelItems;
				super.sort(new DeviceModelComparator());
				notifyDataSetChanged();
			}
		}
	}

	private class HwVerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int p = position -1;// list positions are one ahead of modelList indexes
			// Despite the key name, this value is the hardware version, which becomes deviceId
			// below.
			selectedHwVer = (String) (modelList.get(p).get("modelname"));
			SelectDeviceData deviceData = new SelectDeviceData();
			deviceData.modelName = selectedModelName;
			deviceData.deviceId = selectedHwVer;
			Logger.debug(logTag,"onItemClick", " select hardware version = " + selectedHwVer);
			// The device parameter stored for this hardware version is cast to CameraModel, so
			// "hwver" values must be of that type.
			deviceData.device = (WizardData.CameraModel) modelList.get(p).get("device_parameter");
			// Stored before the push, so the power-on step can read the chosen model, version and
			// device under "SelectDeviceData".
			setData("SelectDeviceData", deviceData);
			pushFragment(new PowerOnFragment(),"Wizard_PowerOn");
		}
	}


	@Override
	protected BarConfig createBarConfig() {
		BarConfig bar = new BarConfig();
		bar.title = getResources().getString(R.string.camera_setup);
		return bar;
	}
	@Override
	protected boolean isSplitLayoutAllowed() {
		return true;
	}
}
