/*
 * Shows subscription orders from the cloud API as a list grouped under day headers, with a device
 * picker and a text search over order numbers. Loading runs as a chain of handler messages and API
 * replies. loadData posts a message that requests the devices tied to the order history, and
 * onEvent receives each reply. The handler then rebuilds the device picker and pages through the
 * order history, collecting every order in orderList. updateUI turns orderList into row maps in
 * orderItems, filtered by the selected device, and addTimeSections inserts day headers. Search
 * builds filteredItems from orderItems, and opening an order stores the search state so that it
 * survives the return trip.
 */
package com.drarano.mydlink.cameranvr.subscription;


import com.drarano.mydlinkbaby.R;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.CyclePlan;
import com.drarano.framework.cloud.openapi.model.DeviceInfo;
import com.drarano.framework.cloud.openapi.model.OrderHistory;
import com.drarano.framework.cloud.openapi.model.OrderItem;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.framework.common.util.CommonUtils;
import com.drarano.mydlink.cameranvr.NvrDeviceView;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.cameranvr.base.CnvrUtils;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyOrdersFragment extends NvrDeviceFragment implements EventListener {
    private final String tag = "FragmentMyOrders";
    protected RelativeLayout searchLayout;
    protected ImageView searchIcon;
    protected EditText searchEditText;
    protected TextView cancelButton;
    private View rootView;
    /**
     * Formats the day header labels in the default locale, for example a short month name, day and
     * year; addTimeSections also uses it in its debug log.
     */
    SimpleDateFormat dateFormat;
    private OrderAdapter orderAdapter;
    /**
     * Row maps built by updateUI: order rows plus inserted day headers. The adapter, the cancel
     * button and the search watcher all read this same list instance, so it is cleared in place
     * rather than replaced.
     */
    private ArrayList<HashMap<String, Object>> orderItems;
    /**
     * Search result rows: the same order maps found in orderItems, plus header maps of its own.
     */
    private ArrayList<HashMap<String, Object>> filteredItems;
    /**
     * Orders collected across every page of the history. It is null until the device reply has
     * been handled, and loadData uses that null to decide whether to start loading.
     */
    private List<OrderItem> orderList;
    private ListView orderListView;
    private List<DeviceInfo> devices;
    private OpenApiHelper openApiHelper;
    private Handler handler;
    /**
     * Reply for the last page received; its page number drives the request for the next page.
     */
    private OrderHistory orderHistory;
    private NvrDeviceView deviceView;
    /**
     * Read back from shared data when returning from an order detail. While true, loadData skips
     * reloading and the next device selection leaves the list untouched.
     */
    private boolean keepSearchMode = false;
    boolean isTablet = false;
    /**
     * Picker entries. Index 0 is always the all-devices entry, so a picker index above 0 maps to
     * devices.get(index - 1).
     */
    List<CloudNvrData.CameraEntry> deviceEntries = null;
    /**
     * Cameras from nvrData; used only to find a thumbnail for each order.
     */
    List<CloudNvrData.CameraEntry> sourceDevices = null;
    protected boolean searchMode;
    /**
     * Task of the latest API call. onEvent ignores replies that belong to any other task, so stale
     * replies cannot mix into the current load.
     */
    AsyncTask<?, ?, ?> pendingRequest;

    public MyOrdersFragment() {
        dateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
    }

    @Override
    protected void setupView() {
        rootView = getContentView();

        if (nvrData != null) {
            sourceDevices = nvrData.cameras;
            isTablet = nvrData.isTablet;
        }

        Object keepSearchModeObj = getData("KeepSearchMode");
        if (keepSearchModeObj != null)
            keepSearchMode = (Boolean) keepSearchModeObj;

        deviceView = (NvrDeviceView) rootView.findViewById(R.id.device);
        orderListView = (ListView) rootView.findViewById(R.id.orderlist);
        searchLayout = (RelativeLayout) rootView.findViewById(R.id.imgSearchLayout);
        searchEditText = (EditText) rootView.findViewById(R.id.edtSearchOrders);
        cancelButton = (TextView) rootView.findViewById(R.id.btnCancelOrders);
        searchIcon = (ImageView) rootView.findViewById(R.id.imgSearchIcon);

        // The adapter and its lists are created once per fragment instance, so a view rebuilt
        // after returning from a detail page keeps the rows already loaded.
        if (orderAdapter == null) {
            orderItems = new ArrayList<HashMap<String, Object>>();
            filteredItems = new ArrayList<>();
            orderAdapter = new OrderAdapter(orderItems);
        }

        orderListView.setAdapter(orderAdapter);
        orderListView.setOnItemClickListener(orderAdapter);

        handler = new MessageHandler(this);

        // setSearchMode acts only when the mode changes. The flag is first set to true to force
        // the leave-search branch, which puts every search view into its idle state.
        searchMode = true;
        setSearchMode(false);

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchMode) {
                    setSearchMode(true);
                    searchEditText.requestFocus();
                }
            }
        });

        cancelButton.setClickable(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false);
                // Shows the full list again; orderItems already holds its day headers.
                orderAdapter.setItems(orderItems);
            }
        });

        searchEditText.addTextChangedListener(new SearchWatcher());
    }

    @Override
    protected void loadData() {
        openApiHelper = getCloudDevice();
        openApiHelper.registerListener(this);

        // devices is still null on a first load, so the picker holds only the all-devices entry
        // until the device reply arrives.
        updateDeviceList();
        deviceView.setSelection(getCurrentNvrDevice());

        deviceView.setOnItemSelectedListener(new DeviceSelectListener());

        // A fresh load starts only when orders were never fetched and the user is not returning to
        // a search. Message 2905 begins the request chain in MessageHandler.
        if (handler != null) {
            if (!keepSearchMode) {
                if (orderList == null) {
                    // request the device list for the order history
                    handler.sendEmptyMessageDelayed(2905, 50);
                }
            }
        }

        // Restores the search bar to the state saved when an order was opened.
        setSearchMode(keepSearchMode);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Removes the listener added in loadData.
        if (openApiHelper != null) {
            openApiHelper.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void popFragment() {
        setData(NvrTabPage.PAGE_INDEX_KEY, 3003);
        super.popFragment();
    }

    @Override
    protected BarConfig createBarConfig() {
        BarConfig config = new BarConfig();
        config.title = getActivity().getResources().getString(R.string.CVNR_MORE_MYORDERS_TITLE);
        return config;
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }

    @Override
    protected void onOkClick() {

    }

    @Override
    protected void onLeftClick() {

    }

    @Override
    protected void onRightClick() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_myorders;
    }

    @Override
    protected void onLeftBarClick() {

    }

    @Override
    protected void onRightBarClick() {

    }


    /**
     * Handles API replies, where success is an ApiResult whose task must match pendingRequest. A
     * 1317 reply stores devices and posts 2906. Each 1316 reply appends its orders to orderList,
     * then posts 2904 for the next page or 2903 to build the rows. The progress indicator stays up
     * between pages. It is hidden after the last page, after a failed page, or after a device
     * request with a non-200 code.
     */
    @Override
    public void onEvent(int apiId, Object success) {

        Logger.debug(tag, "onOpenApiRcv", "-----");

        if (success != null) {
            ApiResult result = (ApiResult) success;

            if (pendingRequest != null && pendingRequest.equals(result.getTask())) {
                Logger.debug(tag, "onOpenApiRcv", "--OpenApiHelper.id---" + apiId);

                // 1316: order history, 1317: devices of the order history
                if (apiId == 1316) {
                    if (result.getCode() == 200) {
                        try {
                            orderHistory = (OrderHistory) result.getData();
                            List<OrderItem> orderItems = orderHistory.getOrders();
                            if (orderItems != null) {
                                for (int i = 0; i < orderItems.size(); i++) {
                                    OrderItem orderItem = orderItems.get(i);
                                    // Message 2906 created or emptied orderList before page 1 was
                                    // requested, so the pages accumulate in the order they arrive.
                                    orderList.add(orderItem);
                                }
                            }

                            // Returning early skips the showProgress(false) below, so the
                            // indicator stays visible while message 2904 asks for the page after
                            // orderHistory's page.
                            if (orderHistory.hasMore()) {//there is more
                                if (handler != null)
                                    handler.sendEmptyMessageDelayed(2904, 1);
                                return;
                            } else {
                                if (handler != null)
                                    handler.sendEmptyMessageDelayed(2903, 50);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(tag, "onOpenApiRcv", " get Order History Exception!! ");
                        }
                    }

                    // Reached after the last page, after a non-200 code, or after an exception
                    // while reading a page.
                    showProgress(false, null);
                } else if (apiId == 1317) {
                    if (result.getCode() == 200) {
                        try {
                            devices = (List<DeviceInfo>) result.getData();

                            if (handler != null)
                                handler.sendEmptyMessageDelayed(2906, 50);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(tag, "onOpenApiRcv", " get Order Devices Exception!! ");
                        }
                    } else {
                        showProgress(false, null);
                    }
                }
            }
        }

    }

    /**
     * Switches the search bar between its editing and idle states and does nothing if the mode is
     * unchanged. Leaving search clears the text, which also fires SearchWatcher, and hides the
     * keyboard.
     */
    protected void setSearchMode(boolean enable) {
        if (searchMode != enable) {
            if (enable) {
                searchEditText.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.INVISIBLE);
                // The alpha byte is zero, so this background is fully transparent.
                searchLayout.setBackgroundColor(0x00E6E6E6);
            } else {
                searchEditText.setText("");
                searchEditText.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                searchLayout.setBackgroundColor(Color.WHITE);
                CommonUtils.hideKeyboard(getActivity());
            }
            searchMode = enable;
        }
    }

    /**
     * Rebuilds the picker entries from devices: an all-devices entry at index 0, then one entry
     * per device carrying its uid and MAC. A device with an empty name is listed by its MAC.
     * Otherwise resolveDeviceName may replace the name with the local NVR device's name.
     * Exceptions are logged and leave the picker unchanged.
     */
    private void updateDeviceList() {
        try {
            if (deviceEntries != null) {
                deviceEntries.clear();
                deviceEntries = null;
            }
            deviceEntries = new ArrayList<CloudNvrData.CameraEntry>();

            CloudNvrData.CameraEntry entry = new CloudNvrData.CameraEntry();
            String str = rootView.getResources().getString(R.string.DEVICE_POPULIST_ALL_DEVICES);
            entry.device.setName(str);
            deviceEntries.add(0, entry);

            if (devices != null && devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    DeviceInfo devInfo = devices.get(i);

                    entry = new CloudNvrData.CameraEntry();

                    str = devInfo.getDeviceName();

                    if (str.length() == 0)
                        str = devInfo.getMac();
                    else
                        str = resolveDeviceName(devInfo.getUid(), str);

                    entry.device.setName(str);

                    entry.device.setMydlinkNo(devInfo.getUid());
                    entry.device.setMac(devInfo.getMac());

                    deviceEntries.add(entry);
                }
            }

            deviceView.setDevices(deviceEntries);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(tag, "updateDeviceList", "  ");
        }
    }

    /**
     * Returns the name of the local NVR device whose mydlink number equals uid, or the order's own
     * name if none matches. When several devices match, the last one wins.
     */
    private String resolveDeviceName(String uid, String orderdeviceName) {
        List<CloudNvrData.CameraEntry> nvrdevs = getNvrDevices();

        for (CloudNvrData.CameraEntry nvrdev : nvrdevs) {
            if (nvrdev.device.getMydlinkNo().equals(uid))
                orderdeviceName = nvrdev.device.getName();
        }

        return orderdeviceName;
    }

    /**
     * Rebuilds orderItems from orderList. When a single device is selected, orders for other
     * devices are skipped. Each remaining order becomes a type 0 row map, and addTimeSections then
     * sorts the rows and inserts day headers. Does nothing while orderList is null.
     */
    private void updateUI() {
        try {
            if (orderList != null) {
                clearData();

                // Index 0 is the all-devices entry and leaves devName empty, so no order is
                // filtered out. At index 2, only orders whose uid equals the second listed
                // device's mydlink number are kept.
                int idx = getCurrentNvrDevice();
                String devName = "";

                if (idx > 0)
                    devName = deviceEntries.get(idx).device.getMydlinkNo();

                for (int i = 0; i < orderList.size(); i++) {
                    OrderItem orderItem = orderList.get(i);

                    String orderdeviceId = orderItem.getUid();

                    if (devName.length() > 0) {
                        if (!devName.equals(orderdeviceId))
                            continue;
                    }

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("itemdatatype", 0);

                    // The order number is shown, or the original order id when the number is
                    // empty.
                    String name = orderItem.getOrderNumber();

                    if (name.length() == 0)
                        name = orderItem.getOriginalOrderId();

                    map.put("itemdataname", name);
                    int val = orderItem.getStatus();
                    int resid = 0;
                    String info = "";
                    // Maps the status code to a label. Status 1 reads as renewed when the order
                    // has an original order id, and as subscribed otherwise. Any other code leaves
                    // the label empty.
                    switch (val) {
                        case 1: {
                            if (orderItem.getOriginalOrderId().length() == 0) {
                                resid = R.string.CNVR_MYORDERS_STATUS_SUBSCRIBED;
                            } else {
                                resid = R.string.CNVR_MYORDERS_STATUS_RENEWED;
                            }
                        }
                        break;
                        case 2: {
                            resid = R.string.CNVR_MYORDERS_STATUS_UNSUBSCRIBED;
                        }
                        break;
                        case 3: {
                            resid = R.string.CNVR_MYORDERS_STATUS_PLAN_CHANGED;
                        }
                        break;
                        case 4: {
                            resid = R.string.CNVR_MYORDERS_STATUS_CANCELLED_NOW;
                        }
                        break;
                        case 5: {
                            resid = R.string.CNVR_MYORDERS_STATUS_FREE_TRIAL;
                        }
                        break;
                    }
                    if (resid != 0)
                        info = getActivity().getString(resid);
                    map.put("itemdatastatus", info);
                    int plan = 0;
                    CyclePlan cyclePlan = orderItem.getPlan();
                    // The cycle name is upper-cased, so "mon" and "MON" both match below.
                    String type = cyclePlan.getCycle().toUpperCase();

                    // Status 5 always shows the trial badge. Otherwise the badge depends on the
                    // cycle length in days and the cycle name: 30 days with cycle "yea" gives
                    // plan_30y. Any other plan leaves 0, which getView treats as no badge.
                    if (orderItem.getStatus() == 5)
                        plan = R.drawable.plan_trial;
                    else if (cyclePlan.getDays() == 7) {
                        if (type.equals("MON"))
                            plan = R.drawable.plan_7m;
                        else if (type.equals("YEA"))
                            plan = R.drawable.plan_7y;
                    } else if (cyclePlan.getDays() == 30) {
                        if (type.equals("MON"))
                            plan = R.drawable.plan_30m;
                        else if (type.equals("YEA"))
                            plan = R.drawable.plan_30y;
                    }
                    map.put("itemdataplan", plan);

                    // The thumbnail comes from the first camera in sourceDevices with the same
                    // mydlink number. Without a match or a bitmap the row has no image key, and
                    // getView hides the image.
                    for (int x = 0; x < sourceDevices.size(); x++) {
                        if (sourceDevices.get(x).device.getMydlinkNo().equals(orderItem.getUid())) {
                            CloudNvrData.CameraEntry camera = sourceDevices.get(x);
                            Bitmap thumb = CnvrUtils.getCameraIcon(getActivity(), camera.device.getModel(), camera.device.getMac());
                            if (thumb != null)
                                map.put("itemdataimage", thumb);
                            break;
                        }
                    }
                    // addTimeSections treats this value as seconds and multiplies it by 1000.
                    map.put("itemdatatime", orderItem.getTime());
                    // The whole order travels with the row and reaches the detail page through
                    // SelOrderInfo.
                    map.put("itemdataorder", orderItem);
                    orderItems.add(map);
                }
                addTimeSections(orderItems);
                orderAdapter.setItems(orderItems);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(tag, "updateUI", " UpdateUI Exception!! ");
        }
    }

    /**
     * Sorts the rows newest first, then inserts a type 1 header row before the first row of each
     * calendar day in the default time zone. A header carries the day label and that day's
     * midnight in milliseconds, while order rows hold seconds. For example, two orders on one day
     * and one on an earlier day become: header, order, order, header, order.
     */
    private void addTimeSections(List<HashMap<String, Object>> list) {
        if (list != null) {
            Collections.sort(list, new TimeComparator());
            Calendar tempCal = Calendar.getInstance();
            Calendar orderCal = Calendar.getInstance();
            boolean processFirst = true;

            for (int i = 0; i < list.size(); i++) {
                HashMap<String, Object> map = list.get(i);

                try {
                    Object timeObj = map.get("itemdatatime");
                    long time = 0;
                    // A row without a time uses 0.
                    if (timeObj != null)
                        time = ((Long) timeObj) * 1000;

                    Logger.debug(tag, "addTimeSection", " time= " + time + " tempTime = " + dateFormat.format(time) +
                            "  " + dateFormat.format(orderCal.getTimeInMillis()));

                    // The first row always opens a section. A later row joins the current section
                    // when it is at or after that section's midnight. Because the list is sorted
                    // newest first, that holds only for rows on the same day.
                    if (processFirst) {
                        processFirst = false;
                    } else {
                        if (time >= orderCal.getTimeInMillis()) {
                            continue;
                        }
                    }

                    tempCal.setTimeInMillis(time);
                    // This overload sets year through minute only, so seconds and milliseconds are
                    // cleared separately.
                    orderCal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH), 0, 0);
                    orderCal.set(Calendar.SECOND, 0);
                    orderCal.set(Calendar.MILLISECOND, 0);
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("itemdatatype", 1);
                    item.put("itemdatadate", dateFormat.format(orderCal.getTimeInMillis()));
                    item.put("itemdatatime", orderCal.getTimeInMillis());

                    // The bound list.size() is read on every pass, so the loop also covers the
                    // rows that inserted headers push further along.
                    list.add(i, item);

                    // Inserting at i shifts the current order to i + 1. This step moves past that
                    // order, and the loop's increment then reaches the next row.
                    i++;

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(tag, "addTimeSection", "  ");
                }
            }
        }
    }

    /**
     * Empties orderItems in place, because the adapter and the search code share that list object.
     */
    private void clearData() {
        try {
            if (orderItems != null) {
                for (int i = 0; i < orderItems.size(); i++) {
                    HashMap<String, Object> map = orderItems.get(i);
                    Object thumbnail = map.get("itemdataimage");

                    if (thumbnail != null && thumbnail instanceof Bitmap) {
                        Bitmap bmp = (Bitmap) thumbnail;
                    }
                }

                orderItems.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(tag, "clearData", " Clear Data Exception!! ");
        }
    }

    /**
     * Builds the language code sent with order history requests. It uses the default locale's
     * language and appends the country only for Chinese and for Brazilian Portuguese. For example,
     * zh with TW gives zh_TW, pt with BR gives pt_BR, and pt with PT gives pt. An empty language
     * becomes en.
     */
    private String getLocaleCode() {
        String lang = "en";
        String country = "";

        try {
            lang = Locale.getDefault().getLanguage();

            Locale current = Locale.getDefault();
            country = current.getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lang == null || lang.isEmpty()) {
            lang = "en";
        } else {
            if (lang.equals("zh"))
                lang = lang + '_' + country;
            else if (lang.equals("pt") && country.equals("BR"))
                lang = lang + '_' + country;
        }

        return lang;
    }

    /**
     * Draws the row maps and opens an order's detail page on tap. Rows are keyed by itemdatatype:
     * 0 for an order, 1 for a day header and 2 for a row with no visible content. All three use
     * one row layout and differ only in which views are visible.
     */
    public class OrderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater;
        private List<HashMap<String, Object>> items;

        public OrderAdapter(List<HashMap<String, Object>> items) {
            if (items != null)
                this.items = items;

            inflater = LayoutInflater.from(MyOrdersFragment.this.getActivity().getApplicationContext());
        }

        /**
         * This count must exceed every itemdatatype value, because getItemViewType returns that
         * value directly and ListView uses it as an index into its recycled views.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return (int) (items.get(position).get("itemdatatype"));
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map; onItemClick reads the map from
            // items instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            if (convertView == null) {
                View view = null;

                // The tablet and phone row layouts must both provide every id looked up below.
                if (isTablet)
                    view = inflater.inflate(R.layout.nvr_item_myorders_tablet, parent, false);
                else
                    view = inflater.inflate(R.layout.nvr_item_myorders, parent, false);

                holder = new ViewHolder();
                holder.thumbnail = (ImageView) view.findViewById(R.id.imgCamera);
                holder.planIcon = (ImageView) view.findViewById(R.id.imgPlan);
                holder.orderNum = (TextView) view.findViewById(R.id.txtOrderNum);
                holder.orderStatus = (TextView) view.findViewById(R.id.txtOrderStatus);

                holder.sectionText = (TextView) view.findViewById(R.id.textSection);
                holder.sectionView = view.findViewById(R.id.viewSection);

                view.setTag(holder);
                convertView = view;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> map = items.get(position);
            // -1 equals 0xFFFFFFFF, opaque white, and stays in place if the type matches no
            // branch.
            int color = -1;

            // The divider is hidden first and shown again only for headers, so a recycled header
            // view does not leave it on an order row.
            if (holder.sectionView != null)
                holder.sectionView.setVisibility(View.GONE);

            int type = (int) map.get("itemdatatype");

            if (type == 0) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.planIcon.setVisibility(View.VISIBLE);
                holder.orderNum.setVisibility(View.VISIBLE);
                holder.orderStatus.setVisibility(View.VISIBLE);

                holder.sectionText.setVisibility(View.GONE);

                holder.orderNum.setText("#" + map.get("itemdataname").toString());
                holder.orderStatus.setText(map.get("itemdatastatus").toString());

                int res = (int) map.get("itemdataplan");
                // A plan value of 0 means no badge for this order, and the icon is hidden.
                if (res > 0) {
                    holder.planIcon.setImageResource(res);
                    holder.planIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.planIcon.setVisibility(View.INVISIBLE);
                }

                Object thumbnail = map.get("itemdataimage");

                if (thumbnail != null && thumbnail instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) thumbnail;
                    holder.thumbnail.setImageBitmap(bmp);
                    holder.thumbnail.setVisibility(View.VISIBLE);
                } else {
                    holder.thumbnail.setVisibility(View.INVISIBLE);
                }

                color = 0xFFFFFFFF;
            } else if (type == 1) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.planIcon.setVisibility(View.GONE);
                holder.orderNum.setVisibility(View.GONE);
                holder.orderStatus.setVisibility(View.GONE);

                holder.sectionText.setVisibility(View.VISIBLE);
                holder.sectionText.setText(map.get("itemdatadate").toString());

                if (holder.sectionView != null)
                    holder.sectionView.setVisibility(View.VISIBLE);

                // Headers use the white colour resource on tablets and a light grey on phones.
                if (isTablet) {
                    color = getResources().getColor(R.color.white);
                } else
                    color = 0xFFE6E6E6;
            } else if (type == 2) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.planIcon.setVisibility(View.GONE);
                holder.orderNum.setVisibility(View.INVISIBLE);
                holder.orderStatus.setVisibility(View.INVISIBLE);

                color = 0xFFFFFFFF;
            }

            convertView.setBackgroundColor(color);

            return convertView;
        }

        /**
         * Callers pass orderItems or filteredItems, and those lists stay shared with this adapter.
         */
        public void setItems(List<HashMap<String, Object>> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Only order rows respond to a tap. The current search mode and the row map are stored for
         * the detail page. On return, setupView reads KeepSearchMode back, so loadData skips the
         * reload and the filtered list stays.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < 0 || position >= items.size()) return;

            try {

                if ((int) (items.get(position).get("itemdatatype")) == 0) {
                    setData("KeepSearchMode", searchMode);
                    setData("SelOrderInfo", items.get(position));

                    if (isTablet)
                        pushFragment(new OrderDetailTabletFragment(), "FragmentOrderDetailTablet");
                    else
                        pushFragment(new OrderDetailFragment(), "FragmentOrderDetail");
                }
            } catch (Exception e) {
                Logger.error(tag, "onItemclick", "onItemclick Exception");
            }
        }

        /**
         * Child views of one row, cached in the row's tag so that recycled rows skip the lookups.
         */
        public final class ViewHolder {
            ImageView thumbnail;
            ImageView planIcon;
            TextView orderNum;
            TextView orderStatus;
            TextView sectionText;
            View sectionView;
        }
    }

    /**
     * Compares row maps by their itemdatatime values in descending order. Both values must be
     * Long, as updateUI stores them. When the left row lacks the key, the rows compare equal.
     */
    public class TimeComparator implements Comparator {

        public TimeComparator() {
        }

        @Override
        public int compare(Object left, Object right) {
            return compareByTime(
                    (HashMap<String, Object>) left,
                    (HashMap<String, Object>) right);
        }

        // newest first
        public int compareByTime(HashMap<String, Object> left, HashMap<String, Object> right) {
            int cmp = 0;

            if (left.containsKey("itemdatatime")) {
                Long leftTime = (Long) left.get("itemdatatime");
                Long rightTime = (Long) right.get("itemdatatime");
                // Comparing right to left reverses the natural order, so times 200 and 100 sort as
                // 200 then 100.
                cmp = rightTime.compareTo(leftTime);
            }

            return cmp;
        }
    }

    /**
     * Stores the picked index as the current NVR device and rebuilds the order list for it,
     * leaving search first. When the user returns from an order detail with keepSearchMode set,
     * the next selection only clears the flag, so the search results stay on screen.
     */
    public class DeviceSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                setCurrentNvrDevice(i);

                if (deviceEntries != null) {
                    int index = getCurrentNvrDevice();
                    CloudNvrData.CameraEntry entry = deviceEntries.get(index);

                    if (!keepSearchMode) {
                        setSearchMode(false);
                        updateUI();
                    } else {

                        keepSearchMode = false;
                    }
                }
            } catch (Exception e) {
                Logger.error(tag, "DeviceClickListener", "DeviceClickListener Exception");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Filters on every edit. It keeps order rows whose displayed number contains the typed text
     * anywhere, with case-sensitive matching, then adds day headers and shows filteredItems. An
     * empty text keeps every order row.
     */
    class SearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            String key = s.toString();
            // filteredItems is reused, so it is emptied before refilling. Header rows from
            // orderItems are skipped by the type check and rebuilt by addTimeSections.
            filteredItems.clear();

            if (orderItems != null && orderItems.size() > 0) {

                for (int i = 0; i < orderItems.size(); i++) {
                    HashMap<String, Object> map = orderItems.get(i);
                    int type = (int) map.get("itemdatatype");

                    if (type == 0) {
                        try {
                            String name = (String) map.get("itemdataname");

                            if (name.contains(key)) {
                                filteredItems.add(map);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(tag, "SearchEditWatcher", " ");
                        }
                    }
                }
            }
            addTimeSections(filteredItems);
            orderAdapter.setItems(filteredItems);
        }
    }

    /**
     * Runs the loading steps on the handler's thread. It holds the fragment only through a weak
     * reference, so delayed messages do not keep it alive. The codes are: 2905 requests the
     * devices; 2906 handles the device reply and requests page 1; 2904 requests the next page;
     * 2903 builds the rows; 2901 requests page 1 with progress shown.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<MyOrdersFragment> activityRef;

        public MessageHandler(MyOrdersFragment activity) {
            activityRef = new WeakReference<MyOrdersFragment>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            MyOrdersFragment activity = activityRef.get();
            try {
                switch (msg.what) {
                    case 2901:
                        // first page of the order history
                        activity.showProgress(true, null);
                        activity.pendingRequest = activity.openApiHelper.getOrderHistory(1, activity.getLocaleCode(), 1316);
                        break;
                    case 2903:
                        activity.updateUI();
                        break;
                    case 2904:
                        // next page of the order history
                        if (activity.orderHistory != null)
                            activity.pendingRequest = activity.openApiHelper.getOrderHistory(activity.orderHistory.getPage() + 1, activity.getLocaleCode(), 1316);
                        break;
                    case 2905: {
                        // devices of the order history
                        activity.showProgress(true, null);
                        activity.pendingRequest = activity.openApiHelper.getDeviceForOrderHistory(1317);
                    }
                    break;
                    case 2906:
                        // device list received, reload the order history
                        activity.updateDeviceList();
                        if (activity.orderList != null) {
                            activity.orderList.clear();
                        } else {
                            // orderList must exist and be empty before page 1, because each 1316
                            // reply appends to it. Clearing it also resets the list when the
                            // devices are reloaded.
                            activity.orderList = new ArrayList<OrderItem>();
                        }

                        activity.pendingRequest = activity.openApiHelper.getOrderHistory(1, activity.getLocaleCode(), 1316);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    }
}
