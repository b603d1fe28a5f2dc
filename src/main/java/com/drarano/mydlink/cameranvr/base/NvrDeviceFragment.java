/*
 * Abstract fragment base for NVR device screens. On view creation it builds a 60-second loading
 * dialog and caches the view's Resources. It takes the CloudNvrData stored under "CloudNVRDataDef"
 * and copies its nvrEnabled flag, then runs setupView and loadData. Subclasses use showProgress to
 * show or hide that dialog and reach the cloud helper and messenger through the data object. They
 * share the device list and the selected index through the fragment data keys "NvrDevices" and
 * "CurrentNvrDevice".
 */
package com.drarano.mydlink.cameranvr.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.cnvr.data.CloudNvrData;

import java.util.ArrayList;
import java.util.List;

public abstract class NvrDeviceFragment extends BaseFragment {
    protected CloudNvrData nvrData;
    private View rootView;
    private final int timeoutMillis = 60000;
    private CustomDialog timeoutDialog;
    protected Resources resources;
    /**
     * Copied once in onCreateView from nvrData. It stays false when no data object was found, and
     * it is a separate copy of the flag held by the data object.
     */
    public boolean nvrEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Timeout dialog
        timeoutDialog = LoadingDialogs.showLoadingDialog(getActivity(), "", timeoutMillis, new TimeoutListener());
        // Set before setupView and loadData run, so those hooks may use it.
        resources = rootView.getResources();

        // Cloud/NVR information data entry
        Object data = getData("CloudNVRDataDef");
        if (data != null && data instanceof CloudNvrData) {
            nvrData = (CloudNvrData) data;
        }
        if (nvrData !=  null)
            nvrEnabled = nvrData.nvrEnabled;

        setupView();
        loadData();
        return rootView;
    }



    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Returns null when no CloudNvrData was found, so callers must check the result before using
     * the helper.
     */
    public OpenApiHelper getCloudDevice() {
        return (nvrData != null) ? nvrData.getOpenApiHelper() : null;
    }

    public Messenger getMessenger() {
        return (nvrData != null) ? nvrData.getMessenger() : null;
    }

    /**
     * Calls show or dismiss only when the requested state differs from the dialog's current one;
     * it does nothing if no dialog was created.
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

    /**
     * Falls back to index 0 when nothing is stored or the stored value is not an Integer, so a
     * fresh screen starts at the first device.
     */
    public int getCurrentNvrDevice() {
        Object data = getData("CurrentNvrDevice");
        return (data != null && data instanceof Integer) ? ((Integer) data).intValue() : 0;
    }

    /**
     * Any exception thrown by setData is caught and dropped, so the caller gets no sign that the
     * index was not stored.
     */
    public void setCurrentNvrDevice(int index) {
        try {
            setData("CurrentNvrDevice", Integer.valueOf(index));
        }
        catch(Exception e) {
        }
    }

    /**
     * With nothing stored, a new empty list is returned and not stored, so adding to it leaves the
     * shared data unchanged. A stored value that is not a List throws ClassCastException here,
     * while its element types are not checked.
     */
    @SuppressWarnings("unchecked")
    public List<CloudNvrData.CameraEntry> getNvrDevices() {
        Object data = getData("NvrDevices");
        List<CloudNvrData.CameraEntry> list = new ArrayList<CloudNvrData.CameraEntry>();
        return (data != null) ? (List<CloudNvrData.CameraEntry>) data : list;
    }

    public void setNvrDevices(List<CloudNvrData.CameraEntry> nvrDevices) {
        try {
            setData("NvrDevices", nvrDevices);
        }
        catch(Exception e) {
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
