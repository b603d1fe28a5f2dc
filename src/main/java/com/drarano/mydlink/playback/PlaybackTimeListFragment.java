/*
 * Lists the hours of one day that have recorded video on a camera's SD card, shown as hour ranges,
 * and opens a clip list for the chosen hour. initViews either redraws cached timeItems or calls
 * loadPlaybackList, which asks for one page through requestPlaybackPage. The result callback
 * merges that page into timeItems with addTimeItems and posts a MessageType to handler, which
 * redraws through updateTimeList or asks for the next page. The page, hasMore, timeItems,
 * scrolling and paused fields are shared by the request callback, the handler and the lifecycle
 * methods.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.playback.PlaybackListItems.CheckItemHolder;
import com.drarano.mydlink.playback.PlaybackListItems.IndexedItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackTimeListFragment extends TimeoutDialogFragment
{
	/**
	 * Read from shared data under "id_camera_data"; when it is null no command facade is set up,
	 * so every load ends in CONNECT_FAIL.
	 */
	AppState cameraData;
	
	// No Videos
	LinearLayout noVideoLayout;
	
	// Settings
	LinearLayout settingsLayout;
	// Delete
	LinearLayout deleteLayout;
	ImageView deleteImage;
	// Calendar
	LinearLayout calendarLayout;
	
	// Time List View
	ListView timeListView;
	
	// Title and refresh button
	TextView titleText;
	ImageButton refreshButton;
	
	/**
	 * Set only in initViews, and only when cameraData is non-null.
	 */
	CommandFacade sdCardApi;
	ViewState cameraInfo;
	CameraSettings cameraSettings;
	
	private String tag = "PlaybackTimeList";
	
	/**
	 * True from onPause until onResume; handler drops every message while it is set.
	 */
	boolean paused = false;
	/**
	 * One-based number of the next page to request: reset to 1 for a fresh load, advanced by
	 * addTimeItems while more pages remain.
	 */
	int page = 1;
	/**
	 * Set by addTimeItems from total_page; when true after a load, the handler fetches the next
	 * page.
	 */
	boolean hasMore = false;
	/**
	 * Hour indexes merged across all pages, as raw strings; being a fragment field it outlives the
	 * view, so initViews and onResume can redraw without a request.
	 */
	List<IndexedItem> timeItems = new ArrayList<IndexedItem>();
	/**
	 * True while the list flings, so a reload or adapter swap can stop the fling first.
	 */
	boolean scrolling = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initViews(view);
		return view;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cam_playback_main;
	}
	
	protected void initViews(View view) {
		cameraData = (AppState)getData("id_camera_data");
		
		// No video
		noVideoLayout = (LinearLayout)view.findViewById(R.id.playback_no_video);
		
		// Settings
		settingsLayout = (LinearLayout)view.findViewById(R.id.camera_playback_settings);
		// Delete
		deleteLayout = (LinearLayout)view.findViewById(R.id.camera_playback_delete);
		deleteImage = (ImageView)view.findViewById(R.id.camera_playback_delete_imgview);
		// Calendar
		calendarLayout = (LinearLayout)view.findViewById(R.id.playback_calendar_layout);
		
		timeListView = (ListView)view.findViewById(R.id.camera_playback_list);
		
		titleText = (TextView)view.findViewById(R.id.camera_top_title);
		refreshButton = (ImageButton)view.findViewById(R.id.camera_playback_refresh_btn);
		
		// The layout's own title bar is hidden in night mode because createBarConfig builds a bar
		// with the same title only in that mode; otherwise its background is set from
		// getSelectedIndex.
		if (cameraData!=null) {
			RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.titlebar);
			if (cameraData.isNightModeOn()) {
				layout.setVisibility(View.GONE);
			} else {
				layout.setBackgroundColor(cameraData.getSelectedIndex());
			}
		}
		
		String title = getArguments().getString("title");
		titleText.setText(title);
		
		calendarLayout.setVisibility(View.GONE);
		setDeleteEnabled(false);
		
		// A manual refresh restarts from page 1 with refresh set, so a finished load ends with
		// SDREFRESHDATA.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
				if (scrolling) {
					AppUtils.stopListFling(timeListView);
				}

				loadPlaybackList(true, false);
			}
		});
		
		timeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only IDLE and FLING change the flag; a touch scroll leaves it as it was.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrolling = false;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					scrolling = true;
				}
			}
		});

		timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Reads from the adapter, so position refers to the sorted copy, not to
					// timeItems.
					IndexedItem item = (IndexedItem) parent.getItemAtPosition(position);
					Fragment fragment = new PlaybackClipFragment();
					Bundle bundle = new Bundle();
					// The clip screen gets the day, the raw hour index and the formatted range as
					// its title.
					bundle.putString("date", getArguments().getString("date"));
					bundle.putString("time", item.index);
					bundle.putString("title", formatTimeRange(item.index));
					fragment.setArguments(bundle);
					pushFragment(fragment, "PlaybackClipList");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		settingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaybackSettingFragment fragment = new PlaybackSettingFragment();
				pushFragment(fragment, "PlaybackSetting");
			}
		});

		deleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// Without camera data the views are wired but no load starts.
		if (cameraData == null) {
			return;
		}
		cameraInfo = cameraData.getDevice();
		cameraSettings = cameraData.getPlayer();
		sdCardApi = ApiFactory.getInstance().getCommandFacade(cameraInfo.getMacAddress());

		// A recreated view reuses the items already loaded instead of asking the camera again.
		if (timeItems!=null && timeItems.size()!=0) {
			updateTimeList();
		} else {
			WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
			loadPlaybackList(false, false);
		}
	}

	protected void setDeleteEnabled(boolean enabled) {
		deleteLayout.setEnabled(enabled);
		deleteImage.setEnabled(enabled);
	}
	
	/**
	 * refresh only picks which final message is posted; append keeps the current page number and
	 * the items already gathered, for chained page loads.
	 */
	protected void loadPlaybackList(final boolean refresh, final boolean append) {
		if (!append) {
			page = 1;
		}
		// Without camera data there is no camera to ask.
		if (sdCardApi == null) {
			handler.sendMessage(handler.obtainMessage(1, MessageType.CONNECT_FAIL));
			return;
		}
		String date = getArguments().getString("date");
		Logger.info(tag, "getSDPlaybackData", "Trace: date = " + date);
		
		// Results are not applied to views here; they are posted to handler, which acts on them.
		requestPlaybackPage(date, page, new ResultCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Result result) {
				if (result != null) {
					if (result.status == 200) {
						Map<String, String> ret = (Map<String, String>) result.data;
				        if (ret != null) {
				        	Logger.info(tag, "onSDCardListener", "Trace: onSDPlaybackList ret = " + ret);
				        	
							// The old list is cleared only once a fresh first page has arrived, so
							// a failed refresh keeps the rows already shown.
							if (!append) {
								timeItems.clear();
							}
				        	
				        	addTimeItems(ret);
				        } else {
				        	Logger.info(tag, "onSDCardListener", "Trace: onSDPlaybackList ret = null");
				        	// A 200 with no data ends paging.
				        	hasMore = false;
				        }

				        // Paging loop: SDSHOWMORE makes the handler call loadPlaybackList(false,
				        // true) for the page set by addTimeItems, until hasMore turns false and a
				        // show or refresh message redraws the list.
				        if (hasMore) {
							handler.sendMessage(handler.obtainMessage(0, MessageType.SDSHOWMORE));
						} else {
							if (refresh) {
								handler.sendMessage(handler.obtainMessage(0, MessageType.SDREFRESHDATA));
							} else {
								handler.sendMessage(handler.obtainMessage(0, MessageType.SDSHOWDATA));
							}
						}
					} else {
						// Any status other than 200 is reported as CONNECT_FAIL, which hides the
						// wait view and shows the timeout dialog.
						Logger.debug(tag, "onCmdRcv", "Trace: response = " + result.status);
						handler.sendMessage(handler.obtainMessage(1, MessageType.CONNECT_FAIL));
					}
				} else {
					// A null result is only logged; no message is posted.
					Logger.error(tag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
				}
			}
		});
	}
	
	/**
	 * Records in "items" are separated by ":" and fields by "|", the first field being the hour
	 * index. With total_page "2" on page 1 and items "3|a:14|b", hours "3" and "14" are added,
	 * hasMore becomes true and page becomes 2. A missing or non-numeric total_page throws from
	 * Integer.valueOf.
	 */
	public void addTimeItems(Map<String, String> map) {
		int total = Integer.valueOf(map.get("total_page"));
		
		// A total of zero leaves the list, hasMore and page exactly as they were.
		if (total!=0) {
			String items = map.get("items");
			
			if (items.contains(":")) {
				String[] strs = items.split(":");
				
				for (String str : strs) {
					String[] fields = str.split("\\|");
					parseItem(fields);
				}
			} else {
				String[] fields = items.split("\\|");
				parseItem(fields);
			}
			
	    	// With total 3, page runs 1, 2, 3; at page 3 total is no longer greater, so hasMore
	    	// turns false and page resets to 1.
	    	if (total > page) {
	    		hasMore = true;
	    		page++;
	    	} else {
	    		hasMore = false;
	    		page = 1;
	    	}
		}
	}
    
	/**
	 * Keeps a record only if its first field parses as a non-negative integer; a malformed record
	 * is logged and skipped without stopping the rest.
	 */
	private void parseItem(String[] fields) {
		try {
			if (Integer.valueOf(fields[0]) >= 0) {
				addListItem(fields[0]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Duplicates are found by a case-insensitive string comparison, so "3" and "03" would both be
	 * kept.
	 */
	protected void addListItem(String time) {
		for (int i=0;i<timeItems.size();i++) {
			IndexedItem item = timeItems.get(i);
			if (item.index.equalsIgnoreCase(time)) return;
		}
		
		IndexedItem item = new IndexedItem(time);
		timeItems.add(item);

		// Formatted only for the log line.
		String start = formatTimeRange(time);
		Logger.info(tag, "setListItem", "Trace: Add TimeItem = " + start);
	}

	/**
	 * "14" gives "02:00 PM - 03:00 PM" and "23" gives "11:00 PM - 00:00 AM", since 24 wraps to 0
	 * in formatHour; a non-numeric index gives an empty string.
	 */
	protected String formatTimeRange(String time) {
		String strTime = "";
		try {
			String startTime = formatHour(Integer.valueOf(time));
			String endTime = formatHour(Integer.valueOf(time)+1);
			strTime = startTime + " - " + endTime;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strTime;
	}
	
	/**
	 * Maps hour mod 24 to a 12-hour label with a zero-padded hour: 0 gives "00:00 AM", 12 gives
	 * "12:00 PM", 13 gives "01:00 PM". A negative hour leaves a negative remainder, matches
	 * neither branch and returns null.
	 */
	protected String formatHour(int hour) {
		String strHour = null;
		
		int realHour = hour % 24;
		if (realHour >= 12 && realHour < 24) {
			if (realHour == 12) {
				strHour = String.format("%02d", realHour) + ":00 PM";
			} else {
				realHour = realHour - 12;
				strHour = String.format("%02d", realHour) + ":00 PM";
			}
		} else if (realHour >= 0 && realHour < 12) {
			strHour = String.format("%02d", realHour) + ":00 AM";
		}
		
		return strHour;
	}
	
	/**
	 * Builds a new adapter on every call instead of notifying the old one of changes.
	 */
	protected void updateTimeList() {
		if (timeItems.size() > 0) {
			noVideoLayout.setVisibility(View.GONE);
			timeListView.setVisibility(View.VISIBLE);
			
			// Stops any fling before the adapter is replaced.
			if (scrolling) {
				AppUtils.stopListFling(timeListView);
			}

			// The adapter gets its own sorted copy of this list, so later loads can change
			// timeItems without touching the rows shown, and onItemClick reads rows from the adapter.
			Collections.sort(timeItems);
			
			TimeListAdapter adapter = new TimeListAdapter(new ArrayList<IndexedItem>(timeItems));
			timeListView.setAdapter(adapter);
			
			Logger.info(tag, "updateTimeList", "Trace: Get time list");
		} else if (timeItems!=null && timeItems.size()==0) {
			// The empty case shows the no-video layout and sets an empty adapter so old rows
			// vanish; the list's visibility is left as it is.
			noVideoLayout.setVisibility(View.VISIBLE);
			TimeListAdapter adapter = new TimeListAdapter(new ArrayList<IndexedItem>(timeItems));
			timeListView.setAdapter(adapter);
		} else {
			Logger.info(tag, "updateTimeList", "Trace: Time list empty");
		}
	}

	@Override
	protected BarConfig createBarConfig() {
		// Returns null outside night mode; in night mode the bar carries the refresh image, which
		// onRightBarClick serves.
		BarConfig barConfig = null;
		cameraData = (AppState)getData("id_camera_data");
		if (cameraData!=null && cameraData.isNightModeOn()) {
			String title = getArguments().getString("title");
			barConfig = new BarConfig();
			barConfig.backgroundColor = cameraData.getSelectedIndex();
			barConfig.titleColor = cameraData.getAccentColor();
			barConfig.title = title;
			barConfig.rightImageRes = R.drawable.devicelist_menu_refresh;
		}
		return barConfig;
	}

	@Override
	protected void onLeftBarClick() {
		
	}

	@Override
	protected void onRightBarClick() {
		WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
		// Same full reload as the layout's refresh button.
		loadPlaybackList(true, false);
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
	public void onPause() {
		// Set before super.onPause so any message that arrives afterwards is ignored.
		paused = true;

		// Hides the wait view so it does not stay over other screens.
		WaitViewHelper.showWaitView(getActivity(), false, "");
		
		super.onPause();
	}

	@Override
	public void onResume() {
		paused = false;
		
		// A chained page load cut off by the pause must not resume mid-way; the next load starts
		// from page 1.
		if (page > 1) page = 1;
		if (timeItems !=null && timeItems.size() > 0) {
			updateTimeList();
		}
		
		// The "id_del_all_refresh" flag defaults to false; when another screen sets it to true,
		// one full reload runs here and the flag is cleared so it runs only once.
		if (getData("id_del_all_refresh") == null) {
			setData("id_del_all_refresh", false);
		}
		
		if ((Boolean)getData("id_del_all_refresh") ) {
			WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
			loadPlaybackList(true, false);

			setData("id_del_all_refresh", false);
		}
		
		super.onResume();
	}
	
	@Override
	public void onDestroy ()
	{
		// Drops pending messages so no handler work runs on a destroyed fragment.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy ();
	}
	
	/**
	 * Asks for video files 100 per page; the second argument is sent as the page number and the
	 * date argument becomes the path with a leading "/".
	 */
	protected void requestPlaybackPage(String path, int pagesize, ResultCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "video");
		params.put("pagesize", 100);
		params.put("page", pagesize);

		if (path != null) {
			params.put("path", "/"+path);
		}
		
		sdCardApi.getFileList(params, callback);
	}
	
    /**
     * Dispatches on msg.obj as a MessageType: in this file what is 0 for data messages and 1 for
     * CONNECT_FAIL. Only SDREFRESHDATA, SDSHOWDATA, SDSHOWMORE and CONNECT_FAIL change state; the
     * other cases only log.
     */
    private Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			// While paused, SDSHOWMORE is dropped too, so a chained page load stops there.
			if (!paused) {
				MessageType type = (MessageType) msg.obj;
				switch (type) {
				case SDCARDINVALID:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDCARDINVALID");
					break;

				case SDCARDNEED_REINIT:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
					break;
					
				case SDCARDISRECORDING:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
					break;

				case SDCARDOK:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDCARDOK");
					break;

				case SDREFRESHDATA:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDREFRESHDATA");
					updateTimeList();
					WaitViewHelper.showWaitView(getActivity(), false, "");
					break;
				case SDSHOWDATA:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDSHOWDATA");
					updateTimeList();
					WaitViewHelper.showWaitView(getActivity(), false, "");
					break;

				case SDSHOWMORE:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDSHOWMORE");
					// Appends the page number that addTimeItems already advanced.
					loadPlaybackList(false, true);
					break;
				case SDCARDFREESIZE:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDCARDFREESIZE = " + msg.what);
					break;

				case SDCARDFULLSTATUS: 
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDCARDFULLSTATUS");
					// For this message what carries the status value: 0 is logged as stop and 1 as
					// overwrite.
					switch (msg.what) {
					case 0:
						Logger.debug(tag, "handleMessage", "Trace: ### full stop");
						break;
					case 1:
						Logger.debug(tag, "handleMessage", "Trace: ### full overwrite");
						break;
					default:
						break;
					}
					break;
				case SDCARDFORMATSTATUS:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDCARDFORMATSTATUS");
					break;

				case SDCARD_DELETE:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive SDCARD_DELETE");
					break;

				case CONNECT_FAIL:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
					WaitViewHelper.showWaitView(getActivity(), false, "");
					// The timeout dialog comes from TimeoutDialogFragment.
					showTimeoutDialog();
					break;
					
				case CONNECT_SUCCESS:
					Logger.debug(tag, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
					break;
					
				default:
					break;
				}
			}
		}
	};

	/**
	 * Serves a fixed copy of the sorted items; each row's id is its position.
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
			// Returns no row for a position past the end of the adapter's list.
			if (items.size() <= position) return null;

			IndexedItem item = items.get(position);
            // A new row is inflated with its checkbox hidden and its views cached in a
            // CheckItemHolder; a recycled row only gets a new title, since its checkbox was
            // already hidden when it was inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cam_playback_list_item, null);
				TextView nameText = (TextView) convertView.findViewById(R.id.playback_item_title);
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.playback_item_check);
				
				nameText.setText(formatTimeRange(item.index));
				checkBox.setVisibility(View.GONE);

				CheckItemHolder holder = new CheckItemHolder();
				holder.nameText = nameText;
				holder.checkBox = checkBox;
				
				convertView.setTag(holder);
			} else {
				CheckItemHolder holder = (CheckItemHolder) convertView.getTag();
				holder.nameText.setText(formatTimeRange(item.index));
			}
			return convertView;
		}
	}
}
