/*
 * Static helpers that turn cloud device data held in a DataManager into ViewState entries and an
 * AppState, classify devices against LiteConfig, and track timed firmware and latency jobs in
 * FeatureFlags.getSettingsStore(). buildDeviceData and refreshDeviceData read the
 * "id_getDeviceInfo" and "id_getDeviceList" lists and join them per device number in
 * buildDeviceEntry. They then run classifyDevice, which calls applyFeatureFlags and
 * applyDeviceTypes, and publish the result through FeatureFlags.setAppState. The firmware and
 * latency helpers share one pattern: a set*State call writes status, counter and a start time in
 * seconds under the device key; an update*Progress pass triggers the fragment or times a job out;
 * an expire* pass drops stale entries from the in-memory list.
 */
package com.drarano.mydlink.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.drarano.framework.http.ImageGetter;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.StreamInfo;
import com.drarano.framework.nusp.model.StreamSettings;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.DigestUtil;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.lite20.Defines.DeviceType;
import com.drarano.mydlink.litewizard.WizardConstants;
import com.drarano.mydlink.litewizard.WizardData;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for building device lists, classifying devices and tracking firmware and latency updates.
 */
public class DeviceFragmentUtils {

    /**
     * Builds wizard data from a device item's wizard settings; with a null item it starts from a
     * fresh DeviceItem whose autoBind follows LiteUtils.isLargeScreen. Camera definitions are
     * parsed from the "Device" config entry only when LiteConfig holds one, and createby and ready
     * are stored as given.
     */
    public static WizardData createWizardConfig(Context ctx,
                                          LocalDeviceFragment.DeviceItem item,
                                          OpenApiHelper createby,
                                          boolean ready) {
        if (item == null) {
            item = new LocalDeviceFragment.DeviceItem();
            item.wizardInfo.autoBind = LiteUtils.isLargeScreen(ctx);
        }
        WizardData wizardData = new WizardData();
        wizardData.copyConfig(item.wizardInfo);
        Object deviceObj = LiteConfig.getValue("Device");
        if (deviceObj != null) {
            // The raw cast assumes the config value is a HashMap; another stored type would throw
            // ClassCastException here.
            wizardData.parseCameras((HashMap) deviceObj);
        }
        wizardData.setDeviceName(LiteUtils.getLogDirectory(ctx));
        wizardData.setDevice(createby);
        wizardData.setReady(ready);

        return wizardData;
    }

