/*
 * Abstract fragment base for cloud NVR screens. When its view is created, it builds a loading
 * dialog with a 60-second timeout. It then keeps the CloudNvrData stored in the fragment data
 * under "CloudNVRDataDef", if an entry of that type exists. Finally it calls the subclass hooks
 * setupView and loadData, in that order, and returns the view made by the superclass.
 * getCloudNvrData stays null when no matching entry was found.
 */
package com.drarano.mydlink.cameranvr.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.cnvr.data.CloudNvrData;

public abstract class NvrBaseFragment extends CallbackFragment {
    private CloudNvrData cloudNvrData;
    private View rootView;
    /**
     * Timeout in milliseconds handed to the loading dialog; 60000 is one minute.
     */
    private final int timeoutMillis = 60000;
    private CustomDialog timeoutDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Timeout dialog
        timeoutDialog = LoadingDialogs.showLoadingDialog(getActivity(), "", timeoutMillis, new TimeoutListener());

        // Cloud/NVR information data entry
        Object data = getData("CloudNVRDataDef");
        if (data != null && data instanceof CloudNvrData)
            cloudNvrData = (CloudNvrData) data;

        // Both hooks run after cloudNvrData is assigned, so either of them may read it through
        // getCloudNvrData.
        setupView();
        loadData();
        return rootView;
    }

    protected abstract void setupView();

    protected abstract void loadData();

    protected CloudNvrData getCloudNvrData() {
        return cloudNvrData;
    }

    /**
     * action when progress take much time
     */
    private class TimeoutListener implements LoadingDialogs.TimeoutListener {

        @Override
        public void onTimeout() {
            Log.d("Timeout", "Timeout");
        }
    }
}
