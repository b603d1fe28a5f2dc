/*
 * Supplies rows for a map-backed list: when no recycled row is given it inflates a fixed lullaby
 * item layout, then lets SimpleAdapter bind the mapped values into that row.
 */
package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class DialogItemAdapter extends SimpleAdapter {
	Context context;
	
	public DialogItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context must be an Activity here because it is cast to reach its inflater; a
		// recycled row skips inflation and is rebound as is.
		if (convertView == null && context != null){
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.custom_list_dialog_baseitem_lullaby, null);
		} 
		return super.getView(position, convertView, parent);
	}
}