    /**
     * Sets one flag on modelInfo for each known ID in the list and returns the same object. Flags
     * are only ever set, never cleared, so calling this twice merges both lists. IDs without a
     * case are ignored, and duplicates are harmless. The screens read them under the names
     * ModelInfo.withFeatureNames gives them.
     */
    public static CameraModels.ModelInfo applyFeatureFlags(List<Integer> list, CameraModels.ModelInfo modelInfo) {
        Iterator<Integer> iter = list.iterator();
        while (iter.hasNext()) {
            // Each element is unboxed for the switch, so a null entry in the list throws
            // NullPointerException.
            switch (iter.next()) {
                case 1: {
                    modelInfo.hasFeature1 = true;
                    break;
                }
                case 2: {
                    modelInfo.hasFeature2 = true;
                    break;
                }
                case 3: {
                    modelInfo.hasFeature3 = true;
                    break;
                }
                case 4: {
                    modelInfo.hasFeature4 = true;
                    break;
                }
                case 5: {
                    modelInfo.hasFeature5 = true;
                    break;
                }
                case 7: {
                    modelInfo.hasFeature7 = true;
                    break;
                }
                case 8: {
                    modelInfo.hasFeature8 = true;
                    break;
                }
                case 9: {
                    modelInfo.hasFeature9 = true;
                    break;
                }
                case 10: {
                    modelInfo.hasFeature10 = true;
                    break;
                }
                case 11: {
                    modelInfo.hasFeature11 = true;
                    break;
                }
                case 12: {
                    modelInfo.hasFeature12 = true;
                    break;
                }
                case 13: {
                    modelInfo.hasFeature13 = true;
                    break;
                }
                case 14: {
                    modelInfo.hasFeature14 = true;
                    break;
                }
                case 15: {
                    modelInfo.hasFeature15 = true;
                    break;
                }
                case 18: {
                    modelInfo.hasFeature18 = true;
                    break;
                }
                case 19: {
                    modelInfo.hasFeature19 = true;
                    break;
                }
                case 20: {
                    modelInfo.hasFeature20 = true;
                    break;
                }
                case 21: {
                    modelInfo.hasFeature21 = true;
                    break;
                }
                case 23: {
                    modelInfo.hasFeature23 = true;
                    break;
                }
                case 24: {
                    modelInfo.hasFeature24 = true;
                    break;
                }
                case 25: {
                    modelInfo.hasFeature25 = true;
                    break;
                }
                case 26: {
                    modelInfo.hasFeature26 = true;
                    break;
                }
                case 29: {
                    modelInfo.hasFeature29 = true;
                    break;
                }
                case 38: {
                    modelInfo.hasFeature38 = true;
                    break;
                }
                case 309: {
                    modelInfo.hasFeature309 = true;
                    break;
                }
                case 310: {
                    modelInfo.hasFeature310 = true;
                    break;
                }
                case 1000: {
                    modelInfo.hasFeature1000 = true;
                    break;
                }
                case 1100: {
                    modelInfo.hasFeature1100 = true;
                    break;
                }
                case 1101: {
                    modelInfo.hasFeature1101 = true;
                    break;
                }
                case 1102: {
                    modelInfo.hasFeature1102 = true;
                    break;
                }
                default:
                    break;
            }
        }

        return modelInfo.withFeatureNames();
    }

    /**
     * Resets the vendor to UNKNOWN and then scans every ID, so the last recognised vendor ID wins:
     * [302, 304] ends as APPRO, while an empty list or one with none of 302 to 305 leaves UNKNOWN.
     * The same ViewState is returned.
     */
    public static ViewState applyDeviceTypes(List<Integer> list, ViewState state) {
        state.setVendor(CameraVendor.UNKNOWN);
        Iterator<Integer> iter = list.iterator();
        while (iter.hasNext()) {
            Integer v = iter.next();
            if (v.equals(302)) {
                state.setVendor(CameraVendor.NIPCA);
            } else if (v.equals(303)) {
                state.setVendor(CameraVendor.ALPHA);
            } else if (v.equals(304)) {
                state.setVendor(CameraVendor.APPRO);
            } else if (v.equals(305)) {
                state.setVendor(CameraVendor.DCS940L);
            }
        }

        return state;
    }

