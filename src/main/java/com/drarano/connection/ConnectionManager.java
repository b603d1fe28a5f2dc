/*
 * Connects a viewer to one camera and hands back its live video and audio as input streams.
 * connect() checks the network, picks the camera's direct or tunnelled host and ports, and starts
 * a ConnectThread that builds the video URL (probing the camera's stream profiles and picking one
 * by resolution rules) and opens it with up to three attempts. A separate thread then probes for
 * audio and opens the audio stream by vendor. Results reach the caller as MessageType events
 * through ConnectionListener, and getVideoStream or getAudioStream read whatever the current
 * thread has opened. State shared across these steps lives in the ViewState device (profiles,
 * resolution, size, stream type, audio flags) and in the fields streamurl and streamProtocol.
 */
package com.drarano.connection;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.SharedPreferences;

import com.drarano.view.ResolutionPrefs;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.HttpCommandClient;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.ProfileInfo;
import com.drarano.framework.nusp.model.CameraModels.DeviceKind;
import com.drarano.framework.nusp.model.CameraModels.ModelType;
import com.drarano.framework.nusp.model.CameraModels.Resolution;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.errors.DeviceException;
import com.drarano.mydlink.errors.LoginException;
import com.drarano.mydlink.errors.ResponseException;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.model.ViewState;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inherited request helpers (setConfig, setPort, fetchLines, parseKeyValues, fetchData,
 * setForcedContentType) hold shared client state, so a content type forced by one call applies to
 * later calls until it is set back to an empty string.
 */
public class ConnectionManager extends HttpCommandClient {
    private static String TAG = "ConnectionManager";

    /**
     * Receives every connection event. connect() does nothing at all while this is null.
     */
    private ConnectionListener listener;
    /**
     * The thread from the most recent connect(); replaced on each connect and set to null by
     * disconnect(), after which both stream getters return null.
     */
    private ConnectThread connectThread;

    /**
     * Source of tunnel data for remote cameras; may be null, in which case deviceInfo stays null
     * and a remote connect() will fail inside its try block.
     */
    private CameraSettings deviceManager;
    private Context context;

    /**
     * Camera being connected; the ConnectThread keeps its own reference taken when it starts, so
     * setDevice affects only later connects.
     */
    private ViewState device;
    private boolean isHttps = false;

    /**
     * URL of the current video stream, reset to null at the start of every connectVideo() attempt;
     * tryConnectVideo treats null or empty as failure.
     */
    private String streamurl;

    /**
     * Protocol chosen by the last fetchVideoProfiles() run, null until one has run;
     * getAudioInputStream restores the camera controller's auth type to this value after probing
     * audio over plain HTTP.
     */
    private ConnectionConfig.Protocol streamProtocol;

    /**
     * Tunnel worker for this camera's number, looked up once in the constructor and consulted by
     * getAudioUrl().
     */
    private TunnelWorker deviceInfo = null;

    /**
     * Used only to stamp the profile-fetch log line with the current time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());

    /**
     * The https flag picks the scheme for the stream-info probe and the protocol for profile
     * fetching; it can be changed later with setHttps before the next connect.
     */
    public ConnectionManager(Context ctx, ViewState device, boolean https, CameraSettings mgr) {
        context = ctx;
        this.device = device;
        isHttps = https;
        deviceManager = mgr;

        if (deviceManager != null) {
            // The device number is boxed to an Integer for the lookup; this runs only when a
            // settings manager is supplied.
            deviceInfo = deviceManager.getTunnelWorker(Integer.valueOf(this.device.getMydlinkNo()));
        }
    }

    public void setHttps(boolean https) {
        isHttps = https;
    }

    public void setConnectionListener(ConnectionListener l) {
        listener = l;
    }

    /**
     * Returns null before any connect, after disconnect, or while the current thread has not yet
     * opened video.
     */
    public InputStream getVideoStream() {
        return connectThread == null ? null : connectThread.getVideoInputStream();
    }

    public InputStream getAudioStream() {
        return connectThread == null ? null : connectThread.getAudioInputStreamValue();
    }

    /**
     * Called from background threads (the connect thread and the audio thread), not from the
     * thread that called connect().
     */
    public interface ConnectionListener {
        void onConnectionState(MessageType state, ViewState device);
    }

    /**
     * One connection attempt to one camera address. Video is opened synchronously in run(); audio
     * is opened on a further thread started per attempt, and each result is reported through
     * notifyState or onAudioConnected.
     */
    private class ConnectThread extends Thread {
        private String ip;
        private int httpPort = 0;
        private int httpsPort = 0;
        private ViewState device;
        private int port = 0;
        private InputStream videoStream;
        private InputStream audioStream;

        /**
         * Zero-length array used only as a monitor; wakeUp() notifies on it when a connect
         * succeeds.
         */
        protected byte[] lock = new byte[0];

        /**
         * port is the stream port used in most URLs; httpPort and httpsPort are the device's web
         * ports, used for profile fetching, the HTTPS stream-info probe and as the fallback audio
         * port when port is 0.
         */
        public ConnectThread(ViewState device, String ip, int httpPort, int httpsPort, int port) {
            this.device = device;
            this.ip = ip;
            this.httpPort = httpPort;
            this.httpsPort = httpsPort;
            this.port = port;
        }

        /**
         * Only camera devices are connected; any other device kind returns at once with no event.
         * Each attempt that returns false or throws counts toward the three tries, so a camera
         * that never yields a stream gets exactly one CONNECT_FAIL after the third attempt.
         */
        @Override
        public void run() {
            Logger.debug(TAG, "ConnectThread", "start");
            boolean rs = false;
            if (DeviceKind.CAMERA_DEVICE == device.getDeviceKind()) {
                for (int i = 0; i < 3; i++) {
                    try {
                        rs = tryConnectVideo();
                        if (rs) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(TAG, "ConnectThread", "Exception: " + e.getMessage());
                    }
                }
                // CONNECT_SUCCESS was already sent from inside tryConnectVideo, so only failure is
                // reported here.
                if (!rs) {
                    notifyState(MessageType.CONNECT_FAIL);
                }
            } else {
                return;
            }

        } /* end run() */

