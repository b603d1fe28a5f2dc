/*
 * Shows the video recordings stored on a camera's SD card for one chosen date and hour, in a grid,
 * with popups to pick the date, the hour and the recording type. onCreate wires the three filter
 * bars, the grid and its adapter, then loads the current hour. Each hour choice clears the adapter
 * and starts a background thread that, under a lock, checks the SD card, pages through the
 * device's file list, learns a download path prefix once, and posts the files for that hour to the
 * adapter on the UI thread. Choosing a type only changes the adapter's filter and does not fetch
 * again. Tapping a thumbnail builds one URL per shown item and hands them all to the player
 * activity.
 */
package com.drarano.mydlinkbaby.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.DCS8xxL_DataParser;
import com.drarano.mydlinkbaby.model.Device;
import com.jalsalor.ui.UIManager;
import com.jalsalor.ui.UIPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UIPlaybackActivity extends Activity
{

    private GridView _recordList = null;
    private PlaybackImageTextGridAdapter _adapter = null;
    /**
     * Selected day as yyyyMMdd. It is joined with the two-digit hour as "<date>/HH" to form the
     * time key for a fetch.
     */
    private String _currDate;
    /**
     * Selected hour, 0 to 23. It also decides which fetched files onRefreshFileList keeps, by
     * comparing it with the hour segment of each file path.
     */
    private int _popupTimeDurationSelected = 0;
    /**
     * Set to 0, 1 or 2 by the three items of the type popup.
     */
    private int _popupTypeSelected = 0x1111;
    private TextView _tvDateValue;
    private TextView _tvTimeDurationValue;
    private TextView _tvMotionTypeValue;
    private DatePicker _datePicker;
    private List<HashMap<String, String>> _popupTimeDurationItems;
    private UIPickerView _popupTimeDurationPV;
    private RelativeLayout _popupWindowDateBg;
    private LinearLayout _popupWindowDateView;
    private ImageView _popupWindowDateArrow;
    private RelativeLayout _popupWindowTimeDurationBg;
    private LinearLayout _popupWindowTimeDurationView;
    private LinearLayout _popupWindowMotionTypeView;
    private RelativeLayout _popupWindowMotionTypeBg;
    private ImageView _popupWindowTimeDurationArrow;
    private ImageView _popupWindowMotionTypeArrow;
    private Button _popupTimeDurationCancel;
    private Button _popupTimeDurationOK;
    private TextView _tvTypeAll;
    private TextView _tvTypeMotion;
    private TextView _tvTypeSound;
    /**
     * Locale.US keeps the digits of the yyyyMMdd key ASCII whatever the device locale is.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private RelativeLayout _waitingView;
    private LinearLayout _date;
    private LinearLayout _timeDuration;
    private LinearLayout _motionType;
    /**
     * Replaced with a new list at the start of each fetch, not cleared. A list already handed to
     * the UI thread by onRefreshFileList is therefore not changed under it.
     */
    private volatile ArrayList<UniDataParser.VideoFileListData> _fileList = new ArrayList<UniDataParser.VideoFileListData>();
    /**
     * Shared by all fetch threads, so a later fetch waits until the earlier one has finished
     * before it replaces _fileList.
     */
    private final Object _fetchLock = new Object();
    private MainApplication _globalVariable;
    private Core _system;
    private Device _device;
    private UniDataParser _parser;
    /**
     * Path prefix learned once from the redirect of the first file's thumbnail. While it is
     * non-null, URLs are built as host:port + prefix + path/name instead of the
     * sdcard_download.cgi query.
     */
    private String _redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application object must be a MainApplication, and its temp profile must hold the
        // Device to browse.
        _globalVariable = ((MainApplication) getApplicationContext());
        _system = Core.getCoreInstance();
        // Phones are locked to portrait. Tablets may rotate, and onConfigurationChanged changes
        // the grid columns for them.
        if (!_system.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.playback_main_view);

        _device = (Device) _globalVariable.getTempProfile().getItem();
        _waitingView = (RelativeLayout) findViewById(R.id.waiting_view);
        _date = (LinearLayout) findViewById(R.id.layout_calender);
        _date.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Places the date popup just under the tapped bar, using the bar's top relative to
                // the screen plus its height.
                _popupWindowDateView.setY(UIManager.getRelativeTop(v) + v.getHeight());
                _popupWindowDateBg.setVisibility(View.VISIBLE);
            }
        });
        _tvDateValue = (TextView) findViewById(R.id.tv_date_value);
        _tvTimeDurationValue = (TextView) findViewById(R.id.tv_duration_value);
        _timeDuration = (LinearLayout) findViewById(R.id.layout_time_duration);
        _timeDuration.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Puts the arrow at the bar's horizontal centre. For example, a bar at x 200 that
                // is 300 wide gives an arrow at 350.
                _popupWindowTimeDurationArrow.setX(v.getX() + (v.getWidth() >> 1));
                _popupWindowTimeDurationView.setX(v.getX());
                _popupWindowTimeDurationView.setY(UIManager.getRelativeTop(v) + v.getHeight());
                _popupWindowTimeDurationBg.setVisibility(View.VISIBLE);
                // Scrolls the hour picker to the hour now selected, so a cancelled edit still
                // shows the last choice.
                _popupTimeDurationPV.scrollTo(_popupTimeDurationSelected);
            }
        });
        _tvMotionTypeValue = (TextView) findViewById(R.id.tv_type_value);
        _motionType = (LinearLayout) findViewById(R.id.layout_motion_type);
        _motionType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This arrow is centred on the popup's own width, not on the tapped bar.
                _popupWindowMotionTypeArrow.setX(_popupWindowMotionTypeView.getWidth() >> 1);
                _popupWindowMotionTypeView.setX(v.getX());
                _popupWindowMotionTypeView.setY(UIManager.getRelativeTop(v) + v.getHeight());
                _popupWindowMotionTypeBg.setVisibility(View.VISIBLE);
            }
        });

        // Built from the model name. For a model that is not a baby cam, the parser returns null
        // lists and 0 pages.
        _parser = new UniDataParser(_device.getDeviceModel());
        _recordList = (GridView) findViewById(R.id.lv_playback_snapshot);
        // Tablets get 2 columns in portrait and 3 in landscape. Phones always get 1.
        if (_system.isTablet())
        {
            if (UIManager.isPortraitMode(this))
                _recordList.setNumColumns(2);
            else
                _recordList.setNumColumns(3);
        }
        else
            _recordList.setNumColumns(1);
        _recordList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // One entry per item in the adapter. Each item id is used as an index into
                // _fileList to find its file.
                String[] uri = new String[_adapter.getCount()];
                String[] text = new String[_adapter.getCount()];
                for (int i = 0; i < _adapter.getCount(); i++)
                {
                    UniDataParser.VideoFileListData fileData = _fileList.get((int) _adapter.getItemId(i));
                    // Uses the same two URL forms as onRefreshFileList, depending on whether a
                    // redirect prefix was learned.
                    if (_redirectUrl != null)
                        uri[i] =
                            String.format(Locale.US, "http://%s:%s@%s:%d%s%s/%s",
                                "admin",
                                _device.getDevicePassword(), _device.getIp(), _device.getPort(),
                                _redirectUrl, fileData.filePath, fileData.fileName);
                    else
                        uri[i] =
                            String.format(Locale.US,
                                "http://%s:%s@%s:%d/config/sdcard_download.cgi?type=%s&path=%s&file=%s",
                                "admin",
                                _device.getDevicePassword(), _device.getIp(), _device.getPort(),
                                "video", fileData.filePath, fileData.fileName);
                    text[i] = fileData.fileName;
                }
                Bundle bundle = new Bundle();
                bundle.putStringArray("VIDEO_URI", uri);
                bundle.putStringArray("VIDEO_TIME_INFO", text);
                // The tapped grid index, which matches the index in both arrays.
                bundle.putInt("CURRENT_POSITION", position);
                BabyCamUtil.startNewMainActivity(UIPlaybackActivity.this,
                    UIPlaybackViewActivity.class, bundle);
                // Finishes so the player replaces this screen. The player is started from the same
                // bundle of URLs and names.
                finish();
            }
        });
        // The adapter is given the Base64 "admin:password" pair, in the HTTP Basic credential
        // form, and the device's base URL, for loading thumbnails.
        _adapter =
            new PlaybackImageTextGridAdapter(this, 
                Base64.encodeToString(("admin" + ":" +_device.getDevicePassword()).getBytes(), Base64.NO_WRAP),
                "http://" + _device.getIp() + ":" + _device.getPort());
        _recordList.setAdapter(_adapter);

        // The popup views are looked up here, and the adapter and value labels exist by now, so
        // the first fetch below can use them.
        initDateView();
        initTimeDurationView();
        initMotionTypeView();

        checkAvailableByNow();
    }

    /**
     * Date selection view initialization
     */
    private void initDateView()
    {
        _popupWindowDateBg = (RelativeLayout) findViewById(R.id.popup_window_date_bg);
        _popupWindowDateView = (LinearLayout) findViewById(R.id.popup_window_date_view);
        _popupWindowDateArrow = (ImageView) findViewById(R.id.popup_window_date_arrow);
        _datePicker = (DatePicker) findViewById(R.id.dp_date);
        _datePicker.setCalendarViewShown(false);
    }

    /**
     * Time duration selection view initialization
     */
    private void initTimeDurationView()
    {
        _popupWindowTimeDurationBg =
            (RelativeLayout) findViewById(R.id.popup_window_time_duration_bg);
        _popupWindowTimeDurationView =
            (LinearLayout) findViewById(R.id.popup_window_time_duration_view);
        _popupWindowTimeDurationArrow =
            (ImageView) findViewById(R.id.popup_window_time_duration_arrow);
        _popupTimeDurationPV = (UIPickerView) findViewById(R.id.pv_duration_view);
        String key, value;
        _popupTimeDurationItems = new ArrayList<HashMap<String, String>>();
        // 24 entries. The key is the two-digit hour and the value is the range shown. The modulo
        // makes hour 23 read "23:00 ~ 00:00".
        for (int i = 0; i < 24; i++)
        {
            HashMap<String, String> item = new HashMap<String, String>();
            key = String.format(Locale.US, "%02d", i);
            value =
                String.format(Locale.US, "%02d:00 ~ %02d:00", i,
                    (i + 1) % 24);
            item.put("key", key);
            item.put("value", value);
            _popupTimeDurationItems.add(item);
        }
        _popupTimeDurationPV.setData(_popupTimeDurationItems);
        _popupTimeDurationCancel = (Button) findViewById(R.id.btn_cancel);
        _popupTimeDurationCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _popupWindowTimeDurationBg.setVisibility(View.INVISIBLE);
            }
        });
        _popupTimeDurationOK = (Button) findViewById(R.id.btn_ok);
        _popupTimeDurationOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Converts the picker's selection, the item's two-digit key, into the hour as an
                // int. For example, "07" gives 7.
                _popupTimeDurationSelected =
                    (Integer.valueOf(_popupTimeDurationPV.getSelected())).intValue();
                String str =
                    String.format(Locale.US, "%02d:00 ~ %02d:00", _popupTimeDurationSelected,
                        (_popupTimeDurationSelected + 1) % 24);
                _tvTimeDurationValue.setText(str);
                // For example, hour 7 gives "<date>/07", where <date> is the current yyyyMMdd key.
                String checkTime =
                    String.format(Locale.US, "%s/%02d", _currDate, _popupTimeDurationSelected);
                fnFetchRecordingByTime(checkTime);
                _popupWindowTimeDurationBg.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Motion type selection view initialization
     */
    private void initMotionTypeView()
    {
        _popupWindowMotionTypeBg = (RelativeLayout) findViewById(R.id.popup_window_motion_type_bg);
        _popupWindowMotionTypeView =
            (LinearLayout) findViewById(R.id.popup_window_motion_type_view);
        _popupWindowMotionTypeArrow =
            (ImageView) findViewById(R.id.popup_window_motion_type_arrow);
        _tvTypeAll = (TextView) findViewById(R.id.tv_type_all);
        _tvTypeMotion = (TextView) findViewById(R.id.tv_type_motion);
        _tvTypeSound = (TextView) findViewById(R.id.tv_type_sound);
        _tvTypeAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPopTypeClick(_tvTypeAll);
                _tvMotionTypeValue.setText(_tvTypeAll.getText().toString());
                _popupWindowMotionTypeBg.setVisibility(View.INVISIBLE);
                _popupTypeSelected = 0;
                // Only the adapter's filter changes, followed by a redraw. The file list is not
                // fetched again.
                _adapter.setFilterType(0);
                _adapter.notifyDataSetChanged();
            }
        });
        _tvTypeMotion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPopTypeClick(_tvTypeMotion);
                _tvMotionTypeValue.setText(_tvTypeMotion.getText().toString());
                _popupWindowMotionTypeBg.setVisibility(View.INVISIBLE);
                _popupTypeSelected = 1;
                _adapter.setFilterType(DCS8xxL_DataParser.TYPE_MOTION);
                _adapter.notifyDataSetChanged();
            }
        });
        _tvTypeSound.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPopTypeClick(_tvTypeSound);
                _tvMotionTypeValue.setText(_tvTypeSound.getText().toString());
                _popupWindowMotionTypeBg.setVisibility(View.INVISIBLE);
                _popupTypeSelected = 2;
                _adapter.setFilterType(DCS8xxL_DataParser.TYPE_SOUND);
                _adapter.notifyDataSetChanged();

            }
        });
        // "All" starts highlighted, which matches the adapter's default unfiltered state.
        onPopTypeClick(_tvTypeAll);
    }

    /**
     * Set all menu item to the default color, and high light for the one
     * selected
     * 
     * @param v
     */
    private void onPopTypeClick(View v)
    {
        _tvTypeAll.setBackgroundColor(Color.TRANSPARENT);
        _tvTypeAll.setTextColor(0xFF393939);
        _tvTypeMotion.setBackgroundColor(Color.TRANSPARENT);
        _tvTypeMotion.setTextColor(0xFF393939);
        _tvTypeSound.setBackgroundColor(Color.TRANSPARENT);
        _tvTypeSound.setTextColor(0xFF393939);
        // v must be one of the three TextViews, because it is cast to TextView to set the text
        // colour.
        v.setBackgroundColor(0xFF73B2D0);
        ((TextView) v).setTextColor(Color.WHITE);
    }

    /**
     * Load the recordings of the current date and hour
     */
    private void checkAvailableByNow()
    {
        // Uses the device's local clock and time zone, so the first view shows the hour in
        // progress.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        _currDate = dateFormat.format(calendar.getTime());

        // HOUR_OF_DAY runs from 0 to 23, the same range as the picker keys.
        _popupTimeDurationSelected = calendar.get(Calendar.HOUR_OF_DAY);
        String str =
            String.format(Locale.US, "%02d:00 ~ %02d:00", _popupTimeDurationSelected,
                (_popupTimeDurationSelected + 1) % 24);
        _tvTimeDurationValue.setText(str);
        String checkTime =
            String.format(Locale.US, "%s/%02d", _currDate, _popupTimeDurationSelected);
        fnFetchRecordingByTime(checkTime);
    }

    /**
     * Get the recording list by specific time
     */
    private void fnFetchRecordingByTime(final String checkTime)
    {
        // Clears the grid on the calling UI thread before the thread starts, so items from the
        // previous hour disappear at once.
        _adapter.reset();
        _adapter.notifyDataSetChanged();
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Overlapping fetches, such as a quick second hour choice, run one after the
                // other, not interleaved.
                synchronized (_fetchLock)
                {
                    UIManager.showWaitingCursor(UIPlaybackActivity.this, _waitingView, null, null);
                    _fileList = new ArrayList<UniDataParser.VideoFileListData>();
                    // Blocks on the network. If the card is not available, a dialog is posted and
                    // no list is fetched.
                    boolean isOK = checkSdCard();
                    if (isOK)
                    {
                        getRecordFileList(checkTime);
                        // Runs only after the whole paged list and the redirect prefix are ready,
                        // so every URL is built the same way.
                        onRefreshFileList();
                    }
                    UIManager.hideWaitingCursor(UIPlaybackActivity.this, _waitingView);
                }
            }
        });
        thread.start();
    }

    /**
     * Notify user that there is no recording data for specific time
     */
    private void showNoDataMsg()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder msg =
                    UIManager.fnBuildAlertDlg(UIPlaybackActivity.this,
                        UIPlaybackActivity.this.getResources().getString(R.string.warning),
                        UIPlaybackActivity.this.getResources()
                            .getString(R.string.no_recording_data),
                        android.R.drawable.ic_dialog_info);
                // The OK button only closes the dialog. The user stays here to pick another date
                // or hour.
                msg.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                msg.show();
            }
        });
    }

    /**
     * Ensure SD card is available, if not, notify user and return to live view
     */
    private boolean checkSdCard()
    {
        // Network call, made on the fetch thread and never on the UI thread.
        boolean isOK = BabyCamUtil.doCheckSDCardStatus(_device.getIp(), _device.getPort(), "admin", _device.getDevicePassword());
        if (!isOK)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder msg =
                        UIManager.fnBuildAlertDlg(UIPlaybackActivity.this,
                            UIPlaybackActivity.this.getResources().getString(R.string.warning),
                            UIPlaybackActivity.this.getResources().getString(R.string.no_sd_card),
                            android.R.drawable.ic_dialog_info);
                    msg.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Passes null because no view triggered it. This returns the user to
                            // the live view.
                            onClickBack(null);
                        }
                    });
                    msg.show();
                }
            });
        }
        return isOK;
    }

    private void getRecordFileList(String date_time)
    {
        // Pages hold 100 entries each. total_pages is read again after every page. For example, if
        // the parser reports 3, pages 1, 2 and 3 are fetched. A report of 0 still leaves the one
        // page already fetched.
        int total_pages = 1;
        int page = 1;
        do
        {
            String item =
                _device.getFileListOfRecordings("video", date_time,
                    page, 100);
            ArrayList<UniDataParser.VideoFileListData> files =
                _parser.getVideoFileList(item);
            total_pages = _parser.getTotalPages();
            // A page that fails to parse is skipped, and the loop still goes on to the next one.
            if (files != null)
                _fileList.addAll(files);
            page++;
        } while (page <= total_pages);
        // The prefix is resolved only once per activity and only when a file exists, using the
        // first file's .jpg thumbnail URL.
        if (_fileList.size() > 0 && _redirectUrl == null)
        {
            String uri =
                String
                    .format(Locale.US,
                        "http://%s:%s@%s:%d/config/sdcard_download.cgi?type=%s&path=%s&file=%s.jpg",
                        "admin", _device.getDevicePassword(), _device.getIp(), 
                        _device.getPort(),
                        "video", _fileList.get(0).filePath,
                        _fileList.get(0).fileName);
            _redirectUrl = BabyCamUtil.getRedirectUrl(uri, "admin", _device.getDevicePassword());
            // The redirect is expected to end in "path/name.jpg". Removing that part leaves the
            // prefix that any file path can be added to.
            String token = _fileList.get(0).filePath + "/" + _fileList.get(0).fileName + ".jpg";
            if (_redirectUrl != null)
                _redirectUrl = _redirectUrl.replace(token, "");
        }
    }

    private void onRefreshFileList()
    {
        // Takes the current list reference before posting, so the Runnable works on the list from
        // this fetch.
        final ArrayList<UniDataParser.VideoFileListData> fileList = _fileList;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (UniDataParser.VideoFileListData fileData : fileList)
                {
                    // The third "/"-separated segment of the path is read as the hour. For
                    // example, "/d/07" splits into "", "d" and "07", which gives hour 7. The path
                    // needs at least three segments and a numeric third.
                    String[] token = fileData.filePath.split("/");
                    int hour = Integer.valueOf(token[2]);
                    // Keeps only the files for the hour selected when this Runnable runs.
                    if (hour == _popupTimeDurationSelected)
                    {
                        String uri = "";
                        if (_redirectUrl != null)
                            uri =
                                String.format(Locale.US, "http://%s:%s@%s:%d%s%s/%s",
                                    "admin", _device.getDevicePassword(), _device.getIp(), _device.getPort(),
                                    _redirectUrl, fileData.filePath, fileData.fileName);
                        else
                            uri =
                                String.format(Locale.US,
                                    "http://%s:%s@%s:%d/config/sdcard_download.cgi?type=%s&path=%s&file=%s",
                                    "admin", _device.getDevicePassword(), _device.getIp(), 
                                    _device.getPort(),
                                    "video", fileData.filePath, fileData.fileName);
                        _adapter.addItem(uri, fileData.time, fileData.fileSize, fileData.type);

                    }
                }
                // Warns when nothing is in the adapter after this pass.
                if (_adapter.getCount() <= 0)
                    showNoDataMsg();
                _adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Public with a View parameter so a layout can bind it. v may be null, as it is when
     * checkSdCard calls it.
     */
    public void onClickBack(View v)
    {
        BabyCamUtil.startNewMainActivity(this, UICameraViewActivity.class, null);
        finish();
    }

    /**
     * Left empty on purpose so the waiting overlay takes clicks and they do not reach the views
     * behind it.
     */
    public void onWaitingClick(View v)
    {
        // Waiting.. Unable to click on anything behind!
    }

    /**
     * Left empty so taps on a popup's body do not fall through to its dimmed background.
     */
    public void onClickEmpty(View v)
    {
        // Disable event!
    }

    public void onClickDateNext(View v)
    {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set. The time fields keep the current time but do not
        // appear in the yyyyMMdd key.
        calendar.set(_datePicker.getYear(), _datePicker.getMonth(), _datePicker.getDayOfMonth());
        _currDate = dateFormat.format(calendar.getTime());
        // The picker's month is zero-based, so 1 is added for display only.
        _tvDateValue.setText(_datePicker.getYear() + "/" + (_datePicker.getMonth() + 1) + "/"
            + _datePicker.getDayOfMonth());
        _popupWindowDateBg.setVisibility(View.INVISIBLE);
        // Opens the hour popup, so the recordings are fetched only once an hour is confirmed
        // there.
        _timeDuration.performClick();
    }

    public void onClickDateCancel(View v)
    {
        _popupWindowDateBg.setVisibility(View.INVISIBLE);
    }

    /**
     * Back is turned off. The user leaves only through onClickBack, which opens the live view.
     */
    @Override
    public void onBackPressed()
    {
        // Prevent user from pressing Back Key
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // The type popup's position came from the old layout, so it is hidden rather than left in
        // the wrong place.
        if(_popupWindowMotionTypeBg.getVisibility()==View.VISIBLE) {
        	_popupWindowMotionTypeBg.setVisibility(View.INVISIBLE);
        }

        // Reads the orientation from the current resources and sets tablet columns as in onCreate.
        // Phones keep 1 column.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (_system.isTablet())
                _recordList.setNumColumns(3);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (_system.isTablet())
                _recordList.setNumColumns(2);
        }
        _recordList.requestLayout();
        _adapter.notifyDataSetChanged();
    }
}