    /**
     * Sets the device kind from the LiteConfig entry matched by model and MAC address; for cameras
     * it also sets the feature flags, vendor and model-family flags. Without a device list or a
     * match, the kind is UNKNOWN_DEVICE and nothing else changes. A category other than the four
     * known strings also gives UNKNOWN_DEVICE, and buildDeviceData and refreshDeviceData use that
     * kind to drop camera-type entries.
     */
    public static ViewState classifyDevice(ViewState state) {
        String model = state.getModelName();
        String macAddress = state.getMacAddress();
        String firmware = state.getFirmwareVersion();
        List<LiteConfig.DeviceInfo> modelList = LiteConfig.getDevices();
        if (modelList == null || modelList.size() == 0) {
            state.setDeviceKind(CameraModels.DeviceKind.UNKNOWN_DEVICE);
        } else {
            LiteConfig.DeviceInfo device = LiteConfig.findDevice(model, macAddress);
            if (device == null) {
                state.setDeviceKind(CameraModels.DeviceKind.UNKNOWN_DEVICE);
            } else {
                if (device.category.equals("Camera")) {
                    state.setDeviceKind(CameraModels.DeviceKind.CAMERA_DEVICE);
                    // The feature IDs depend on the firmware as well as the model, and this one
                    // list feeds both the flags and the vendor choice.
                    List<Integer> list = LiteConfig.getFeature(device, firmware);
                    state.options = applyFeatureFlags(list, state.options);
                    state = applyDeviceTypes(list, state);
                    // A NIPCA camera that matches neither family is treated as the 942 family, so
                    // for this vendor at least one of the two flags ends up true; other vendors
                    // get both false.
                    if (state.getVendor() == CameraVendor.NIPCA) {
                        state.set1100Family(LiteConfig.is1100Family(model));
                        state.set942Family(LiteConfig.is942Family(model));
                        if (!state.is1100Family() && !state.is942Family()) {
                            state.set942Family(true);
                        }
                    } else {
                        state.set1100Family(false);
                        state.set942Family(false);
                    }

                    state.set940L(LiteConfig.is940L(model));
                    state.set931Family(LiteConfig.is931Family(model));
                    state.setNotLegacy(LiteConfig.isNotLegacy(model));
                    state.set5222Family(LiteConfig.is5222Family(model));
                    // hasFeature19Extra is only ever set here and never cleared, so it stays true
                    // on an options object that once had feature 19.
                    if (state.options.hasFeature19) {
                        state.options.hasFeature19Extra = true;
                    }
                } else if (device.category.equals("Router")) {
                    state.setDeviceKind(CameraModels.DeviceKind.ROUTER_DEVICE);
                } else if (device.category.equals("NAS")) {
                    state.setDeviceKind(CameraModels.DeviceKind.NAS_DEVICE);
                } else if (device.category.equals("NVR")) {
                    state.setDeviceKind(CameraModels.DeviceKind.NVR_DEVICE);
                } else {
                    state.setDeviceKind(CameraModels.DeviceKind.UNKNOWN_DEVICE);
                }
            }
        }

        return state;
    }

    /**
     * Returns a new, empty, mutable ArrayList on every call; ctx and state are not read.
     */
    public static List<Object> createEmptyList(Context ctx, ViewState state) {
        List<Object> list;

        list = new ArrayList<>();

        return list;
    }

    /**
     * Looks up a cached image first by the MAC address with colons removed and lower-cased. It
     * then tries the model with hyphens turned into underscores and lower-cased, and finally falls
     * back to the default device image. For example, MAC "AA:BB:CC:00:11:22" is tried as
     * "aabbcc001122" and model "ABC-12" as "abc_12". macAddress must be non-null, and model too
     * whenever the first lookup misses.
     */
    public static Bitmap loadDeviceBitmap(Context ctx, String model, String macAddress) {
        Bitmap bmp = ImageGetter.getInstance(ctx).getBitmap(macAddress.replace(":", "").toLowerCase());
        if (bmp == null) {
            bmp = ImageGetter.getInstance(ctx).getBitmap(model.replace("-", "_").toLowerCase());
            if (bmp == null) {
                bmp = LiteUtils.getDefaultDeviceImage(ctx, model);
            }
        }

        return bmp;
    }

