package com.drarano.mydlink.entity;

/**
 * A mydlink camera with the firmware state the cloud reports: installed version, whether it is up
 * to date, and the hardware version.
 */
public class AdvancedDevice extends Device {
	private String _fw_ver = null;
	private boolean _fw_uptodate = true;
	private String _hw_ver = null;

	public String get_fw_ver() {
		return _fw_ver;
	}

	public void set_fw_ver(String fw_ver) {
		_fw_ver = fw_ver;
	}

	public boolean is_fw_uptodate() {
		return _fw_uptodate;
	}

	public void set_fw_uptodate(boolean fw_uptodate) {
		_fw_uptodate = fw_uptodate;
	}

	public String get_hw_ver() {
		return _hw_ver;
	}

	public void set_hw_ver(String hw_ver) {
		_hw_ver = hw_ver;
	}
}
