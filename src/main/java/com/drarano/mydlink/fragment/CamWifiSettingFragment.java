/*
 * Shows and edits a camera's Wi-Fi configuration as a list: an auto-reconnect switch, the assigned
 * network, scanned networks and an entry for adding a network by hand. onCreateView takes the
 * AppState and records a snapshot of the saved settings. createAdapter then either reuses the
 * WirelessController's network list or starts a scan through ActionHandler. Picking a network
 * opens a password or confirmation dialog that writes the chosen SSID into wifiSettings.
 * refreshBottomBar compares the edits with the snapshot to show Cancel/Apply. Apply sends the
 * settings through CommandFacade, and Cancel or back restores the snapshot.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;
import com.drarano.framework.nusp.model.CameraModels.ModelInfo;
import com.drarano.framework.http.Result;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.control.ItemInfo.EventType;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.EditTextListener;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.common.ItemModel;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.connection.ApiFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for the camera wifi setting
 */
public class CamWifiSettingFragment extends BaseListFragment {

    private static String TAG = "CamWifiSetting";
    private CommandFacade cameraService;
    private ControlListAdapter adapter;
    private List<ItemInfo> items = null;
    private CustomDialog alertDialog;
    private CustomDialog passwordDialog;

    /**
     * The AppState passed in under "id_camera_data". Its device and config objects are held below,
     * and edits on this screen go straight into the config object.
     */
    private AppState cameraData;
    private ViewState cameraInfo;
    private CameraConfig wifiSettings;

    /**
     * Capability flags, taken in createAdapter from the device's modelInfo, or from its options
     * when the camera is shared. supportsWifi and supportsApMode gate the switch row and the
     * reminder screens.
     */
    private ModelInfo wifiCapability;

    private BottomBarConfig bottomBarConfig;
    /**
     * Set by popFragment, so confirming the discard dialog also leaves the screen. Cleared when
     * the user keeps the edits instead.
     */
    private boolean exitPending = false;
    /**
     * Set in onPause and never cleared here, so the snapshot in onCreateView is only taken before
     * the first pause, not when the view is rebuilt on return.
     */
    private boolean paused = false;

    /**
     * Sticky flag: refreshBottomBar only ever sets it. It is cleared by the switch handler, by
     * SAVE_SUCCESS and by resetState, and it decides whether leaving asks for confirmation.
     */
    private boolean changed = false;
    /**
     * True from the moment a scan is requested until its callback arrives. It makes buildItemList
     * show the "exploring" row and blocks repeated refresh-bar scans.
     */
    private boolean scanning = false;
    /**
     * Networks shown as rows. Row ids 4 to 3+n map to index id-4 of this list.
     */
    private List<DeviceInfo> wifiNetworks = null;
    /**
     * Network picked in a dialog but not yet applied. A non-empty key on it counts as an unsaved
     * change.
     */
    private DeviceInfo selectedNetwork = null;

    /**
     * Last applied switch state and SSID. They are compared against wifiSettings to detect edits
     * and are restored by resetState.
     */
    private boolean savedEnabled = false;
    private String savedSsid = "";

    /**
     * Decides which reminder showWifiReminder shows after a save. lastSsid is never updated after
     * creation, so any later save with a different SSID shows the saving alert.
     */
    private boolean wifiReminderShown = false;
    private String lastSsid = "";

    /**
     * Every scan and save callback posts here, so list and dialog work runs on the handler's
     * looper thread.
     */
    private final ActionHandler actionHandler = new ActionHandler(this);