    /**
     * Builds a new AppState from the cached cloud lists and stores it through
     * FeatureFlags.setAppState; it returns null, storing nothing, when either list is missing or
     * empty. The entry whose device number matches selected becomes the current device and gets
     * the default snapshot image. selected is dereferenced for each device that passes the type
     * checks, so it must be non-null.
     */
    public static AppState buildDeviceData(Activity ctx, DataManager dataMgr,
                                             DeviceInfo2 selected) {
        AppState info = null;
        // The raw ArrayList casts assume DataManager holds these keys as lists; a different stored
        // type would throw ClassCastException.
        List<DeviceInfo2> deviceInfo = (ArrayList) dataMgr.getData("id_getDeviceInfo");
        List<DeviceListEntry> deviceEntries;
        if (deviceInfo != null && deviceInfo.size() != 0) {
            deviceEntries = (ArrayList) dataMgr.getData("id_getDeviceList");
            if (deviceEntries == null || deviceEntries.size() == 0) {
                return info;
            }
            boolean bPlus = false;
            // The Plus flag defaults to false when no "id_IsPlusApp" value is stored; it picks
            // both the picture folder and the edition.
            if (dataMgr.getData("id_IsPlusApp") != null) {
                bPlus = (Boolean) dataMgr.getData("id_IsPlusApp");
            }
            info = new AppState();
            info.setNightModeOn(LiteUtils.isLargeScreen(ctx));
            info.setSelectedIndex(ctx.getResources().getColor(R.color.actionbar_background_color));
            info.setAccentColor(ctx.getResources().getColor(R.color.actionbar_text_color));
            info.setSnapshotDir(LiteUtils.getPictureFolder(bPlus));
            if (bPlus) {
                info.setEdition(AppState.Edition.PLUS);
            } else {
                info.setEdition(AppState.Edition.LITE);
            }
            info.setPlayer((CameraSettings) dataMgr.getData("id_tunnel_ctrl"));
            List<ViewState> cameras = info.getDevices();
            if (cameras == null) {
                cameras = new ArrayList<>();
            }
            // Clearing first makes each pass rebuild the list rather than append to entries from
            // an earlier call.
            cameras.clear();
            for (DeviceInfo2 device: deviceInfo) {
                // Camera-type models are kept only when classifyDevice recognises them. Other
                // models are always added, and the loop stops at the selected one, so devices
                // after it are not listed.
                if (LiteUtils.getDeviceType(device.getModelName()) == DeviceType.CAMERA_DEVICE) {
                    ViewState device2 = buildDeviceEntry(deviceEntries, device);
                    device2 = classifyDevice(device2);
                    if (device2.getDeviceKind() != CameraModels.DeviceKind.UNKNOWN_DEVICE) {
                        // Flags from the cloud record go into modelInfo, while classifyDevice
                        // filled the separate options object from the LiteConfig features.
                        device2.modelInfo = applyFeatureFlags(device.getFeatures(), device2.modelInfo);
                        cameras.add(device2);

                        // Camera entries keep scanning after a match, so if several cameras share
                        // the selected device number, the last one becomes the current device.
                        if (device.getDeviceNo().equals(selected.getDeviceNo())) {
                            info.setDevice(device2);
                            info.setSnapshot(LiteUtils.getDefaultDeviceImage(ctx, device2.getModelName()));
                        }
                    }
                } else {
                    ViewState device2 = buildDeviceEntry(deviceEntries, device);
                    device2 = classifyDevice(device2);
                    device2.modelInfo = applyFeatureFlags(device.getFeatures(), device2.modelInfo);
                    cameras.add(device2);
                    if (device.getDeviceNo().equals(selected.getDeviceNo())) {
                        info.setDevice(device2);
                        info.setSnapshot(LiteUtils.getDefaultDeviceImage(ctx, device2.getModelName()));

                        break;
                    }
                }
            }
            FeatureFlags.setAppState(info);
        }

        return info;
    }

    /**
     * Rebuilds the device list of the AppState already held by FeatureFlags. It does nothing if
     * either cached list is missing or empty, or if no AppState exists yet. Unlike
     * buildDeviceData, it keeps only recognised camera-type devices, never changes the selected
     * device and reads no Plus or colour settings.
     */
    public static void refreshDeviceData(Activity ctx, DataManager dataMgr) {
        List<DeviceInfo2> deviceInfo = (ArrayList) dataMgr.getData("id_getDeviceInfo");
        List<DeviceListEntry> deviceEntries;
        if (deviceInfo == null || deviceInfo.size() == 0) {
            return;
        }
        deviceEntries = (ArrayList) dataMgr.getData("id_getDeviceList");
        if (deviceEntries == null || deviceEntries.size() == 0) {
            return;
        }

        AppState info = FeatureFlags.getAppState();
        if (info != null) {
            List<ViewState> cameras = info.getDevices();
            if (cameras == null) {
                cameras = new ArrayList<>();
            }
            cameras.clear();
            for (DeviceInfo2 device : deviceInfo) {
                if (LiteUtils.getDeviceType(device.getModelName()) == DeviceType.CAMERA_DEVICE) {
                    ViewState device2 = buildDeviceEntry(deviceEntries, device);
                    device2 = classifyDevice(device2);
                    if (device2.getDeviceKind() != CameraModels.DeviceKind.UNKNOWN_DEVICE) {
                        device2.modelInfo = applyFeatureFlags(device.getFeatures(), device2.modelInfo);
                        cameras.add(device2);
                    }
                }
            }
            FeatureFlags.setAppState(info);
        }
    }

