/*
 * Shows a router's status dashboard and its reboot, reset and timeout dialogs, reaching the router
 * through a tunnel to its mydlink number. On resume, requestSettings either starts a tunnel or
 * reuses an open one. A TUNNEL_CONN_STATE_READY event leads to applyBarConfig, which builds a
 * RouterController and asks it to fetch every setting. Router results arrive as RouterEvent
 * messages on routerHandler, which redraws the view from the shared RouterSettings singleton
 * through updateStatus and its helpers. commandHandler and commandTimeoutTask act as a watchdog:
 * if the loading dialog is still open when the delay runs out, it closes it and offers a
 * reconnect.
 */
package com.drarano.mydlink.fragment.routerstatus;

import static com.drarano.framework.router.RouterController.FEATURE_ADVANCED;
import static com.drarano.framework.router.RouterController.FEATURE_WIRELESS;
import static com.drarano.framework.router.RouterController.FEATURE_WIRELESS_5G;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.ConnectionConfig.Protocol;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.router.RouterController;
import com.drarano.framework.router.RouterController.RouterEvent;
import com.drarano.framework.router.RouterSettings;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.core.tunnel.CameraSettings.TunnelInfo;
import com.drarano.framework.core.tunnel.CameraSettings.TunnelEvent;
import com.drarano.framework.core.tunnel.TunnelEventListener;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.net.RuntimeConfig;
import com.drarano.mydlinkbaby.R;

import java.text.DecimalFormat;
import java.util.List;

public class RouterStatusFragment extends BaseFragment implements TunnelEventListener {

    private String logTag = "RTStatusFgmt";
    protected RelativeLayout dashboardLayout;
    protected RelativeLayout titleLayout2;
    protected TextView routerTitle;
    protected ImageView statusIcon;
    protected ImageView routerIcon;
    protected Button settingsButton;
    protected Button rebootButton;
    protected LinearLayout refreshSpeedLayout;
    protected RelativeLayout wanLayout;
    protected RelativeLayout lanLayout;
    protected RelativeLayout connectedDevicesLayout;
    protected RelativeLayout notificationSettingsLayout;
    protected TextView uploadSpeedText;
    protected TextView downloadSpeedText;
    protected TextView uploadUnitText;
    protected TextView downloadUnitText;
    protected TextView wanIpHint;
    protected TextView remoteAccessHint;
    protected TextView lanIpHint;
    protected TextView ssidHint;
    protected TextView ssid5gHint;
    protected TextView devicesHint;
    protected TextView emailNotificationHint;
    /**
     * Bottom bar with Reset on the left and Apply on the right, built in bindViews; updateStatus
     * shows it only while RouterSettings reports unsaved changes, and passes null to hide it
     * otherwise.
     */
    protected BottomBarConfig bottomBar;
    protected RouterController routerCtrl;
    protected CameraSettings tunnelCtrl;
    protected Handler routerHandler;
    protected Handler tunnelHandler;
    /**
     * Loading dialog that dismissProgress closes; requestSettings replaces it with a fresh
     * instance on every attempt, so older references are dropped.
     */
    protected DialogCallback progressDialog;
    protected CustomDialog rebootAlert;
    protected CustomDialog rebootPromptAlert;
    protected CustomDialog resetAlert;
    protected CustomDialog timeoutAlert;
    protected CustomDialog networkAlert;
    protected DialogCallback rebootingDialog;
    protected CameraModels currentDevice;
    /**
     * Feature ids for this router, compared by contains() against FEATURE_ADVANCED,
     * FEATURE_WIRELESS and FEATURE_WIRELESS_5G to decide which rows are filled and which fields
     * must be present.
     */
    protected List<Integer> deviceFeatures;
    /**
     * Message.what value that commandTimeoutTask sends and commandHandler matches on.
     */
    public final int commandCheckWhat = 99;
    /**
     * Text token that the reboot dialogs replace with rebootWaitSeconds; every "60" in the loaded
     * string becomes "90".
     */
    protected final String rebootTimeString = "60";
    /**
     * Used in three places: the reboot countdown (90 × 1000 = 90000 ms), the wording of the reboot
     * dialogs, and the command watchdog started by requestSettings.
     */
    protected final int rebootWaitSeconds = 90;
    protected Handler commandHandler;
    protected Runnable commandTimeoutTask;
    /**
     * Set in the constructor and again by onPause, so each onResume after a pause runs the setup
     * once more.
     */
    protected boolean needsInit;
    /**
     * Becomes true only on CONNECT_SUCCESS; until then the WAN, LAN, device-list, e-mail and speed
     * rows ignore taps.
     */
    protected boolean connected;
    /**
     * Once set by doReboot or doSaveAndReboot, nothing in this class sets it back to false, so
     * from then on this fragment instance shows no timeout dialog.
     */
    protected boolean rebooting;

