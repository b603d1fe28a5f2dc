package com.drarano.mydlink.litewizard;

/**
 * Keys and states shared by the wizard pages.
 */
public class WizardConstants {
    /** Bundle key of the setup type SetupStepFragment runs: 1 Ethernet, 2 Wi-Fi AP, 3 PLC, 4 WPS, 5 BLE. */
    public static final String ARG_SETUP_TYPE = "SetupType";

    /** SetupStepFragment before and after its pages were built. */
    public static final int STATE_INIT = 0;
    public static final int STATE_STEPS = 1;
}