    /**
     * ControlListAdapter event listener
     */
    private class ItemEventHandler implements com.drarano.framework.ui.control.ItemEventListener {
        /**
         * Row ids follow the extras set in buildItemList. Id 1 is the switch, ids 4 to 3+n are
         * networks, and anything higher is Add Wi-Fi. For example, with 3 networks, ids 4, 5 and 6
         * pick networks 0, 1 and 2, and id 7 opens manual entry.
         */
        @Override
        public void onItemEvent(EventType eventType, int id, Object data) {
            ItemInfo itemInfo = adapter.findItemById(id);
            if (itemInfo == null) {
                return;
            }
            ItemModel itemModel = (ItemModel) itemInfo.getData();
            if (itemModel == null)
                return;

            int wifiSize = wifiNetworks.size();

            if (id == 1) { // WI-FI SWITCH
                if (eventType == EventType.EVENT_IMG_RIGHT_CLICK) {
                    // Cleared first so refreshBottomBar recomputes from the snapshot. Toggling
                    // back to the saved state therefore hides the bottom bar again.
                    changed = false;
                    if (itemModel.getRightIconRes() == R.drawable.switch_off) {
                        itemModel.setRightIconRes(R.drawable.switch_on);

                        wifiSettings.autoReconnect = true;
                    } else {
                        itemModel.setRightIconRes(R.drawable.switch_off);

                        wifiSettings.autoReconnect = false;
                    }
                    CamWifiSettingFragment.this.refreshBottomBar();
                    // Turning the switch on while the controller has no cached networks starts a
                    // scan. Turning it off leaves the list untouched, because refreshWifiList only
                    // acts when autoReconnect is true.
                    CamWifiSettingFragment.this.refreshWifiList();
                    CamWifiSettingFragment.this.updateList();
                }
            } else if (id > 3 && id <= 3 + wifiSize) { // WIFI NETWORK
                selectedNetwork = wifiNetworks.get(id-4);

                // ALPHA cameras mark open networks with security type "0"; other vendors use
                // encryption "none" or the literal string "null". Open networks get an empty password and
                // skip the password dialog. An ALPHA network with a null security type opens no dialog.
                // A non-ALPHA network with null encryption goes straight to confirmation.
                if (cameraInfo.getVendor() == CameraVendor.ALPHA) {
                    if (selectedNetwork.getSecurityType() != null) {
                        if (selectedNetwork.getSecurityType().equals("0")) {
                            selectedNetwork.setKey("");
                            showSelectNetworkDialog();
                        } else {
                            showPasswordDialog();
                        }
                    }
                } else {
                    if (selectedNetwork.getEncryption() != null) {
                        if (selectedNetwork.getEncryption().equals("none") || selectedNetwork.getEncryption().equals("null")) {
                            selectedNetwork.setKey("");
                            showSelectNetworkDialog();
                        } else {
                            showPasswordDialog();
                        }
                    } else {
                        showSelectNetworkDialog();
                    }
                }

            } else if (id > 3 + wifiSize) { // ADD WI-FI
                // Manual entry starts with no picked network, so a later Apply falls back to the
                // controller's current network.
                selectedNetwork = null;

                CamWifiManualFragment camWifiManualFragment = new CamWifiManualFragment();
                pushFragment(camWifiManualFragment, "CamWifiManual");
            }
        }
    }

    /**
     * Holds the fragment only weakly, so a message that arrives after the fragment has been
     * collected is dropped. Messages carry a MessageType in obj, and SAVE_* messages carry a
     * source code in what.
     */
    private static class ActionHandler extends Handler {
        private final WeakReference<CamWifiSettingFragment> fragmentRef;

        public ActionHandler(CamWifiSettingFragment fragment) {
            fragmentRef = new WeakReference<CamWifiSettingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Casts obj to MessageType before the try block, so any message posted here must carry
            // one.
            Logger.info(TAG, "mActionHandler", "Handler " + ((MessageType) msg.obj).name());
            try {
                CamWifiSettingFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    switch ((MessageType) msg.obj) {
                        case WIFI_SCAN:
                            fragment.startWifiScan();
                            break;
                        case WIFI_SCAN_SUCCESS:
                            fragment.updateList();
                            break;
                        case WIFI_SCAN_FAILED:
                            fragment.updateList();
                            break;
                        case SAVE_SUCCESS:
                            // Closes the "saving" wait view opened in onRightClick.
                            WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);

                            // The applied values become the new snapshot, so later comparisons in
                            // refreshBottomBar start from them.
                            fragment.savedEnabled = fragment.wifiSettings.autoReconnect;
                            fragment.savedSsid = fragment.wifiSettings.serialNumber;

                            fragment.selectedNetwork = null;
                            // Clears the controller's current network so a later Apply does not
                            // resend it.
                            WirelessController.getInstance().setCurrent(null);

                            fragment.changed = false;
                            // Null hides the bottom bar, matching the cleared changed flag.
                            fragment.applyBottomBarConfig(null);

                            // With auto-reconnect on, AP mode is turned off after the save. The
                            // result is only logged.
                            if (fragment.wifiSettings.autoReconnect) {
                                fragment.closeApMode();
                            }
                            // Runs after the snapshot update but reads wifiReminderShown and
                            // lastSsid, which keep their values from creation.
                            fragment.showWifiReminder();

                            break;
                        case SAVE_FAIL:
                            WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);

                            // what 1 comes from an onException callback and what 2 from onFailure.
                            // Each shows its own message, and any other value shows no alert.
                            if (msg.what == 1) {
                                fragment.showAlertDialog(
                                        fragment.getString(R.string.warning),
                                        fragment.getString(R.string.push_notification_error_msg));
                            } else if (msg.what == 2) {
                                fragment.showAlertDialog(
                                        fragment.getString(R.string.warning),
                                        fragment.getString(R.string.apply_failed));
                            }
                            break;
                        // Posted by the wait view's timeout listener from onRightClick.
                        case WaitView_Timeout:
                            fragment.showAlertDialog(
                                    fragment.getString(R.string.warning),
                                    fragment.getString(R.string.TimeOut));
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "mActionHandler", "Exception: " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    }

