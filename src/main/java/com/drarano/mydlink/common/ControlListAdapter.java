/*
 * Adapts a list of ItemInfo entries to a list widget, building one CommonItemView for each new row
 * and rebinding it on recycled rows. Every item's extra must hold an Integer id, which getView and
 * both lookup methods cast. The list is held by reference, and setItems replaces it and triggers a
 * redraw.
 */
package com.drarano.mydlink.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;

import java.util.List;

public class ControlListAdapter extends BaseAdapter {

	private Context context = null;
	
	private List<ItemInfo> items = null;
	private ItemEventListener itemClickListener = null;
	
	public ControlListAdapter(Context context, List<ItemInfo> items){
		this.context = context;
		this.items = items;	
	}
	
	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position){
		// Starts from the base type so that an index outside the list, which makes get throw,
		// still returns a value.
		int ret = super.getItemViewType(position);
		try{
			ret = this.items.get(position).getViewType();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return ret;
	}
	
	@Override
	public int getViewTypeCount(){
		// BaseAdapter requires each getViewType result to lie in 0 to 13 for this count.
		return 14;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		
		ItemInfo item = this.items.get(position);
		// Only a fresh row builds a CommonItemView; recycled rows reuse the one cached in the tag
		// holder.
		if(convertView == null){
			
			CommonItemView itemView = new CommonItemView(this.context, item, position);
			if(itemView != null){
				view = itemView.getContentView();
			}
			
			holder = new ViewHolder();
			
			holder.itemId = ((Integer)(item.getExtra())).intValue();
			holder.itemView = itemView;

			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder)view.getTag();
			
			holder.itemId = ((Integer)(item.getExtra())).intValue();
		}
		
		CommonItemView itemView = holder.itemView;
		// Rebinding runs for new and recycled rows alike, so a reused view shows this position's
		// data and listener.
		itemView.applyData(item);
		itemView.setGaryout(item.isGrayedOut());
		itemView.setEventListener(itemClickListener);
	
		return view;
	}
	
	public void setItems(List<ItemInfo> items) {
		this.items = items;
		
		notifyDataSetChanged();
	}
	
	public void setEventListener(ItemEventListener listener){
		itemClickListener = listener;
	}
	
	// find item by id, item's extra is used as id
	public ItemInfo findItemById(int id){
		ItemInfo ret = null;
		// Returns the first item whose extra equals id, or null if none matches.
		for(ItemInfo item : this.items){
			int eid = ((Integer)(item.getExtra())).intValue();
			if(id == eid){
				ret = item;
				break;
			}
		}
		
		return ret;
	}
	
	// find index of item by id
	public int indexOfItemById(int id){
		int ret = -1;
		for(int i = 0; i < this.items.size(); i++){
			int eid = ((Integer)(this.items.get(i).getExtra())).intValue();
			if(id == eid){
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	public final class ViewHolder {  
		CommonItemView itemView;
	    int itemId;
	}  
}
