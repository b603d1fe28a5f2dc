package com.drarano.mydlink.cnvr.data;

import android.os.Messenger;

import com.drarano.framework.cloud.openapi.model.DeviceCategory;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.openapi.OpenApiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the cloud recording pages share, built by the account menu's cloud recording item and
 * stored as "CloudNVRDataDef": the cloud client, the cameras (each cloud device info paired with
 * its device list entry), the account's user service, the tunnel manager and the event service's
 * messenger.
 */
public class CloudNvrData {

	public List<CameraEntry> cameras = new ArrayList<CameraEntry>();
	public UserServiceInfo serviceInfo = new UserServiceInfo();
	public boolean isTablet = false;
	public boolean nvrEnabled = false;

	private OpenApiHelper openApiHelper;
	private CameraSettings cameraSettings;
	private Messenger messenger;
	private List<DeviceListEntry> cloudDevices = new ArrayList<DeviceListEntry>();
	private List<DeviceInfo2> nvrDevices = new ArrayList<DeviceInfo2>();
	private List<DeviceCategory> deviceCategories = new ArrayList<DeviceCategory>();
	private IntroPageUrls introPageUrls = new IntroPageUrls();

	/**
	 * One camera of the cloud recording pages.
	 */
	public static class CameraEntry {
		public DeviceListEntry device = new DeviceListEntry();
		public DeviceInfo2 deviceInfo = new DeviceInfo2();
		public Feature feature = new Feature();
	}

	/**
	 * The camera's cloud recording plan; an empty name is the free plan.
	 */
	public static class Feature {
		public Plan plan = new Plan();
	}

	public static class Plan {
		String name = "";

		public String getName() {
			return name;
		}
	}

	/**
	 * Intro pages per currency; an empty one means the built-in page.
	 */
	public static class IntroPageUrls {
		public String usdUrl = "";
		public String eurUrl = "";
		public String cadUrl = "";
		public String gbpUrl = "";
	}

	public void setOpenApi(OpenApiHelper helper) {
		openApiHelper = helper;
	}

	public OpenApiHelper getOpenApiHelper() {
		return openApiHelper;
	}

	public void setTunnel(CameraSettings settings) {
		cameraSettings = settings;
	}

	public CameraSettings getCameraSettings() {
		return cameraSettings;
	}

	public void setMessenger(Messenger messenger) {
		this.messenger = messenger;
	}

	public Messenger getMessenger() {
		return messenger;
	}

	public Messenger getServiceMessenger() {
		return messenger;
	}

	public void setDeviceList(List<DeviceListEntry> devices) {
		cloudDevices = devices;
	}

	public List<DeviceListEntry> getCloudDevices() {
		return cloudDevices;
	}

	public void setDeviceInfoList(List<DeviceInfo2> infos) {
		nvrDevices = infos;
	}

	public List<DeviceInfo2> getNvrDevices() {
		return nvrDevices;
	}

	public List<DeviceCategory> getDeviceCategories() {
		return deviceCategories;
	}

	public IntroPageUrls getIntroPageUrls() {
		return introPageUrls;
	}
}
