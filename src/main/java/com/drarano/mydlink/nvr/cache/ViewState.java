/*
 * Holds display state for one view: an enabled flag, a DataManager, a camera, and title and
 * subtitle text. Fields start as disabled, null and empty strings. Setters replace values without
 * checks, and getters return them as stored.
 */
package com.drarano.mydlink.nvr.cache;

import com.drarano.framework.nusp.CameraInfo;
import com.drarano.framework.ui.DataManager;

public class ViewState {
    private boolean enabled = false;
    private DataManager view = null;
    private CameraInfo camera = null;
    private String title = "";
    private String subtitle = "";

    public ViewState() { enabled = false; }

    public void setView(DataManager data) { view = data; }

    public DataManager getView() { return view; }

    public void setCamera(CameraInfo camera) { this.camera = camera; }

    public CameraInfo getCamera() { return camera; }

    public void setTitle(String name) { this.title = name; }

    public String getTitle() { return title; }

    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

    public String getSubtitle() { return subtitle; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }
}