    /**
     * Joins the cloud device record with the device-list entry that has the same device number;
     * the first matching entry supplies MAC, model and added time, and with no match those stay
     * unset. The MAC is stored without colons in upper case, so "aa:bb:cc:00:11:22" becomes
     * "AABBCC001122".
     */
    public static ViewState buildDeviceEntry(List<DeviceListEntry> list, DeviceInfo2 device) {
        ViewState viewState = new ViewState();

        for (DeviceListEntry entry : list) {
            if (device.getDeviceNo().equals(entry.getDeviceNo())) {
                String uuid = entry.getMacAddress();
                viewState.setMacAddress(uuid.replace(":", "").toUpperCase());
                viewState.setModelName(entry.getModel());
                String time = entry.getAddedTime();
                viewState.setAddedTime(time);
                break;
            }

        }

        // When these getters return strings, a device number or port that is not a decimal number
        // makes Integer.valueOf throw NumberFormatException to the caller.
        viewState.setMydlinkNo(Integer.valueOf(device.getDeviceNo()));
        viewState.setName(device.getDeviceName());
        viewState.setHardwareVersion(device.getHardwareVersion());
        viewState.setFirmwareVersion(device.getFirmwareVersion());
        viewState.setLocalPort(Integer.valueOf(device.getLocalPort()));
        viewState.setLocalIp(device.getLocalIp());
        viewState.setPublicPort(Integer.valueOf(device.getPublicPort()));
        viewState.setPublicIp(device.getPublicIp());
        viewState.setPassword(device.getAdminPassword()); // the admin password the cloud keeps for it
        viewState.setStatus(device.getStatus());
        viewState.setTimeZone(device.getTimeZone());
        viewState.setOnline(device.isOnline());
        viewState.setFirmwareOutdated(device.isFirmwareOutdated());
        viewState.setAccessLevel(device.getAccessLevel());
        viewState.setExtraInfo(device.getExtraInfo());

        return viewState;
    }

    /**
     * Starting a job (isUpdateDone false) writes status "1", counter "0" and a start time;
     * finishing writes status "0" and counter "-1". Every value is keyed by the device number in
     * decimal, so device 42 uses key "42" in each table. updateFirmwareProgress only acts on
     * devices whose status is present and not "0".
     */
    public static void setFirmwareState(boolean isUpdateDone, int devNo) {
        if (!isUpdateDone) {
            FeatureFlags.getSettingsStore().put("FW_STATUS", String.format("%d", devNo), "1");
            FeatureFlags.getSettingsStore().put("FW_COUNTER", String.format("%d", devNo), "0");

            saveFirmwareUpgradeTime(devNo);

        } else {
            FeatureFlags.getSettingsStore().put("FW_STATUS", String.format("%d", devNo), "0");
            FeatureFlags.getSettingsStore().put("FW_COUNTER", String.format("%d", devNo), "-1");
        }
    }

    /**
     * Stores whole seconds since the epoch as text; the division truncates, so 12,999 ms would be
     * saved as "12". updateFirmwareProgress reads this value back as seconds.
     */
    public static void saveFirmwareUpgradeTime(int devNo) {
        Long time = System.currentTimeMillis();
        time = time / 1000;
        FeatureFlags.getSettingsStore().put("FW_UPGRADE_TIME", String.format("%d", devNo), time.toString());

    }

