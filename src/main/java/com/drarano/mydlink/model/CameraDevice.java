package com.drarano.mydlink.model;

/**
 * A camera behind an NVR, as the NVR's camera list reports it, shown like any other device.
 */
public class CameraDevice extends ViewState {
}
