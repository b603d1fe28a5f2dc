/*
 * Backs a list of preset profile entries, showing each entry's name and marking at most one row as
 * selected. The selected index lives in the adapter and is compared with each position as rows are
 * built. Neither setSelectedPosition nor clearSelection notifies observers, so callers must have
 * the list redraw to show the change. Rows reuse inflated views through a holder stored as the
 * view tag.
 */
package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.nusp.model.ProfileEntry;
import java.util.List;

public class PtzPresetAdapter extends BaseAdapter {
  static class ViewHolder {
    public ImageView checkImage;
    public TextView nameText;
  }
 
  private LayoutInflater inflater = null;
  private List<ProfileEntry> items;
  private ViewHolder holder;
  private Context context;
  /**
   * -1 means no row is selected, since positions start at zero.
   */
  private int selectedPosition = -1;

  public PtzPresetAdapter(Context context, List<ProfileEntry> items) {
    inflater = LayoutInflater.from(context);
    this.items = items;
    this.context = context;
  }

  public int getCount() {
    return items.size();
  }

  public Object getItem(int position) {
    return items.get(position);
  }
 
  public long getItemId(int position) {
    return position;
  }
  
  public void setSelectedPosition(int position) {
	  selectedPosition = position;
	}
  
  public void clearSelection() {
	  selectedPosition = -1;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_ptzpreset, null);
      holder = new ViewHolder();
      holder.checkImage = (ImageView)convertView.findViewById(R.id.imgSelect);
      holder.nameText = (TextView) convertView.findViewById(R.id.textName);
      convertView.setTag(holder);
    } else {
      // A recycled row carries its holder as the tag, so the findViewById lookups run only once
      // per inflated row.
      holder = (ViewHolder) convertView.getTag();
    }

    holder.nameText.setText(items.get(position).getName());
    if (selectedPosition == position) {
    	holder.checkImage.setSelected(true);
    } else {
    	holder.checkImage.setSelected(false);
    }

    return convertView;
  }
}
