/*
 * Full-screen player for one recorded NVR clip. setupView wires the views, a loading dialog and
 * tap handlers, and reads the camera id and event time from the arguments. loadData, which relies
 * on setupView having run first, registers this fragment with the cloud helper and starts
 * nvrInitiate. In onEvent the reply to nvrInitiate triggers fetchNvrPlayList, and that reply's URL
 * is played in the MediaView. onResume and onPause add and remove the listener and resume or pause
 * playback, and popFragment records which tab page to show next. PlaybackTimer hides the play
 * button five seconds after the most recent tap.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.content.pm.ActivityInfo;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.cloud.openapi.model.NvrSessionInfo;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import java.text.DateFormat;

public class NvrPlaybackFragment extends NvrDeviceFragment implements EventListener
{
    /**
     * One-shot guard so that popFragment's work runs once, even if both the player event and a
     * back action call it.
     */
    private boolean canGoBack = true;

    private OpenApiHelper nvrManager;
    private MediaView videoView;
    private View rootView;
    private ImageView playButton;
    private TextView messageText;

    private String mydlinkId;
    /**
     * Decimal millisecond strings. loadData rewrites startTime from the event time to the window
     * start.
     */
    private String startTime;
    private String endTime;

    /**
     * Only the latest countdown is kept. Each tap cancels it before starting a new one, so the
     * button hides five seconds after the last tap.
     */
    private PlaybackTimer hideTimer;
    private DialogCallback progressIndicator;

    @Override
    protected int getLayoutId() 
    {
        return R.layout.nvr_player;
    }

    /**
     * Keeps the screen on and allows sensor rotation while the clip is shown; onPause switches
     * back to portrait and clears the flag.
     */
    @Override
    protected void setupView()
    {
        getActivity().getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        rootView = getContentView();

        videoView = (MediaView)rootView.findViewById(R.id.videoShow);
        messageText = (TextView)rootView.findViewById(R.id.message);
        messageText.setVisibility(View.INVISIBLE);

        // Progress indicator should be shown before call nvrInitiate()
        DialogHost dialogHost = (DialogHost) getActivity();
        // The dialog times out after 60,000 ms, and its timeout callback changes nothing on
        // screen.
        progressIndicator = dialogHost.createLoadingDialog("", 60000, new LoadingDialogs.TimeoutListener() {
            @Override
            public void onTimeout() {
                if (videoView != null) {
                }
            }
        });

        playButton = (ImageView) rootView.findViewById(R.id.playbtn);
        // Toggles playback. Pausing shows the play icon and resuming shows the pause icon, so the
        // icon offers the next action. Both branches restart the hide timer.
        playButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (videoView.isPlaying())
                {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.timeline_trim_view_play));
                    playButton.setVisibility(View.VISIBLE);
                    videoView.pausePlayback();
                    if (hideTimer != null)
                        hideTimer.cancel();
                    hideTimer = new PlaybackTimer(5000, 5000);
                    hideTimer.start();
                }
                else
                {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.timeline_trim_view_pause));
                    playButton.setVisibility(View.VISIBLE);
                    videoView.resumePlayback();
                    if (hideTimer != null)
                        hideTimer.cancel();
                    hideTimer = new PlaybackTimer(5000, 5000);
                    hideTimer.start();
                }

            }
        });

        // video view callback
        videoView.setListener(new MediaView.PlayerListener()
        {
            @Override
            public void onPlayerEvent(int nType, Object data)
            {
                Logger.debug("NvrShowClip", "mVideoView listener", "nType:" + nType);
                // Player events 1891 and 1892 close the loading dialog; 1893 leaves the page
                // through popFragment.
                switch (nType)
                {
                    case 1891:
                        progressIndicator.onClose();
                        break;
                    case 1892:
                        progressIndicator.onClose();
                        break;
                    case 1893:
                        popFragment();
                        break;
                }
            }
        });

        // A tap on the video only reveals the button with the icon for the current state and
        // restarts the timer. It does not change playback.
        videoView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (videoView.isPlaying())
                {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.timeline_trim_view_pause));
                    playButton.setVisibility(View.VISIBLE);
                    if (hideTimer != null)
                        hideTimer.cancel();
                    hideTimer = new PlaybackTimer(5000, 5000);
                    hideTimer.start();
                }
                else
                {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.timeline_trim_view_play));
                    playButton.setVisibility(View.VISIBLE);
                    if (hideTimer != null)
                        hideTimer.cancel();
                    hideTimer = new PlaybackTimer(5000, 5000);
                    hideTimer.start();
                }
            }
        });

        // Without arguments startTime stays null, and Long.parseLong in loadData then throws.
        if (getArguments() != null)
        {
            mydlinkId = getArguments().getString("mydlinkid", "");
            startTime = getArguments().getString("starttime", "");
        }
    }

    /**
     * Opens the dialog before the request so it covers the whole chain. The window starts 6 s
     * before the event and spans 10 min. For example, 1000000 becomes start 994000 and end
     * 1594000.
     */
    @Override
    protected void loadData()
    {
        nvrManager = getCloudDevice();
        nvrManager.addListener(this);

        progressIndicator.onOpen();

        long iStartTime = Long.parseLong(startTime); //millis

        startTime  = "" + (iStartTime - 6000L);
        endTime = "" + (Long.parseLong(startTime) + 600000L);

        requestPlayback();
    }

    /**
     * The formatted dates are used only in the log. The reply arrives in onEvent with id 1200.
     */
    private void requestPlayback()
    {
        DateFormat df = DateFormat.getDateTimeInstance();
        String strDateStart = df.format(Long.valueOf(Long.parseLong(startTime)));
        String strDateEnd  = df.format(Long.valueOf(Long.parseLong(endTime)));
        Log.i("tag", "** NvrInitiate");
        Log.i("tag", "startTime = " + strDateStart + " (" +  startTime + ")");
        Log.i("tag", "endTime   = " + strDateEnd + " (" +  endTime + ")");

        nvrManager.nvrInitiate(mydlinkId, startTime, endTime, Integer.valueOf(1200));
    }

    /**
     * Unlike the tablet list, this handler checks no task, so every reply with id 1200 or 1208
     * that reaches this listener is acted on. Exceptions such as a failed cast are shown in
     * messageText, and the dialog is closed.
     */
    @Override
    public void onEvent(int id, Object data)
    {
        try
        {
            OpenApiUtils.ApiResult result = (OpenApiUtils.ApiResult) data;
            String strMessage = "";

            if (result == null)
            {
                progressIndicator.onClose();
                return;
            }

            if (id == 1200)        // 1st: nvrInitiate
            {
                if (result.getCode() != 200)
                {
                    progressIndicator.onClose();
                    strMessage = "NvrInitiate fail: (" + result.getCode() + ") " + result.getBody();
                    messageText.setText(strMessage);
                    messageText.setVisibility(View.VISIBLE);
                    Log.i("tag", "id_nvrInitiate fail: (" + result.getCode() + ") " + result.getBody());
                }
                else
                {
                    NvrSessionInfo nvrSessionInfo = (NvrSessionInfo)(result.getData());
                    // 1208 is the id that routes this reply to the second branch.
                    nvrManager.fetchNvrPlayList(nvrSessionInfo.getSessionId(), Integer.valueOf(1208));

                    Log.i("tag", "session " + nvrSessionInfo.getSessionId());
                }
            }
            else if (id == 1208)        // 2nd: fetchNvrPlayList
            {
                if (result.getCode() != 200)
                {
                    progressIndicator.onClose();
                    strMessage = "fetchNvrPlayList fail: (" + result.getCode() + ") " + result.getBody();
                    messageText.setText(strMessage);
                    messageText.setVisibility(View.VISIBLE);
                    Log.i("tag", "id_fetchNvrPlayList fail: (" + result.getCode() + ") " + result.getBody());
                }
                else
                {
                    // The message field carries the playlist URL. Without a URL only the dialog
                    // closes and no text is shown.
                    String strUrl = result.getMessage();
                    if (strUrl != null && !strUrl.isEmpty())
                    {
                        Log.i("tag", "URL " + strUrl);

                        PlayerOptions playOption = new PlayerOptions();
                        playOption.setMode(PlayerOptions.StreamMode.FILE);
                        // Looping is off, so the clip plays once.
                        playOption.setLooping(false);
                        videoView.setConfig(playOption);
                        videoView.playSource(strUrl);
                    }
                    else
                    {
                        progressIndicator.onClose();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("tag", "NvrShowClip onEventRcv Exception, " + e.getMessage());
            progressIndicator.onClose();
            messageText.setText("NvrShowClip fail: " + e.getMessage());
            messageText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected BarConfig createBarConfig() 
    {
        BarConfig config = new BarConfig();
        config.title = getActivity().getResources().getString(R.string.CNVR_TABBAR_TITLE_CNVR);
        return config;
    }

    @Override
    public void onResume()
    {
        getActivity().getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Any exception is logged and ignored so that super.onResume still runs.
        try
        {
            nvrManager = getCloudDevice();
            nvrManager.addListener(this);
            videoView.resumePlayback();
        }
        catch (Exception e)
        {
            Log.i("tag", "NvrShowClip onResume Exception");
        }

        super.onResume();
    }

    @Override
    public void onPause()
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);

        try
        {
            // Removing the listener stops replies from reaching a paused page; onResume adds it
            // back.
            nvrManager.removeListener(this);
            videoView.pausePlayback();
        }
        catch (Exception e)
        {
            Log.i("tag", "NvrShowClip removeListener Exception");
        }

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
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

    /**
     * Only the first call does anything. A page index of 3001 is kept, and any other value is
     * replaced by 3000 before the base class pops this page.
     */
    @Override
    public void popFragment() 
    {
        if (!canGoBack)
        {
            Logger.debug("NvrShowClip", "goBack", "again");
            return;
        }
        else
        {
            canGoBack = false;
        }

        // For Checking where flow back from
        Integer iPageNum =  (Integer)getData(NvrTabPage.PAGE_INDEX_KEY);

        if (iPageNum.intValue() != 3001)
        {
            setData(NvrTabPage.PAGE_INDEX_KEY, Integer.valueOf(3000));
        }
        else
        {
            setData(NvrTabPage.PAGE_INDEX_KEY, Integer.valueOf(3001));
        }

        super.popFragment();
    }

    // to override the original events of the top header(included title and left/right button).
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

    @Override
    protected void onLeftClick()
    {
    }

    @Override
    protected void onRightClick()
    {
    }

    // Hides the play button when finished
    class PlaybackTimer extends CountDownTimer
    {
        /**
         * Callers pass 5000 for both values, so the countdown finishes once after five seconds and
         * onTick has nothing to do.
         */
        public PlaybackTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {

        }

        @Override
        public void onFinish()
        {
            playButton.setVisibility(View.INVISIBLE);
        }
    }
}
