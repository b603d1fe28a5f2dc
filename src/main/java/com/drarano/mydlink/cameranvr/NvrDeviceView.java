/*
 * A Spinner that lists NVR camera names through a SimpleAdapter bound to one list of maps keyed
 * "name".
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.drarano.mydlink.cnvr.data.CloudNvrData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NvrDeviceView extends Spinner {
	private List<Map<String, Object>> deviceList;
	private SimpleAdapter adapter;
	private Context context;
	public NvrDeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	public NvrDeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	public NvrDeviceView(Context context) {
		super(context);
		initView(context);
	}
	/**
	 * All three constructors call this. The list and adapter are created only once, and the
	 * adapter keeps deviceList, so later edits appear after notifyDataSetChanged.
	 */
	public void initView(Context c) {
		context = c;
		if(deviceList == null)
			deviceList = new ArrayList<Map<String, Object>>();
		
		if(adapter == null)
			adapter = new SimpleAdapter(context, deviceList, R.layout.nvr_device_select,
					new String[]{"name"}, new int[]{R.id.rowtext});
		adapter.setDropDownViewResource(R.layout.nvr_device_list);
		setAdapter(adapter);
	}
	
	/**
	 * Null keeps the current rows. Otherwise it replaces every row with each entry's device name,
	 * in order, and refreshes.
	 */
	public void setDevices(List<CloudNvrData.CameraEntry> devices) {
		if(devices != null) {
			deviceList.clear();
			for(CloudNvrData.CameraEntry entry: devices) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("name", entry.device.getName());
				deviceList.add(data);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
