/*
 * Live view variant that always runs in landscape with a fixed layout, keeps the screen on while
 * resumed and never shows the mode panel. onCreateView switches to landscape after the parent has
 * built the view. Each onResume requests sensor-driven landscape and sets the keep-screen-on
 * window flag again. stopAll tears playback down: it cancels the countdown, pauses the player and
 * stops the media view, and cancels pending requests keyed by the camera's MAC on both API
 * factories. It then clears the login flag and detaches the listeners and panels.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.drarano.connection.ApiFactory;
import com.drarano.connection.ApiFactory.ApiClientFactory;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewManager;
public class CamLiveviewPlusFragment extends CamLiveviewFragment {

    private static String logTag = "CamLiveviewPlus";

    /**
     * The system recreates the fragment through this constructor. It takes the device the user
     * opened last, as MultiviewFragment does.
     */
    public CamLiveviewPlusFragment() {
        this(FeatureFlags.getAppState());
    }

    public CamLiveviewPlusFragment(AppState data) {
        super(data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cam_liveview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        switchToLandscape();
        return view;
    }

    @Override
    protected void setModePanelVisible(boolean visible) {
        // do-nothing
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(logTag, "onResume", "start");
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void stopAll() {
        Logger.debug(logTag, "stopAll", "start");
        // The timer is dropped and its flag reset together, so a repeated stopAll skips this
        // block.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
            this.countdownActive = false;
        }
        
        if (camPlayer != null){
            camPlayer.setPaused(true);
            // The media view is stopped only when a player exists, after the player has been
            // paused.
            if (this.mediaView != null) {
                mediaView.stopPlayback();
            }
        }
       
        // Both request factories are cancelled by the same key, the camera's MAC address.
        ApiClientFactory.getInstance().cancelRequest(
                this.camera.getMacAddress());
        ApiFactory.getInstance().cancelRequest(this.camera.getMacAddress());
        if (playerController != null) {
            playerController = null;
        }
        ViewManager.setLoginFlag(false);
        // The request manager is released only when babyCamDetect is set.
        if (this.babyCamDetect) {
            this.releaseRequestManager();
        }
        this.unregisterListeners();
        if (tunnelManager != null) {
            tunnelManager.removeListener(this);
        }
        if (lullabyPanel != null) {
            lullabyPanel.release();
        }
    }
}
