/*
 * Turns a list of ItemInfo rows into row views. getView reads each entry as an ItemInfo and asks
 * the subclass's createView for a view of its view type. When that view is a BaseItemView, it gets
 * the listener, the data and the gray-out state, and its tap and long press are sent to the
 * listener with the row position. A new view is made on every call, since convertView is never
 * passed on.
 */
package com.drarano.framework.ui.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over ItemInfo rows; a subclass makes the row view for each view type.
 */
public abstract class ItemAdapter extends BaseAdapter {
	protected Context context;
	protected ArrayList<Object> items;
	protected ItemEventListener itemEventListener;
	protected boolean multiSelect = false;
	protected boolean selectable = true;

	protected abstract View createView(int viewType, ItemInfo itemInfo, int position);

	public ItemAdapter(Context context, ArrayList<Object> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * notifyDataSetChanged makes the list ask getCount and getView again for the new rows.
	 */
	public void setItems(ArrayList<Object> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setOnItemEventListener(ItemEventListener listener) {
		this.itemEventListener = listener;
	}

	@Override
	public int getCount() {
		// A null list shows no rows; getItem and getView still assume a non-null list.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every entry must be an ItemInfo, or this cast throws ClassCastException.
		ItemInfo itemInfo = (ItemInfo) items.get(position);
		View view = createView(itemInfo.getViewType(), itemInfo, position);
		if (view instanceof BaseItemView) {
			BaseItemView itemView = (BaseItemView) view;
			itemView.setEventListener(itemEventListener);
			itemView.applyData(itemInfo);
			itemView.setGaryout(itemInfo.isGrayedOut());
			// The row itself reports a tap and a long press; its own images report theirs.
			final int row = position;
			view.setOnClickListener(v -> {
				if (itemEventListener != null)
					itemEventListener.onItemEvent(ItemInfo.EventType.EVENT_ITEM_CLICK, row, null);
			});
			view.setOnLongClickListener(v -> {
				if (itemEventListener != null)
					itemEventListener.onItemEvent(ItemInfo.EventType.EVENT_ITEM_LONGCLICK, row, null);
				// The long press is consumed only when a listener is set.
				return itemEventListener != null;
			});
		}
		return view;
	}
}
