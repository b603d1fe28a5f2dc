/*
 * Plays a recorded clip inside the tablet timeline screen rather than opening a separate player.
 * openClipPlayer looks up the panels and player views, wires the pause button, tap and
 * player-event listeners, and asks for an NVR session around the clip's start time.
 * onSessionResult, on code 200, requests the play list for the returned session id, and
 * onRecordResult plays the returned URL in FILE mode. The flags fullscreen, timedOut and
 * lastClickTime are shared by the listeners, onTimeout and popFragment. Leaving the screen stops
 * playback, and Back while in fullscreen only restores the normal layout.
 */
package com.drarano.mydlink.recording.timeline;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.cloud.openapi.model.NvrSessionInfo;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.cameranvr.NvrPlaybackFragment;
import com.drarano.mydlink.recording.trimmode.TrimModeTabletFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimelineTabletFragment extends TimelineFragment {

    ImageView playerView;
    RelativeLayout rightPanel;
    RelativeLayout deviceLayout;
    RelativeLayout actionBar;

    LinearLayout.LayoutParams leftParams;
    RelativeLayout leftPanel;
    RelativeLayout.LayoutParams playerParams;

    MediaView mediaView;
    ProgressBar loadingBar;
    View videoBackground;
    ImageView pauseButton;
    /**
     * Only one timer is kept; each tap cancels the old one before starting a new one, so the
     * button hides 3000 ms after the last tap rather than the first.
     */
    PauseHideTimer hideTimer;

    // Hides the pause/play button once the countdown ends
    class PauseHideTimer extends CountDownTimer
    {
        /**
         * Both callers pass 3000 for the duration and the interval, so onFinish runs once, 3000 ms
         * after start.
         */
        public PauseHideTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Only hides the button; playback state is not changed.
            pauseButton.setVisibility(View.INVISIBLE);
        }
    }

    TextView messageView;

    /**
     * Starts at 0, so the first tap is always far more than 300 ms from the previous one and
     * counts as a single tap.
     */
    long lastClickTime = 0;
    /**
     * Kept in step with the last setFullscreen call; popFragment and the player events read it to
     * leave fullscreen.
     */
    boolean fullscreen = false;
    /**
     * Set by onTimeout and cleared only in onRecordResult just before a new URL is played, so a
     * late reveal event after a timeout can't show the video.
     */
    boolean timedOut = false;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_timeline_tablet;
    }

    @Override
    protected void openClipPlayer(NvrPlaybackFragment fragment) {

        // The views are looked up each time a clip opens. leftParams and playerParams keep the
        // layout params found here, and setFullscreen(false) puts them back.
        leftPanel = (RelativeLayout) getContentView().findViewById(R.id.timeline_left);
        leftParams = (LinearLayout.LayoutParams)(leftPanel.getLayoutParams());
        rightPanel = (RelativeLayout) getContentView().findViewById(R.id.timeline_right);
        deviceLayout = (RelativeLayout) getContentView().findViewById(R.id.devicelayout);
        actionBar = (RelativeLayout) getContentView().findViewById(R.id.timelineactionbar);
        playerView = (ImageView) getContentView().findViewById(R.id.player_view);
        playerParams = (RelativeLayout.LayoutParams)(playerView.getLayoutParams());

        mediaView = (MediaView) getContentView().findViewById(R.id.videoShow);
        loadingBar = (ProgressBar) getContentView().findViewById(R.id.progressBar);
        videoBackground = getContentView().findViewById(R.id.videoShowBG);
        pauseButton = (ImageView) getContentView().findViewById(R.id.player_pause);

        // Toggles playback on isPlaying. The icon then shows the next available action: after
        // pausing it shows play, after resuming it shows pause.
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = Calendar.getInstance().getTimeInMillis();

                    if (mediaView.isPlaying()) {
                        pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.timeline_trim_view_play));
                        pauseButton.setVisibility(View.VISIBLE);
                        mediaView.pausePlayback();
                        if (hideTimer != null) hideTimer.cancel();
                        hideTimer = new PauseHideTimer(3000, 3000);
                        hideTimer.start();
                    } else {
                        pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.timeline_trim_view_pause));
                        pauseButton.setVisibility(View.VISIBLE);
                        mediaView.resumePlayback();
                        if (hideTimer != null) hideTimer.cancel();
                        hideTimer = new PauseHideTimer(3000, 3000);
                        hideTimer.start();
                    }
                }
            });
        }

        // Looked up only once; later calls reuse the stored view.
        if (messageView == null) {
            messageView = (TextView) getContentView().findViewById(R.id.message);
        }

        // Without both views no listener is set and no session is requested, so nothing plays.
        if (mediaView != null && messageView != null) {
            mediaView.setListener(new MediaView.PlayerListener() {
                @Override
                public void onPlayerEvent(int code, Object param) {
                    // 1891 reveals the video; 1892 and 1893 hide it and leave fullscreen
                    switch (code) {
                        case 1892:
                            // Fullscreen is left before hiding the video, so the side panels and
                            // the action bar come back.
                            if (fullscreen) { fullscreen = false; setFullscreen(false); }
                            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                            if (videoBackground != null) videoBackground.setVisibility(View.INVISIBLE);
                            if (mediaView != null) mediaView.setVisibility(View.INVISIBLE);
                            break;
                        case 1893:
                            if (fullscreen) { fullscreen = false; setFullscreen(false); }
                            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                            if (mediaView != null) mediaView.setVisibility(View.INVISIBLE);
                            if (videoBackground != null) videoBackground.setVisibility(View.INVISIBLE);
                            break;
                        case 1891:
                            if (!timedOut) {
                                if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                                if (videoBackground != null) videoBackground.setVisibility(View.INVISIBLE);
                                if (mediaView != null) mediaView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            });
            // Until the player reports the reveal event, only the loading bar and background show
            // and the video stays hidden.
            if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
            if (videoBackground != null) videoBackground.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.INVISIBLE);

            mediaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long now = Calendar.getInstance().getTimeInMillis();
                    // two taps within 300 ms toggle fullscreen
                    boolean isDoubleClick = (now - lastClickTime) <= 300;
                    lastClickTime = now;
                    if (isDoubleClick) {
                        fullscreen = !(fullscreen);
                        setFullscreen(fullscreen);
                    } else {
                        // A single tap only shows the icon for the current state and restarts the
                        // hide timer; playback is not changed.
                        if (mediaView.isPlaying()) {
                            pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.timeline_trim_view_pause));
                            pauseButton.setVisibility(View.VISIBLE);
                            if (hideTimer != null) hideTimer.cancel();
                            hideTimer = new PauseHideTimer(3000, 3000);
                            hideTimer.start();
                        } else {
                            pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.timeline_trim_view_play));
                            pauseButton.setVisibility(View.VISIBLE);
                            if (hideTimer != null) hideTimer.cancel();
                            hideTimer = new PauseHideTimer(3000, 3000);
                            hideTimer.start();
                        }
                    }
                }
            });

            // Only the passed fragment's arguments are used; the fragment itself is not shown
            // here. A missing "starttime" leaves "" and Long.parseLong then throws
            // NumberFormatException.
            Bundle bundle = fragment.getArguments();
            String mydlinkId = bundle.getString("mydlinkid", "");
            String time = bundle.getString("starttime", "");
            // With starttime "100000", start becomes "94000" and end becomes "694000": a window of
            // 600000 that begins 6000 before the clip.
            String start = "" + (Long.parseLong(time) - 6000);
            String end = "" + (Long.parseLong(start) + 600000);

            messageView.setVisibility(View.INVISIBLE);

            // Replaces pendingTask with the session request; the reply is handled by
            // onSessionResult.
            pendingTask = openApiClient.nvrInitiate(mydlinkId, start, end, Integer.valueOf(1200));
        }
    }

    @Override
    protected void onTimeout() {
        // Setting timedOut first stops any later reveal event from making the stopped video
        // visible again.
        timedOut = true;
        if (mediaView != null) {
            mediaView.setVisibility(View.INVISIBLE);
            mediaView.stopPlayback();
        }
        if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
        if (mediaView != null) mediaView.setVisibility(View.INVISIBLE);
        if (videoBackground != null) videoBackground.setVisibility(View.INVISIBLE);
    }

    /**
     * Entering fullscreen hides the right panel, device bar and action bar and stretches the
     * player and left panel. Leaving it brings the panels back and restores the params saved in
     * openClipPlayer.
     */
    private void setFullscreen(boolean value) {
        if (value) {
            if (rightPanel != null) rightPanel.setVisibility(View.GONE);
            if (deviceLayout != null) deviceLayout.setVisibility(View.GONE);
            if (actionBar != null) actionBar.setVisibility(View.GONE);
            if (playerView != null) {
                RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Negative margins push the player 30 pixels past each edge of its parent.
                fullscreenParams.setMargins(-30,-30,-30,-30);
                playerView.setLayoutParams(fullscreenParams);
            }
            if (leftPanel != null) {
                LinearLayout.LayoutParams fullscreenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                fullscreenParams.setMargins(0,0,0,0);
                leftPanel.setLayoutParams(fullscreenParams);
            }
            getActivity().setRequestedOrientation(4);
        } else {
            if (rightPanel != null) rightPanel.setVisibility(View.VISIBLE);
            if (deviceLayout != null) deviceLayout.setVisibility(View.VISIBLE);
            if (actionBar != null) actionBar.setVisibility(View.VISIBLE);
            // playerParams and leftParams are the params captured in openClipPlayer before any
            // fullscreen change.
            if (playerView != null) playerView.setLayoutParams(playerParams);
            if (leftPanel != null) leftPanel.setLayoutParams(leftParams);
            getActivity().setRequestedOrientation(3);
        }
    }

    @Override
    protected void onSessionResult(OpenApiUtils.ApiResult result) {
        // Any code but 200 shows the code and body, for example "NvrInitiate fail: (401) "
        // followed by the body, and hides the loading views.
        if (result.getCode() != 200) {
            showProgress(false, null);
            messageView.setText("NvrInitiate fail: (" + result.getCode() + ") " + result.getBody());
            messageView.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.INVISIBLE);
            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
            if (videoBackground != null) videoBackground.setVisibility(View.INVISIBLE);
            Log.i("tag", "id_nvrInitiate fail: (" + result.getCode() + ") " + result.getBody());
        } else {
            // On success the result data must be an NvrSessionInfo; its session id starts the
            // play-list request, which replaces pendingTask.
            NvrSessionInfo info = (NvrSessionInfo) result.getData();
            pendingTask = openApiClient.fetchNvrPlayList(info.getSessionId(), Integer.valueOf(1208));
            Log.i("tag", "session opened");
        }
    }

    @Override
    protected void onRecordResult(OpenApiUtils.ApiResult result) {
        if (result.getCode() != 200)
        {
            showProgress(false, null);

            messageView.setText("fetchNvrPlayList fail: (" + result.getCode() + ") " + result.getBody());
            messageView.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.INVISIBLE);
            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
            if (videoBackground != null) videoBackground.setVisibility(View.INVISIBLE);
            Log.i("tag", "id_fetchNvrPlayList fail: (" + result.getCode() + ") " + result.getBody());
        }
        else
        {
            // The play URL arrives as the result message. A null or empty URL hides the player and
            // loading views without showing any message.
            String url = result.getMessage();
            if (url == null || url.isEmpty())
            {
                mediaView.setVisibility(View.INVISIBLE);
                if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                if (videoBackground != null) videoBackground.setVisibility(View.INVISIBLE);
                showProgress(false, null);
            }
            else
            {
                Log.i("tag", "URL " + url);
                PlayerOptions options = new PlayerOptions();
                options.setMode(PlayerOptions.StreamMode.FILE);
                // timedOut is cleared before playSource so the reveal event for this URL can show
                // the video again.
                timedOut = false;
                mediaView.setConfig(options);
                mediaView.playSource(url);
            }
        }
    }

    @Override
    public void onPause() {
        // Stopping playback and cancelling the timer keep the player and onFinish from touching
        // the screen while it is paused; onResume doesn't restart the clip.
        if (mediaView != null) mediaView.stopPlayback();
        if (hideTimer != null) hideTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void openTrimMode(Bundle bundle) {
        // The given bundle is passed on unchanged to the tablet trim screen, which is pushed under
        // the "FragmentTrimModeTablet" tag.
        Fragment fragment = new TrimModeTabletFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment, "FragmentTrimModeTablet");
    }

    @Override
    protected void setupTutorial(CustomDialog.ViewEventListener listener)
    {
        // Builds the tutorial dialog from the tablet layout with one registered view id and makes
        // it non-cancelable. dismiss is called right after creation, so the dialog is not left
        // showing here.
        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutId(R.layout.teach_intro_tablet);
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(R.id.introImgTab);
        config.setViewIds(ids);
        tutorialDialog = new CustomDialog(getActivity(), config, R.style.Theme_AppCompat_Light_NoActionBar);
        tutorialDialog.registerListeners(listener);
        tutorialDialog.setCancelable(false);
        tutorialDialog.dismiss();
    }

    @Override
    public void popFragment() {
        // While in fullscreen, Back only restores the normal layout; a second Back pops the
        // fragment.
        if (fullscreen) {
            fullscreen = false;
            setFullscreen(fullscreen);
        } else {
            super.popFragment();
        }
    }

}
