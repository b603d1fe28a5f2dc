/*
 * Backs a device list in which each row shows a device's image, name and model/MAC, plus a
 * checkbox for whether push notifications are on for that device's MAC under the given account.
 * The initial checked set is built once, in the constructor, from the account's push entries in
 * the user service info. getView binds each row and decides from a stored preference and the
 * device's capabilities whether the checkbox can be used. Each toggle updates the shared MAC list,
 * tells the callback through onOpen, and sends a one-item enable or close request through the
 * helper. getSelectedNames exposes the live list.
 */
package com.drarano.mydlink.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.http.ImageGetter;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.ServiceEntry;
import com.drarano.framework.cloud.openapi.model.ServiceGroup;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.cloud.openapi.model.PushSubscription;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.List;

public class PushDeviceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<DeviceInfo2> devices;
	/**
	 * Reassigned on every getView call to the holder of the row being bound, so it is only
	 * meaningful during that call.
	 */
	private ViewHolder holder;
	private Context context;
	// capability a device must report before its push setting can be toggled
	final Integer pushFlag = 5;
	String accountName;
	/**
	 * Holds MAC addresses, not names, and is the same list object as enabledNames. Toggles add and
	 * remove entries in place.
	 */
	List<String> selectedNames;
	OpenApiHelper pushController;
	DialogCallback changeListener;
	UserServiceInfo pushSettings;
	List<String> enabledNames;

	public PushDeviceAdapter(final Context context, List<DeviceInfo2> devices,
			UserServiceInfo pushSettings, String accountName, OpenApiHelper controller,
			DialogCallback callback) {
		this.context = context;
		// The context must be an Activity; any other Context fails this cast.
		this.inflater = (LayoutInflater) ((Activity) context)
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.devices = devices;
		this.accountName = accountName;
		this.pushSettings = pushSettings;
		// Must run after accountName and pushSettings are assigned, because collectEnabledNames
		// reads both.
		this.selectedNames = collectEnabledNames();
		this.pushController = controller;
		this.changeListener = callback;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any exception while binding is rethrown, so a row is never shown partly bound and null
		// is never returned.
		try {
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.pushdevicelistitem,
						null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.imgDevice);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.txtDeviceName);
				holder.numberView = (TextView) convertView
						.findViewById(R.id.txtDeviceNumber);
				convertView.setTag(holder);
			}
			final CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.pushStatus);
			// Image cache key is the model with dashes turned into underscores, e.g. "AB-12"
			// becomes "AB_12"; the default image is used on a cache miss.
			String key = devices.get(position).getModel().replace("-", "_");
			Bitmap bitmap = ImageGetter.getInstance(this.context).getBitmap(
					key);
			if (bitmap == null) {
				bitmap = LiteUtils.getDefaultDeviceImage(this.context, devices.get(position).getModel());
			}
			this.holder.icon.setImageDrawable(new BitmapDrawable(bitmap));
			this.holder.numberView.setText(devices.get(position).getModel() + "/"
					+ devices.get(position).getMac());
			this.holder.nameView.setText(devices.get(position).getName());
			// Background, alpha and text colour are reset on every bind because a recycled view
			// may still carry the grayed styling of an unsupported device.
			convertView.setBackgroundResource(R.drawable.lstview);
			this.holder.icon.setAlpha(255);
			this.holder.nameView.setTextColor(this.context.getResources()
					.getColor(R.color.black));
			SharedPreferences pref = this.context.getSharedPreferences(
					"mydlink_fcm", Context.MODE_PRIVATE);
			// Toggling is allowed only when the stored openState flag is true (false if never
			// stored) and the capabilities contain 5; Integer equality makes contains work.
			if ((pref.getBoolean("openState", false))
					&& (devices.get(position).getCapabilities().contains(this.pushFlag))) {
				convertView.setEnabled(true);
				// The old listener is detached before setChecked so that restoring the state of a
				// recycled row does not fire a listener and send a request.
				checkBox.setOnCheckedChangeListener(null);
				String mac = devices.get(position).getMac();
				if (this.selectedNames.contains(mac)) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
				checkBox.setButtonDrawable(R.drawable.checkbox_bg);
				checkBox.setEnabled(true);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The MAC is looked up again at event time through the captured position.
						String mac = PushDeviceAdapter.this.devices
								.get(position).getMac();
						List deviceMac;
						if (isChecked) {
							// Adding and sending happen only when the MAC is absent, so repeated
							// checked events send at most one enable request.
							if (!PushDeviceAdapter.this.selectedNames
									.contains(mac)) {
								PushDeviceAdapter.this.selectedNames.add(mac);
								// The list is updated even without a controller; in that case no
								// request is sent and the callback is not told.
								if (PushDeviceAdapter.this.pushController != null) {
									deviceMac = new ArrayList<PushSubscription>();
									PushSubscription one = new PushSubscription();
									one.setMac(mac);
									one.setStatus(1);
									one.setPlatform("android");
									one.setAccount(PushDeviceAdapter.this.accountName);
									deviceMac.add(one);
									// onOpen is called before the request, in both the enable and
									// close paths.
									if (PushDeviceAdapter.this.changeListener != null) {
										PushDeviceAdapter.this.changeListener
												.onOpen();
									}
									PushDeviceAdapter.this.pushController
											.enablePushNotify(
													deviceMac,
													Integer.valueOf(99));
								}
							}
						} else if (PushDeviceAdapter.this.selectedNames
								.contains(mac)) {
							PushDeviceAdapter.this.selectedNames.remove(mac);
							if (PushDeviceAdapter.this.pushController != null) {
								deviceMac = new ArrayList<PushSubscription>();
								PushSubscription one = new PushSubscription();
								one.setMac(mac);
								one.setStatus(0);
								one.setPlatform("android");
								one.setAccount(PushDeviceAdapter.this.accountName);
								deviceMac.add(one);
								if (PushDeviceAdapter.this.changeListener != null) {
									PushDeviceAdapter.this.changeListener
											.onOpen();
								}
								PushDeviceAdapter.this.pushController
										.closePushNotify(
												deviceMac,
												Integer.valueOf(99));
							}
						}
					}
				});
				// A tap anywhere on the row flips the checkbox, which then runs the listener
				// above.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkBox.setChecked(!checkBox.isChecked());
					}
				});
			} else {
				convertView.setEnabled(false);
				checkBox.setOnCheckedChangeListener(null);
				String mac = this.devices.get(position).getMac();
				if (this.selectedNames.contains(mac)) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
				// A capable device with push switched off gets the "unable" drawable. An incapable
				// one is grayed: background, alpha 102 of 255 (40%), and gray text.
				if (this.devices.get(position).getCapabilities()
						.contains(this.pushFlag)) {
					checkBox.setButtonDrawable(R.drawable.checkbox_bg_unable);
				} else {
					convertView.setBackgroundResource(R.color.lightgray2);
					this.holder.icon.setAlpha(102);
					this.holder.nameView.setTextColor(this.context
							.getResources().getColor(R.color.gray));
					checkBox.setButtonDrawable(R.drawable.checkbox_bg_disable);
				}
				checkBox.setEnabled(false);
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to bind push device row " + position, e);
		}
		return convertView;
	}

	/**
	 * Builds the list from the "mpn" service groups only. An entry counts when its device platform
	 * is "android", its account equals accountName and its status is 1. A null pushSettings or a
	 * group with null entries contributes nothing, giving an empty list.
	 */
	private List<String> collectEnabledNames() {
		enabledNames = new ArrayList<String>();
		if (this.pushSettings != null) {
			for (ServiceGroup one : this.pushSettings.getServices()) {
				if (one.getType().equals("mpn")) {
					List<ServiceEntry> info = one.getEntries();
					if (info != null) {
						for (ServiceEntry item : info) {
							if ((item.device.getPlatform().equals("android"))
									&& (item.device.getAccount().equals(this.accountName))
									&& (item.device.getStatus() == 1)) {
								this.enabledNames.add(item.device.getMac());
							}
						}
					}
				}
			}
		}
		return enabledNames;
	}

	/**
	 * Returns the live list, not a copy, so it reflects every toggle made so far.
	 */
	public List<String> getSelectedNames() {
		return this.selectedNames;
	}

	class ViewHolder {
		private ImageView icon;
		private TextView nameView;
		private TextView numberView;
	}
}
