package com.drarano.mydlink.nvr.cache;

/**
 * Contain all constants which are NVR related
 */
public class NvrConstants {
    /**
     * Key that NVR info data is stored under. It is not final, so any code can reassign it at
     * runtime.
     */
    public static String INFO_DATA_KEY = "nvr_infodata";

}
