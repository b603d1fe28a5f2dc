/*
 * Shows a day-by-day, sectioned list of camera events for the chosen NVR device, with events
 * fetched through a bound service over Messenger and read back from a local event database.
 * Selecting a device requests the current day; IncomingHandler then either walks the calendar
 * cursor back one day at a time with further requests, or rebuilds the list through
 * loadEventsFromDb. Scrolling to the bottom and tapping day headers fetch more days, and tapping
 * an event opens playback. The calendar cursor, dayCount, selectedDate and queryState are shared
 * between these paths. onResume registers replyMessenger with the service (message 11), and
 * onPause and onDestroy unregister it (message 12).
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.DeviceCategory;
import com.drarano.framework.cloud.openapi.model.DeviceEntry;
import com.drarano.framework.cloud.openapi.model.NvrEventInfo;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.control.MySectionList;
import com.drarano.mydlink.cnvr.data.CloudNvrData2;
import com.drarano.mydlink.cnvr.data.CloudNvrData.CameraEntry;
import com.drarano.mydlink.cnvr.events.EventDbManager;
import com.drarano.mydlink.cnvr.events.EventItem;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NvrEventListFragment extends NvrDeviceFragment {
    /**
     * Fixed to "NvrTabEventList" and passed as the tag to every Logger call in this class.
     */
    private final String logTag;
    private NvrDeviceView deviceView;
    private MySectionList eventList;
    protected View rootView;
    /**
     * Rows shown by the adapter, each a map. The keys are itemdatatype (0 event, 1 day section, 2
     * no-record placeholder), itemdatadate (display text), itemdatatime (millis) and itemdataname.
     * The adapter holds this same list instance.
     */
    protected ArrayList<HashMap<String, Object>> eventItems;
    protected NvrEventListFragment.EventListAdapter adapter;
    /**
     * Database result for the currently expanded day; replaced on each loadEventsFromDb call while
     * a day is selected.
     */
    protected List<com.drarano.mydlink.cnvr.events.EventItem> eventRecords;
    /**
     * replyMessenger delivers service replies to IncomingHandler; serviceMessenger comes from
     * getMessenger and carries every request.
     */
    Messenger replyMessenger;
    Messenger serviceMessenger;
    /**
     * dateFormat is used both for display and for same-day tests by string comparison, so its
     * pattern must keep year, month and day.
     */
    protected SimpleDateFormat dateFormat;
    protected SimpleDateFormat timeFormat;
    /**
     * Set when a playback or search page is pushed and in onPause, so the device-selection
     * callback fired on return does not clear and refetch the list.
     */
    private boolean returningFromSubPage;
    /**
     * True from onResume until the next selection callback; while set, a callback for a different
     * index is reverted to the stored device.
     */
    private boolean resumed;
    /**
     * 0, 1 or 2, each mapped to a refresh icon in setRefreshState.
     */
    protected int refreshState;
    /**
     * Advanced by up to 10 on each reload, capped at the number of records loaded.
     */
    private int displayedCount;
    RelativeLayout searchLayout;
    Button  searchButton;
    /**
     * mydlink id of the current device; handler replies carrying another id are ignored.
     */
    protected String selectedDeviceId;
    /**
     * Guards loadEventsFromDb against re-entry; cleared again even when that method hits an
     * exception.
     */
    protected boolean loading;
    /**
     * The first device selection clears this and every later selection sets it, with firstLoad
     * marking which case applies.
     */
    private boolean needReload;
    private boolean firstLoad;
    /**
     * Number of day sections built, counting back from today; it starts at 8, grows by one per
     * scroll-to-bottom, and the handler can lower it.
     */
    private int dayCount;
    private long totalEventCount;
    List<DeviceEntry.DeviceId> cameraIds;
    /**
     * Thumbnail directory under the app files dir; each file is named
     * <deviceId>_<eventMillis>.jpg.
     */
    String cachePath;
    /**
     * Cursor at the oldest day requested so far. Each fetch step moves it back one midnight.
     */
    Calendar calendar;
    private CloudNvrData2 cloudNvrData;
    /**
     * Midnight of the expanded day section, or 0 when none is expanded.
     */
    long selectedDate;
    DialogCallback loadingDialog;
    CustomDialog datePickerDialog;
    View datePickerView;
    DatePicker datePicker;
    private BarConfig actionBarItem;
    private OpenApiHelper session;

    EventDbManager eventDatabase;
    /**
     * Device id and end times of the day ranges already requested. hasEventData reads it, and each
     * device selection replaces it.
     */
    EventQueryState queryState;

    /**
     * Sets defaults only. Both formats use the default locale, so section labels and the day
     * comparisons built on them follow the device language.
     */
    public NvrEventListFragment() {
        logTag = "NvrTabEventList";
        dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        returningFromSubPage = false;
        resumed = false;
        refreshState = 0;
        displayedCount = 0;
        selectedDeviceId = "";
        loading = false;
        needReload = false;
        firstLoad = true;
        dayCount = 8;
        totalEventCount = 0;
        cameraIds = new ArrayList<DeviceEntry.DeviceId>();
        cachePath = "";
        calendar = Calendar.getInstance();
        queryState = new EventQueryState();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nvr_tab_eventlist;
    }

    /**
     * Builds views, dialogs and service registration. It runs before loadData, which attaches the
     * device selector that starts the first fetch.
     */
    @Override
    protected void setupView() {
        rootView = getContentView();

        // Today's midnight, so today's section opens expanded on first load.
        selectedDate = startOfDay(System.currentTimeMillis());

        deviceView = (NvrDeviceView) rootView.findViewById(R.id.device);
        eventList = (MySectionList) rootView.findViewById(R.id.eventlist);

        refreshState = 0;

        // The adapter and its row list survive view recreation, so an existing list is rebound
        // rather than rebuilt.
        if (adapter == null) {
            eventItems = new ArrayList<HashMap<String, Object>>();
            adapter = new EventListAdapter(eventItems, nvrData.isTablet);
        }

        eventList.setAdapter(adapter);
        eventList.setOnScrollToBottomListener(new ScrollToBottomListener());
        eventList.setOnItemClickListener(new ClickItemListener());


        searchButton = (Button) rootView.findViewById(R.id.imageSearch);
        searchLayout = (RelativeLayout) rootView.findViewById(R.id.imgSearchLayout);
        if(searchLayout!=null){
            searchLayout.setBackgroundColor(Color.rgb(153, 153, 153));
        }

        // The date picker starts on today's date.
        long timestamp = System.currentTimeMillis();
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(timestamp);


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        datePickerView = inflater.inflate(R.layout.custom_datepicker, null);
        datePicker = (DatePicker) datePickerView.findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);
        datePicker.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));

        // OK and cancel both arrive at DatePickerDialogListener.onViewClick.
        datePickerDialog = ((DialogHost) getActivity()).createContentDialog(datePickerView,
                getResources().getString(R.string.select_search_date),
                getResources().getString(R.string.cancel),
                getResources().getString(R.string.ok),
                new DatePickerDialogListener(), true);

        // Reuses the CloudNvrData stored by another page when present and of the right type, else
        // starts a fresh one.
        Object obj = getData("CloudNvrData");
        if (obj != null && obj instanceof CloudNvrData2) {
            cloudNvrData = (CloudNvrData2) obj;
        } else {
            cloudNvrData = new CloudNvrData2();
        }

        // Collects device ids from the "cnvr" category. An empty or null device list there breaks
        // out of the whole category loop.
        for (DeviceCategory device : nvrData.getDeviceCategories()) {
            if (device.getType().equals("cnvr")) {
                if (device.getDevices() == null || device.getDevices().size() <= 0) {
                    break;
                }
                for (DeviceEntry cams : device.getDevices()) {
                    cameraIds.add(cams.deviceId);
                }
            }
        }

        loadingDialog = ((DialogHost) getActivity()).createLoadingDialog("", 120000, null);

        // Created once per fragment instance and closed in onDestroy.
        if (eventDatabase == null) {
            eventDatabase = new EventDbManager(getActivity().getApplicationContext());
        }

        // The handler holds the fragment weakly, so late replies after the fragment is gone are
        // dropped.
        replyMessenger = new Messenger(new IncomingHandler(this));
        serviceMessenger = getMessenger();
        // Message 18, carrying account values under UserToken and ApiSite, is sent only when not
        // resuming. Any failure is swallowed.
        if ((serviceMessenger != null) && (!resumed)) {
            try {
                Bundle bundle = new Bundle();
                DeviceInfo d = getCloudDevice().getAccountInfo();
                bundle.putString("UserToken", d.getDeviceName());
                bundle.putString("ApiSite", d.getAppVersion());
                Message msg = Message.obtain(null, 18);
                msg.setData(bundle);
                serviceMessenger.send(msg);
            } catch (Exception exe) {
            }
        }

        cachePath = getActivity().getFilesDir() + "/_cnvr/nvr";

        calendar.setTimeInMillis(System.currentTimeMillis());

        // The loading dialog stays up until loadEventsFromDb finishes or a failure message
        // arrives.
        showLoading(true);
    }

    /**
     * Does nothing when the dialog was never created.
     */
    protected void showLoading(boolean show) {
        if (loadingDialog != null) {
            if (show) {
                loadingDialog.onOpen();
            } else {
                loadingDialog.onClose();
            }
        }
    }

    /**
     * Hooks the search controls to the date picker and fills the device selector. Each
     * device-selection change goes through DeviceSelectListener, which starts the fetch.
     */
    @Override
    protected void loadData() {
        if(searchLayout!=null) {
            searchLayout.setOnClickListener(new DatePickerOpenListener());
        }
        if(searchButton!=null) {
            searchButton.setOnClickListener(new DatePickerOpenListener());
        }
        session = this.getCloudDevice();
        deviceView.setDevices(getNvrDevices());
        deviceView.setSelection(getCurrentNvrDevice());
        deviceView.setOnItemSelectedListener(new DeviceSelectListener());
    }

    /**
     * True only when queryState belongs to this device and some recorded query end time falls on
     * the same calendar day as starttime. Example: a query ending at 23:59:59.999 on day D maps to
     * midnight of D, which matches a starttime at 00:00 on D.
     */
    public boolean hasEventData(String mydlinkId, long starttime) {
        if(queryState.deviceId.equals(mydlinkId)){
            for (Long s : queryState.queryTimes) {
                if(startOfDay(s) == startOfDay(starttime)){
                    Logger.info(logTag, "checkIsGetEvent", "have data");
                    return true;
                }
            }
        }
        Logger.info(logTag, "checkIsGetEvent", "without data");
        return false;
    }

    /**
     * Each accepted selection clears the list, resets queryState for the new device and requests
     * the cursor's day, and the handler continues from there.
     */
    public class DeviceSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
            // Coming back from a sub page with the same device reported, the current list is kept
            // and nothing is requested.
            if ((returningFromSubPage == true) && (getCurrentNvrDevice() == arg2)) {
                resumed = false;
                return;
            }
            try {
                int test = arg2;
                // Right after resume, a different reported index is reverted to the stored device,
                // so the stored selection wins.
                if (getCurrentNvrDevice() != test && resumed == true) {
                    deviceView.setSelection(getCurrentNvrDevice());
                    test = getCurrentNvrDevice();
                }
                resumed = false;
                setCurrentNvrDevice(test);
                eventItems.clear();
                adapter.updateItems(eventItems);
                List<CameraEntry> devices = getNvrDevices();
                if (devices != null) {
                    CameraEntry entry = devices.get(getCurrentNvrDevice());
                    selectedDeviceId = entry.device.getMydlinkId();
                    queryState = new EventQueryState();
                    cloudNvrData.setDeviceId(selectedDeviceId);
                    setData("CloudNvrData", cloudNvrData);
                    queryState.deviceId = selectedDeviceId;
                    queryState.queryTimes = new ArrayList<>();
                    Logger.info(logTag, "DeviceClickListener",
                            " == START HERE ==" + selectedDeviceId);
                    if (firstLoad) {
                        firstLoad = false;
                        needReload = false;
                    } else {
                        needReload = true;
                    }
                    // Stored here and refreshed again on every database rebuild.
                    totalEventCount = eventDatabase.getLastTime(selectedDeviceId);
                    setRefreshState(0);
                    long starttime = 0;
                    long endtime = 0;
                    // Uses the calendar cursor's day, which is today after setupView or
                    // refreshEvents.
                    starttime = startOfDay(calendar.getTimeInMillis());
                    // 24*3600*1000 - 1 = 86,399,999 ms added to midnight gives the last
                    // millisecond of that day.
                    endtime = starttime + 24 * 3600 * 1000 - 1;
                    Logger.info(
                            logTag,
                            "DeviceClickListener",
                            "DeviceClickListener Event ====Start time:"
                                    + dateFormat.format(starttime) + "====End time:"
                                    + dateFormat.format(endtime));
                    Logger.info(
                            logTag,
                            "DeviceClickListener",
                            "DeviceClickListener Event ====Start time:"
                                    + timeFormat.format(starttime) + "====End time:"
                                    + timeFormat.format(endtime));
                    showLoading(true);
                    // Back to 8 sections before the request. The handler's backward walk then
                    // stops once the cursor is 8 days old.
                    dayCount = 8;
                    requestEvents(selectedDeviceId, 13, starttime, endtime);
                    displayedCount = 0;
                }
            } catch (Exception exe) {
                Logger.error(logTag, "DeviceClickListener",
                        "DeviceClickListener Exception");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Only onViewClick acts. buttonR opens the search page, and every click dismisses the dialog.
     */
    private class DatePickerDialogListener implements CustomDialog.EditTextListener{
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

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onViewClick(View v) {
            if(v.getId() == R.id.buttonR){
                showSearchEventList();
            }
            datePickerDialog.dismiss();
        }
    }

    /**
     * Sets the return flag before pushing, so onResume rebinds the list instead of refetching.
     */
    protected void showClipPlayer(NvrPlaybackFragment page) {
        returningFromSubPage = true;
        pushFragment(page, "NvrShowClipPlayer");
    }

    /**
     * Passes the picker's year, month and day. The month is zero-based, as DatePicker returns it.
     */
    protected void showSearchEventList() {
        CallbackFragment page = new SearchEventListFragment();
        Bundle args = new Bundle();
        args.putInt("Year", datePicker.getYear());
        args.putInt("Month", datePicker.getMonth());
        args.putInt("Day", datePicker.getDayOfMonth());
        page.setArguments(args);
        returningFromSubPage = true;
        pushFragment(page, "SearchEventList");
    }

    public class DatePickerOpenListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            datePickerDialog.show();
        }
    }

    /**
     * Class of Event list adapter
     *
     **/
    public class EventListAdapter extends BaseAdapter implements
            MySectionList.SectionAdapter {
        private List<HashMap<String, Object>> items;
        private LayoutInflater inflater;
        private boolean tabletMode = false;

        /**
         * A null list leaves items null, and getCount then reports 0.
         */
        public EventListAdapter(List<HashMap<String, Object>> items,
                                boolean tablet) {
            if (items != null) {
                this.items = items;
            }
            this.tabletMode = tablet;
            inflater = LayoutInflater.from(getActivity().getApplicationContext());
        }

        /**
         * Three row kinds matching itemdatatype 0, 1 and 2. getItemViewType casts the value, so
         * every row must hold an Integer under that key.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            HashMap<String, Object> item = items.get(position);
            return (Integer) item.get("itemdatatype");
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Returns the position rather than the row map. Callers read eventItems directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One layout serves all row kinds, with child visibility switched per mode. Recycled views
         * reuse the holder stored in their tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                View tmpView;
                if (tabletMode) {
                    tmpView = inflater.inflate(R.layout.nvr_item_event_tablet, parent, false);
                } else {
                    tmpView = inflater.inflate(R.layout.nvr_item_event, parent, false);
                }

                holder = new ViewHolder();
                holder.thumbnail = (ImageView) tmpView.findViewById(R.id.imageView);
                holder.playIcon = (ImageView) tmpView.findViewById(R.id.imagePlay);
                holder.nameText = (TextView) tmpView.findViewById(R.id.textViewName);
                holder.dateText = (TextView) tmpView.findViewById(R.id.textViewDate);
                holder.sectionText = (TextView) tmpView.findViewById(R.id.textSection);
                holder.noRecordText = (TextView) tmpView.findViewById(R.id.textViewNoRecord);
                holder.sectionLine = tmpView.findViewById(R.id.section_line);

                tmpView.setTag(holder);
                convertView = tmpView;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> mapItem = items.get(position);
            int mode = (Integer) mapItem.get("itemdatatype");
            int bg = Color.WHITE;
            if (mode == 0) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.VISIBLE);
                holder.sectionText.setVisibility(View.INVISIBLE);
                holder.noRecordText.setVisibility(View.INVISIBLE);
                if (holder.sectionLine != null) {
                    holder.sectionLine.setVisibility(View.INVISIBLE);
                }
                // The thumbnail is read from the cache file on every bind. It falls back to the
                // default drawable when the file is missing or cannot be decoded.
                String name = cachePath + "/" + selectedDeviceId
                        + "_" + mapItem.get("itemdatatime")
                        + ".jpg";
                Bitmap map = loadBitmap(name);
                if (map != null) {
                    holder.thumbnail.setImageBitmap(map);
                } else {
                    holder.thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.nvr_default));
                }
                holder.nameText.setText(mapItem.get("itemdataname").toString());
                holder.dateText.setText(mapItem.get("itemdatadate").toString());
                // Phone layout stripes even positions light gray. Positions count section rows
                // too, so stripes shift after each header.
                if (tabletMode == false) {
                    if ((position % 2) == 0) {
                        bg = 0xFFF7F7F7;
                    }
                }
            } else if (mode == 1) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.GONE);
                holder.dateText.setVisibility(View.GONE);
                holder.sectionText.setVisibility(View.VISIBLE);
                holder.noRecordText.setVisibility(View.GONE);
                if (holder.sectionLine != null) {
                    holder.sectionLine.setVisibility(View.VISIBLE);
                }
                holder.sectionText.setText(mapItem.get("itemdatadate")
                        .toString());

                // Section rows use a resource color on tablets and a fixed gray on phones.
                if (tabletMode) {
                    bg = getResources().getColor(R.color.eventitem_section);
                } else {
                    bg = 0xFFD7D7D7;
                }
            } else if (mode == 2) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.INVISIBLE);
                holder.dateText.setVisibility(View.INVISIBLE);
                holder.sectionText.setVisibility(View.INVISIBLE);
                holder.noRecordText.setVisibility(View.VISIBLE);
                if (holder.sectionLine != null) {
                    holder.sectionLine.setVisibility(View.INVISIBLE);
                }
            }

            convertView.setBackgroundColor(bg);
            return convertView;
        }

        /**
         * Swaps the list reference and notifies. Callers also pass the same list back to force a
         * redraw after editing it.
         */
        public void updateItems(List<HashMap<String, Object>> item) {
            items = item;
            notifyDataSetChanged();
        }

        /**
         * Out-of-range positions report false instead of throwing.
         */
        @Override
        public boolean isSectionItem(int position) {
            if (position >= 0 && position < getCount()
                    && ((Integer) items.get(position).get("itemdatatype")) == 1)
                return true;
            else
                return false;
        }

        public final class ViewHolder {
            public ImageView thumbnail;
            public ImageView playIcon;
            public TextView nameText;
            public TextView dateText;
            public TextView sectionText;
            public TextView noRecordText;
            public View sectionLine;
        }
    }

    /**
     * Section taps expand or collapse a day and load it. Event taps open playback.
     */
    class ClickItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < 0 || position >= eventItems.size()) {
                return;
            }
            try {
                Integer viewType = (Integer) eventItems.get(position).get("itemdatatype");
                long dataTime = (Long) eventItems.get(position).get("itemdatatime");
                long starttime = 0, endtime = 0;
                // Tapping the expanded day sets selectedDate to 0. Tapping any other day makes it
                // the expanded one. Either way, that day is loaded next.
                if (viewType == 1) {
                    if (dataTime == selectedDate) {
                        selectedDate = 0;
                    } else {
                        selectedDate = dataTime;
                    }

                    starttime = dataTime;
                    endtime = starttime + 24 * 3600 * 1000 - 1;
                    // Moves the cursor to the tapped day, so the handler's follow-up range starts
                    // there.
                    calendar.setTimeInMillis(dataTime);

                    // A request goes to the service only when this day has not been asked for
                    // already; otherwise the list is rebuilt from the database.
                    if (!hasEventData(selectedDeviceId, dataTime)) {
                        showLoading(true);
                        requestEvents(selectedDeviceId, 13, starttime, endtime);
                    } else {
                        loadEventsFromDb(selectedDeviceId, false);
                    }
                } else if (viewType == 0) {
                    String cname = cachePath + "/" + selectedDeviceId+ "_" + eventItems.get(position).get("itemdatatime") + ".jpg";
                    loadBitmap(cname);
                    // open player
                    NvrPlaybackFragment page = new NvrPlaybackFragment();
                    Bundle args = new Bundle();
                    args.putString("mydlinkid", selectedDeviceId);
                    args.putString("starttime", eventItems.get(position).get("itemdatatime") + "");
                    page.setArguments(args);
                    setData(NvrTabPage.PAGE_INDEX_KEY, (Object) Integer.valueOf(3001));
                    showClipPlayer(page);
                }
            } catch (Exception exe) {
                Logger.error(logTag, "ClickItemListener", "onItemclick Exception");
            }
        }
    }

    /**
     * Returns null when the file is absent or decoding throws. The first pass decodes bounds only;
     * the second stream decodes the full bitmap.
     */
    protected Bitmap loadBitmap(String path) {
        String cname = path;
        Bitmap map = null;
        Bitmap tempMap = null;
        File file = new File(cname);
        if (file.exists() == true) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, options);
                fis.close();

                fis = new FileInputStream(file);
                map = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(logTag, "getBitmapFromFile", e.getMessage());
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != tempMap) {
                tempMap.recycle();
                System.gc();
            }
        }
        return map;
    }

    /**
     * Reaching the list bottom extends the list by one older day.
     */
    public class ScrollToBottomListener implements MySectionList.OnScrollToBottomListener {

        @Override
        public void onScrolledToBottom() {
            NvrEventListFragment.this.loadPreviousDay();
        }

    }
    /**
     * Rebuilds eventItems from scratch. It adds dayCount section rows from today backward and a
     * placeholder under the expanded day, then inserts the expanded day's stored events under
     * their section. reload advances displayedCount.
     */
    protected void loadEventsFromDb(String deviceId, boolean reload) {
        if ((eventDatabase == null) || (loading)) {
            return;
        }
        loading = true;
        try {
            long starttime = 0, endtime = 0;
            // With no expanded day, starttime and endtime stay 0.
            if (selectedDate > 0) {
                starttime = startOfDay(selectedDate);
                endtime = starttime + 24 * 3600 * 1000 - 1;
            }

            Logger.info(
                    logTag,
                    "readEventListFromDB",
                    "readEventListFromDB Event ====Start time:"
                            + dateFormat.format(starttime) + "====End time:"
                            + dateFormat.format(endtime));

            Logger.info(
                    logTag,
                    "readEventListFromDB",
                    "readEventListFromDB Event ====Start time:"
                            + timeFormat.format(starttime) + "====End time:"
                            + timeFormat.format(endtime));

            totalEventCount = eventDatabase.getLastTime(deviceId);
            if (eventRecords != null) {
                eventRecords.clear();
            }
            // Only the expanded day is queried, so only that section can receive event rows.
            if (selectedDate > 0) {
                eventRecords = eventDatabase.getEventList(deviceId, starttime,
                        endtime);
            }
            Logger.info(logTag, "readEventListFromDB", "GetEvent size "
                    + eventRecords.size());
            eventItems.clear();
            long time = 0;
            // i = 0 is today and i = 1 yesterday. With dayCount 8, the sections run from today to
            // seven days ago, each keyed by its midnight.
            for (int i = 0; i < dayCount; i++) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, -i);
                time = startOfDay(c.getTimeInMillis());
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("itemdatatype", 1);
                item.put("itemdatadate", dateFormat.format(time));
                item.put("itemdatatime", time);
                eventItems.add(item);
                // A type-2 row right after the expanded section. The first event placed in that
                // section replaces it.
                if (selectedDate > 0) {
                    String date = dateFormat.format(selectedDate);
                    String curDate = dateFormat.format(time);
                    if (date.compareTo(curDate) == 0) {
                        item = new HashMap<String, Object>();
                        item.put("itemdatatype", 2);
                        eventItems.add(item);
                    }
                }
            }

            // Example: displayedCount 0 with 25 records gives 10; with 5 records it gives 5.
            int count = displayedCount;
            int index = 0;
            if (reload) {
                if (eventRecords.size() > (count + 10)) {
                    count = count + 10;
                } else {
                    count = eventRecords.size();
                }
            }
            for (int j = 0; j < eventRecords.size(); j++) {
                NvrEventInfo event = eventRecords.get(j).getDeviceInfo();
                HashMap<String, Object> item = new HashMap<String, Object>();
                // An unnamed event is labelled by alarm type: 256 or 257 use the motion text, 512
                // or 513 the sound text, and anything else shows the raw number.
                if (!event.getName().isEmpty()) {
                    item.put("itemdataname", event.getName());
                } else {
                    if ((event.getAlarmType() == 256) ||
                            (event.getAlarmType() == 257)) {
                        item.put("itemdataname", getString(R.string.motion_detected));
                    } else if ((event.getAlarmType() == 512) ||
                            (event.getAlarmType() == 513)) {
                        item.put("itemdataname", getString(R.string.sound_detection));
                    } else {
                        item.put("itemdataname", "" + event.getAlarmType());
                    }
                }
                item.put("itemdatadate",
                        timeFormat.format(event.getTime()));
                item.put("itemdatatype", 0);
                item.put("itemdatatime", event.getTime());
                String date = dateFormat.format(event.getTime())
                        .toString();
                // Finds the section whose date text matches the event's date. Events with no
                // matching section are not added.
                int found = -1;
                for (int i = 0; i < eventItems.size(); i++) {
                    HashMap<String, Object> section = eventItems
                            .get(i);
                    if (((Integer) section.get("itemdatatype")) == 1) {
                        String dString = section.get("itemdatadate")
                                .toString();
                        if (dString.equals(date)) {
                            found = i;
                            break;
                        }
                    }
                }
                // The first event removes the placeholder at found+1, resets index and lands at
                // found+1; later ones go to found+2, found+3 in record order. Example: section at
                // 3, then events at 4, 5 and 6.
                if(found >= 0){
                    if (((Integer)eventItems.get(found+1).get("itemdatatype")) == 2) {
                        eventItems.remove(found+1);
                        index = 0;
                    }
                    index++;
                    eventItems.add(found + index, item);
                }
            }

            displayedCount = count;

            // Cursor moves to the oldest section's midnight, now minus (dayCount - 1) days.
            // Example: dayCount 8 gives midnight seven days ago.
            calendar.setTimeInMillis(dayStartMillis(System.currentTimeMillis(), 0
                    - dayCount + 1));

            adapter.updateItems(eventItems);

            showLoading(false);
        } catch (Exception exe) {
            Logger.info(logTag, "readEventListFromDB",
                    "readEventListFromDB Execption");
        }
        // Cleared outside the try, so an exception cannot leave later rebuilds blocked.
        loading = false;
    }

    /**
     * Returns false for a null or empty id or when sending throws, and true otherwise, even for
     * ids other than 13 and 16, which send nothing.
     */
    protected boolean requestEvents(String deviceId, int msg_id, long start,
                                    long end) {
        if ((deviceId == null) || (deviceId.isEmpty())) {
            return false;
        }
        try {
            if (msg_id == 13) {
                Message msg = Message.obtain(null, 13);
                Bundle bundle = new Bundle();
                bundle.putString("MydlinkID", deviceId);
                bundle.putLong("StartTime", start);
                bundle.putLong("EndTime", end);
                bundle.putBoolean("QueryTimeLine", false);
                // The end time is recorded before the send, so the day counts as requested even if
                // the send fails.
                queryState.queryTimes.add(end);
                msg.setData(bundle);
                serviceMessenger.send(msg);
            } else if (msg_id == 16) {
                Message msg = Message.obtain(null, 16);
                Bundle bundle = new Bundle();
                bundle.putString("MydlinkID", deviceId);
                msg.setData(bundle);
                serviceMessenger.send(msg);
            }
            return true;
        } catch (RemoteException e) {
            Logger.info(logTag, "getEventFromService",
                    "getEventFromService Execption");
        }
        return false;
    }

    /**
     * Runs service replies on the thread whose Looper it was created on. Each case acts only while
     * the fragment is still reachable.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<NvrEventListFragment> activityRef;

        public IncomingHandler(NvrEventListFragment activity) {
            activityRef = new WeakReference<NvrEventListFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NvrEventListFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Both codes take the same path, only for the current device. The stored events
                // from the cursor's day through the end of today are read first.
                case 0x1F:
                case 0x26:
                    Logger.info(activity.logTag, "IncomingHandler",
                            "IncomingHandler MSG_GET_ONLY_EVENT_DONE");
                    if (msg.getData() != null) {
                        String mydlinkId = msg.getData().getString("MydlinkID");
                        if ((mydlinkId != null) && (mydlinkId.compareTo(activity.selectedDeviceId) == 0)) {
                            long starttime = activity.startOfDay(activity.calendar.getTimeInMillis());
                            long endtime = activity.dayStartMillis(System.currentTimeMillis(), 1) - 1;
                            List<com.drarano.mydlink.cnvr.events.EventItem> queryRelust = new ArrayList<com.drarano.mydlink.cnvr.events.EventItem>();
                            queryRelust = activity.eventDatabase.getEventList(activity.selectedDeviceId, starttime, endtime);
                            // Thirty or more stored events end the walk with a rebuild. Otherwise
                            // the cursor steps back a day and that day is requested while daysAgo
                            // stays under dayCount; at the limit, dayCount takes that value and
                            // the list is rebuilt.
                            if ((queryRelust != null) && !queryRelust.isEmpty() && (queryRelust.size() >= 30)) {
                                activity.reloadEvents();
                            } else {
                                // Example: dayCount 8 with the cursor at today's midnight gives 1,
                                // so the cursor moves to yesterday's midnight and yesterday is
                                // requested. The next reply gives 2, and so on.
                                int i = activity.daysAgo(activity.calendar.getTimeInMillis());
                                if (i < activity.dayCount) {
                                    activity.calendar.setTimeInMillis(activity.startOfDay(activity.calendar.getTimeInMillis() - 1));
                                    long time2 = activity.startOfDay(activity.calendar.getTimeInMillis());
                                    long endTime = time2 + 24 * 3600 * 1000 - 1;
                                    Logger.debug(activity.logTag, "IncomingHandler1", "MSG_GET_EVENT_DONE Event ====Start time:"
                                            + activity.dateFormat.format(time2) + "====End time:"
                                            + activity.dateFormat.format(endTime));

                                    Logger.debug(activity.logTag, "IncomingHandler1",
                                            "MSG_GET_EVENT_DONE Event ====Start time:"
                                                    + activity.timeFormat.format(time2) + "====End time:"
                                                    + activity.timeFormat.format(endTime));
                                    activity.requestEvents(activity.selectedDeviceId, 13, time2, endTime);
                                } else {
                                    activity.dayCount = i;
                                    activity.reloadEvents();
                                }
                            }
                        }
                    }
                    break;
                // Hides loading, and resets the refresh icon only when the failure is for the
                // current device.
                case 0x20:
                    Logger.info(activity.logTag, "IncomingHandler",
                            "IncomingHandler MSG_GET_EVENT_FAIL");
                    activity.showLoading(false);
                    if (msg.getData() != null) {
                        String mydlinkId = msg.getData().getString("MydlinkID");
                        if ((mydlinkId != null) && (mydlinkId.compareTo(activity.selectedDeviceId) == 0)) {
                            activity.setRefreshState(0);
                        }
                    }
                    break;
                // Resets the icon for the current device, then sizes dayCount from the cursor and
                // rebuilds from the database whenever the reply has data, whichever device it
                // names.
                case 0x21:
                    Logger.info(activity.logTag, "IncomingHandler",
                            "IncomingHandler MSG_FAIL");
                    if (msg.getData() != null) {
                        String mydlinkId = msg.getData().getString("MydlinkID");
                        if ((mydlinkId != null) && (mydlinkId.compareTo(activity.selectedDeviceId) == 0)) {
                            activity.setRefreshState(0);
                        }
                        activity.dayCount = activity.daysAgo(activity.calendar.getTimeInMillis());
                        activity.loadEventsFromDb(activity.selectedDeviceId, true);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Whole days elapsed plus one. Example: today's midnight gives 1, and 30 hours ago gives 30/24
     * = 1, then 2.
     */
    private int daysAgo(long timestamp) {
        return (int) ((System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000)) + 1;
    }

    /**
     * Requests the cursor's current day, then moves the cursor one day earlier and adds a section.
     * The request range is taken before the move.
     */
    protected void loadPreviousDay() {
        long time = calendar.getTimeInMillis();
        time = startOfDay(time);
        long starttime = time, endtime = time + 24 * 3600 * 1000 - 1;

        Logger.debug(logTag, "ScrollToBottomListener",
                "onScrollToBottom Event ====Start time:"
                        + dateFormat.format(starttime) + "====End time:"
                        + dateFormat.format(endtime));

        Logger.debug(logTag, "ScrollToBottomListener",
                "onScrollToBottom Event ====Start time:"
                        + timeFormat.format(starttime) + "====End time:"
                        + timeFormat.format(endtime));

        time -= 1;
        time = startOfDay(time);
        calendar.setTimeInMillis(time);
        dayCount++;

        showLoading(true);
        requestEvents(selectedDeviceId, 13, starttime, endtime);
    }

    /**
     * reload=true, so displayedCount advances by up to 10.
     */
    protected void reloadEvents() {
        loadEventsFromDb(selectedDeviceId, true);
    }

    @Override
    public void onRightBarClick() {
        refreshEvents();
    }

    /**
     * Requests today, then leaves the cursor at yesterday's midnight, where the handler's backward
     * walk continues.
     */
    public void refreshEvents() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        long time = startOfDay(calendar.getTimeInMillis());
        long starttime = time, endtime = time + 24 * 3600 * 1000 - 1;

        Logger.info(logTag, "onActionBarRightButtonClick",
                "onActionBarRightButtonClick Event ====Start time:"
                        + dateFormat.format(starttime) + "====End time:"
                        + dateFormat.format(endtime));

        Logger.info(logTag, "onActionBarRightButtonClick",
                "onActionBarRightButtonClick Event ====Start time:"
                        + timeFormat.format(starttime) + "====End time:"
                        + timeFormat.format(endtime));

        time -= 1;
        time = startOfDay(time);
        calendar.setTimeInMillis(time);
        showLoading(true);
        requestEvents(selectedDeviceId, 13, starttime, endtime);
    }

    /**
     * Values other than 0 to 2 leave the previous icon but still reapply the bar. actionBarItem
     * must already exist from createBarConfig.
     */
    protected void setRefreshState(int state) {
        refreshState = state;
        if (refreshState == 0) {
            actionBarItem.rightImageRes = R.drawable.refresh_button_selector;
        } else if (refreshState == 1) {
            actionBarItem.rightImageRes = R.drawable.button_refreshing;
        } else if (refreshState == 2) {
            actionBarItem.rightImageRes = R.drawable.button_refresh_new;
        }
        applyBarConfig(actionBarItem);
    }

    /**
     * Reuses one BarConfig, so setRefreshState edits the object the bar was built from.
     */
    @Override
    protected BarConfig createBarConfig() {
        if (actionBarItem == null) {
            actionBarItem = new BarConfig();
        }
        actionBarItem.title = getActivity().getResources().getString(R.string.CNVR_TABBAR_TITLE_CNVR);
        actionBarItem.leftImageRes = 0;
        actionBarItem.rightImageRes = R.drawable.refresh_button_selector;
        return actionBarItem;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }

    /**
     * Registers replyMessenger with message 11. When returning from a sub page, it re-attaches
     * listeners and redraws the kept rows instead of fetching.
     */
    @Override
    public void onResume() {
        resumed = true;
        if ((serviceMessenger != null) && (replyMessenger != null)) {
            try {
                Message msg = Message.obtain(null, 11);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Logger.info(logTag, "onResume", "NvrTabEventList onResume Exception");
            }
        }
        try {
            session = this.getCloudDevice();
        } catch (Exception exe) {
            Logger.info(logTag, "onResume", "NvrTabEventList onResume Exception");
        }
        if (returningFromSubPage) {
            setRefreshState(0);
            showLoading(false);
            eventList.setOnScrollToBottomListener(new ScrollToBottomListener());
            eventList.setOnItemClickListener(new ClickItemListener());
            if((adapter != null) && (eventItems!= null)) {
                adapter.updateItems(eventItems);
            }else{
                adapter = new EventListAdapter(eventItems, nvrData.isTablet);
            }
        }
        super.onResume();
    }

    /**
     * Saves the rows under EventTmpData and sets the return flag before unregistering, so the next
     * resume keeps the list.
     */
    @Override
    public void onPause() {
        setData("EventTmpData", (Object) eventItems);
        resumed = false;
        returningFromSubPage = true;
        removeMessageListener();
        super.onPause();
    }

    /**
     * Unregisters again and closes the database opened in setupView.
     */
    @Override
    public void onDestroy() {
        removeMessageListener();
        if (eventDatabase != null) {
            eventDatabase.close();
        }
        super.onDestroy();
    }

    /**
     * Message 12 carries the same replyTo used for registration in onResume.
     */
    protected void removeMessageListener() {
        if ((serviceMessenger != null) && (replyMessenger != null)) {
            try {
                Message msg = Message.obtain(null, 12);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Logger.info(logTag, "removeListener",
                        "NvrTabEventList removeListener Exception");
            }
        }
    }

    private long startOfDay(long timeInMillis) {
        return dayStartMillis(timeInMillis, 0);
    }

    /**
     * Midnight, in the default time zone, of the day offsetDay days from sourceTime; a
     * non-positive sourceTime means now. Calendar is lenient, so Jan 31 with offset 1 gives Feb 1.
     */
    private long dayStartMillis(long sourceTime, int offsetDay) {
        Calendar sourceCal = Calendar.getInstance();
        if (sourceTime > 0) {
            sourceCal.setTimeInMillis(sourceTime);
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(sourceCal.get(Calendar.YEAR), sourceCal.get(Calendar.MONTH),
                sourceCal.get(Calendar.DAY_OF_MONTH) + offsetDay, 0, 0, 0);
        return cal.getTimeInMillis();
    }

    public void clearEventCache() {
        popFragment();
    }

    /**
     * For each device, removes events and timelines older than 365 days, and also those in the
     * span from 365 days ago to now. It then stores page index 2001. Any exception skips the rest,
     * but the title is still set.
     */
    @Override
    public void popFragment() {
        try {
            List<CameraEntry> devices = getNvrDevices();
            for (CameraEntry entry : devices) {
                    long endtime = System.currentTimeMillis();
                    long starttime = endtime - 3600 * 1000L * 24 * 365;

                    eventDatabase.removeOldEventList(entry.device.getMydlinkId().toString(), 365);
                    eventDatabase.removeOldTimelineList(entry.device.getMydlinkId().toString(), 365, false);
                    eventDatabase.removeTimelineList(entry.device.getMydlinkId().toString(), starttime, endtime, false);
                    eventDatabase.removeEventList(entry.device.getMydlinkId().toString(), starttime, endtime, false);
            }
            setData(NvrTabPage.PAGE_INDEX_KEY, (Object) Integer.valueOf(2001));
        } catch (Exception exe) {
        }
        setActivityTitle("FragmentGateway");
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected void onOkClick() {

    }

    /**
     * Replaced on each device selection; its times list only grows through requestEvents.
     */
    private class EventQueryState {
        public String deviceId = "";
        public List<Long> queryTimes = new ArrayList<Long>();
    }

    @Override
    protected void onLeftBarClick() {

    }

    @Override
    protected void onLeftClick() {

    }

    @Override
    protected void onRightClick() {

    }

}