    /**
     * Handles each device in the "id_upfw_devs" list with an active status: it either triggers the
     * fragment with that device or ends the job once more than 15 minutes have passed since the
     * saved start time. The list is then stored back under the same key, carrying any frame-rate
     * changes made to its entries.
     */
    public static void updateFirmwareProgress(CallbackFragment fragment, DataManager dataMgr) {
        if (FeatureFlags.getSettingsStore() == null) {
            return;
        }
        List<StreamSettings> arrayDevMydLink = new ArrayList<StreamSettings>();
        List<StreamSettings> deviceArrayList = (List<StreamSettings>) dataMgr.getData("id_upfw_devs");

        if (deviceArrayList != null) {
            String status;
            int progress;
            for (int idx = 0; idx < deviceArrayList.size(); idx++) {
                StreamSettings device = deviceArrayList.get(idx);
                String strDevNo = String.format("%d", deviceArrayList.get(idx).getIndex());
                status = FeatureFlags.getSettingsStore().get("FW_STATUS", strDevNo);
                String strCount = FeatureFlags.getSettingsStore().get("FW_COUNTER", strDevNo);
                int intCount = DigestUtil.toInt(strCount, 0);
                // Progress is the counter as a percentage of 15 steps, truncated toward zero:
                // counter 3 gives 20, 7 gives 46, and the finished value -1 gives -6.
                progress = (int) (intCount / ((float) 15.0) * 100);
                if (status != null && !status.equals("0")) {
                    String time = FeatureFlags.getSettingsStore().get("FW_UPGRADE_TIME", String.format("%d", deviceArrayList.get(idx).getIndex()));
                    if (time == null) {
                        time = "";
                    }
                    long longTime = DigestUtil.toLong(time, 0L);
                    // The progress is copied into the frame rate only when no start time is stored
                    // and the parsed value is not positive; a stored time goes through the timeout
                    // check instead.
                    if (time.isEmpty() && longTime <= 0L) {
                        deviceArrayList.get(idx).setFrameRate(progress);
                        fragment.triggerFw(0, deviceArrayList.get(idx));
                    } else {
                        // Elapsed whole minutes since the start: 960 s gives 16 and times out,
                        // while 900 s gives 15 and still triggers the fragment, because the test
                        // is strictly greater than 15.
                        long tt = (System.currentTimeMillis() / 1000 - longTime) / 60;
                        if (tt > 15) { //time out
                            // A timed-out job is marked done, which writes status "0" so later
                            // passes skip it, and its frame rate drops to 0 without the fragment
                            // being triggered.
                            setFirmwareState(true, deviceArrayList.get(idx).getIndex());
                            deviceArrayList.get(idx).setFrameRate(0);
                            setFirmwareState(true, deviceArrayList.get(idx).getIndex());
                        } else
                            fragment.triggerFw(0, deviceArrayList.get(idx));
                    }
                }
            }
            dataMgr.putData("id_upfw_devs", deviceArrayList);
        }
    }

