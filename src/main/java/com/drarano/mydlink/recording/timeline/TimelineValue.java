/*
 * Holds a value as both text and an int kept in step, along with a device, a session and a
 * connection flag. setValueText keeps the previous int when the text doesn't parse, so "abc"
 * leaves valueInt unchanged.
 */
package com.drarano.mydlink.recording.timeline;

import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.mydlink.cnvr.events.EventDbManager;

public class TimelineValue {
    public EventDbManager device;
    public OpenApiHelper session;
    public boolean connected = false;
    public String valueText = "";
    public int valueInt = 0;

    public void setValueText(String value) {
        this.valueText = value;
        try {
            valueInt = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
        }
    }

    public int getValueInt() {
        return valueInt;
    }

    public void setValueInt(int value) {
        valueInt = value;
        try {
            valueText = String.valueOf(value);
        } catch (Exception e) {

        }
    }
}
