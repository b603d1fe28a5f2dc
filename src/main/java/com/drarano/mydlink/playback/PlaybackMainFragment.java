/*
 * Shows the days that have video on the camera's SD card and opens the time list for a chosen day.
 * initViews opens a CommandFacade for the camera's MAC address and asks for the card status. Each
 * network callback reports back by posting a MessageType to handler, which moves on to the
 * full-action check and then to paged listing, until every page has filled dateItems and
 * updateDateList binds them. The date picker runs a second paged search for one day through
 * listHandler, collecting pages into a PlaybackTimeListFragment before pushing it. Both chains
 * share pageIndex, and handler ignores every message while paused is set.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import static com.drarano.mydlink.model.MessageType.CONNECT_FAIL;
import static com.drarano.mydlink.model.MessageType.SDCARDFREESIZE;
import static com.drarano.mydlink.model.MessageType.SDCARDFULLSTATUS;
import static com.drarano.mydlink.model.MessageType.SDCARDINVALID;
import static com.drarano.mydlink.model.MessageType.SDCARDNEED_REINIT;
import static com.drarano.mydlink.model.MessageType.SDCARDOK;
import static com.drarano.mydlink.model.MessageType.SDREFRESHDATA;
import static com.drarano.mydlink.model.MessageType.SDSHOWDATA;
import static com.drarano.mydlink.model.MessageType.SDSHOWMORE;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.playback.PlaybackListItems.RecordKey;
import com.drarano.mydlink.playback.PlaybackListItems.TextCheckHolder;
import com.drarano.mydlink.playback.PlaybackSettingFragment.PlaybackStatus;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackMainFragment extends TimeoutDialogFragment{
    private String logTag = "PlaybackMainpage";

    /**
     * Camera data read from the host under "id_camera_data"; initViews and createBarConfig both
     * read it, and initViews takes the device and player from it.
     */
    protected AppState cameraData;
    protected ViewState cameraInfo;
    protected CameraSettings cameraSettings;
    /**
     * Created in initViews from the device MAC address; every card request in this class goes
     * through it, so it must be set before any load runs.
     */
    protected CommandFacade sdCardApi;
    /**
     * Set in onPause and cleared in onResume; while it is set, handler drops each message instead
     * of keeping it, so results that arrive in the background are not replayed later.
     */
    protected boolean paused = false;
    /**
     * 1-based page of the listing to request next; loadPlaybackList and the date search both
     * advance it and set it back to 1 after their last page.
     */
    protected int pageIndex = 1;
    protected LinearLayout settingsLayout;
    protected LinearLayout deleteLayout;
    protected ImageView deleteImage;
    protected LinearLayout calendarLayout;
    protected ImageButton refreshButton;
    protected ListView playbackList;
    protected LinearLayout noVideoLayout;
    protected TextView noVideoText;
    /**
     * Collects the pages of a date search across TYPE_MORE messages; listHandler pushes it and
     * sets it back to null when the last page arrives.
     */
    PlaybackTimeListFragment timeListFragment;
    /**
     * Dialogs created on first use and kept for reuse; each show method builds its own dialog
     * once.
     */
    protected Dialog sdInvalidDialog;
    protected Dialog formatDialog;
    protected Dialog searchResultDialog;
    /**
     * Card state shared through setData under "playbacksettingstatus"; the callbacks and handler
     * fill its fields, and onDestroy removes it from the shared data.
     */
    protected PlaybackStatus sdCardStatus = new PlaybackSettingFragment.PlaybackStatus();
    /**
     * Days that have recordings, one RecordKey each, kept free of duplicates by addDateItem and
     * sorted before display.
     */
    protected List<RecordKey> dateItems = new ArrayList<RecordKey>();
    /**
     * True from a fling until the list goes idle; a slow touch scroll does not set it. Used to
     * stop a fling before a reload or a new adapter.
     */
    boolean scrolling = false;
    /**
     * Message.what codes for listHandler; TYPE_MORE, equal to 2, is the value the date search
     * sends while pages remain.
     */
    public final int TYPE_DATE_LIST = 0;
    public final int TYPE_PLAYBACK_TIME = 1;
    public final int TYPE_MORE = 2;

	public PlaybackMainFragment() {
	}
    
    /**
     * Built once and reused on later calls; the only button dismisses it and leaves the user on
     * this screen. Touching outside does not close it.
     */
    protected void showSearchResultDialog(){
        if(null == searchResultDialog){
            searchResultDialog = ((DialogHost)getActivity()).createOneButtonDialog(
                    getString(R.string.alert_button_ok), getString(R.string.search_results), getString(R.string.playback_date_dialog), new CustomDialog.ViewEventListener() {

                        @Override
                        public void onViewClick(View v) {
                                if (null != searchResultDialog) {
                                    searchResultDialog.dismiss();
                                }
                            }

                        @Override
                        public void onCheckedChange(CompoundButton button,
                                boolean isChecked) {
                            
                        }
                        
                        @Override
                        public void onItemClick2(AdapterView<?> parent, View view,
                                int position, long id) {
                            
                        }
                    }, false);
        }
        
        searchResultDialog.setCanceledOnTouchOutside(false);
        searchResultDialog.show();
    }

	/**
	 * Shown when the card cannot be read. Tag CODE_1701 closes the dialog and pops this fragment;
	 * CODE_1700 shows the wait view and reloads the date list from page 1 with clear set, which
	 * sends SDCARDINVALID again if the card is still unreadable.
	 */
	protected void showSdInvalidDialog() {
		if (null == sdInvalidDialog) {
			sdInvalidDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.alert_button_cancel),
																			getString(R.string.refresh),
																			getString(R.string.unable_access_sdcard_title),
																			getString(R.string.unable_access_sdcard_message),
																			new CustomDialog.ViewEventListener() {

				@Override
				public void onViewClick(View v) {
					// The clicked button's tag holds an Integer code, compared with the
					// CustomDialog codes to tell the two buttons apart.
					if ((Integer) v.getTag() == CustomDialog.CODE_1701) {
						sdInvalidDialog.dismiss();
						PlaybackMainFragment.this.popFragment();
					} else if ((Integer) v.getTag() == CustomDialog.CODE_1700) {
						sdInvalidDialog.dismiss();
						WaitViewHelper.showWaitView(getActivity(), true,
								getString(R.string.progressLoadSettings));
						loadPlaybackList(true, false);
					}
				}

				@Override
				public void onCheckedChange(CompoundButton button,
						boolean isChecked) {

				}
                
                @Override
                public void onItemClick2(AdapterView<?> parent, View view,
                        int position, long id) {
                    
                }
			}, false);
		}

        sdInvalidDialog.setCanceledOnTouchOutside(false);
		sdInvalidDialog.show();
	}

	/**
	 * Offers to format the card. CODE_1701 closes it and pops the fragment. CODE_1700 starts
	 * formatting behind a wait view and reports to handler: result code 200 sends SDCARDOK, which
	 * reloads the list. Any other code sends SDCARDNEED_REINIT, which shows this dialog again, and
	 * a non-200 HTTP status sends CONNECT_FAIL.
	 */
	protected void showFormatDialog() {
		if (null == formatDialog) {
			formatDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.alert_button_cancel),
																		 getString(R.string.format),
																		 getString(R.string.alert),
																		 getString(R.string.format_sdcard_title),
																		 new CustomDialog.ViewEventListener() {

				@Override
				public void onViewClick(View v) {
					if ((Integer) v.getTag() == CustomDialog.CODE_1701) {
						formatDialog.dismiss();
						PlaybackMainFragment.this.popFragment();
					} else if ((Integer) v.getTag() == CustomDialog.CODE_1700) {
						formatDialog.dismiss();
						WaitViewHelper.showWaitView(getActivity(), true,
								getString(R.string.INDICATOR_FORMATTING));
						sdCardApi.formatSdCard(new ResultCallback() {

                            @Override
                            public void onResult(Result result) {
                                if (null != result) {
                                    if(result.status == HttpURLConnection.HTTP_OK){
                                        // The body is the device's own result code, separate from
                                        // the HTTP status checked just above.
                                        int code = (Integer) result.data;
                                        Logger.info(logTag, "onAlertBtnClick", "Trace: onFormat code = " + code);
                                        if (code == 200) {
                                            handler.sendMessage(handler.obtainMessage(0, SDCARDOK));
                                        } else {
                                            handler.sendMessage(handler.obtainMessage(0, SDCARDNEED_REINIT));
                                        }
                                    } else {
                                        Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                                        handler.sendMessage(handler.obtainMessage(1, CONNECT_FAIL));
                                    }
                                } else {
                                    // Only logged; no message is posted to handler in this case.
                                    Logger.error(logTag, "onCmdRcv", "Error empty result (setSDFormat)");
                                }
                            }
						});
					}
				}

				@Override
				public void onCheckedChange(CompoundButton button,
						boolean isChecked) {

				}
                
                @Override
                public void onItemClick2(AdapterView<?> parent, View view,
                        int position, long id) {
                    
                }
			}, false);
		}

        formatDialog.setCanceledOnTouchOutside(false);
		formatDialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The root view comes from the superclass; initViews then binds widgets, wires listeners
		// and starts the first load.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		initViews(v);
		return v;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cam_playback_main;
	}

	/**
	 * Binds widgets, wires the listeners, opens the command facade and starts loading. The facade
	 * must exist before loadSdStatus or any list request runs, since each of them uses it.
	 */
	protected void initViews(View v) {
		cameraData = (AppState) getData("id_camera_data");
		noVideoLayout = (LinearLayout) v.findViewById(R.id.playback_no_video);
		settingsLayout = (LinearLayout) v.findViewById(R.id.camera_playback_settings);
		deleteLayout = (LinearLayout) v.findViewById(R.id.camera_playback_delete);
		deleteImage = (ImageView) v.findViewById(R.id.camera_playback_delete_imgview);
		playbackList = (ListView) v.findViewById(R.id.camera_playback_list);
		noVideoText = (TextView) v.findViewById(R.id.camera_playback_no_video);
		calendarLayout = (LinearLayout) v.findViewById(R.id.playback_calendar_layout);
		refreshButton = (ImageButton) v.findViewById(R.id.camera_playback_refresh_btn);

		// In night mode the in-page title bar is hidden, matching createBarConfig, which only
		// returns a bar config in night mode; otherwise the bar takes its color from
		// getSelectedIndex.
		if (cameraData != null) {
            RelativeLayout topbarLayout = (RelativeLayout) v.findViewById(R.id.titlebar);
            if(cameraData.isNightModeOn()) {
                topbarLayout.setVisibility(View.GONE);
            }else {
                topbarLayout.setBackgroundColor(cameraData.getSelectedIndex());
            }
        }

		setDeleteEnabled(false);

		calendarLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WaitViewHelper.showWaitView(getActivity(), true,
						getString(R.string.progressLoadSettings));
                // Stops a running fling first; the reload then checks the full action and
                // refetches every page with clear set.
                if(scrolling) {
                    AppUtils.stopListFling(playbackList);
                }
				loadSdFullActionAndRefresh(true, false);
			}
		});

        playbackList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only fling and idle change the flag; SCROLL_STATE_TOUCH_SCROLL keeps the
                // previous value.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scrolling = false;
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {//fling
                    scrolling = true;
                }
            }
        });

		playbackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Position indexes dateItems directly; any exception here is only printed and
					// the click does nothing.
					RecordKey item = dateItems.get(position);
					Fragment frag = new PlaybackTimeListFragment();
					Bundle args = new Bundle();
					// The time list gets the compact key, year, month and day with no separator,
					// and a dashed title: parts YYYY, MM, DD give "YYYYMMDD" and "YYYY-MM-DD".
					args.putString("date", item.major + item.minor + item.sub);
					args.putString("title", item.major + "-" + item.minor + "-" + item.sub);
					frag.setArguments(args);
					pushFragment(frag, "PlaybackTimeList");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
		settingsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                PlaybackSettingFragment f  = new PlaybackSettingFragment();
				pushFragment(f, "PlaybackSetting");
			}
		});
		
		deleteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    
			}
		});
        // Reads the device and player from cameraData, so cameraData must be non-null from here
        // on.
        cameraInfo = cameraData.getDevice();
        cameraSettings = cameraData.getPlayer();

        // If the facade cannot be created or monitoring fails to start, the timeout dialog is
        // shown and no load begins.
        try {
            sdCardApi = ApiFactory.getClientFactory().createCommandFacade(cameraInfo.getMacAddress());
            sdCardApi.startMonitor();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, "init", ex.getMessage());
            showTimeoutDialog();
            return;
        }

        // An empty list means a first load: show the wait view and start with the card status.
        // Items kept from an earlier load are rebound without a request.
        if(dateItems == null || dateItems.size() == 0){
            WaitViewHelper.showWaitView(getActivity(), true,
                    getString(R.string.progressLoadSettings));
            loadSdStatus();
        }else {
            updateDateList();
        }
	}

    /**
     * Enables or disables the delete row and its icon together.
     */
    protected void setDeleteEnabled(boolean enable) {
        deleteLayout.setEnabled(enable);
        deleteImage.setEnabled(enable);
    }

	/**
	 * Fetches the card status and turns it into handler messages: first SDCARDFREESIZE with the
	 * usage percent in what, then one state message. "invalid" and any unknown status send
	 * SDCARDINVALID. "need_reinitialize" and "formatting" mark formatting and send
	 * SDCARDNEED_REINIT. "ready", "recording" and "full" store sizes and send SDCARDOK. A non-200
	 * reply or an empty map sends CONNECT_FAIL.
	 */
	protected void loadSdStatus() {
		sdCardApi.fetchSdStatus(new ResultCallback() {

			@Override
			public void onResult(Result result) {
				if (null != result) {
					if (result.status == HttpURLConnection.HTTP_OK) {
						Map<String, String> ret = (Map<String, String>) result.data;
						if (ret != null && ret.size() > 0) {
							// Percent of the card in use, from the "used" and "total" entries:
							// used "8" of total "32" gives 8*100/32 = 25. It stays 0 if either
							// entry is missing or not a number.
							int progress=0;
							try {
								String total = ret.get("total");
								String free = ret.get("used");
								float totalFloat = Float.parseFloat(total);
								float freeFloat = Float.parseFloat(free);
								progress = (int) (freeFloat * 100 / totalFloat);
							} catch (Exception e) {
								e.printStackTrace();
								Logger.error(logTag, "onCmdRcv", e.getMessage());
							}

							// The percent rides in what and the message type in obj, the encoding
							// handler expects.
							handler.sendMessage(handler.obtainMessage(progress, SDCARDFREESIZE));
							Logger.info(logTag, "onSDStatus", "Trace: onSDStatus ret = " + ret);
							if (ret.get("status").equals("invalid")) {
								handler.sendMessage(handler.obtainMessage(0,
										SDCARDINVALID));
							} else if (ret.get("status").equals("need_reinitialize")
									|| ret.get("status").equals("formatting")) {
								sdCardStatus.formatting = true;
								setData("playbacksettingstatus", sdCardStatus);
								handler.sendMessage(handler.obtainMessage(0,
										SDCARDNEED_REINIT));
							} else if (ret.get("status").equals("ready")
									|| ret.get("status").equals("recording")
									|| ret.get("status").equals("full")) {
								sdCardStatus.formatting = false;
								sdCardStatus.freeBytes = ret.get("total");
								sdCardStatus.freeKb = ret.get("free");
								setData("playbacksettingstatus", sdCardStatus);
								// Posted with a 50 ms delay; on SDCARDOK handler starts the
								// full-action check and the list reload.
								handler.sendMessageDelayed(handler.obtainMessage(0,
										SDCARDOK), 50);
							} else {
								handler.sendMessage(handler.obtainMessage(0,
										SDCARDINVALID));
							}
						} else {
							handler.sendMessage(handler.obtainMessage(1, CONNECT_FAIL));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(1, CONNECT_FAIL));
					}
				} else {
					// A null result is only logged; no message is posted.
					Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardStatus)");
				}
			}
		});
	}

	/**
	 * Reads the action for a full card. "enable" equal to "0" sets formatting. "recycle" goes to
	 * handler in what with SDCARDFULLSTATUS, or 9 when the entry is missing. A non-200 reply sends
	 * CONNECT_FAIL; a null map sends nothing.
	 */
	protected void loadSdFullAction() {
		sdCardApi.fetchSdFullAction(new ResultCallback() {

			@Override
			public void onResult(Result result) {
				if (null != result) {
					if (result.status == HttpURLConnection.HTTP_OK) {
						Map<String, String> ret = (Map<String, String>) result.data;
						if (ret != null) {
							Logger.info(logTag, "getSDFullAction", "Trace: onSDFull ret = "
									+ ret);
							if ("0".equals(ret.get("enable"))) {
								sdCardStatus.formatting = true;
							}
							if (ret.get("recycle") == null) {// 9 is value not exist
								handler.sendMessage(handler.obtainMessage(9,
										SDCARDFULLSTATUS));
							} else {
								handler.sendMessage(handler.obtainMessage(Integer
										.parseInt(ret.get("recycle")),
										SDCARDFULLSTATUS));
							}
						}
					} else {
						Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
						handler.sendMessage(handler.obtainMessage(1, CONNECT_FAIL));
					}
				} else {
					Logger.error(logTag, "onCmdRcv", "Error empty result (getSDFullAction)");
				}
			}
		});
	}
	
    /**
     * Same handling as loadSdFullAction, but it first starts loadPlaybackList with the given
     * flags, so the list reload runs whatever the full-action reply is, even when that reply is
     * null or failed.
     */
    protected void loadSdFullActionAndRefresh(final boolean clear, final boolean append) {
        sdCardApi.fetchSdFullAction(new ResultCallback() {

            @Override
            public void onResult(Result result) {
                loadPlaybackList(clear, append);
                if (null != result) {
                    if (result.status == HttpURLConnection.HTTP_OK) {
                        Map<String, String> ret = (Map<String, String>) result.data;
                        if (ret != null) {
                            Logger.info(logTag, "getSDFullAction",
                                    "Trace: onSDFull ret = " + ret);
                            if ("0".equals(ret.get("enable"))) {
                                sdCardStatus.formatting = true;
                            }
                            if (ret.get("recycle") == null) {// 9 is value not exist
                                handler.sendMessage(handler.obtainMessage(9,
                                        SDCARDFULLSTATUS));
                            } else {
                                handler.sendMessage(handler.obtainMessage(Integer
                                        .parseInt(ret.get("recycle")),
                                        SDCARDFULLSTATUS));
                            }
                        }
                    } else {
                        Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                        handler.sendMessage(handler.obtainMessage(1, CONNECT_FAIL));
                    }
                } else {
                    Logger.error(logTag, "onCmdRcv", "Error empty result (getSDFullAction)");
                }
            }
        });
    }

	protected void loadPlaybackList(final boolean clear, final boolean append) {
	    // A fresh load restarts at page 1; an appending call keeps the page that the previous
	    // page's callback already advanced.
	    if (!append) {
	        pageIndex = 1;
	    }
	    requestFirstPlaybackPage(pageIndex, new ResultCallback() {

		    @Override
		    public void onResult(Result result) {
		        boolean onShowMore = false;
		        if (null != result) {
		            if (result.status == HttpURLConnection.HTTP_OK) {
		                Map<String, String> ret = (Map<String, String>) result.data;
		                if (ret != null) {
		                    Logger.info(logTag, "onSDCardListener",
		                            "Trace: onSDPlaybackList ret = " + ret);
		                    // Either "sd_status" or "status" carries the card state; "invalid"
		                    // stops the listing and sends SDCARDINVALID before dateItems is
		                    // replaced.
		                    String status = ret.get("sd_status");
		                    if (status == null){
		                        status = ret.get("status");
		                    }
		                    if (status.equals("invalid")) {
		                        handler.sendMessage(handler.obtainMessage(0, SDCARDINVALID));
		                        return;
		                    }
		                    // Only the first pass of a refresh starts a new list; SDSHOWMORE calls back
		                    // with append true, so later pages add to the same list. This runs off the
		                    // UI thread, so the list the adapter shows is left as it is until
		                    // SDREFRESHDATA/SDSHOWDATA hands the new one to the list (updateDateList).
		                    if(!append) {
		                        dateItems = new ArrayList<RecordKey>();
		                    }
		                    // A missing or non-numeric "total_page" counts as 0: no items are read
		                    // and paging ends.
		                    int totalPage = 0;
		                    try {
								totalPage = Integer.valueOf(ret.get("total_page"));
							} catch (Exception e) {
								e.printStackTrace();
							}
		                    if(totalPage != 0) {
		                        String itemStr = ret.get("items");
		                        if(itemStr != null){
    		                        // Entries are separated by ":" and fields within an entry by
    		                        // "|"; only the first field, the day key, is used. For
    		                        // "A|x:B|y" the keys A and B are added.
    		                        if (itemStr.contains(":")) {
    		                            String[] items = itemStr.split(":");
    		                            for (String item : items) {
    		                                String[] value = item.split("\\|");
    		                                addDateFromItems(value);
    		                            }
    		                        } else {
    		                            String[] value = itemStr.split("\\|");
    		                            addDateFromItems(value);
    		                        }
		                        }
		                    }
		                    // Worked paging with total_page 3: page 1 moves pageIndex to 2 and
		                    // sends SDSHOWMORE, page 2 moves it to 3 and sends SDSHOWMORE again,
		                    // and page 3 resets it to 1 and the list is shown.
		                    if (totalPage > pageIndex) {
		                        pageIndex++;
		                        onShowMore = true;
		                    } else {
		                        pageIndex = 1;
		                        onShowMore = false;
		                    }
		                } else {
		                    onShowMore = false;
		                }
		                if (onShowMore) {
		                    handler.sendMessage(handler.obtainMessage(0, SDSHOWMORE));
		                } else {
		                    // handler shows the list the same way for both messages. Pages reached
		                    // through SDSHOWMORE carry clear false, so a multi-page refresh ends
		                    // with SDSHOWDATA.
		                    if (clear) {
		                        handler.sendMessage(handler.obtainMessage(0, SDREFRESHDATA));
		                    } else {
		                        handler.sendMessage(handler.obtainMessage(0, SDSHOWDATA));
		                    }
		                }
		            } else {
		                Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
		                // HTTP 400 is read as an unreadable card; any other error status counts as
		                // a connection failure.
		                if(result.status != HttpURLConnection.HTTP_BAD_REQUEST) {
		                    handler.sendMessage(handler.obtainMessage(1, CONNECT_FAIL));
		                }else {
		                    handler.sendMessage(handler.obtainMessage(1, SDCARDINVALID));
		                }
		            }
		        } else {
		            // A null result is only logged, and paging stops here without a message.
		            Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardDateList)");
		        }
		    }
		    
		    // Keeps only the first field of an entry, the day key.
		    private void addDateFromItems(String[] items) {
	            String dateStr = items[0];
	            addDateItem(dateStr);
		    }
		});
	}

	protected void addDateItem(String item) {
	    // Skips null or empty keys and any key already present; the check rebuilds each stored key
	    // as major+minor+sub and compares it ignoring case.
	    if(item == null || item.length() == 0)
	        return;
        for (int i = 0; i < dateItems.size(); i++) {
            RecordKey itemData = dateItems.get(i);
            String time = itemData.major + itemData.minor + itemData.sub;
            if(time.equalsIgnoreCase(item)){
                return;
            }
        }
        // Keys longer than 8 characters are ignored. An 8-character key "YYYYMMDD" is cut at
        // positions 4 and 6 into year, month and day.
        if(item.length() < 9) {
            String year = item.substring(0, 4);
            String month = item.substring(4, 6);
            String day = item.substring(6, 8);
            dateItems.add(new RecordKey(year, month, day));
            Logger.info(logTag, "setListItem", "Trace: Add DateItem = " + year + "-" + month + "-" + day);
        }
	}

	protected void updateDateList() {
	    try {
	        // A non-empty list shows the list and hides the empty view; an empty one does the
	        // reverse, showing whatever text noVideoText currently holds.
	        if (dateItems.size() > 0) {
	            noVideoLayout.setVisibility(View.GONE);
	            playbackList.setVisibility(View.VISIBLE);
	            if(scrolling) {
	                AppUtils.stopListFling(playbackList);
	            }
	            
	            // Sorts dateItems in place by RecordKey's own ordering, then binds a new adapter
	            // over that same list object.
	            Collections.sort(dateItems);
	            DateListAdapter adapter = new DateListAdapter(dateItems);
	            playbackList.setAdapter(adapter);
	            // Hook for subclasses, called after each rebind.
	            onDateListUpdated();
	            
	            Logger.debug(logTag, "updateDateList", "Trace: Get date list");
	        } else {
	            noVideoLayout.setVisibility(View.VISIBLE);
	            playbackList.setVisibility(View.GONE);
	            Logger.debug(logTag, "updateDateList", "Trace: Date list empty");
	        }
	    }
	    catch (Exception ex) {
	        ex.printStackTrace();
	        Logger.error(logTag, "updateDateList", ex.getMessage());
	    }
	}

    /**
     * Shows one row per day as "major-minor-sub", reusing row views through TextCheckHolder; each
     * row's checkbox is hidden.
     */
    public class DateListAdapter extends BaseAdapter {
        List<RecordKey> dates;

        public DateListAdapter(List<RecordKey> dates) {
            super();
            this.dates = dates;
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public Object getItem(int position) {
            return dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Returns null for positions past the end of the list.
            if(dates.size()<=position)
                return null;
            RecordKey info = dates.get(position);
            TextCheckHolder holder = null;
            // A new row hides its checkbox once. A recycled row only gets its title reset; its
            // checkbox keeps the state it was given when it was inflated.
            if (null == convertView) {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.cam_playback_list_item, null);
                TextView title = (TextView) view.findViewById(R.id.playback_item_title);
                CheckBox check = (CheckBox) view.findViewById(R.id.playback_item_check);
                title.setText(info.major + "-" + info.minor + "-" + info.sub);
                check.setVisibility(View.GONE);
                holder = new TextCheckHolder();
                holder.titleText = title;
                holder.checkBox = check;

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TextCheckHolder) view.getTag();
                holder.titleText.setText(info.major + "-" + info.minor + "-" + info.sub);
            }
            return view;
        }
    }
    
    protected void showDatePicker() {
        // Today's year, month and day preselect the picker; Calendar months start at 0.
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        final int month = Calendar.getInstance().get(Calendar.MONTH);
        final int day = Calendar.getInstance().get(Calendar.DATE);
        // Both limits start from now and only the year changes, so the picker spans 50 years back
        // to 50 years ahead of the current day.
        Calendar minDate = Calendar.getInstance();
        Calendar maxDate = Calendar.getInstance();
        minDate.set(Calendar.YEAR, year - 50);
        maxDate.set(Calendar.YEAR, year + 50);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), 
                R.style.AppDatePickerTheme, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Builds the compact day key: the year as is, the month shifted from 0-based and
                // padded, the day padded. Month index 0 and day 5 give "01" and "05".
                final String yearStr = String.valueOf(year);
                final String monthStr = String.format("%02d", (monthOfYear+1));
                final String dayStr = String.format("%02d", dayOfMonth);
                final String date = yearStr + monthStr + dayStr;
                Logger.info(logTag, "showCalendarWindow", "Trace: onDateSet date = " + date);
                WaitViewHelper.showWaitView(getActivity(), true,
                        getString(R.string.progressLoadSettings));
                // A date search always starts at page 1 of that day's folder.
                pageIndex = 1;
                requestPlaybackPageForPath(date, pageIndex, new ResultCallback() {
                    
                    @Override
                    public void onResult(Result result) {
                        if (null != result) {
                            if (result.status == HttpURLConnection.HTTP_OK) {
                                Map<String, String> ret = (Map<String, String>) result.data;
                                if (ret != null) {
                                    Logger.info(logTag, "onSDCardListener",
                                            "Trace: onSDPlaybackList ret = " + ret);
                                    String status = ret.get("sd_status");
                                    if (status == null){
                                        status = ret.get("status");
                                    }
                                    // An invalid card, a missing "items" entry or an empty one all
                                    // send what 1, which shows the no-result dialog.
                                    if (status.equals("invalid") || ret.get("items") == null) { 
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        listHandler.sendMessage(msg);
                                    } else if (ret.get("items").equals("")) {
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        listHandler.sendMessage(msg);
                                    } else {
                                        // The day parts go into the reply map so listHandler can
                                        // build the key and title and carry them to later pages.
                                        ret.put("year", yearStr);
                                        ret.put("month", monthStr);
                                        ret.put("day", dayStr);
                                        // With pages left, what is TYPE_MORE and pageIndex moves
                                        // to the next page; on the last page what is 0 and
                                        // pageIndex returns to 1.
                                        int totalPage = Integer.valueOf(ret.get("total_page"));
                                        Message msg = Message.obtain();
                                        if (totalPage > pageIndex) {
                                            msg.what = TYPE_MORE;
                                            pageIndex++;
                                        } else {
                                            msg.what = 0;
                                            pageIndex = 1;
                                        }
                                        msg.obj = ret;
                                        listHandler.sendMessage(msg);
                                    }
                                } else {
                                    Logger.info(logTag, "onSDCardListener",
                                            "Trace: onSDPlaybackList ret = null");
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    listHandler.sendMessage(msg);
                                }
                            } else {
                                Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                                // HTTP 400 counts as no result for this day; other error statuses
                                // go to handler as a connection failure.
                                if(result.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                                    listHandler.sendMessage(listHandler.obtainMessage(1, null));
                                }else {
                                    handler.sendMessage(handler.obtainMessage(1, CONNECT_FAIL));
                                }
                            }
                        } else {
                            Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
                        }
                    }
                });
            }
        }, year, month, day);
        // Transparent window background and spinner-only picker; FOCUS_BLOCK_DESCENDANTS keeps
        // focus out of the number fields, so they cannot be typed into.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.getDatePicker().setDescendantFocusability(
                DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        setDatePickerDividerColor(datePickerDialog.getDatePicker());
        datePickerDialog.show();
        // Styling the title divider and buttons comes after show(), because the dialog's buttons
        // are only created then and getButton would return null before.
        setTitleDividerColor(datePickerDialog);
        Button pBtn = datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
        pBtn.setTextColor(getResources().getColor(R.color.white));
        Button nBtn = datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);
        nBtn.setTextColor(getResources().getColor(R.color.white));
        // Below API 16 only setBackgroundDrawable exists; above 21 the theme-aware getDrawable
        // overload is used.
        if(Build.VERSION.SDK_INT >= 16) {
            if(Build.VERSION.SDK_INT > 21) {
                pBtn.setBackground(getResources().getDrawable(
                        R.drawable.popup_button_selector, getActivity().getTheme()));
                nBtn.setBackground(getResources().getDrawable(
                        R.drawable.popup_button_selector, getActivity().getTheme()));
            }else {
                pBtn.setBackground(getResources().getDrawable(
                        R.drawable.popup_button_selector));
                nBtn.setBackground(getResources().getDrawable(
                        R.drawable.popup_button_selector));
            }
        }else {
            pBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.popup_button_selector));
            nBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.popup_button_selector));
        }
    }

    protected void setTitleDividerColor(DatePickerDialog dialog) {
        try {
            // Looks up the framework's "titleDivider" view by name; if that id or view does not
            // exist, the resulting exception is caught and logged and the dialog keeps its default
            // look.
            ViewGroup content = (ViewGroup) dialog.getWindow().findViewById(android.R.id.content);
            View titleDivider = content.findViewById(getResources().getIdentifier("titleDivider", 
                    "id", "android"));
            titleDivider.setBackgroundColor(getResources().getColor(
                    R.color.dlink_blue));
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, "setTitleDividerColor", ex.getMessage());
        }
    }
    
    protected void setDatePickerDividerColor(DatePicker datePicker){
        try {
            // Expects the DatePicker's first child to hold a layout whose children are the
            // NumberPickers; any other layout throws a cast or null error, which is caught and
            // logged.
            LinearLayout dateParent = (LinearLayout) datePicker.getChildAt(0);
            LinearLayout dateParent2 = (LinearLayout) dateParent.getChildAt(0);
            for (int i = 0; i < dateParent2.getChildCount(); i++) {
                NumberPicker np = (NumberPicker) dateParent2.getChildAt(i);
                // Finds the private NumberPicker field mSelectionDivider by name through
                // reflection and replaces its drawable with a plain color.
                Field[] pickerFields = NumberPicker.class.getDeclaredFields();
                for (Field pf : pickerFields) {
                    if(pf.getName().equals("mSelectionDivider")) {
                        pf.setAccessible(true);
                        pf.set(np, new ColorDrawable(getResources().getColor(
                                R.color.actionbar_background_color)));
                        break;
                    }
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, "setDatePickerDividerColor", ex.getMessage());
        }
        
    }
    
    /**
     * Empty hook called by updateDateList after each rebind.
     */
    protected void onDateListUpdated(){};
    
    // Handles date search results: 0 opens the time list, 2 loads the next page, anything else shows the no-result dialog
    private android.os.Handler listHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // Final page of a date search: reuses the fragment that collected earlier pages, or
            // makes one for a single-page day. It adds this page, pushes the fragment and clears
            // the field so the next search starts fresh.
            if(msg.what == 0 ){
                Map<String, String> ret = (Map<String, String>)msg.obj;
                PlaybackTimeListFragment frag;
                if(timeListFragment != null){
                    frag = timeListFragment;
                }else{
                    frag = new PlaybackTimeListFragment();
                }
                Bundle args = new Bundle();
                args.putString("date", ret.get("year") + ret.get("month") + ret.get("day"));
                args.putString("title", ret.get("year") + "-" +ret.get("month") + "-" + ret.get("day"));
                frag.setArguments(args);
                frag.addTimeItems(ret);
                WaitViewHelper.showWaitView(getActivity(), false, "");
                pushFragment(frag, "PlaybackTimeList");
                timeListFragment = null;
            }
            else if(msg.what == TYPE_MORE) {
                // More pages remain: this page goes into timeListFragment, and the next page is
                // requested using the reply's "path" without its leading "/", which
                // requestPlaybackPage adds back.
                final Map<String, String> result = (Map<String, String>)msg.obj;
                if (timeListFragment == null){
                    timeListFragment = new PlaybackTimeListFragment();
                }
                timeListFragment.addTimeItems(result);
                final String path = result.get("path").substring(1);
                final String year = result.get("year");
                final String month = result.get("month");
                final String day = result.get("day");
                requestPlaybackPageForPath(path, pageIndex, new ResultCallback() {
                    
                    @Override
                    public void onResult(Result result) {
                        if (null != result) {
                            if (result.status == HttpURLConnection.HTTP_OK) {
                                Map<String, String> ret = (Map<String, String>) result.data;
                                if (ret != null) {
                                    Logger.info(logTag, "onSDCardListener", "Trace: SEARCH_RESULT_MORE ret = " + ret);
                                    ret.put("year", year);
                                    ret.put("month", month);
                                    ret.put("day", day);
                                    // Worked paging with total_page 2: the first reply set
                                    // pageIndex to 2, and this reply for page 2 is not below it,
                                    // so pageIndex returns to 1 and what 0 pushes the collected
                                    // list.
                                    if (Integer.valueOf(ret.get("total_page")) > pageIndex) {
                                        pageIndex++;
                                        Message msg = listHandler.obtainMessage(TYPE_MORE, ret);
                                        listHandler.sendMessage(msg);
                                    } else {
                                        pageIndex = 1;
                                        Message msg = listHandler.obtainMessage(0, ret);
                                        listHandler.sendMessage(msg);
                                    }
                                } else {
                                    Logger.info(logTag, "onSDCardListener", "Trace: SEARCH_RESULT_MORE ret = null");
                                    Message msg = listHandler.obtainMessage(1, ret);
                                    listHandler.sendMessage(msg);
                                }
                            } else {
                                Logger.debug(logTag, "onCmdRcv", "Trace: response = " + result.status);
                                // A failed status here goes to handler, which shows the timeout
                                // dialog.
                                handler.sendMessage(handler.obtainMessage(1, CONNECT_FAIL));
                            }
                        } else {
                            Logger.error(logTag, "onCmdRcv", "Error empty result (getSDCardTimeList)");
                        }
                    }
                });
            }
            else {
                WaitViewHelper.showWaitView(getActivity(), false, "");
                showSearchResultDialog();
            }
        }
    };

	// The SD card state travels in obj; what carries extra values such as the usage progress or the full action
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (paused) {
				return;
			}
			switch ((MessageType) msg.obj) {
				case SDCARDINVALID:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDINVALID");
					noVideoLayout.setVisibility(View.VISIBLE);
					noVideoText.setText(getString(R.string.unable_access_sdcard_message));
					WaitViewHelper.showWaitView(getActivity(), false, "");
					showSdInvalidDialog();
					break;
				case SDCARDNEED_REINIT:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
					noVideoLayout.setVisibility(View.VISIBLE);
					noVideoText.setText(getString(R.string.format_sdcard_title));
					WaitViewHelper.showWaitView(getActivity(), false, "");
					showFormatDialog();
					break;
				case SDCARDISRECORDING:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
					break;
				case SDCARDOK:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDCARDOK");
					// A usable card moves on to the full-action check, which also starts the list
					// reload from page 1.
					loadSdFullActionAndRefresh(false, false);
					break;
				case SDREFRESHDATA:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDREFRESHDATA");
					noVideoText.setText(getString(R.string.PLAYBACK_TABLE_EMPTY_TXT));
					updateDateList();
					WaitViewHelper.showWaitView(getActivity(), false, "");
					break;
				case SDSHOWDATA:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDSHOWDATA");
					noVideoText.setText(getString(R.string.PLAYBACK_TABLE_EMPTY_TXT));
					updateDateList();
					WaitViewHelper.showWaitView(getActivity(), false, "");
					break;
				case SDSHOWMORE:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive SDSHOWMORE");
					// Fetches the next page into the same dateItems; the previous reply already
					// advanced pageIndex.
					loadPlaybackList(false, true);
					break;
				case SDCARDFREESIZE:
					Logger.debug(logTag, "handleMessage",
							"Trace: ### Receive SDCARDFREESIZE, progress = " + msg.what);
					sdCardStatus.progress = msg.what;
					break;
				case SDCARDFULLSTATUS:
					Logger.debug(logTag, "handleMessage",
							"Trace: ### Receive SDCARDFULLSTATUS fullAction = " + msg.what);
					// Stores the full action from what, 9 when the card reported none, and lets
					// subclasses react through onSdFull.
					sdCardStatus.sdCardStatus = msg.what;
					onSdFull();
					break;
				case SDCARDFORMATSTATUS:
					Logger.debug(logTag, "handleMessage",
							"Trace: ### Receive SDCARDFORMATSTATUS");
					break;
				case SDCARD_DELETE:
					Logger.debug(logTag, "handleMessage",
							"Trace: ### Receive SDCARD_DELETE");
					break;
				case CONNECT_FAIL:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
					noVideoLayout.setVisibility(View.VISIBLE);
					noVideoText.setText(getString(R.string.unable_access_sdcard_message));
					WaitViewHelper.showWaitView(getActivity(), false, "");
					showTimeoutDialog();
					break;
				case CONNECT_SUCCESS:
					Logger.debug(logTag, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
					break;
			}
		}
	};

	/**
	 * Empty hook called after each SDCARDFULLSTATUS message.
	 */
	protected void onSdFull() {
	};

	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		// Reads cameraData itself instead of relying on initViews; returns null unless night mode
		// is on, and then puts the refresh icon on the right.
		cameraData = (AppState) getData("id_camera_data");
		CallbackFragment.BarConfig cfg = null;

		if (cameraData != null && cameraData.isNightModeOn()) {
			cfg = new CallbackFragment.BarConfig();
			cfg.backgroundColor = cameraData.getSelectedIndex();
			cfg.titleColor = cameraData.getAccentColor();
			cfg.title = getString(R.string.camera_playback_txt);
			cfg.rightImageRes = R.drawable.devicelist_menu_refresh;
		}

		return cfg;
	}

	@Override
	protected void onLeftBarClick() {
		
	}

	@Override
	protected void onRightBarClick() {
		// The right bar icon runs the same full refresh as the refresh button.
		WaitViewHelper.showWaitView(getActivity(), true,
				getString(R.string.progressLoadSettings));
		loadSdFullActionAndRefresh(true, false);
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
		// Set before the wait view is hidden, so handler drops the results of requests still
		// running.
		paused = true;
		WaitViewHelper.showWaitView(getActivity(), false, "");
		super.onPause();
	}

	@Override
	public void onResume() {
		paused = false;
	    // Any paging cut off by a pause is abandoned; the next load starts at page 1.
	    if(pageIndex>1){
	    	pageIndex = 1;
	    }
	    
		// One-shot flag: when it is true, both the card status and the full list are reloaded, and
		// it is set back to false so the next resume does not reload again.
		Boolean refresh = (Boolean) getData("format_ok_refresh");

		if (refresh != null && refresh) {
			WaitViewHelper.showWaitView(getActivity(), true,
					getString(R.string.progressLoadSettings));
			loadSdStatus();
			loadSdFullActionAndRefresh(true, false);
			setData("format_ok_refresh", false);
		} else if (dateItems != null && dateItems.size() > 0) {
            // Otherwise items from an earlier load are rebound without a request.
            updateDateList();
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Removes pending messages from both handlers so none of them is handled after the
		// fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		listHandler.removeCallbacksAndMessages(null);
		// Clears the shared status published under "playbacksettingstatus".
		setData("playbacksettingstatus", null);
		super.onDestroy();
	}
	
	protected void requestPlaybackPage(String path, int page, ResultCallback callback) {
		// Request parameters are video entries, 100 per page, and a 1-based page. A path, when
		// given, is sent with a leading "/", so the day key "YYYYMMDD" becomes "/YYYYMMDD".
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("type", "video");
		paramsMap.put("pagesize", 100);
		paramsMap.put("page", page);

		if(path != null) {
		    paramsMap.put("path", "/" + path);
		}

		sdCardApi.fetchPlaybackList(paramsMap, callback);
	}

    protected void requestFirstPlaybackPage(int page, ResultCallback callback) {
        // Requests without a path; loadPlaybackList reads the day keys from this listing.
        requestPlaybackPage(null, page, callback);
    }
    
	protected void requestPlaybackPageForPath(String path, int page, ResultCallback callback) {
		requestPlaybackPage(path, page, callback);
	}
}
