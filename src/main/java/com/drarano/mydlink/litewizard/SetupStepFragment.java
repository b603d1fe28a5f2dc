/*
 * Shows a button-driven series of instruction pages for one camera setup method, then starts that
 * method's connection step. The method code from the fragment arguments picks image names from the
 * selected device's setup data, and each name becomes a page with a tip. The last page arms
 * finishing. Finishing branches: a Wi-Fi QR setup joins the camera's network, BLE checks hardware,
 * Bluetooth and location, and the other methods scan for the device. Listener classes route found
 * devices onward. The Wi-Fi path may send router settings to the camera, close its access point
 * and rejoin the router. State passes to later pages through setData keys and shared singletons.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.Result;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.mydlinkbaby.tutorial.ViewPagerAdapter;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.util.location.LocationUtils;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.litewizard.model.QrCodeSettings;
import com.drarano.mydlink.litewizard.model.RouterWifiInfo;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Setup step page
 *
 */

public class SetupStepFragment extends WizardBase implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Tag passed to every Logger call in this class.
     */
    final String pageTag = "Wizard_SetupStep";

	private ViewPagerAdapter pageAdapter;
    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    private TextView titleView;
    private TextView title2View;
    private TextView tipView;

    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Refreshed from the ViewPager at each arrow or Ok step, so it holds only the page read by the
     * most recent of those clicks.
     */
    private int currentPage;
    private CustomDialog scanFailDialog;
    private CustomDialog scanRetryDialog;
    /**
     * Set by updateNavigation, and by initPageViews for a single page. While false, the Ok button
     * advances a page. While true, it starts the connection step.
     */
    private boolean readyToFinish = false;
    /**
     * Drawable ids of the instruction pages in display order, rebuilt by createPageViews. Its size
     * is the page count used for navigation bounds, tip lookup and the dot count.
     */
    private List<Integer> pageIconIds = new ArrayList<Integer>();
    /**
     * Setup method from the fragment arguments. The switch comments use 1 ethernet, 2 Wi-Fi, 3
     * PLC, 4 WPS and 5 BLE; a missing argument gives 0.
     */
    private int stepType;
    private final int stepCount = 5;

    LayoutInflater layoutInflater;
    private SelectDeviceData selectDeviceData;
    /**
     * Each run sets its own status listener where it starts. The listener from the last run stays
     * in place for later calls that set none, such as the access-point retry.
     */
    private WifiSetupFlow deviceConnector;
    /**
     * Shared DcpController. The listeners store each found device here before handleFoundDevice,
     * and matchCameraModel reads it back.
     */
    private DcpController deviceManager;
    /**
     * Shared WizardFlow that receives the found device through setDevicePassword before the
     * password page is pushed.
     */
    private WizardFlow deviceCache;
    /**
     * Set just before a retry from the scan-failure dialog re-enters onOkClick, and cleared again
     * at the end of its finishing branch.
     */
    private boolean retryPending = false;
    private boolean secondaryPending;

    /**
     * Result of matchCameraModel. It is reset to null before each match, and a non-null value is
     * the condition for moving on to WizardSelectWifi.
     */
    WizardData.CameraModel selectedModel = null;
    /**
     * Camera protocol family chosen in connectDevice. It stays null unless a model matched and one
     * of its vendor checks passed. While null, sendWifiSettingsToDevice uses the non-ALPHA format.
     */
    private CameraVendor deviceType;
    /**
     * Busy panel opened around scans, joins and the settings push. The listeners, dialogs and
     * onPause close it.
     */
    DialogCallback progressDialog;
    /**
     * Snapshot of the phone's network taken in onCreateView. It is later sent to the camera as the
     * router network and used again for the phone's rejoin.
     */
    private RouterWifiInfo routerWifiInfo;
    /**
     * Router password typed into the wireless dialog. sendWifiSettingsToDevice and closeApMode
     * read it.
     */
    private String wifiPassword;
    /**
     * Scanned QR settings from the "QRCODE_SETTINGS" key; may be null. The QR paths also require
     * setupMode "qrcode" and a device id other than "".
     */
    private QrCodeSettings qrCodeData;
    /**
     * Replaced by the "OP_MODE" string when one is stored. It is compared case-insensitively with
     * "qrcode" to choose the QR paths.
     */
    private String setupMode = "manual";

    /**
     * Sentinel values returned by getWifiCipherType and compared in sendWifiSettingsToDevice; the
     * code compares them only with each other.
     */
    private final int securityNone = 9000;
    private final int securityTkip = 9001;
    private final int securityAes = 9002;

    /**
     * Frame images laid over the first four pages, matched by page position in createPageViews.
     */
    int[] frameIds = new int[] {
            R.drawable.frame_1,
            R.drawable.frame_2,
            R.drawable.frame_3,
            R.drawable.frame_4, };
    private View rootView;
    private CustomDialog wirelessDialog;
    /**
     * Wizard model list from the "WizardLIBDataDef" key, or a fresh WizardData. It is passed to
     * WifiSetupFlow and searched by matchCameraModel.
     */
    private WizardData wizardData;
    /**
     * Becomes STATE_STEPS once createPageViews builds the pages.
     */
    private int wizardSetting = WizardConstants.STATE_INIT;
    private CustomDialog bleOsUnsupportedDialog;
    private CustomDialog bleUnsupportedDialog;

    /**
     * Created in onCreateView, so its messages run on that thread's Looper. The WirelessController
     * callbacks reach the dialogs and closeApMode only through it.
     */
    private Handler handler;

    /**
     * Turns the settings-push outcome into UI work. Message 2901 turns off the camera's access
     * point. Message 2902 closes the busy panel and shows the router-connect retry dialog. The
     * fragment is held through a WeakReference, so queued messages keep no strong reference to it.
     */
    static class SetupHandler extends Handler {
        private final WeakReference<SetupStepFragment> pageRef;

        public SetupHandler(SetupStepFragment page) {
            this.pageRef = new WeakReference<SetupStepFragment>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference yields null. The dereference below then throws into the catch
            // block and the message is dropped.
            SetupStepFragment page = pageRef.get();
            try {
                switch (msg.what) {
                // Sent by the success callback in sendWifiSettingsToDevice.
                case 2901: {
                    page.closeApMode();
                    break;
                }
                // Sent by both failure callbacks in sendWifiSettingsToDevice.
                case 2902: {
                    if (page.progressDialog != null) {
                        page.progressDialog.onClose();
                    }
                    page.routerConnectDialog.show();
                    break;
                }
                default: {

                }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data = getArguments();
        if (data != null) {
            // With no value the type is 0, which matches no page list in createPageViews, so the
            // pager is empty.
            stepType = data.getInt(WizardConstants.ARG_SETUP_TYPE, 0);
            setCurrentStep(stepType);
            Object savedData = getData("QRCODE_SETTINGS");
            if (savedData != null && savedData instanceof QrCodeSettings) {
                qrCodeData = (QrCodeSettings) savedData;
            }
        }
        // Only types 1, 2 and 4 set initialStep here. The others keep its existing value. This
        // runs before super.onCreateView is called.
        switch (stepType) {
        case 1: {
            initialStep = 10;
            break;
        }
        case 2: {
            initialStep = 11;
            break;
        }
        case 4: {
            initialStep = 9;
            break;
        }
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Both pending flags are cleared each time the view is built.
        retryPending = false;
        secondaryPending = false;
        layoutInflater = getActivity().getLayoutInflater();
        // Handler() binds to the Looper of the calling thread, so messages posted from the
        // WirelessController callbacks run where the dialogs were created.
        handler = new SetupHandler(this);
        if (routerWifiInfo == null) {
            routerWifiInfo = new RouterWifiInfo();
        }
        // Taken here, before the Ok button can start any join, so it reflects the network the
        // phone was on when the page opened.
        saveRouterWifiInfo();

        Object savedData = getData("SelectDeviceData");
        if (savedData != null && savedData instanceof SelectDeviceData) {
            selectDeviceData = (SelectDeviceData) savedData;
        } else {
            selectDeviceData = new SelectDeviceData();
        }
        deviceCache = WizardFlow.getInstance(getActivity());
        deviceManager = DcpController.getInstance(getActivity().getApplicationContext());
        progressDialog = WizardUtils.createPanel(getActivity(), "", 500000, null);

        savedData = getData("WizardLIBDataDef");
        if (savedData != null && savedData instanceof WizardData) {
            wizardData = (WizardData) savedData;
        }
        if (wizardData == null) {
            wizardData = new WizardData();
        }
        savedData = getData("OP_MODE");
        if (savedData != null && savedData instanceof String) {
            setupMode = (String) savedData;
        }
        // Built after wizardData is resolved, since the connector receives it at construction.
        deviceConnector = new WifiSetupFlow(getActivity(), wizardData);
        deviceConnector.setLogger(deviceLink);
        // WPS pages get their own title; createBarConfig applies the same rule.
        if (stepType == 4) { // wps mode
            getTitleBarConfig().title = getResources().getString(R.string.wps_setup);
            applyBarConfig(getTitleBarConfig());
        }
        // The pages read selectDeviceData and layoutInflater, so they are built only after both
        // are set. The arrow listeners and dialogs come after the pages.
        initPageViews();

        setupPageButtons();
        createDialogs();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (deviceConnector != null) {
                deviceConnector.stop();
            }
            if (progressDialog != null) {
                progressDialog.onClose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.setup_step;
    }

    @Override
    protected boolean isSplitLayoutAllowed() {
        return true;
    }

    @Override
    protected BarConfig createBarConfig() {
        // Only step type 4 gets the WPS title; every other type shows the camera setup title.
        if (stepType == 4) { // wps
            getTitleBarConfig().title = getResources().getString(R.string.wps_setup);
        } else {
            getTitleBarConfig().title = getResources().getString(R.string.camera_setup);
        }
        return getTitleBarConfig();
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        // Starts with the skip label. updateNavigation replaces it with next or ready once the
        // pages exist.
        return createBottomBarConfig(getResources().getString(R.string.skip));
    }

    /**
     * Every bottom bar here shows only the Ok button, so the label is the only thing that changes
     * between pages.
     */
    private BottomBarConfig createBottomBarConfig(String btnText) {
        BottomBarConfig configBottom = new BottomBarConfig();
        configBottom.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
        configBottom.okText = btnText;
        return configBottom;
    }

    /**
     * Builds the pager from createPageViews, then sets the first page's tip, button label and
     * readyToFinish, and sizes the dots.
     */
    private void initPageViews() {
        pageIndicator = (PageIndicator) rootView.findViewById(R.id.pageIndicator);
        pageIndicator.setActiveDot(0);
        pageIndicator.setDotSpacing(10);
        // The dots are hidden from the start, but page changes still move the active dot.
        pageIndicator.setVisibility(View.GONE);

        titleView = (TextView) rootView.findViewById(R.id.feature_title);
        title2View = (TextView) rootView.findViewById(R.id.plug_in_cables_step_title);
        tipView = (TextView) rootView.findViewById(R.id.plug_in_cables_step_tip);

        leftArrow = (ImageView) rootView.findViewById(R.id.left_nor);
        rightArrow = (ImageView) rootView.findViewById(R.id.right_nor);
        titleView.setVisibility(View.INVISIBLE);

        List<View> pageViews = createPageViews();

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        pageAdapter = new ViewPagerAdapter();
        // One pager view per inflated page, in pageIconIds order.
        for (View pageView : pageViews) pageAdapter.addView(pageView);
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(this);

        // paging is driven by the buttons only
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The pager starts at page 0, so this sets the first page's button label and
        // readyToFinish.
        updateNavigation(viewPager.getCurrentItem());

        // For Wi-Fi and BLE with exactly one page, that page is also the last. The Ok button
        // is set to "ready" at once, as updateNavigation also does.
        switch (stepType) {
        case 2:
        case 5: {
            if (pageIconIds != null && pageIconIds.size() == 1) {
                applyBottomBarConfig(createBottomBarConfig(getResources().getString(R.string.ready)));
                readyToFinish = true;
            }
            break;
        }
        default:
            break;
        }

        title2View.setVisibility(View.INVISIBLE);
        // Tip for the first page. An id with no match keeps the led_ap_old text. Only the
        // led_ap_new page also shows the second title.
        if (pageIconIds.size() > 0) { // set text view
            int id = pageIconIds.get(0);
            int stringId = R.string.led_ap_old;
            if (id == R.drawable.led_ap_babycam) {
                stringId = R.string.led_ap_babycam;
            } else if (id == R.drawable.led_ap_935) {
                stringId = R.string.led_ap_935;
            } else if (id == R.drawable.led_ap_new) {
                title2View.setVisibility(View.VISIBLE);
                stringId = R.string.led_ap_new;
            } else if (id == R.drawable.led_ap_old) {
                stringId = R.string.led_ap_old;
            } else if (id == R.drawable.conn_eth_telescope) {
                stringId = R.string.conn_eth;
            } else if (id == R.drawable.conn_eth) {
                stringId = R.string.conn_eth;
            } else if (id == R.drawable.led_general) {
                stringId = R.string.led_general;
            } else if (id == R.drawable.conn_plc) {
                stringId = R.string.conn_plc;
            } else if (id == R.drawable.conn_wps1) {
                stringId = R.string.conn_wps1;
            } else if (id == R.drawable.conn_wps2) {
                stringId = R.string.conn_wps2;
            } else if (id == R.drawable.led_wps) {
                stringId = R.string.led_wps;
            } else if (id == R.drawable.unplug_ethernet_outdoor) {
                stringId = R.string.ble_qr_unplug_eth;
            }
            tipView.setText(stringId);
        }

        // With zero or one page, the dot count is left unchanged.
        if (pageIconIds.size() > 1) {
            pageIndicator.setTotalNoOfDots(pageIconIds.size());
        }
    }

    /**
     * Arrow clicks move one page at a time and stop at either end. A current page outside the icon
     * list leaves the pager where it is. Example: with 3 pages and page 2 showing, the right arrow
     * finds 3 not below 3 and does nothing.
     */
    private void setupPageButtons() {
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                currentPage = viewPager.getCurrentItem();
                if (currentPage >= 0 && currentPage < pageIconIds.size()) {
                    if ((currentPage - 1) >= 0) {
                        viewPager.setCurrentItem(currentPage - 1);
                    }
                }
            }

        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                currentPage = viewPager.getCurrentItem();
                if (currentPage >= 0 && currentPage < pageIconIds.size()) {
                    if ((currentPage + 1) < pageIconIds.size()) {
                        viewPager.setCurrentItem(currentPage + 1);
                    }
                }
            }
        });
    }

    /**
     * Builds every dialog once per view, each with a listener that tells buttons apart by their
     * Integer tag. If the activity is not a DialogHost, the cast throws and the method returns
     * before any dialog is built, leaving these fields null.
     */
    private void createDialogs() {
        DialogHost host;
        try {
            host = (DialogHost) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        scanFailDialog = WizardUtils.showShortDialog(host, getString(R.string.alert_button_ok), getString(R.string.setup_check_connection_title),
                getString(R.string.setup_check_connection_content), new CustomDialog.ViewEventListener() {

            @Override
            public void onViewClick(View view) {
                scanFailDialog.cancel(); // close check connection dialog
            }

            @Override
            public void onCheckedChange(CompoundButton v, boolean isCheck) {

            }

            @Override
            public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        scanRetryDialog = WizardUtils.showDialog(host, getString(R.string.close), getString(R.string.retry), getString(R.string.dcp_scan_fail_title),
                getString(R.string.dcp_scan_fail_desc), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton v, boolean isCheck) {

                    }

                    @Override
                    public void onViewClick(View view) {
                        scanRetryDialog.cancel();
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) { // close
                            if (progressDialog != null) {
                                progressDialog.onClose();
                            }
                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) { // retry
                            // The panel is reopened only when isCancelable reports false.
                            // onOkClick still sees readyToFinish as true, so it runs the finishing
                            // branch again.
                            if (!progressDialog.isCancelable()) {
                                progressDialog.onOpen();
                            }
                            retryPending = true;
                            onOkClick();
                        }

                    }
                });

        apRetryDialog = WizardUtils.showDialog(host, getString(R.string.manual), getString(R.string.retry), getString(R.string.connection_failed_title),
                getString(R.string.mobile_connect_device_fail_desc_b), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton v, boolean isCheck) {

                    }

                    @Override
                    public void onViewClick(View view) {
                        apRetryDialog.cancel();
                        // Manual entry opens the access point input page, as a non-QR Wi-Fi setup
                        // does, instead of joining the camera's network.
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) { // manual
                            if (progressDialog != null) {
                                progressDialog.onClose();
                            }
                            deviceLink.logProgress(12);
                            pushFragment(new WizardApInputFragment(), "Wizard_ApInput");
                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) { // retry
                            // Retries the join with null network values and the listener left from
                            // the last run. The busy panel closes when connectToDevice returns
                            // false and the panel exists; otherwise it is opened.
                            deviceConnector.statusHandler.setRetries(5);
                            if (!deviceConnector.connectToDevice(null, null, 0) && progressDialog != null) {
                                progressDialog.onClose();
                            } else {
                                progressDialog.onOpen();
                            }
                        }
                    }
                });
        routerConnectDialog = WizardUtils.showDialog(host, getString(R.string.close), getString(R.string.retry), getString(R.string.device_connect_router_title),
                getString(R.string.device_connect_router_desc), new CustomDialog.ViewEventListener() {

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton v, boolean isCheck) {

                    }

                    @Override
                    public void onViewClick(View view) {
                        routerConnectDialog.cancel();
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) { // close
                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) { // retry
                            // Resends the router settings with the stored password and network
                            // snapshot.
                            sendWifiSettingsToDevice();
                        }
                    }
                });

        // Text-input dialog for the router password; ApPasswordListener handles its input and
        // buttons.
        wirelessDialog = WizardUtils.showDialogWithFlag(host, getString(R.string.cancel), getString(R.string.doneSet),
                getString(R.string.setup_connect_device_wireless_title), getString(R.string.router_wireless_network),
                getString(R.string.wireless_password), new ApPasswordListener(), false);
        bleOsUnsupportedDialog = WizardUtils.showShortDialog(host, getString(R.string.ok), getString(R.string.failed), getString(R.string.BLE_OS_SUPPORT_DESC),
                new CustomDialog.ViewEventListener() {

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton v, boolean isCheck) {

                    }

                    @Override
                    public void onViewClick(View view) {
                        bleOsUnsupportedDialog.cancel();
                    }
                });
        bleUnsupportedDialog = WizardUtils.showShortDialog(host, getString(R.string.ok), getString(R.string.failed), getString(R.string.BLE_NOT_SUPPORT_DESC),
                new CustomDialog.ViewEventListener() {

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton v, boolean isCheck) {

                    }

                    @Override
                    public void onViewClick(View view) {
                        bleUnsupportedDialog.cancel();
                    }
                });

        // The confirm button starts disabled, and ApPasswordListener enables it only once the
        // password field has text.
        View button = wirelessDialog.findViewByTag(CustomDialog.CODE_1700);
        if (button != null) {
            button.setEnabled(false);
        }
    }

    /**
     * Maps the image names stored for this setup method to drawable ids and inflates one framed
     * page per id. Names that match nothing are skipped. A missing list or an unknown method gives
     * no pages.
     */
    private List<View> createPageViews() {
        List<View> pageViews = new ArrayList<View>();
        ArrayList<String> byteStringToArrayList = new ArrayList<String>();

        wizardSetting = WizardConstants.STATE_STEPS;
        pageIconIds.clear();
        switch (stepType) {
        case 1: {// ethernet
            // A key absent from setupQig yields null here, and the null check below then leaves
            // the page list empty.
            byteStringToArrayList = (ArrayList<String>) selectDeviceData.device.setupQig.get("ethernet");
            break;
        }
        case 2: { // wifi
            byteStringToArrayList = (ArrayList<String>) selectDeviceData.device.setupQig.get("direct");
            break;
        }
        case 3: { // plc
            byteStringToArrayList = (ArrayList<String>) selectDeviceData.device.setupQig.get("plc");
            break;
        }
        case 4: { // wps
            byteStringToArrayList = (ArrayList<String>) selectDeviceData.device.setupQig.get("wps");
            break;
        }
        case 5: { // BLE
            byteStringToArrayList = (ArrayList<String>) selectDeviceData.device.setupQig.get("ble");
            break;
        }
        }
        if (byteStringToArrayList != null) {
            for (String imgName : byteStringToArrayList) {
                // Checks run top to bottom and the first contains match wins, so each name adds at
                // most one page.
                if (imgName.contains("led_ap_babycam")) {
                	pageIconIds.add(R.drawable.led_ap_babycam);
                } else if (imgName.contains("led_ap_old")) {
                	pageIconIds.add(R.drawable.led_ap_old);
                } else if (imgName.contains("led_ap_new")) {
                	pageIconIds.add(R.drawable.led_ap_new);
                } else if (imgName.contains("led_ap_935")) {
                	pageIconIds.add(R.drawable.led_ap_935);
                } else if (imgName.contains("conn_plc")) {
                	pageIconIds.add(R.drawable.conn_plc);
                } else if (imgName.contains("led_general")) {
                	pageIconIds.add(R.drawable.led_general);
                } else if (imgName.contains("conn_eth_telescope")) {
                	pageIconIds.add(R.drawable.conn_eth_telescope);
                } else if (imgName.contains("conn_eth")) {
                	pageIconIds.add(R.drawable.conn_eth);
                } else if (imgName.contains("conn_wps1")) {
                	pageIconIds.add(R.drawable.conn_wps1);
                } else if (imgName.contains("conn_wps2")) {
                	pageIconIds.add(R.drawable.conn_wps2);
                } else if (imgName.contains("led_wps")) {
                	pageIconIds.add(R.drawable.led_wps);
                } else if (imgName.contains("unplug_ethernet_outdoor")) {
                	pageIconIds.add(R.drawable.unplug_ethernet_outdoor);
                }
            }
        }
        // frameIds has four entries. Pages past the fourth are shown without a frame.
        int mapIndex = 0;
        for (int id : pageIconIds) {
            try {
                View view = layoutInflater.inflate(R.layout.setup_icon_frame, null);
                ImageView image = (ImageView) view.findViewById(R.id.imagedevice);
                ImageView frame = (ImageView) view.findViewById(R.id.imageframe);
                image.setImageResource(id);
                if (mapIndex < frameIds.length) {
                    frame.setImageResource(frameIds[mapIndex]);
                }
                pageViews.add(view);
                mapIndex += 1;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(pageTag, "getPageViews", e.getMessage());
            }

        }
        return pageViews;
    }

    /**
     * Both arrows are always hidden. Paging happens only through the bottom button. The button
     * reads "ready" and finishing is armed on the last page, including a single page. An empty
     * list shows "next" with readyToFinish false. initPageViews sets the same single-page state
     * for step types 2 and 5.
     */
    private void updateNavigation(int pageIndex) {
        // Example with 3 pages: index 0 takes the first branch (next), index 1 falls through to
        // the last branch (next), and index 2 takes the second branch (ready).
        if (pageIndex == 0 && pageIndex != (pageIconIds.size() - 1)) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);

            applyBottomBarConfig(createBottomBarConfig(getResources().getString(R.string.next)));

            readyToFinish = false;
        } else if (pageIndex == (pageIconIds.size() - 1) && pageIndex != 0) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);

            applyBottomBarConfig(createBottomBarConfig(getResources().getString(R.string.ready)));

            readyToFinish = true;
        } else if (pageIndex == 0 && pageIndex == (pageIconIds.size() - 1)) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);

            applyBottomBarConfig(createBottomBarConfig(getResources().getString(R.string.ready)));

            readyToFinish = true;
        } else {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);

            applyBottomBarConfig(createBottomBarConfig(getResources().getString(R.string.next)));

            readyToFinish = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {

        updateNavigation(arg0);
        // Guards against an index past the icon list. The text mapping matches initPageViews,
        // except the second title is not shown here.
        if (arg0 < pageIconIds.size()) {
            int id = pageIconIds.get(arg0);
            int stringId = R.string.led_ap_old;
            if (id == R.drawable.led_ap_babycam) {
                stringId = R.string.led_ap_babycam;
            } else if (id == R.drawable.led_ap_935) {
                stringId = R.string.led_ap_935;
            } else if (id == R.drawable.led_ap_new) {
                stringId = R.string.led_ap_new;
            } else if (id == R.drawable.led_ap_old) {
                stringId = R.string.led_ap_old;
            } else if (id == R.drawable.conn_eth) {
                stringId = R.string.conn_eth;
            } else if (id == R.drawable.conn_eth_telescope) {
                stringId = R.string.conn_eth;
            } else if (id == R.drawable.led_general) {
                stringId = R.string.led_general;
            } else if (id == R.drawable.conn_plc) {
                stringId = R.string.conn_plc;
            } else if (id == R.drawable.conn_wps1) {
                stringId = R.string.conn_wps1;
            } else if (id == R.drawable.conn_wps2) {
                stringId = R.string.conn_wps2;
            } else if (id == R.drawable.led_wps) {
                stringId = R.string.led_wps;
            } else if (id == R.drawable.unplug_ethernet_outdoor) {
                stringId = R.string.ble_qr_unplug_eth;
            }
            tipView.setText(stringId);
            try {
                // A dot error is logged without undoing the label and tip already set.
                pageIndicator.setActiveDot(arg0);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(pageTag, "onPageSelected", " change pageindicator Exception ");
            }
        }
    }

    @Override
    public void onClick(View arg0) {
    }

    /**
     * Before the last page, moves forward one page and stops at the end. On the last page, it
     * resets the DcpController client and then starts the step for the setup method. That step is
     * a QR Wi-Fi join or the access point input page, the BLE checks and pages, or a device scan
     * for the other methods.
     */
    @Override
    protected void onOkClick() {
        if (!readyToFinish) {
            currentPage = viewPager.getCurrentItem();
            if (currentPage >= 0 && currentPage < pageIconIds.size()) {
                if ((currentPage + 1) < pageIconIds.size()) {
                    viewPager.setCurrentItem(currentPage + 1);
                }
            }
        } else {
            try {
                // A failure here is only logged, so the connection step still starts.
                DcpController.getInstance(getActivity()).resetClient();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(pageTag, "onBottomBarOKButtonClick", " stopDCP Exception!! ");
            }
            if (stepType == 2) { // wifi
                // QR mode needs all three: QR data present, a device id other than "", and
                // setupMode equal to "qrcode" in any letter case. Otherwise manual input is used.
                if ((qrCodeData != null) && (!"".equals(qrCodeData.deviceId)) && (setupMode.compareToIgnoreCase("qrcode") == 0)) {
                    Logger.debug(pageTag, "onBottomBarOKButtonClick", " QRCode Mode: connect to device and scan it");
                    // The QR values overwrite the selection, so later pages and the connector use
                    // the scanned camera.
                    selectDeviceData.modelName = qrCodeData.modelName;
                    selectDeviceData.deviceId = qrCodeData.deviceId;
                    selectDeviceData.setupType = 2;
                    if (progressDialog != null) {
                        progressDialog.onOpen();
                    }
                    // Stopping first ends any earlier run before the listener, timeout and device
                    // info are replaced.
                    deviceConnector.stop();
                    deviceConnector.setListener(new DeviceConnectListener());
                    deviceConnector.setScanTimeout(90000); // 1.5 minute
                    deviceConnector.setDeviceInfo(selectDeviceData.modelName, selectDeviceData.deviceId, qrCodeData.thirdValue);
                    deviceConnector.statusHandler.setRetries(5);
                    // Joins using values from the QR settings; DeviceConnectListener receives the
                    // outcome.
                    deviceConnector.connectDelayed(qrCodeData.fifthValue, qrCodeData.convertedFourthValue, 3, 10);
                } else {
                    deviceLink.logProgress(12);
                    pushFragment(new WizardApInputFragment(), "Wizard_ApInput");
                }
            } else if (stepType == 5) { // BLE
                // The hardware check comes before the OS check. When a check fails and its dialog
                // exists, the method returns without clearing retryPending.
                if (!getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                    deviceLink.logMessage("NOT_SUPPORT_BLE");
                    if (bleUnsupportedDialog != null) {
                        bleUnsupportedDialog.show();
                        return;
                    }
                }
                // JELLY_BEAN_MR2 is API level 18, the first platform level with Bluetooth LE
                // support.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    deviceLink.logMessage("NOT_SUPPORT_ANDROID_OS");
                    if (bleOsUnsupportedDialog != null) {
                        bleOsUnsupportedDialog.show();
                        return;
                    }
                }
                // getDefaultAdapter returns null on devices without Bluetooth. That case skips the
                // turn-on page and goes straight to the location check.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if ((qrCodeData != null) && (!"".equals(qrCodeData.deviceId)) && (setupMode.compareToIgnoreCase("qrcode") == 0)) {
                    selectDeviceData.modelName = qrCodeData.modelName;
                    selectDeviceData.deviceId = qrCodeData.deviceId;
                    selectDeviceData.setupType = 5;
                    if ((bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled())) {
                        pushFragment(new BluetoothTurnOnPage(), "Wizard_BLE_TurnOnBT");
                    } else {
                        // Both BLE branches need location services on before the next page.
                        // Otherwise the location dialog is shown and the user stays here.
                        if (LocationUtils.isLocationEnabled(this.getActivity())) {
                            pushFragment(new BleSelectWifiFragment(), "Wizard_BLE_SelectWifiQRC");
                        } else {
                            if (locationDialog != null) {
                                locationDialog.show();
                            }
                        }
                    }
                } else {
                    if ((bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled())) {
                        pushFragment(new BluetoothTurnOnPage(), "Wizard_BLE_TurnOnBT");
                    } else {
                        if (LocationUtils.isLocationEnabled(this.getActivity())) {
                            // Manual BLE setup goes to PIN entry, while the QR branch goes
                            // straight to network selection.
                            pushFragment(new BleWizardPinFragment(), "Wizard_BLE_InputPIN");
                        } else {
                            if (locationDialog != null) {
                                locationDialog.show();
                            }
                        }
                    }
                }
            } else {
                Logger.debug(pageTag, "onBottomBarOKButtonClick", " scan new device");
                if (progressDialog != null) {
                    progressDialog.onOpen();
                }
                // The camera MAC from the QR code is passed only in QR mode. A manual scan passes null.
                String qrPassword = null;
                if ((qrCodeData != null) && (!"".equals(qrCodeData.deviceId)) && (setupMode.compareToIgnoreCase("qrcode") == 0)) {
                    // qrcode mode
                    qrPassword = qrCodeData.thirdValue;
                }

                deviceConnector.stop();
                // ScanDeviceListener acts on only two status values and ignores the rest.
                deviceConnector.setListener(new ScanDeviceListener());
                deviceConnector.setScanTimeout(90000); // 1.5 minute
                deviceConnector.setDeviceInfo(selectDeviceData.modelName, selectDeviceData.deviceId, qrPassword);
                deviceConnector.startScan();
            }
            // Cleared after every finishing branch except the BLE early returns.
            retryPending = false;
        }
    }

    /**
     * Fills routerWifiInfo from the phone's current connection. The ssid and security type come
     * through WifiUtils, and the cipher and protocol come from the configured network marked
     * current. The result is then shared under "RouterWifiInfo".
     */
    private void saveRouterWifiInfo() {
        routerWifiInfo.ssid = WifiUtils.getSsid(this.getActivity());
        routerWifiInfo.securityType = WifiUtils.getSecurityType(getActivity());
        routerWifiInfo.cipherType = getWifiCipherType(getActivity());
        routerWifiInfo.protocolType = getWifiProtocolType(getActivity());
        setData("RouterWifiInfo", routerWifiInfo);
    }

    /**
     * For any method other than Wi-Fi, the device goes straight to the password page. For Wi-Fi,
     * the model is matched first because connectDevice reads selectedModel to pick the camera
     * protocol. With no match, the connection config is still set but no page is pushed.
     */
    private void handleFoundDevice(DcpDevice device) {
        if (stepType != 2) {
            deviceCache.setDevicePassword(device);
            deviceLink.logProgress(16);
            pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
        } else {
            selectedModel = null;
            matchCameraModel();
            connectDevice(device);
            if (selectedModel != null) {
                deviceLink.logProgress(14);
                pushFragment(new WizardSelectWifi(), "Wizard_SelectWifi");
            }
        }
    }

    // find the wizard model matching the scanned device
    public void matchCameraModel() {
        // Reads the device that the status listener stored in deviceManager just before
        // handleFoundDevice, so that store must come first.
        DcpDevice dcpDevice = deviceManager.getDevice();

        // Walks the model list in order and stops at the first hit. A model is picked when its
        // deviceType equals the product name and sameGroup accepts the pair. Failing that, a
        // session id containing "B" lets filterModel supply a model, which is tried for each
        // entry. The winner's note becomes the device SSID. Without a model list, selectedModel
        // keeps its prior value, which handleFoundDevice sets to null.
        if (wizardData.cameras != null) {
            String productName = dcpDevice.getProductName();
            // The session id serves as the version string for both tests.
            String version = dcpDevice.getSessionId();
            Logger.debug(pageTag, "getParameter", " model " + productName + " ver " + version);
            selectedModel = null;
            for (WizardData.CameraModel model : wizardData.cameras) {
                Logger.debug(pageTag, "getParameter", " model " + model.modelName + " ver " + model.deviceType + " category " + model.category);
                if (productName.equals(model.deviceType)) {
                    if (model.sameGroup(productName, version)) {
                        selectedModel = model;
                        selectedModel.setNote(dcpDevice.getSsid());
                        break;
                    }
                }
                if (version.contains("B")) {
                    selectedModel = model.filterModel(productName, version, model);
                    if (selectedModel != null) {
                        selectedModel.setNote(dcpDevice.getSsid());
                        break;
                    }
                }
            }
        }
    }

    // configure the camera connection for the attached device
    private void connectDevice(DcpDevice dcpDevice) {
        // Shares the device under "AttachDevice" and installs an HTTPS-only connection config for
        // it in the WirelessController singleton. sendWifiSettingsToDevice and closeApMode later
        // call that singleton.
        try {
            setData("AttachDevice", dcpDevice);
            ConnectionConfig config = new ConnectionConfig();
            config.username = "admin";
            config.host = dcpDevice.getIpAddress();
            try {
                // A port that does not parse as an integer is logged, and the field keeps whatever
                // ConnectionConfig set at construction.
                config.httpPort = Integer.valueOf(dcpDevice.getHttpPort());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                config.httpsPort = Integer.valueOf(dcpDevice.getHttpsPort());
            } catch (Exception e) {
                e.printStackTrace();
            }
            config.password = dcpDevice.getPassword();
            config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS;
            WirelessController.getInstance().setConfig(config);
            // Checked in the order supportsCode302, supportsCode303, supportsCode304, and the
            // first true one wins. With no model or no passing check, deviceType keeps its earlier
            // value.
            if (selectedModel != null) {
                if (selectedModel.supportsCode302(dcpDevice.getVendor())) {
                    WirelessController.getInstance().setDeviceModel(CameraVendor.NIPCA);
                    deviceType = CameraVendor.NIPCA;
                } else if (selectedModel.supportsCode303(dcpDevice.getVendor())) {
                    WirelessController.getInstance().setDeviceModel(CameraVendor.ALPHA);
                    deviceType = CameraVendor.ALPHA;
                } else if (selectedModel.supportsCode304(dcpDevice.getVendor())) {
                    WirelessController.getInstance().setDeviceModel(CameraVendor.APPRO);
                    deviceType = CameraVendor.APPRO;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(pageTag, "saveData", e.getMessage());
        }
    }

    /**
     * Builds a DeviceInfo with the router SSID, typed password and security fields in the format
     * of the chosen protocol family. It then opens the busy panel and pushes the settings through
     * WirelessController. The outcome comes back only as a Handler message.
     */
    private void sendWifiSettingsToDevice() {
        Logger.debug(pageTag, "setWifiInfoToBabyCamAndConnectWifi", "  ");
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSsid(routerWifiInfo.ssid);
        deviceInfo.setKey(wifiPassword);
        int cipherType = routerWifiInfo.cipherType;
        String weptype = "";
        // ALPHA cameras take a numeric code: "0" when open by either test, "1" for WEP, and "3"
        // for anything else.
        if (deviceType == CameraVendor.ALPHA) { // alpha
            if (cipherType == securityNone || (routerWifiInfo.securityType == 0)) { // open
                weptype = "0";
            } else if (routerWifiInfo.securityType == 1) { // WEP
                weptype = "1";
            } else { // WPA
                weptype = "3";
            }
            deviceInfo.setSecurityType(weptype);
        } else { // nipca or appro
            // The other families take an encryption name. Example: security type 3 with
            // securityTkip gives "TKIP", and security type 3 with securityNone gives "none". The
            // AES test is separate from this chain and runs last, so securityAes always ends as
            // "AES".
            if (cipherType == securityNone || (routerWifiInfo.securityType == 0)) { // open
                weptype = "none";
            } else if (routerWifiInfo.securityType == 1) { // WEP
                weptype = "WEP";
            } else if (cipherType == securityTkip) { // tkip
                weptype = "TKIP";
            }
            if (cipherType == securityAes) {
                weptype = "AES";
            }
            deviceInfo.setEncryption(weptype);
        }
        int protocolType = routerWifiInfo.protocolType;
        // The auth field reuses weptype. Security type 3 gives "WPA2-PSK" with securityAes and
        // "WPA-PSK" otherwise. WEP and every other type give "open".
        if (routerWifiInfo.securityType == 1) { // ap type wep
            weptype = "open";
        } else if (routerWifiInfo.securityType == 3) {
            if (cipherType == securityAes) {
                weptype = "WPA2-PSK";
            } else {
                weptype = "WPA-PSK";
            }
        } else {
            weptype = "open";
        }
        deviceInfo.setAuth(weptype);

        if (progressDialog != null) {
            progressDialog.onOpen();
        }
        Logger.debug(pageTag, "setWifiInfoToBabyCamAndConnectWifi", " setDevice Wireless");
        WirelessController wController = WirelessController.getInstance();
        // These callbacks only post messages to the fragment's handler, so dialog and access-point
        // work runs on the handler's thread. Success and exception both log the controller's last
        // result; onFailure does not.
        wController.applyConfig(deviceInfo, new WirelessController.ActionCallback() {
            @Override
            public void onSuccess() {
                Logger.debug(pageTag, "setWifiInfoToBabyCamAndConnectWifi", " setDevice Wireless success");
                if (handler != null) {
                    handler.sendEmptyMessage(2901);
                }
                Result result;
                if ((result = WirelessController.getInstance().getResult()) != null) {
                    deviceLink.logMessage(result.errorText);
                    deviceLink.logRecord(result.message, true);
                }
            }

            @Override
            public void onException() {
            	Logger.debug(pageTag, "setWifiInfoToBabyCamAndConnectWifi", " setDevice Wireless fail");
                if (handler != null) {
                    handler.sendEmptyMessage(2902);
                }
                Result result;
                if ((result = WirelessController.getInstance().getResult()) != null) {
                    deviceLink.logMessage(result.errorText);
                    deviceLink.logRecord(result.message, true);
                }
            }

            @Override
            public void onFailure() {
            	Logger.debug(pageTag, "setWifiInfoToBabyCamAndConnectWifi", " setDevice Wireless error params");
                if (handler != null) {
                    handler.sendEmptyMessage(2902);
                }
            }
        });
    }

    /**
     * Handles the router password dialog. It keeps the confirm button enabled only while the field
     * has text, and on confirm it stores the password and sends the settings to the camera.
     */
    private class ApPasswordListener implements CustomDialog.EditTextListener {

        @Override
        public void afterTextChanged2(Editable s) {
            View button = wirelessDialog.findViewByTag(CustomDialog.CODE_1700);
            if (button != null) {
                button.setEnabled(s.toString().length() > 0);
            }
        }

        @Override
        public void onViewClick(View view) {
            wirelessDialog.cancel();
            // Cancel shows the abort dialog only when secondaryPending is set; onCreateView clears
            // that flag.
            if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) { // cancel
                if (secondaryPending) {
                    abortDialog.show();
                }
            } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) { // done
                try {
                    // If the field cannot be read, the exception is logged and the previous
                    // wifiPassword is sent.
                    EditText password = (EditText) wirelessDialog.findViewById(R.id.editPassword);
                    wifiPassword = password.getText().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendWifiSettingsToDevice();
            }
        }

        @Override
        public void onCheckedChange(CompoundButton v, boolean isCheck) {
        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Looks through configured networks for one whose status is 0,
     * WifiConfiguration.Status.CURRENT, and maps its ciphers. TKIP is tested first (pairwise bit 1
     * or group bit 2), then CCMP (pairwise 2 or group 3), so a network allowing both gives
     * securityTkip. With no connection info, no configured list or no match, securityNone is
     * returned.
     */
    public int getWifiCipherType(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int type = securityNone; // none
        WifiInfo connectionInfo = wm.getConnectionInfo();
        if (connectionInfo != null) {
            List<WifiConfiguration> configurationList = wm.getConfiguredNetworks();
            if (configurationList == null) {
                return type;
            }
            for (WifiConfiguration w : configurationList) {
                if (w.status == 0) {
                    if (w.allowedPairwiseCiphers.get(1) || w.allowedGroupCiphers.get(2)) { // tkip
                        type = securityTkip;
                        break;
                    } else if (w.allowedPairwiseCiphers.get(2) || w.allowedGroupCiphers.get(3)) { // ccmp
                        type = securityAes;
                        break;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Same scan as getWifiCipherType, over protocol bits. RSN (bit 1) gives 1 and is tested before
     * WPA (bit 0), which gives 0. No match, no list or no connection info also gives 0, so 0 does
     * not tell WPA from unknown.
     */
    public int getWifiProtocolType(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int type = 0; // wpa
        WifiInfo connectionInfo = wm.getConnectionInfo();
        if (connectionInfo != null) {
            List<WifiConfiguration> configurationList = wm.getConfiguredNetworks();
            if (configurationList == null) {
                return type;
            }
            for (WifiConfiguration w : configurationList) {
                if (w.status == 0) {
                    if (w.allowedProtocols.get(1)) { // rsna
                        type = 1; // wpa2
                        break;
                    } else if (w.allowedProtocols.get(0)) { // wpa
                        type = 0; // wpa
                        break;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Asks the camera to turn off its access point. Whatever the result, it then has the phone
     * join the router from the snapshot with the typed password. This join has a longer timeout
     * than the 90-second runs, and RouterConnectListener takes the outcome.
     */
    private void closeApMode() {
        Logger.debug(pageTag, "closeAPMode", "  ");
        WirelessController wController = WirelessController.getInstance();
        wController.disableAccessPoint(new WirelessController.BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                Result lastResult = null;
                if ((lastResult = WirelessController.getInstance().getResult()) != null) {
                    deviceLink.logMessage(lastResult.errorText);
                    deviceLink.logRecord(lastResult.message, true);
                }
                Logger.debug(pageTag, "onCloseAPModeResult", "connect to " + routerWifiInfo.ssid);
                // This run does not stop the connector first; setListener replaces the listener
                // directly.
                deviceConnector.setListener(new RouterConnectListener());
                deviceConnector.setScanTimeout(300000); // 5 minutes
                deviceConnector.setDeviceInfo(selectDeviceData.modelName, selectDeviceData.deviceId, qrCodeData.thirdValue);
                deviceConnector.statusHandler.setRetries(5);
                deviceConnector.connectDelayed(routerWifiInfo.ssid, wifiPassword, routerWifiInfo.securityType, 10);
            }
        });
    };

    /**
     * Handles the QR Wi-Fi join. Status 9002 shows the access-point retry dialog, and 9005 with a
     * DcpDevice hands the device on. Status 9006 shows the scan retry dialog, 9007 shows the
     * mobile data dialog, and 9001, 9003 and 9004 are ignored.
     */
    private class DeviceConnectListener implements WifiSetupFlow.StatusListener {

        @Override
        public void onStatusChanged(int statusId, Object data) {
            switch (statusId) {
            case 9001:
            case 9003:
            case 9004: {
                break;
            }
            case 9002: {
                Logger.debug(pageTag, "ConnectToDeviceListener", " mobile connect to device fail");
                apRetryDialog.show();
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                break;
            }
            case 9005: {
                Logger.debug(pageTag, "ConnectToDeviceListener", " mobile connect to device and find it");
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                if (deviceConnector != null) {
                    deviceConnector.stop();
                }
                // A 9005 without a DcpDevice only closes the panel and stops the connector.
                if (data != null && data instanceof DcpDevice) {
                    DcpDevice foundDevice = (DcpDevice) data;
                    // Stored before handleFoundDevice because matchCameraModel reads the device
                    // from deviceManager.
                    deviceManager.setDevice(foundDevice);
                    WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                    // The phone's own Wi-Fi address is read right after the join, formatted by
                    // WizardUtils.intToIp and shared as "DEVICE_APMODE_IP". A null result shares
                    // nothing.
                    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                    String ipstring = WizardUtils.intToIp(ipAddress);
                    if (ipstring != null) {
                        setData("DEVICE_APMODE_IP", ipstring);
                    }
                    handleFoundDevice(foundDevice);
                }
                break;
            }
            case 9006: {
                Logger.debug(pageTag, "ConnectToDeviceListener", " mobile connect to device, but can't find device");
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                // Retry on this dialog re-enters onOkClick and starts the finishing branch over.
                scanRetryDialog.show();
                if (deviceConnector != null) {
                    deviceConnector.stop();
                }
                break;
            }
            case 9007: {
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                if (mobileDataDialog != null) {
                    mobileDataDialog.show();
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Handles the network scan used by methods other than Wi-Fi and BLE. Status 9005 with a
     * DcpDevice stores it and calls handleFoundDevice, which takes its password-page branch.
     * Status 9006 shows the check-connection dialog, and other values are ignored.
     */
    private class ScanDeviceListener implements WifiSetupFlow.StatusListener {

        @Override
        public void onStatusChanged(int statusId, Object data) {
            switch (statusId) {
            case 9005: {
                Logger.debug(pageTag, "ScanDeviceListener", " find device success");
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                if (deviceConnector != null) {
                    deviceConnector.stop();
                }
                if (data != null && data instanceof DcpDevice) {
                    DcpDevice dcpDevice = (DcpDevice) data;
                    deviceManager.setDevice(dcpDevice);
                    handleFoundDevice(dcpDevice);
                }
                break;
            }
            case 9006: {
                Logger.debug(pageTag, "ScanDeviceListener", " find device fail");
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                // This dialog only closes itself, so the user presses Ok again to rescan.
                scanFailDialog.show();
                if (deviceConnector != null) {
                    deviceConnector.stop();
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Handles the phone's rejoin to the router after the access-point request. On every status,
     * the connector's current WifiConfiguration is shared as "ConnRouterConfig" when present.
     * Statuses 9002 and 9006 lead to NoBabyCamFragment, 9005 with a DcpDevice goes to the password
     * page, and 9007 shows the mobile data dialog.
     */
    private class RouterConnectListener implements WifiSetupFlow.StatusListener {

        @Override
        public void onStatusChanged(int statusId, Object data) {
            WifiConfiguration routerConfig = deviceConnector.getWifiConfiguration();
            if (routerConfig != null) {
                setData("ConnRouterConfig", routerConfig);
            }
            switch (statusId) {
            case 9001:
            case 9003:
            case 9004: {
                break;
            }
            case 9002: {
                Logger.debug(pageTag, "ConnectToRouterListener", " mobile connect to router fail");
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                // A failed router join leads to the same page as a join that finds no device.
                pushFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
                break;
            }
            case 9005: {
                Logger.debug(pageTag, "ConnectToRouterListener", " mobile connect to router and find device");
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                if (deviceConnector != null) {
                    deviceConnector.stop();
                }
                if (data != null && data instanceof DcpDevice) {
                    DcpDevice foundDevice = (DcpDevice) data;
                    deviceManager.setDevice(foundDevice);
                    // This path skips handleFoundDevice and model matching; it stores the device
                    // for the password step and pushes the password page directly.
                    deviceCache.setDevicePassword(foundDevice);
                    deviceLink.logProgress(16);
                    pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
                }
                break;
            }
            case 9006: {
                Logger.debug(pageTag, "ConnectToRouterListener", " mobile connect to router and can't find device");
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                if (deviceConnector != null) {
                    deviceConnector.stop();
                }
                pushFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
                break;
            }
            case 9007: {
                if (progressDialog != null) {
                    progressDialog.onClose();
                }
                if (deviceConnector != null) {
                    deviceConnector.stop();
                }
                if (mobileDataDialog != null) {
                    mobileDataDialog.show();
                }
                break;
            }

            default:
                break;
            }
        }
    }
}
