/*
 * List adapter that turns CameraItem objects into rows of the item_select_camera layout. It reuses
 * recycled rows through a ViewHolder kept in each view's tag. getView looks up a row's children
 * once, when the row is inflated, and then copies the item's text, icon, visibility and enabled
 * state into them. It then binds fresh listeners for the row, checkbox, firmware button and arrow.
 * Each listener forwards to the single OnItemActionListener with a control code and the row
 * position, so the caller decides what every action does.
 */
package com.drarano.mydlink.cnvr.adapter;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 執行 view holder 功能
 */
public class CameraListAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount returns 0 when the constructor receives null; setItems replaces it
     * with the list as given.
     */
    private List<CameraItem> items = new ArrayList<CameraItem>();
    /**
     * Text colours read from the layout each time a row is inflated and reapplied on every bind.
     * These fields are shared by all rows, and the most recent inflate sets them.
     */
    private ColorStateList nameTextColors;
    private ColorStateList subjectTextColors;
    private ColorStateList billingTextColors;
    private ColorStateList percentTextColors;

    /**
     * control codes: 1891 check click, 1892 check changed, 1893 item click,
     * 1894 arrow click, 1895 firmware button click
     */
    public interface OnItemActionListener {
        /**
         * control is one of the codes above. o is the clicked View for the click codes, and the
         * new checked state boxed as a Boolean for 1892.
         */
        public void onItemAction(int control, int position, Object o);
    }

    /**
     * Null until set. Every listener checks it, so actions that happen before
     * setOnItemActionListener are dropped.
     */
    OnItemActionListener listener = null;


    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    LayoutInflater inflater;

    /**
     * A null list keeps the empty default. A given list is kept by reference, so later changes to
     * it show up after notifyDataSetChanged.
     */
    public CameraListAdapter(List<CameraItem> items, Context context) {
        if (items != null) {
            this.items = items;
        }
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group) {
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse, so a new one is inflated and
        // its holder is stored in the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_select_camera, group, false);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.btnCheck);
            holder.arrowButton = (Button) convertView.findViewById(R.id.btnArrow);
            holder.cameraImage = (ImageView) convertView.findViewById(R.id.imgCamera);
            holder.deviceNameText = (TextView) convertView.findViewById(R.id.txtDeviceName);
            holder.subjectText = (TextView) convertView.findViewById(R.id.txtSubject);
            holder.billingStatusText = (TextView) convertView.findViewById(R.id.txtBillingStatus);
            holder.fwButton = (Button) convertView.findViewById(R.id.btnFW);
            holder.percentText = (TextView) convertView.findViewById(R.id.txtPercent);
            holder.maskView = convertView.findViewById(R.id.mask);

            // Any of these children may be missing from the layout, so each lookup is checked for
            // null here and again when binding.
            if(holder.deviceNameText != null)
            {
                nameTextColors = holder.deviceNameText.getTextColors();
            }
            if(holder.subjectText != null)
            {
                subjectTextColors = holder.subjectText.getTextColors();
            }
            if(holder.billingStatusText != null)
            {
                billingTextColors = holder.billingStatusText.getTextColors();
            }
            if(holder.percentText != null)
            {
                percentTextColors = holder.percentText.getTextColors();
            }

            holder.position = position;
            convertView.setTag(holder);
        } else {
            // Recycled row: reuse its holder and only update the position it now shows.
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }
        CameraItem item = items.get(position);
        int drawable = item.getCheckDrawable();
        if (holder.checkBox != null) {
            if (item.isCheckVisible()) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.checkBox.setButtonDrawable(drawable);

            // The previous listener is removed before setChecked. Otherwise, restoring this item's
            // state on a recycled row would report a 1892 change for the row it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            if (item.isCheckLocked()) {
                holder.checkBox.setChecked(item.isChecked());
            } else {
                holder.checkBox.setChecked(item.isChecked());
            }
            // Example: with checkUsesEnabled false, a checked item gets a disabled checkbox that
            // cannot be unchecked from the row, while an unchecked item stays clickable.
            if (item.isCheckUsesEnabled()) {
                holder.checkBox.setEnabled(item.isCheckEnabled());
            } else {
                holder.checkBox.setEnabled(!item.isChecked());
            }

        }
        // When the item has no icon, the image view is not touched and keeps whatever it showed
        // before.
        if (holder.cameraImage != null && item.getIcon() != null) {
            holder.cameraImage.setImageBitmap(item.getIcon());
        }

        if(holder.maskView != null)
        {
            if(item.isMaskVisible())
            {
                holder.maskView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.maskView.setVisibility(View.INVISIBLE);
            }
        }

        // Title and subtitle are updated only when non-null, and the colours captured from the
        // layout are reapplied with them.
        if (holder.deviceNameText != null && item.getTitle() != null) {
            holder.deviceNameText.setText(item.getTitle());
            holder.deviceNameText.setTextColor(nameTextColors);
        }
        if (holder.subjectText != null && item.getSubtitle() != null) {
            holder.subjectText.setText(item.getSubtitle());
            holder.subjectText.setTextColor(subjectTextColors);
        }
        // The text is set only when non-null, but visibility follows isBillingVisible in either
        // case.
        if (holder.billingStatusText != null) {
            if (item.getBillingStatus() != null) {
                holder.billingStatusText.setText(item.getBillingStatus());
                holder.billingStatusText.setTextColor(billingTextColors);
            }

            if (item.isBillingVisible()) {
                holder.billingStatusText.setVisibility(View.VISIBLE);
            } else {
                holder.billingStatusText.setVisibility(View.INVISIBLE);
            }
        }
        if (holder.arrowButton != null) {
            if (item.isArrowVisible()) {
                holder.arrowButton.setVisibility(View.VISIBLE);
            } else {
                holder.arrowButton.setVisibility(View.INVISIBLE);
            }
            if (item.isArrowEnabled()) {
                holder.arrowButton.setEnabled(true);
            } else {
                holder.arrowButton.setEnabled(false);
            }
        }
        if (holder.fwButton != null) {
            // Assumes the button's parent is a RelativeLayout; any other parent type makes this
            // cast throw ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.fwButton.getLayoutParams();

            // -1 keeps the current dimension. For example, width 120 with height -1 sets only the
            // width, to 120 pixels.
            if (item.getFwButtonHeight() != -1)
                params.height = item.getFwButtonHeight();
            if (item.getFwButtonWidth() != -1)
                params.width = item.getFwButtonWidth();
            holder.fwButton.setLayoutParams(params);

            holder.fwButton.setText(item.getFwButtonText());
            // Background order: a resource id comes first. Otherwise buttonColor's default colour
            // is used, with the optional text colour. Otherwise the button is white with black
            // text.
            if (item.getFwButtonBackgroundRes() != 0) {
                holder.fwButton.setBackgroundResource(item.getFwButtonBackgroundRes());
            } else {
                if (item.getButtonColor() != null) {
                    if (item.getButtonTextColor() != null) {
                        holder.fwButton.setTextColor(item.getButtonTextColor());
                    }
                    holder.fwButton.setBackgroundColor(item.getButtonColor().getDefaultColor());
                } else {
                    holder.fwButton.setBackgroundColor(Color.WHITE);
                    holder.fwButton.setTextColor(Color.BLACK);
                }
            }

            if (item.isFwVisible()) {
                holder.fwButton.setVisibility(View.VISIBLE);
            } else {
                holder.fwButton.setVisibility(View.INVISIBLE);
            }
        }

        // Hidden percent text is made GONE, so it takes no space; the text and colour are set only
        // while it is visible.
        if (holder.percentText != null) {
            if (item.isPercentVisible()) {
                holder.percentText.setVisibility(View.VISIBLE);
                holder.percentText.setText(item.getPercentText());
                holder.percentText.setTextColor(percentTextColors);
            } else {
                holder.percentText.setVisibility(View.GONE);
            }

        }
        // Listeners are bound last, after the checkbox state has been restored, and each captures
        // this call's position, so events report the row currently shown.
        bindListeners(position, convertView, holder);
        return convertView;
    }

    /**
     * New listener objects are made on every bind, replacing those left from the row's previous
     * position.
     */
    private void bindListeners(int position, View convertView, ViewHolder holder) {
        convertView.setOnClickListener(new ItemClickListener(position));
        if (holder.checkBox != null) {
            holder.checkBox.setOnCheckedChangeListener(new CheckChangedListener(position));
            holder.checkBox.setOnClickListener(new CheckClickListener(position));
        }
        if (holder.fwButton != null) {
            holder.fwButton.setOnClickListener(new FirmwareClickListener(position));
        }
        if (holder.arrowButton != null) {
            holder.arrowButton.setOnClickListener(new ArrowClickListener(position));
        }
    }

    /**
     * Swaps the list and calls notifyDataSetChanged so the list view rebuilds its rows from the
     * new items.
     */
    public void setItems(List<CameraItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    /**
     * Caches a row's child views so a recycled row skips findViewById. position is updated on each
     * bind, but the listeners carry their own copy.
     */
    public final class ViewHolder {
        ImageView cameraImage;
        TextView deviceNameText;
        TextView subjectText;
        TextView billingStatusText;
        TextView percentText;
        Button fwButton;
        CheckBox checkBox;
        Button arrowButton;
        View maskView;
        int position;

    }

    /**
     * Whole-row click, reported as 1893 with the row view.
     */
    class ItemClickListener implements View.OnClickListener {
        private int position;

        ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemAction(1893, position, view);
            }
        }
    }

    /**
     * Checkbox click, reported as 1891. A tap that toggles the box also raises 1892 through the
     * checked-change listener.
     */
    class CheckClickListener implements View.OnClickListener {
        private int position;

        CheckClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemAction(1891, position, view);
            }
        }
    }

    /**
     * Reports 1892 with the new checked state, boxed as a Boolean.
     */
    class CheckChangedListener implements CompoundButton.OnCheckedChangeListener {
        private int position;

        CheckChangedListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (listener != null) {
                listener.onItemAction(1892, position, b);
            }
        }
    }

    /**
     * Firmware button click, reported as 1895 with the button view.
     */
    class FirmwareClickListener implements View.OnClickListener {

        private int position;

        FirmwareClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemAction(1895, position, view);
            }
        }
    }

    /**
     * Arrow click, reported as 1894. The arrow is set enabled only when the item's arrowEnabled is
     * true, and a disabled button receives no clicks.
     */
    class ArrowClickListener implements View.OnClickListener {

        private int position;

        ArrowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemAction(1894, position, view);
            }
        }
    }
}