    /**
     * The three Handlers are created with the no-argument constructor, so they are bound to the
     * looper of the thread that builds the fragment; all UI updates from router and tunnel events
     * run there.
     */
    public RouterStatusFragment() {
        needsInit = true;
        connected = false;
        rebooting = false;

        // Receives RouterEvent values in msg.obj; the what field is not read. A null obj makes the
        // enum switch throw, and the catch below logs that.
        routerHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                try
                {
                    RouterEvent evt = (RouterEvent) msg.obj;
                    switch (evt)
                    {
                        case ROUTER_SPEED_REFRESHED:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: ROUTER_SPEED_REFRESHED");

                            // Redraws only the speed figures from RouterSettings; no other rows
                            // change after a speed refresh.
                            updateSpeed();

                            // Close Progress Dialog
                            dismissProgress();
                            break;
                        }
                        case CONNECT_SUCCESS:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: CONNECT_SUCCESS");
                            // Set before updateStatus so that the rows become tappable as soon as
                            // the settings are drawn.
                            connected = true;
                            updateStatus();

                            // Close Progress Dialog
                            dismissProgress();
                            break;
                        }
                        case ROUTER_ERROR:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: ROUTER_ERROR");

                            dismissProgress();
                            // Closes the loader first so the timeout dialog is not covered;
                            // showTimeoutDialog returns at once during a reboot or if one is
                            // already showing.
                            showTimeoutDialog();
                            break;
                        }
                        case ROUTER_API_CHANGE:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: ROUTER_API_CHANGE");
                            break;
                        }
                        case ROUTER_COMMAND_TIMEOUT:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: ROUTER_COMMAND_TIMEOUT");
                            // Closes the loader without showing a dialog; the local watchdog in
                            // commandHandler is the one that offers a reconnect.
                            dismissProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.error(logTag, "handleMessage", e.getMessage());
                }
            }
        };

        // Receives the TunnelEvent that onTunnelEvent forwards and switches on its state.
        tunnelHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                try
                {
                    TunnelEvent evt = (TunnelEvent) msg.obj;
                    switch (evt.getState())
                    {
                        case TUNNEL_CONN_STATE_READY:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: TUNNEL_CONN_STATE_READY");

                            // The port chosen here is only logged: it is the HTTPS port when
                            // capability bit value 2 is set and the HTTP port otherwise;
                            // applyBarConfig reads both ports again itself.
                            TunnelInfo devip = tunnelCtrl.getTunnel(currentDevice.getMydlinkNo());
                            int port = 0;
                            if ((currentDevice.getCapabilityFlags() & 2) != 0)
                                port = devip.getPort(2);
                            else
                                port = devip.getPort(1);
                            Logger.info(logTag, "handleMessage", "Trace: ip_port ip = " + devip.getHost() + ", port = " + port);
                            // Runs once the tunnel started in requestSettings is up; this starts
                            // the router fetch.
                            applyBarConfig(devip);

                            break;
                        }
                        case TUNNEL_CONN_STATE_ERROR:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: TUNNEL_CONN_STATE_ERROR");

                            // A tunnel failure is handled like a router error: the loader closes
                            // and a reconnect is offered.
                            dismissProgress();
                            showTimeoutDialog();
                            break;
                        }
                        case TUNNEL_CONN_STATE_CLOSED:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: TUNNEL_CONN_STATE_CLOSED");
                            dismissProgress();
                            break;
                        }
                        case TUNNEL_CONN_STATE_NOT_READY:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: TUNNEL_CONN_STATE_NOT_READY");
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.error(logTag, "handleMessage", e.getMessage());
                }
            }
        };
        // Watchdog handler that commandTimeoutTask triggers. It acts only while the loading dialog
        // exists and reports itself cancelable; otherwise the message is ignored.
        commandHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                try
                {
                    switch (msg.what)
                    {
                        case commandCheckWhat:
                        {
                            Logger.debug(logTag, "handleMessage", "Trace: ### Received COMMAND_CHECK_TIMEOUT");
                            if (progressDialog != null && progressDialog.isCancelable())
                            {
                                // Removes any timeout task that is still pending so that the
                                // dialog shown here is not followed by a second one.
                                commandHandler.removeCallbacks(commandTimeoutTask);
                                dismissProgress();
                                showTimeoutDialog();
                                Logger.info(logTag, "handleMessage", "Trace: Command timeout, do reconnect or not");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Logger.error(logTag, "handleMessage", e.getMessage());
                }
            }
        };

        // Sends a message instead of acting directly, so the check always runs inside
        // commandHandler's try block.
        commandTimeoutTask = new Runnable()
        {
            public void run()
            {
                Message msg = Message.obtain();
                msg.what = commandCheckWhat;
                commandHandler.sendMessage(msg);
            }
        };
    }

    /**
     * Restarts the watchdog: the old pending task is removed first, so only one timeout is ever
     * pending. For example, scheduleCommandTimeout(30) fires after 30000 ms even if an earlier
     * 90-second timeout was pending.
     */
    protected void scheduleCommandTimeout(int second)
    {
        commandHandler.removeCallbacks(commandTimeoutTask);
        commandHandler.postDelayed(commandTimeoutTask, 1000 * second);
    }

    /**
     * Closes the loader only when it exists and reports itself cancelable; in any other state this
     * call does nothing, so it can be called freely before opening a new dialog.
     */
    protected void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isCancelable())
            progressDialog.onClose();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.router_status;
    }

    @Override
    protected boolean showHeader()
    {
        return false;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig()
    {
        return null;
    }

    @Override
    protected void onLeftBarClick()
    {
    }

    @Override
    protected void onRightBarClick()
    {
    }

    @Override
    protected void onOkClick()
    {
    }

    /**
     * Left bottom-bar button, labelled Reset in bindViews; after the network check it asks before
     * discarding local changes.
     */
    @Override
    protected void onLeftClick()
    {
        if (checkNetworkState() == true)
        {
            showResetDialog();
        }
    }

    /**
     * Right bottom-bar button, labelled Apply; it leads to showRebootPrompt, which saves the
     * settings and reboots.
     */
    @Override
    protected void onRightClick()
    {
        if (checkNetworkState() == true)
        {
            showRebootPrompt();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Fields are bound before the listeners are attached because each listener reads those
        // fields.
        bindViews(view);
        setClickListeners();

        return view;
    }

    /**
     * Besides finding the views, this reads the router, tunnel manager and feature list from the
     * shared activity data. currentDevice and deviceFeatures must be present, since they are
     * dereferenced here and in later redraws.
     */
    protected void bindViews(View w)
    {
        uploadSpeedText = (TextView) w.findViewById(R.id.txtUploadSpeed);
        downloadSpeedText = (TextView) w.findViewById(R.id.txtDownloadSpeed);
        uploadUnitText = (TextView) w.findViewById(R.id.txtUploadUnit);
        downloadUnitText = (TextView) w.findViewById(R.id.txtDownloadUnit);
        dashboardLayout = (RelativeLayout) w.findViewById(R.id.rDashboard);
        titleLayout2 = (RelativeLayout) w.findViewById(R.id.relativeLayout_title);
        statusIcon = (ImageView) w.findViewById(R.id.router_status_icon);
        routerIcon = (ImageView) w.findViewById(R.id.router_icon);
        settingsButton = (Button) w.findViewById(R.id.router_settings);
        rebootButton = (Button) w.findViewById(R.id.router_reboot_btn);
        refreshSpeedLayout = (LinearLayout) w.findViewById(R.id.router_refresh_speed);
        wanLayout = (RelativeLayout) w.findViewById(R.id.rWan);
        lanLayout = (RelativeLayout) w.findViewById(R.id.rLan);
        connectedDevicesLayout = (RelativeLayout) w.findViewById(R.id.rConnectedDevices);
        notificationSettingsLayout = (RelativeLayout) w.findViewById(R.id.rNotificationSettings);
        wanIpHint = (TextView) w.findViewById(R.id.txtWanIpHint);
        remoteAccessHint = (TextView) w.findViewById(R.id.txtRemoteAccessHint);
        lanIpHint = (TextView) w.findViewById(R.id.txtLanIpHint);
        ssidHint = (TextView) w.findViewById(R.id.txtSsidHint);
        ssid5gHint = (TextView) w.findViewById(R.id.txt5gSsidHint);
        devicesHint = (TextView) w.findViewById(R.id.txtDevicesHint);
        routerTitle = (TextView) w.findViewById(R.id.router_title);
        emailNotificationHint = (TextView) w.findViewById(R.id.txtEmailNotificationHint);

        // Get objects from activity data
        tunnelCtrl = (CameraSettings) getData("id_tunnel_ctrl");
        // The later calls such as currentDevice.getName() need this value to be set before the
        // fragment is shown.
        currentDevice = (CameraModels) getData("id_current_device");
        deviceFeatures = (List<Integer>) getData("id_device_features");

        // Names longer than 16 characters are cut to 16 and followed by "..."; a 20-character name
        // becomes 19 characters, and a name of exactly 16 is left as is.
        String name = currentDevice.getName();
        if( name.length() > 16)
        {
            name = name.substring(0,16);
            name = name.concat("...");
        }
        routerTitle.setText( name);

        Bitmap imageBitmap = DeviceFragmentUtils.loadDeviceBitmap(this.getActivity(), currentDevice.getModelName(), currentDevice.getDeviceKey() );
        // Falls back to the default image for the model when no stored bitmap is found for this
        // device.
        if (null == imageBitmap) {
            imageBitmap = LiteUtils.getDefaultDeviceImage(this.getActivity(), currentDevice.getModelName());

            Logger.debug(this.logTag, "initView", "Trace: Use default device image.");
        }
        routerIcon.setImageBitmap(imageBitmap);
        LiteConfig.getInstance();
        LiteConfig.DeviceInfo info = LiteConfig.findDevice(currentDevice.getModelName(), currentDevice.getModelType());
        // Hides Settings when the model has no phone-app list or at most one entry, that is zero
        // or one.
        if (info.gPhoneApps == null || info.gPhoneApps.length <= 1)
        {
            settingsButton.setVisibility(View.GONE);
        }

        // Build BottomBar argument
        bottomBar = new BottomBarConfig();
        bottomBar.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
        bottomBar.leftText = getString(R.string.reset);
        bottomBar.rightText = getString(R.string.apply);

        // Created here but not opened; the 3 * 60 * 1000 argument is 180000 ms.
        progressDialog = ((DialogHost) getActivity()).createLoadingDialog(getString(R.string.progressLoadSettings),
                3 * 60 * 1000, null);
        // RouterSettings is a singleton, so it gets the activity context before any controller
        // built in applyBarConfig reads or writes it.
        RouterSettings.getInstance().setContext(getActivity());
    }

    /**
     * Starts one load attempt. It is called from onResume and from the timeout dialog's reconnect
     * button, and each call opens a new loader and arms the 90-second watchdog before any network
     * work starts.
     */
    protected void requestSettings()
    {
        TunnelInfo devip = tunnelCtrl.getTunnel(currentDevice.getMydlinkNo());

        // Closes any loader still open from an earlier attempt before its reference is replaced.
        dismissProgress();
        progressDialog = ((DialogHost) getActivity()).createLoadingDialog(getString(R.string.progressLoadSettings),
                3 * 60 * 1000, null);
        progressDialog.onOpen();
        // Armed before the tunnel or router call so that a request that never answers still ends
        // in the timeout dialog.
        scheduleCommandTimeout(rebootWaitSeconds);
        // With no tunnel open for this mydlink number a new one is started, and control then waits
        // for TUNNEL_CONN_STATE_READY; with one open, the router is contacted at once.
        if (devip == null)
        {
            // The listener is registered before startTunnel() so that the events it raises reach
            // onTunnelEvent().
            tunnelCtrl.addListener(this);
            tunnelCtrl.startTunnel(createTunnelConfig(), false, 512);
        }
        else
        {
            applyBarConfig(devip);
        }
    }

    /**
     * The router as the tunnel manager takes it: its mydlink number names the tunnel, its MAC is
     * what the local path checks, and its LAN and public addresses come from the device list.
     */
    protected BaseConfig createTunnelConfig()
    {
        BaseConfig config = new BaseConfig();
        config.setMydlinkNo(currentDevice.getMydlinkNo());
        config.setMacAddress(currentDevice.getMacAddress());
        config.setPassword(currentDevice.getAdminPassword());
        config.setLocalIp(currentDevice.getLocalIp());
        config.setRemoteIp(currentDevice.getPublicIp());
        return config;
    }

    /**
     * Builds a new RouterController on every call, replacing the previous one, and points it at
     * the tunnel's host. It then clears RouterSettings' change flags and asks for every setting;
     * the results come back on routerHandler.
     */
    protected void applyBarConfig(TunnelInfo devip)
    {
        // Capability bit value 2 selects HTTPS; for example flags 3 give ONLY_HTTPS and flags 1
        // give ONLY_HTTP.
        boolean isHttps = (currentDevice.getCapabilityFlags() & 2) != 0 ? true : false;
        routerCtrl = new RouterController(getActivity(), deviceFeatures, "admin", currentDevice.getAdminPassword(),
                currentDevice.getModelName(), null);
        ConnectionConfig config = new ConnectionConfig();
        config.host = devip.getHost();
        // Tunnel port index 1 is used as the HTTP port and index 2 as the HTTPS port; the protocol
        // set below decides which one is used.
        config.httpPort = devip.getPort(1);
        config.httpsPort = devip.getPort(2);
        config.username = "admin";
        config.password = currentDevice.getAdminPassword();
        config.protocol = isHttps ? Protocol.ONLY_HTTPS : Protocol.ONLY_HTTP;
        // Each router request may take up to 30 seconds, well inside the 90-second watchdog
        // started by requestSettings.
        config.timeoutMs = 30000;
        routerCtrl.setConfig(config);
        // Publishes the controller under "id_router_ctrl" so that it can be fetched again through
        // getData.
        setData("id_router_ctrl", routerCtrl);
        // The handler is set before fetchAllSettings so that no result event is sent before a
        // receiver exists.
        routerCtrl.setHandler(routerHandler);
        // Clears the change flags before the fetch, so hasChanges reflects only edits made after
        // this load.
        RouterSettings.getInstance().resetChangeFlags();
        if(checkNetworkState() == true)
            routerCtrl.fetchAllSettings();

    }

    /**
     * The reboot call runs on a new thread; the catch here covers only creating and starting that
     * thread, not failures inside rebootRouter.
     */
    protected void doReboot()
    {
        // Set before the request so that error or timeout events caused by the router going down
        // do not open the timeout dialog.
        rebooting = true;
        try
        {
            new Thread(new Runnable() {
                public void run()
                {
                    routerCtrl.rebootRouter();
                }
            }).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(logTag, "doReboot", e.getMessage());
        }
    }

    /**
     * Same threading as doReboot, but the controller saves the pending settings before rebooting.
     */
    protected void doSaveAndReboot()
    {
        rebooting = true;
        try
        {
            new Thread(new Runnable() {
                public void run()
                {
                    routerCtrl.saveSettingsAndReboot();
                }
            }).start();
            // Caches are cleared and the bottom bar hidden right after the thread starts, without
            // waiting for the router's answer.
            clearDeviceCaches();
            applyBottomBarConfig(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(logTag, "doSaveReboot", e.getMessage());
        }
    }

    /**
     * Restores the local settings, then redraws from the restored values. The final
     * applyBottomBarConfig(null) overrides whatever bottom bar updateStatus() chose.
     */
    protected void doReset()
    {
        try
        {
            RouterSettings.getInstance().restore();
            clearDeviceCaches();
            updateStatus();
            applyBottomBarConfig(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(logTag, "doReset", e.getMessage());
        }
    }

    /**
     * Drops the device lists kept in the shared data under the three keys, so the screens that use
     * them read fresh lists.
     */
    protected void clearDeviceCaches()
    {
        setData("key_connectedDevices", null);
        setData("key_suspectDevices", null);
        setData("key_blockDevices", null);
    }

    /**
     * The reboot button needs only the network check; every other row also requires connected, so
     * taps made before CONNECT_SUCCESS are ignored.
     */
    protected void setClickListeners()
    {
        rebootButton.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View view)
            {
                if(checkNetworkState() == true)
                    showRebootConfirm();
            }
        });

        wanLayout.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View view)
            {
                if (connected == true && checkNetworkState() == true)
                    pushFragment(new WanFragment(), "RTWanFgmt");
            }
        });
        // Speed refresh is gated like the navigation rows, because it needs routerCtrl from
        // applyBarConfig.
        refreshSpeedLayout.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View view)
            {
                if (connected == true && checkNetworkState() == true)
                    refreshSpeed();
            }
        });
        lanLayout.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View view)
            {
                if (connected == true && checkNetworkState() == true)
                    pushFragment(new LanFragment(), "RTLanFgmt");
            }
        });
        connectedDevicesLayout.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View view)
            {
                if (connected == true && checkNetworkState() == true)
                    pushFragment(new RouterListFragment(), "RTListFgmt");
            }
        });
        notificationSettingsLayout.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View view)
            {
                if (connected == true && checkNetworkState() == true)
                    pushFragment(new EmailSettingFragment(), "RTEmailSettingFgmt");
            }
        });
    }

    // Shows a warning dialog when there is no network; always returns true
    protected boolean checkNetworkState()
    {
        // When a network is present, nothing is shown; otherwise each call builds a new warning
        // dialog and stores it in networkAlert, replacing any earlier reference.
        if( !WifiUtils.isNetworkConnected(getActivity()) )
        {
            networkAlert = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.ok), getString(R.string.settings), getString(R.string.warning), getString(R.string.no_internet_errmsg), new ViewEventListener()
            {
                public void onViewClick(View v)
                {
                    // The button's tag carries the dialog code; the CODE_1701 branch only
                    // dismisses, and CODE_1700 opens the system airplane-mode settings screen.
                    int code = (Integer)v.getTag();
                    if(code == CustomDialog.CODE_1701)
                    {
                        networkAlert.dismiss();
                    }
                    else if(code == CustomDialog.CODE_1700)
                    {
                        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        try
                        {
                            // The dialog stays open if the settings activity cannot be started,
                            // because dismiss comes after startActivity.
                            getActivity().startActivity(intent);
                            networkAlert.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Logger.error(logTag, "verifyNetworkState", e.getMessage());
                        }
                    }
                }

                public void onItemClick2(AdapterView<?> parent, View v, int position, long id) {
                }

                public void onCheckedChange(CompoundButton buttonView,boolean isChecked) {

                }
            }, false);
            networkAlert.show();
        }
        return true;
    }

    /**
     * Reboots without saving: the chosen wording depends on whether there are unsaved settings,
     * access changes, both or neither, and confirming runs doReset before doReboot.
     */
    protected void showRebootConfirm()
    {
        boolean settingsChanged = RouterSettings.getInstance().hasChanges();
        boolean suspectChanged = RouterSettings.getInstance().hasAccessChanges();
        String text;
        // Four cases: both kinds of change, only settings, only access changes, or none; each
        // picks its own message text.
        if (settingsChanged && suspectChanged)
            text = getString(R.string.rebootAlertSuspectAndSetting);
        else if (settingsChanged)
            text = getString(R.string.rebootAlertChanged);
        else if (suspectChanged)
            text = getString(R.string.rebootAlertSuspect);
        else
            text = getString(R.string.rebootAlert);
        text = text.replace(rebootTimeString, String.valueOf(rebootWaitSeconds));

        rebootAlert = ((DialogHost) getActivity()).createTwoButtonDialog(
                getString(R.string.alert_button_cancel), getString(R.string.alert_button_ok),
                getString(R.string.alert), text, new ViewEventListener()
                {
                    public void onViewClick(View v)
                    {
                        int code = (Integer) v.getTag();
                        if (code == CustomDialog.CODE_1701)
                        {
                            rebootAlert.dismiss();
                        }
                        else if (code == CustomDialog.CODE_1700)
                        {
                            rebootAlert.dismiss();
                            dismissProgress();
                            // Countdown of 90000 ms; when it runs out the fragment pops itself,
                            // whatever state the router is in.
                            rebootingDialog = ((DialogHost) getActivity()).createCountdownDialog(
                                    getString(R.string.rebooting), getString(R.string.seconds),
                                    1000 * rebootWaitSeconds, new TimeoutListener()
                                    {
                                        public void onTimeout()
                                        {
                                            popFragment();
                                        }
                                    });
                            rebootingDialog.onOpen();

                            if( currentDevice != null )
                            {
                                String keyStr;

                                // Records an analytics event with category "Router_Setting",
                                // action "Reboot" and a label joining action, model name and type;
                                // a model M with no type gives "Reboot,M,A".
                                String bar_which = "Reboot";
                                String lite_model = currentDevice.getModelName();
                                String model_type = currentDevice.getModelType();
                                if(model_type == null )
                                {
                                    model_type = "A";
                                }

                                keyStr = bar_which + "," + lite_model + "," + model_type;

                                AnalyticsTracker.getInstance(getActivity()).sendEvent("Router_Setting", bar_which, keyStr, 1L);
                            }


                            // Local edits are restored first, so the reboot that follows runs
                            // without the unsaved changes.
                            doReset();
                            doReboot();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View v, int position, long id)
                    {
                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked)
                    {
                    }
                }, false);
        rebootAlert.show();
    }

    /**
     * Apply path: confirming opens the same 90-second countdown as showRebootConfirm, but then
     * saves the settings and reboots instead of resetting.
     */
    protected void showRebootPrompt()
    {
        String text = getString(R.string.ROUTER_REBOOT);
        text = text.replace(rebootTimeString, String.valueOf(rebootWaitSeconds));

        rebootPromptAlert = ((DialogHost) getActivity()).createTwoButtonDialog(
                getString(R.string.alert_button_cancel), getString(R.string.alert_button_ok),
                getString(R.string.alert), text, new ViewEventListener()
                {
                    public void onViewClick(View v)
                    {
                        int code = (Integer) v.getTag();
                        if (code == CustomDialog.CODE_1701)
                        {
                            rebootPromptAlert.dismiss();
                        }
                        else if (code == CustomDialog.CODE_1700)
                        {
                            rebootPromptAlert.dismiss();
                            dismissProgress();
                            rebootingDialog = ((DialogHost) getActivity()).createCountdownDialog(
                                    getString(R.string.rebooting), getString(R.string.seconds),
                                    1000 * rebootWaitSeconds, new TimeoutListener()
                                    {
                                        public void onTimeout()
                                        {
                                            popFragment();
                                        }
                                    });
                            rebootingDialog.onOpen();
                            // The countdown dialog is opened before the save-and-reboot thread
                            // starts, so it is already showing while the request is in flight.
                            doSaveAndReboot();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View v, int position, long id)
                    {
                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked)
                    {
                    }
                }, false);
        rebootPromptAlert.show();
    }

    /**
     * Confirming restores the local settings through doReset; nothing is sent to the router.
     */
    protected void showResetDialog()
    {
        String text = getString(R.string.resetAlert);

        resetAlert = ((DialogHost) getActivity()).createTwoButtonDialog(
                getString(R.string.alert_button_cancel), getString(R.string.alert_button_ok),
                getString(R.string.alert), text, new ViewEventListener()
                {
                    public void onViewClick(View v)
                    {
                        int code = (Integer) v.getTag();
                        if (code == CustomDialog.CODE_1701)
                        {
                            resetAlert.dismiss();
                        }
                        if (code == CustomDialog.CODE_1700)
                        {
                            resetAlert.dismiss();
                            dismissProgress();
                            doReset();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View v, int position, long id)
                    {
                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked)
                    {
                    }
                }, false);

        resetAlert.show();
    }

    protected void showTimeoutDialog()
    {
        // The && binds before the ||, so the method returns when a timeout dialog is already
        // showing or when a reboot is under way.
        if (timeoutAlert != null && timeoutAlert.isShowing() || rebooting == true)
            return;
        String text = getString(R.string.router_time_out_errmsg);

        timeoutAlert = ((DialogHost) getActivity()).createTwoButtonDialog(
                getString(R.string.alert_button_cancel), getString(R.string.reconnect),
                getString(R.string.alert), text, new ViewEventListener()
                {
                    public void onViewClick(View v)
                    {
                        int code = (Integer) v.getTag();
                        if (code == CustomDialog.CODE_1701)
                        {
                            timeoutAlert.dismiss();
                            dismissProgress();
                            // Cancel leaves the router screen altogether.
                            popFragment();
                        }
                        else if (code == CustomDialog.CODE_1700)
                        {
                            timeoutAlert.dismiss();
                            dismissProgress();
                            // Reconnect runs a full new attempt: new loader, new watchdog, and
                            // tunnel reuse or restart.
                            requestSettings();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View v, int position, long id)
                    {
                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked)
                    {
                    }
                }, false);
        timeoutAlert.setCancelable(false);
        timeoutAlert.show();
    }

    /**
     * The loader opens even when routerCtrl is still null; in that case no request is sent, and
     * the 30-second watchdog later closes the loader and shows the timeout dialog.
     */
    protected void refreshSpeed()
    {
        progressDialog.onOpen();
        if (routerCtrl != null)
            routerCtrl.refreshInternetSpeed();
        // Restarts the watchdog with 30 seconds, replacing any longer one still pending;
        // ROUTER_SPEED_REFRESHED closes the loader sooner when the answer arrives.
        scheduleCommandTimeout(30);
    }

    /**
     * Counts DHCP clients whose MAC is not found by isDeviceConnected. With 5 clients, filter mode
     * "0" and 2 of their MACs in the filter list, the hint shows 3; with mode "1" all 5 are
     * counted.
     */
    protected void updateDeviceCount()
    {
        int count = 0;

        for (int i = 0; i < RouterSettings.getInstance().getDhcpClientCount(); i++)
        {
            String deviceMac = RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC, i);
            if (!isDeviceConnected(deviceMac))
                count++;
        }
        devicesHint.setText(String.valueOf(count) + " " + getResources().getString(R.string.devices));
    }

    // True when the MAC address is in the MAC filter list, unless the filter mode is "1"
    protected boolean isDeviceConnected(String macAddress)
    {
        boolean isExisted = false;

        if (!(RouterSettings.getInstance().getMacFilterMode().equals("1")))
        {
            int filterCount = RouterSettings.getInstance().getMacFilterCount();
            for (int i = 0; i < filterCount; i++)
            {
                // Matching ignores case, so "AA:BB" and "aa:bb" count as the same address.
                if (RouterSettings.getInstance().getMacFilterAddr(i).equalsIgnoreCase(macAddress))
                {
                    isExisted = true;
                    break;
                }
            }
        }

        return isExisted;
    }

    /**
     * Called from onPause, onDestroy and updateStatus. It detaches the tunnel listener, drops
     * every pending message and posted task on all three handlers (the watchdog included), then
     * closes the loader.
     */
    protected void releaseResources()
    {
        try {
            if(tunnelCtrl != null)
                tunnelCtrl.removeListener(this);
            tunnelHandler.removeCallbacksAndMessages(null);
            routerHandler.removeCallbacksAndMessages(null);
            commandHandler.removeCallbacksAndMessages(null);
            dismissProgress();
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "close", e.getMessage());
        }
    }

    /**
     * Redraws every row from RouterSettings when the required fields are present; otherwise it
     * raises a router error. In both cases it then shows or hides the bottom bar according to
     * hasChanges.
     */
    protected void updateStatus()
    {
        try
        {
            if (isStatusIncomplete())
            {
                // Clearing the handlers comes before the error is sent; the other way round, the
                // ROUTER_ERROR message would be removed before it could be handled.
                releaseResources();
                RuntimeConfig.setSecondaryPort(6);
                // The event goes through routerHandler, so it follows the same path as an error
                // from the controller: the loader closes and the timeout dialog opens.
                routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterEvent.ROUTER_ERROR));
            }
            else
            {
                // Status icon
                updateStatusIcon();

                // Internet
                if (deviceFeatures.contains(FEATURE_ADVANCED) == true)
                {
                    updateSpeed();
                    updateRemoteAccess();
                }
                else
                {
                    // Without FEATURE_ADVANCED the whole WAN row is hidden, and speed and remote
                    // access are not read.
                    wanLayout.setVisibility(View.GONE);
                }

                // Connected Devices
                updateDeviceCount();

                // Email Notification
                updateEmailStatus();

                // LAN
                updateNetworkInfo();
            }

            // Runs for both the complete and the incomplete branch, so the bottom bar always
            // matches the current change state.
            if (RouterSettings.getInstance().hasChanges())
            {
                Logger.info(logTag, "updateTextField", "Trace: getSettingsChanged = true");
                applyBottomBarConfig(bottomBar);
            }
            else
            {
                Logger.info(logTag, "updateTextField", "Trace: getSettingsChanged = false");
                applyBottomBarConfig(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(logTag, "updateTextField", e.getMessage());
        }
    }

    /**
     * Shows On when any of the three log options is non-empty and not "0". For example, values
     * "0", "" and "1" give On, and "0", "0" and "" give Off.
     */
    protected void updateEmailStatus()
    {
        String wirelessWarnStr = RouterSettings.getInstance().getLogOptField(RouterSettings.LogOptField.LOG_WIRELESSWARN);
        String userLoginStr = RouterSettings.getInstance().getLogOptField(RouterSettings.LogOptField.LOG_USERLOGINFO);
        String firmwareUpgradeStr = RouterSettings.getInstance().getLogOptField(RouterSettings.LogOptField.LOG_FWUPGRADE);

        if ((!TextUtils.isEmpty(userLoginStr) && (!userLoginStr.equals("0")))
                || (!TextUtils.isEmpty(wirelessWarnStr) && (!wirelessWarnStr.equals("0")))
                || (!TextUtils.isEmpty(firmwareUpgradeStr) && (!firmwareUpgradeStr.equals("0"))))
        {
            emailNotificationHint.setText(getResources().getString(R.string.router_item_email_notification)
                    + getResources().getString(R.string.on_upper));
        }
        else
        {
            emailNotificationHint.setText(getResources().getString(R.string.router_item_email_notification)
                    + getResources().getString(R.string.off_upper));
        }
    }

    /**
     * The LAN address is always shown; each SSID line is updated only when its band's feature is
     * present and is left untouched otherwise.
     */
    protected void updateNetworkInfo()
    {
        lanIpHint.setText(RouterSettings.getInstance().getNetworkField(RouterSettings.NetworkField.LAN_NETWROK_ADDRESS));

        if (deviceFeatures.contains(FEATURE_WIRELESS_5G) == true)
        {
            String wireless5gSta = RouterSettings.getInstance().getWireless5gField(RouterSettings.WirelessField5g.WIRELESS_STA);
            // A band whose status is "1" shows its SSID; any other value hides the line.
            if (wireless5gSta.equals("1"))
            {
                ssid5gHint.setVisibility(View.VISIBLE);
                String ssid5gStr = RouterSettings.getInstance().getWireless5gField(RouterSettings.WirelessField5g.SSID);
                // SSIDs follow the same 16-character rule as the title: the first 16 characters
                // plus "...".
                if (ssid5gStr.length() > 16)
                {
                    ssid5gHint.setText(getResources().getString(R.string.wireless_5g) + " : "
                            + ssid5gStr.substring(0, 16).concat("..."));
                }
                else
                {
                    ssid5gHint.setText(getResources().getString(R.string.wireless_5g) + " : " + ssid5gStr);
                }
            }
            else
            {
                ssid5gHint.setVisibility(View.GONE);
            }
        }
        if (deviceFeatures.contains(FEATURE_WIRELESS) == true)
        {
            String wirelessSta = RouterSettings.getInstance().getWireless24gField(RouterSettings.WirelessField24g.WIRELESS_STA);
            if (wirelessSta.equals("1"))
            {
                ssidHint.setVisibility(View.VISIBLE);
                String ssidStr = RouterSettings.getInstance().getWireless24gField(RouterSettings.WirelessField24g.SSID).toString();
                if (ssidStr.length() > 16)
                {
                    ssidHint.setText(getResources().getString(R.string.wireless_2_4g) + " : "
                            + ssidStr.substring(0, 16).concat("..."));
                }
                else
                {
                    ssidHint.setText(getResources().getString(R.string.wireless_2_4g) + " : " + ssidStr);
                }
            }
            else
            {
                ssidHint.setVisibility(View.GONE);
            }
        }
    }

    protected void updateRemoteAccess()
    {
        wanIpHint.setText(RouterSettings.getInstance().getInternetField(RouterSettings.InternetField.IP_ADDRESS));

        // Remote access shows On only for the exact string "true"; any other value shows Off.
        if (RouterSettings.getInstance().getAdminField(RouterSettings.AdminField.WEB_SERVER_ALLOW_WAN_HTTP).equals("true"))
        {
            remoteAccessHint.setText(getResources().getString(R.string.remoteAccess)
                    + getResources().getString(R.string.on_upper));
        }
        else
        {
            remoteAccessHint.setText(getResources().getString(R.string.remoteAccess)
                    + getResources().getString(R.string.off_upper));
        }
    }

    /**
     * The icon shows the router as alive when at least one supported band reports status "1"; the
     * 2.4 GHz band is checked first, and the result is the same image either way.
     */
    protected void updateStatusIcon()
    {
        if ((deviceFeatures.contains(FEATURE_WIRELESS) == true)
                && (RouterSettings.getInstance().getWireless24gField(RouterSettings.WirelessField24g.WIRELESS_STA).equals("1")))
            statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.routermenu_status_alive));
        else if ((deviceFeatures.contains(FEATURE_WIRELESS_5G) == true)
                && (RouterSettings.getInstance().getWireless5gField(RouterSettings.WirelessField5g.WIRELESS_STA).equals("1")))
            statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.routermenu_status_alive));
        else
            statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.routermenu_status_dead));
    }

    /**
     * True when any field that the redraw depends on is null: the upload value or the WAN-HTTP
     * admin flag when FEATURE_ADVANCED is present, the 2.4 GHz status when FEATURE_WIRELESS is
     * present, and the SMTP address in all cases.
     */
    protected boolean isStatusIncomplete()
    {
        // Important status is NULL
        if (((deviceFeatures.contains(FEATURE_ADVANCED) == true) && (RouterSettings.getInstance().getInternetField(RouterSettings.InternetField.UP_VALUE) == null))
                || ((deviceFeatures.contains(FEATURE_WIRELESS) == true) && (RouterSettings.getInstance().getWireless24gField(
                        RouterSettings.WirelessField24g.WIRELESS_STA) == null)) || (RouterSettings.getInstance().getEmailField(RouterSettings.EmailField.SMTP_EMAIL_ADDR) == null)
                || ((deviceFeatures.contains(FEATURE_ADVANCED) == true) && (RouterSettings.getInstance().getAdminField(RouterSettings.AdminField.WEB_SERVER_ALLOW_WAN_HTTP) == null)))
        {
            return true;
        }

        return false;
    }

    protected void updateSpeed()
    {
        // The pattern keeps at most one fraction digit: 1234567 bps becomes 1.234567 and is shown
        // as "1.2".
        DecimalFormat df = new DecimalFormat("###.#");

        float uploadSpeedValue = 0;
        float downloadSpeedValue = 0;
        // Both values start at 0; if the upload value fails to parse, the download value is never
        // parsed, so both stay 0 and show as "0 Kbps". Float.parseFloat also throws on a null
        // value.
        try
        {
            uploadSpeedValue = Float.parseFloat(RouterSettings.getInstance().getInternetField(RouterSettings.InternetField.UP_VALUE));
            downloadSpeedValue = Float.parseFloat(RouterSettings.getInstance().getInternetField(RouterSettings.InternetField.DOWN_VALUE));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(logTag, "updateSpeed", e.getMessage());
        }

        float uploadScaled, downloadScaled;

        // Values above 999999 are shown in Mbps and smaller ones in Kbps: 1500000 shows "1.5 Mbps"
        // and 25000 shows "25 Kbps".
        if (uploadSpeedValue > 999999)
        {
            uploadUnitText.setText("Mbps");
            uploadScaled = (float) ((double) uploadSpeedValue / 1000000.0);
        }
        else
        {
            uploadUnitText.setText("Kbps");
            uploadScaled = (float) ((double) uploadSpeedValue / 1000);
        }

        if (downloadSpeedValue > 999999)
        {
            downloadUnitText.setText("Mbps");
            downloadScaled = (float) ((double) downloadSpeedValue / 1000000.0);
        }
        else
        {
            downloadUnitText.setText("Kbps");
            downloadScaled = (float) ((double) downloadSpeedValue / 1000);
        }

        uploadSpeedText.setText(String.valueOf(df.format(uploadScaled)));
        downloadSpeedText.setText(String.valueOf(df.format(downloadScaled)));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs once per resume cycle. Before a connection it starts a load; after one, it redraws
        // from the cached RouterSettings without fetching again.
        if (needsInit)
        {
            needsInit = false;
            if (!connected)
                requestSettings();
            else
                updateStatus();
        }
    }

    /**
     * Dropping the handlers' queues here discards any event that arrives while paused; setting
     * needsInit makes the next onResume rebuild the view or request the settings again.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        releaseResources();
        needsInit = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The tunnel is closed only when the fragment is destroyed, so pauses and resumes can
        // reuse it through requestSettings.
        if (currentDevice != null)
            tunnelCtrl.stopTunnel(currentDevice.getMydlinkNo());
        clearDeviceCaches();
        releaseResources();
    }

    /**
     * Called by the tunnel manager once addListener has registered this fragment; eventId is not
     * used, and the event is handed to tunnelHandler so that it is handled on that handler's
     * thread.
     */
    @Override
    public void onTunnelEvent(int eventId, Object arg)
    {
        try
        {
            TunnelEvent evt = (TunnelEvent) arg;
            // A null event is dropped; an argument of another type fails the cast and is only
            // logged.
            if (evt != null)
            {
                tunnelHandler.obtainMessage(0, evt).sendToTarget();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(logTag, "onEventRcv", e.getMessage());
        }
    }
}
