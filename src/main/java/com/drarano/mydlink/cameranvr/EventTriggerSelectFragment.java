/*
 * Lists the cameras that can take an event trigger and opens the trigger setting page for a chosen
 * one. setupView builds triggerItems from the cloud and NVR devices held in the shared
 * CloudNvrData, then on the first visit asks the cloud controller for the user service. The 1204
 * reply in onEvent turns triggerItems into list rows in the same order, so a row index is also an
 * index into triggerItems. Tapping an online row stores its device and pushes the setting page,
 * while onOkClick sends an order built from the row tags and its 1205 reply only ends the progress
 * display. The listener on the controller is dropped in onPause and added back in onResume.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.cloud.openapi.model.DeviceOrderItem;
import com.drarano.framework.cloud.openapi.model.DeviceOrderRequest;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.cnvr.adapter.CameraItem;
import com.drarano.mydlink.cnvr.adapter.CameraListAdapter;
import com.drarano.mydlink.cameranvr.base.CnvrUtils;
import com.drarano.mydlink.cameranvr.base.NvrSimpleFragment;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.cnvr.data.DeviceInfo;
import com.drarano.mydlink.cnvr.device.model.DeviceWithInfo;
import com.drarano.mydlink.cnvr.snapshot.CloudRecordingUtils;
import java.util.ArrayList;
import java.util.List;

public class EventTriggerSelectFragment
        extends NvrSimpleFragment
        implements EventListener {
    /**
     * Set when the service reply produced no rows; once true, setupView keeps the OK button off
     * and sends no new request.
     */
    boolean showEmpty = false;
    OpenApiHelper controller;
    /**
     * Set after a 200 reply with a device list, so later setupView calls do not request the user
     * service again.
     */
    boolean loaded = false;
    UserServiceInfo cloudDevices;
    CloudNvrData nvrData;
    /**
     * Number of checked rows; getBottomBarConfig shows the OK bar only when it is above zero.
     */
    int checkedCount = 0;
    /**
     * Rows shown by the adapter; row i stands for triggerItems entry i because fillTriggerItems
     * builds them in that order.
     */
    List<CameraItem> items;
    CameraListAdapter adapter;
    List<DeviceWithInfo> triggerItems = new ArrayList<DeviceWithInfo>();

    /**
     * Per-row data kept as the CameraItem tag; onOkClick reads it back to decide which devices go
     * into the order.
     */
    public class DeviceTag {
        String deviceId = "";
        DeviceInfo deviceInfo = new DeviceInfo();
        int index = 0;
        boolean checked = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected BarConfig createBarConfig() {
        BarConfig results = new BarConfig();
        results = new BarConfig();
        results.title = getResources().getString(R.string.CNVR_EVENT_TRIGGER_SELECT_CAMERA);
        return results;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller != null) {
            controller.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.addListener(this);
        }
    }

    /**
     * Requires the shared data under CloudNVRDataDef to be a CloudNvrData, because nvrData is read
     * right after without a null check. The listener is added here as well as in onResume because
     * controller is only known from this point.
     */
    @Override
    protected void setupView() {
        controller = getCloudDevice();
        controller.addListener(this);

        Object obj;

        obj = getData("CloudNVRDataDef");
        if (obj instanceof CloudNvrData) {
            nvrData = (CloudNvrData) obj;
        }

        // Rebuilt on every setupView call, so the device list follows the current shared data.
        triggerItems = CloudRecordingUtils.buildRecordingItems(nvrData.getCloudDevices(),
                nvrData.getNvrDevices());

        // First visit only: the bottom bar is hidden because buildBottomBar(false) returns null,
        // progress shows, and the list waits for the 1204 event.
        if(showEmpty == false && loaded == false){
            setOkEnabled(false);
            applyBottomBarConfig(buildBottomBar(false));
            showProgress(true, null);
            //request user service
            controller.getUserService(1);
        }

        if(showEmpty){
            setOkEnabled(false);
            applyBottomBarConfig(buildBottomBar(false));
        }

    }

    /**
     * Returns an OK-only bar with the checkout text when okEnable is true, and null otherwise.
     */
    private BottomBarConfig buildBottomBar(boolean okEnable){
        BottomBarConfig ret = null;
        if(okEnable) {
            ret = new BottomBarConfig();
            ret.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
            ret.okText = getString(R.string.CNVR_BTN_CHECKOUT);

        }

        return ret;
    }

    @Override
    protected void loadData() {
    }

    /**
     * All three actions do the same thing; a tap on a row whose device is offline is ignored, so
     * the setting page opens only for online cameras.
     */
    class TriggerActionListener
            implements CameraListAdapter.OnItemActionListener {
        @Override
        public void onItemAction(int action, int index, Object data) {
            // 1893, 1891 and 1894 are the item actions that open the trigger setting
            if (action == 1893) {
                if (triggerItems.get(index).device.isOnline()) {
                    selectDevice(index);
                }
            }
            else if (action == 1891) {
                if (triggerItems.get(index).device.isOnline()) {
                    selectDevice(index);
                }
            }
            else if (action == 1894) {
                if (triggerItems.get(index).device.isOnline()) {
                    selectDevice(index);
                }
            }

        }
    }

    @Override
    protected ListAdapter createAdapter() {
        // Kept across calls so the list the adapter holds is the same one fillTriggerItems later
        // clears and refills.
        if (items == null) {
            items = new ArrayList<CameraItem>();
        }
        adapter = new CameraListAdapter(items, getActivity());
        adapter.setOnItemActionListener(new TriggerActionListener());
        return adapter;
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    protected BaseListFragment.ListRefreshTexts getHeaderTexts() {
        return null;
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        BottomBarConfig ret = null;
        if(checkedCount > 0){
            setOkEnabled(true);
            ret = buildBottomBar(true);
        }else{
            setOkEnabled(false);
            ret = buildBottomBar(false);
        }
        return ret;
    }

    @Override
    protected void onLeftClick() {
    }

    @Override
    protected void onRightClick() {
    }

    /**
     * All selectable rows go into one order named cnvr. A row on the free plan gets the free event
     * service, and every selectable row gets state 1 and its device id. If no row qualifies, the
     * progress is hidden and nothing is sent; otherwise the 1205 reply in onEvent hides it.
     */
    @Override
    protected void onOkClick() {
        showProgress(true, null);

        List<DeviceOrderRequest> orders = new ArrayList<DeviceOrderRequest>();
        DeviceOrderRequest order = new DeviceOrderRequest();

        try {
            for (CameraItem addItem : items) {
                DeviceOrderItem orderItem = new DeviceOrderItem();
                DeviceTag tag ;
                tag = (DeviceTag) addItem.getTag();
                if (tag.deviceInfo.isSelectable()) {
                    if (tag.deviceInfo.getPlanType() == DeviceInfo.PlanType.FREE) {
                        orderItem.options.setService("cnvr-event-free");
                    }else if(tag.deviceInfo.getPlanType() == DeviceInfo.PlanType.EVENT_TRIGGER){

                    }
                    orderItem.options.setState(1);
                    orderItem.options.setDeviceId(String.valueOf(tag.deviceId));
                    order.getItems().add(orderItem);
                }
            }
        } catch (Exception e) {

        }
        order.setName("cnvr");
        orders.add(order);
        if (order.getItems().size() == 0) {
            showProgress(false, null);
        }
        else {
            controller.setUserService(orders, 1);
        }
    }

    @Override
    protected void onLeftBarClick() {
    }

    @Override
    protected void onRightBarClick() {
    }

    @Override
    public void onEvent(int event, Object data) {
        OpenApiUtils.ApiResult result = null;
        result = (OpenApiUtils.ApiResult) data;
        // 1204: user service loaded, 1205: user service saved
        if (event == 1204) {
            // Only a 200 reply carrying a device list marks the data loaded. The progress is
            // hidden for every reply.
            showProgress(false, null);
            // Rows come from triggerItems built in setupView, not from the reply data, which is
            // only checked for null here.
            if (result.getCode() == 200) {
                cloudDevices = (UserServiceInfo) result.getData();
                if (cloudDevices != null) {
                    fillTriggerItems();
                    loaded = true;
                    showProgress(false, null);
                    // An empty list sets showEmpty so the next setupView skips the request; both
                    // branches hand the same list to the adapter.
                    if (items.size() == 0) {
                        showEmpty = true;
                        adapter.setItems(items);
                    }
                    else {
                        adapter.setItems(items);
                    }
                }
            }
        }
        else if (event == 1205) {
            // Success and failure both just end the progress display.
            if (result.getCode() == 200) {
                showProgress(false, null);
            }
            else {
                showProgress(false, null);
            }
        }
    }

    /**
     * Needs items to exist already, which createAdapter ensures. Online devices get an enabled,
     * locked check box and an arrow; offline ones get a mask and no arrow, and the check box is
     * hidden in every row. The subtitle joins firmware version and device id, so firmware 1.0 and
     * id 42 give 1.0/42.
     */
    private void fillTriggerItems() {
        items.clear();
        DeviceTag tag;
        CameraItem citem;

        for (DeviceWithInfo d : triggerItems) {

            citem = new CameraItem();
            citem.setCheckDrawable(R.drawable.style_checkbox_device);
            citem.setCheckEnabled(d.device.isOnline());
            citem.setCheckVisible(false);
            citem.setIcon(CnvrUtils.getCameraIcon(getActivity(),d.device.getModel(),d.info.getMacAddress()));
            citem.setTitle(d.device.getName());
            citem.setSubtitle(d.info.getFirmwareVersion() + "/" + d.device.getId());

            citem.setButtonColor(ColorStateList.valueOf(getResources().getColor(R.color.dlink_blue)));
            citem.setButtonTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            citem.setFwButtonText(getString(R.string.NEW_FIRMWARE_UPGRADE));
            citem.setCheckLocked(d.device.isOnline());
            citem.setMaskVisible(!d.device.isOnline());
            citem.setArrowEnabled(d.device.isOnline());

            // Only deviceId is filled in; deviceInfo stays the default DeviceInfo the tag was
            // created with.
            tag = new DeviceTag();
            tag.deviceId = d.device.getId();
            citem.setTag(tag);
            items.add(citem);
        }
    }

    /**
     * index is a row index, which matches triggerItems order; the chosen device is stored under
     * SAVE_DEVICE_INFO before the setting page is pushed.
     */
    private void selectDevice(int index) {
        setData("SAVE_DEVICE_INFO", triggerItems.get(index));
        pushFragment(new CloudEventTriggerPage(),"CloudEventTriggerSetting" );
    }
}