    /**
     * Removes devices from the "id_upfw_devs" list whose FW_TICKCOUNT value lies more than 16 full
     * minutes in the past, resets their FW_STATUS to "0" and returns whether anything was removed.
     * The tick value is compared with System.currentTimeMillis() directly, so it is read as
     * milliseconds, unlike FW_UPGRADE_TIME, which holds seconds.
     */
    public static boolean expireFirmwareUpgrades(DataManager dataMgr) {
        boolean changed = false;
        try {
            // update upgrading device list
            List<StreamSettings> upgrading_devices = (ArrayList<StreamSettings>) dataMgr.getData("id_upfw_devs");
            if (upgrading_devices != null && upgrading_devices.size() > 0) {
                for (int i = 0; i < upgrading_devices.size(); i++) {
                    StreamSettings info = upgrading_devices.get(i);
                    String tb_key = String.valueOf(info.getIndex());
                    if (FeatureFlags.getSettingsStore() != null) {
                        // A missing or non-numeric tick value makes Long.valueOf throw
                        // NumberFormatException. The catch below then ends the whole pass, while
                        // removals made before it stay in effect and are still reported through
                        // changed.
                        long current = Long.valueOf(FeatureFlags.getSettingsStore().get("FW_TICKCOUNT", tb_key));
                        long interval = System.currentTimeMillis() - current;
                        long minutes = (interval / (1000 * 60));
                        // Integer division gives whole minutes: 16 minutes 59 seconds gives 16 and
                        // the entry is kept, while 17 minutes gives 17 and it is removed.
                        if (minutes > 16) {
                            Log.i("tag", "remove upgrading device array list mydlink no=" + info.getIndex());
                            // remove(Object) drops the first element equal to info; stepping i
                            // back keeps the element that slides into this slot from being
                            // skipped.
                            upgrading_devices.remove(info);
                            i--;

                            // store the shortened list and reset the upgrade status
                            dataMgr.putData("id_upfw_devs", upgrading_devices);
                            FeatureFlags.getSettingsStore().put("FW_STATUS", tb_key, "0");
                            changed = true;
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return changed;
    }

    /**
     * Latency counterpart of setFirmwareState for the LAT_ tables: a start writes status "1",
     * counter "0" and a start time in seconds, and a finish writes "0" and "-1".
     */
    public static void setLatencyState(boolean isUpdateDone, int devNo) {
        if (!isUpdateDone) {
            FeatureFlags.getSettingsStore().put("LAT_STATUS", String.format("%d", devNo), "1");
            FeatureFlags.getSettingsStore().put("LAT_COUNTER", String.format("%d", devNo), "0");

            saveLatencyTime(devNo);

        } else {
            FeatureFlags.getSettingsStore().put("LAT_STATUS", String.format("%d", devNo), "0");
            FeatureFlags.getSettingsStore().put("LAT_COUNTER", String.format("%d", devNo), "-1");
        }
    }

    public static void saveLatencyTime(int devNo) {
        Long time = System.currentTimeMillis();
        time = time / 1000;
        FeatureFlags.getSettingsStore().put("LAT_UPGRADE_TIME", String.format("%d", devNo), time.toString());

    }

    /**
     * Same pass as updateFirmwareProgress over the "id_chlat_devs" list, keyed by each entry's
     * channel, but with a 5-minute limit and without touching the entries' frame rate.
     */
    public static void updateLatencyProgress(CallbackFragment fragment, DataManager dataMgr) {
        if (FeatureFlags.getSettingsStore() == null) {
            return;
        }
        List<StreamInfo> arrayDevMydLink = new ArrayList<>();
        List<StreamInfo> deviceArrayList = (List<StreamInfo>) dataMgr.getData("id_chlat_devs");

        if (deviceArrayList != null) {
            String status;
            int progress;
            for (int idx = 0; idx < deviceArrayList.size(); idx++) {
                StreamInfo device = deviceArrayList.get(idx);
                String strDevNo = String.format("%d", deviceArrayList.get(idx).getChannel());
                status = FeatureFlags.getSettingsStore().get("LAT_STATUS", strDevNo);
                String strCount = FeatureFlags.getSettingsStore().get("LAT_COUNTER", strDevNo);
                int intCount = DigestUtil.toInt(strCount, 0);
                progress = (int) (intCount / ((float) 5.0) * 100);
                if (status != null && !status.equals("0")) {
                    String time = FeatureFlags.getSettingsStore().get("LAT_UPGRADE_TIME", String.format("%d", deviceArrayList.get(idx).getChannel()));
                    if (time == null) {
                        time = "";
                    }
                    long longTime = DigestUtil.toLong(time, 0L);
                    if (time.isEmpty() && longTime <= 0L) {
                        fragment.triggerLat(0, deviceArrayList.get(idx));
                    } else {
                        // 300 s elapsed gives 5 minutes and still triggers the fragment; 360 s
                        // gives 6 and ends the job through setLatencyState(true, ...).
                        long tt = (System.currentTimeMillis() / 1000 - longTime) / 60;
                        if (tt > 5) { //time out
                            setLatencyState(true, deviceArrayList.get(idx).getChannel());
                        } else
                            fragment.triggerLat(0, deviceArrayList.get(idx));
                    }
                }
            }
            dataMgr.putData("id_chlat_devs", deviceArrayList);
        }
    }

    /**
     * Latency version of expireFirmwareUpgrades: it drops entries of "id_chlat_devs" whose
     * LAT_TICKCOUNT, read as milliseconds, is more than 6 full minutes old, resets LAT_STATUS to
     * "0" and reports whether any were removed. A missing tick value again ends the pass in the
     * catch.
     */
    public static boolean expireLatencyChecks(DataManager dataMgr) {
        boolean changed = false;
        try {
            // update latency-changing device list
            List<StreamInfo> upgrading_devices = (ArrayList<StreamInfo>) dataMgr.getData("id_chlat_devs");
            if (upgrading_devices != null && upgrading_devices.size() > 0) {
                for (int i = 0; i < upgrading_devices.size(); i++) {
                    StreamInfo info = upgrading_devices.get(i);
                    String tb_key = String.valueOf(info.getChannel());
                    if (FeatureFlags.getSettingsStore() != null) {
                        long current = Long.valueOf(FeatureFlags.getSettingsStore().get("LAT_TICKCOUNT", tb_key));
                        long interval = System.currentTimeMillis() - current;
                        long minutes = (interval / (1000 * 60));
                        if (minutes > 6) {
                            upgrading_devices.remove(info);
                            i--;

                            // store the shortened list and reset the latency status
                            dataMgr.putData("id_chlat_devs", upgrading_devices);
                            FeatureFlags.getSettingsStore().put("LAT_STATUS", tb_key, "0");
                            changed = true;
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return changed;
    }

    /**
     * With a null device, stores the helper's current account record both on file and in memory.
     * Otherwise a copy goes to the file, while the given object itself is kept in memory and
     * handed to the OpenApiHelper. The helper under "id_openapi_ctrl" must be present, since both
     * branches dereference it.
     */
    public static void saveUserData(Context ctx, DataManager dataMgr, DeviceInfo device) {
        OpenApiHelper ctrl = (OpenApiHelper) dataMgr.getData("id_openapi_ctrl");
        if (device == null) {
            dataMgr.saveToFile(ctx, "id_user_data", ctrl.getAccountInfo());
            dataMgr.putData("id_user_data", ctrl.getAccountInfo());
        } else {
            DeviceInfo newDevice = new DeviceInfo();
            newDevice.copyFrom(device);
            dataMgr.saveToFile(ctx, "id_user_data", newDevice);
            dataMgr.putData("id_user_data", device);
            ctrl.setAccountInfo(device);
        }
    }

    /**
     * Prefers the record saved on file and falls back to the OpenApiHelper's account; it returns
     * null when neither the file nor the helper yields one.
     */
    public static DeviceInfo loadUserData(Context ctx, DataManager dataMgr) {
        DeviceInfo userAccount = (DeviceInfo) dataMgr.loadFromFile(ctx, "id_user_data");
        if (userAccount == null) {
            OpenApiHelper ctrl = (OpenApiHelper) dataMgr.getData("id_openapi_ctrl");
            if (ctrl != null) {
                userAccount = ctrl.getAccountInfo();
            }
        } else {
            userAccount.setIpAddress(userAccount.getIpAddress());
            userAccount.setToken(userAccount.getToken());
            userAccount.setSecret(userAccount.getSecret());
        }

        return userAccount;
    }

    // device utility
    /**
     * The name a device row shows: its own name, or the model name while it has none.
     */
    public static String resolveDisplayName(String modelName, String name) {
        return (name == null || name.length() == 0) ? modelName : name;
    }

    /**
     * Reads the platform's ANDROID_ID setting through the context's content resolver.
     */
    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }



    /**
     * Besides building the arguments, this marks the shared data as manual mode under "OP_MODE",
     * so readers of that key see the change even if the bundle is never used.
     */
    public static Bundle createManualModeBundle(DataManager dataMgr) {
        dataMgr.putData("OP_MODE", "manual");

        Bundle args = new Bundle();
        args.putInt(WizardConstants.ARG_SETUP_TYPE, 2);

        return args;
    }
}
