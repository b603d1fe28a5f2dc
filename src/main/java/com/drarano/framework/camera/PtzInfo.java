/*
 * Holds a camera's pan/tilt position, its pan and tilt limits and its preset list as plain mutable
 * state. Each setter stores its value unchecked, so -1 stays until a value is set.
 */
package com.drarano.framework.camera;

import com.drarano.framework.nusp.model.ProfileEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera's pan/tilt state as PtzController reads it: the current position, the span and the
 * presets. Every number starts at -1 until the camera has reported it.
 */
public class PtzInfo {
    /**
     * There is no setter, so this list is never null. Callers add or clear presets by editing the
     * list that getPresetList returns.
     */
    private List<ProfileEntry> presetList = new ArrayList<ProfileEntry>();
    private int panPosition = -1;
    private int tiltPosition = -1;
    /**
     * Limits are stored as given. Nothing here checks that panMin <= panMax or that a position
     * lies inside its limits.
     */
    private int panMin = -1;
    private int panMax = -1;
    private int tiltMin = -1;
    private int tiltMax = -1;

    public List<ProfileEntry> getPresetList() {
        return presetList;
    }

    public int getPanPosition() {
        return panPosition;
    }

    public void setPanPosition(int panPosition) {
        this.panPosition = panPosition;
    }

    public int getTiltPosition() {
        return tiltPosition;
    }

    public void setTiltPosition(int tiltPosition) {
        this.tiltPosition = tiltPosition;
    }

    public int getPanMin() {
        return panMin;
    }

    public void setPanMin(int panMin) {
        this.panMin = panMin;
    }

    public int getPanMax() {
        return panMax;
    }

    public void setPanMax(int panMax) {
        this.panMax = panMax;
    }

    public int getTiltMin() {
        return tiltMin;
    }

    public void setTiltMin(int tiltMin) {
        this.tiltMin = tiltMin;
    }

    public int getTiltMax() {
        return tiltMax;
    }

    public void setTiltMax(int tiltMax) {
        this.tiltMax = tiltMax;
    }
}
