/*
 * Holds one device's identity, system, network, screen and location values as a serializable
 * record, with getters and setters over package-visible fields. copyFrom overwrites this record
 * from another one field by field. Two later groups of accessors reuse some of these fields for
 * account and launch values, so a write through one set of names changes what the other set
 * returns.
 */
package com.drarano.framework.openapi;

import java.io.Serializable;

/**
 * 设备相关信息
 */
public class DeviceInfo implements Serializable {

    /**
     * String fields start as empty strings rather than null, so a fresh record returns "" from
     * their getters; token and secret below have no initializer and start as null.
     */
    String deviceId = "";
    String deviceName = "";
    String deviceModel = "";
    String osVersion = "";
    String appVersion = "";
    int versionCode = 0;
    String manufacturer = "";
    String serialNumber = "";
    String language = "";
    String model = "";
    String brand = "";
    String ipAddress = "";
    String macAddress = "";
    String imei = "";
    String imsi = "";
    /**
     * These flags are boxed Booleans, so the setters accept null and getRooted, getEmulator and
     * getTablet hand back whatever was stored; callers that unbox them must allow for null.
     */
    Boolean rooted = false;
    Boolean emulator = false;
    String country = "";
    Boolean tablet = false;
    String timezone = "";
    int networkType = 0;
    String carrier = "";
    String region = "";
    /**
     * Screen sizes start at 1, so an untouched record reports a 1x1 screen and a width-to-height
     * ratio of 1 rather than a division by zero.
     */
    int screenWidth = 1;
    int screenHeight = 1;

    /**
     * Also serves as account storage: secret holds the sign-in password read back by getRequestId
     * and getImageUrl, and token is what getDeviceKey returns.
     */
    String token;
    String secret;

    Boolean wifiEnabled = false;
    Boolean mobileDataEnabled = false;

    /**
     * Created with the record, so getExtra and getLocation return a holder even before anything
     * has been set.
     */
    Extra extra = new Extra();
    /**
     * Extra and Location implement Serializable because DeviceInfo holds them as fields; Java
     * serialization of the record would otherwise fail with NotSerializableException.
     */
    public static class Extra implements Serializable {
        public String source = "";
        public String getSource() {
            return source;
        }
    }

    Location location = new Location();
    public static class Location implements Serializable {
        public String address = "";
        public String postalCode = "";
        /**
         * Coordinates default to 0 and are floats, so they keep about seven significant digits;
         * provider has no initializer and starts as null.
         */
        public float latitude;
        public float longitude;
        public String provider;

        /**
         * 复制Location信息
         *
         * @param src
         *            要复制的信息的来源
         */
        public void copyFrom(Location src) {
            // A null src throws NullPointerException on this first read, before any field changes.
            address = src.address;
            postalCode = src.postalCode;
            latitude = src.latitude;
            longitude = src.longitude;
            provider = src.provider;
        }

        public String getAddress() {
            return address;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public float getLatitude() {
            return latitude;
        }

        public float getLongitude() {
            return longitude;
        }

        public String getProvider() {
            return provider;
        }
    }

    /**
     * Only copyFrom assigns this field within the class, taking the value from another record.
     */
    boolean debugMode = false;

