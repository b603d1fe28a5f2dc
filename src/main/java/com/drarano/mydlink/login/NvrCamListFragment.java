/*
 * Shows the recorder's cameras in a ListView and opens a live view when an online camera is
 * tapped. The "Landscape" argument picks the layout, the tablet title bar and the night-mode flag
 * passed to the live view, and "ModelName" supplies that bar's title. On view creation,
 * setupCameraList reads the camera list from NvrCameraManager along with the current tunnel state.
 * If there is no tunnel it pops the fragment; otherwise it binds a CamListAdapter whose click
 * listener makes the camera current and opens the live view. Popping the fragment first calls the
 * manager's stop.
 */
package com.drarano.mydlink.login;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.nusp.CameraInfo;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.fragment.CamLiveviewFragment;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraDevice;
import com.drarano.mydlink.nvr.cache.CamInfoConverter;
import com.drarano.mydlink.nvr.cache.NvrCameraManager;
import com.drarano.mydlink.tunnel2.TunnelManager;

import java.util.ArrayList;
import java.util.List;

public class NvrCamListFragment extends BaseFragment {
    /**
     * Filled from the tunnel host in setupCameraList, then copied into each online camera as its
     * device name.
     */
    String sessionId;
    ListView listView;
    BarConfig titleStyle;
    boolean landscape;
    List<CameraInfo> cameras;
    /**
     * Holds the value of getPort(4) on the tunnel info, copied into each online camera as its
     * device id.
     */
    int accountLevel;
    ListCallbacks.ItemClickListener itemListener;

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        // Getting passed value goes right here
        landscape = getArguments().getBoolean("Landscape");
        // getArguments() must be non-null; a missing "Landscape" key reads as false and selects
        // the portrait layout.
        return landscape ? R.layout.nvrlistview_landscape : R.layout.nvrlistview;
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
    protected void onLeftBarClick() {

    }

    @Override
    protected void onRightBarClick() {

    }

    @Override
    protected BarConfig createBarConfig() {
        titleStyle = new BarConfig();
        // -1 as an ARGB colour int is opaque white; applyBarConfig applies the same two colours
        // directly to the tablet bar.
        titleStyle.titleColor = -1;
        titleStyle.backgroundColor = 0xff00b0d0;
        return null;
    }

    @Override
    protected void applyBarConfig(BarConfig config) {
        landscape = getArguments().getBoolean("Landscape");
        // In landscape the title layout's children are replaced with the tablet bar; otherwise the
        // BaseFragment bar is applied.
        if (landscape) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View bar = inflater.inflate(R.layout.actionbar_tablet, null);
            ViewGroup title = getTitleLayout();

            TextView titleView = (TextView) bar.findViewById(R.id.barTitle);
            ImageButton rightImageView1 = (ImageButton)bar.findViewById(R.id.barRightImage1);
            ImageButton rightImageView2 = (ImageButton)bar.findViewById(R.id.barRightImage2);
            ImageButton rightImageView3 = (ImageButton)bar.findViewById(R.id.barRightImage3);

            // Only the first right button is kept, and it is shown as selected.
            rightImageView2.setVisibility(View.GONE);
            rightImageView3.setVisibility(View.GONE);

            titleView.setText(getArguments().getString("ModelName"));
            rightImageView1.setSelected(true);

            titleView.setTextColor(-1);
            bar.setBackgroundColor(0xff00b0d0);

            // Clearing first keeps repeated calls from stacking several bars in the title layout.
            title.removeAllViews();
            title.addView(bar);
            title.setVisibility(View.VISIBLE);
        } else {
            super.applyBarConfig(config);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupCameraList(view);
    }

    /**
     * Store camera list and use adapter to binding
     * @see CamListAdapter
     */
    protected void setupCameraList(View view) {
        // The manager returns its own list, not a copy, so the device name and id set below are
        // written into the shared CameraInfo objects. The list must be non-null here; the manager
        // fills it only when its controller reports event 1.
        cameras = NvrCameraManager.getInstance().getCameraList();

         CameraSettings.TunnelInfo settings = TunnelManager.getInstance().getTunnelState();
        // Without tunnel state the fragment pops itself and no adapter is bound.
        if (settings == null) {
            popFragment();
        } else {
            sessionId = settings.getHost();
            accountLevel = settings.getPort(4);
            List<CameraInfo> uiCameras = new ArrayList<CameraInfo>();
            // Only online cameras get the host and the getPort(4) value stamped on them.
            for (int i = 0; i < cameras.size(); i++) {
                if (cameras.get(i).isOnline()) {
                    cameras.get(i).setDeviceName(sessionId);
                    cameras.get(i).setDeviceId(accountLevel);
                    uiCameras.add(cameras.get(i));
                }
            }

            itemListener = new ListCallbacks.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // position indexes the full cameras list, which is the list the adapter shows,
                    // so offline rows appear but tapping them does nothing.
                    CameraInfo currentCamera = cameras.get(position);
                    if (currentCamera.isOnline()) {
                        // Storing the camera as current lets the manager's playCurrent,
                        // getNextCamera and getPreviousCamera work from it.
                        NvrCameraManager.getInstance().setCurrentCamera(currentCamera);
                        openLiveView(currentCamera);
                    }
                }
            };

            CamListAdapter adapter = new CamListAdapter(getActivity(), cameras, itemListener);
            listView = (ListView) view.findViewById(R.id.lstCameras);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Open live view for the camera
     * @param currentCamera information of target camera
     */
    public void openLiveView(CameraInfo currentCamera) {
        // map camera information to a device model
        CameraDevice device = CamInfoConverter.toCameraInfo(currentCamera);
        // A camera whose converted kind is UNKNOWN_DEVICE opens nothing.
        if (device.getDeviceKind() != CameraModels.DeviceKind.UNKNOWN_DEVICE) {
            boolean landscape = getArguments().getBoolean("Landscape");
            AppState data = new AppState();
            // Night mode follows the Landscape argument: true in landscape, false otherwise.
            if (landscape)
                data.setNightModeOn(true);
            else
                data.setNightModeOn(false);

            data.setSelectedIndex(0xff00b0d0);
            data.setAccentColor(0xffffffff);
            data.setEdition(AppState.Edition.LITE);
            data.setDevice(device);

            // The live view receives the tunnel manager's current tunnel as its player.
            data.setPlayer(TunnelManager.getInstance().getTunnel());

            pushFragment(new CamLiveviewFragment(data), "CamLiveview");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Terminate ongoing stream and pop out current fragment
     */
    @Override
    public void popFragment() {
        // Runs before the base pop, including the pop from setupCameraList when there is no
        // tunnel. The manager's controller must already exist, which requires connect to have been
        // called.
        NvrCameraManager.getInstance().stop();
        super.popFragment();
    }
}