        /**
         * Opens video, then starts the audio thread unless the model name matches the one excluded
         * here. The audio thread starts even when video failed, so three failed attempts can leave
         * three audio threads running. Success needs both a non-empty URL and an open video
         * stream.
         */
        private boolean tryConnectVideo() throws ResponseException, LoginException,
                DeviceException {
            String modelName = device.getModelName();
            connectVideo();
            if (!"DCS-940L".equals(modelName)) {
                connectAudioAsync();
            }
            boolean rs = false;
            // Example: a profile URL was built but openStream threw, leaving videoStream null, so
            // the attempt is reported as failed and retried.
            if (streamurl != null && !streamurl.equals("") && videoStream != null) {
                Logger.info(TAG, "cameraConnect", "mStreamUrl " + maskPassword(streamurl));
                notifyState(MessageType.CONNECT_SUCCESS);
                rs = true;
            }
            return rs;
        }

        private String maskPassword(String url) {
            int i = url.indexOf("&password=");
            return i < 0 ? url : url.substring(0, i + "&password=".length()) + "***";
        }

        /**
         * Builds the video URL for cameras where device.is940L() is true. Channel 0 is used if it
         * reports h264 at 320x240, otherwise channel 1 is queried; if neither matches, an MJPEG
         * stream on Video=1 is used with no resolution recorded. The chosen profile is stored on
         * the device as a side effect.
         */
        private String setupVideoUrl() {

            // getStreamParams returns {channel, mode, audio, size}, so params[1] is the codec mode
            // and params[3] the video size.
            String[] params = getStreamParams(ip + ":" + port, "0");
            if (params == null || !params[1].equals("h264") || !params[3].equals("320x240")) {

                params = getStreamParams(ip + ":" + port, "1");
            }
            ProfileInfo profileInfo = new ProfileInfo();
            String url;
            // Repeats the test because the channel-1 result may also fail it, and then the MJPEG
            // fallback applies.
            if (params != null && params[1].equals("h264") && params[3].equals("320x240")) {
                device.setWidth(320);
                device.setHeight(240);
                device.setStreamType(3);
                url = "http://" + ip + ":" + port + "/GetStream.cgi?Video=" + params[0]
                        + "&password=" + device.getPassword();
                profileInfo.setProfileType("H264");
                profileInfo.setProfileRes("320x240");

            } else {

                // No width or height is set in this branch, so the device keeps whatever size it
                // had before.
                device.setStreamType(4);
                url = "http://" + ip + ":" + port + "/GetStream.cgi?Video=1" + "&password="
                        + device.getPassword();
                profileInfo.setProfileType("MJPEG");
            }
            device.setProfileInfo(profileInfo);
            profileInfo.setProfileUrl(url);

            return url;
        }

