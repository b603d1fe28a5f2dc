/*
 * Browses video recordings stored on a camera's SD card in landscape, one level at a time:
 * recording days, then hour folders of a chosen day, then the clips in a chosen hour. Requests go
 * out through sdCardApi, and their callbacks post a MessageType or result map to statusHandler or
 * listHandler, which redraw whichever level viewMode names. The argument Bundle carries the chosen
 * date, hour and titles between levels, and pageIndex with hasNextPage drives paging until the
 * camera reports no further page. A clip tap downloads the file and opens the video page, edit
 * mode marks clips for removal, and a settings panel shows storage use, the card-full recording
 * mode and formatting.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.fragment.CamFirmwareFragment;
import com.drarano.mydlink.fragment.CamRemoveDeviceFragment;
import com.drarano.mydlink.fragment.DeviceSettingFragment;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.playback.PlaybackListItems.CheckItemHolder;
import com.drarano.mydlink.playback.PlaybackListItems.IndexedItem;
import com.drarano.mydlink.playback.PlaybackListItems.PlaybackItemHolder;
import com.drarano.mydlink.playback.PlaybackListItems.RecordKey;
import com.drarano.mydlink.playback.PlaybackListItems.RecordingItem;
import com.drarano.mydlink.playback.PlaybackSettingFragment.PlaybackStatus;
import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class PlaybackMainLandFragment extends PlaybackMainFragment implements ResultCallback {
    private String logTag = "PlaybackMainpageLand";
    /**
     * The three levels of the list, from top to bottom: MODE_DATE lists days, MODE_TIME lists hour
     * folders of the chosen day, MODE_CLIP lists the clips in the chosen hour; goBack climbs one
     * level at a time.
     */
    private final int MODE_DATE = 1;
    private final int MODE_TIME = 2;
    private final int MODE_CLIP = 3;
    /**
     * The page opens on the day list; modeNone is outside all three levels, so the level checks
     * below treat it as no known level.
     */
    private final int modeDefault = MODE_DATE;
    private final int modeNone = 0;
    private final int maxItemsPerPage = 9;

    RelativeLayout playbackButtonsLayout;
    LinearLayout listLayout;

    ImageView calendarButton;   // calendar
    ImageView refreshButton2;   // refresh
    ImageView deleteButton;     // delete
    ImageView settingsButton;   // settings
    ImageView backButton;       // back
    TextView subtitleText;
    TextView noVideoTitle;
    TextView captionTitle;
    ProgressBar progressBar;
    TextView captionDetail;
    LinearLayout settingsLayout2;
    LinearLayout sdFullLayout;
    LinearLayout sdFormatLayout;
    TextView sdFullTitle;
    TextView sdFullDetail;
    TextView sdFormatTitle;
    TextView sdFormatDetail;

    /**
     * Kept after cancel() so onResume can tell that a loader had been running and start a new one
     * over the current clipItems.
     */
    ThumbnailThread thumbnailLoader;
    /**
     * Set only while a clip is being downloaded; stopPlaybackTasks detaches, cancels and clears
     * it.
     */
    DownloadTask playbackDownloadTask;
    /**
     * Rebuilt by every updateClipList call; thumbnailHandler and selectAllClips notify it so new
     * thumbnails and marks are drawn.
     */
    ClipListAdapter clipAdapter;
    /**
     * Folder for downloaded clips; a clip's local copy is this path followed by its url-encoded
     * file path.
     */
    String localDirectory;

    /**
     * Holds the select-all row and is added once as the list's only header, so list positions are
     * offset by one header.
     */
    LinearLayout headerContainer;
    View selectAllView;
    TextView selectAllTitle;
    CheckBox selectAllCheckBox;

    /**
     * Created on first use and shown again on later deletes, so its listener is bound once.
     */
    Dialog deleteDialog;

    // Layout view for action bar
    LinearLayout actionMenuLayout;
    ImageButton actionBackButton;

    /**
     * Shared by the day and hour loaders: true means the last response reported more pages than
     * pageIndex had reached, and a further request is due.
     */
    boolean hasNextPage = false;
    /**
     * Hour folders of the chosen day, sorted before display and kept free of duplicate indexes by
     * addTimeItem.
     */
    List<IndexedItem> timeItems = new ArrayList<IndexedItem>();
    /**
     * Clips of the chosen hour; the same list object is given to the thumbnail loader and the
     * adapter, so it is only cleared or shortened after stopPlaybackTasks.
     */
    List<RecordingItem> clipItems = new ArrayList<RecordingItem>();
    /**
     * Current level of the list; item clicks, goBack, refreshes and handler messages all branch on
     * it.
     */
    int viewMode = modeDefault;
    /**
     * True between the delete button and Cancel or Apply; clip taps then toggle marks instead of
     * playing.
     */
    boolean editMode = false;
    /**
     * Set by the scroll listener during a fling so that refreshes and adapter swaps stop the fling
     * first.
     */
    boolean isScrolling = false;
    /**
     * Chosen from the device model's eventDetection flag; when true the clip rows show the file
     * path and a motion or sound label taken from its suffix.
     */
    boolean hasEventIcons = false;

    // Handles SD card state and list loading results
    private Handler statusHandler = new Handler() {
        // msg.obj always holds a MessageType and msg.what carries its number, such as the used
        // percentage, the recycle mode or the delete result. Messages that arrive while the
        // fragment is paused are dropped, so any list state they would show is redrawn by
        // onResume.
        @Override
        public void handleMessage(Message msg) {
            if (!paused) {
                switch ((MessageType) msg.obj) {
                    case SDCARDINVALID:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDINVALID");
                        // An unreadable card shows the empty view with the SD access message and
                        // hides the wait view; the list itself is left unchanged.
                        noVideoLayout.setVisibility(View.VISIBLE);
                        noVideoTitle.setText(getString(R.string.unable_access_sdcard_title));
                        noVideoText.setText(getString(R.string.unable_access_sdcard_message));
                        WaitViewHelper.showWaitView(getActivity(), false, "");
                        break;
                    case SDCARDNEED_REINIT:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
                        noVideoLayout.setVisibility(View.VISIBLE);
                        noVideoTitle.setText(getString(R.string.unable_access_sdcard_title));
                        noVideoText.setText(getString(R.string.format_sdcard_title));
                        WaitViewHelper.showWaitView(getActivity(), false, "");
                        break;
                    case SDCARDISRECORDING:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
                        break;
                    case SDCARDOK:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDOK");
                        // Chain for a usable card: show storage numbers, reset paging to the first
                        // page, then fetch the day list, which later posts SDSHOWMORE or
                        // SDSHOWDATA.
                        updateStorageInfo();
                        prepareDateList();
                        loadDateList(false, false);
                        break;
                    case SDREFRESHDATA:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDREFRESHDATA");
                        // Both refresh and first display reset the empty-view texts to the
                        // no-recordings wording, then redraw the current level from its item list
                        // and hide the wait view.
                        noVideoTitle.setText(getString(R.string.PLAYBACK_TABLE_EMPTY_TITLE));
                        noVideoText.setText(getString(R.string.PLAYBACK_TABLE_EMPTY_TXT));
                        if (viewMode == MODE_DATE) {
                            updateDateList();
                        } else if (viewMode == MODE_TIME) {
                            updateTimeList();
                        } else if (viewMode == MODE_CLIP) {
                            updateClipList();
                        }
                        WaitViewHelper.showWaitView(getActivity(), false, "");
                        break;
                    case SDSHOWDATA:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDSHOWDATA");
                        noVideoTitle.setText(getString(R.string.PLAYBACK_TABLE_EMPTY_TITLE));
                        noVideoText.setText(getString(R.string.PLAYBACK_TABLE_EMPTY_TXT));
                        if (viewMode == MODE_DATE) {
                            updateDateList();
                        } else if (viewMode == MODE_TIME) {
                            updateTimeList();
                        } else if (viewMode == MODE_CLIP) {
                            updateClipList();
                        }
                        WaitViewHelper.showWaitView(getActivity(), false, "");
                        break;
                    case SDSHOWMORE:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDSHOWMORE");
                        // Each branch asks for the next page of the current level with
                        // isContinuous set, so items are appended and pageIndex, already advanced
                        // by the loader, is used as is.
                        if (viewMode == MODE_DATE) {
                            loadDateList(false, true);
                            break;
                        }
                        if (viewMode == MODE_TIME) {
                            loadTimeList(false, true);
                            break;
                        }
                        if (viewMode == MODE_CLIP) {
                            loadClipList(false, true);
                        }
                        break;
                    case SDCARDFREESIZE:
                        Logger.debug(logTag, "handleMessage",
                                "Trace: ### Receive SDCARDFREESIZE, progress = " + msg.what);
                        // The percentage of the card in use, as computed in loadSdStatus, becomes
                        // the progress bar value that updateStorageInfo draws.
                        sdCardStatus.progress = msg.what;
                        break;
                    case SDCARDFULLSTATUS:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDFULLSTATUS");
                        WaitViewHelper.showWaitView(getActivity(), false, "");
                        // The recycle mode from onResult (0 stop, 1 overwrite, -1 unknown) is
                        // stored and onSdFull redraws the card-full row from it.
                        sdCardStatus.sdCardStatus = msg.what;
                        onSdFull();
                        break;
                    case SDCARDFORMATSTATUS:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDFORMATSTATUS");
                        break;
                    case SDCARD_DELETE:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARD_DELETE");
                        WaitViewHelper.showWaitView(getActivity(), false, "");
                        // msg.what is 0 when deleteRemoteItem got a result map for the video list
                        // and 1 when the map was empty; either way only the wait view is hidden
                        // and a log line written.
                        if (msg.what == 0) {
                            Logger.debug(logTag, "handleMessage", "Trace: Delete files success.");
                            break;
                        }
                        Logger.debug(logTag, "handleMessage", "Trace: Delete files failed.");
                        break;
                    case CONNECT_FAIL:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
                        noVideoLayout.setVisibility(View.VISIBLE);
                        noVideoTitle.setText(getString(R.string.unable_access_sdcard_title));
                        noVideoText.setText(getString(R.string.unable_access_sdcard_message));
                        WaitViewHelper.showWaitView(getActivity(), false, "");
                        // After showing the access message the fragment pops itself, so a failed
                        // request on any level leaves the playback page.
                        exitPage();
                        break;
                    case CONNECT_SUCCESS:
                        Logger.debug(logTag, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // Handles the time list of a date picked in the calendar
    private Handler listHandler = new Handler() {
        // Receives the day picked in the date picker: what 0 shows its hour list, TYPE_MORE
        // fetches another page first, and any other value means the day has no recordings.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Map ret = (Map) msg.obj;
                Bundle bundle = getArguments();
                // The response path starts with a slash, so it is dropped to match the plain form
                // that loadClipList joins with the hour, as "date/time".
                bundle.putString("date", ((String) ret.get("path")).substring(1));
                bundle.putString("titleTime",
                        (String) ret.get("year") + "-" + (String) ret.get("month") + "-" + (String) ret.get("day"));
                // Switching to MODE_TIME here rather than in onDateSet keeps the day list in place
                // until the hour list is ready.
                viewMode = MODE_TIME;
                updateTimeList();
                WaitViewHelper.showWaitView(getActivity(), false, "");
            } else if (msg.what == TYPE_MORE) {
                Map ret = (Map) msg.obj;
                String path = ((String) ret.get("path")).substring(1);
                final String sYear = (String) ret.get("year");
                final String sMonth = (String) ret.get("month");
                final String sDay = (String) ret.get("day");
                // The next page uses the pageIndex that addTimeItems advanced; year, month and day
                // are copied into each page's map because the what-0 branch builds titleTime from
                // them.
                requestPlaybackPageForPath(path, pageIndex, new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        if (result != null) {
                            if (result.status == HttpURLConnection.HTTP_OK) {
                                Map more = (Map) result.data;
                                if (more != null) {
                                    Logger.info(logTag, "onSDCardListener",
                                            "Trace: SEARCH_RESULT_MORE ret = " + more);
                                    // addTimeItems appends to the list gathered so far and updates
                                    // hasNextPage and pageIndex, which decide whether this page is
                                    // the last.
                                    addTimeItems(more);
                                    more.put("year", sYear);
                                    more.put("month", sMonth);
                                    more.put("day", sDay);
                                    // Loops through listHandler until the camera reports no more
                                    // pages, then the what-0 branch shows the collected hours.
                                    if (hasNextPage) {
                                        listHandler.sendMessage(listHandler.obtainMessage(TYPE_MORE, more));
                                    } else {
                                        listHandler.sendMessage(listHandler.obtainMessage(0, more));
                                    }
                                } else {
                                    Logger.info(logTag, "onSDCardListener", "Trace: SEARCH_RESULT_MORE ret = null");
                                    hasNextPage = false;
                                    // A page without data ends paging and falls to the
                                    // no-recordings dialog branch.
                                    listHandler.sendMessage(listHandler.obtainMessage(1, more));
                                }
                            } else {
                                Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                                // Any non-200 status is reported as a connection failure, which
                                // closes the page.
                                statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                            }
                        } else {
                            Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
                        }
                    }
                });
            } else {
                WaitViewHelper.showWaitView(getActivity(), false, "");
                // Shows the dialog for a day without recordings, handled by onDateSearchEmpty.
                onDateSearchEmpty();
            }
        }
    };

    // Refreshes the clip list when a thumbnail is loaded
    private Handler thumbnailHandler = new Handler() {
        // Message 100 redraws the clip rows so thumbnails written into clipItems by the loader
        // appear; other codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (clipAdapter != null) {
                        clipAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // Handles a failed video download
    private Handler errorHandler = new Handler() {
        // Stops the failed download, restarts thumbnail loading that the clip tap had cancelled,
        // and hides the wait view.
        @Override
        public void handleMessage(Message msg) {
            // Disconnect
            if (playbackDownloadTask != null) {
                // detach() is called before cancel(true), so the task can stop reporting to this
                // fragment before it is cancelled.
                playbackDownloadTask.detach();
                playbackDownloadTask.cancel(true);
            }

            // Start thumbnail loader
            startThumbnailLoader();

            // Handle the error and shutoff the progress bar
            WaitViewHelper.showWaitView(getActivity(), false, "");
            // msg.what is shown with the message, for example "(-1)" when no SD API was available
            // or the HTTP status the download reported.
            Toast.makeText(getActivity(), getString(R.string.toast_connection_failed)
                    + "(" + msg.what + ")", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * An empty Bundle is set at once because the levels store date, time and titles in
     * getArguments() and read them without null checks.
     */
    public PlaybackMainLandFragment() {
        setArguments(new Bundle());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected int getLayoutId() {
        return R.layout.cam_playback_main_landscape;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initViews(View view) {
        // Wires every view and button, then either starts the status and day-list load or redraws
        // the level held from an earlier visit. The camera data must be present: getDevice() and
        // getPlayer() are read from it later without a check.
        cameraData = (AppState) getData("id_camera_data");

        // References to views
        noVideoLayout = (LinearLayout) view.findViewById(R.id.playback_no_video);
        playbackButtonsLayout = (RelativeLayout) view.findViewById(R.id.camera_playbackbuttons_layout);
        listLayout = (LinearLayout) view.findViewById(R.id.camera_playback_listview_layout);
        playbackList = (ListView) view.findViewById(R.id.camera_playback_list);
        noVideoText = (TextView) view.findViewById(R.id.camera_playback_no_video);
        calendarLayout = (LinearLayout) view.findViewById(R.id.playback_calendar_layout);
        calendarButton = (ImageView) view.findViewById(R.id.camera_playback_imgCalender);
        refreshButton2 = (ImageView) view.findViewById(R.id.camera_playback_imgRefresh);
        deleteButton = (ImageView) view.findViewById(R.id.camera_playback_imgDelete);
        settingsButton = (ImageView) view.findViewById(R.id.camera_playback_imgSetting);
        backButton = (ImageView) view.findViewById(R.id.camera_playback_imgArrowBack);
        subtitleText = (TextView) view.findViewById(R.id.playback_date_txtSubtitle);

        // Other views used to display settings
        noVideoTitle = (TextView) view.findViewById(R.id.camera_playback_no_video_title);
        captionTitle = (TextView) view.findViewById(R.id.txtCapTitle);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        captionDetail = (TextView) view.findViewById(R.id.txtCapDetail);
        settingsLayout2 = (LinearLayout) view.findViewById(R.id.lnrSettings);
        sdFullLayout = (LinearLayout) view.findViewById(R.id.lnrSDFull);
        sdFormatLayout = (LinearLayout) view.findViewById(R.id.lnrSDFormat);
        sdFullTitle = (TextView) view.findViewById(R.id.txtTitleFull);
        sdFullDetail = (TextView) view.findViewById(R.id.txtDetailFull);
        sdFormatTitle = (TextView) view.findViewById(R.id.txtTitleFormat);
        sdFormatDetail = (TextView) view.findViewById(R.id.txtDetailFortmat);

        // Hide the title bar
        if (cameraData != null && cameraData.isNightModeOn()) {
            // The layout's own title bar is hidden in night mode, where applyBarConfig places a
            // custom bar in the title layout instead.
            RelativeLayout titleBar = (RelativeLayout) view.findViewById(R.id.titlebar);
            titleBar.setVisibility(View.GONE);
        }

        // Display calendar
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // Reload list
        refreshButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fling still running would keep scrolling the old rows, so it is stopped before
                // the list is reloaded.
                if (isScrolling) {
                    AppUtils.stopListFling(playbackList);
                }
                refreshList();
            }
        });

        // Enter edit mode to select and delete clips
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode is entered once; while it lasts the delete, refresh and calendar
                // buttons are disabled and hidden, and only the bottom Cancel and Apply buttons
                // end it.
                if (!editMode) {
                    // Enter edit mode
                    editMode = true;
                    selectAllView.setVisibility(View.VISIBLE);
                    calendarButton.setEnabled(false);
                    refreshButton2.setEnabled(false);
                    deleteButton.setEnabled(false);

                    // Hide buttons
                    calendarButton.setVisibility(View.INVISIBLE);
                    refreshButton2.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    settingsButton.setVisibility(View.INVISIBLE);
                    // Shows the Cancel and Apply bar whose presses reach onLeftClick and
                    // onRightClick.
                    setBottomBar(true);

                    // Redrawing the clips builds a new adapter, and its rows now show their
                    // checkboxes because editMode is true.
                    updateClipList();
                }
            }
        });

        // Show camera settings
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsPanel();
            }
        });

        // Back to the list
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingsPanel();
            }
        });

        // Only idle and fling states change isScrolling; a touch scroll leaves its last value in
        // place.
        playbackList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // SCROLL_STATE_IDLE clears the flag so later redraws skip the fling stop.
                if (scrollState == SCROLL_STATE_IDLE) {
                    isScrolling = false;
                } else if (scrollState == SCROLL_STATE_FLING) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // Handles all three levels: clips play or toggle their mark, days open their hour list and
        // hours open their clip list. Any exception in this path is logged and the tap is ignored.
        playbackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The header row counts as position 0, so taps on it are ignored and the rest
                    // are shifted: with one header, position 3 selects item 2.
                    int hCount = playbackList.getHeaderViewsCount();
                    if (position > hCount - 1) {
                        position -= hCount;

                        if (viewMode == MODE_CLIP) {
                            if (!editMode) {
                                // The wait view stays up to 30 × 60000 ms, 30 minutes, while the
                                // clip is downloaded.
                                WaitViewHelper.showWaitViewWithTimeout(getActivity(), true,
                                        getString(R.string.progressLoadSettings), 30 * 60000);

                                // Download video
                                String path = getArguments().getString("date") + "/" +
                                        getArguments().getString("time");
                                // The file path chosen here names both the local copy and the
                                // remote file; the clip time for the video page title comes from
                                // the item's file name.
                                final String file = clipItems.get(position).filePath;
                                // Url-encoding the file path turns it into a single file name
                                // inside localDirectory.
                                final String localFile = localDirectory + AppUtils.urlEncode(file);
                                // parseClipTime reads HH:MM:SS from the six characters after the
                                // first underscore of the name.
                                final String clipTime = parseClipTime(clipItems.get(position).fileName);

                                // Without an API object no URL can be built, so the error path
                                // runs with code -1 and the thumbnail loader is restarted.
                                if (sdCardApi == null) {
                                    errorHandler.sendMessage(Message.obtain(errorHandler, -1));
                                } else {
                                    // Get file url
                                    final String dateTime = path;
                                    final String fileName = AppUtils.urlEncode(clipItems.get(position).filePath);
                                    // Both URLs come from the same "date/time" folder and encoded
                                    // name; the download URL feeds DownloadTask, the play URL is
                                    // kept for the external player fallback.
                                    final String url = sdCardApi.getDownloadUrl(dateTime, fileName);
                                    final String playUrl = sdCardApi.getPlayUrl(dateTime, fileName);

                                    // Init download task
                                    playbackDownloadTask = new DownloadTask(cameraData.getDevice(), url, localFile);
                                    // The listener decides between playing the local copy on
                                    // finish and either an external player or an error toast on
                                    // failure.
                                    playbackDownloadTask.setListener(new DownloadListener() {
                                        @Override
                                        public void onError(final int errorCode) {
                                            if (errorCode == 307 ||
                                                    errorCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                                                    errorCode == -1) {
                                                // Use player to play video
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setDataAndType(Uri.parse(playUrl), "video/*");
                                                        startActivity(intent);
                                                    }
                                                }).start();
                                            } else {
                                                // Handle the error code
                                                errorHandler.sendMessage(Message.obtain(errorHandler, errorCode));
                                            }
                                        }

                                        @Override
                                        public void onFinish() {
                                            // Stop progress bar
                                            WaitViewHelper.showWaitView(getActivity(), false, "");

                                            // Play the video
                                            PlaybackVideoPage videoDisplay = new PlaybackVideoPage();
                                            // The video page receives the file, the day title and
                                            // the clip time as arguments and knows this fragment
                                            // as its parent.
                                            Bundle bundle = new Bundle();
                                            File storedFile = new File(localFile);
                                            String videoFile = localFile;
                                            // When the downloaded file exists it is passed as a
                                            // file URI; otherwise the bare local path string is
                                            // passed.
                                            if (storedFile.exists()) {
                                                videoFile = storedFile.toURI().toString();
                                            }
                                            bundle.putString("file", videoFile);
                                            bundle.putString("date", getArguments().getString("titleTime"));
                                            bundle.putString("time", clipTime);
                                            videoDisplay.setArguments(bundle);
                                            videoDisplay.setParentFragment(PlaybackMainLandFragment.this);
                                            // onPause() sets paused, stops the loader and download
                                            // task and hides the wait view before the video page
                                            // starts, so status messages stop updating this list
                                            // while it is covered.
                                            onPause();

                                            Logger.info(logTag, "onFinish", "Playing  >>>>>  " + videoFile);
                                            startFragment(videoDisplay, "PlaybackVideopage");
                                        }
                                    });

                                    // Stop thumbnail loader
                                    if (thumbnailLoader != null) {
                                        // The thumbnail loader is cancelled before the download
                                        // starts, and the download runs on the same URL given to
                                        // the task.
                                        thumbnailLoader.cancel();
                                    }

                                    // Start download
                                    playbackDownloadTask.execute(url);
                                }
                            } else {
                                // In edit mode a tap toggles both the row checkbox and the item's
                                // marked flag, which hasSelectedClips and deleteSelectedClips
                                // read.
                                PlaybackItemHolder holder = (PlaybackItemHolder) view.getTag();
                                if (!holder.selectBox.isChecked()) {
                                    holder.selectBox.setChecked(true);
                                    clipItems.get(position).marked = true;
                                } else {
                                    holder.selectBox.setChecked(false);
                                    clipItems.get(position).marked = false;
                                    // Clearing any single mark also clears the select-all box,
                                    // since not all clips are selected any more.
                                    selectAllCheckBox.setChecked(false);
                                }
                            }
                        } else {
                            // Prepare to show the detail
                            WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));

                            if (viewMode == MODE_DATE) {
                                // A day row stores its parts joined without separators as "date",
                                // the folder name for the hour request, and joined with dashes as
                                // the title.
                                RecordKey selected = dateItems.get(position);
                                Bundle bundle = getArguments();
                                bundle.putString("date", selected.major + selected.minor + selected.sub);
                                bundle.putString("titleTime", selected.major + "-" + selected.minor + "-" + selected.sub);

                                // The level changes before the load starts, so the SDSHOWDATA that
                                // loadTimeList posts redraws the hour list.
                                viewMode = MODE_TIME;
                                loadTimeList(false, false);
                            } else if (viewMode == MODE_TIME) {
                                // The hour index is kept as "time" for clip paths and shown as a
                                // range such as "01:00 AM - 02:00 AM" for index "1".
                                IndexedItem selected = timeItems.get(position);
                                Bundle bundle = getArguments();
                                bundle.putString("time", selected.index);
                                bundle.putString("titleClip", formatTimeRange(selected.index));

                                viewMode = MODE_CLIP;
                                loadClipList(false, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the tap path, such as an index outside the current list, is
                    // logged and the tap does nothing more.
                    e.printStackTrace();
                    Logger.error(logTag, "onItemClick", e.getMessage());
                }
            }
        });

        // Custom header view
        createHeaderView();

        // Recording mode and format buttons
        sdFullLayout.setOnClickListener(new View.OnClickListener() {
            // The card-full row opens the choice between overwriting and stopping when the card is
            // full.
            @Override
            public void onClick(View v) {
                showFormatModeDialog();
            }
        });
        sdFormatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFormatDialog();
            }
        });

        // Format UI elements
        subtitleText.setText(getString(R.string.camera_playback_txt));
        // The settings caption text is fixed; the storage numbers under it are written by
        // updateStorageInfo.
        captionTitle.setText(getString(R.string.camera_playback_settings_available));

        // Init storage views
        if (sdCardStatus != null) {
            // The used-space bar starts from zero until loadSdStatus posts a fresh SDCARDFREESIZE.
            sdCardStatus.progress = 0;
        }
        // With no status yet this shows the placeholder text; a status held from earlier is drawn
        // at once.
        updateStorageInfo();

        // Init other items
        onDateListUpdated();
        // The download folder and the device and player objects are read once here and reused by
        // downloads and the thumbnail loader.
        localDirectory = AppUtils.getPlaybackDir(getActivity());
        cameraInfo = cameraData.getDevice();
        cameraSettings = cameraData.getPlayer();

        // Init event icons
        if (cameraData.getDevice() != null) {
            // Models that detect events get the labelled rows; any other model shows plain file
            // names and dates.
            if (cameraData.getDevice().getModelInfo().eventDetection) {
                hasEventIcons = true;
            } else {
                hasEventIcons = false;
            }
        }

        // Init SD card API
        try {
            // The command facade is created for this camera's MAC address and initialized before
            // any list request; if either step throws the page is closed.
            sdCardApi = ApiFactory.getInstance().createCommandFacade(cameraInfo.getMacAddress());
            sdCardApi.initialize();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "init", e.getMessage());
            exitPage();
            return;
        }

        // Load or retrieve recording date list
        if (dateItems == null || dateItems.size() == 0) {
            // An empty day list means a first visit: the SD status is read first and only a usable
            // card goes on to the day list through SDCARDOK.
            WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
            loadSdStatus();  // Load SD status followed by date list
        } else {
            // Held items are redrawn without a request; the clip level is fetched again because
            // clipItems may have been trimmed by deletions or left with stale thumbnails.
            if (viewMode == MODE_DATE) {
                updateDateList();
            } else if (viewMode == MODE_TIME) {
                updateTimeList();
            } else if (viewMode == MODE_CLIP) {
                WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
                updateMenuVisibility();
                updateTitle();
                loadClipList(false, false);
            } else {
                updateDateList();
            }
        }
    }

    /**
     * A custom bar is built only in night mode; otherwise null is returned and applyBarConfig
     * keeps the existing bar contents.
     */
    @Override
    protected BarConfig createBarConfig() {
        // Create configuration for custom bar
        cameraData = (AppState) getData("id_camera_data");

        BarConfig config = null;
        if (cameraData != null && cameraData.isNightModeOn()) {
            config = new BarConfig();
            // The bar background comes from the selected index and the title from the device name
            // and accent color, as held by the camera data.
            config.backgroundColor = cameraData.getSelectedIndex();
            config.titleColor = cameraData.getAccentColor();
            config.title = cameraData.getDevice().getName();
            config.leftImageRes = R.drawable.devicelist_app_menu_back_normal;
        }
        return config;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void applyBarConfig(BarConfig config) {
        // Both the activity and the camera data are needed, since the buttons below read the
        // device and open other pages from the activity.
        if (getActivity() == null ||  cameraData == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customView = inflater.inflate(R.layout.cam_playback_actionbar_tablet, null);
        ViewGroup barView = getTitleLayout();

        actionMenuLayout = (LinearLayout) customView.findViewById(R.id.barMenu);
        actionBackButton = (ImageButton) customView.findViewById(R.id.barBackBtn);
        TextView textView = (TextView) customView.findViewById(R.id.barTitle);
        ImageButton rightImage1 = (ImageButton) customView.findViewById(R.id.barRightImage1);
        ImageButton rightImage2 = (ImageButton) customView.findViewById(R.id.barRightImage2);
        ImageButton rightImage3 = (ImageButton) customView.findViewById(R.id.barRightImage3);
        ImageButton removeImage = (ImageButton) customView.findViewById(R.id.barRightImageRemove);
        ImageButton upgradeImage = (ImageButton) customView.findViewById(R.id.barRightImageUpgrade);

        // The second right button stands for this page, so it is drawn selected and its click does
        // nothing.
        rightImage1.setSelected(false);
        rightImage2.setSelected(true);
        rightImage3.setSelected(false);
        removeImage.setSelected(false);
        upgradeImage.setSelected(false);

        // The firmware and remove buttons are made visible only for devices that are not shared;
        // for shared devices the layout's own visibility stands.
        if (!cameraData.getDevice().isShared()) {
            upgradeImage.setVisibility(View.VISIBLE);
            removeImage.setVisibility(View.VISIBLE);
        }

        // The bar view is replaced only when a config exists; the click listeners are wired in
        // every case.
        if (config != null) {
            textView.setText(config.title);
            textView.setTextColor(config.titleColor);
            customView.setBackgroundColor(config.backgroundColor);
            barView.removeAllViews();
            barView.addView(customView);
            barView.setVisibility(View.VISIBLE);
        }

        // The first right button switches the activity title to the live view page.
        rightImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivityTitle("CamLiveview");
            }
        });

        // A click on this page's own button has no effect.
        rightImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Opens device settings, reusing the page already present under the "CamSettings" tag
        // instead of pushing a second one.
        rightImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings menu
                if (((DialogHost) getActivity()).findFragment("CamSettings") != null) {
                    setActivityTitle("CamSettings");
                } else {
                    pushFragment(new DeviceSettingFragment(), "CamSettings");
                }
            }
        });

        // Same reuse rule for the firmware page, which receives this page's camera data.
        upgradeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Firmware menu
                if (((DialogHost) getActivity()).findFragment("CamFirmware") != null) {
                    setActivityTitle("CamFirmware");
                } else {
                    pushFragment(new CamFirmwareFragment(cameraData), "CamFirmware");
                }
            }
        });

        // Same reuse rule for the remove-device page.
        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove device menu
                if (((DialogHost) getActivity()).findFragment("CamRemoveDevice") != null) {
                    setActivityTitle("CamRemoveDevice");
                } else {
                    pushFragment(new CamRemoveDeviceFragment(), "CamRemoveDevice");
                }
            }
        });

        // The bar's back button follows the same level-by-level rules as goBack.
        actionBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * paused is set first so status messages that arrive during teardown are dropped, then running
     * downloads and thumbnail loads are stopped.
     */
    @Override
    public void onPause() {
        paused = true;

        stopPlaybackTasks();
        WaitViewHelper.showWaitView(getActivity(), false, "");
        super.onPause();
    }

    /**
     * Redraws only a level that still has items, so an empty level keeps what the screen already
     * shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Paging always restarts from the first page after a pause, because the request chain was
        // cut off by onPause.
        if (pageIndex > 1) {
            pageIndex = 1;
        }

        if (viewMode == MODE_DATE) {
            if (dateItems != null && dateItems.size() > 0) {
                updateDateList();
            }
        } else if (viewMode == MODE_TIME) {
            if (timeItems != null && timeItems.size() > 0) {
                updateTimeList();
            }
        } else if (viewMode == MODE_CLIP) {
            if (clipItems != null && clipItems.size() > 0) {
                updateClipList();
            }
        }

        // A loader that existed before the pause is restarted over the current clipItems.
        if (thumbnailLoader != null) {
            startThumbnailLoader();
        }
    }

    /**
     * Queued messages are removed first so none reach views of a destroyed fragment; the stored
     * playback status is cleared so a later page starts without stale card data.
     */
    @Override
    public void onDestroy() {
        // clear all message of handler
        statusHandler.removeCallbacksAndMessages(null);
        listHandler.removeCallbacksAndMessages(null);
        thumbnailHandler.removeCallbacksAndMessages(null);

        // clear old values to avoid wrong message data
        setData("playbacksettingstatus", null);
        stopPlaybackTasks();
        super.onDestroy();
    }

    /**
     * The date list starts again from its first page.
     */
    protected void prepareDateList() {
        // pageIndex is shared by all three levels, and loadDateList sends it as the page to
        // request.
        pageIndex = 1;
    }

    /**
     * Reached from listHandler when the picked day has no recordings, a 400 response or an empty
     * page.
     */
    protected void onDateSearchEmpty() {
        showSearchResultDialog();
    }

    /**
     * Used when the SD API cannot be created and on every CONNECT_FAIL.
     */
    protected void exitPage() {
        popFragment();
    }

    /**
     * Edit mode is left first; otherwise the hour level returns to days and the clip level to
     * hours, both redrawn from the items already held, and the day level pops the fragment.
     */
    @Override
    public void goBack() {
        if (editMode) {
            exitEditMode();
        } else if (viewMode == MODE_DATE) {
            popFragment();
        } else if (viewMode == MODE_TIME) {
            viewMode = MODE_DATE;
            hideSettingsPanel();
            updateDateList();
        } else if (viewMode == MODE_CLIP) {
            viewMode = MODE_TIME;
            hideSettingsPanel();
            updateTimeList();
        } else {
            popFragment();
        }
    }

    @Override
    protected void showDatePicker() {
        // The picker opens on today and allows fifty years either side of the current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int monthOfYear = Calendar.getInstance().get(Calendar.MONTH);
        int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        Calendar minCalendar = Calendar.getInstance();
        Calendar maxCalendar = Calendar.getInstance();
        // Only the year field of the bounds moves, so the limits fall on today's day and month,
        // fifty years back and forward.
        minCalendar.set(Calendar.YEAR, year - 50);
        maxCalendar.set(Calendar.YEAR, year + 50);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                R.style.AppDatePickerTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Runs when the user confirms a day; the day is turned into the yyyyMMdd
                        // folder name and its first page of hours is requested.
                        final String sYear = String.valueOf(year);
                        // DatePicker months are zero-based, so 0 becomes "01"; month and day are
                        // zero-padded to two digits.
                        final String sMonth = String.format("%02d", monthOfYear + 1);
                        final String sDay = String.format("%02d", dayOfMonth);
                        final String theDay = sYear + sMonth + sDay;
                        Logger.info(logTag, "onDateSet", "Trace: date = " + theDay);

                        // Get recordings by date
                        WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
                        // Paging restarts at page 1 for the new day, and addTimeItems advances it
                        // when more pages follow.
                        pageIndex = 1;
                        requestPlaybackPageForPath(theDay, pageIndex, new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                if (result != null) {
                                    if (result.status == HttpURLConnection.HTTP_OK) {
                                        Map ret = (Map) result.data;
                                        if (ret != null) {
                                            Logger.info(logTag, "onSDCardListener", "Trace: onSDPlaybackList ret = " + ret);
                                            // Responses may name the card state "sd_status" or
                                            // "status"; the second key is read when the first is
                                            // absent.
                                            String sdStatus = (String) ret.get("sd_status");
                                            if (sdStatus == null) {
                                                sdStatus = (String) ret.get("status");
                                            }
                                            // Only a usable card with a non-empty items string
                                            // counts as a day with recordings; anything else goes
                                            // to the empty-day dialog.
                                            if (!sdStatus.equals("invalid") && ret.get("items") != null
                                                    && !((String) ret.get("items")).equals("")) {
                                                ret.put("year", sYear);
                                                ret.put("month", sMonth);
                                                ret.put("day", sDay);
                                                // The previous day's hours are dropped before the
                                                // first page is added, so pages are gathered fresh
                                                // for this day.
                                                timeItems.clear();

                                                addTimeItems(ret);
                                                // listHandler either continues with TYPE_MORE or
                                                // shows the list with 0, depending on whether
                                                // addTimeItems found further pages.
                                                if (hasNextPage) {
                                                    listHandler.sendMessage(listHandler.obtainMessage(TYPE_MORE, ret));
                                                } else {
                                                    listHandler.sendMessage(listHandler.obtainMessage(0, ret));
                                                }
                                            } else {
                                                listHandler.sendMessage(listHandler.obtainMessage(1, ret));
                                            }
                                        } else {
                                            Logger.info(logTag, "onSDCardListener", "Trace: onSDPlaybackList ret = null");
                                            listHandler.sendMessage(listHandler.obtainMessage(1, null));
                                        }
                                    } else {
                                        Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                                        // A 400 is treated as a day without recordings rather than
                                        // a lost connection.
                                        if (result.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                                            listHandler.sendMessage(listHandler.obtainMessage(1, null));
                                        } else {
                                            statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                                        }
                                    }
                                } else {
                                    Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
                                }
                            }
                        });
                    }
                }, year, monthOfYear, dayOfMonth);

        // A transparent window background lets the picker's themed style show, and the
        // spinner-only, non-focusable picker keeps the keyboard from appearing.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePickerDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());

        setDatePickerDividerColor(datePickerDialog.getDatePicker());
        datePickerDialog.show();
        setTitleDividerColor(datePickerDialog);

        Button btnPositive = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextColor(getResources().getColor(R.color.white));
        Button btnNegative = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(R.color.white));

        // The button background call depends on the platform level: above 21 the themed drawable
        // lookup is used, from Jelly Bean the plain lookup with setBackground, and before it
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT > 21) {
                btnPositive.setBackground(getResources().getDrawable(R.drawable.popup_button_selector, getActivity().getTheme()));
                btnNegative.setBackground(getResources().getDrawable(R.drawable.popup_button_selector, getActivity().getTheme()));
            } else {
                btnPositive.setBackground(getResources().getDrawable(R.drawable.popup_button_selector));
                btnNegative.setBackground(getResources().getDrawable(R.drawable.popup_button_selector));
            }
        } else {
            btnPositive.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_button_selector));
            btnNegative.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_button_selector));
        }
    }

    /**
     * Reloads the current level from its first page; the true isRefresh flag makes the loaders
     * finish with SDREFRESHDATA.
     */
    protected void refreshList() {
        // Show wait view and refresh list
        WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
        if (viewMode == MODE_DATE) {
            prepareDateList();
            loadDateList(true, false);
        } else if (viewMode == MODE_TIME) {
            loadTimeList(true, false);
        } else if (viewMode == MODE_CLIP) {
            // At the clip level the loader and any download are stopped first, since loadClipList
            // clears clipItems.
            stopPlaybackTasks();
            loadClipList(true, false);
        }
    }

    /**
     * Hides the list, empty view and level buttons and shows the storage and recording settings
     * with a back button. The rows are enabled from the status that loadSdStatus stored under
     * "playbacksettingstatus".
     */
    protected void showSettingsPanel() {
        // Hide the list and the buttons
        noVideoLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        playbackList.setVisibility(View.GONE);
        subtitleText.setText(getString(R.string.camrea_playback_settings));
        backButton.setVisibility(View.VISIBLE);
        calendarButton.setVisibility(View.GONE);
        refreshButton2.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        settingsLayout2.setVisibility(View.VISIBLE);

        // Without a stored status neither the card-full row nor the format row can be used, so
        // both are greyed and disabled.
        PlaybackStatus status = (PlaybackStatus) getData("playbacksettingstatus");
        if (status != null) {
            onSdFull();
            // The format row is usable while the card is flagged as formatting or needing
            // reinitialization; otherwise it is greyed and its detail text shown.
            if (status.formatting) {
                sdFormatLayout.setEnabled(true);
                sdFormatTitle.setTextColor(getResources().getColor(R.color.black));
                sdFormatDetail.setVisibility(View.GONE);
            } else {
                sdFormatLayout.setEnabled(false);
                sdFormatTitle.setTextColor(getResources().getColor(R.color.gray));
                sdFormatDetail.setVisibility(View.VISIBLE);
            }
        } else {
            sdFullLayout.setEnabled(false);
            sdFullTitle.setTextColor(getResources().getColor(R.color.gray));
            sdFormatLayout.setEnabled(false);
            sdFormatTitle.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Restores the bar, title and buttons of the current level, then shows either its list or the
     * empty view depending on whether that level has items.
     */
    protected void hideSettingsPanel() {
        updateMenuVisibility();
        updateTitle();
        listLayout.setVisibility(View.VISIBLE);
        playbackList.setVisibility(View.VISIBLE);

        // Show the list of the current level, or the empty view
        if (viewMode == MODE_DATE) {
            // The same check is made for each level: a non-empty list hides the empty view, an
            // empty one hides the list.
            if (dateItems.size() > 0) {
                noVideoLayout.setVisibility(View.GONE);
                playbackList.setVisibility(View.VISIBLE);
            } else {
                noVideoLayout.setVisibility(View.VISIBLE);
                playbackList.setVisibility(View.GONE);
            }
        } else if (viewMode == MODE_TIME) {
            if (timeItems.size() > 0) {
                noVideoLayout.setVisibility(View.GONE);
                playbackList.setVisibility(View.VISIBLE);
            } else {
                noVideoLayout.setVisibility(View.VISIBLE);
                playbackList.setVisibility(View.GONE);
            }
        } else if (viewMode == MODE_CLIP) {
            if (clipItems.size() > 0) {
                noVideoLayout.setVisibility(View.GONE);
                playbackList.setVisibility(View.VISIBLE);
            } else {
                noVideoLayout.setVisibility(View.VISIBLE);
                playbackList.setVisibility(View.GONE);
            }
        }

        // Show buttons
        backButton.setVisibility(View.GONE);
        calendarButton.setVisibility(View.VISIBLE);
        refreshButton2.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        settingsLayout2.setVisibility(View.GONE);
    }

    /**
     * Reads the card state and size once and turns it into status messages: the used percentage
     * first, then invalid, needs-reinit or OK. An empty map or a non-200 status counts as a
     * connection failure.
     */
    @Override
    protected void loadSdStatus() {
        // Get SD card status
        sdCardApi.getSdCardStatus(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (result != null) {
                    if (result.status == HttpURLConnection.HTTP_OK) {
                        Map ret = (Map) result.data;
                        if (ret != null && ret.size() > 0) {
                            int freePercent = 0;
                            try {
                                String total = (String) ret.get("total");
                                String used = (String) ret.get("used");
                                float totalNum = Float.parseFloat(total);
                                // The used share in whole percent, for example used "25" of total
                                // "200" gives 12.5, cut to 12; a parse failure leaves 0.
                                float percent = (Float.parseFloat(used) * 100) / totalNum;
                                freePercent = (int) percent;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.error(logTag, "onCmdRcv", e.getMessage());
                            }
                            // The percentage travels in msg.what and statusHandler stores it as
                            // the progress bar value.
                            statusHandler.sendMessage(statusHandler.obtainMessage(freePercent, MessageType.SDCARDFREESIZE));

                            Logger.info(logTag, "onSDStatus", "Trace: ret = " + ret);

                            // confirm sd card status and init UI
                            if (((String) ret.get("status")).equals("invalid")) {
                                // "invalid" and any status not named below both show the
                                // unreadable-card message.
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDCARDINVALID));
                            } else if (((String) ret.get("status")).equals("need_reinitialize") || ((String) ret.get("status")).equals("formatting")) {
                                // A card that needs reinitializing or is formatting is flagged so
                                // the settings panel enables its format row.
                                sdCardStatus.formatting = true;
                                setData("playbacksettingstatus", sdCardStatus);
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDCARDNEED_REINIT));
                            } else if (((String) ret.get("status")).equals("ready") || ((String) ret.get("status")).equals("recording") || ((String) ret.get("status")).equals("full")) {
                                sdCardStatus.formatting = false;
                                // For a usable card the "total" field is stored in freeBytes and
                                // the "free" field in freeKb; updateStorageInfo divides them into
                                // GB and MB.
                                sdCardStatus.freeBytes = (String) ret.get("total");
                                sdCardStatus.freeKb = (String) ret.get("free");
                                setData("playbacksettingstatus", sdCardStatus);
                                // SDCARDOK is sent after 50 ms, behind the percentage message
                                // already queued, and starts the day list load.
                                statusHandler.sendMessageDelayed(statusHandler.obtainMessage(0, MessageType.SDCARDOK), 50);
                            } else {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDCARDINVALID));
                            }
                        } else {
                            // A 200 answer with no fields is handled like an unreachable camera.
                            statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                        }
                    } else {
                        Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                        statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                    }
                } else {
                    Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardStatus)");
                }
            }
        });
    }

    /**
     * Draws the used-space bar and a caption built from the stored sizes. Example: freeBytes
     * "8388608" / 1048576 gives 8.0 GB total and freeKb "512000" / 1024 gives 500.0 MB free, shown
     * as "500.0 MB <available> 8.0 GB".
     */
    @SuppressLint("DefaultLocale")
    protected void updateStorageInfo() {
        if (sdCardStatus == null) {
            progressBar.setProgress(0);
            // With no status yet a fixed placeholder caption and an empty bar are shown.
            captionDetail.setText("[xx MB free out of yy GB]");
        } else {
            String available = getResources().getString(R.string.camera_playback_settings_available_size);
            String free = getResources().getString(R.string.mb);
            String total = getResources().getString(R.string.gb);
            // Both stored sizes are strings parsed here as floats.
            float totalNum = Float.parseFloat(sdCardStatus.freeBytes);
            float freeNum = Float.parseFloat(sdCardStatus.freeKb);
            float t = totalNum / (1024 * 1024);
            float f = freeNum / 1024;
            // The sizes are rounded to two decimals, half up; t takes the rounded free size in MB
            // and f the rounded total in GB, so the caption reads free first, then total.
            BigDecimal tBD = new BigDecimal(t);
            BigDecimal fBD = new BigDecimal(f);
            t = fBD.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            f = tBD.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            String msg = t + " " + free + " " + available + " " + f + " " + total;

            progressBar.setProgress(sdCardStatus.progress);
            captionDetail.setText(msg);
        }
    }

    /**
     * Only the day level allows the calendar, and only the clip level outside edit mode allows
     * delete.
     */
    @Override
    protected void onDateListUpdated() {
        // Current level in hierarchy
        if (viewMode == MODE_DATE) {
            calendarButton.setEnabled(true);
            deleteButton.setEnabled(false);
        } else if (viewMode == MODE_TIME) {
            calendarButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else if (viewMode == MODE_CLIP) {
            calendarButton.setEnabled(false);
            if (!editMode) {
                deleteButton.setEnabled(true);
            } else {
                deleteButton.setEnabled(false);
            }
        }
    }

    /**
     * The top bar's menu shows only on the day list; the lower levels show its back button
     * instead, which calls goBack.
     */
    protected void updateMenuVisibility() {
        if (viewMode == MODE_DATE) {
            actionMenuLayout.setVisibility(View.VISIBLE);
            actionBackButton.setVisibility(View.GONE);
        } else if (viewMode == MODE_TIME) {
            actionMenuLayout.setVisibility(View.GONE);
            actionBackButton.setVisibility(View.VISIBLE);
        } else if (viewMode == MODE_CLIP) {
            actionMenuLayout.setVisibility(View.GONE);
            actionBackButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Titles come from the arguments set on item taps: the hour level shows the day, the clip
     * level shows the day followed by the hour range.
     */
    protected void updateTitle() {
        if (viewMode == MODE_DATE) {
            subtitleText.setText(getString(R.string.camera_playback_txt));
        } else if (viewMode == MODE_TIME) {
            Bundle extras = getArguments();
            subtitleText.setText(extras.getString("titleTime"));
        } else if (viewMode == MODE_CLIP) {
            Bundle extras = getArguments();
            subtitleText.setText(extras.getString("titleTime") + " " +
                    extras.getString("titleClip"));
        }
    }

    /**
     * Requests one page of days through requestFirstPlaybackPage, so each page, continuation pages
     * included, starts after a 3-second delay. Example: with total_page "3" and pageIndex 1 the
     * handler asks for page 2, then page 3, and only then posts SDSHOWDATA or SDREFRESHDATA.
     */
    @SuppressLint("DefaultLocale")
    protected void loadDateList(final boolean isRefresh, final boolean isContinuous) {
        requestFirstPlaybackPage(pageIndex, new ResultCallback() {
            @SuppressWarnings("Convert2streamapi") @Override
            public void onResult(Result result) {
                if (result != null) {
                    if (result.status == HttpURLConnection.HTTP_OK) {
                        Map ret = (Map) result.data;
                        if (ret != null) {
                            Logger.info(logTag, "onSDCardListener", "Trace: onSDPlaybackList ret = " + ret);
                            // The card state may come as "sd_status" or "status"; the first key
                            // present decides.
                            String sdStatus = (String) ret.get("sd_status");
                            if (sdStatus == null) {
                                sdStatus = (String) ret.get("status");
                            }
                            // An invalid card ends the load here without touching the day list or
                            // paging state.
                            if (sdStatus.equals("invalid")) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDCARDINVALID));
                                return;
                            } else {
                                // Only the first page of a load clears the list; continuation
                                // pages append to it.
                                if (!isContinuous) {
                                    dateItems.clear();
                                }
                                // retrieve dateList from camera
                                int totalPage;
                                try {
                                    // A missing or non-numeric page count is treated as 0, so no
                                    // items are read and paging stops.
                                    totalPage = Integer.valueOf((String) ret.get("total_page"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    totalPage = 0;
                                }
                                // items holds records separated by ":" whose fields are separated
                                // by "|"; only the first field of each, the day folder name, is
                                // used.
                                if (totalPage != 0) {
                                    String items = (String) ret.get("items");
                                    if (items != null) {
                                        // parsed by ":|"
                                        if (items.contains(":")) {
                                            for (String param : items.split(":")) {
                                                addDateFromParts(param.split("\\|"));
                                            }
                                        } else {
                                            addDateFromParts(items.split("\\|"));
                                        }
                                    }
                                }

                                // More pages remaining sets hasNextPage and moves to the next
                                // page; the last page resets pageIndex to 1 for the next load.
                                if (totalPage > pageIndex) {
                                    hasNextPage = true;
                                    pageIndex++;
                                } else {
                                    hasNextPage = false;
                                    pageIndex = 1;
                                }
                            }
                        }

                        // Load the next page or show the list
                        if (hasNextPage) {
                            // hasNextPage decides between another page and display; isRefresh only
                            // chooses between the two display messages.
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDSHOWMORE));
                        } else if (isRefresh) {
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDREFRESHDATA));
                        } else {
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDSHOWDATA));
                        }
                    } else {
                        Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                        // A 400 is shown as an unreadable card; any other error closes the page
                        // through CONNECT_FAIL.
                        if (result.status != HttpURLConnection.HTTP_BAD_REQUEST) {
                            statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                        } else {
                            statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.SDCARDINVALID));
                        }
                    }
                } else {
                    Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardDateList)");
                }
            }

            // Each record adds only its first field as a day.
            private void addDateFromParts(String[] parts) {
                addDateItem(parts[0]);
            }
        });
    }

    /**
     * Adds one day, given as an eight-character year-month-day folder name, unless it is empty or
     * already listed.
     */
    @Override
    protected void addDateItem(String sDate) {
        if (sDate == null || sDate.length() == 0) {
            return;
        }

        // Duplicates are found by joining each held day's parts back into the folder name and
        // comparing without regard to case.
        for (int i = 0; i < dateItems.size(); i++) {
            RecordKey dateObj = dateItems.get(i);
            String currentDate = dateObj.major + dateObj.minor + dateObj.sub;
            if (currentDate.equalsIgnoreCase(sDate)) {
                return;
            }
        }

        // Names of nine characters or more are skipped; the rest are cut into a 4-character year,
        // 2-character month and 2-character day.
        if (sDate.length() < 9) {   // must be 8 to append "-"
            String sY = sDate.substring(0, 4);
            String sM = sDate.substring(4, 6);
            String sD = sDate.substring(6, 8);
            dateItems.add(new RecordKey(sY, sM, sD));
            Logger.info(logTag, "setListItem", "Trace: Add DateItem = " + sY + "-" + sM + "-" + sD);
        }
    }

    /**
     * Requests one page of hour folders for the day held in the "date" argument; a continued load
     * keeps the advanced pageIndex and appends, a fresh one restarts at page 1 and replaces the
     * list.
     */
    @SuppressWarnings("Convert2streamapi")
    protected void loadTimeList(final boolean isRefresh, final boolean isContinuous) {
        String date = getArguments().getString("date");
        Logger.info(logTag, "getSDPlaybackTime", "Trace: date = " + date);
        // A fresh load must start from page 1 even if an earlier level left pageIndex elsewhere.
        if (!isContinuous) {
            pageIndex = 1;
        }

        requestPlaybackPageForPath(date, pageIndex, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (result != null) {
                    if (result.status == HttpURLConnection.HTTP_OK) {
                        Map ret = (Map) result.data;
                        if (ret != null) {
                            Logger.info(logTag, "onSDCardListener", "Trace: onSDPlaybackList ret = " + ret);
                            if (!isContinuous) {
                                timeItems.clear();
                            }
                            // addTimeItems also updates hasNextPage and pageIndex, which the
                            // message choice below reads.
                            addTimeItems(ret);
                        } else {
                            Logger.info(logTag, "onSDCardListener", "Trace: onSDPlaybackList ret = null");
                            // No data ends the page chain so the hours gathered so far are shown.
                            hasNextPage = false;
                        }

                        // Load the next page or show the list
                        if (hasNextPage) {
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDSHOWMORE));
                        } else if (isRefresh) {
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDREFRESHDATA));
                        } else {
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDSHOWDATA));
                        }
                    } else {
                        Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                        statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                    }
                } else {
                    Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
                }
            }
        });
    }

    /**
     * Adds the hour folders of one page and advances paging: with total_page "2" and pageIndex 1
     * it sets hasNextPage and moves to page 2, and on page 2 it resets to 1. A total_page of 0
     * adds nothing and leaves hasNextPage and pageIndex as they were.
     */
    protected void addTimeItems(Map<String, String> ret) {
        int totalPage = Integer.valueOf(ret.get("total_page"));
        if (totalPage != 0) {
            String items = ret.get("items");
            // Records are ":"-separated with "|"-separated fields, as in the day list; only the
            // first field is used.
            if (items.contains(":")) {  // check param is more than one
                for (String param : items.split(":")) {
                    addTimeItemFromParts(param.split("\\|"));
                }
            } else {
                addTimeItemFromParts(items.split("\\|"));
            }

            if (totalPage > pageIndex) {
                hasNextPage = true;
                pageIndex++;
            } else {
                hasNextPage = false;
                pageIndex = 1;
            }
        }
    }

    /**
     * Only first fields that parse as a non-negative integer become hours; anything else is
     * skipped, its parse error printed.
     */
    private void addTimeItemFromParts(String[] parts) {
        try {
            int p = Integer.valueOf(parts[0]);
            if (p >= 0) {
                addTimeItem(parts[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps each hour index once, comparing without regard to case; the range text is built only
     * for the log line.
     */
    protected void addTimeItem(String sTime) {
        // check duplicated time item
        for (int i = 0; i < timeItems.size(); i++) {
            IndexedItem timeObj = timeItems.get(i);
            String currentTime = timeObj.index;
            if (currentTime.equalsIgnoreCase(sTime)) {
                return;
            }
        }

        IndexedItem object = new IndexedItem(sTime);
        timeItems.add(object);
        String range = formatTimeRange(sTime);
        Logger.info(logTag, "setListItem", "Trace: Add TimeItem = " + range);
    }

    /**
     * Turns an hour index into a one-hour range, for example "13" into "01:00 PM - 02:00 PM" and
     * "23" into "11:00 PM - 00:00 AM"; text that is not a number yields an empty string.
     */
    @SuppressLint("DefaultLocale") @SuppressWarnings("UnusedAssignment")
    protected String formatTimeRange(String sTime) {
        String range = "";
        try {
            range = formatHour(Integer.valueOf(sTime));
            range += " - " + formatHour(Integer.valueOf(sTime) + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return range;
    }

    /**
     * Formats an hour on a 12-hour clock: 0 gives "00:00 AM", 12 gives "12:00 PM", 15 gives "03:00
     * PM".
     */
    @SuppressLint("DefaultLocale") @SuppressWarnings("UnusedAssignment")
    protected String formatHour(int time) {
        // Reducing modulo 24 lets the end hour of 23 wrap to 0; a negative value stays negative,
        // matches neither branch and gives null.
        time = time % 24;
        String sTime = null;
        if (time >= 12 && time < 24) {
            // Noon keeps 12 while later hours subtract 12, so the afternoon runs "12", "01", "02"
            // up to "11".
            if (time == 12) {
                sTime = String.format("%02d", time) + ":00 PM";
            } else {
                time = time - 12;
                sTime = String.format("%02d", time) + ":00 PM";
            }
        } else if (time >= 0 && time < 12) {
            sTime = String.format("%02d", time) + ":00 AM";
        }
        return sTime;
    }

    /**
     * Sorts the hours, sets a new adapter and updates buttons, bar and title; an empty list shows
     * the empty view instead and leaves the bar as it was.
     */
    protected void updateTimeList() {
        try {
            if (timeItems.size() > 0) {
                noVideoLayout.setVisibility(View.GONE);
                playbackList.setVisibility(View.VISIBLE);
                // Replacing the adapter during a fling would leave the list scrolling over new
                // rows, so the fling is stopped first.
                if (isScrolling) {
                    AppUtils.stopListFling(playbackList);
                }

                // IndexedItem supplies the ordering; pages can arrive in any order and are sorted
                // only here.
                Collections.sort(timeItems);

                TimeListAdapter timeAdapter = new TimeListAdapter(timeItems);
                playbackList.setAdapter(timeAdapter);

                onDateListUpdated();
                updateMenuVisibility();
                updateTitle();
                Logger.info(logTag, "updateTimeList", "Trace: Get time list");
            } else {
                noVideoLayout.setVisibility(View.VISIBLE);
                playbackList.setVisibility(View.GONE);
                Logger.info(logTag, "updateTimeList", "Trace: Time list empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "updateTimeList", e.getMessage());
        }
    }

    /**
     * Requests one page of clips from the "date/time" folder. totalPage stays non-zero only when
     * another page remains, and that alone decides whether SDSHOWMORE follows.
     */
    @SuppressWarnings("unchecked")
    protected void loadClipList(final boolean isRefresh, final boolean isContinuous) {
        String path = getArguments().getString("date") + "/" +
                getArguments().getString("time");
        // The thumbnail loader and any download work on clipItems, so both are stopped before the
        // list is cleared or extended.
        stopPlaybackTasks();
        if (!isContinuous) {
            pageIndex = 1;
        }

        requestClipList(path, pageIndex, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (result != null) {
                    int totalPage;
                    if (result.status == HttpURLConnection.HTTP_OK) {
                        Map ret = (Map) result.data;
                        if (ret != null) {
                            Logger.info(logTag, "onSDCardListener", "Trace: onSDPlaybackList ret = " + ret);
                            // Only a fresh load clears the clips; continuation pages append.
                            if (!isContinuous) {
                                clipItems.clear();
                            }
                            totalPage = Integer.valueOf((String) ret.get("total_page"));
                            if (totalPage != 0) {
                                // Each ":"-separated record is split on "|" and its first field
                                // checked for the .mp4 extension.
                                String[] paramList = ((String) ret.get("items")).split(":");
                                for (int i = 0; i < paramList.length; i++) {
                                    addClipFromParts(paramList[i].split("\\|"));
                                }

                                // On the last page totalPage is zeroed and pageIndex reset, so the
                                // handler shows the list instead of asking again.
                                if (totalPage > pageIndex) {
                                    pageIndex++;
                                } else {
                                    pageIndex = 1;
                                    totalPage = 0;
                                }
                            } else {
                                totalPage = 0;
                            }
                        } else {
                            totalPage = 0;
                        }

                        // Load the next page or show the list
                        if (totalPage != 0) {
                            // The same three outcomes as the other levels: another page, a
                            // refreshed list, or a first display.
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDSHOWMORE));
                        } else if (isRefresh) {
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDREFRESHDATA));
                        } else {
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDSHOWDATA));
                        }
                    } else {
                        Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                        statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                    }
                } else {
                    Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardClipList)");
                }
            }

            // Only names containing ".mp4" are kept; each clip gets the name with ".mp4" removed,
            // the type "mp4" and the name as received.
            @SuppressWarnings("Convert2streamapi")
            private void addClipFromParts(String[] parts) {
                if (parts[0].contains(".mp4")) {
                    clipItems.add(new RecordingItem(parts[0].replace(".mp4", ""), "mp4", parts[0]));
                }
            }
        });
    }

    // Load thumbnails and update list asynchronously
    protected void startThumbnailLoader() {
        // Stop loader if already started
        if (thumbnailLoader != null) {
            // At most one loader runs: an older one is cancelled before the new one is built.
            thumbnailLoader.cancel();
        }

        String path = getArguments().getString("date") + "/" +
                getArguments().getString("time");
        // The loader gets the handler that redraws rows, the shared clipItems, the current folder,
        // the download folder and the thumbnail width in pixels.
        thumbnailLoader = new ThumbnailThread(getActivity(), thumbnailHandler, clipItems);
        thumbnailLoader.configure(cameraInfo, path, localDirectory,
                getResources().getDimensionPixelSize(R.dimen.thumbnail_width));
        thumbnailLoader.start();
    }

    /**
     * Called before any change to clipItems and on pause or destroy. The loader is cancelled but
     * kept, while the download task is cleared after it is detached and cancelled.
     */
    protected void stopPlaybackTasks() {
        if (thumbnailLoader != null) {
            thumbnailLoader.cancel();
        }

        if (playbackDownloadTask != null) {
            playbackDownloadTask.detach();
            playbackDownloadTask.cancel(true);
            // Clearing the field lets a later call skip the download branch and its wait-view
            // change.
            playbackDownloadTask = null;
            WaitViewHelper.showWaitView(getActivity(), false, "");
        }
    }

    /**
     * Sorts the clips, gives every clip a thumbnail, sets a new adapter, updates buttons, bar and
     * title and starts the thumbnail loader. An empty list shows the empty view and starts no
     * loader.
     */
    protected void updateClipList() {
        try {
            if (clipItems.size() > 0) {
                noVideoLayout.setVisibility(View.GONE);
                playbackList.setVisibility(View.VISIBLE);
                if (isScrolling) {
                    AppUtils.stopListFling(playbackList);
                }

                // RecordingItem supplies the order, so rows keep a fixed order across pages and
                // reloads.
                Collections.sort(clipItems);
                // Default images are set before the adapter is built so every row has a bitmap to
                // draw until the loader supplies the real one.
                setDefaultThumbnails(clipItems);
                clipAdapter = new ClipListAdapter(clipItems);
                playbackList.setAdapter(clipAdapter);

                onDateListUpdated();
                updateMenuVisibility();
                updateTitle();
                Logger.info(logTag, "updateClipList", "Trace: Get clip list");

                // Load thumbnails and update list asynchronously
                startThumbnailLoader();
            } else {
                // With no clips the loader is not started, so one that was cancelled earlier stays
                // cancelled.
                noVideoLayout.setVisibility(View.VISIBLE);
                playbackList.setVisibility(View.GONE);
                Logger.info(logTag, "updateClipList", "Trace: Clip list empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "updateClipList", e.getMessage());
        }
    }

    // Default thumbnail for clips without one
    protected void setDefaultThumbnails(List<RecordingItem> input) {
        // A single decoded and shrunk default bitmap is shared by every clip without a thumbnail;
        // clips that already have one keep it.
        try {
            Resources resource = getActivity().getResources();
            Bitmap defaultBitmap = BitmapFactory.decodeResource(resource, R.drawable.default_thumbnail);
            int thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
            // The default image is scaled to the same thumbnail width the loader uses.
            defaultBitmap = AppUtils.shrinkBitmap(thumbnailWidth, defaultBitmap);
            for (int i = 0; i < input.size(); i++) {
                if (input.get(i).thumbnail == null) {
                    input.get(i).thumbnail = defaultBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "setDefaultBitmap", e.getMessage());
        }
    }

    // Choose whether recording continues when the card is full
    protected void showFormatModeDialog() {
        // Shows two checkboxes for the card-full behaviour, checked from the stored recycle mode:
        // 0 checks stop, 1 or any other value checks continue.
        final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);
        dialog.setContentView(R.layout.cam_playback_format_mode);

        Button buttonDone = (Button) dialog.getWindow().findViewById(R.id.buttonDone);
        final CheckBox continueCheck = (CheckBox) dialog.getWindow().findViewById(R.id.playback_continue_check);
        final CheckBox stopCheck = (CheckBox) dialog.getWindow().findViewById(R.id.playback_stop_recording_check);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Any value other than 0, including the -1 set when a response had no data, shows continue
        // as selected.
        switch (sdCardStatus.sdCardStatus) {
            case 0:
                continueCheck.setChecked(false);
                stopCheck.setChecked(true);
                break;
            case 1:
            default:
                continueCheck.setChecked(true);
                stopCheck.setChecked(false);
                break;
        }

        continueCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                continueCheck.setChecked(true);
                stopCheck.setChecked(false);

                // The camera is only asked to change mode when the choice differs from the stored
                // one; its answer reaches onResult with OPCODE_63.
                if (sdCardStatus.sdCardStatus != 1) {
                    WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.saving));
                    sdCardApi.setRecycleMode("1", PlaybackMainLandFragment.this);    // Continue recording if full
                }
            }
        });

        stopCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                continueCheck.setChecked(false);
                stopCheck.setChecked(true);

                // Same rule for stopping: mode "0" is sent only when the stored mode is not
                // already 0.
                if (sdCardStatus.sdCardStatus != 0) {
                    WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.saving));
                    sdCardApi.setRecycleMode("0", PlaybackMainLandFragment.this);    // Stop recording if full
                }
            }
        });

        dialog.show();
    }

    /**
     * Confirms a format: the CODE_1700 tag dismisses, shows the formatting wait view and sends the
     * format command, whose answer reaches onResult with OPCODE_64; CODE_1701 only dismisses.
     */
    @Override
    protected void showFormatDialog() {
        formatDialog = ((DialogHost) getActivity()).createTwoButtonDialog(
                getString(R.string.cancel), getString(R.string.format), getString(R.string.alert),
                getString(R.string.camera_playback_settings_format_msg), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View v) {
                        // The pressed button is told apart by its integer tag.
                        if ((int) v.getTag() == CustomDialog.CODE_1701) {
                            formatDialog.dismiss();
                        } else if ((int) v.getTag() == CustomDialog.CODE_1700) {
                            formatDialog.dismiss();
                            WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.INDICATOR_FORMATTING));
                            sdCardApi.formatSdCard(PlaybackMainLandFragment.this);
                        }
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                        return;
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                        return;
                    }
                }, false);
        formatDialog.show();
    }

    /**
     * Redraws the card-full row from the stored recycle mode: 1 shows the overwrite hint, 0 the
     * stop text, and any other value greys and disables the row.
     */
    @SuppressWarnings("UnusedAssignment")
    @Override
    protected void onSdFull() {
        if (sdCardStatus != null) {
            // check for full card and show alert msg
            if (sdCardStatus.sdCardStatus == 1) {                   // Overwrite
                sdFullTitle.setTextColor(getResources().getColor(R.color.black));
                sdFullDetail.setText(getString(R.string.camera_playback_settings_full_hint));
                sdFullDetail.setVisibility(View.VISIBLE);
                sdFullLayout.setEnabled(true);
            } else if (sdCardStatus.sdCardStatus == 0) {            // Stop
                sdFullTitle.setTextColor(getResources().getColor(R.color.black));
                sdFullDetail.setText(getString(R.string.SD_FORMAT_FOOTER_STOP));
                sdFullDetail.setVisibility(View.VISIBLE);
                sdFullLayout.setEnabled(true);
            } else {                                                // Error
                // Reached for -1, which onResult sends when the camera's answer had no data.
                sdFullTitle.setTextColor(getResources().getColor(R.color.gray));
                sdFullDetail.setVisibility(View.GONE);
                sdFullLayout.setEnabled(false);
            }
        }
    }

    // Delete methods
    private boolean allClipsSelected() {
        // return false if at least one clip in this folder isn't selected
        try {
            // Returns false at the first unmarked clip, true when every clip is marked, including
            // an empty list; a failure during the scan also returns false.
            for (int i = 0; i < clipItems.size(); i++) {
                RecordingItem item = clipItems.get(i);
                if (!item.marked) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the marked clips from the list, deletes their local files, then deletes either the
     * whole hour folder or the listed files on the camera. Example: with clips a, b and c where a
     * and c are marked, videoList becomes "a.mp4:c.mp4", picList "a.jpg:c.jpg" and clipItems keeps
     * only b.
     */
    protected void deleteSelectedClips() {
        String videoList = "";
        String picList = "";
        // The thumbnail loader shares clipItems, so it is stopped before clips are removed.
        stopPlaybackTasks();
        WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.saving));

        // clip list
        for (int i = 0; i < clipItems.size(); i++) {
            RecordingItem recordItem = clipItems.get(i);
            if (recordItem.marked) {
                Logger.info(logTag, "doDeleteClip", "Trace: clipList delete selected, name = " + recordItem.fileName);
                // Each marked clip adds its video and picture names followed by ":", so the lists
                // are ":"-separated.
                videoList = videoList.concat(recordItem.fileName + ".mp4:");
                picList = picList.concat(recordItem.fileName + ".jpg:");
                // Stepping i back after a removal keeps the next clip, now at the same index, from
                // being skipped.
                clipItems.remove(i);
                i--;
            }
        }
        if (videoList.length() > 0) {
            // The trailing ":" is cut off; empty lists stay empty.
            videoList = videoList.substring(0, videoList.length() - 1);
        }
        if (picList.length() > 0) {
            picList = picList.substring(0, picList.length() - 1);
        }
        Logger.info(logTag, "doDeleteClip", "Trace: clipList delete videoList = " + videoList);
        Logger.info(logTag, "doDeleteClip", "Trace: clipList delete picList = " + picList);

        // Full path for all clips in folder
        String path = getArguments().getString("date") + "/" +
                getArguments().getString("time");

        // Delete the local copies of the clips
        deleteLocalFiles(videoList);
        // Local copies are looked up by the plain names in the two lists inside localDirectory.
        deleteLocalFiles(picList);

        // Remove the folder if all clips are deleted
        if (allClipsSelected()) {
            // The marked clips were removed above, so every remaining clip is unmarked and this
            // branch runs only when clipItems is now empty, that is when all clips were selected.
            // The path "date/time" is split at the slash: dir takes the day and date the hour.
            int index = path.indexOf("/");
            String dir = path.substring(0, index);
            String date = path.substring(index + 1, path.length());
            // The folder request names the hour folder inside "/day", with type "video".
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("type", "video");
            params.put("path", "/" + dir);
            params.put("name", date);

            // Attempt to delete the folder
            final String pathTmp = path;
            final String videoTmp = videoList;
            final String picTmp = picList;
            sdCardApi.deletePlaybackItems(params, new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    if (result != null) {
                        if (result.status == HttpURLConnection.HTTP_OK) {
                            // The callback may run off the main thread, so the wait view and level
                            // change are posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));

                                    // Go back to refreshed folder list
                                    loadTimeList(true, false);
                                    // Setting MODE_CLIP lets goBack step up to the hour level; the
                                    // refreshed hour list from loadTimeList then arrives as
                                    // SDREFRESHDATA and is drawn at that level.
                                    viewMode = MODE_CLIP;
                                    goBack();
                                }
                            });
                        } else {
                            // If the folder could not be removed, its videos and pictures are
                            // deleted by name instead.
                            deleteRemoteItem(pathTmp, videoTmp, "video");
                            deleteRemoteItem(pathTmp, picTmp, "picture");
                        }
                    }
                }
            });
        } else {
            // With some clips left, only the marked files are deleted, videos and pictures in two
            // requests.
            deleteRemoteItem(path, videoList, "video");
            deleteRemoteItem(path, picList, "picture");
        }
    }

    /**
     * Deletes each ":"-separated name from localDirectory when the file exists; a failure on one
     * name is logged and the rest are still tried.
     */
    protected void deleteLocalFiles(String filePath) {
        String[] paramList = filePath.split(":");
        for (int i = 0; i < paramList.length; i++) {
            try {
                String localPath = localDirectory + paramList[i];
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                    Logger.info(logTag, "deleteLocalFile", "Trace: deleteLocalFile = " + paramList[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(logTag, "deleteLocalFile", e.getMessage());
            }
        }
    }

    /**
     * Sends one delete request for a ":"-separated list of names of one type in a folder. Only the
     * video request reports success through SDCARD_DELETE; any error status closes the page
     * through CONNECT_FAIL.
     */
    protected void deleteRemoteItem(String path, String list, final String type) {
        new StringBuilder().append(list);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        // Paths are sent with a leading slash, as in the list requests.
        params.put("path", "/" + path);
        params.put("name", list);
        Logger.info(logTag, "deleteItemsFromPlaybackList", "Trace: ### param = " + params);
        sdCardApi.deletePlaybackItems(params, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (result != null) {
                    if (result.status == HttpURLConnection.HTTP_OK) {
                        Map ret = (Map) result.data;
                        if (ret != null) {
                            Logger.info(logTag, "onCmdRcv", "Trace: deleteFilesFromSDPlaybackList onCmdRcv ret = " + ret);
                            // Only the video answer posts a success message, so one success is
                            // reported per delete rather than two.
                            if (type.equals("video")) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDCARD_DELETE));
                            }
                        } else {
                            // An empty answer posts 1, which statusHandler logs as a failed
                            // delete.
                            statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.SDCARD_DELETE));
                        }
                    } else {
                        Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                        statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                    }
                } else {
                    Logger.error(logTag, "onCmdRcv", "Error empty result (deleteFilesFromSDPlaybackList)");
                }
            }
        });
    }

    /**
     * True shows the bottom Cancel and Apply buttons for edit mode; false removes the bottom bar.
     */
    protected void setBottomBar(boolean showCancelAndDone) {
        if (showCancelAndDone) {
            BottomBarConfig barConfig = new BottomBarConfig();
            barConfig.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
            barConfig.leftText = getString(R.string.cancel);
            barConfig.rightText = getString(R.string.apply);
            applyBottomBarConfig(barConfig);
        } else {
            applyBottomBarConfig((BottomBarConfig) null);
        }
    }

    /**
     * Clears all marks, hides the select-all row, restores the hidden buttons and redraws the
     * clips, whose rows then hide their checkboxes.
     */
    protected void exitEditMode() {
        editMode = false;
        for (int i = 0; i < clipItems.size(); i++) {
            clipItems.get(i).marked = false;
        }
        selectAllCheckBox.setChecked(false);
        selectAllView.setVisibility(View.GONE);
        refreshButton2.setEnabled(true);
        deleteButton.setEnabled(true);

        // Show buttons
        calendarButton.setVisibility(View.VISIBLE);
        refreshButton2.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        setBottomBar(false);

        // The redraw also calls onDateListUpdated, which re-enables delete outside edit mode and
        // keeps the calendar disabled at the clip level.
        updateClipList();
    }

    /**
     * Asks before removing clips: CODE_1700 deletes the marked clips, CODE_1701 cancels; both then
     * leave edit mode.
     */
    protected void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = ((DialogHost) getActivity()).createTwoButtonDialog(
                    getString(R.string.cancel), getString(R.string.remove),
                    getString(R.string.alert), getString(R.string.remove_clips_message),
                    new CustomDialog.ViewEventListener() {
                        @Override
                        public void onViewClick(View v) {
                            // Cancelling clears every mark, since exitEditMode resets them.
                            if ((int) v.getTag() == CustomDialog.CODE_1701) {
                                deleteDialog.dismiss();
                                exitEditMode();
                            } else if ((int) v.getTag() == CustomDialog.CODE_1700) {
                                deleteDialog.dismiss();
                                // deleteSelectedClips reads the marks before exitEditMode clears
                                // them, so this order must be kept.
                                deleteSelectedClips();
                                exitEditMode();
                            }
                        }

                        @Override
                        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) { }

                        @Override
                        public void onItemClick2(AdapterView<?> arg0, View view, int position, long id) { }
                    }, false);
        }
        // Touches outside the dialog do not close it, so edit mode ends only through one of its
        // two buttons.
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.show();
    }

    /**
     * The left bottom button is Cancel: all marks are dropped and the list returns to normal mode.
     */
    @Override
    protected void onLeftClick() {
        // This is Cancel
        exitEditMode();
    }

    /**
     * With no clip marked, Apply acts as Cancel; otherwise the confirmation dialog decides.
     */
    @Override
    protected void onRightClick() {
        // This is Done
        if (hasSelectedClips()) {
            showDeleteDialog();
        } else {    // forward to Cancel
            exitEditMode();
        }
    }

    // Custom header view
    protected void createHeaderView() {
        // Builds the select-all header once and keeps it attached to the list; it stays hidden
        // until edit mode shows it.
        Logger.info(logTag, "createCustomHeaderView", "Trace: HeaderViewsCount = " + playbackList.getHeaderViewsCount());

        try {
            // The header views are created only on the first call; later calls reuse them.
            if (headerContainer == null) {
                // Inflate header view
                headerContainer = new LinearLayout(getActivity());
                headerContainer.setOrientation(LinearLayout.VERTICAL);
                selectAllView =  LayoutInflater.from(getActivity()).inflate(R.layout.cam_playback_list_item, null);
                selectAllTitle = (TextView) selectAllView.findViewById(R.id.playback_item_title);
                selectAllCheckBox = (CheckBox) selectAllView.findViewById(R.id.playback_item_check);

                selectAllTitle.setText(getString(R.string.PLAYBACK_TABLE_SELECT_ALL));
                selectAllView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row flips the box and applies the new state to the clips.
                        selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
                        selectAllClips(selectAllCheckBox.isChecked());
                    }
                });
                // A tap on the box itself has already flipped it, so its current state is applied
                // as is.
                selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Change to match new select state after click
                        selectAllClips(selectAllCheckBox.isChecked());
                    }
                });

                headerContainer.addView(selectAllView);
                // Adding the header shifts every list position by one, which the item click
                // handler undoes.
                playbackList.addHeaderView(headerContainer);
                selectAllView.setVisibility(View.GONE);
            }

            // Add header container to listview if it is not yet added
            if (playbackList.getHeaderViewsCount() == 0) {
                // Re-adds the same container when the list has no header, for instance after the
                // list is created again with the views kept.
                playbackList.addHeaderView(headerContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "createCustomHeaderView", e.getMessage());
        }
    }

    /**
     * True as soon as one clip is marked; an empty list gives false.
     */
    protected boolean hasSelectedClips() {
        boolean hasSelected = false;
        for (int i = 0; i < clipItems.size(); i++) {
            if (clipItems.get(i).marked) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    /**
     * True marks every clip and redraws the rows; false changes no marks, so unchecking select-all
     * leaves each clip's checkbox as it was.
     */
    protected void selectAllClips(boolean select) {
        if (select) {
            for (int i = 0; i < clipItems.size(); i++) {
                clipItems.get(i).marked = true;
            }
            clipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads six characters after the first "_" as hours, minutes and seconds: a name "x_123456"
     * gives "12:34:56". Without an underscore the reading starts at the first character; a name
     * too short falls back to "00:00:00".
     */
    protected String parseClipTime(String name) {
        String formatedTime = "00:00:00";
        // The time follows the first "_" of the file name
        int start = name.indexOf("_") + 1;
        try {
            // substring throws when fewer than six characters follow, and the catch keeps the
            // default.
            formatedTime = String.format("%s:%s:%s",
                    name.substring(start, start + 2),
                    name.substring(start + 2, start + 4),
                    name.substring(start + 4, start + 6));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "getClipTime", e.getMessage());
        }
        return formatedTime;
    }

    /**
     * All list requests share these parameters: video type, a page size of 100 and the page
     * number. A null path asks for the top level, that is the day list.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void requestPlaybackPage(String path, int page, ResultCallback callback) {
        Map params = new HashMap();
        params.put("type", "video");
        // The camera returns up to 100 records per page, and total_page in the answer drives the
        // loaders' paging.
        params.put("pagesize", 100);
        params.put("page", page);
        if (path != null) {
            params.put("path", "/" + path);
        }
        sdCardApi.getPlaybackList(params, callback);
    }

    // Wait 3 seconds for the first data request
    @Override
    protected void requestFirstPlaybackPage(final int page, final ResultCallback callback) {
        // Every day-list page, including continuation pages, is requested after a 3000 ms delay.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                requestPlaybackPage(null, page, callback);
            }
        };
        // The Handler is created on the calling thread, so the delayed request starts on that
        // thread's looper.
        Handler pauseHandler = new Handler();
        pauseHandler.postDelayed(runnable, 3 * 1000);
    }

    /**
     * Hour lists are requested with the day folder as path.
     */
    @Override
    protected void requestPlaybackPageForPath(String path, int page, ResultCallback callback) {
        requestPlaybackPage(path, page, callback);
    }

    /**
     * Clip lists are requested with the "day/hour" path; the request is the same list call as for
     * hours.
     */
    protected void requestClipList(String path, int page, ResultCallback callback) {
        requestPlaybackPage(path, page, callback);
    }

    // Recording mode and format command responses
    @SuppressWarnings("unchecked") @Override
    public void onResult(Result result) {
        // Receives the answers to the recycle-mode and format commands sent with this fragment as
        // callback. A recycle answer becomes SDCARDFULLSTATUS, a format answer becomes SDCARDOK or
        // SDCARDNEED_REINIT.
        if (result != null) {
            if (result.status == HttpURLConnection.HTTP_OK) {
                // The "recycle" field is parsed as the new mode, 0 for stop and 1 for overwrite.
                if (result.code == CommandFacade.OPCODE_63) {
                    Map ret = (Map) result.data;
                    if (ret != null) {
                        if (ret.get("recycle") != null) {
                            statusHandler.sendMessage(statusHandler.obtainMessage(Integer.parseInt((String) ret.get("recycle")), MessageType.SDCARDFULLSTATUS));
                        } else {
                            // Without a "recycle" field the stored mode is flipped, 1 to 0 and
                            // anything else to 1, matching the change that was requested.
                            int recycle = (sdCardStatus.sdCardStatus == 1) ? 0 : 1;
                            statusHandler.sendMessage(statusHandler.obtainMessage(recycle, MessageType.SDCARDFULLSTATUS));
                        }                       // 0:Stop 1:Overwrite
                    } else {
                        // No data at all gives mode -1, which onSdFull shows as a greyed, disabled
                        // row.
                        statusHandler.sendMessage(statusHandler.obtainMessage(-1, MessageType.SDCARDFULLSTATUS));
                    }
                } else if (result.code == CommandFacade.OPCODE_64) {
                    // For the format command the result data is an Integer status, and only 200
                    // counts as success.
                    int code = (Integer) result.data;
                    Logger.info(logTag, "onFormat", "Trace: OnSDFormatListener code = " + code);
                    if (code == HttpURLConnection.HTTP_OK) {
                        // In night mode the status is read again before the list loads; otherwise
                        // the day list is reloaded straight away.
                        if (cameraData.isNightModeOn()) {
                            loadSdStatus();
                            // In night mode the status is read again, and loadSdStatus posts
                            // SDCARDOK for a usable card. Otherwise SDCARDOK is posted at once.
                        } else {
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDCARDOK));
                        }
                    } else {
                        statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.SDCARDNEED_REINIT));
                    }
                }
            } else {
                Logger.info(logTag, "onCmdRcv", "Trace: response = " + result.status);
                // A failed command closes the page only when its raw body mentions both
                // "Connection" and "refused"; other failures are only logged.
                if (result.rawBody.contains("Connection") && result.rawBody.contains("refused")) {
                    Logger.debug(logTag, "onCmdRcv", "Trace: Connection refused");
                    statusHandler.sendMessage(statusHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                }
            }
        } else {
            Logger.error(logTag, "onCmdRcv", "Error empty result");
        }
    }

    /**
     * Rows for the clip level, built over clipItems; each row shows the thumbnail, a title and
     * subtitle, an optional event icon and a checkbox visible only in edit mode.
     */
    @SuppressWarnings("Convert2streamapi")
    public class ClipListAdapter extends BaseAdapter {
        List<RecordingItem> items;

        public ClipListAdapter(List<RecordingItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, final ViewGroup parent) {
            // A position past the end of the list returns no view.
            if (items.size() <= position) {
                view = null;
                return view;
            }
            final RecordingItem item = items.get(position);
            final PlaybackItemHolder holder;

            // A new row is inflated and its views kept in a holder set as the tag; a recycled row
            // reuses the holder and only changes its contents.
            if (view == null) {
                // Inflate the vertical list view
                LayoutInflater viewInflater = LayoutInflater.from(getActivity());
                view = viewInflater.inflate(R.layout.cam_playback_video_item_land, null);

                // Setup item view holder for easy reference
                holder = new PlaybackItemHolder();
                holder.titleText = (TextView)view.findViewById(R.id.playback_video_title);
                holder.subtitleText = (TextView)view.findViewById(R.id.playback_video_format);
                holder.statusIcon = (ImageView)view.findViewById(R.id.playback_video_baby_event_icon);
                holder.selectBox = (CheckBox)view.findViewById(R.id.playback_video_check);
                holder.thumbnail = (ImageView)view.findViewById(R.id.playback_video_thumbnail);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.playback_video_loading);

                // Initialise item view properties
                if (PlaybackMainLandFragment.this.hasEventIcons) {
                    // With event icons the title is the file path and the subtitle a detection
                    // label chosen from the path's suffix.
                    holder.titleText.setText(item.filePath);

                    String sText = item.filePath;
                    // "_m.mp4" and "_ms.mp4" mark motion clips, "_s.mp4" sound clips; any other
                    // path shows the clip date and no icon.
                    if (sText.contains("_m.mp4") || sText.contains("_ms.mp4")) {
                        holder.subtitleText.setText(getActivity().getString(R.string.motion_detection));
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setBackgroundResource(R.drawable.liveview_indicator_motion_pressed);
                    } else if (sText.contains("_s.mp4")) {
                        holder.subtitleText.setText(getActivity().getString(R.string.sound_detection));
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setBackgroundResource(R.drawable.liveview_indicator_sound_pressed);
                    } else {
                        holder.subtitleText.setText(item.dateText);
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleText.setText(item.fileName);
                    holder.subtitleText.setText(item.dateText);
                    holder.statusIcon.setVisibility(View.GONE);
                }
                holder.selectBox.setChecked(item.marked);
                if (editMode) {
                    holder.selectBox.setVisibility(View.VISIBLE);
                } else {
                    holder.selectBox.setVisibility(View.GONE);
                }

                holder.thumbnail.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);

                // Assign the holder as the view's tag
                view.setTag(holder);

                holder.thumbnail.setVisibility(View.VISIBLE);
                // The row shows the clip's current bitmap, the default one until the thumbnail
                // loader replaces it and thumbnailHandler redraws.
                holder.thumbnail.setImageBitmap(item.thumbnail);
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                // Update views in existing item
                holder = (PlaybackItemHolder) view.getTag();

                // Recycled rows must reset every field, since the view may have shown another clip
                // with a different icon or mark.
                if (PlaybackMainLandFragment.this.hasEventIcons) {
                    holder.titleText.setText(item.filePath);

                    String sText = item.filePath;
                    // The path is lowercased here before the suffix tests, so suffixes in any
                    // letter case are matched.
                    sText = sText.toLowerCase();
                    if (sText.contains("_m.mp4") || sText.contains("_ms.mp4")) {
                        holder.subtitleText.setText(getActivity().getString(R.string.motion_detection));
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setBackgroundResource(R.drawable.liveview_indicator_motion_pressed);
                    } else if (sText.contains("_s.mp4")) {
                        holder.subtitleText.setText(getActivity().getString(R.string.sound_detection));
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setBackgroundResource(R.drawable.liveview_indicator_sound_pressed);
                    } else {
                        holder.subtitleText.setText(item.dateText);
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleText.setText(item.fileName);
                    holder.subtitleText.setText(item.dateText);
                    holder.statusIcon.setVisibility(View.GONE);
                }

                // The checkbox reflects the stored mark, so marks survive scrolling.
                holder.selectBox.setChecked(item.marked);
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageBitmap(item.thumbnail);
                holder.progressBar.setVisibility(View.INVISIBLE);

                if (editMode) {
                    holder.selectBox.setVisibility(View.VISIBLE);
                } else {
                    holder.selectBox.setVisibility(View.GONE);
                }
            } // end else of convertView
            return view;
        } // end of getView
    } // end ClipListAdapter class

    /**
     * Rows for the hour level, each labelled with the hour range of its index; the checkbox of the
     * shared row layout is hidden.
     */
    public class TimeListAdapter extends BaseAdapter {
        List<IndexedItem> items;

        public TimeListAdapter(List<IndexedItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A position past the end of the list returns no view.
            if (items.size() <= position) {
                return null;
            }

            CheckItemHolder contentHolder;
            IndexedItem item = items.get(position);
            // New rows get a holder with the title and checkbox; recycled rows only get a new
            // title.
            if (convertView == null) {
                // Inflate view
                LayoutInflater viewInflater = LayoutInflater.from(getActivity());
                convertView = viewInflater.inflate(R.layout.cam_playback_list_item, null);

                // Setup view holder
                contentHolder = new CheckItemHolder();
                contentHolder.nameText = (TextView)convertView.findViewById(R.id.playback_item_title);
                contentHolder.checkBox = (CheckBox)convertView.findViewById(R.id.playback_item_check);

                // Initialise view contents
                contentHolder.nameText.setText(formatTimeRange(item.index));
                // The checkbox is hidden once on creation, and recycled rows keep that state since
                // no other code here shows it.
                contentHolder.checkBox.setVisibility(View.GONE);

                // Assign holder as view tag
                convertView.setTag(contentHolder);
            } else {
                // Update view contents
                contentHolder = (CheckItemHolder) convertView.getTag();
                // The label is recomputed for each reuse because the row may have shown another
                // hour.
                contentHolder.nameText.setText(formatTimeRange(item.index));
            }
            return convertView;
        } // end of getView
    } // end TimeListAdapter class

}
