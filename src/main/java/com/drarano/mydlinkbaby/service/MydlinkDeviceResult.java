/*
 * Plain holder for one camera filled by MydlinkDeviceFinder. Strings default to empty, the port to
 * 0, online to false and firmware-up-to-date to true.
 */
package com.drarano.mydlinkbaby.service;

public class MydlinkDeviceResult
{
    public String mydlink_no = "";
    public String mac_address = "";
    public String last_access_time = "";
    public String model_name = "";
    public String device_nickname = "";
    public String authentication_key_for_signaling = "";
    public String local_IP = "";
    public String upnp_ip = "";
    public int upnp_port = 0;
    public String device_password = "";
    public String signal_address = "";
    public boolean is_online = false;
    public boolean is_fw_uptodate = true;
}
