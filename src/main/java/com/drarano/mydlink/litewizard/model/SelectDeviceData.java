package com.drarano.mydlink.litewizard.model;

import com.drarano.mydlink.litewizard.WizardData;

/**
 * The camera chosen for setup, stored under "SelectDeviceData": by QR code
 * (QrcodeReminderFragment), by model list (SelectDeviceModelFragment) or by hardware version
 * (SelectDeviceHwVerPage). The setup pages read it back.
 */
public class SelectDeviceData {
    /** Model name, e.g. the QR code's first field or the picked list entry. */
    public String modelName = "";
    /** Hardware version of the model. */
    public String deviceId = "";
    /** The matching catalogue entry (setup methods and setup pictures). */
    public WizardData.CameraModel device = new WizardData.CameraModel();
    /** Setup type the steps page ran with: 1 Ethernet, 2 Wi-Fi AP, 3 PLC, 4 WPS, 5 BLE. */
    public int setupType = 0;
}
