/*
 * Shows the recorded clips of one camera folder, named by a date and a time, as a list and lets
 * the user play or delete them. loadClipList asks the camera for pages of clips through
 * queryClipPage and fills the shared clipList page by page. Results come back to the UI as
 * MessageType messages on eventHandler, which calls refreshClipList to sort the list, rebuild
 * ClipAdapter and restart the ThumbnailThread. A tap outside edit mode downloads the clip with
 * DownloadTask and opens the video page, or hands the URL to an external player. The delete button
 * switches to edit mode, where marked clips are removed from clipList, deleted locally and then
 * deleted on the camera.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.CompoundButton;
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
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.playback.PlaybackListItems.RecordingItem;
import com.drarano.mydlink.playback.PlaybackListItems.PlaybackItemHolder;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackClipFragment extends TimeoutDialogFragment {
	
	private String TAG = "PlaybackClipList";
	
	/**
	 * Number of clips asked for per page in queryClipPage.
	 */
	public final int pageSize = 100;
    /**
     * Set from the device options in initViews; when true, rows show the detection type taken from
     * the file name instead of the date.
     */
    boolean hasEventTypes = false;
    
    View selectAllView;
    LinearLayout headerLayout ;
    CheckBox selectAllCheck;
    TextView selectAllText;
    
    ClipAdapter clipAdapter;
    AppState camera;
    
    ViewState cameraProfile;
    CameraSettings deviceSession;
    CommandFacade cameraApi;
    
    /**
     * Shared by ClipAdapter, the ThumbnailThread and the delete code, which is why background
     * tasks are stopped before it is cleared or shrunk.
     */
    List<RecordingItem> clipList = new ArrayList<RecordingItem>();
    DownloadTask downloadTask;
    ThumbnailThread thumbnailLoader;
    
    ListView clipListView;
    LinearLayout noVideoLayout;
    LinearLayout calendarLayout;
    LinearLayout deleteLayout;
    LinearLayout settingsLayout; 
    LinearLayout bottomSettingsLayout;
    TextView titleText;
    TextView noVideoText;
    
    ImageButton refreshButton;
    ImageView deleteImage;
    
    /**
     * While true, eventHandler drops every message, so results that arrive after onPause do not
     * touch the views.
     */
    boolean paused = false;
    
    /**
     * Holds "date/time" from the fragment arguments; used as the camera folder path and split back
     * at the first '/' when the whole folder is deleted.
     */
    String clipDateTime;
    /**
     * Local folder for downloaded clips; a clip's local file is this folder plus its URL-encoded
     * file path.
     */
    String localDir;
    int thumbnailWidth;
    int thumbnailHeight;

    /**
     * In edit mode, row taps toggle marks instead of playing, and rows show their check boxes.
     */
    boolean editMode = false;
    /**
     * Set in onResume after forcing portrait so ClipAdapter inflates fresh rows rather than
     * reusing ones laid out for the old orientation.
     */
    boolean orientationChanged = false;
    /**
     * True only while the list is flinging; refreshes stop the fling before swapping data.
     */
    boolean listScrolling = false;
    
    /**
     * Next page to fetch; reset to 1 on a fresh load and after the last page.
     */
    int currentPage = 1;
    Dialog alertDialog;
    
    
    @Override
    protected int getLayoutId() {
        return R.layout.cam_playback_main;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initViews(view);
        return view;
    }
    
    /**
     * Binds views, reads the camera data and fragment arguments, wires every listener and starts
     * the first load. The camera data is read before any listener can run, and the select-all
     * header is added before the first adapter is set.
     */
    protected void initViews(View view)
    {
    	camera = (AppState) getData("id_camera_data");
    	
    	noVideoLayout = (LinearLayout)view.findViewById(R.id.playback_no_video);
        settingsLayout = (LinearLayout)view.findViewById(R.id.camera_playback_settings);
        deleteLayout = (LinearLayout)view.findViewById(R.id.camera_playback_delete);
        deleteImage = (ImageView)view.findViewById(R.id.camera_playback_delete_imgview);
        calendarLayout = (LinearLayout)view.findViewById(R.id.playback_calendar_layout);        
        clipListView = (ListView)view.findViewById(R.id.camera_playback_list);
        titleText = (TextView)view.findViewById(R.id.camera_top_title);
        
        bottomSettingsLayout = (LinearLayout)view.findViewById(R.id.camera_playback_bottom_settings);
        noVideoText = (TextView)view.findViewById(R.id.camera_playback_no_video);
        refreshButton = (ImageButton)view.findViewById(R.id.camera_playback_refresh_btn);

        if ( camera != null )
        {
        	RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.titlebar);
        	// In night mode the layout's own title bar is hidden and createBarConfig supplies the
        	// bar instead.
        	if ( camera.isNightModeOn() )
        	{
        		layout.setVisibility(View.GONE);
        	}
        	else
        	{
        		layout.setBackgroundColor(camera.getSelectedIndex());
        	}

            if ( camera.getDevice()!=null )
            {
                
                if(camera.getDevice().getOptions().supportsEventTypes){
                    hasEventTypes = true;
                }
                else{
                    hasEventTypes = false;
                }
            }
        }
        
        String title = this.getArguments().getString("title");
        titleText.setText(title);
        
        calendarLayout.setVisibility(View.GONE);
        setDeleteEnabled(false);
        
        // Reloads from page 1 and replaces the list; a running fling is stopped first so the list
        // is not scrolling while its adapter is replaced.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               
            	WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
                
            	if ( listScrolling )
            		AppUtils.stopListFling(clipListView);
            	
            	loadClipList(true, false);
            }
        });
        
        clipListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
        	@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				 if ( scrollState==SCROLL_STATE_IDLE )
					 listScrolling = false;
				 else if ( scrollState==SCROLL_STATE_FLING )
					 listScrolling = true;
			}
        	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
        
        clipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				try
				{			
					// The select-all header occupies the first positions, so the tap position is
					// shifted back; with one header, position 3 maps to clip index 2 and position
					// 0 is ignored.
					int headerViewsCount = clipListView.getHeaderViewsCount();
					if (position > (headerViewsCount-1)) {
						int realPosition = position - headerViewsCount;
						if (!editMode) {

							// The local path uses the encoded file path so it matches the name
							// used for downloaded files.
							String param = AppUtils.urlEncode(clipList.get(realPosition).filePath);                         
							final String localDownloadPath = localDir + param;

							// Without a camera API, the failure handler shows a toast with code
							// -1.
							if (cameraApi == null) {
								connectFailHandler.sendMessage(Message.obtain(connectFailHandler, -1));
							} else {
						
								String downFullPath =cameraApi.getDownloadUrl(clipDateTime, AppUtils.urlEncode(clipList.get(realPosition).filePath));
								final String playbackUrl = cameraApi.getPlaybackUrl(clipDateTime, AppUtils.urlEncode(clipList.get(realPosition).filePath));
								                            
								ViewState deviceProfile = camera.getDevice();
								downloadTask = new DownloadTask(deviceProfile, downFullPath, localDownloadPath);
								downloadTask.setListener(new DownloadListener() {
									@Override
									public void onFinish() {
										WaitViewHelper.showWaitView(getActivity(), false, "");
															
										PlaybackVideoPage videoPlayback = new PlaybackVideoPage();	
										Bundle bundle = new Bundle();
										File f = new File(localDownloadPath);
										String filePath = localDownloadPath;
										if ( f.exists() )
											filePath = f.toURI().toString();

								        bundle.putString("file", filePath);
								        videoPlayback.setArguments(bundle);
								        
								        Logger.info(TAG, "onFinish", "Trace: Playing  >>>>>  "+filePath);
								        
									    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
										pushFragment(videoPlayback, "PlaybackVideopage");
									}

									@Override
									public void onError(int errorID) {
					
										// Errors the download cannot handle open the clip in an external player
										if ( errorID==307||errorID==401||errorID==-1 ) {
											new Thread(new Runnable() {
					
												@Override
												public void run() {
													Intent intent = new Intent(Intent.ACTION_VIEW);
													intent.setDataAndType(Uri.parse(playbackUrl), "video/*");
													startActivity(intent);
												}
											}).start();
										} else {
											connectFailHandler.sendMessage(Message.obtain(connectFailHandler, errorID));
										}
									}
								});
            
								// The wait view stays up for at most 1000*60*30 = 1,800,000 ms,
								// that is 30 minutes.
								WaitViewHelper.showWaitViewWithTimeout(getActivity(), true, getString(R.string.progressLoadSettings), 1000 * 60 * 30);
								// The thumbnail loader is stopped while downloading;
								// connectFailHandler restarts it after a failure.
								if ( thumbnailLoader!=null )
									thumbnailLoader.cancel();
								downloadTask.execute(downFullPath);
							}
						} else {
							PlaybackItemHolder holder = (PlaybackItemHolder)view.getTag();
							// Toggles the row's mark; unmarking any clip also unchecks the
							// select-all box, since not every clip is marked any more.
							if ( !holder.selectBox.isChecked() ) {
								holder.selectBox.setChecked(true);
								clipList.get(realPosition).marked = true;
							} else {
								holder.selectBox.setChecked(false);	
								clipList.get(realPosition).marked = false;
								selectAllCheck.setChecked(false);
							}
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error(TAG, "onItemClick", e.getMessage());
				}
			}
        });
        
        addSelectAllHeader();

        settingsLayout.setOnClickListener(new View.OnClickListener() {
			
        	@Override
			public void onClick(View v) {
				PlaybackSettingFragment settings = new PlaybackSettingFragment();
				pushFragment(settings, "PlaybackSetting");
			}
		});
        
        // Enters edit mode: hides the refresh control, shows Cancel and Done in the bottom bar and
        // shows the select-all header. onLeftClick and onRightClick then handle these buttons.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
			
        	@Override
			public void onClick(View v) {
				
				if (!editMode) {
					if ( camera.isNightModeOn() ) {
						// In night mode the refresh icon lives in the bar config, so it is removed
						// by applying a config with no right image.
						BarConfig barConfig = createBarConfig();
						barConfig.rightImageRes = 0;
						applyBarConfig(barConfig);
					} else {
						refreshButton.setVisibility(View.GONE);
					}
					
					 BottomBarConfig barConfig = PlaybackClipFragment.this.new BottomBarConfig();
					 barConfig.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
					 barConfig.leftText = getString(R.string.cancel);
					 barConfig.rightText = getString(R.string.doneSet);
				        
				    applyBottomBarConfig(barConfig);
				        
					bottomSettingsLayout.setVisibility(View.GONE);
					selectAllView.setVisibility(View.VISIBLE);

					editMode = true;
					// Re-adds the header if the list has none, then rebuilds rows so their check
					// boxes become visible.
					addSelectAllHeader();
					refreshClipList();
				}
			}
		});
        
		cameraProfile = camera.getDevice();
		deviceSession = camera.getPlayer();
		// The API object is looked up by the device MAC address; every list, download and delete
		// call goes through it.
		cameraApi = ApiFactory.getInstance().getApi(cameraProfile.getMacAddress());
		
		String date = this.getArguments().getString("date");
		String time = this.getArguments().getString("time");
		
		clipDateTime = date + "/" + time;
		localDir = AppUtils.getPlaybackDir(getActivity());

		android.content.res.Resources r = getResources();
		thumbnailWidth = r.getDimensionPixelSize(R.dimen.thumbnail_width);
		thumbnailHeight = r.getDimensionPixelSize(R.dimen.thumbnail_height);

		// Loads from the camera only when no clips are held yet; otherwise the kept list is shown
		// again without a request.
		if ( clipList==null||clipList.size()==0 ) {
			WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
			loadClipList(false, false);
		} else {
			refreshClipList();
		}
    }
    
    /**
     * The delete button is enabled only while the list has clips, as set by refreshClipList.
     */
    protected void setDeleteEnabled(boolean enable)
    {
    	deleteLayout.setEnabled(enable);
    	deleteImage.setEnabled(enable);
    }
    
    
    /**
     * Fetches page currentPage and posts the outcome to eventHandler: SDSHOWMORE when more pages
     * remain, otherwise SDREFRESHDATA or SDSHOWDATA, and CONNECT_FAIL on a non-200 or missing
     * result. Background tasks are stopped first because clipList may be cleared here.
     */
    private void loadClipList(final boolean doRefresh, final boolean loadMore) {
    	
    	stopBackgroundTasks();
    	if (!loadMore)
    		currentPage = 1;
    	queryClipPage(clipDateTime, currentPage, new ResultCallback() {
			
			@Override
			public void onResult(Result result) {
				
				Boolean loadingMore = false;
 				if ( result!=null ) {
 					if ( result.status==200 ) {
			    		
			        	Map<String, Object> ret = (Map<String, Object>)result.data;
			        	
			        	if ( ret!=null ) {
				        	
			        		Logger.info(TAG, "onSDCardListener", "Trace: onSDPlaybackList ret = "+ret);
			        		
			        		// The reply holds total_page as a string; zero pages on a fresh load
			        		// empties the list.
			        		int nTotalPage = Integer.valueOf(((String) ret.get("total_page")));
			    			if (nTotalPage != 0) {
			    				// Items are ':'-separated records whose fields are '|'-separated;
			    				// for "a.mp4|x:b.jpg|y" only "a.mp4" becomes a clip.
			    				String picture_list = (String) ret.get("items");
			    				String[] array = picture_list.split(":");
			    				
			    				// A fresh load replaces the list; a follow-up page appends to it.
			    				if (!loadMore) {
			    					clipList.clear();
								}

			    				for (int i = 0; i < array.length; i++) {
			    					addClipItem(array[i].split("\\|"));
			    				}
			    				
			    				// Example with total_page 3: page 1 sets currentPage to 2 and
			    				// posts SDSHOWMORE, which loads page 2 and then page 3; page 3 is
			    				// not below the total, so currentPage returns to 1 and the data is
			    				// shown.
			    				if (nTotalPage > currentPage) {
			    					currentPage += 1;
			    					loadingMore = true;
			    				} else {
			    					currentPage = 1;
			    				}
			    			} else if (!loadMore) {
			    				clipList.clear();
			    			}
			        	}
			        	
    					if (loadingMore) {
							eventHandler.sendMessage(eventHandler.obtainMessage(0, MessageType.SDSHOWMORE));
						} else {
							// Follow-up pages pass doRefresh as false, so the last page of a paged
							// load ends in SDSHOWDATA; eventHandler treats both cases the same
							// way.
							if (doRefresh) {
								eventHandler.sendMessage(eventHandler.obtainMessage(0, MessageType.SDREFRESHDATA));
							} else {
								eventHandler.sendMessage(eventHandler.obtainMessage(0, MessageType.SDSHOWDATA));
							}
						}	
					} else {
						
						Logger.debug(TAG, "onCmdRcv", "Trace: response = "+result.status);
						eventHandler.sendMessage(eventHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
					}
				} else {
					Logger.error(TAG, "onCmdRcv", "Error empty result (getSDCardClipList)");
					eventHandler.sendMessage(eventHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
				}
			}
			
			 // Keeps only records whose first field contains ".mp4", passing that field without
			 // ".mp4", the type "mp4" and the full field to RecordingItem.
			 private void addClipItem(String[] record) {
				if (record[0].contains(".mp4")) {
					clipList.add(new RecordingItem(record[0].replace(".mp4", ""), "mp4", record[0]));
				}
			 }
		});
    }
    
    /**
     * Deletes the named files in the folder "/dateTime" on the camera; item may hold several names
     * joined with ':'. Only a successful video delete posts SDCARD_DELETE with code 0, which hides
     * the wait view; a reply with no data posts code 1 and a non-200 status posts CONNECT_FAIL.
     */
    protected void deleteFromPlaybackList(String dateTime, final String item, final String fileType) {
    	
    	String fileName = item;
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", fileType);
		map.put("path", "/"+dateTime);
		map.put("name", fileName);
		Logger.info(TAG, "deleteItemsFromPlaybackList", "Trace: ### deleteItemsFromPlaybackList param = "+map);
		
		cameraApi.deletePlaybackFiles(map, new ResultCallback() {
    		
    		@Override
    		public void onResult(Result result) {
    			
    			if ( result!=null ) {
     				if ( result.status==200 ) {
     					
    		    		Map<String, Object> ret = (Map<String, Object>) result.data;
						if (ret != null) {
							Logger.info(TAG, "deleteItemsFromPlaybackList", "Trace: onSDCardListener ret = "+ ret);
							
							if ( fileType.equals("video") )
					        	eventHandler.sendMessage(eventHandler.obtainMessage(0, MessageType.SDCARD_DELETE));	
				        } else {
				        	eventHandler.sendMessage(eventHandler.obtainMessage(1, MessageType.SDCARD_DELETE));
				        }
    		    	} else {
    		    		
    		    		Logger.debug(TAG, "onCmdRcv", "Trace: response = "+result.status);
    		        	eventHandler.sendMessage(eventHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
    		    	}
    		  	} else {
    		  		Logger.error(TAG, "onCmdRcv", "Error empty result (deleteFilesFromSDPlaybackList)");
    		  		eventHandler.sendMessage(eventHandler.obtainMessage(1, MessageType.SDCARD_DELETE));
    		  	}
			}
		});
    }
    
    
    /**
     * Shows the list or the empty view. With clips, it sorts them, gives missing thumbnails the
     * default bitmap, sets a new adapter and restarts the thumbnail loader, so row data and
     * thumbnail loading always follow the current clipList.
     */
    protected void refreshClipList() {
    	
    	if ( clipList.size()>0 ) {
    	
    		noVideoLayout.setVisibility(View.GONE);
    		clipListView.setVisibility(View.VISIBLE);
    		if ( listScrolling )
    			AppUtils.stopListFling(clipListView);
    			
	        Collections.sort(clipList);
	        setDefaultThumbnails(clipList);
	        
	        clipAdapter = new ClipAdapter(clipList);
	        clipListView.setAdapter(clipAdapter);
	    
            setDeleteEnabled(true);
            Logger.debug(TAG, "updateClipList", "Trace: Get clip list");
            
	    	startThumbnailLoader();
    	} else {
    		noVideoLayout.setVisibility(View.VISIBLE);
    		clipListView.setVisibility(View.GONE);
    		if ( clipAdapter!=null )
    			clipAdapter.notifyDataSetChanged();
    		setDeleteEnabled(false);
    		Logger.debug(TAG, "updateClipList", "Trace: Clip list empty");
    	}
    }
    
    /**
     * Decodes and scales the default thumbnail once and shares that bitmap among every item that
     * has none yet; thumbnails already loaded are kept.
     */
    protected void setDefaultThumbnails(List<RecordingItem> list) {
		
		try {
			Bitmap b = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_thumbnail);
			Bitmap scaledBitmap = AppUtils.shrinkBitmap(thumbnailWidth, b);
			for ( int i=0; i<list.size(); i++ ) {
				if ( list.get(i).thumbnail==null )
					list.get(i).thumbnail = scaledBitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "setDefaultBitmap", e.getMessage());	
		}
	}

    /**
     * Adapts clipList to rows, using PlaybackItemHolder tags so reused rows are updated without
     * looking up their views again.
     */
    public class ClipAdapter extends BaseAdapter {

        List<RecordingItem> clips;

        public ClipAdapter(List<RecordingItem> data) {
            clips = data;
        }

        @Override
        public int getCount() {
            if (clips == null) {
                return 0;
            }
            return clips.size();
        }

        @Override
        public Object getItem(int position) {
            if (clips == null) {
                return null;
            }
            return clips.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (clips == null) {
                return -1;
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	try
        	{
        		// A position past the end returns a null view instead of throwing.
        		if ( clips.size()<=position ) {
        			convertView = null;
        		} else {
        			
		            RecordingItem item = clips.get(position);
		            PlaybackItemHolder holder;

		            // While orientationChanged is set, rows are inflated fresh even when a view
		            // could be reused; the flag clears at position 20 or at the last row, so with
		            // 50 clips rows 0 to 20 are rebuilt.
		            if (convertView == null || orientationChanged) {
		            	if ( orientationChanged ) { 
			            	if ( position>=(getCount()-1) || position>=20)
			                	orientationChanged = false;
		            	}

		                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cam_playback_video_item, null);
		                
		                TextView title = (TextView)convertView.findViewById(R.id.playback_video_title);
		                TextView subtitle = (TextView)convertView.findViewById(R.id.playback_video_format);
		                ImageView statusIcon = (ImageView)convertView.findViewById(R.id.playback_video_baby_event_icon);
		                CheckBox selectBox = (CheckBox)convertView.findViewById(R.id.playback_video_check);
		                ImageView thumbnail = (ImageView)convertView.findViewById(R.id.playback_video_thumbnail);
		                ProgressBar loading_progress = (ProgressBar)convertView.findViewById(R.id.playback_video_loading);
		                
		                if (hasEventTypes) {
		                    // Show the detection type of the clip with its indicator
		                    title.setText(item.filePath);
		                    String title_str = item.filePath;
		                    // File names ending "_m.mp4" or "_ms.mp4" are shown as motion events
		                    // and "_s.mp4" as sound events; any other name shows the date.
		                    if (title_str.contains("_m.mp4") || title_str.contains("_ms.mp4")) {
		                        subtitle.setText(getActivity().getString(R.string.motion_detection));
		                        statusIcon.setVisibility(View.VISIBLE);
		                        statusIcon.setBackgroundResource(R.drawable.liveview_indicator_motion_pressed);
		                    } else if (title_str.contains("_s.mp4")) {
		                        subtitle.setText(getActivity().getString(R.string.sound_detection));
		                        statusIcon.setVisibility(View.VISIBLE);
		                        statusIcon.setBackgroundResource(R.drawable.liveview_indicator_sound_pressed);
		                    } else {
		                        subtitle.setText(item.dateText);
		                        statusIcon.setVisibility(View.GONE);
		                    }

		                } else {
		                    title.setText(item.fileName);
		                    subtitle.setText(item.dateText);
		                    statusIcon.setVisibility(View.GONE);
		                }
		                
		                selectBox.setChecked(item.marked);
		                if ( editMode )
		                	selectBox.setVisibility(View.VISIBLE);
		                else
		                	selectBox.setVisibility(View.GONE);

		                // The thumbnail is hidden and the spinner shown before the holder is
		                // stored, then the item's current bitmap replaces the spinner.
		                thumbnail.setVisibility(View.INVISIBLE);
		                loading_progress.setVisibility(View.VISIBLE);

		                holder = new PlaybackItemHolder();
		                holder.titleText = title;
		                holder.subtitleText = subtitle;
		                holder.selectBox = selectBox;
		                holder.thumbnail = thumbnail;
		                holder.progressBar = loading_progress;
		                holder.statusIcon = statusIcon;
		                convertView.setTag(holder);

		                thumbnail.setVisibility(View.VISIBLE);
		                thumbnail.setImageBitmap(item.thumbnail);
		                loading_progress.setVisibility(View.INVISIBLE);
		            } else {
	
		                holder = (PlaybackItemHolder) convertView.getTag();
		                
		            	if (hasEventTypes) {
		            		// Show the detection type of the clip with its indicator
		                    holder.titleText.setText(item.filePath);
		                    String title_str = item.filePath.toLowerCase();
		                    if (title_str.contains("_m.mp4") || title_str.contains("_ms.mp4")) {
		                        holder.subtitleText.setText(getActivity().getString(R.string.motion_detection));
		                        holder.statusIcon.setVisibility(View.VISIBLE);
		                        holder.statusIcon.setBackgroundResource(R.drawable.liveview_indicator_motion_pressed);
		                    } else if (title_str.contains("_s.mp4")) {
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
		                holder.thumbnail.setVisibility(View.VISIBLE);
		                holder.thumbnail.setImageBitmap(item.thumbnail);
		                holder.progressBar.setVisibility(View.INVISIBLE);
		                
		                if ( editMode )
		                	holder.selectBox.setVisibility(View.VISIBLE);
		                else
		                	holder.selectBox.setVisibility(View.GONE);
		                
		            }
        		}
            } catch (Exception e) {
            	e.printStackTrace();
            	Logger.error(TAG, "getView", e.getMessage());
            	convertView = null;
            } 
            
            return convertView;
        }
    }

    
    /**
     * Supplies the top bar only in night mode, with the camera's colors and a refresh icon that
     * triggers onRightBarClick; in day mode null is returned and the layout's own title bar with
     * its refresh button is used.
     */
    @Override
    protected BarConfig createBarConfig() {
    	
    	camera = (AppState)getData("id_camera_data");
    	
    	if ( camera!=null && camera.isNightModeOn() ) {
	    	String title = this.getArguments().getString("title");
	        BarConfig barConfig = new BarConfig();
	        barConfig.backgroundColor = camera.getSelectedIndex();
	        barConfig.titleColor = camera.getAccentColor();
	        barConfig.title = title;
	        barConfig.rightImageRes = R.drawable.devicelist_menu_refresh;
	        
	        return barConfig;
    	} else {
    		return null;
    	}
    }
    
    @Override
	protected void onOkClick() {
		
	}
    
    /**
     * Leaves edit mode by clearing every mark, restoring the refresh control and the bottom bar,
     * hiding the select-all header and rebuilding the rows without check boxes.
     */
    protected void exitEditMode() {
    	
        editMode = false;
        
        for (int i = 0; i < clipList.size(); i ++) {
        	clipList.get(i).marked = false;
        }
        
        if ( camera.isNightModeOn() )
			applyBarConfig(createBarConfig());
		else 
			refreshButton.setVisibility(View.VISIBLE);
        
        applyBottomBarConfig(null);
        
        selectAllCheck.setChecked(false);
        selectAllView.setVisibility(View.GONE);        
        bottomSettingsLayout.setVisibility(View.VISIBLE);
        
        refreshClipList();
    }

	@Override
	protected void onRightBarClick() {
		WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.progressLoadSettings));
		loadClipList(true, false);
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
	protected void onLeftBarClick() {
		
	}
	
	@Override
	protected void onLeftClick() {
		exitEditMode();
	}

	/**
	 * Done deletes only when at least one clip is marked; otherwise it just leaves edit mode.
	 */
	@Override
	protected void onRightClick() {
		
		if (hasSelectedClips()) {			
			showDeleteDialog();			
		} else {
			exitEditMode();
		}
	}
	
	/**
	 * The dialog is built once and reused on later calls. A tap tagged CODE_1701 only leaves edit
	 * mode; a tap tagged CODE_1700 deletes the marked clips and then leaves edit mode.
	 */
	protected void showDeleteDialog() {
		
		if(alertDialog == null) {
        	alertDialog = ((DialogHost) this.getActivity()).createTwoButtonDialog(
        			getString(R.string.no), getString(R.string.yes), getString(R.string.alert),getString(R.string.remove_clips_message), 
        			new CustomDialog.ViewEventListener() {

				        @Override
				        public void onViewClick(View arg0) {

				            if ((Integer) arg0.getTag() == CustomDialog.CODE_1701) {
				                alertDialog.dismiss();
				                exitEditMode();
				            } else if ((Integer) arg0.getTag() == CustomDialog.CODE_1700) {
				                alertDialog.dismiss();
				                deleteSelectedClips();
				                exitEditMode();
				            }
				        }
						@Override
						public void onCheckedChange(CompoundButton compoundbutton, boolean checked) {
						}

						@Override
						public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
						}
					}, false);
        }

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
	}
	
	/**
	 * Marks every clip and redraws the rows when called with true.
	 */
	protected void selectAll(boolean selected) {
		
		if (selected ){
			for ( int i=0; i<clipList.size(); i++ )
				clipList.get(i).marked = true;
			clipAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns true when no clip is unmarked, which includes an empty list.
	 */
	private boolean isAllSelected() {
		
		boolean isAllSelected = false;
		int i = 0;
		
		try
		{		
			for ( ; i<clipList.size(); i++ ) {
				if ( !clipList.get(i).marked ) break;
			}
	
			if ( i>=clipList.size() )
				isAllSelected = true;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isAllSelected;
	}
	
	/**
	 * Stops at the first marked clip.
	 */
	protected boolean hasSelectedClips() {
		
		boolean hasClips = false;
		
		for (int i = 0; i < clipList.size(); i ++) {
			if (clipList.get(i).marked) {
				hasClips = true;
				break;
			}
		}
				
		return hasClips;
	}
	
	/**
	 * Removes marked clips from clipList, deletes their local .mp4 and .jpg copies and then
	 * deletes them on the camera. Marked names "a" and "b" give "a.mp4:b.mp4" and "a.jpg:b.jpg".
	 */
	protected void deleteSelectedClips() {
		String videoList = "";
    	String pictureList ="";
    	// The thumbnail loader shares clipList, so it is stopped before clips are removed.
    	stopBackgroundTasks();
    	
    	// Show animation message.
    	WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.saving));
    	
    	for (int i = 0; i < clipList.size(); i ++) {
    		RecordingItem item = clipList.get(i);
    		
    		if (item.marked) {
    			Logger.info(TAG, "doDeleteClip", "Trace: clipList delete selected, name = "+item.fileName);
    			
    			videoList = videoList.concat(item.fileName+".mp4:");
    			pictureList = pictureList.concat(item.fileName+".jpg:");
    		    clipList.remove(i);
    			// Steps back after a removal so the clip that moved into this index is checked
    			// too.
    			i--;
    		}
    	}
    	
    	// Drops the trailing ':' left by the loop.
    	if ( videoList.length()>0 )
    		videoList = videoList.substring(0, videoList.length()-1);
    	
    	if ( pictureList.length()>0 )
    		pictureList = pictureList.substring(0, pictureList.length()-1);
    			
    	Logger.info(TAG, "doDeleteClip", "Trace: clipList delete videoList = "+videoList);
    	Logger.info(TAG, "doDeleteClip", "Trace: clipList delete picList = "+pictureList);
    	
		deleteLocalFiles(videoList);
    	deleteLocalFiles(pictureList);
    	
		// Runs after the marked clips have been removed, so only unmarked clips remain; this is
		// true only when clipList is now empty, meaning every clip was marked.
		if ( isAllSelected() )
		{
			// Splits "date/time" at the first '/' so the whole time folder under the date can be
			// deleted in one request.
			int ch = clipDateTime.indexOf("/");
			String date = clipDateTime.substring(0, ch);
			String time = clipDateTime.substring(ch+1, clipDateTime.length());

			Map<String, Object> map = new HashMap<String, Object>();
	        map.put("type", "video");
	        map.put("path", "/"+date);
	        map.put("name", time);
	        
	        final String video = videoList;
	        final String picture = pictureList;
			
	        cameraApi.deletePlaybackFiles(map, new ResultCallback() {
				
				@Override
				public void onResult(Result result) {
					if ( result!=null ) {
						// On success the wait view is hidden, id_del_all_refresh is set for the
						// previous screen and this fragment is popped; on another status the clips
						// are deleted file by file instead.
						if ( result.status==200 ) {
				        	
							WaitViewHelper.showWaitView(getActivity(), false, "");		        	
							setData("id_del_all_refresh", true);
				        	popFragment();
				    	} else {

				    		deleteFromPlaybackList(clipDateTime, video, "video");
							deleteFromPlaybackList(clipDateTime, picture, "picture");
				    	}
				  	}
				}
			});
		} else {
			deleteFromPlaybackList(clipDateTime, videoList, "video");
			deleteFromPlaybackList(clipDateTime, pictureList, "picture");
		}
	}
	
	/**
	 * Deletes each ':'-separated name in the local playback folder if it exists; a failure on one
	 * name is logged and the rest are still tried.
	 */
	protected void deleteLocalFiles(String fileList) {
		
		String[] array = fileList.split(":");
		for ( int i=0; i<array.length; i++ ) {
			try
			{
				String playbackPath = localDir+array[i];
				File f = new File(playbackPath);
				if ( f.exists() ) {
					f.delete();
					Logger.info(TAG, "deleteLocalFile", "Trace: deleteLocalFile = "+array[i]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(TAG, "deleteLocalFile", e.getMessage());
			} 
		}
	}
	
	/**
	 * Stops loaders and the download and hides the wait view; paused makes eventHandler ignore
	 * results that arrive later.
	 */
	@Override
    public void onPause() {
        /*
         * cancel all loaders
         */
		paused = true;
		stopBackgroundTasks();
		WaitViewHelper.showWaitView(getActivity(), false, "");
		
        super.onPause();
    }
	
	@Override
    public void onResume() {
		
		paused = false;
		// Paging restarts at page 1 on the next load.
		if ( currentPage>1 )
			currentPage = 1;
		
		if ( clipList!=null && clipList.size()>0 )
			refreshClipList();
		
		// The loader is restarted only if one was created before.
		if ( thumbnailLoader!=null )
			startThumbnailLoader();
		
	    // Forces portrait after the landscape player and marks the orientation change so rows are
	    // rebuilt for the new layout.
	    if ( getActivity().getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT )
	    {
	    	orientationChanged = true;
	    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	        
		super.onResume();
	}
    
    @Override
    public void onDestroy() {
        // Drops queued event messages so none reach views after the fragment is destroyed.
        eventHandler.removeCallbacksAndMessages(null);
        stopBackgroundTasks();
        super.onDestroy();
    }
    
    /**
     * Cancels any running loader and starts a new ThumbnailThread over the current clipList,
     * posting to thumbnailHandler.
     */
    protected void startThumbnailLoader() {
    	
    	if ( thumbnailLoader!=null )
			thumbnailLoader.cancel();
    	
    	thumbnailLoader = new ThumbnailThread(getActivity(), thumbnailHandler, clipList);
		thumbnailLoader.configure(cameraProfile, clipDateTime, localDir, getResources().getDimensionPixelSize(R.dimen.thumbnail_width));
		thumbnailLoader.start();
    }
    
    /**
     * Cancels the thumbnail loader and any download, hides the wait view for the download and
     * clears the download field.
     */
    protected void stopBackgroundTasks() {
    	
    	if ( thumbnailLoader!=null )
    		thumbnailLoader.cancel();
    	
    	if ( downloadTask!=null ) {
    		downloadTask.detach();
            downloadTask.cancel(true);
    		downloadTask = null;
    		WaitViewHelper.showWaitView(getActivity(), false, "");
    	}
    }
    
    /**
     * Runs camera results on the UI thread: msg.obj carries the MessageType and msg.what carries 0
     * or 1 for success or failure, or a status value for some types.
     */
    private Handler eventHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
        	if ( !paused ) {
        		MessageType type = (MessageType) msg.obj;
        		switch (type) {
        		case SDCARDINVALID:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDINVALID");
        			break;
        		case SDCARDNEED_REINIT:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
        			break;
        		case SDCARDISRECORDING:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
        			break;
        		case SDCARDOK:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDOK");
        			break;
        		case SDREFRESHDATA:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDREFRESHDATA");
        			refreshClipList();
        			WaitViewHelper.showWaitView(getActivity(), false, "");
			        break;
        		case SDSHOWDATA:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDSHOWDATA");
        			refreshClipList();
        			WaitViewHelper.showWaitView(getActivity(), false, "");
        			break;
        		// Loads the next page and appends it, continuing until the last page.
        		case SDSHOWMORE:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDSHOWMORE");
        			loadClipList(false, true);
        			break;
        		case SDCARDFREESIZE:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDFREESIZE = "+msg.what);
        			break;
        		case SDCARDFULLSTATUS:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDFULLSTATUS");
        			switch (msg.what) {
        			case 0:
        				Logger.debug(TAG, "handleMessage", "Trace: ### full stop");
        				break;
        			case 1:
        				Logger.debug(TAG, "handleMessage", "Trace: ### full overwrite");
        				break;
        			}
        			break;
        		case SDCARDFORMATSTATUS:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDFORMATSTATUS");
        			break;
        		case SDCARD_DELETE:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive SDCARD_DELETE");
        			WaitViewHelper.showWaitView(getActivity(), false, "");
        			if (msg.what == 0) {
        				Logger.debug(TAG, "handleMessage", "Trace: Delete files success.");
        			} else {
        				Logger.debug(TAG, "handleMessage", "Trace: Delete files failed.");
        			}
        			break;        		
        		// Connection failures hide the wait view and show the timeout dialog of the base
        		// class.
        		case CONNECT_FAIL:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
        			WaitViewHelper.showWaitView(getActivity(), false, "");
        			
        			showTimeoutDialog();        			
        			
        			break;
        		case CONNECT_SUCCESS:
        			Logger.debug(TAG, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
        			break;
        		}
			}
        }
    };
    
    /**
     * Handles download failures: cancels the download, restarts the thumbnail loader that was
     * stopped for the download and shows a toast with the error code, such as "(-1)" when no
     * camera API was found.
     */
    private Handler connectFailHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

        	if (downloadTask!=null) {
        		downloadTask.detach();
        		downloadTask.cancel(true);
        	}
        	
        	startThumbnailLoader();
			WaitViewHelper.showWaitView(getActivity(), false, "");
			Toast.makeText(getActivity(), getString(R.string.toast_connection_failed)+"("+msg.what+")", Toast.LENGTH_LONG).show();
        }
    };
    
    /**
     * Message code 100 redraws the rows so newly loaded thumbnails appear.
     */
    private Handler thumbnailHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
        	switch ( msg.what ) {
        		case 100:
        			clipAdapter.notifyDataSetChanged();	
        			break;
        	}
        }
    };
    
    /**
     * Builds the select-all header once and keeps it hidden until edit mode; on later calls it
     * only adds the header again if the list has no header views.
     */
    protected void addSelectAllHeader() {
		
    	Logger.info(TAG, "createCustomHeaderView", "Trace: HeaderViewsCount = "+clipListView.getHeaderViewsCount());
		try {

			if (headerLayout == null) {
				
				headerLayout = new LinearLayout(getActivity());
				headerLayout.setOrientation(LinearLayout.VERTICAL);
				selectAllView = LayoutInflater.from(getActivity()).inflate(R.layout.cam_playback_list_item, null);
				
				selectAllText = (TextView) selectAllView.findViewById(R.id.playback_item_title);
				selectAllCheck = (CheckBox) selectAllView.findViewById(R.id.playback_item_check);
		    	selectAllText.setText(getString(R.string.PLAYBACK_TABLE_SELECT_ALL));
		    	
		    	selectAllView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View arg0) {
		                // A tap on the row toggles the check box itself, while a tap on the box
		                // has already toggled it, so each listener only passes on the resulting
		                // state.
		                selectAllCheck.setChecked(!selectAllCheck.isChecked());
		                selectAll(selectAllCheck.isChecked());
		            }
		        });
		    	
		    	selectAllCheck.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                selectAll(selectAllCheck.isChecked());
		            }
		        });
		    	
		    	headerLayout.addView(selectAllView);
				clipListView.addHeaderView(headerLayout);
				selectAllView.setVisibility(View.GONE);
			}
			
			if (clipListView.getHeaderViewsCount() == 0) {
				clipListView.addHeaderView(headerLayout);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "createCustomHeaderView", e.getMessage());	
		}
	}
    
    /**
     * Asks the camera for one page of video entries in "/path"; the reply reaches loadClipList's
     * callback.
     */
    protected void queryClipPage(String path, int page, ResultCallback callback) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "video");
        map.put("pagesize", pageSize);
        map.put("page", page);
        if ( path!=null )
        	map.put("path", "/"+path);
        
        cameraApi.getPlaybackList(map, callback);
    }
    
}
