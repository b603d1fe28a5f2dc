/*
 * Builds each cloud request from a body map and a path, then runs it as a RequestTask on the
 * shared thread pool. There are three routes. Calls for the signed-in account go through get or
 * post to call, which appends the access token and may sign in first from a stored password.
 * Sign-in, account creation and a few others use send with a full URL and no token added. Site
 * lookups use redirect, which reads the redirect answer instead of following it. Readers turn the
 * reply's data into model objects and may write into the shared account record, which later calls
 * read when their URL is built. Listeners get the result on the main thread through EventManager,
 * so setUserCredentials should come before sign-in, and sign-in or setAccountInfo before any
 * account call.
 */
package com.drarano.framework.openapi;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drarano.framework.cloud.openapi.model.ClipListResponse;
import com.drarano.framework.cloud.openapi.model.ClipQueryRequest;
import com.drarano.framework.cloud.openapi.model.ClipQuotaResponse;
import com.drarano.framework.cloud.openapi.model.DeviceEntry;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.DeviceOrderItem;
import com.drarano.framework.cloud.openapi.model.DeviceOrderRequest;
import com.drarano.framework.cloud.openapi.model.LogRequest;
import com.drarano.framework.cloud.openapi.model.ModelValues;
import com.drarano.framework.cloud.openapi.model.NvrSessionInfo;
import com.drarano.framework.cloud.openapi.model.OrderHistory;
import com.drarano.framework.cloud.openapi.model.Product;
import com.drarano.framework.cloud.openapi.model.PushSubscription;
import com.drarano.framework.cloud.openapi.model.PushTokenRequest;
import com.drarano.framework.cloud.openapi.model.RecordInfoParser;
import com.drarano.framework.cloud.openapi.model.ServiceEntry;
import com.drarano.framework.cloud.openapi.model.ServiceGroup;
import com.drarano.framework.cloud.openapi.model.SiteInformation;
import com.drarano.framework.cloud.openapi.model.Storyboard;
import com.drarano.framework.cloud.openapi.model.SubscriptionInfo;
import com.drarano.framework.cloud.openapi.model.TimelineResponse;
import com.drarano.framework.cloud.openapi.model.UpgradeStatus;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.exception.ConfigException;
import com.drarano.framework.nusp.exception.SessionException;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the cloud OpenAPI. Each request runs as an AsyncTask and returns it at once; its
 * answer reaches every registered EventListener on the main thread as
 * onEvent(apiId, OpenApiUtils.ApiResult), where apiId names the call (1019 sign-in, 1007 device
 * list, ...) and ApiResult.getResultCode() gives back the request code the caller passed.
 * <p>
 * Sign-in and account creation go to the site host the caller names; every other call goes to the
 * API site the sign-in answer names, with the account's access token. The system property
 * {@value #SITE_PROPERTY} (a base URL such as http://127.0.0.1:8480), when set, replaces the host
 * the caller names.
 */
public class OpenApiHelper {

    private static final String logTag = "OpenApiHelper";

    /** System property: base URL of the cloud site, replacing the host the code names. */
    public static final String SITE_PROPERTY = "openapi.site";

    /**
     * Each id below is the apiId handed to listeners with the result, so one listener can tell
     * which call answered; the caller's own requestCode travels separately in ApiResult.
     */
    public static final int id_createAccount = 1000;
    public static final int id_resendEmail = 1001;
    public static final int id_bindDevice = 1004;
    public static final int id_unbindDevice = 1005;
    public static final int id_upgradeFW = 1006;
    public static final int id_getDeviceList = 1007;
    public static final int id_getDeviceInfo = 1008;
    public static final int id_getUserInfo = 1009;
    public static final int id_enablePushNotify = 1015;
    public static final int id_closePushNotify = 1016;
    public static final int id_setDeviceOrder = 1017;
    public static final int id_getTokenByUserPwd = 1019;
    public static final int id_getApiToken = 1023;
    public static final int id_sessionLogging = 1052;
    public static final int id_updateAccountInfo = 1054;
    public static final int id_changeEmail = 1057;
    public static final int id_setupCompleted = 1058;
    public static final int id_changePassword = 1059;
    public static final int id_getRedirectApiSite = 1060;
    public static final int id_nvrInitiate = 1200;
    public static final int id_queryTimeline = 1201;
    public static final int id_getUserService = 1204;
    public static final int id_setUserService = 1205;
    public static final int id_queryEventOfDevice = 1206;
    public static final int id_querySnapshot = 1207;
    public static final int id_fetchNvrPlayList = 1208;
    public static final int id_queryClipQuota = 1209;
    public static final int id_queryEventQuota = 1210;
    public static final int id_getSiteInformation = 1211;
    public static final int id_queryStoryboardInfo = 1212;
    public static final int id_saveClip = 1300;
    public static final int id_deleteClip = 1301;
    public static final int id_queryClipList = 1302;
    public static final int id_updateClip = 1303;
    public static final int id_getProductsList = 1306;
    public static final int id_querySubscription = 1310;
    public static final int id_cancelSubscription = 1311;
    public static final int id_getOrderHistory = 1316;
    public static final int id_getDeviceForOrderHistory = 1317;
    public static final int id_getOpenApiUrl = 1400;

    /**
     * The app that talks to the cloud; sent as the client of sign-in and account creation.
     */
    public enum AppType {
        /**
         * The chosen constant's name() is sent as the "client" value, for example "PLUS_RETAIL".
         */
        LITE_RETAIL, PLUS_RETAIL, LITE_CMXJ, LITE_CMSD, LITE_MOBILCOM, BABYCAM_RETAIL
    }

    /**
     * Lower-cased into the sort query parameter, so DESC is sent as "desc"; the query methods use
     * DESC when given null.
     */
    public enum SortOrder {
        ASC, DESC
    }

    /**
     * Its name() is the clip "type" sent by saveClip, which uses normal when given null.
     */
    public enum ClipType {
        normal
    }

    /**
     * Its name() is the snapshot "type" query value; querySnapshot uses SS when given null.
     */
    public enum SnapshotType {
        SS
    }

    /**
     * Turns the "data" value of a successful reply into the result the callers read.
     */
    private interface Reader {
        /**
         * Runs on the worker thread and only after a 200 reply; what it returns replaces
         * ApiResult.data, and a String return also becomes the message.
         */
        Object read(Object data);
    }

    /**
     * Never null after construction, because signInBody and createAccount call name() on it.
     */
    private final AppType appType;
    /**
     * Holds the listeners and posts each finished ApiResult to them from onPostExecute.
     */
    private final EventManager eventManager;
    /** Phone and account record: see DeviceInfo for which field holds what. */
    private final DeviceInfo account = new DeviceInfo();

    public OpenApiHelper(Context context, AppType appType) {
        // A null app type falls back to LITE_RETAIL, so sign-in then sends "LITE_RETAIL" as the
        // client.
        this.appType = appType == null ? AppType.LITE_RETAIL : appType;
        this.eventManager = new EventManager(context);
    }

    // ---------------------------------------------------------------- listeners

    public void addListener(EventListener listener) {
        // Every alias below funnels into this method or removeListener, so they all share one
        // listener set.
        eventManager.addListener(listener);
    }

    public void removeListener(EventListener listener) {
        eventManager.removeListener(listener);
    }

    public void addEventListener(EventListener listener) {
        addListener(listener);
    }

    public void removeEventListener(EventListener listener) {
        removeListener(listener);
    }

    public void registerListener(EventListener listener) {
        addListener(listener);
    }

    public void unregisterListener(EventListener listener) {
        removeListener(listener);
    }

    /**
     * This adds the listener to the set and does not replace earlier ones, so calling it twice
     * leaves both listeners registered.
     */
    public void setEventListener(EventListener listener) {
        addListener(listener);
    }

    public void setListener(EventListener listener) {
        addListener(listener);
    }

    // ---------------------------------------------------------------- account record

    public DeviceInfo getAccountInfo() {
        // Returns the helper's own live record rather than a copy, so changes the caller makes to
        // it are read by the next request.
        return account;
    }

    public DeviceInfo getDeviceInfo() {
        return account;
    }

    /**
     * Takes over token, site, e-mail and password of a saved or signed-in account.
     */
    public void setAccountInfo(DeviceInfo info) {
        // Copying the record onto itself is skipped, and a null argument leaves the current
        // account unchanged.
        if (info != null && info != account) {
            account.copyFrom(info);
        }
    }

    /**
     * Sets the access token and API site only (GetEventService hands them over this way).
     */
    public void setDeviceInfo(DeviceInfo info) {
        // Only the token and API site are taken; the stored e-mail and password stay as they were,
        // so a later automatic sign-in still uses the old ones.
        if (info != null && info != account) {
            account.setUserToken(info.getUserToken());
            account.setApiSite(info.getApiSite());
        }
    }

    /**
     * The phone's id and model, sent with sign-in.
     */
    public void setUserCredentials(String deviceId, String deviceModel) {
        // These are sent as phone_id and phone_model in every sign-in body, so they must be set
        // before getUserTokenByUserPass or an automatic sign-in runs.
        account.setDeviceId(deviceId);
        account.setDeviceModel(deviceModel);
    }

    /**
     * The saved account a companion app is launched with (see DeviceInfo.getUserKey).
     */
    public DeviceInfo getUserSession() {
        return account;
    }

    public void setUserSession(DeviceInfo info) {
        setAccountInfo(info);
    }

    // ---------------------------------------------------------------- sign-in and account

    /**
     * Signs in with e-mail and password at the site host. The result data is this helper's account
     * record, filled with the access token and API site of the answer.
     */
    public AsyncTask<?, ?, ?> getUserTokenByUserPass(String host, String email, String password, int requestCode) {
        // Uses send, not post, because no access token exists yet; the URL is fixed now and the
        // sign-in host comes from siteUrl.
        return send(id_getTokenByUserPwd, requestCode, "POST", siteUrl(host) + "/oauth/token", signInBody(email, password), signedIn);
    }

    /**
     * Shared by the explicit sign-in and by signInWithPassword, so both send the same fields,
     * including the app type and phone details held on the account.
     */
    private HashMap<String, Object> signInBody(String email, String password) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("email", email);
        body.put("password", password);
        body.put("client", appType.name());
        body.put("phone_id", account.getDeviceId());
        body.put("phone_model", account.getDeviceModel());
        return body;
    }

    /**
     * One shared reader for both sign-in paths. It writes the answer into the account record and
     * returns that same object, so listeners receive the live record.
     */
    private final Reader signedIn = new Reader() {
        public Object read(Object data) {
            Map<String, Object> map = asMap(data);
            account.setUserToken(ModelValues.text(map, "access_token"));
            account.setApiSite(ModelValues.text(map, "api_site"));
            account.setEmail(ModelValues.text(map, "email"));
            // The record has no dedicated fields for these answers: verified is kept in rooted and
            // verify_expired in emulator.
            account.setRooted(ModelValues.flag(map, "verified"));
            account.setEmulator(ModelValues.flag(map, "verify_expired"));
            // tos_accepted is stored as 1 in screenHeight when set and 0 otherwise.
            account.setScreenHeight(ModelValues.flag(map, "tos_accepted") ? 1 : 0);
            return account;
        }
    };

    /**
     * An account record holding the e-mail (token) and password (secret) but no access token, as a
     * partner app's launch leaves it, signs in with them as getUserTokenByUserPass does before its
     * first call; a refused sign-in leaves it without a token. Off the main thread.
     */
    private synchronized void signInWithPassword() throws IOException {
        // Runs only when all three checks hold: there is no access token yet, and both e-mail and
        // password are stored. Because the method is synchronized on the helper, tasks running in
        // parallel sign in one at a time; a task that waited finds the token already set and
        // skips.
        if (TextUtils.isEmpty(account.getUserToken()) && !TextUtils.isEmpty(account.getToken()) && !TextUtils.isEmpty(account.getSecret())) {
            ApiResult answer = new ApiResult();
            // The sign-in goes to the account's API site, not to siteUrl(host) as in
            // getUserTokenByUserPass.
            answer.requestUrl = apiBase() + "/oauth/token";
            OpenApiUtils.exchange(answer, "POST", signInBody(account.getToken(), account.getSecret()));
            // On any other code the account is left as it was, and the caller's request still goes
            // out with an empty token. An IOException here escapes to doInBackground's general
            // catch, so the request is not sent at all.
            if (answer.code == 200) {
                signedIn.read(answer.data);
            }
        }
    }

    public AsyncTask<?, ?, ?> createAccount(String email, String password, String name, String firstName, String lastName,
                                          String host, String locale, String news, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("email", email);
        body.put("password", password);
        body.put("nickname", name);
        body.put("first_name", firstName);
        body.put("last_name", lastName);
        body.put("locale", locale);
        body.put("news", news);
        body.put("client", appType.name());
        // A null reader hands the raw reply data to listeners. An empty or null host means the
        // default sign-in host.
        return send(id_createAccount, requestCode, "POST", siteUrl(host) + "/oauth/register", body, null);
    }

    /**
     * Asks the site to send the verify mail again; apiSite and token as the sign-in answer gave.
     */
    public AsyncTask<?, ?, ?> reSendEmail(String apiSite, String token, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // The body is empty and the token is the one passed in rather than the account's, so this
        // works before the account record has been filled.
        return send(id_resendEmail, requestCode, "POST", siteUrl(apiSite) + "/me/email/resend" + tokenQuery(token), body, null);
    }

    public AsyncTask<?, ?, ?> resendVerifyEmail(String apiSite, String token, int requestCode) {
        return reSendEmail(apiSite, token, requestCode);
    }

    /**
     * Verify mail for the signed-in account.
     */
    public AsyncTask<?, ?, ?> getAppVersion(int requestCode) {
        // Reads the site and token at call time, so it needs a completed sign-in first.
        return reSendEmail(account.getApiSite(), account.getUserToken(), requestCode);
    }

    /**
     * The site a new account is to be created on, asked with the camera's access token: the site
     * answers with a redirect whose Location is the result data.
     */
    public AsyncTask<?, ?, ?> getOpenApiUrl(String token, int requestCode) {
        // Always starts from OpenApiUtils.SITE_HOST, which the system property overrides like any
        // other host; the token goes in the query string.
        return redirect(id_getOpenApiUrl, requestCode, siteUrl(OpenApiUtils.SITE_HOST) + "/oauth/site" + tokenQuery(token));
    }

    public AsyncTask<?, ?, ?> getRedirectApiSite(int requestCode) {
        // Same lookup as getOpenApiUrl, but against the signed-in account's API site and using its
        // token.
        return redirect(id_getRedirectApiSite, requestCode, apiBase() + "/oauth/site" + tokenQuery(account.getUserToken()));
    }

    /**
     * A fresh access token for the web pages of the account.
     */
    public AsyncTask<?, ?, ?> getApiToken(String apiSite, int requestCode, boolean refresh) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("refresh", refresh);
        // The token is read from the account when the URL is built, before the task runs, because
        // this uses send rather than call.
        return send(id_getApiToken, requestCode, "POST", siteUrl(apiSite) + "/me/token" + tokenQuery(account.getUserToken()), body,
                new Reader() {
                    public Object read(Object data) {
                        String token = ModelValues.text(asMap(data), "access_token");
                        // A reply without a token keeps the old token on the account, yet the
                        // empty string is still returned as the result and therefore also as the
                        // message.
                        if (token.length() > 0) {
                            account.setUserToken(token);
                        }
                        return token;
                    }
                });
    }

    /**
     * The profile: e-mail in ipAddress, nickname in macAddress, first and last name in imei and
     * imsi, news in tablet, verified in rooted.
     */
    public AsyncTask<?, ?, ?> getUserInfo(int requestCode) {
        // Fills a new DeviceInfo rather than the account record, so reading the profile never
        // changes the token or site. Timezone and country go to fields of the same name.
        return get(id_getUserInfo, requestCode, "/me/profile", new Reader() {
            public Object read(Object data) {
                Map<String, Object> map = asMap(data);
                DeviceInfo profile = new DeviceInfo();
                profile.setIpAddress(ModelValues.text(map, "email"));
                profile.setMacAddress(ModelValues.text(map, "nickname"));
                profile.setImei(ModelValues.text(map, "first_name"));
                profile.setImsi(ModelValues.text(map, "last_name"));
                profile.setTimezone(ModelValues.text(map, "timezone"));
                profile.setCountry(ModelValues.text(map, "country"));
                profile.setTablet(ModelValues.flag(map, "news"));
                profile.setRooted(ModelValues.flag(map, "verified"));
                return profile;
            }
        });
    }

    /**
     * Posts through call, so the token is appended when the task runs.
     */
    public AsyncTask<?, ?, ?> updateAccountInfo(String email, String password, String nickname, String firstName,
                                              String timezone, String lastName, boolean news, String country, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("email", email);
        body.put("nickname", nickname);
        body.put("first_name", firstName);
        body.put("last_name", lastName);
        body.put("timezone", timezone);
        body.put("news", news);
        body.put("country", country);
        return post(id_updateAccountInfo, requestCode, "/me/profile", body, null);
    }

    /**
     * Records that the user accepted the terms (tos) and the privacy policy.
     */
    public AsyncTask<?, ?, ?> updateAccountInfo(DeviceInfo info, String password, boolean news, boolean tosAccepted, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // With a DeviceInfo from getUserInfo, the e-mail is read from ipAddress, where that reader
        // stored it; with null, the signed-in account's e-mail is used.
        body.put("email", info == null ? account.getEmail() : info.getIpAddress());
        body.put("news", news);
        body.put("tos_accepted", tosAccepted);
        return post(id_updateAccountInfo, requestCode, "/me/profile", body, null);
    }

    public AsyncTask<?, ?, ?> changeEmail(String newEmail, String password, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("email", newEmail);
        body.put("password", password);
        // The current password is sent along with the new e-mail.
        return post(id_changeEmail, requestCode, "/me/email", body, null);
    }

    public AsyncTask<?, ?, ?> changeUserPassword(String currentPassword, String newPassword, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("password", currentPassword);
        body.put("new_password", newPassword);
        return post(id_changePassword, requestCode, "/me/password", body, null);
    }

    // ---------------------------------------------------------------- devices

    /**
     * The account's devices: List of DeviceListEntry.
     */
    public AsyncTask<?, ?, ?> getDeviceList(int requestCode) {
        // Each object in the reply's data array becomes one entry, in the order the server sent
        // them.
        return get(id_getDeviceList, requestCode, "/me/device/list", new Reader() {
            public Object read(Object data) {
                ArrayList<DeviceListEntry> list = new ArrayList<DeviceListEntry>();
                for (Map<String, Object> item : ModelValues.objects(data)) {
                    list.add(new DeviceListEntry(item));
                }
                return list;
            }
        });
    }

    public AsyncTask<?, ?, ?> requestDeviceList(int requestCode) {
        return getDeviceList(requestCode);
    }

    /**
     * Details of the named devices (DeviceEntry or DeviceListEntry items, or mydlink numbers):
     * List of DeviceInfo2.
     */
    public AsyncTask<?, ?, ?> getDeviceInfo(List<?> devices, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // deviceIds reduces the mixed list to plain ids, so callers can pass entries from either
        // list call, or plain strings.
        body.put("devices", deviceIds(devices));
        return post(id_getDeviceInfo, requestCode, "/me/device/info", body, new Reader() {
            public Object read(Object data) {
                ArrayList<DeviceInfo2> list = new ArrayList<DeviceInfo2>();
                for (Map<String, Object> item : ModelValues.objects(data)) {
                    list.add(new DeviceInfo2(item));
                }
                return list;
            }
        });
    }

    public AsyncTask<?, ?, ?> requestDeviceInfo(List<?> devices, int requestCode) {
        return getDeviceInfo(devices, requestCode);
    }

    /**
     * Binds the device with this MAC to the account under the given name.
     */
    public AsyncTask<?, ?, ?> bindDevice(String deviceName, String mac, String userName, int requestCode) {
        // The device is named by MAC address; the server answers with no parsed data.
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("name", deviceName);
        body.put("mac", mac);
        body.put("user", userName);
        return post(id_bindDevice, requestCode, "/me/device/add", body, null);
    }

    public AsyncTask<?, ?, ?> unBindDevice(String mydlinkNo, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("mydlink_no", mydlinkNo);
        return post(id_unbindDevice, requestCode, "/me/device/remove", body, null);
    }

    public AsyncTask<?, ?, ?> renameDevice(String mydlinkNo, String name, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("mydlink_no", mydlinkNo);
        body.put("name", name);
        // Reports under id_setupCompleted, the same apiId as notifySetupCompleted, so listeners
        // need the requestCode to tell the two apart.
        return post(id_setupCompleted, requestCode, "/me/device/rename", body, null);
    }

    /**
     * Tells the cloud the wizard finished setting up the device with this serial and firmware.
     */
    public AsyncTask<?, ?, ?> notifySetupCompleted(String serial, String firmware, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("serial", serial);
        body.put("fw_version", firmware);
        return post(id_setupCompleted, requestCode, "/me/device/setup_done", body, null);
    }

    public AsyncTask<?, ?, ?> setDeviceOrder(List<String> mydlinkNos, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // The list is copied into an ArrayList for the body; a null list throws
        // NullPointerException here, before any task starts.
        body.put("order", new ArrayList<Object>(mydlinkNos));
        return post(id_setDeviceOrder, requestCode, "/me/device/order", body, null);
    }

    /**
     * Starts a firmware upgrade (or, with the same call, reads its state): UpgradeStatus.
     */
    public AsyncTask<?, ?, ?> upgradeDeviceFW(String mydlinkNo, String path, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("mydlink_no", mydlinkNo);
        body.put("path", path);
        // The reply object is wrapped as UpgradeStatus; non-object data gives one built from an
        // empty map.
        return post(id_upgradeFW, requestCode, "/me/device/upgrade", body, new Reader() {
            public Object read(Object data) {
                return new UpgradeStatus(asMap(data));
            }
        });
    }

    // ---------------------------------------------------------------- services and push

    /**
     * The account's services: UserServiceInfo.
     */
    public AsyncTask<?, ?, ?> getUserService(int requestCode) {
        return get(id_getUserService, requestCode, "/me/service", new Reader() {
            public Object read(Object data) {
                return new UserServiceInfo(asMap(data));
            }
        });
    }

    public AsyncTask<?, ?, ?> getUserServiceInfo(int requestCode) {
        return getUserService(requestCode);
    }

    /**
     * Stores service groups (ServiceGroup) or device orders (DeviceOrderRequest).
     */
    public AsyncTask<?, ?, ?> setUserService(List<?> services, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // toMaps turns each ServiceGroup or DeviceOrderRequest into a type plus entries map.
        body.put("services", toMaps(services));
        return post(id_setUserService, requestCode, "/me/service", body, null);
    }

    public AsyncTask<?, ?, ?> enablePushNotify(List<?> subscriptions, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // Enabling and closing push share the /me/push path; only status 1 or 0 tells them apart.
        body.put("status", 1);
        body.put("subscriptions", toMaps(subscriptions));
        return post(id_enablePushNotify, requestCode, "/me/push", body, null);
    }

    public AsyncTask<?, ?, ?> registerPush(List<?> registrations, int requestCode) {
        return enablePushNotify(registrations, requestCode);
    }

    public AsyncTask<?, ?, ?> closePushNotify(List<?> subscriptions, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("status", 0);
        body.put("subscriptions", toMaps(subscriptions));
        return post(id_closePushNotify, requestCode, "/me/push", body, null);
    }

    /**
     * Uploads a setup log.
     */
    public AsyncTask<?, ?, ?> sessionLogging(LogRequest request, int requestCode) {
        // The request must not be null, because its map is built here on the caller's thread.
        return post(id_sessionLogging, requestCode, "/me/log", request.toMap(), null);
    }

    // ---------------------------------------------------------------- cloud recording

    public AsyncTask<?, ?, ?> nvrInitiate(String mydlinkNo, String startTime, String endTime, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("mydlink_no", mydlinkNo);
        body.put("start_time", startTime);
        body.put("end_time", endTime);
        // The session info returned here carries what fetchNvrPlayList needs.
        return post(id_nvrInitiate, requestCode, "/me/nvr/session", body, new Reader() {
            public Object read(Object data) {
                return new NvrSessionInfo(asMap(data));
            }
        });
    }

    /**
     * The playlist URL of a session comes back as ApiResult.getMessage().
     */
    public AsyncTask<?, ?, ?> fetchNvrPlayList(String sessionId, int requestCode) {
        // The session id is URL-encoded into the query string, and the reader's String result
        // becomes ApiResult.getMessage().
        return get(id_fetchNvrPlayList, requestCode, "/me/nvr/playlist?session_id=" + encode(sessionId), new Reader() {
            public Object read(Object data) {
                return ModelValues.text(asMap(data), "url");
            }
        });
    }

    /**
     * Events of one device between two times in milliseconds: RecordInfoParser.
     */
    public AsyncTask<?, ?, ?> queryEventOfDevice(String mydlinkNo, String from, String to, SortOrder order, int requestCode) {
        // Every text value is encoded separately. A null order sorts as "desc"; for example, order
        // ASC gives sort=asc.
        return get(id_queryEventOfDevice, requestCode, "/me/event/list?mydlink_no=" + encode(mydlinkNo) + "&from=" + encode(from)
                + "&to=" + encode(to) + "&sort=" + (order == null ? SortOrder.DESC : order).name().toLowerCase(), new Reader() {
            public Object read(Object data) {
                return new RecordInfoParser(asMap(data));
            }
        });
    }

    public AsyncTask<?, ?, ?> queryTimeline(String mydlinkNo, String from, String to, int requestCode) {
        return get(id_queryTimeline, requestCode, "/me/event/timeline?mydlink_no=" + encode(mydlinkNo) + "&from=" + encode(from)
                + "&to=" + encode(to), new Reader() {
            public Object read(Object data) {
                return new TimelineResponse(asMap(data));
            }
        });
    }

    /**
     * Times (ms) at which the device's event quota ran full: List of Long.
     */
    public AsyncTask<?, ?, ?> queryEventQuota(String mydlinkNo, long from, long to, int requestCode) {
        // from and to are longs appended as decimal digits, so they need no encoding.
        return get(id_queryEventQuota, requestCode, "/me/event/quota?mydlink_no=" + encode(mydlinkNo) + "&from=" + from + "&to=" + to,
                new Reader() {
                    public Object read(Object data) {
                        // Only the full_times field of the reply object is read.
                        return ModelValues.longNumbers(asMap(data), "full_times");
                    }
                });
    }

    /**
     * The image URL of the event snapshot taken at this time: String.
     */
    public AsyncTask<?, ?, ?> querySnapshot(String mydlinkNo, String time, SnapshotType type, int requestCode) {
        // A null type is sent as type=SS.
        return get(id_querySnapshot, requestCode, "/me/event/snapshot?mydlink_no=" + encode(mydlinkNo) + "&time=" + encode(time)
                + "&type=" + (type == null ? SnapshotType.SS : type).name(), new Reader() {
            public Object read(Object data) {
                return ModelValues.text(asMap(data), "url");
            }
        });
    }

    public AsyncTask<?, ?, ?> queryStoryboardInfo(String mydlinkNo, long from, long to, SortOrder order, int requestCode) {
        return get(id_queryStoryboardInfo, requestCode, "/me/nvr/storyboard?mydlink_no=" + encode(mydlinkNo) + "&from=" + from
                + "&to=" + to + "&sort=" + (order == null ? SortOrder.DESC : order).name().toLowerCase(), new Reader() {
            public Object read(Object data) {
                return new Storyboard(asMap(data));
            }
        });
    }

    public AsyncTask<?, ?, ?> queryClipQuota(String mydlinkNo, int requestCode) {
        return get(id_queryClipQuota, requestCode, "/me/clip/quota?mydlink_no=" + encode(mydlinkNo), new Reader() {
            public Object read(Object data) {
                return new ClipQuotaResponse(asMap(data));
            }
        });
    }

    public AsyncTask<?, ?, ?> queryClipIdList(List<String> mydlinkNos, int requestCode) {
        // A request holding only the device numbers, which then goes through the general clip list
        // query.
        ClipQueryRequest request = new ClipQueryRequest();
        request.setMydlinkNos(mydlinkNos);
        return queryClipList(request, requestCode);
    }

    public AsyncTask<?, ?, ?> queryClipList(ClipQueryRequest request, int requestCode) {
        // The request's own toMap is the body, so any filter set on it is sent as is.
        return post(id_queryClipList, requestCode, "/me/clip/list", request.toMap(), new Reader() {
            public Object read(Object data) {
                return new ClipListResponse(asMap(data));
            }
        });
    }

    public AsyncTask<?, ?, ?> saveClip(String mydlinkNo, String name, String startTime, String endTime, ClipType type,
                                     String thumbnail, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("mydlink_no", mydlinkNo);
        body.put("name", name);
        body.put("start_time", startTime);
        body.put("end_time", endTime);
        // The thumbnail argument is not put into the body.
        body.put("type", (type == null ? ClipType.normal : type).name());
        return post(id_saveClip, requestCode, "/me/clip/save", body, null);
    }

    public AsyncTask<?, ?, ?> updateClip(String mydlinkNo, String clipId, String name, boolean watched, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("mydlink_no", mydlinkNo);
        body.put("clip_id", clipId);
        body.put("name", name);
        body.put("watched", watched);
        return post(id_updateClip, requestCode, "/me/clip/update", body, null);
    }

    public AsyncTask<?, ?, ?> deleteClip(String mydlinkNo, List<String> clipIds, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("mydlink_no", mydlinkNo);
        // The id list is copied, and a null list throws before the task is created.
        body.put("clip_ids", new ArrayList<Object>(clipIds));
        return post(id_deleteClip, requestCode, "/me/clip/delete", body, null);
    }

    // ---------------------------------------------------------------- plans and orders

    public AsyncTask<?, ?, ?> getSiteInformation(int requestCode) {
        return get(id_getSiteInformation, requestCode, "/me/site", new Reader() {
            public Object read(Object data) {
                return new SiteInformation(asMap(data));
            }
        });
    }

    public AsyncTask<?, ?, ?> getProductsList(String site, int requestCode) {
        // The site code travels in the query string; each object in the reply's data array becomes
        // a Product.
        return get(id_getProductsList, requestCode, "/me/product/list?site=" + encode(site), new Reader() {
            public Object read(Object data) {
                List<Product> list = new ArrayList<Product>();
                for (Map<String, Object> item : ModelValues.objects(data)) {
                    list.add(new Product(item));
                }
                return list;
            }
        });
    }

    /**
     * Subscriptions of the named devices: List of SubscriptionInfo.
     */
    public AsyncTask<?, ?, ?> querySubscription(List<String> mydlinkNos, String language, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // Copying the list means a null list throws NullPointerException on the caller's thread.
        body.put("mydlink_nos", new ArrayList<Object>(mydlinkNos));
        body.put("lang", language);
        return post(id_querySubscription, requestCode, "/me/subscription/list", body, new Reader() {
            public Object read(Object data) {
                ArrayList<SubscriptionInfo> list = new ArrayList<SubscriptionInfo>();
                for (Map<String, Object> item : ModelValues.objects(data)) {
                    list.add(new SubscriptionInfo(item));
                }
                return list;
            }
        });
    }

    public AsyncTask<?, ?, ?> cancelSubscription(String subscriptionId, String reason, int requestCode) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("subscription_id", subscriptionId);
        body.put("reason", reason);
        return post(id_cancelSubscription, requestCode, "/me/subscription/cancel", body, null);
    }

    public AsyncTask<?, ?, ?> getOrderHistory(int page, String locale, int requestCode) {
        // The page number is appended as is; the locale is URL-encoded.
        return get(id_getOrderHistory, requestCode, "/me/order/list?page=" + page + "&locale=" + encode(locale), new Reader() {
            public Object read(Object data) {
                return new OrderHistory(asMap(data));
            }
        });
    }

    /**
     * Devices named in the order history: List of cloud.openapi.model.DeviceInfo.
     */
    public AsyncTask<?, ?, ?> getDeviceForOrderHistory(int requestCode) {
        return get(id_getDeviceForOrderHistory, requestCode, "/me/order/devices", new Reader() {
            public Object read(Object data) {
                // This is the cloud model's DeviceInfo built from each reply item, not the account
                // record type of this package.
                List<com.drarano.framework.cloud.openapi.model.DeviceInfo> list =
                        new ArrayList<com.drarano.framework.cloud.openapi.model.DeviceInfo>();
                for (Map<String, Object> item : ModelValues.objects(data)) {
                    list.add(new com.drarano.framework.cloud.openapi.model.DeviceInfo(item));
                }
                return list;
            }
        });
    }

    // ---------------------------------------------------------------- transport

    /**
     * Base URL for a host the code names: the {@value #SITE_PROPERTY} setting when set, else the
     * host itself (https unless it names a scheme); an empty host is the sign-in host the code names.
     */
    static String siteUrl(String host) {
        String site = System.getProperty(SITE_PROPERTY);
        if (site != null && site.length() > 0) {
            return trimSlash(site);
        }
        if (host == null || host.length() == 0) {
            host = OpenApiUtils.SITE_HOST;
        }
        return trimSlash(host.startsWith("http://") || host.startsWith("https://") ? host : "https://" + host);
    }

    private String apiBase() {
        // Before sign-in the API site is empty, so account calls then go to the default sign-in
        // host.
        return siteUrl(account.getApiSite());
    }

    private static String trimSlash(String url) {
        // Only one trailing slash is removed, so "a//" becomes "a/", which the paths beginning
        // with "/" are then appended to.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private String tokenQuery(String token) {
        return "?access_token=" + encode(token);
    }

    private static String encode(String value) {
        try {
            // Null is encoded as an empty value, and URLEncoder turns a space into "+", so "a b&c"
            // is sent as "a+b%26c".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) {
        // Anything other than a map, such as a list, null or a string, becomes an empty map, so
        // the readers parse nothing instead of failing with ClassCastException.
        return data instanceof Map ? (Map<String, Object>) data : new HashMap<String, Object>();
    }

    private String withToken(String path) {
        // Chooses the separator from the path. For example, "/me/event/quota?mydlink_no=X" gets
        // "&access_token=…", while "/me/profile" gets "?access_token=…". The token is read from
        // the account each time this runs.
        return apiBase() + path + (path.indexOf('?') >= 0 ? "&" : "?") + "access_token=" + encode(account.getUserToken());
    }

    private AsyncTask<?, ?, ?> get(int apiId, int requestCode, String path, Reader reader) {
        return call(apiId, requestCode, "GET", path, null, reader);
    }

    private AsyncTask<?, ?, ?> post(int apiId, int requestCode, String path, HashMap<String, Object> body, Reader reader) {
        return call(apiId, requestCode, "POST", path, body, reader);
    }

    /**
     * A call of the signed-in account: its address, with the access token, is made when it runs.
     */
    private AsyncTask<?, ?, ?> call(int apiId, int requestCode, String method, String path, HashMap<String, Object> body, Reader reader) {
        // The URL is built now so the result carries a URL from the start; doInBackground builds
        // it again from path after any automatic sign-in.
        RequestTask task = new RequestTask(apiId, requestCode, method, withToken(path), body, reader, false);
        // path must be set before executeOnExecutor below, because a non-null path is what makes
        // doInBackground sign in and rebuild the URL.
        task.path = path;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    private static List<Object> deviceIds(List<?> devices) {
        // A null list gives an empty id list. Null items are skipped, and anything that is neither
        // kind of entry is sent as its String.valueOf text.
        List<Object> ids = new ArrayList<Object>();
        if (devices != null) {
            for (Object device : devices) {
                if (device instanceof DeviceEntry) {
                    ids.add(((DeviceEntry) device).getId());
                } else if (device instanceof DeviceListEntry) {
                    ids.add(((DeviceListEntry) device).getMydlinkNo());
                } else if (device != null) {
                    ids.add(String.valueOf(device));
                }
            }
        }
        return ids;
    }

    /**
     * Request bodies for lists of subscriptions, service groups and device orders.
     */
    private static List<Object> toMaps(List<?> items) {
        List<Object> list = new ArrayList<Object>();
        if (items == null) {
            return list;
        }
        for (Object item : items) {
            // The checks run in this order, and the first matching type decides how the item is
            // turned into a map.
            if (item instanceof PushSubscription) {
                list.add(((PushSubscription) item).toMap());
            } else if (item instanceof PushTokenRequest) {
                list.add(((PushTokenRequest) item).toMap());
            } else if (item instanceof ServiceGroup) {
                ServiceGroup group = (ServiceGroup) item;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("type", group.getType());
                List<Object> entries = new ArrayList<Object>();
                for (ServiceEntry entry : group.getEntries()) {
                    // Each service entry contributes only its device's map.
                    entries.add(entry.device.toMap());
                }
                map.put("entries", entries);
                list.add(map);
            } else if (item instanceof DeviceOrderRequest) {
                DeviceOrderRequest order = (DeviceOrderRequest) item;
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The request's name is sent under the key "type", matching the shape of
                // ServiceGroup maps.
                map.put("type", order.getName());
                List<Object> entries = new ArrayList<Object>();
                for (DeviceOrderItem orderItem : order.getItems()) {
                    entries.add(orderItem.options.toMap());
                }
                map.put("entries", entries);
                list.add(map);
            } else if (item != null) {
                // Any other non-null item is sent as its String.valueOf text; null items are
                // dropped.
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    private AsyncTask<?, ?, ?> send(int apiId, int requestCode, String method, String url, HashMap<String, Object> body, Reader reader) {
        // path stays null here, so the URL is used exactly as given, with no automatic sign-in and
        // no token appended.
        RequestTask task = new RequestTask(apiId, requestCode, method, url, body, reader, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * A call whose answer is a redirect; the Location comes back as the result data (String).
     */
    private AsyncTask<?, ?, ?> redirect(int apiId, int requestCode, String url) {
        // No body and no reader: the redirect branch in doInBackground fills the data itself.
        RequestTask task = new RequestTask(apiId, requestCode, "GET", url, null, null, true);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * One HTTP exchange off the main thread; onPostExecute hands the ApiResult to the listeners.
     */
    private class RequestTask extends AsyncTask<Void, Void, ApiResult> {
        /**
         * Created with the task and returned from every branch of doInBackground, so listeners
         * always get a result object, even after an exception.
         */
        private final ApiResult result = new ApiResult();
        private final int apiId;
        private final String method;
        private final HashMap<String, Object> body;
        private final Reader reader;
        private final boolean redirect;
        /**
         * Non-null only for tasks made by call; it is set after construction and read on the
         * worker thread.
         */
        private String path;

        RequestTask(int apiId, int requestCode, String method, String url, HashMap<String, Object> body, Reader reader,
                    boolean redirect) {
            this.apiId = apiId;
            this.method = method;
            this.body = body;
            this.reader = reader;
            this.redirect = redirect;
            // Keeping the task on the result lets a listener tell which running task answered.
            result.task = this;
            result.resultCode = requestCode;
            // The initial URL; account calls replace it after any sign-in, and all others keep it.
            result.requestUrl = url;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                if (redirect) {
                    connection = HttpHelper.openConnection3(result.requestUrl);
                    // With no connection, the result goes out without a code being set here, so
                    // listeners never see 200 for it.
                    if (connection == null) {
                        return result;
                    }
                    connection.setRequestMethod(method);
                    // Redirects are not followed, so the response read is the site's own redirect
                    // answer rather than the page it points to.
                    connection.setInstanceFollowRedirects(false);
                    result.data = HttpHelper.readResponse(connection);
                    result.message = (String) result.data;
                    // Any answer read without an exception counts as success, and the data read is
                    // also the message.
                    result.code = 200;
                    return result;
                }
                if (path != null) {
                    signInWithPassword();
                    // Built again so that a token obtained by signInWithPassword is in the URL
                    // actually requested.
                    result.requestUrl = withToken(path);
                }
                OpenApiUtils.exchange(result, method, body);
                if (result.code == 200) {
                    // The reader runs only for code 200. Other codes keep whatever data exchange
                    // stored, and a null reader passes the raw data on.
                    result.data = reader == null ? result.data : reader.read(result.data);
                    if (result.data instanceof String) {
                        // This is how URL-only results such as the playlist or snapshot URL become
                        // ApiResult.getMessage().
                        result.message = (String) result.data;
                    }
                }
            } catch (ConfigException e) {
                // the redirect calls read errors through HttpHelper: code 13 (user invalid) and
                // 133 (maintenance) of a 400 reply come back as 413 and 533
                result.code = 413;
            } catch (SessionException e) {
                result.code = 533;
            } catch (Exception e) {
                // Other failures keep the code that exchange or the constructor left, and put the
                // exception text in the message for listeners.
                Logger.error(logTag, "request " + apiId, String.valueOf(e));
                result.message = String.valueOf(e.getMessage());
            } finally {
                if (connection != null) {
                    // Only the redirect branch opens a connection of its own here, so only that
                    // one is closed in this block.
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            // Runs on the main thread once doInBackground returns, so listeners may update the UI
            // directly.
            eventManager.dispatch(apiId, apiResult);
        }
    }
}
