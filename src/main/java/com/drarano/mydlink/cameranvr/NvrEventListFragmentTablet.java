/*
 * Tablet event list that adds a one-day filter mode and an embedded clip player on top of
 * NvrEventListFragment. showSearchEventList enters filter mode for the day chosen in datePicker.
 * It either clears the list and asks the server for that day's events, or rebuilds the list from
 * the local database through loadEventList, which adds up to ten more records per forward call
 * under a single date header. While isDateFiltering is set, reloadEvents and loadPreviousDay route
 * to loadEventList, and the close button restores the unfiltered list. showClipPlayer registers
 * this fragment with the cloud helper and starts a two-step chain, nvrInitiate then
 * fetchNvrPlayList, whose replies onEvent matches against pendingRequest before playing the
 * returned URL.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.cloud.openapi.model.NvrEventInfo;
import com.drarano.framework.cloud.openapi.model.NvrSessionInfo;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.cameranvr.base.CnvrUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class NvrEventListFragmentTablet extends NvrEventListFragment implements EventListener
{
    ImageView refreshButton;
    MediaView videoView;
    TextView  messageText;
    Button closeButton;
    ProgressBar progressBar;
    View videoBackground;

    OpenApiHelper nvrManager;
    /**
     * Task of the latest request in the playback chain. onEvent acts only on a reply whose task
     * equals this one, so once a newer request replaces it, replies to the older request are
     * dropped.
     */
    AsyncTask<?, ?, ?> pendingRequest;
    /**
     * Created on the first filter search and reused for later ones; it holds the start of the
     * filtered day.
     */
    Calendar calendar2;

    /**
     * Rows for filter mode, kept apart from eventItems so that closing the filter can show the
     * unfiltered rows again without a new request.
     */
    private ArrayList<HashMap<String, Object>> eventItems2;
    private String logTag = "NvrTabEventListTablet";
    /**
     * Number of event records currently shown in filter mode. It is reset to 0 for each new date
     * and grows in loadEventList.
     */
    private int loadedCount = 0;

    /**
     * True between a date search and a tap on the close button. It decides which loader
     * reloadEvents and loadPreviousDay use.
     */
    boolean isDateFiltering = false;

    @Override
    protected int getLayoutId()
    {
        return R.layout.nvr_tab_eventlist_tablet;
    }

    @Override
    protected BarConfig createBarConfig()
    {
        // Do not show header for tabbar page
        return null;
    }

    /**
     * Binds the refresh button and its click handler only on the first call. State 0, 1 or 2 picks
     * one of three drawables; any other value is still stored in refreshState but leaves the image
     * unchanged.
     */
    @Override
    protected void setRefreshState(int state)
    {
        if (refreshButton == null) {
            refreshButton = (ImageView) rootView.findViewById(R.id.refresh);

            refreshButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //return refresh to view of event lists
                    refreshEvents();
                }
            });
        }

        refreshState = state;

        if (refreshState == 0)
            refreshButton.setImageDrawable(getResources().getDrawable(R.drawable.refresh_button_selector));
        else if (refreshState == 1)
            refreshButton.setImageDrawable(getResources().getDrawable(R.drawable.button_refreshing));
        else if (refreshState == 2)
            refreshButton.setImageDrawable(getResources().getDrawable(R.drawable.button_refresh_new));
    }

    @Override
    protected void showSearchEventList()
    {
        isDateFiltering = true;
        // Refresh stays disabled for the whole filter session and is re-enabled only by the close
        // button's handler.
        refreshButton.setEnabled(false);

        // The close handler is attached once, on the first search, and serves every later search.
        if (closeButton == null) {

            closeButton = (Button) rootView.findViewById(R.id.close);
            if (closeButton != null) {
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        refreshButton.setEnabled(true);
                        closeButton.setVisibility(View.GONE);

                        //Restore to current date mode
                        isDateFiltering = false;
                        // Shows the cached unfiltered rows again if they exist; otherwise it
                        // reloads them from the server.
                        if (eventItems != null) {
                            adapter.updateItems(eventItems);
                        } else {
                            refreshEvents();
                        }
                    }
                });
            }
        }

        if (calendar2 == null)
            calendar2 = Calendar.getInstance();

        // Sets midnight of the picked day. Clearing milliseconds on the next line makes
        // getTimeInMillis an exact day start, which the database lookup and the server range both
        // depend on.
        calendar2.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
        calendar2.set(Calendar.MILLISECOND, 0); // MilliSeconds

        selectedDate = calendar2.getTimeInMillis();
        // A new date starts paging from the first record again.
        loadedCount = 0;

        // With no stored events for that day, the list is cleared and a server request covers the
        // whole day; otherwise rows are built from the database straight away.
        if (!hasEventData(selectedDeviceId, calendar2.getTimeInMillis()))
        {
            ArrayList<HashMap<String, Object>> data;
            data = new ArrayList<HashMap<String, Object>>();
            adapter.updateItems(data);

            // check whether to request event list from server
            long timeStart = calendar2.getTimeInMillis();
            // Last millisecond of the same day. For a day start S the range is S to S +
            // 86,399,999.
            long timeEnd = calendar2.getTimeInMillis() + 86400000L - 1;
            requestEvents(selectedDeviceId, 13, timeStart, timeEnd);

            showLoading(true);

        } else {
            // read from db
            loadEventList(selectedDeviceId, true);
        }

        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * In filter mode this re-reads the filtered day with a forward page step and hides the loading
     * state; otherwise the base class's database loader runs.
     */
    @Override
    protected void reloadEvents()
    {
        if (isDateFiltering) {
            showLoading(false);
            loadEventList(selectedDeviceId, true);
        } else {
            loadEventsFromDb(selectedDeviceId, true);
        }
    }

    @Override
    protected void removeMessageListener()
    {
        if (nvrManager != null)
            nvrManager.removeListener(this);

        super.removeMessageListener();
    }

    /**
     * Looks up the player views on every call, but adds this fragment as a helper listener each
     * time. Nothing starts unless both videoView and messageText were found.
     */
    @Override
    protected void showClipPlayer(NvrPlaybackFragment fragment)
    {
        videoView = (MediaView)rootView.findViewById(R.id.videoShow);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        videoBackground = rootView.findViewById(R.id.videoShowBG);

        if (messageText == null)
            messageText = (TextView)rootView.findViewById(R.id.message);

        if (nvrManager == null)
            nvrManager = getCloudDevice();
        nvrManager.addListener(this);

        if (videoView != null && messageText != null)
        {
            videoView.setListener(new MediaView.PlayerListener()
            {
                @Override
                public void onPlayerEvent(int nType, Object data) {
                    // Each listed player event hides the spinner and the dark background; 1893
                    // also hides the video view itself.
                    switch (nType) {
                        case 1891:
                            if (progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                            if (videoBackground != null)
                                videoBackground.setVisibility(View.INVISIBLE);
                            break;
                        case 1892:
                            if (progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                            if (videoBackground != null)
                                videoBackground.setVisibility(View.INVISIBLE);
                            break;
                        case 1893:
                            if (progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                            if (videoView != null)
                                videoView.setVisibility(View.INVISIBLE);
                            if (videoBackground != null)
                                videoBackground.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            });

            // Spinner and background stay visible until the player reports one of the events above
            // or a request in onEvent fails.
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            if (videoBackground != null)
                videoBackground.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);

            String strCamera = fragment.getArguments().getString("mydlinkid", "");
            long iStartTime = Long.parseLong(fragment.getArguments().getString("starttime", "")); //millis

            // The window opens 6 s before the event and lasts 10 min. For example, starttime
            // "1000000" gives start "994000" and end "1594000". An empty or non-numeric starttime
            // makes Long.parseLong throw NumberFormatException.
            String strStartTime = "" + (iStartTime - 6000L);
            String strEndTime = "" + (Long.parseLong(strStartTime) + 600000L);

            // 1200 is the request id that comes back as id in onEvent, and the returned task is
            // kept so that its reply can be recognised.
            pendingRequest = nvrManager.nvrInitiate(strCamera, strStartTime, strEndTime, Integer.valueOf(1200));
        }
    }

    /**
     * A null result only hides the progress indicator. Other results are handled only when their
     * task matches pendingRequest, which ties each reply to the current chain.
     */
    @Override
    public void onEvent(int id, Object data)
    {
        OpenApiUtils.ApiResult result = (OpenApiUtils.ApiResult)data;

        if (result == null) {
            showProgress(false, null);
            return;
        }

        // A failure at either step hides the player views and shows the code and body in
        // messageText.
        if (pendingRequest != null && pendingRequest.equals(result.getTask()))
        {
            if (id == 1200)        // 1st: nvrInitiate
            {
                if (result.getCode() != 200)
                {
                    showProgress(false, null);
                    videoView.setVisibility(View.INVISIBLE);
                    if (progressBar != null)
                        progressBar.setVisibility(View.INVISIBLE);
                    if (videoBackground != null)
                        videoBackground.setVisibility(View.INVISIBLE);

                    String strMessage = "NvrInitiate fail: (" + result.getCode() + ") " + result.getBody();
                    messageText.setText(strMessage);
                    messageText.setVisibility(View.VISIBLE);
                    Log.i("tag", "id_nvrInitiate fail: (" + result.getCode() + ") " + result.getBody());
                }
                else
                {
                    NvrSessionInfo nvrSessionInfo = (NvrSessionInfo)(result.getData());
                    // pendingRequest now points at the playlist task, so the reply with id 1208
                    // passes the match check above.
                    pendingRequest = nvrManager.fetchNvrPlayList(nvrSessionInfo.getSessionId(), Integer.valueOf(1208));

                    Log.i("tag", "session " + nvrSessionInfo.getSessionId());
                }
            }
            else if (id == 1208)        // 2nd: fetchNvrPlayList
            {
                if (result.getCode() != 200)
                {
                    showProgress(false, null);
                    videoView.setVisibility(View.INVISIBLE);
                    if (progressBar != null)
                        progressBar.setVisibility(View.INVISIBLE);
                    if (videoBackground != null)
                        videoBackground.setVisibility(View.INVISIBLE);

                    String strMessage = "fetchNvrPlayList fail: (" + result.getCode() + ") " + result.getBody();
                    messageText.setText(strMessage);
                    messageText.setVisibility(View.VISIBLE);
                    Log.i("tag", "id_fetchNvrPlayList fail: (" + result.getCode() + ") " + result.getBody());
                }
                else
                {
                    // The reply's message carries the playlist URL. An empty or null URL hides the
                    // player without showing any text.
                    String strUrl = result.getMessage();
                    if (strUrl != null && !strUrl.isEmpty())
                    {
                        Log.i("tag", "URL " + strUrl);

                        PlayerOptions playOption = new PlayerOptions();
                        // FILE mode is used for the recorded clip; looping is left at the player's
                        // default.
                        playOption.setMode(PlayerOptions.StreamMode.FILE);
                        videoView.setConfig(playOption);
                        videoView.playSource(strUrl);
                    }
                    else
                    {
                        showProgress(false, null);
                        videoView.setVisibility(View.INVISIBLE);
                        if (progressBar != null)
                            progressBar.setVisibility(View.INVISIBLE);
                        if (videoBackground != null)
                            videoBackground.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds eventItems2 for selectedDate. The loading flag drops a call that arrives while
     * another build is running. The rows are a date header (type 1), a divider (type 2) that stays
     * only if no event is added, and event rows (type 0) placed under the header in record order.
     */
    private void loadEventList(String strDeviceId, boolean isForward) {

        if (eventDatabase == null)
            return;

        if (loading)
            return;
        loading = true;

        try
        {
            // get data according to selectedDate
            long x24HrsTimeStart;
            long timeEnd;
            long timeStart;

            // With no selected date the range stays zero and the database read below is skipped,
            // so eventRecords remains the list just cleared.
            if (selectedDate > 0) {
                x24HrsTimeStart = CnvrUtils.getDayStartMillis(selectedDate);
                timeStart = x24HrsTimeStart;
                timeEnd = 86400000L + x24HrsTimeStart - 1;
            } else {
                timeStart = 0;
                timeEnd = 0;
            }

            // remove events prior to loading range
            eventDatabase.removeOldEventList(strDeviceId, 8);

            // get local events from DB
            if (eventRecords != null) {
                eventRecords.clear();
            }

            if (selectedDate > 0)
                eventRecords = eventDatabase.getEventList(strDeviceId, timeStart, timeEnd);

            // Throws if eventRecords was null and no date was selected; the catch below absorbs
            // this and the list is left as it was.
            Log.i(logTag, "GetEvent size " + eventRecords.size());

            if (eventItems2 == null) {
                eventItems2 = new ArrayList<HashMap<String, Object>>();
            } else {
                eventItems2.clear();
            }

            HashMap<String, Object> dateMap = new HashMap<String, Object>();
            dateMap.put("itemdatatype", 1);
            dateMap.put("itemdatadate", dateFormat.format(selectedDate));
            dateMap.put("itemdatatime", selectedDate);
            eventItems2.add(dateMap);

            // divider separate date event logs.
            HashMap<String, Object> dividerMap = new HashMap<String, Object>();
            dividerMap.put("itemdatatype", 2);
            eventItems2.add(dividerMap);

            // refresh with limited display number
            int newLoadedCount = loadedCount;
            if (isForward) {
                // Each forward call shows ten more records, capped at the total. With 25 records
                // and loadedCount 0, the calls give 10, then 20, then 25. A call with isForward
                // false keeps the current count.
                newLoadedCount = (eventRecords.size() > loadedCount + 10) ? loadedCount + 10 : eventRecords.size();
            }

            //set value for 0 sized event list( date has no event) to clean the current event list
            if( 0 == eventRecords.size())
                newLoadedCount = 0 ;

            // Offset below the header where the next event row goes. It becomes 1 after the first
            // event replaces the divider, then 2, 3 and so on.
            int headerIndex = 0;
            for (int i = 0; i < newLoadedCount; i++) {
                NvrEventInfo evt = eventRecords.get(i).getDeviceInfo();
                HashMap<String, Object> map = new HashMap<String, Object>();
                if (!evt.getName().isEmpty())
                {
                    map.put("itemdataname", evt.getName());
                }
                else {
                    // Unnamed events get a label from their type: 256 or 257 become motion, 512 or
                    // 513 become sound, and any other type shows its number.
                    if (evt.getType() == 256 || evt.getType() == 257) {
                        map.put("itemdataname", getString(R.string.motion_detected));
                    } else if (evt.getType() == 512 || evt.getType() == 513) {
                        map.put("itemdataname", getString(R.string.sound_detection));
                    } else {
                        map.put("itemdataname", evt.getType() + "");    // if no event name is configured in mydlink.
                    }
                }

                map.put("itemdatadate", timeFormat.format(evt.getTime()));
                map.put("itemdatatype", 0);
                map.put("itemdatatime", evt.getTime());

                String eventDate = dateFormat.format(evt.getTime());
                //add same date event to the same date list
                for (int j = 0 ; j < eventItems2.size() ; j++)
                {
                    HashMap<String, Object> tmpMap = eventItems2.get(j);
                    // Only one header exists, so an event whose formatted date differs from the
                    // selected day's label is not added.
                    if ((int)tmpMap.get("itemdatatype") == 1 && tmpMap.get("itemdatadate").toString().equals(eventDate))
                    {
                        // remove space row
                        if ( (int)eventItems2.get(j+1).get("itemdatatype") == 2 ){
                            eventItems2.remove(j+1);
                            headerIndex = 0 ;
                        }
                        headerIndex++;
                        eventItems2.add(j + headerIndex, map);
                        break;
                    }
                }
            }

            // Stored only after the rows are built, so an exception leaves the earlier count in
            // place.
            loadedCount = newLoadedCount;

            adapter.updateItems(eventItems2);
        } catch (Exception e) {
            Log.i(logTag, "readEventListFromDB Execption");
        }

        loading = false;
    }

    /**
     * In filter mode this shows the next page of the same day instead of moving to an earlier day.
     */
    @Override
    protected void loadPreviousDay()
    {
        if (!isDateFiltering)
        {
            super.loadPreviousDay();
        }
        else
        {
            loadEventList(selectedDeviceId, true);
        }
    }
}