    /**
     * 复制设备信息
     *
     * @param src
     *            要复制的信息的来源
     */
    public void copyFrom(DeviceInfo src) {
        // A null src throws NullPointerException here, before any field is assigned. The copy
        // includes ipAddress, deviceName, appVersion, emulator and secret, so the account and
        // launch values kept in them travel with it.
        deviceId = src.getDeviceId();
        deviceName = src.getDeviceName();
        deviceModel = src.getDeviceModel();
        osVersion = src.getOsVersion();
        appVersion = src.getAppVersion();
        versionCode = src.getVersionCode();
        manufacturer = src.getManufacturer();
        serialNumber = src.getSerialNumber();
        ipAddress = src.getIpAddress();
        macAddress = src.getMacAddress();
        imei = src.getImei();
        imsi = src.getImsi();
        rooted = src.getRooted();
        emulator = src.getEmulator();
        token = src.getToken();
        secret = src.getSecret();
        region = src.getRegion();
        language = src.getLanguage();
        country = src.getCountry();
        tablet = src.getTablet();
        timezone = src.getTimezone();
        networkType = src.getNetworkType();
        carrier = src.getCarrier();
        // brand and model are read directly because the class has setters but no getters for them.
        brand = src.brand;
        model = src.model;
        wifiEnabled = src.getWifiEnabled();
        mobileDataEnabled = src.getMobileDataEnabled();
        screenWidth = src.getScreenWidth();
        screenHeight = src.getScreenHeight();
        // Copies into this record's own Location instead of taking src's reference, so later
        // changes to one record's location do not show in the other.
        location.copyFrom(src.getLocation());

        debugMode = src.isDebugMode();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setDeviceName(String dn) {
        deviceName = dn;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setDeviceModel(String dm) {
        deviceModel = dm;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setOsVersion(String osv) {
        osVersion = osv;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setAppVersion(String av) {
        appVersion = av;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setIpAddress(String ip) {
        ipAddress = ip;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getImei() {
        return imei;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getImsi() {
        return imsi;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public Boolean getRooted() {
        return rooted;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Boolean getEmulator() {
        return emulator;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getToken() {
        return token;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSecret() {
        return secret;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getRegion() {return region;}

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public int getNetworkType() {
        return networkType;
    }

    public String getTimezone() {
        return timezone;
    }

    public Boolean getTablet() {
        return tablet;
    }

    public String getCarrier() {return carrier;}

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public Location getLocation() {
        return location;
    }

    public void setRooted(Boolean rooted) {
        this.rooted = rooted;
    }

    public void setEmulator(Boolean emulator) {
        this.emulator = emulator;
    }

    public void setTablet(Boolean tablet) {
        this.tablet = tablet;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public Extra getExtra() {
        return extra;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /*
     * Account view of the same record, as the cloud client fills it after sign-in: the e-mail is
     * kept in ipAddress, the access token in deviceName, the API site in appVersion, whether the
     * verify mail expired in emulator, the password in secret.
     */

    public String getEmail() {
        // Same field as getIpAddress and setIpAddress, so storing an e-mail replaces the IP
        // address and the other way round.
        return ipAddress;
    }

    public void setEmail(String email) {
        ipAddress = email;
    }

    public String getUserToken() {
        // getUserToken, getAccessToken and getServerUrl all return deviceName, so setDeviceName
        // and setUserToken change all three.
        return deviceName;
    }

    public void setUserToken(String userToken) {
        deviceName = userToken;
    }

    public String getAccessToken() {
        return deviceName;
    }

    public String getApiSite() {
        // Shares appVersion with getAppVersion and getUserKey, so setApiSite and setAppVersion
        // overwrite each other.
        return appVersion;
    }

    public void setApiSite(String apiSite) {
        appVersion = apiSite;
    }

    /**
     * The host of the API site, without scheme, port or path.
     */
    public String getServerHost() {
        String host = appVersion == null ? "" : appVersion;
        int scheme = host.indexOf("://");
        if (scheme >= 0) host = host.substring(scheme + 3);
        int end = host.indexOf('/');
        if (end >= 0) host = host.substring(0, end);
        int port = host.indexOf(':');
        if (port >= 0) host = host.substring(0, port);
        return host;
    }

    public boolean isVerifyExpired() {
        // A null flag counts as not expired; the null check avoids the NullPointerException that
        // unboxing null would raise.
        return emulator != null && emulator;
    }

    /**
     * The password the account signed in with; the cloud asks for it again to change the e-mail.
     */
    public String getRequestId() {
        // Reads secret, the same value getSecret and getImageUrl return.
        return secret;
    }

    /*
     * The launch keys of a companion app: site and token signed as its url argument, account and
     * password as its device argument.
     */

    public String getUserKey() {
        return appVersion;
    }

    public String getServerUrl() {
        return deviceName;
    }

    public String getDeviceKey() {
        // Returns token, the same value as getToken.
        return token;
    }

    public String getImageUrl() {
        return secret;
    }

    /**
     * Takes a primitive, so this setter never stores null even though the field and its getter are
     * boxed.
     */
    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public void setMobileDataEnabled(boolean mobileDataEnabled) {
        this.mobileDataEnabled = mobileDataEnabled;
    }

    public Boolean getWifiEnabled() {
        return wifiEnabled;
    }

    public Boolean getMobileDataEnabled() {
        return mobileDataEnabled;
    }
}
