/*
 * A setup-wizard page that asks the user to turn on Bluetooth and then sends them to the next
 * Bluetooth step. When its view is created it reads the operating mode, the QR-code settings and
 * the selected device from stored wizard data, then logs progress stage 21. The OK button checks,
 * in order, that a Bluetooth adapter exists, that Bluetooth is enabled and that location is
 * enabled. Only when all three hold does it push either the Wi-Fi selection page for QR-code
 * setups or the PIN entry page otherwise. A loading-dialog timeout shows the shared
 * connection-failure dialog from the base class.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.log.Logger;
import com.drarano.framework.util.location.LocationUtils;
import com.drarano.mydlink.litewizard.model.QrCodeSettings;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

public class BluetoothTurnOnPage extends WizardBase implements LoadingDialogs.TimeoutListener {
    /**
     * Read from stored data; stays null when none was stored, which sends onOkClick down the PIN
     * path.
     */
    private QrCodeSettings qrCodeSettings;
    private final String logTag = "Wizard_BLE_TurnOnBT";
    /**
     * Defaults to manual; only a stored value equal to qrcode, ignoring case, selects the QR-code
     * path.
     */
    private String opMode = "manual";
    private SelectDeviceData selectedDevice = null;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the frame and dialogs and assigns deviceLink, so this call must
        // come before logProgress.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        loadStoredData();
        this.deviceLink.logProgress(21);
        return this.rootView;
    }

    /**
     * Each lookup overwrites its field only when a stored object is found, so missing entries keep
     * the field defaults shown above.
     */
    private void loadStoredData() {
        Object object = (String) getData("OP_MODE");
        if (object != null && object instanceof String)
            this.opMode = (String) object;
        object = getData("QRCODE_SETTINGS");
        if (object != null && object instanceof QrCodeSettings)
            this.qrCodeSettings = (QrCodeSettings) object;
        object = getData("SelectDeviceData");
        if (object != null && object instanceof SelectDeviceData)
            this.selectedDevice = (SelectDeviceData) object;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.ble_turn_on_bt;
    }

    @Override
    protected boolean isSplitLayoutAllowed() {
        return true;
    }

    @Override
    protected void onOkClick() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // Only asks the system to enable Bluetooth; nothing here waits for the result, so
                // the user presses OK again to continue.
                startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
            } else if (LocationUtils.isLocationEnabled(getActivity())) {
                // The QR-code route needs settings present, a non-empty device ID and mode qrcode;
                // for example, manual mode with valid settings still goes to PIN entry.
                if (this.qrCodeSettings != null && !"".equals(this.qrCodeSettings.deviceId) && this.opMode.compareToIgnoreCase("qrcode") == 0) {
                    BleSelectWifiFragment bleSelectWifiFragment = new BleSelectWifiFragment();
                    pushFragment(bleSelectWifiFragment, "Wizard_BLE_SelectWifiQRC");
                } else {
                    pushFragment(new BleWizardPinFragment(), "Wizard_BLE_InputPIN");
                }
            } else if (this.locationDialog != null) {
                this.locationDialog.show();
            }
        } else {
            // The device has no Bluetooth adapter: the page records this and stays where it is.
            this.deviceLink.logMessage("NOT_SUPPORT_BT");
            Logger.debug("Wizard_BLE_TurnOnBT", "onBottomBarOKButtonClick", "not support bt");
        }
    }

    /**
     * Edits the shared base bottom-bar object to show only an OK button labelled with the next
     * string, then returns that same object.
     */
    @Override
    protected BaseFragment.BottomBarConfig getBottomBarConfig() {
        (getBottomBarSettings()).mode = BaseFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        (getBottomBarSettings()).okText = getResources().getString(R.string.next);
        return getBottomBarSettings();
    }

    @Override
    protected CallbackFragment.BarConfig createBarConfig() {
        (getTitleBarConfig()).title = getResources().getString(R.string.camera_setup);
        return getTitleBarConfig();
    }

    @Override
    public void onTimeout() {
        // Called by the loading dialog on timeout; the null check covers initDialogs having
        // returned early.
        if (this.connectFailDialog != null)
            this.connectFailDialog.show();
    }
}
