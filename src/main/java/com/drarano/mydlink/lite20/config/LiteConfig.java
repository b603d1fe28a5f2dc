/*
 * Holds a parsed JSON configuration in static fields and answers device, app and setup questions
 * from it. loadConfig must run first: it stores the parsed root map, then fills the device list,
 * the phone and tablet app lists and the setup object, each only while it is still null. getValue
 * and lookup walk dot-separated paths such as "Device.Camera" through nested HashMaps, and every
 * parser and classifier reads the configuration through them. findDevice and getFeature then pick
 * one device entry and its feature list from a model name and version strings.
 */
package com.drarano.mydlink.lite20.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drarano.framework.http.JsonUtils;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.lite20.LiteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiteConfig implements Serializable
{
    /**
     * One entry per model and hardware key under a category, built by parseDevices. The five app
     * arrays are shared by all entries of the same model, and getFeature reads the feature values
     * as ArrayList instances.
     */
    public class DeviceInfo
    {
        public final String category;
        public final String model;
        public final String[] aosComingSoon;
        public final String[] iPhoneApps;
        public final String[] iPadApps;
        public final String[] gPhoneApps;
        public final String[] gTabletApps;
        public final String hardware;
        public final String xhdpi;
        public final String hdpi;
        public final String mdpi;
        public final Map<String, String[]> setupQig;
        public final Map<String, Integer[]> feature;
        public final String pushSub;

        public DeviceInfo(
                String category,
                String model,
                String[] aosComingSoon,
                String[] iPhoneApps,
                String[] iPadApps,
                String[] gPhoneApps,
                String[] gTabletApps,
                String hardware,
                String xhdpi,
                String hdpi,
                String mdpi,
                Map<String, String[]> setupQig,
                Map<String, Integer[]> feature,
                String pushSub)
        {
            this.category = category;
            this.model = model;
            this.aosComingSoon = aosComingSoon;
            this.iPhoneApps = iPhoneApps;
            this.iPadApps = iPadApps;
            this.gPhoneApps = gPhoneApps;
            this.gTabletApps = gTabletApps;
            this.hardware = hardware;
            this.xhdpi = xhdpi;
            this.hdpi = hdpi;
            this.mdpi = mdpi;
            this.setupQig = setupQig;
            this.feature = feature;
            this.pushSub = pushSub;
        }
    }

    /**
     * One third-party app from the "3RDApp" section, keyed by appId. isAppAvailable and findApp
     * match it through lid.
     */
    public class ThirdPartyApp
    {
        public final String appId;
        public final String component;
        public final String className;
        public final String action;
        public final String xhdpiIcon;
        public final String hdpiIcon;
        public final String mdpiIcon;
        public final String[] introPages;
        public final String lid;

        public ThirdPartyApp(
                String appId,
                String component,
                String className,
                String action,
                String xhdpiIcon,
                String hdpiIcon,
                String mdpiIcon,
                String[] introPages,
                String lid)
        {
            this.appId = appId;
            this.component = component;
            this.className = className;
            this.action = action;
            this.xhdpiIcon = xhdpiIcon;
            this.hdpiIcon = hdpiIcon;
            this.mdpiIcon = mdpiIcon;
            this.introPages = introPages;
            this.lid = lid;
        }
    }

    /**
     * Setup data filled by parseSetup. Only webPages and uap are replaced there; the flag holders
     * and lists keep their empty initial values in the code shown.
     */
    public class SetupConfig
    {
        public class ListFlags
        {
            public List<Integer>    values = new ArrayList<Integer>();
        }

        public class SetupFlags
        {
            public List<Integer>    primary = new ArrayList<Integer>();
            public List<Integer>    secondary = new ArrayList<Integer>();
        }

        public class ItemFlags
        {
            public List<Integer>    values = new ArrayList<Integer>();
        }

        public ListFlags coreFlags = new ListFlags();
        public SetupFlags setupFlags = new SetupFlags();
        public ItemFlags itemFlags = new ItemFlags();
        public List<Object>     ruleList = new ArrayList<Object>();
        public List<Object>     eventList = new ArrayList<Object>();
        public List<Object>     actionList = new ArrayList<Object>();
        public List<Integer>    flagIds = new ArrayList<Integer>();
        public List<Integer>    modes = new ArrayList<Integer>();
        public HashMap<String, Object> webPages = new HashMap<String, Object>();
        public HashMap<String, Object> uap = new HashMap<String, Object>();
    }

    /**
     * All state is static, so every caller shares one parsed configuration. config and configMap
     * hold the same parsed root, and configMap is the map every path lookup starts from.
     */
    private static LiteConfig instance = null;
    private static Object config = null;
    private static HashMap<String, Object> configMap = null;
    public static ArrayList<DeviceInfo> devices = null;
    public static ArrayList<ThirdPartyApp> phoneApps = null;
    public static ArrayList<ThirdPartyApp> tabletApps = null;
    public static SetupConfig setup = null;
    /**
     * setEnabled and isEnabled reach this static field through this, so the flag is shared by
     * every instance.
     */
    public static boolean enabled = false;

    private final String cfgName = "LiteCfg";
    private String configUrl;

    private LiteConfig()
    {
    }

    /**
     * The constructor is private, so this creates the single instance on the first call and
     * returns that same object afterwards.
     */
    public static LiteConfig getInstance()
    {
        if (instance == null) {
            instance = new LiteConfig();
        }

        return instance;
    }

    /**
     * Returns whatever JsonUtils.parseJson produced, or null if it threw. The lists are only built
     * on the first load that yields a map. A later load refreshes configMap for getValue but
     * leaves devices, the app lists and setup as they were.
     */
    public Object loadConfig(String configUrl)
    {
        Object ret = null;
        instance.configUrl = configUrl;
        try {
            ret = JsonUtils.parseJson(configUrl);
            // ret is already set before the cast to HashMap, so a root that is not a map is still
            // returned, while the ClassCastException is caught and no lists are built.
            config = instance.config = ret;
            if (instance.config != null) {
                configMap = (HashMap<String, Object>) instance.config;
            }
            if (configMap != null) {
                // The category order fixes the order of entries in devices, which decides which
                // entry findDevice finds first.
                if (devices == null) {
                    devices = new ArrayList<DeviceInfo>();
                    parseDevices("Camera");
                    parseDevices("Router");
                    parseDevices("NAS");
                    parseDevices("NVR");
                    parseDevices("OTHER");
                }
                // Both app lists are created together so parseThirdPartyApps can add to either one
                // without a null check.
                if (phoneApps == null && tabletApps == null) {
                    phoneApps = new ArrayList<ThirdPartyApp>();
                    tabletApps = new ArrayList<ThirdPartyApp>();
                    parseThirdPartyApps();
                }
                if (setup == null) {
                    setup = new SetupConfig();
                    parseSetup();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Returns null when nothing is loaded or the path is null. Otherwise the result is the raw
     * parsed object: a map, a list or a leaf value.
     */
    public static Object getValue(String path) {
        Object ret = null;
        if (configMap != null && path != null) {
            ret = lookup(configMap, path);
        }
        return ret;
    }

    /**
     * Splits off the first segment and recurses on the rest. "Device.Camera.X" reads map "Device",
     * then "Camera", then key "X". A missing segment yields a null map and so a null result. Keys
     * that contain a dot cannot be reached.
     */
    private static Object lookup(HashMap<String, Object> map, String path) {
        Object ret = null;

        if (map != null && path != null) {
            if (path.contains(".")) {
                String subPath = path.substring(0, path.indexOf("."));
                String subNodes = path.substring(path.indexOf(".") + 1);
                ret = lookup((HashMap<String, Object>)map.get(subPath), subNodes);
            } else {
                ret = map.get(path);
            }
        }
        return ret;
    }

    /**
     * For the six listed names the upper-cased form with every "B1" removed is returned. Any other
     * name is returned unchanged, case included.
     */
    public static String normalizeModel(String model)
    {
        String ret = model;
        String tmp = model.toUpperCase();
        if (tmp.equals("DCS-930LB1") || tmp.equals("DCS-932LB1") || tmp.equals("DCS-942LB1")
                || tmp.equals("DCS-2132LB1") || tmp.equals("DCS-5222LB1") || tmp.equals("DCS-936LB1")) {
            ret = tmp.replace("B1", "");
        }
        return ret;
    }

    /**
     * Only the camera check normalizes the name first; the router, NAS, NVR and other checks
     * compare the name as given.
     */
    public static boolean isCamera(String model)
    {
        String tmp = normalizeModel(model);
        return hasDeviceInCategory(tmp, "Device.Camera");
    }

    public static boolean isRouter(String model)
    {
        return hasDeviceInCategory(model, "Device.Router");
    }

    public static boolean isNas(String model)
    {
        return hasDeviceInCategory(model, "Device.NAS");
    }

    public static boolean isNvr(String model)
    {
        return hasDeviceInCategory(model, "Device.NVR");
    }

    public static boolean isOther(String model)
    {
        return hasDeviceInCategory(model, "Device.OTHER");
    }

    /**
     * True when any key directly under the category map equals the model, ignoring case. It is
     * false when nothing is loaded or the category is absent.
     */
    private static boolean hasDeviceInCategory(String model, String category)
    {
        boolean ret = false;
        if (configMap != null) {
            Object devices = lookup(configMap, category);
            if (devices != null) {
                HashMap<String, Object> map = (HashMap<String, Object>) devices;
                if (map != null) {
                    Set<String> keys = map.keySet();
                    for (String key : keys) {
                        if (key.equalsIgnoreCase(model)) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static ArrayList<DeviceInfo> getDevices()
    {
        return LiteConfig.devices;
    }

    public static SetupConfig getSetup()
    {
        return LiteConfig.setup;
    }

    public static ArrayList<ThirdPartyApp> getPhoneApps() {
        return LiteConfig.phoneApps;
    }

    public static ArrayList<ThirdPartyApp> getTabletApps() {
        return LiteConfig.tabletApps;
    }

    /**
     * For each model key under "Device.<category>", reads five app lists from its Config node (a
     * missing list becomes an empty array). It then adds one DeviceInfo per key under its Hardware
     * node, so a model with no Hardware entries adds nothing.
     */
    void parseDevices(String category) {
        String path = "Device." + category;
        HashMap<String, Object> deivceMap = (HashMap<String, Object>) getValue(path);
        if (deivceMap != null) {
            Set<String> keys = deivceMap.keySet();
            for (String key : keys) {
                String configPath = path + "." + key + ".Config";

                ArrayList<String> aosList = (ArrayList<String>) getValue(configPath + ".aOSComingSoon");
                if (aosList == null) aosList = new ArrayList<String>();
                String[] aos = new String[aosList.size()];
                aos = (String[]) aosList.toArray(aos);

                ArrayList<String> iPhoneList = (ArrayList<String>) getValue(configPath + ".iPhone_app");
                if (iPhoneList == null) iPhoneList = new ArrayList<String>();
                String[] iPhone = new String[iPhoneList.size()];
                iPhone = (String[]) iPhoneList.toArray(iPhone);

                ArrayList<String> iPadList = (ArrayList<String>) getValue(configPath + ".iPad_app");
                if (iPadList == null) iPadList = new ArrayList<String>();
                String[] iPad = new String[iPadList.size()];
                iPad = (String[]) iPadList.toArray(iPad);

                ArrayList<String> gPhoneList = (ArrayList<String>) getValue(configPath + ".Gphone_app");
                if (gPhoneList == null) gPhoneList = new ArrayList<String>();
                String[] gPhone = new String[gPhoneList.size()];
                gPhone = (String[]) gPhoneList.toArray(gPhone);

                ArrayList<String> gTabletList = (ArrayList<String>) getValue(configPath + ".Gtablet_app");
                if (gTabletList == null) gTabletList = new ArrayList<String>();
                String[] gTablet = new String[gTabletList.size()];
                gTablet = (String[]) gTabletList.toArray(gTablet);

                String hardwarePath = path + "." + key + ".Hardware";
                // A model with hardware keys "A1" and "B1" yields two DeviceInfo entries that
                // share the same app arrays and differ in icons, Setup_qig, Feature and Push_sub.
                HashMap<String, Object> hardwareMap = (HashMap<String, Object>) getValue(hardwarePath);
                if (hardwareMap == null) hardwareMap = new HashMap<String, Object>();
                Set<String> hardwareKeys = hardwareMap.keySet();
                for (String hardwareKey : hardwareKeys) {
                    String hardPath = hardwarePath + "." + hardwareKey + ".";
                    String xhdpiIcon = (String) getValue(hardPath + "xhdpi");
                    String hdpiIcon = (String) getValue(hardPath + "hdpi");
                    String mdpiIcon = (String) getValue(hardPath + "mdpi");
                    // This local setup hides the static field of the same name inside the loop.
                    Map<String, String[]> setup = (Map<String, String[]>) getValue(hardPath + "Setup_qig");
                    Map<String, Integer[]> feature = (Map<String, Integer[]>) getValue(hardPath + "Feature");
                    String pushSub = (String) getValue(hardPath + "Push_sub");

                    DeviceInfo de = new DeviceInfo(category, key, aos, iPhone, iPad, gPhone, gTablet, hardwareKey, xhdpiIcon, hdpiIcon, mdpiIcon, setup, feature, pushSub);
                    devices.add(de);
                }
            }
            // devices.size() counts entries from all categories parsed so far, not just this one.
            Log.i("tag", "category="  +category + " device total count=" + devices.size());
            Logger.info(cfgName, "parseDevice", "category=" + category + " device total count=" + devices.size());
        }
    }

    /**
     * Of the keys under "3RDApp", only "Gphone_app" and "Gtablet_app" (any case) are read. Each
     * child key becomes a ThirdPartyApp whose appId is that key, added to phoneApps or tabletApps
     * to match its parent.
     */
    void parseThirdPartyApps() {
        String rootPath = "3RDApp";
        String appId, path;
        String component, className, action, xhdpiIcon, hdpiIcon, mdpiIcon;
        String[] introPages;
        String lid;
        HashMap<String, Object> map = (HashMap<String, Object>)getValue(rootPath);
        if (map != null) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                if (key.equalsIgnoreCase("Gphone_app") || key.equalsIgnoreCase("Gtablet_app")) {
                    String app3RDPath = rootPath + "." + key;
                    HashMap<String, Object>appMap = (HashMap<String, Object>)getValue(app3RDPath);
                    Set<String> appKeys = appMap.keySet();
                    for (String appKey : appKeys) {
                        path = app3RDPath + "." + appKey + ".";
                        component = (String) getValue(path + "component");
                        className = (String) getValue(path + "class");
                        action = (String) getValue(path + "action");
                        xhdpiIcon = (String) getValue(path + "xhdpi");
                        hdpiIcon = (String) getValue(path + "hdpi");
                        mdpiIcon = (String) getValue(path + "mdpi");
                        // Unlike the device app lists, IntroPage has no empty fallback here.
                        ArrayList<String> introPagesList = (ArrayList<String>) getValue(path + "IntroPage");
                        introPages = new String[introPagesList.size()];
                        introPages = (String[]) introPagesList.toArray(introPages);
                        lid = (String) getValue(path + "LID");
                        if (key.equalsIgnoreCase("Gphone_app")) {
                            ThirdPartyApp app = new ThirdPartyApp(appKey, component, className, action, xhdpiIcon, hdpiIcon, mdpiIcon, introPages, lid);
                            phoneApps.add(app);
                        } else if (key.equalsIgnoreCase("Gtablet_app")) {
                            ThirdPartyApp app = new ThirdPartyApp(appKey, component, className, action, xhdpiIcon, hdpiIcon, mdpiIcon, introPages, lid);
                            tabletApps.add(app);
                        }
                    }
                }
            }
            // Both log lines report only the tablet list size.
            Logger.info(cfgName, "parse3RDApp", "3RD AppList size=" + tabletApps.size());
            Log.i("tag", "3RD AppList size=" + tabletApps.size());
        }
    }

    /**
     * Null or empty lid gives false. Otherwise it searches the tablet list when
     * LiteUtils.isLargeScreen is true and the phone list if not, and returns true on the first
     * exact lid match.
     */
    public static boolean isAppAvailable(Context context, String lid)
    {
        boolean ret = false;

        if (TextUtils.isEmpty(lid)) {
        } else {
            List<ThirdPartyApp> apps;
            if (LiteUtils.isLargeScreen(context)) {
                apps = getTabletApps();
            } else {
                apps = getPhoneApps();
            }
            if (apps != null) {
                for (ThirdPartyApp app : apps) {
                    if (lid.equals(app.lid)) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Picks the list the same way as isAppAvailable and returns the first app with an exact lid
     * match, or null.
     */
    public static ThirdPartyApp findApp(Context context, String lid)
    {
        ThirdPartyApp ret = null;

        if (TextUtils.isEmpty(lid)) {
        } else {
            List<ThirdPartyApp> apps;
            if (LiteUtils.isLargeScreen(context)) {
                apps = getTabletApps();
            } else {
                apps = getPhoneApps();
            }
            if (apps != null) {
                for (ThirdPartyApp app: apps) {
                    if (lid.equals(app.lid)) {
                        ret = app;
                        break;
                    }
                }
            }
        }

        return ret;
    }


    /**
     * The first pass wants an exact match on the normalized model plus a matching first letter of
     * version and hardware. For example, version "b2.01" matches hardware "B1", since both give
     * "B".
     */
    public static DeviceInfo findDevice(String model, String version)
    {
        DeviceInfo ret = null;
        String tmp = normalizeModel(model);

        Iterator<DeviceInfo> iter = devices.iterator();
        while (iter.hasNext()) {
            DeviceInfo info = iter.next();
            if (tmp.equals(info.model) && matchesFirstLetter(info, version)) {
                ret = info;
                break;
            }
        }
        // The fallback takes the first entry with the model alone, so a version that matches no
        // hardware still finds a device.
        if (ret == null) {
            iter = devices.iterator();
            while (iter.hasNext()) {
                DeviceInfo info = iter.next();
                if (tmp.equals(info.model)) {
                    ret = info;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when the device has no features. Otherwise it looks up the normalized firmware
     * key and falls back to the "default" entry. A value that is not an ArrayList counts as
     * absent. For example, "FW=1.02" looks up "1.02".
     */
    public static List<Integer> getFeature(DeviceInfo info, String fwVersion)
    {
        ArrayList<Integer> ret = null;

        if (info.feature == null || info.feature.size() == 0) {
        } else {
            String key = normalizeKey(fwVersion);
            Object obj = info.feature.get(key);
            if (obj instanceof ArrayList) {
                ret = (ArrayList<Integer>) obj;
            }
            if (ret == null) {
                obj = info.feature.get("default");
                if (obj instanceof ArrayList) {
                    ret = (ArrayList<Integer>) obj;
                }
            }
        }
        return ret;
    }

    /**
     * The lookup path is split only on dots, so the space in "mydlink Home" below stays part of
     * one key.
     */
    public static Object getUnsupportedMydlink() {
        Object ret = getValue("Unsupported.mydlink");
        return ret;
    }

    public static Object getUnsupportedMydlinkHome() {
        Object ret = getValue("Unsupported.mydlink Home");
        return ret;
    }

    /**
     * The family and model checks below compare exact, case-sensitive names and do not normalize.
     */
    public static boolean is942Family(String model) {
        boolean ret =
                model.equals("DCS-942L") || model.equals("DCS-5211L") ||
                        model.equals("DCS-5222L") || model.equals("DCS-6004L") ||
                        model.equals("DCS-942LB1");
        return ret;
    }

    public static boolean is1100Family(String model) {
        boolean ret =
                model.equals("DCS-1100") || model.equals("DCS-1100L") ||
                        model.equals("DCS-1130") || model.equals("DCS-1130L") ||
                        model.equals("DCS-5230") || model.equals("DCS-5230L");
        return ret;
    }

    public static boolean is940L(String model) {
        return model.equals("DCS-940L");
    }

    public static boolean is931Family(String model) {
        return model.equals("DCS-931L") || model.equals("DCS-933L") || model.equals("DCS-5020L");
    }

    /**
     * True for every model except the five listed names.
     */
    public static boolean isNotLegacy(String model) {
        return !(model.equals("DCS-1100") ||
                 model.equals("DCS-1100L") ||
                 model.equals("DCS-1130") ||
                 model.equals("DCS-1130L") ||
                 model.equals("DCS-940L"));
    }

    public static boolean is5222Family(String model) {
        return model.equals("DCS-5222L") || model.equals("DCS-5211L") || model.equals("DCS-942L");
    }

    /**
     * Null, empty and "default" all map to "A", so hardware "A1" matches a null version. Anything
     * else gives its upper-cased first character: "b2" gives "B".
     */
    private static String firstLetter(String s)
    {
        String ret = "A";
        if (s == null || s.equals("") || s.equals("default")) {
        } else {
            ret = s.toUpperCase();
            ret = ret.substring(0, 1);
        }
        return ret;
    }

    private static boolean matchesFirstLetter(DeviceInfo info, String version)
    {
        return firstLetter(version).equals(firstLetter(info.hardware));
    }

    // Takes the part after "=" (if any) and lower-cases it; empty input maps to "default"
    private static String normalizeKey(String key)
    {
        String ret = "default";

        if (key == null || key.equals("")) {
        } else {
            // "FW=1.02B" becomes "1.02b". Only the first "=" splits, and a string with none is
            // just lower-cased.
            int index = key.indexOf("=");
            if (index >= 0) {
                ret = key.substring(index + 1);
            } else {
                ret = key;
            }
            ret = ret.toLowerCase();
        }
        return ret;
    }

    /**
     * Replaces webPages and uap with the maps at "Config.web_pages" and "Config.uap". A missing
     * node leaves the empty map from SetupConfig in place.
     */
    void parseSetup() {
        if (setup != null) {
            String path = "Config.web_pages";
            HashMap<String, Object> map = (HashMap<String, Object>)getValue(path);
            if (map != null) {
                setup.webPages = map;
            }
            path = "Config.uap";
            map = (HashMap<String, Object>)getValue(path);
            if (map != null) {
                setup.uap = map;
            }
        }
    }
}
