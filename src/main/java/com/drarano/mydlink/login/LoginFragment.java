/*
 * Logs into an NVR over a tunnel with a password and opens its camera list when the login works.
 * initViews loads the saved password for the chosen camera and may start a login at once. login
 * either reuses tunnel info it already has, or has TunnelManager open a tunnel, whose event 1000
 * leads to connectTunnel and the NvrCameraManager login. TunnelCallback turns the resulting events
 * into LoginMessage values that the handler maps onto dialogs, and it saves or clears the stored
 * password. Leaving through popFragment stops the tunnel and forgets it.
 */
package com.drarano.mydlink.login;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.drarano.framework.nusp.CameraInfo;
import com.drarano.framework.nusp.NvrListener;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.common.util.CommonUtils;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.nvr.cache.DeviceInfo;
import com.drarano.mydlink.nvr.cache.NvrCameraManager;
import com.drarano.mydlink.nvr.cache.NvrConstants;
import com.drarano.mydlink.nvr.cache.ViewState;
import com.drarano.mydlink.tunnel2.TunnelManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends BaseFragment implements TimeoutListener {
    Button loginButton;

    EditText passwordField;
    CustomDialog loginFailedDialog;
    CustomDialog networkErrorDialog;
    CustomDialog timeoutDialog;
    NvrListener tunnelCallback;

    /**
     * Camera chosen before this screen, taken from storage. Its camera name keys the saved
     * password entry, and its fields fill the BaseConfig used to start the tunnel.
     */
    CameraInfo deviceInfo;
    /**
     * Read from the fragment data under NvrConstants.INFO_DATA_KEY. It supplies the camera, the
     * file key (subtitle), the CameraSettings key (title) and the landscape flag.
     */
    ViewState storage;
    /**
     * Loaded from and written back to the file named by storage's subtitle. Each entry pairs a
     * camera name, kept as the address, with that camera's last accepted password, kept as the
     * name.
     */
    List<DeviceInfo> savedDevices;
    /**
     * Set in login or on event 1000. While it is non-null, a retry reconnects over it instead of
     * opening a new tunnel.
     */
    CameraSettings.TunnelInfo tunnel;
    DeviceInfo savedDevice;

    BarConfig progressConfig;
    DialogCallback progressDialog;

    /**
     * Lets a stored password start a login only once per fragment instance. Because it is a field,
     * it survives view re-creation, so coming back from the camera list does not log in again.
     */
    boolean autoLoginPending = true;

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nvrloginview;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }

    @Override
    public void onDestroyView() {
        // Drops this fragment's listener, so tunnel events that arrive after the view is gone are
        // not delivered to it.
        TunnelManager.getInstance().clearCallback();
        super.onDestroyView();
    }

    @Override
    protected BarConfig createBarConfig() {
        // Kept so that initViews can later set its title to the camera's serial and reapply it.
        // progressConfig stays null until this method runs.
        progressConfig = new BarConfig();
        progressConfig.titleColor = -1;
        progressConfig.backgroundColor = 0xFF00B0D0;
        return progressConfig;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be read before initViews, which dereferences storage straight away.
        storage = (ViewState) getData(NvrConstants.INFO_DATA_KEY);
        initViews(view);
    }

    protected void initViews(View view) {
        loginButton = (Button) view.findViewById(R.id.btnLogin);
        passwordField = (EditText) view.findViewById(R.id.edtPassword);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The login button stays disabled while the password is empty.
                if (s.toString().length() <= 0) {
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setEnabled(true);
                }
            }
        });
        tunnelCallback = new TunnelCallback();
        deviceInfo = storage.getCamera();
        String key = storage.getSubtitle();
        // The file key is storage's subtitle, the same key the handler and TunnelCallback use when
        // they save.
        savedDevices = (List) (storage.getView()).loadFromFile(getActivity(), key);
        if (savedDevices != null) {
            boolean found = false;
            // The loop has no break, so if several entries share the camera name, the last one
            // becomes savedDevice and fills the field.
            for (DeviceInfo d : savedDevices) {
                if (d.getAddress().equals(deviceInfo.getCameraName())) {
                    found = true;
                    savedDevice = d;
                    passwordField.setText(savedDevice.getName());
                }
            }

            // For an unknown camera, an entry with an empty password is added so that a later save
            // covers it. Nothing is written to the file until that save.
            if (!found) {
                savedDevice = new DeviceInfo();
                savedDevice.setAddress(deviceInfo.getCameraName());
                savedDevice.setName("");
                savedDevices.add(savedDevice);
            }
        } else {
            // Nothing is stored under this key yet, so a new list is started with one entry.
            savedDevices = new ArrayList<DeviceInfo>();
            savedDevice = new DeviceInfo();
            savedDevice.setAddress(deviceInfo.getCameraName());
            savedDevice.setName("");
            savedDevices.add(savedDevice);
        }
        // One listener serves all three dialogs, and the button tag tells their buttons apart.
        DialogListener l = new DialogListener();
        loginFailedDialog = ((DialogHost) getActivity()).createOneButtonDialog(
                getResources().getString(R.string.ok),
                getResources().getString(R.string.loginFailedTitle),
                getResources().getString(R.string.MSI_EVENT_NVR_LOGIN_FAIL),
                l, false);

        networkErrorDialog = ((DialogHost) getActivity()).createOneButtonDialog(
                getResources().getString(R.string.ok),
                getResources().getString(R.string.TITLE_MSI_EVENT_LOGIN_NETWORK_NOT_READY),
                getResources().getString(R.string.MSI_EVENT_LOGIN_NETWORK_NOT_READY),
                l, false);

        timeoutDialog = ((DialogHost) getActivity()).createOneButtonDialog(
                getResources().getString(R.string.ok),
                getResources().getString(R.string.warning),
                getResources().getString(R.string.connection_timeout_info),
                l, false);
        // The loading dialog reports back to this fragment through TimeoutListener.
        progressDialog = ((DialogHost) getActivity()).createLoadingDialog("", 0, this);
        progressConfig.title = deviceInfo.getSerial();
        applyBarConfig(progressConfig);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                login();
            }
        });

        // A login starts on its own only when a password is stored and only the first time. The
        // flag is cleared before login runs.
        if (autoLoginPending && !savedDevice.getName().isEmpty()) {
            autoLoginPending = false;
            login();
        }
    }

    private void login() {
        // The loading dialog stays open until the handler receives a LoginMessage.
        progressDialog.onOpen();
        CommonUtils.hideKeyboard(getActivity());
        // If a CameraSettings is held and tunnel info is available, the login runs straight over
        // that tunnel. Otherwise a tunnel is opened first, and event 1000 calls connectTunnel.
        if (TunnelManager.getInstance().getTunnel() != null) {
            tunnel = TunnelManager.getInstance().getTunnelState();
            if (tunnel == null) {
                openTunnel(deviceInfo);
            } else {
                connectTunnel(tunnel.getHost(), tunnel.getPort(4));
            }
        } else {
            openTunnel(deviceInfo);
        }
    }

    private void openTunnel(CameraInfo selectedDevice) {
        // Copies the chosen camera's fields into the config that the tunnel is started for.
        BaseConfig camera = new BaseConfig();
        camera.setCameraId(selectedDevice.getCameraId().intValue());
        camera.setCameraName(selectedDevice.getCameraName());
        camera.setDescription(selectedDevice.getDescription());
        camera.setMac(selectedDevice.getMac());
        camera.setGroup(selectedDevice.getGroup());
        camera.setIpAddress(selectedDevice.getIpAddress());
        camera.setMacAddress(selectedDevice.getMacAddress());
        camera.setSerial(selectedDevice.getSerial());
        camera.setCameraName(selectedDevice.getCameraName());
        // The CameraSettings is fetched from the ViewState's view under storage's title. The
        // callback is registered here, so the tunnel's result reaches TunnelCallback as event 1000
        // or 1001.
        TunnelManager.getInstance().open((CameraSettings) (storage.getView()).getData(storage.getTitle()), camera);
        TunnelManager.getInstance().setCallback(tunnelCallback);
        TunnelManager.getInstance().connect(tunnelCallback);
    }

    private void connectTunnel(String ip, int port) {
        // Without a connected network, no login is tried and the network error dialog is shown
        // instead.
        if (!WifiUtils.hasConnectedNetwork(getActivity())) {
            handler.sendMessage(handler.obtainMessage(0, LoginMessage.ERROR_NETWORK));
        } else {
            // Logs in with the fixed user name and the typed password. The outcome arrives later
            // as an event on tunnelCallback.
            NvrCameraManager.getInstance().connect(
                    "admin",
                    passwordField.getEditableText().toString(),
                    ip,
                    String.valueOf(port),
                    tunnelCallback);
            NvrCameraManager.getInstance().startStreaming();
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * fragment. Every LoginMessage closes the loading dialog before any error dialog opens.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!(msg.obj instanceof LoginMessage)) return;
            progressDialog.onClose();
            LoginMessage type = (LoginMessage) msg.obj;
            switch (type) {
                case ERROR_DISCONNECT:
                    timeoutDialog.show();
                    break;
                case ERROR_NETWORK:
                    networkErrorDialog.show();
                    break;
                // A rejected password is wiped from the field and from the saved list, and the
                // list is written out so that no later automatic login uses it.
                case ERROR_PWD:
                    loginFailedDialog.show();
                    savedDevice.setName("");
                    passwordField.setText("");
                    storage.getView().saveToFile(getActivity(), storage.getSubtitle(), (java.io.Serializable) savedDevices);
                    break;
                // CLOSE_PROGDLG needs nothing beyond closing the loading dialog above.
                default:
                    break;
            }

        }
    };

    class DialogListener implements CustomDialog.ViewEventListener {
        @Override
        public void onViewClick(View view) {
            // CODE_1700 retries the login: it reconnects over known tunnel info if there is any,
            // and otherwise reopens the tunnel.
            if (((Integer) view.getTag()) == (CustomDialog.CODE_1700)) {
                timeoutDialog.dismiss();
                progressDialog.onOpen();
                if (tunnel != null) {
                    connectTunnel(tunnel.getHost(), tunnel.getPort(4));
                } else {
                    openTunnel(deviceInfo);
                }
            } else if (((Integer) view.getTag()) == (CustomDialog.CODE_1701)) {
                timeoutDialog.dismiss();
            } else if (((Integer) view.getTag()) == (CustomDialog.CODE_1702)) {
                timeoutDialog.dismiss();
                loginFailedDialog.dismiss();
                networkErrorDialog.dismiss();
            }
        }

        @Override
        public void onCheckedChange(CompoundButton compoundbutton, boolean flag) {
        }

        @Override
        public void onItemClick2(AdapterView<?> adapterview, View view, int i, long l) {
            System.out.println();
        }
    }

    @Override
    protected void onLeftBarClick() {
    }

    @Override
    protected void onRightBarClick() {
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onRightClick() {
    }

    @Override
    protected void onLeftClick() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handed both to TunnelManager and to NvrCameraManager.connect, so it receives the events of
     * both. Results that touch the dialogs are posted through the handler.
     */
    private class TunnelCallback implements NvrListener {
        @Override
        public void onEvent(int eventId, Object obj) {
            switch (eventId) {
                case 1:
                    // The login worked: the camera list gets the host, the port, the model and the
                    // landscape flag. The password that worked is stored, and automatic login is
                    // turned off.
                    Bundle bundle = new Bundle();
                    bundle.putString("IP", tunnel.getHost());
                    bundle.putInt("PORT", tunnel.getPort(4));
                    bundle.putString("ModelName", deviceInfo.getSerial());
                    bundle.putBoolean("Landscape", storage.isEnabled());
                    Fragment fragment = new NvrCamListFragment();
                    fragment.setArguments(bundle);
                    savedDevice.setName(passwordField.getText().toString());
                    (storage.getView()).saveToFile(getActivity(), storage.getSubtitle(), (java.io.Serializable) savedDevices);
                    autoLoginPending = false;
                    pushFragment(fragment, "NvrListFgmt");
                    handler.sendMessage(handler.obtainMessage(0, LoginMessage.CLOSE_PROGDLG));
                    break;
                case 2:
                    handler.sendMessage(handler.obtainMessage(0, LoginMessage.ERROR_DISCONNECT));
                    break;
                // Events 500 and 600 both count as a rejected password.
                case 500:
                case 600:
                    handler.sendMessage(handler.obtainMessage(0, LoginMessage.ERROR_PWD));
                    break;
                // sent by TunnelManager when the tunnel opened without error
                case 1000:
                    // This local shadows the field. It is copied into the field only when
                    // non-null, and then the NVR login starts over the new tunnel.
                    CameraSettings.TunnelInfo tunnel = TunnelManager.getInstance().getTunnelState();
                    if (tunnel != null) {
                        LoginFragment.this.tunnel = tunnel;
                        deviceInfo.setDeviceName(tunnel.getHost());
                        deviceInfo.setDeviceId(tunnel.getPort(4));
                        connectTunnel(LoginFragment.this.tunnel.getHost(), LoginFragment.this.tunnel.getPort(4));
                    }
                    break;
                // sent by TunnelManager when the tunnel reported an error
                case 1001:
                    handler.sendMessage(handler.obtainMessage(0, LoginMessage.ERROR_DISCONNECT));
                    break;
                default:
                    // Any other id is logged and then handled like a rejected password.
                    System.out.println(String.format("**********%d********", eventId));
                    handler.sendMessage(handler.obtainMessage(0, LoginMessage.ERROR_PWD));
                    break;
            }
        }
    }

    @Override
    public void popFragment() {
        // disconnect must come before close, because stopping the tunnel reads the device's tunnel
        // id, and close clears the device.
        TunnelManager.getInstance().disconnect();
        TunnelManager.getInstance().close();
        ((DialogHost) getActivity()).handleEvent("id_clearselection", null);
        super.popFragment();
    }

    @Override
    public void onTimeout() {

    }

    /**
     * Outcomes posted to the handler. Each one closes the loading dialog.
     */
    enum LoginMessage {
        ERROR_PWD,
        ERROR_DISCONNECT,
        ERROR_NETWORK,
        CLOSE_PROGDLG
    }

    @Override
    public void onShow() {
        super.onShow();
    }
}
