/*
 * Turns a list of CameraInfo into list rows and forwards row clicks to a
 * ListCallbacks.ItemClickListener by position. getView inflates a row once and caches its child
 * views in a ViewHolder stored as the view's tag, so recycled rows skip the lookups. Each bind
 * picks a label from the MAC address, falling back to the serial, and shortens it past 16
 * characters. It then centres the label and hides the thumbnail, number and status views. The row
 * at selectedPosition keeps its place in the list but is made invisible.
 */
package com.drarano.mydlink.login;


import com.drarano.mydlinkbaby.R;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.nusp.CameraInfo;
import java.util.List;

public class CamListAdapter extends BaseAdapter {

    public static String ADAPTER_NAME = "com.drarano.mydlink.gui.NvrCamListViewAdapter";
    private List<CameraInfo> cameras;
    DataSetObserver observer = null;
    private Context context = null;
    private LayoutInflater inflater;
    /**
     * The default of -100 matches no adapter position, since positions start at 0, so every row is
     * visible until this field is changed.
     */
    int selectedPosition = -100;
    private CameraInfo currentCamera;
    /**
     * Shared by every getView call and overwritten on each bind, so it only refers to the row
     * currently being bound.
     */
    private ViewHolder holder;
    // The listener for the item-click callback
    private ListCallbacks.ItemClickListener listener;

    /**
     * Captures the position at bind time; getView installs a new one on every bind, so a recycled
     * row reports its current position, not the one it was first created for.
     */
    private class PositionClickListener implements View.OnClickListener {
        int position;

        public PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The listener comes from the constructor and is not null-checked, so a null listener
            // throws here on the first click.
            listener.onItemClick(position);
        }
    }

    /**
     * The context must be an Activity, since it is cast to one to reach the inflater service; any
     * other Context throws ClassCastException. The list is kept by reference, so later changes to
     * it are seen by the next getCount or getView call.
     */
    public CamListAdapter(Context context, List<CameraInfo> cameras, ListCallbacks.ItemClickListener listener) {
        this.context = context;
        this.cameras = cameras;
        inflater = (LayoutInflater)((Activity)context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView have no such guard and would throw
        // if called while the list is null.
        return cameras == null ? 0 : cameras.size();
    }

    @Override
    public Object getItem(int position) {
        return cameras.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; hasStableIds returns false to match, since these ids
        // shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflating with a null parent means the XML root's layout_ attributes are not applied
            // to the row.
            convertView = inflater.inflate(R.layout.list_item_single_cam, null);
            // Configure view holder
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.mydlink_ipcam_list_item_thumb);
            holder.nickName = (TextView) convertView.findViewById(R.id.list_text_nick_name);
            holder.numberText = (TextView) convertView.findViewById(R.id.list_text_number);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.mydlink_ipcam_list_item_status);
            convertView.setTag(holder);

        } else {
            // Retrieves the view holder of the recycled view
            holder = (ViewHolder) convertView.getTag();
        }

        // Apply click handler to the list item
        convertView.setOnClickListener(new PositionClickListener(position));

        currentCamera = cameras.get(position);

        // Display thumbnail
        holder.thumbnail.setImageDrawable(convertView.getResources().getDrawable(R.drawable.a_nvr_nopic_bt));

        // Display Nick name
        String nickName = cameras.get(position).getMacAddress();
        // An empty or null MAC address falls back to the serial; if both are empty the row shows
        // an empty label.
        if (TextUtils.isEmpty(nickName)) {
            nickName = currentCamera.getSerial();
        }

        // A 20-character label becomes its first 16 characters plus "...", 19 characters in all;
        // labels of 16 characters or fewer are shown whole.
        if (!TextUtils.isEmpty(nickName) && nickName.length() > 16){
            holder.nickName.setText(nickName.substring(0, 16) + "...");
        } else {
            holder.nickName.setText(nickName);
        }

        // Display number of camera text
        Integer number = cameras.get(position).getCameraId();
        // number is an Integer, so String.valueOf picks the Object overload and a null id is
        // displayed as the text null.
        holder.numberText.setText(String.valueOf(number));

        // Display device registration state
        if (cameras.get(position).isOnline())
            holder.statusIcon.setImageDrawable(convertView.getResources().getDrawable(R.drawable.online_camera_sign_in));
        else
            holder.statusIcon.setImageDrawable(convertView.getResources().getDrawable(R.drawable.device_offline_icon));

        // Only the centered nick name stays visible
        RelativeLayout.LayoutParams newParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fresh LayoutParams is built on each bind, so this centred placement replaces whatever
        // params the inflated row had.
        newParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.nickName.setLayoutParams(newParam);
        // The thumbnail and status drawables assigned above stay set but are not seen while these
        // views are GONE.
        holder.thumbnail.setVisibility(View.GONE);
        holder.numberText.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.GONE);

        // INVISIBLE, unlike GONE, keeps the row's space, leaving a blank slot at selectedPosition.
        if (position == selectedPosition)
            convertView.setVisibility(View.INVISIBLE);
        else
            convertView.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty regardless of getCount, including when the list is null or has no
        // items.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The field keeps only the most recent observer. Unregistering clears it whatever
        // argument is passed.
        super.registerDataSetObserver(observer);
        this.observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        this.observer = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // With false, ListView asks isEnabled for each position; the inherited BaseAdapter version
        // returns true for every one.
        return false;
    }

    /**
     * Holds the four child views found once at inflation; it is stored as the row's tag and read
     * back when a row is recycled.
     */
    protected class ViewHolder {
        public TextView nickName;
        public ImageView thumbnail;
        public ImageView statusIcon;
        public TextView numberText;
    }
}
