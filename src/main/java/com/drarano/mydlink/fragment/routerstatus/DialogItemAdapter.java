/*
 * Fills each dialog list row from a SimpleAdapter data map, inflating the row layout by hand when
 * no recycled view is passed in.
 */
package com.drarano.mydlink.fragment.routerstatus;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.drarano.mydlinkbaby.R;

import java.util.List;
import java.util.Map;

public class DialogItemAdapter extends SimpleAdapter{
	Context activity;

	public DialogItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		activity = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Needs an Activity context for the cast. The view inflated here is handed to the
		// superclass as convertView, which binds the row's data into it.
		if (convertView == null && activity != null)
			convertView = ((Activity) activity).getLayoutInflater().inflate(R.layout.custom_list_dialog_baseitem, null);
		return super.getView(position, convertView, parent);
	}
}
