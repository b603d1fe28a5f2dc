/*
 * Builds device-list row views by view type: 1 gives a DeviceItemView and 2 an AddDeviceItemView,
 * the same types each of those views checks in refreshView.
 */
package com.drarano.mydlink.adapter;

import android.content.Context;
import android.view.View;

import com.drarano.framework.ui.control.ItemAdapter;
import com.drarano.framework.ui.control.ItemInfo;

import java.util.ArrayList;

public class DeviceListAdapter extends ItemAdapter
{
	/**
	 * Holds the most recently created row view, which createView returns.
	 */
	View m_view = null;

	Context m_context;
	public DeviceListAdapter(Context context, ArrayList<Object> devices)
	{
		super(context, devices);

		m_context = context;
	}

	@Override
	protected View createView(int nViewType, ItemInfo itemInfo, int position)
	{
		switch(nViewType)
		{
			case 1:	//List
				m_view = new DeviceItemView(m_context, itemInfo, position);
				break;

			case 2:	//Add
				m_view = new AddDeviceItemView(m_context, itemInfo, position);
				break;
		}
		return m_view;
	}
}