        /**
         * Wakes at most one thread waiting on lock; nothing happens if no thread is waiting.
         */
        protected void wakeUp() {
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Chooses how the URL is derived: the fixed channel probe for is940L() devices, otherwise
         * the profile-based selection in getStreamUrl. Any failure to open leaves videoStream null
         * rather than throwing, and the caller decides whether to retry.
         */
        protected void connectVideo() {
            String modelName = device.getModelName();

            // Clearing first means a failed attempt never leaves the previous attempt's URL in
            // place for tryConnectVideo to accept.
            streamurl = null;

            if (device.is940L()) {
                streamurl = setupVideoUrl();
            } else {

                streamurl = getStreamUrl(modelName);
            }
            if (streamurl != null && !streamurl.equals("")) {
                try {
                    videoStream = openStream(streamurl);
                } catch (Exception e) {
                    e.printStackTrace();
                    videoStream = null;
                    Logger.error(TAG, "connectVideo", "Exception: " + e.getMessage());
                }
            } else {
                videoStream = null;
            }
        } /* end connectVideo */

        /**
         * Runs on its own thread so video success is reported without waiting for audio. Up to
         * five tries are made 100 ms apart; the first non-null stream replaces any older audio
         * stream and fires AUDIO_CONNECTED.
         */
        protected void connectAudioAsync() {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Counts down from 5 so the logged "count = i - 1" shows how many retries
                        // remain (4, 3, 2, 1, 0).
                        for (int i = 5; i > 0; i--) {
                            InputStream stream = null;
                            stream = openAudioStream();
                            Logger.info(TAG, "connectAudio",
                                    "audioStream == null? " + (stream ==
                                            null));
                            if (stream != null) {
                                // Closes the stream from an earlier attempt on this thread before
                                // replacing it, so only one audio stream is kept open.
                                closeAudio();
                                audioStream = stream;
                                onAudioConnected();
                                return;
                            }
                            Logger.debug(TAG, "connectAudio", "Trace: retry audio stream, count = " + (i - 1));
                            sleep(100);
                        }
                        // Reached only after all five tries returned null; the result is only
                        // logged, but hasAudio also sets the device's connection state.
                        boolean hasAudio = hasAudio();
                        Logger.info(TAG, "connectAudio", "audioState = " + hasAudio);
                    } catch (DeviceException e) {
                        // A DeviceException from any try ends the loop at once and is reported as
                        // VERIFY_FAIL; other exceptions, including the ResponseException for a bad
                        // ip or port, end it silently.
                        notifyState(MessageType.VERIFY_FAIL);
                    } catch (Exception e) {
                        // other failures leave the audio stream unset
                    }

                }
            }.start();
        }

        /**
         * Returns null, with no exception, when the camera is judged to have no supported audio;
         * otherwise it dispatches to the stream opener for the model or vendor.
         */
        private InputStream openAudioStream()
                throws ResponseException, LoginException, DeviceException {
            // Only a negative port is rejected here; port 0 passes and is replaced by httpPort in
            // openM940AudioStream.
            if (port < 0) {
                throw new ResponseException("port is null");
            }

            if ("".equals(ip)) {
                throw new ResponseException("ip is null");
            }
            final boolean cmChk = device.isCmChecked();
            // When the device's cm flag is set the G.711 probe is skipped and audio is assumed
            // present; otherwise the stream_info probe decides.
            boolean hasAudio = cmChk ? cmChk : checkG711Audio();
            if (!hasAudio) {
                return null;
            }

            // The model check comes before the vendor check, so an is940L() device never reaches
            // the vendor openers.
            if (device.is940L()) {
                return openM940AudioStream();
            }

            // All three vendor branches currently call the same getAudioInputStream().
            CameraVendor mdType = device.getVendor();
            if (mdType == CameraVendor.ALPHA) {
                return openAlphaAudio();
            } else if (mdType == CameraVendor.APPRO) {
                return openApproAudio();
            } else {
                return openDefaultAudio();
            }
        }

        /**
         * Opens audio channel 0 with the password as a query parameter; any failure returns null,
         * which the caller treats as one failed try.
         */
        private InputStream openM940AudioStream() {
            InputStream aStream = null;
            // A port of 0 means no stream port was given, so the camera's HTTP port is used
            // instead.
            int p = port == 0 ? httpPort : port;

            try {
                String url = "http://" + ip + ":" + p + "/GetStream.cgi?Audio=0&password="
                        + device.getPassword();
                aStream = openStream(url);
            } catch (Exception e) {
                e.printStackTrace();
                aStream = null;
                Logger.error(TAG, "m940AudioConnect", "Exception: " + e.getMessage());
            }
            return aStream;
        }

        /**
         * Kept separate per vendor so one vendor's audio path can change without touching the
         * others.
         */
        private InputStream openAlphaAudio()
                throws ResponseException, LoginException, DeviceException {
            return getAudioInputStream();
        }

        private InputStream openApproAudio()
                throws ResponseException, LoginException, DeviceException {
            return getAudioInputStream();
        }

        private InputStream openDefaultAudio()
                throws ResponseException, LoginException, DeviceException {
            return getAudioInputStream();
        }

        /**
         * Reads /config/stream_info.cgi line by line and rejects audio only when a line containing
         * "aprofile11" has the value "G.726" after its first '='; any other content, including no
         * aprofile11 line, counts as G.711 support. Example: "aprofile11=G.726" returns false,
         * "aprofile11=G.711" returns true. The result is also stored on the device.
         */
        protected boolean checkG711Audio() {
            String url;
            // The HTTPS probe goes to httpsPort while the HTTP probe goes to the stream port, not
            // to httpPort.
            if (isHttps) {
                url = "https://" + ip + ":" + httpsPort + "/config/stream_info.cgi";
            } else {
                url = "http://" + ip + ":" + port + "/config/stream_info.cgi";
            }
            Logger.info(TAG, "getAudioTypeG711StreamInfo", "Url = " + url);
            InputStream streamInfoStream = null;
            BufferedReader reader = null;
            try {
                streamInfoStream = openStream(url);
                if (streamInfoStream != null) {
                    reader = new BufferedReader(new InputStreamReader(streamInfoStream));
                    String s;
                    while ((s = reader.readLine()) != null) {
                        if (s.contains("aprofile11")) {
                            String value = s.substring(s.indexOf("=") + 1);
                            if (value.equals("G.726")) {
                                device.setG711Audio(false);
                                return false;
                            }
                        }
                    }
                } else {
                    // A null stream is treated like a failed request: no audio.
                    device.setG711Audio(false);
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                device.setG711Audio(false);
                return false;
            } finally {
                // Runs on every path, including the early returns from inside the loop.
                if (streamInfoStream != null) {
                    try {
                        streamInfoStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when the whole response was read without finding G.726.
            device.setG711Audio(true);
            return true;
        }

        /**
         * Fetches stream_info.cgi as key/value pairs and turns keys vprofilenum, vprofileN,
         * vDprofileurlN or vprofileurlN, and vprofileresN into ProfileInfo entries, dropping MPEG4
         * ones. Returns null on any exception or when no map is parsed, and an empty list when
         * vprofilenum is missing.
         */
        protected List<ProfileInfo> fetchVideoProfiles() {
            Logger.debug(TAG, "getVideoStreamInfo", " GetLiveViewLog => getVideoStreamInfo "
                    + dateFormat.format(System.currentTimeMillis()));
            List<ProfileInfo> profileInfoList = null;

            // Configures the shared client for this camera before fetching; the device number is
            // sent as the query value and the protocol is locked to HTTPS or HTTP according to
            // isHttps.
            ConnectionConfig config = new ConnectionConfig();
            config.host = ip;
            config.httpPort = httpPort;
            config.httpsPort = httpsPort;
            config.username = "admin";
            config.password = ConnectionManager.this.device.getPassword();
            config.context = context;
            config.query = String.valueOf(ConnectionManager.this.device.getMydlinkNo());
            if (isHttps) {
                config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS;
            } else {
                config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
            }

            Logger.info(TAG, "getVideoStreamInfo",
                    "===== " + (isHttps ? "ONLY_HTTPS" : "ONLY_HTTP"));
            // Saved so getAudioInputStream can restore this protocol after its plain-HTTP audio
            // probe.
            streamProtocol = config.protocol;
            setConfig(config);
            setPort(port);
            ConnectionManager.this.setDeviceModel(ConnectionManager.this.deviceModel);
            try {
                Map hashMap = parseKeyValues(fetchLines(
                        "/config/stream_info.cgi"));
                if (hashMap != null) {
                    profileInfoList = new ArrayList<>();
                    String vprofileNum = (String) hashMap.get("vprofilenum");
                    if (vprofileNum != null) {
                        int profileNum = Integer.valueOf(vprofileNum);
                        // Profiles are numbered from 1. Example: vprofilenum=3 reads
                        // vprofile1..vprofile3; a missing vprofileN value throws and makes the
                        // whole result null.
                        for (int i = 1; i < profileNum + 1; i++) {
                            ProfileInfo profileInfo = new ProfileInfo();
                            String vprofileType = (String) hashMap.get("vprofile" + i);
                            // The checks run in order, so a type string containing both "264" and
                            // "MJPEG" is recorded as H264.
                            if (vprofileType.contains("264")) {
                                profileInfo.setProfileType("H264");
                            } else if (vprofileType.contains("MJPEG")) {
                                profileInfo.setProfileType("MJPEG");
                            } else if (vprofileType.contains("MPEG4")) {
                                profileInfo.setProfileType("MPEG4");
                            }
                            // The vDprofileurlN key is preferred; vprofileurlN is the fallback
                            // when it is absent.
                            String vprofileUrl = (String) hashMap.get("vDprofileurl" + i);

                            if (vprofileUrl == null) {
                                vprofileUrl = (String) hashMap.get("vprofileurl" + i);
                                Logger.info("tagsecurity", "", "vDprofileurl=null");
                                Logger.info("tagsecurity", "", " vprofileurl=" + vprofileUrl);
                            }
                            profileInfo.setProfileUrl(vprofileUrl);
                            String vprofileRes = (String) hashMap.get("vprofileres" + i);
                            profileInfo.setProfileRes(vprofileRes);
                            // filtration Mpeg4 stream
                            if (!"MPEG4".equals(profileInfo.getProfileType())) {
                                profileInfoList.add(profileInfo);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "getVideoStreamInfo", "Exception: " + e.getMessage());
                // One bad entry discards every profile, not just that entry.
                return null;
            }

            Logger.info(TAG, "getVideoStreamInfo", "The profileInfoList is " + profileInfoList);
            return profileInfoList;
        }

        /**
         * Selection used when the resolution_rule resource is not 1. Only profiles of height 480
         * or less are considered: MJPEG ones compete for the P240 slot and H264 ones for the P480
         * slot, with the winner in each slot decided by ProfileInfo.compare. Multi-profile is
         * cleared for zero or one profile, and null is returned for an empty or null list.
         */
        protected ProfileInfo chooseCmProfile(ViewState device,
                List<ProfileInfo> profileInfoList) {
            device.setMultiProfile(true);
            ProfileInfo profileInfo = null;
            if (profileInfoList == null || profileInfoList.size() == 0) {
                device.setMultiProfile(false);
            } else {
                if (profileInfoList.size() == 1) {
                    device.setMultiProfile(false);
                }
                ProfileInfo cmused240Profile = null;
                ProfileInfo cmused480Profile = null;
                ArrayList<Resolution> supportresolutionlist = new ArrayList<Resolution>();
                // Each resolution string must be "WIDTHxHEIGHT"; a profile with no 'x' or a
                // non-numeric height throws out of this method.
                for (ProfileInfo info : profileInfoList) {
                    String[] profileRes = info.getProfileRes().split("x");
                    int pHeight = Integer.parseInt(profileRes[1]);
                    if (info.getProfileType().equals("MJPEG") && pHeight <= 480) {

                        // A profile replaces the current slot holder when the holder's
                        // compare(info) is negative, and P240 is appended on every replacement, so
                        // duplicates are expected and removed below.
                        if (cmused240Profile == null || cmused240Profile.compare(info) < 0) {
                            supportresolutionlist.add(Resolution.P240);
                            cmused240Profile = info;
                        }
                    } else if (info.getProfileType().equals("H264") && pHeight <= 480) {
                        if (cmused480Profile == null || cmused480Profile.compare(info) < 0) {
                            supportresolutionlist.add(Resolution.P480);
                            cmused480Profile = info;
                        }
                    }
                }
                device.setSupportProfileList(supportresolutionlist);
                // Removes duplicates from the same list just handed to the device; the order
                // afterwards follows HashSet iteration, not discovery order.
                removeDuplicateProfiles(
                        supportresolutionlist);
                if (this.device.getSupportProfileList() != null) {
                    if (this.device.getSupportProfileList().size() >= 1) {
                        this.device.setHasSupportProfiles(true);
                    } else {
                        this.device.setHasSupportProfiles(false);
                    }
                }
                // With no resolution chosen yet the MJPEG slot is preferred. Example: a 640x480
                // MJPEG and a 640x480 H264 profile with no resolution set gives the MJPEG one;
                // with P720 set it gives the H264 one.
                Resolution tempRes = this.device.getResolution();
                if (tempRes == null) {
                    if (cmused240Profile != null) {
                        profileInfo = cmused240Profile;
                    } else {
                        profileInfo = cmused480Profile;
                    }
                } else {
                    // P480, P720 and P1080 all map to the H264 slot; any other value maps to the
                    // MJPEG slot. The result can be null if that slot is empty.
                    switch (tempRes) {
                        case P480:
                            profileInfo = cmused480Profile;
                            break;
                        case P720:
                            profileInfo = cmused480Profile;
                            break;
                        case P1080:
                            profileInfo = cmused480Profile;
                            break;
                        default:
                            profileInfo = cmused240Profile;
                            break;
                    }
                }
                Logger.info(TAG, "chooseUsedProfileforCM",
                        "ProfileInfo = " + profileInfo);

            }
            return profileInfo;
        }

        /**
         * Selection used when resolution_rule is 1. Profiles fall into four height buckets: up to
         * 300 is P240, 301 to 719 is P480, 720 to 1079 is P720, 1080 and up is P1080. Within a
         * bucket MJPEG is ignored whenever an H264 profile exists there. The bucket is then chosen
         * from the view mode, the device's current resolution or the saved preference, and the
         * chosen resolution is written back to the device.
         */
        protected ProfileInfo chooseProfileByResolution(ViewState device,
                List<ProfileInfo> profileInfoList) {
            boolean has720pH264 = false;
            boolean has1080pH264 = false;
            boolean has240pH264 = false;
            boolean has480pH264 = false;
            device.setMultiProfile(true);
            ProfileInfo profileInfo = null;
            if (profileInfoList == null || profileInfoList.size() == 0) {
                device.setMultiProfile(false);
            } else {
                if (profileInfoList.size() == 1) {
                    device.setMultiProfile(false);
                }
                ProfileInfo used240Profile = null;
                ProfileInfo used480Profile = null;
                ProfileInfo used720Profile = null;
                ProfileInfo used1080Profile = null;
                ArrayList<Resolution> supportresolutionlist = new ArrayList<Resolution>();
                // First pass only records which buckets hold an H264 profile, so the second pass
                // can skip MJPEG regardless of list order.
                for (ProfileInfo test : profileInfoList) {
                    String[] profileRes = test.getProfileRes().split("x");
                    int pHeight = Integer.parseInt(profileRes[1]);
                    if (pHeight <= 300) {
                        if (test.getProfileType().equals("H264")) {
                            has240pH264 = true;
                        }
                    } else if (pHeight > 300 && pHeight < 720) {
                        if (test.getProfileType().equals("H264")) {
                            has480pH264 = true;
                        }
                    } else if (pHeight >= 720 && pHeight < 1080) {
                        if (test.getProfileType().equals("H264")) {
                            has720pH264 = true;
                        }
                    } else if (pHeight >= 1080) {
                        if (test.getProfileType().equals("H264")) {
                            has1080pH264 = true;
                        }
                    }
                }

                // Example: 320x240 H264, 640x360 MJPEG and 1280x720 H264 give P240 = the 320x240
                // profile, P480 = the 640x360 one (no H264 in that bucket) and P720 = the 1280x720
                // one, with support list {P240, P480, P720}.
                for (ProfileInfo info : profileInfoList) {
                    String[] profileRes = info.getProfileRes().split("x");
                    int pHeight = Integer.parseInt(profileRes[1]);
                    if (pHeight <= 300) {
                        // A bucket's holder is replaced when its compare(info) is negative and
                        // info is not an MJPEG profile in a bucket that has H264.
                        if ((used240Profile == null || used240Profile.compare(info) < 0)
                                && !(info.getProfileType().equals("MJPEG") && has240pH264)) {
                            supportresolutionlist.add(Resolution.P240);
                            used240Profile = info;
                        }
                    } else if (pHeight > 300 && pHeight < 720) {
                        if ((used480Profile == null || used480Profile.compare(info) < 0)
                                && !(info.getProfileType().equals("MJPEG") && has480pH264)) {
                            supportresolutionlist.add(Resolution.P480);
                            used480Profile = info;
                        }
                    } else if (pHeight >= 720 && pHeight < 1080) {
                        if ((used720Profile == null || used720Profile.compare(info) < 0)
                                && !(info.getProfileType().equals("MJPEG") && has720pH264)) {
                            supportresolutionlist.add(Resolution.P720);
                            used720Profile = info;
                        }
                    } else if (pHeight >= 1080) {
                        if ((used1080Profile == null || used1080Profile.compare(info) < 0)
                                && !(info.getProfileType().equals("MJPEG") && has1080pH264)) {
                            supportresolutionlist.add(Resolution.P1080);
                            used1080Profile = info;
                        }
                    }
                }
                device.setSupportProfileList(supportresolutionlist);
                removeDuplicateProfiles(
                        supportresolutionlist);

                if (this.device.getSupportProfileList() != null) {
                    if (this.device.getSupportProfileList().size() >= 1) {
                        this.device.setHasSupportProfiles(true);
                    } else {
                        this.device.setHasSupportProfiles(false);
                    }
                }

                // Quad view always takes the smallest bucket with an H264 profile, then the
                // smallest bucket with any profile, and does not save the choice to preferences.
                if (ViewManager.getInstance(context).getViewMode() == ViewManager.ViewMode.Quad) {
                    if (used240Profile != null && used240Profile.getProfileType().equals("H264")) {
                        profileInfo = used240Profile;
                        this.device.setResolution(Resolution.P240);
                    } else if (used480Profile != null
                            && used480Profile.getProfileType().equals("H264")) {
                        profileInfo = used480Profile;
                        this.device.setResolution(Resolution.P480);
                    } else if (used720Profile != null
                            && used720Profile.getProfileType().equals("H264")) {
                        profileInfo = used720Profile;
                        this.device.setResolution(Resolution.P720);
                    } else if (used1080Profile != null
                            && used1080Profile.getProfileType().equals("H264")) {
                        profileInfo = used1080Profile;
                        this.device.setResolution(Resolution.P1080);
                    } else if (used240Profile != null) {
                        profileInfo = used240Profile;
                        this.device.setResolution(Resolution.P240);
                    } else if (used480Profile != null) {
                        profileInfo = used480Profile;
                        this.device.setResolution(Resolution.P480);
                    } else if (used720Profile != null) {
                        profileInfo = used720Profile;
                        this.device.setResolution(Resolution.P720);
                    } else if (used1080Profile != null) {
                        profileInfo = used1080Profile;
                        this.device.setResolution(Resolution.P1080);
                    }

                } else {
                    // An explicit resolution on the device wins and is saved. If its bucket is
                    // empty the result is null while the resolution stays set.
                    Resolution tempRes = this.device.getResolution();
                    if (tempRes != null) {
                        switch (tempRes) {
                            case P240:
                                profileInfo = used240Profile;
                                this.device.setResolution(Resolution.P240);
                                break;
                            case P480:
                                profileInfo = used480Profile;
                                this.device.setResolution(Resolution.P480);
                                break;
                            case P720:
                                profileInfo = used720Profile;
                                this.device.setResolution(Resolution.P720);
                                break;
                            case P1080:
                                profileInfo = used1080Profile;
                                this.device.setResolution(Resolution.P1080);
                                break;
                            default:
                                break;
                        }
                        // Persists the device's resolution as the preference for later connects.
                        ResolutionPrefs.saveResolution(context, this.device);
                    } else {
                        // With no resolution on the device, the saved index is used when the
                        // camera still supports it; otherwise the same H264-first, smallest-first
                        // fallback as quad view is used and saved.
                        int index = ResolutionPrefs.getResolution(context, this.device);
                        // Checked against the de-duplicated support list, so a saved resolution
                        // whose bucket was emptied by the MJPEG rule counts as unsupported.
                        if (!ResolutionPrefs.containsResolution(
                                index, supportresolutionlist)) {
                            if (used240Profile != null
                                    && used240Profile.getProfileType().equals("H264")) {
                                profileInfo = used240Profile;
                                this.device.setResolution(Resolution.P240);
                            } else if (used480Profile != null
                                    && used480Profile.getProfileType().equals("H264")) {
                                profileInfo = used480Profile;
                                this.device.setResolution(Resolution.P480);
                            } else if (used720Profile != null
                                    && used720Profile.getProfileType().equals("H264")) {
                                profileInfo = used720Profile;
                                this.device.setResolution(Resolution.P720);
                            } else if (used1080Profile != null
                                    && used1080Profile.getProfileType().equals("H264")) {
                                profileInfo = used1080Profile;
                                this.device.setResolution(Resolution.P1080);
                            } else if (used240Profile != null) {
                                profileInfo = used240Profile;
                                this.device.setResolution(Resolution.P240);
                            } else if (used480Profile != null) {
                                profileInfo = used480Profile;
                                this.device.setResolution(Resolution.P480);
                            } else if (used720Profile != null) {
                                profileInfo = used720Profile;
                                this.device.setResolution(Resolution.P720);
                            } else if (used1080Profile != null) {
                                profileInfo = used1080Profile;
                                this.device.setResolution(Resolution.P1080);
                            }
                            ResolutionPrefs.saveResolution(context, this.device);
                        } else {
                            // A saved index that maps to none of the four values leaves
                            // profileInfo null.
                            Resolution savedRs = ResolutionPrefs.toResolutionEnum(index);
                            if (savedRs == Resolution.P240) {
                                profileInfo = used240Profile;
                                this.device.setResolution(Resolution.P240);
                            } else if (savedRs == Resolution.P480) {
                                profileInfo = used480Profile;
                                this.device.setResolution(Resolution.P480);
                            } else if (savedRs == Resolution.P720) {
                                profileInfo = used720Profile;
                                this.device.setResolution(Resolution.P720);
                            } else if (savedRs == Resolution.P1080) {
                                profileInfo = used1080Profile;
                                this.device.setResolution(Resolution.P1080);
                            }
                        }
                    }

                }

                Logger.info(TAG, "chooseUsedProfile", "ProfileInfo = " + profileInfo);

            }

            return profileInfo;
        }

        /**
         * Keeps one entry per resolution by passing the list through a HashSet, in place;
         * insertion order is not kept.
         */
        public void removeDuplicateProfiles(ArrayList<Resolution> profiles) {
            HashSet<Resolution> temps = new HashSet<Resolution>(profiles);
            profiles.clear();
            profiles.addAll(temps);
        }

        /**
         * Fetches profiles once per device (only while the stored list is null), picks one with
         * the rule chosen by the resolution_rule resource, records size and stream type on the
         * device, and returns the stream URL on the stream port. Returns null, which fails the
         * video attempt, when no profile is chosen.
         */
        public String getStreamUrl(String modelName) {
            String videoUrl = null;
            ProfileInfo profileInfo = null;

            // disconnect(true) clears this list, which is what makes the next connect refetch the
            // camera's profiles.
            if (device.getProfileInfoList() == null) {
                device.setProfileInfoList(fetchVideoProfiles());
            }
            if (context.getResources()
                    .getInteger(R.integer.resolution_rule) == 1) {
                profileInfo = chooseProfileByResolution(device, device.getProfileInfoList());
            } else {
                profileInfo = chooseCmProfile(device, device.getProfileInfoList());
            }
            device.setProfileInfo(profileInfo);
            if (profileInfo == null) {
                Logger.info(TAG, "getStreamURL", "profile is null, model name = " + device
                        .getModelName());
                return null;
            }
            // Example: "1280x720" gives width 1280 and height 720; a value without 'x' throws out
            // of this method and up to run(), where it counts as a failed attempt.
            String[] profileRes = profileInfo.getProfileRes().split("x");
            int pWidth = Integer.parseInt(profileRes[0]);
            int pHeight = Integer.parseInt(profileRes[1]);
            Logger.info(TAG, "getStreamURL",
                    "Width x Height = " + profileInfo.getProfileRes());
            // Under the other rule the resolution follows the codec only: MJPEG becomes P240 and
            // anything else P480.
            if (context.getResources().getInteger(
                    R.integer.resolution_rule) != 1) {
                if (profileInfo.getProfileType().equals("MJPEG")) {
                    device.setResolution(Resolution.P240);
                } else {
                    device.setResolution(Resolution.P480);
                }
            }

            device.setWidth(pWidth);
            device.setHeight(pHeight);

            // The stream type is chosen in this order: the device's alternate-type flag first,
            // then vendor, then the fixed-type flag; the codes themselves are only passed on to
            // the device.
            if (device.usesAltStreamTypes()) {
                if (profileInfo.getProfileType().equals("H264")) {
                    device.setStreamType(5);
                } else {
                    device.setStreamType(6);
                }
            } else if (device.getVendor() == CameraVendor.ALPHA) {
                if (profileInfo.getProfileType().equals("H264")) {
                    device.setStreamType(10);
                } else {
                    device.setStreamType(1);
                }
            } else if (device.getVendor() == CameraVendor.APPRO) {
                if (profileInfo.getProfileType().equals("H264")) {
                    device.setStreamType(160);
                } else {
                    device.setStreamType(161);
                }
            } else {
                if (device.usesFixedStreamType()) {
                    device.setStreamType(2);
                } else {
                    if (profileInfo.getProfileType().equals("H264")) {
                        device.setStreamType(10);
                    } else {
                        device.setStreamType(1);
                    }
                }
            }
            String profileUrl = profileInfo.getProfileUrl();

            // Every "mpt" in the path is replaced, not only an extension. Example: "/a.mpt"
            // becomes "/a.cgi".
            if (profileUrl.contains("mpt")) {
                profileUrl = profileUrl.replace("mpt", "cgi");
            }
            // Always plain HTTP on the stream port, even when isHttps is set.
            String videoStreamUrl = "http://" + ip + ":" + port + profileUrl;
            videoUrl = videoStreamUrl;
            Logger.debug(TAG, "getStreamURL", "uri = " + videoUrl);

            return videoUrl;
        }

        /**
         * Opens audio through the camera controller registered for this device's MAC address.
         * Stream A is tried first over plain HTTP; if its first bytes look like a not-found page,
         * or reading them fails, stream B is used and the digest flag is stored as false. Returns
         * null only when no controller is found.
         */
        protected InputStream getAudioInputStream()
                throws ResponseException, LoginException,
                DeviceException {
            InputStream audioInputStream = null;

            final SharedPreferences spfs = context.getSharedPreferences("dlink", 0);
            final int cameraId = device.getMydlinkNo();
            spfs.getBoolean(cameraId + "_supportDigest", true);

            // A missing controller returns null, which the audio thread treats as one failed try.
            CommandFacade camCtrl = ApiFactory.getInstance().getCameraControl(ConnectionManager
                    .this.device.getMacAddress());

            if (camCtrl == null) {
                Logger.info(TAG, "getAudioInputStream", "camCtrl not found, mac = " +
                        ConnectionManager.this.device.getMacAddress());
                return audioInputStream;
            }

            // Forces plain HTTP for the probe; every path that reaches a controller call sets the
            // auth type back to streamProtocol before returning.
            camCtrl.setAuthType(ConnectionConfig.Protocol.ONLY_HTTP);
            Logger.info(TAG, "getAudioInputStream", "Url = " + camCtrl.fetchStatus());

            audioInputStream = new BufferedInputStream(camCtrl.fetchStreamA());
            if (audioInputStream != null) {
                try {
                    boolean audioSupport = true;
                    // peek at the first bytes to detect an error page instead of audio
                    byte[] header = new byte[128];
                    String responseHeader;
                    // Marking before the read lets reset() rewind so the consumer still receives
                    // those first bytes of audio.
                    audioInputStream.mark(header.length);
                    // Reads up to 128 bytes; the check runs on the whole buffer, so any unread
                    // tail is still zero bytes.
                    int rs = audioInputStream.read(header, 0, header.length);
                    if (rs > 0) {
                        responseHeader = new String(header, "UTF-8");
                        responseHeader = responseHeader.toLowerCase();

                        // Case-insensitive after lowercasing. Example: a body starting
                        // "<html>...404 Not Found" fails both tests and closes the stream.
                        if (responseHeader.contains("not found")
                                || (responseHeader.contains("html") && responseHeader.contains("404"))) {
                            audioSupport = false;
                        }

                    }

                    if (!audioSupport) {
                        audioInputStream.close();
                    } else {
                        // Rewinds to the mark so no audio data is lost to the probe.
                        audioInputStream.reset();
                        camCtrl.setAuthType(streamProtocol);
                        return audioInputStream;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "getAudioInputStream", "Exception: " + e.getMessage());
                    try {
                        audioInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Records on the device's preference key that the first stream was not usable;
            // commit() writes it synchronously.
            context.getSharedPreferences("dlink", 0)
                    .edit().putBoolean(cameraId + "_supportDigest", false)
                    .commit();

            // Stream B is returned unchecked and may be null.
            audioInputStream = camCtrl.fetchStreamB();

            camCtrl.setAuthType(streamProtocol);
            return audioInputStream;
        }

        /**
         * Close failures are printed and ignored; the field still references the closed stream
         * afterwards.
         */
        protected void closeAudio() {
            try {
                if (audioStream != null) {
                    audioStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Read by ConnectionManager.getVideoStream from the caller's thread while this thread may
         * still be assigning it.
         */
        protected InputStream getVideoInputStream() {
            return videoStream;
        }

        protected InputStream getAudioInputStreamValue() {
            return audioStream;
        }

        /**
         * Marks the device state normal before the listener hears AUDIO_CONNECTED.
         */
        protected void onAudioConnected() {
            device.setConnectionState(ModelType.STATE_NORMAL);
            if (listener != null) {
                listener.onConnectionState(MessageType.AUDIO_CONNECTED, device);
            }
        }

        /**
         * Forwards the event to the listener if one is set; CONNECT_SUCCESS also wakes any thread
         * waiting on lock.
         */
        protected void notifyState(MessageType msg) {
            if (listener != null) {
                listener.onConnectionState(msg, device);
            }
            if (msg == MessageType.CONNECT_SUCCESS) {
                wakeUp();
            }
        }

        /**
         * Asks the camera's audio settings page whether audio is enabled and sets the device
         * state: normal for enabled, shutdown for disabled or a set cm flag, timeout when the
         * request throws. Enabled means the response contains "yes", "AudioEnable=1" or "Audio=1".
         */
        protected boolean hasAudio() {
            Logger.debug(TAG, "hasAudio", "start");
            String audioUrl = getAudioUrl();

            Logger.info(TAG, "hasAudio", "IP =  " + audioUrl);
            String ret = "";
            boolean audioState = false;
            try {
                // Forces a String response so the result can be scanned as text; the setting is
                // cleared right after the fetch.
                setForcedContentType("String");
                Object value = fetchData(audioUrl, null, null, BaseHttpConnection.GET_METHOD);
                if (value != null && String.class.isInstance(value)) {
                    ret = (String) value;
                } else {
                    ret = "";
                }
                setForcedContentType("");
                Logger.info(TAG, "hasAudio", "ret = " + ret);

                // When the cm flag is set audio is reported as off whatever the response says.
                if (device.isCmChecked()) {
                    device.setConnectionState(ModelType.STATE_SHUTDOWN);
                    audioState = false;
                } else {
                    if (ret.contains("yes")) {
                        device.setConnectionState(ModelType.STATE_NORMAL);
                        audioState = true;
                    } else if (ret.contains("AudioEnable=1")) {
                        device.setConnectionState(ModelType.STATE_NORMAL);
                        audioState = true;
                    } else if (ret.contains("Audio=1")) {
                        device.setConnectionState(ModelType.STATE_NORMAL);
                        audioState = true;
                    } else {
                        device.setConnectionState(ModelType.STATE_SHUTDOWN);
                        audioState = false;
                    }
                }
            } catch (Exception t) {
                // Any failure, including a thrown fetch, is treated as a timeout.
                device.setConnectionState(ModelType.STATE_TIMEOUT);
                audioState = false;
            }

            return audioState;
        }

        /**
         * Chooses the audio settings path by device kind: /GetMultimedia.cgi for is940L() devices,
         * /audiocfg.cgi for the ALPHA vendor, otherwise /config/mic.cgi, always over HTTP on the
         * stream port.
         */
        protected String getAudioUrl() {

            return deviceInfo != null && deviceInfo.isMultiTunnelActive() ? (device.is940L() ? ("http://" +
                            ip + ":" + port + "/GetMultimedia.cgi")
                    : ((device.getVendor() == CameraVendor.ALPHA) ? ("http://" +
                            ip + ":" + port + "/audiocfg.cgi") :
                            ("http://" + ip + ":" + port + "/config/mic.cgi")))
                    : ((device.is940L() ? ("http://" + ip + ":" + port  + "/GetMultimedia" + ".cgi")
                    : ((device.getVendor() == CameraVendor.ALPHA) ?
                            ("http://" + ip + ":" + port + "/audiocfg.cgi") :
                            ("http://" + ip + ":" + port + "/config/mic.cgi"))));
        }

        /**
         * Queries /GetMultimedia.cgi for channel ch on the given "host:port" and cuts out the text
         * after "Mode=", "Video_Size=" and "Audio=", each ending at the next "<br>". Returns {ch,
         * mode, audio, size}, or null on any failure.
         */
        protected String[] getStreamParams(String ip, String ch) {
            StringBuilder sb = new StringBuilder("http://");
            sb.append(ip).append("/GetMultimedia.cgi?CH=").append(ch);
            String getMultiMediaUrl = sb.toString();
            String ret;
            String[] paramArray = new String[4];

            try {
                setForcedContentType("String");
                Object value = fetchData(getMultiMediaUrl, null, null, BaseHttpConnection.GET_METHOD);
                if (value != null && String.class.isInstance(value)) {
                    ret = (String) value;
                } else {
                    ret = "";
                }
                setForcedContentType("");
                // Example: "Mode=h264<br>Video_Size=320x240<br>Audio=1<br>" gives start 5 and end
                // 9, so mode is "h264". If "Mode=" is absent, start becomes 4 and whatever follows
                // is read instead.
                int start = ret.indexOf("Mode=") + 5;
                int end = ret.indexOf("<br>", start);
                String mode = ret.substring(start, end);

                // Searches from the end of the mode value so Video_Size is taken after Mode, while
                // Audio below is searched from the start of the response.
                start = ret.indexOf("Video_Size=", end) + 11;
                end = ret.indexOf("<br>", start);
                String videosize = ret.substring(start, end);

                start = ret.indexOf("Audio=") + 6;
                end = ret.indexOf("<br>", start);
                String Audio = ret.substring(start, end);

                // Order matters to setupVideoUrl, which reads index 1 as the codec and index 3 as
                // the size.
                paramArray[0] = ch;
                paramArray[1] = mode;
                paramArray[2] = Audio;
                paramArray[3] = videosize;

            } catch (Exception t) {
                // A missing "<br>" makes end -1 and substring throws, so a malformed response ends
                // here as null; the forced content type is not cleared on this path.
                paramArray = null;
            }

            return paramArray;
        }

    }

    /**
     * Clearing the profile list forces getStreamUrl to fetch profiles again on the next connect.
     */
    private void clearStreamInfo() {
        device.setProfileInfoList((List<ProfileInfo>) null);
        device.setG711Audio(false);
    }

    /**
     * Closes only the audio stream and drops the thread reference; the video stream is not closed
     * here, and a thread still running keeps going and may still notify the listener. With
     * videoOnly the cached profiles and G.711 flag are cleared too.
     */
    public synchronized void disconnect(boolean videoOnly) {

        if (connectThread != null) {
            connectThread.closeAudio();
            connectThread = null;
        }

        if (videoOnly) {
            clearStreamInfo();
        }
    }

    public void setDevice(ViewState cam) {
        device = cam;
    }

    /**
     * Reports AIRPLANE_MODE or NO_INTERNET when the phone has no network. Otherwise it starts a
     * ConnectThread for a local camera's own host and ports, or for the tunnel endpoint of a
     * remote one; exceptions are only logged. Nothing is reported when no listener is set.
     */
    public synchronized void connect() {
        if (listener != null) {
            try {
                if (!WifiUtils.isNetworkConnected(context)) {
                    Logger.info(TAG, "connect", "NetInfo isWifiAvailable NO");
                    if (WifiUtils.isAirplaneModeOn(context)) {
                        Logger.info(TAG, "connect", "NetInfo isAirplaneModeOn YES");
                        listener.onConnectionState(MessageType.AIRPLANE_MODE, device);
                    } else {
                        Logger.info(TAG, "connect", "NetInfo isAirplaneModeOn NO");
                        listener.onConnectionState(MessageType.NO_INTERNET, device);
                    }
                    return;
                }
                if (device.isLocal()) {
                    // a local camera has no mapped ports: its streams answer on its http port
                    startConnectThread(device, device.getHost(), device.getHttpPort(),
                            device.getHttpsPort(), device.getHttpPort());
                } else {
                    // A remote camera needs a device number below 99999999 and a 12-character MAC
                    // address; otherwise Tunnel_Unexpected_Content is reported and no thread
                    // starts.
                    if (device.getMydlinkNo() < 99999999 && device.getMacAddress().length() == 12) {
                        CameraSettings.TunnelInfo conn = deviceManager.getTunnel(
                                Integer.valueOf(device.getMydlinkNo()));
                        if (conn != null) {
                            // Port 1 and port 2 of the tunnel become the HTTP and HTTPS ports, and
                            // stream port 1 becomes the port used for the streams.
                            startConnectThread(device, conn.getHost(), conn.getPort(1),
                                    conn.getPort(2), conn.getStreamPort(1));
                        } else {
                            listener.onConnectionState(MessageType.Tunnel_Establish_Fail,
                                    device);
                        }
                    } else {
                        listener.onConnectionState(MessageType.Tunnel_Unexpected_Content, device);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "connect", "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Replaces the current thread reference without stopping an earlier thread, so repeated
     * connects can leave older threads running alongside the new one.
     */
    private void startConnectThread(ViewState device, String ip, int httpPort, int httpsPort,
            int cport) {
        connectThread = new ConnectThread(device, ip, httpPort, httpsPort, cport);
        connectThread.start();
    }
}