    /**
     * override the onCreateView function of superclass
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below depends on these objects, so they are read before the superclass builds
        // the view and calls createAdapter.
        cameraData = (AppState) getData("id_camera_data");
        cameraInfo = cameraData.getDevice();
        wifiSettings = cameraData.getConfig();

        // The command channel is looked up by the device's MAC address and used for scans, saves
        // and closing AP mode.
        cameraService = ApiFactory.getInstance().getCommandFacade(cameraInfo.getMacAddress());

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Reused across view rebuilds. Only the mode and button texts are reset each time.
        if (bottomBarConfig == null) {
            bottomBarConfig = new BottomBarConfig();
        }
        bottomBarConfig.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
        bottomBarConfig.leftText = getString(R.string.cancel);
        bottomBarConfig.rightText = getString(R.string.apply);

        if (!paused) {
            savedEnabled = wifiSettings.autoReconnect;
            savedSsid = wifiSettings.serialNumber;

            // With auto-reconnect already on at creation, the first-time reminder (type 3) is
            // treated as already shown.
            wifiReminderShown = wifiSettings.autoReconnect;
            lastSsid = wifiSettings.serialNumber;
        }

        return view;
    }

    @Override
    protected ListAdapter createAdapter() {
        // Lists and adapter are created once and kept across view rebuilds. The listener and
        // capability are refreshed on every call.
        if (adapter == null) {
            wifiNetworks = new ArrayList<>();
            items = new ArrayList<>();
            adapter = new ControlListAdapter(getActivity(), items);
        }

        adapter.setEventListener(new ItemEventHandler());

        wifiCapability = cameraInfo.modelInfo;
        if (cameraInfo.isShared()) {
            wifiCapability = cameraInfo.options;
        }

        // Must run before buildItemList so the network rows come from the cached list, or the
        // "exploring" row shows while a scan is posted.
        refreshWifiList();

        buildItemList();

        return adapter;
    }

    /**
     * Rebuilds items from scratch. The first ItemInfo argument picks the row style, and extras
     * become the ids that onItemEvent branches on. The network section appears only while
     * autoReconnect is true.
     */
    private void buildItemList() {
        items.clear();

        boolean nightMode = false;
        if (cameraData.isNightModeOn()) {
            nightMode = true;
        }

        // In night mode the first ItemInfo argument of every row is shifted by one, and list
        // dividers are removed.
        int groupJump = 0;

        if (nightMode) {
            groupJump = 1;
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }

        // Header item
        ItemModel itemModel0 = new ItemModel();
        itemModel0.setTitle(getString(R.string.wifi_setting));
        itemModel0.setEnabled(false);

        ItemInfo itemInfo0 = new ItemInfo(groupJump + 0, itemModel0);
        itemInfo0.setExtra(0);
        items.add(itemInfo0);

        // The switch row only exists when the device supports both Wi-Fi and AP mode. Otherwise
        // only the sections below can appear.
        if (wifiCapability.supportsWifi && wifiCapability.supportsApMode) {
            ItemModel itemModel = new ItemModel();

            // title

            itemModel.setTitle(getString(R.string.wifi_setting_switch));

            itemModel.setDetail("");

            if (wifiSettings.autoReconnect) {
                itemModel.setRightIconRes(R.drawable.switch_on);
            } else {
                itemModel.setRightIconRes(R.drawable.switch_off);
            }

            ItemInfo itemInfo = new ItemInfo(groupJump + 4, itemModel);
            itemInfo.setExtra(1);
            items.add(itemInfo);

            // With the switch off, no rows follow it, so its divider is hidden.
            if (!wifiSettings.autoReconnect) {
                itemModel.setDividerVisible(false);
            }
        }

        if (wifiSettings.autoReconnect) {
            ItemModel itemModel2 = new ItemModel();

            // serialNumber holds the SSID of the assigned network. It is set from getSsid when a
            // network is picked.
            itemModel2.setTitle(getString(R.string.assigned_wifi) + ": " + wifiSettings.serialNumber);

            itemModel2.setEnabled(false);
            itemModel2.setDividerVisible(false);

            ItemInfo itemInfo2 = new ItemInfo(groupJump + 10, itemModel2);
            itemInfo2.setExtra(2);
            items.add(itemInfo2);

            ItemModel itemModel5 = new ItemModel();

            itemModel5.setTitle(getString(R.string.details));

            itemModel5.setEnabled(false);

            ItemInfo itemInfo5 = new ItemInfo(groupJump + 0, itemModel5);
            itemInfo5.setExtra(3);
            items.add(itemInfo5);

            // Extras 1 to 3 are taken by the switch, assigned and details rows, so the first
            // network gets 4.
            int resIndex = 3;
            // Rows are listed unless the list is empty while a scan runs. If the list is empty and
            // no scan is running, the loop adds nothing and the "no Wi-Fi" row is added further
            // down.
            if (!(wifiNetworks.size() == 0) || !scanning) {
                for (DeviceInfo network : wifiNetworks) {
                    resIndex++;

                    int iconRes = R.drawable.wifi_signal_full_icon;

                    ItemModel itemModel3 = new ItemModel();

                    // title

                    itemModel3.setTitle(network.getSsid());

                    itemModel3.setDetail("");

                    // The radio mark follows serialNumber, so a picked but unsaved network is
                    // already shown as selected.
                    if (network.getSsid().equals(wifiSettings.serialNumber)) {
                        itemModel3.setRightIconRes(R.drawable.radio_button_selected);
                    } else {
                        itemModel3.setRightIconRes(R.drawable.radio_button_unselected);
                    }

                    // Signal bands: 25 or below is lower, 26 to 50 is low, 51 to 75 is medium, and
                    // above 75 keeps full. For example, a signal of 60 shows the medium icon.
                    if (network.getSignal() <= 25) {
                        iconRes = R.drawable.wifi_signal_lower_icon;
                    } else if (network.getSignal() <= 50) {
                        iconRes = R.drawable.wifi_signal_low_icon;
                    } else if (network.getSignal() <= 75) {
                        iconRes = R.drawable.wifi_signal_medium_icon;
                    }
                    itemModel3.setRightIcon2Res(iconRes);

                    // Lock-style icon for secured networks. 0 clears it for the open networks
                    // described in onItemEvent.
                    iconRes = R.drawable.ssid_icon;
                    if (cameraInfo.getVendor() == CameraVendor.ALPHA) {
                        if (network.getSecurityType() != null && network.getSecurityType().equals("0")) {
                            iconRes = 0;
                        }
                    } else {
                        if (network.getEncryption() != null && (network.getEncryption().equals("none") || network.getEncryption().equals("null"))) {
                            iconRes = 0;
                        }
                    }

                    itemModel3.setRightIcon3Res(iconRes);

                    ItemInfo itemInfo3 = new ItemInfo(groupJump + 4, itemModel3);
                    itemInfo3.setExtra(resIndex);

                    items.add(itemInfo3);
                }
            } else {
                // The placeholder takes extra 4, so Add Wi-Fi moves up to 5 while scanning.
                resIndex++;

                ItemModel itemModel4 = new ItemModel();

                itemModel4.setTitle(getString(R.string.exploring));

                itemModel4.setProgressVisible(true);

                itemModel4.setEnabled(false);

                ItemInfo itemInfo4 = new ItemInfo(groupJump + 10, itemModel4);
                itemInfo4.setExtra(resIndex);

                items.add(itemInfo4);
            }

            // Add Wi-Fi..
            resIndex++;

            // Add Wi-Fi always follows the network rows, with extra 4+n, or 5 after the
            // placeholder. This matches the id greater than 3+size branch in onItemEvent.
            ItemModel itemModel3 = new ItemModel();

            // title

            itemModel3.setTitle(getString(R.string.add_wifi));

            itemModel3.setDetail("");

            itemModel3.setRightIconRes(R.drawable.online_setup_prev_button);

            ItemInfo itemInfo3 = new ItemInfo(groupJump + 4, itemModel3);
            itemInfo3.setExtra(resIndex);

            items.add(itemInfo3);

            // Shown only after a scan finished, or was never started, with no results.
            if (wifiNetworks.size() == 0 && !scanning) {
                ItemModel itemModel6 = new ItemModel();

                itemModel6.setTitle("");
                itemModel6.setDetail(getString(R.string.select_wifi_network_no_wifi));
                itemModel6.setIconRes(R.drawable.no_wifi_network_img);
                itemModel6.setDividerVisible(false);

                ItemInfo itemInfo6 = new ItemInfo(groupJump + 12, itemModel6);
                itemInfo6.setExtra(0);

                items.add(itemInfo6);
            }
        }
    }

