/*
 * List-fragment counterpart of the NVR base fragments. When its view is created it builds a
 * loading dialog with a 60-second timeout and keeps the CloudNvrData found under "CloudNVRDataDef"
 * when one of that type is present. It then calls setupView and loadData, in that order.
 * getContentView hands back the view made by the superclass, and getCloudDevice exposes the data's
 * OpenApiHelper, or null when there is none.
 */
package com.drarano.mydlink.cameranvr.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.cnvr.data.CloudNvrData;

public abstract class NvrSimpleFragment extends BaseListFragment {
    private CloudNvrData cloudNvrData;
    private View rootView;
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
        setupView();
        loadData();
        return rootView;
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    public OpenApiHelper getCloudDevice() {
        return (cloudNvrData != null) ? cloudNvrData.getOpenApiHelper() : null;
    }

    /**
     * Acts only when the wanted state differs from the dialog's current one, and does nothing if
     * the dialog was not created.
     */
    public void showProgress(boolean show, Object bySms) {
        if (timeoutDialog != null) {
            if (show != timeoutDialog.isShowing())
                if (show)
                    timeoutDialog.show();
                else
                    timeoutDialog.dismiss();
        }
    }

    protected abstract void setupView();

    protected abstract void loadData();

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
