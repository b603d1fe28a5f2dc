/*
 * Hosts the trim screen. TrimModeViewGroup handles selection and playback, while this fragment
 * binds the labels, buttons and player area and passes the cloud helper and the arguments to it.
 * Save hands the chosen bounds to SaveFileFragment in new-clip mode; Cancel stops the player and
 * pops back with page index 1002. A one-time intro dialog appears on entry until the user
 * dismisses it, which stores a flag in shared preferences. Subclasses change the layout, the intro
 * and the save screen through the protected hooks.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.DialogConfig;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;

import java.util.ArrayList;
import java.util.List;

public class TrimModeFragment extends NvrDeviceFragment implements EventListener {
    // Object and informations displayed
    TrimModeViewGroup trimView;

    Button saveButton, cancelButton;
    RelativeLayout playerLayout;
    LinearLayout capacityLayout;
    TextView startTimeText, endTimeText, totalLengthText;
    protected CustomDialog introDialog;
    String mydlinkNo;
    /**
     * Stays -1 until setupView reads ClipQuota; getInt returns 0 when that key is absent.
     */
    int clipQuota = -1;

    private class FirstRunDismissListener implements ViewEventListener {
        @Override
        public void onViewClick(View v) {
            // Clearing FIRST_TRIMMODE here is what stops loadData from showing the intro on later
            // visits.
            SharedPreferences preferences = getActivity().getSharedPreferences("CLOUD_RECORDING", Context.MODE_PRIVATE);
            if (preferences != null) {
                preferences.edit().putBoolean("FIRST_TRIMMODE", false).commit();
            }
            introDialog.dismiss();
        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean checked) {
        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
        }
    }

    @Override
    protected void setupView() {
        Bundle data = getArguments();
        // The arguments are read without a null check, so callers must supply a bundle.
        mydlinkNo = data.getString("mydlinkNo");
        long timeStamp = data.getLong("CurrentTime");
        clipQuota = data.getInt("ClipQuota");

        trimView = (TrimModeViewGroup) getContentView().findViewById(R.id.TrimModeViewGroup);
        trimView.setOpenApi(getCloudDevice());
        startTimeText = (TextView) getContentView().findViewById(R.id.start_time_text);
        endTimeText = (TextView) getContentView().findViewById(R.id.end_time_text);
        totalLengthText = (TextView) getContentView().findViewById(R.id.total_length_text);

        playerLayout = (RelativeLayout) getContentView().findViewById(R.id.player_view);
        capacityLayout = (LinearLayout) getContentView().findViewById(R.id.capacityLayout);
        saveButton = (Button) getContentView().findViewById(R.id.save);
        cancelButton = (Button) getContentView().findViewById(R.id.cancel);

        saveButton.setOnClickListener(new SaveClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());

        // useTabletMode is the hook the tablet subclass overrides to switch the trim view's mode.
        trimView.setIsTable(useTabletMode());
        trimView.bindControls(startTimeText, endTimeText, totalLengthText, capacityLayout, saveButton, cancelButton);
        trimView.bindPlayer(playerLayout, null);
        trimView.setData(timeStamp, mydlinkNo, clipQuota);

        // Builds introDialog in a hidden state; loadData calls show on it, so this must run first.
        showTeachIntro(new FirstRunDismissListener());
    }

    protected boolean useTabletMode() {
        return false;
    }

    @Override
    protected void loadData() {
        SharedPreferences preferences = getActivity().getSharedPreferences("CLOUD_RECORDING", Context.MODE_PRIVATE);
        if (preferences != null) {
            // A missing key reads as true, so the intro appears on every visit until it has been
            // dismissed once.
            boolean showTip = preferences.getBoolean("FIRST_TRIMMODE", true);
            if (showTip) {
                introDialog.show();
            }
        }
    }

    /**
     * Overridable so the tablet variant can supply its own intro layout; introImg is the only view
     * id handed to the dialog config.
     */
    protected void showTeachIntro(ViewEventListener listener) {
        DialogConfig config = new DialogConfig();
        config.setLayoutId(R.layout.teach_intro_trim);
        List<Integer> viewIds = new ArrayList<Integer>();
        viewIds.add(R.id.introImg);
        config.setViewIds(viewIds);
        introDialog = new CustomDialog(getActivity(), config, R.style.Theme_AppCompat_Light_NoActionBar);
        introDialog.registerListeners(listener);
        // Not cancelable and dismissed at once, so it starts hidden and is closed through the
        // listener, which also stores the flag.
        introDialog.setCancelable(false);
        introDialog.dismiss();
    }

    @Override
    protected boolean showHeader() {
        return true;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }

    @Override
    protected BarConfig createBarConfig() {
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
    protected int getLayoutId() {
        return R.layout.fragment_trimmode;
    }

    @Override
    protected void onLeftBarClick() {

    }

    @Override
    protected void onRightBarClick() {

    }

    @Override
    public void onEvent(int eventId, Object data) {

    }

    @Override
    public void popFragment() {
        // Stop playback and store page index 1002 for the page returned to before popping.
        trimView.stopPlayer();
        setData(NvrTabPage.PAGE_INDEX_KEY, Integer.valueOf(1002));
        super.popFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            popFragment();
        }
    }

    private class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Bundle data = new Bundle();
            // The trim view's current bounds are passed in epoch ms. SAVE_MODE 1 with no FILE_NAME
            // makes the save screen create a new clip named after its start time.
            data.putLong("StartTime", trimView.startTime);
            data.putLong("EndTime", trimView.endTime);
            data.putString("MydlinkID", mydlinkNo);
            data.putInt("SAVE_MODE", 1);
            openSaveFile(data);
        }
    }

    /**
     * Hook for the save screen; the tablet subclass swaps in a different fragment class and
     * back-stack tag.
     */
    protected void openSaveFile(Bundle data) {
        SaveFileFragment fragment = new SaveFileFragment();
        fragment.setArguments(data);
        pushFragment(fragment, "FragmentSaveFile");
    }

    @Override
    public void onPause() {
        if (trimView != null) {
            // Detach the trim view from the cloud helper while the fragment is paused.
            trimView.unregisterOpenApi();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