    /**
     * Does nothing while auto-reconnect is off. Otherwise it reuses the controller's list, or
     * clears the rows and posts WIFI_SCAN to start a scan.
     */
    private void refreshWifiList() {
        if (wifiSettings.autoReconnect) {
            List<DeviceInfo> wirelessList = WirelessController.getInstance().getNetworks();
            if (wirelessList == null || wirelessList.size() == 0) {
                Logger.info(TAG, "checkWifiList", "wirelessList empty");

                // If there is no SSID list can be found, try to scan the available SSID
                wifiNetworks.clear();
                scanning = true;
                actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WIFI_SCAN));
            } else {
                wifiNetworks = wirelessList;
            }
        }
    }

    /**
     * Stores the result in the controller even when it is null or empty, so a later
     * refreshWifiList sees no list and scans again. Both outcomes clear scanning, and the rows are
     * rebuilt through the handler.
     */
    private void startWifiScan() {
        cameraService.scanWifiNetworks(new WirelessController.WirelessListCallback() {
            public void onList(ArrayList<DeviceInfo> networks) {
                if (networks != null && networks.size() != 0) {
                    WirelessController.getInstance().setNetworks(networks);

                    wifiNetworks = networks;
                    scanning = false;
                    actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WIFI_SCAN_SUCCESS));
                } else {
                    WirelessController.getInstance().setNetworks(networks);

                    wifiNetworks.clear();
                    scanning = false;
                    actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WIFI_SCAN_FAILED));
                }
            }
        });
    }

    /**
     * The adapter receives the same items list that buildItemList refilled.
     */
    private void updateList() {
        buildItemList();

        adapter.setItems(items);
    }

    /**
     * Called only after a successful save with auto-reconnect on. The result is logged and
     * otherwise ignored.
     */
    private void closeApMode() {
        cameraService.disableApMode(new WirelessController.BooleanCallback() {
            public void onResult(boolean result) {
                Logger.info(TAG, "closeAPMode", "result " + result);
            }
        });
    }

    /**
     * The bottom bar starts hidden. refreshBottomBar shows or hides it with applyBottomBarConfig.
     */
    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }

    /**
     * Marks changed when the switch or the SSID differs from the snapshot, or when a picked
     * network has a non-empty key. For example, saved SSID "A" with "B" picked shows Cancel/Apply.
     * The flag is never cleared here.
     */
    public void refreshBottomBar() {
        if (savedEnabled != wifiSettings.autoReconnect) {
            changed = true;
        }
        if (!savedSsid.equals(wifiSettings.serialNumber)) {
            changed = true;
        }
        if (selectedNetwork != null && selectedNetwork.getKey() != null && !selectedNetwork.getKey().isEmpty()) {
            changed = true;
        }

        if (changed) {
            applyBottomBarConfig(bottomBarConfig);
        } else {
            applyBottomBarConfig(null);
        }
    }

    /**
     * The Cancel button asks before discarding. The same dialog is reused by popFragment when
     * there are unsaved edits.
     */
    @Override
    protected void onLeftClick() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.cancel), getString(R.string.ok), null, getString(R.string.resetAlert), new ViewEventListener() {
            @Override
            public void onViewClick(View view) {
                // CODE_1701 keeps the edits and cancels a pending exit. CODE_1700 restores the
                // snapshot, rebuilds the list and leaves if the dialog came from popFragment.
                if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {
                    exitPending = false;
                    alertDialog.dismiss();
                } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                    applyBottomBarConfig(null);

                    resetState();

                    updateList();

                    alertDialog.dismiss();

                    if (exitPending) {
                        popFragment();
                    }
                }
            }

            @Override
            public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }
        }, false);
        alertDialog.show();

        // Returns true for every key, so back only dismisses the dialog and clears the pending
        // exit.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    exitPending = false;
                    alertDialog.dismiss();
                }
                return true;
            }
        });
    }



    /**
     * Does nothing while a password dialog is already open. selectedNetwork must be set before the
     * call, because its SSID is shown in the dialog.
     */
    private void showPasswordDialog() {
        if ((passwordDialog != null) && (passwordDialog.isShowing())) {
            Logger.info(TAG, "ShowPasswordDialog", "mPasswordDialog exists");
        } else {
            String selectedNetworkString = getString(R.string.wifi_network) + " : " + selectedNetwork.getSsid();

            passwordDialog = ((DialogHost) getActivity()).createPasswordDialog(getString(R.string.cancel), getString(R.string.done), getString(R.string.enter_password), selectedNetworkString, getString(R.string.wifi_password), new EditTextListener() {
                @Override
                public void onViewClick(View view) {
                    if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {
                        passwordDialog.dismiss();
                        selectedNetwork = null;
                    } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                        EditText et1 = ((EditText) passwordDialog.findViewByTag(CustomDialog.CODE_1703));
                        String input = et1.getText().toString().trim();
                        // Whitespace-only input is ignored and the dialog stays open. The stored
                        // key is the untrimmed text, so "  pw " keeps its spaces.
                        if (input.length() > 0) {
                            selectedNetwork.setKey(et1.getText().toString());

                            // The keyboard is hidden before dismissing so it does not stay over
                            // the list.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(et1.getWindowToken(), 0);

                            passwordDialog.dismiss();

                            // The picked network becomes the controller's current network and the
                            // assigned SSID. It is only sent to the camera on Apply.
                            WirelessController.getInstance().setCurrent(selectedNetwork);
                            wifiSettings.serialNumber = selectedNetwork.getSsid();

                            updateList();
                            refreshBottomBar();
                        }
                    }
                }

                @Override
                public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                }

                @Override
                public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                }

                @Override
                public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged2(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged2(Editable s) {
                }
            }, false);

            EditText et1 = ((EditText) passwordDialog.findViewByTag(CustomDialog.CODE_1703));

            et1.setHint(getString(R.string.password));

            int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

            et1.setInputType(type);

            passwordDialog.show();

            // Back closes the dialog and drops the pick. Other keys return false and reach the
            // dialog normally.
            passwordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        passwordDialog.dismiss();
                        selectedNetwork = null;
                        result = true;
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Confirmation for open networks, or for non-ALPHA networks with null encryption. If another
     * alert is showing, nothing opens and the pick stays in selectedNetwork.
     */
    private void showSelectNetworkDialog() {
        if ((alertDialog == null) || (!alertDialog.isShowing())) {
            String selectedNetworkString = getString(R.string.wifi_network) + " : " + selectedNetwork.getSsid();

            alertDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.cancel), getString(R.string.done), getString(R.string.wifi_setting), selectedNetworkString, new ViewEventListener() {
                @Override
                public void onViewClick(View view) {
                    if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {
                        alertDialog.dismiss();
                        selectedNetwork = null;
                    } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                        alertDialog.dismiss();

                        WirelessController.getInstance().setCurrent(selectedNetwork);
                        wifiSettings.serialNumber = selectedNetwork.getSsid();

                        updateList();
                        refreshBottomBar();
                    }
                }

                @Override
                public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                }

                @Override
                public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                }
            }, false);
            alertDialog.show();

            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        alertDialog.dismiss();
                        selectedNetwork = null;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Drops the message if any alert, including a confirmation, is already on screen.
     */
    private void showAlertDialog(String title, String message) {
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            return;
        }

        alertDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok), title, message, new ViewEventListener() {
            @Override
            public void onViewClick(View view) {
                if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1702) {
                    alertDialog.dismiss();
                }
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        }, false);
        alertDialog.show();
    }

    /**
     * Devices with both Wi-Fi and AP mode get a reminder screen: type 2 after every save with
     * auto-reconnect off, type 3 once after turning it on. Otherwise, an SSID change since
     * creation shows a "saving" alert whose OK notifies the host.
     */
    private void showWifiReminder() {
        if (wifiCapability.supportsWifi && wifiCapability.supportsApMode) {
            if (!wifiSettings.autoReconnect) {
                CamWifiRemindingFragment reminderFragment = new CamWifiRemindingFragment();
                reminderFragment.setReminderType(2);
                pushFragment(reminderFragment, "CamWifiReminding");
                return;
            } else if (!wifiReminderShown) {
                wifiReminderShown = true;
                CamWifiRemindingFragment reminderFragment = new CamWifiRemindingFragment();
                reminderFragment.setReminderType(3);
                pushFragment(reminderFragment, "CamWifiReminding");
                return;
            }
        }

        // Compares with the SSID at creation, so saving the original SSID again shows nothing.
        if (!lastSsid.equals(wifiSettings.serialNumber)) {
            if ((alertDialog == null) || (!alertDialog.isShowing())) {
                alertDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok), getString(R.string.try_again_title), getString(R.string.wifi_saving), new ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {

                        // After dismissing, two events are raised on the host activity with the
                        // device and then null.
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1702) {
                            alertDialog.dismiss();

                            ((DialogHost) getActivity()).handleEvent("id_change_cam_wifi_status", cameraData.getDevice());
                            ((DialogHost) getActivity()).handleEvent("id_updatedevice_clearselection", null);
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view,
                                             int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {
                    }

                }, false);
                alertDialog.show();
            }
        }
    }

    /**
     * With auto-reconnect on, the picked network is sent, or the controller's current one if
     * nothing was picked. Otherwise, or when that network has no SSID, only the on/off state is
     * sent.
     */
    @Override
    protected void onRightClick() {
        DeviceInfo network = null;
        if (wifiSettings.autoReconnect) {
            if (selectedNetwork == null) {
                network = WirelessController.getInstance().getCurrent();
            } else {
                network = selectedNetwork;
            }
        }

        // The wait view's timeout posts WaitView_Timeout. SAVE_SUCCESS and SAVE_FAIL close the
        // view.
        WaitViewHelper.showWaitViewWithCallback(getActivity(), true, getString(R.string.saving), WaitViewHelper.waitTimeoutMs, new TimeoutListener() {
            @Override
            public void onTimeout() {
                actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
            }
        });

        if (network != null && network.getSsid() != null) {
            Logger.info(TAG, "onBottomBarRightButtonClick", "Apply ssid " + network.getSsid());

            cameraService.applyWifiSettings(network, new WirelessController.ActionCallback() {
                public void onSuccess() {
                    actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.SAVE_SUCCESS));
                }

                public void onException() {
                    // For APPRO cameras, an exception is reported as a success. For other vendors,
                    // a cached response with status 200 for the command also counts as success.
                    if (cameraInfo.getVendor() == CameraVendor.APPRO) {
                        actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                    } else {
                        // The cached response decides the outcome. For example, status 200 gives
                        // SAVE_SUCCESS with what 1, while null or any other status gives SAVE_FAIL
                        // with what 1.
                        Result result = cameraService.getCachedResponse(CommandFacade.WIFI_SETTING_COMMAND);
                        if (result != null && result.status == 200) {
                            actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                        } else {
                            actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.SAVE_FAIL));
                        }
                    }
                }

                public void onFailure() {
                    Result result = cameraService.getCachedResponse(CommandFacade.WIFI_SETTING_COMMAND);
                    if (result != null && result.status == 200) {
                        actionHandler.sendMessage(actionHandler.obtainMessage(2, MessageType.SAVE_SUCCESS));
                    } else {
                        actionHandler.sendMessage(actionHandler.obtainMessage(2, MessageType.SAVE_FAIL));
                    }
                }
            });
        } else {
            cameraService.applyWifiToggle(wifiSettings.autoReconnect, new WirelessController.ActionCallback() {
                @Override
                public void onSuccess() {
                    actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.SAVE_SUCCESS));
                }

                public void onException() {
                    if (cameraInfo.getVendor() == CameraVendor.APPRO) {
                        actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                    } else {
                        Result result = cameraService.getCachedResponse(CommandFacade.WIFI_ENABLE_COMMAND);
                        // Turning Wi-Fi off counts as success even without a 200 response.
                        if ((result != null && result.status == 200) || wifiSettings.autoReconnect == false) {
                            actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.SAVE_SUCCESS));
                        } else {
                            actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.SAVE_FAIL));
                        }
                    }
                }

                @Override
                public void onFailure() {
                    Result result = cameraService.getCachedResponse(CommandFacade.WIFI_ENABLE_COMMAND);
                    if ((result != null && result.status == 200) || wifiSettings.autoReconnect == false) {
                        actionHandler.sendMessage(actionHandler.obtainMessage(2, MessageType.SAVE_SUCCESS));
                    } else {
                        actionHandler.sendMessage(actionHandler.obtainMessage(2, MessageType.SAVE_FAIL));
                    }
                }
            });
        }
    }

    @Override
    protected void onOkClick() {
    }

    /**
     * get the header texts for this list
     */
    @Override
    protected ListRefreshTexts getHeaderTexts() {
        return null;
    }

    /**
     * indicate if the list is enable pull-down-to-refresh
     *
     * @return boolean
     */
    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    public void onRefresh() {
    }

    /**
     * create the title bar config
     */
    @Override
    protected BarConfig createBarConfig() {
        // Takes the bar's background from getSelectedIndex and its title color from
        // getAccentColor. The right image is a refresh button handled by onRightBarClick.
        BarConfig barConfig = new BarConfig();
        barConfig.backgroundColor = cameraData.getSelectedIndex();
        barConfig.titleColor = cameraData.getAccentColor();

        barConfig.title = getString(R.string.wifi_setting);
        barConfig.rightImageRes = R.drawable.btn_refresh;

        return barConfig;
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected void onLeftBarClick() {
    }

    /**
     * Starts a fresh scan unless one is already running. The immediate rebuild shows the
     * "exploring" row while results are pending.
     */
    @Override
    protected void onRightBarClick() {
        if (!scanning) {
            // If there is no SSID list can be found, try to scan the available SSID
            wifiNetworks.clear();
            scanning = true;
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WIFI_SCAN));

            updateList();
        }
    }

    /**
     * Drops all edits: restores the switch and SSID from the snapshot and clears the pick and the
     * flags. Callers must rebuild the list afterwards.
     */
    private void resetState() {
        this.changed = false;
        this.scanning = false;
        this.selectedNetwork = null;

        wifiSettings.autoReconnect = this.savedEnabled;
        wifiSettings.serialNumber = this.savedSsid;
    }

    /**
     * With unsaved edits, the discard dialog appears instead, and exitPending makes its confirm
     * button leave.
     */
    @Override
    public void popFragment() {
        this.exitPending = true;

        if (changed) {
            onLeftClick();
        } else {
            super.popFragment();
        }
    }

    @Override
    public void onPause() {
        // Stops onCreateView from overwriting the snapshot when the view is rebuilt on return.
        this.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-evaluates the bottom bar on return, because edits may have been made while a pushed
        // fragment was on top.
        refreshBottomBar();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clears the shared network list and current network so the next screen does not reuse
        // this screen's scan.
        WirelessController.getInstance().setNetworks(null);
        WirelessController.getInstance().setCurrent(null);

        if ((passwordDialog != null) && (passwordDialog.isShowing())) {
            passwordDialog.dismiss();
        }
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }

        super.onDestroy();
    }
}
