/*
 * Controls a camera's microphone, speaker and built-in music player over HTTP, using request
 * helpers inherited from HttpCommandClient. Each query or setting runs on a new background thread:
 * it parses the reply lines into a key-value map and passes the map to the caller's callback on
 * that same thread, or null when the request fails. getSpeakerState and setSpeakerVolume build on
 * getSpeaker and setSpeaker and reduce the reply to its enable field. Some endpoints and stream
 * URLs depend on the camera model held in the inherited deviceModel.
 */
package com.drarano.framework.camera;

import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.nusp.model.CameraVendor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 控制录音 播音等有关的功能
 *
 *该接口中,需要使用的参数名key对应的Value值存放在类常量
 */
public class AudioController extends HttpCommandClient {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AudioController instance = null;
    /**
     * Relative CGI paths passed to the inherited fetch and URL helpers; several are used only for
     * particular camera models.
     */
    private static String micPath = "/config/mic.cgi";
    private static String speakerPath = "/config/speaker.cgi";
    private static String musicListPath = "/music/sys_music_list.cgi";
    private static String musicPlayPath = "/music/sys_music_play.cgi";
    private static String musicStopPath = "/music/music_stop.cgi";
    private static String audioPlayerModePath = "/music/audio_player_mode.cgi";
    private static String envSoundLvPath = "/users/env_sound_lv.cgi";
    private static String acasUlawDigestPath = "/av2/ACAS-ULAW.cgi";
    private static String dgAudioPath = "/dgaudio.cgi";
    private static String acasDigestPath = "/av2/ACAS.cgi";
    private static String audioUlawPath = "/audio/ACAS-ULAW.cgi";
    private static String audioPath = "/audio.cgi";
    private static String audioAcasPath = "/audio/ACAS.cgi";
    private static String getMultimediaPath = "/GetMultimedia.cgi";
    private static String audioCfgPath = "/audiocfg.cgi";

    public interface IntCallback {
        void onValue(int intValue);
    }

    public interface MapCallback {
        void onMap(Map<String, String> resultMap);
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * Public so that callers build parameter maps for setSpeaker and getSpeakerPlay with the same
     * key names the camera uses in its replies.
     */
    public static String enableKey = "enable";
    public static String volumeKey = "volume";
    public static String numKey = "num";
    public static String itemsKey = "items";
    public static String fileKey = "file";
    public static String loopKey = "loop";
    public static String shuffleKey = "shuffle";
    public static String timerKey = "timer";
    public static String triggerByKey = "triggerby";
    public static String audioDetectValKey = "audio_detect_val";

    private AudioController() {
        // Sets the inherited log tag that logError uses.
        LOG_TAG = "AudioController";
    }

    public static AudioController getInstance() {
        if (null == instance) {
            instance = new AudioController();
        }
        return instance;
    }

    public interface MusicListCallback {
        void onMusicList(List<String> musicList);
    }

    /*
    * 根据设备型号选择获取录音设置的接口
    * */
    public void getMicrophone(final MapCallback callback) {

        new Thread() {
            @Override
            public void run() {
                try {
                    String url = micPath;
                    // ALPHA and DCS940L cameras have their own microphone-settings paths; every
                    // other model uses mic.cgi.
                    if (deviceModel == CameraVendor.ALPHA) {
                        url = audioCfgPath;
                    } else if (deviceModel == CameraVendor.DCS940L) {
                        url = getMultimediaPath;
                    }
                    List<String> keys = fetchLines(url);

                    Map<String, String> map = parseKeyValues(keys);
                    // The callback runs on this worker thread, so UI code must switch threads
                    // itself.
                    if (null != callback) callback.onMap(map);
                } catch (Exception e) {
                    if (null != callback) callback.onMap(null);
                    e.printStackTrace();
                    logError("getMicrophone", e);
                }
            }
        }.start();
    }


    public void getSpeaker(final MapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    List<String> keys = fetchLines(speakerPath);
                    Map<String, String> map = parseKeyValues(keys);
                    if (null != callback) callback.onMap(map);
                } catch (Exception e) {
                    if (null != callback) callback.onMap(null);
                    e.printStackTrace();
                    logError("getSpeaker", e);
                }
            }
        }.start();
    }

    public void setSpeaker(final Map<String, Object> params, final MapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The parameters are joined to the path before the request, so a speaker
                    // setting goes out as a request to speaker.cgi.
                    String paramStr = appendParams(speakerPath, params);
                    List<String> keys = fetchLines(paramStr);
                    Map<String, String> map = parseKeyValues(keys);
                    if (null != callback) callback.onMap(map);
                } catch (Exception e) {
                    if (null != callback) callback.onMap(null);
                    e.printStackTrace();
                    logError("setSpeaker", e);
                }
            }
        }.start();    // end of thread
    }

    public void getSpeakerState(final IntCallback callback) {
        getSpeaker(
                new MapCallback() {
                    @Override
                    public void onMap(Map<String, String> map) {
                        // 1 means the speaker reports enabled, 2 means any other enable value, and
                        // -1 means no map or no enable field.
                        int state = parseResult(map, "yes");
                        if (null != callback) callback.onValue(state);
                    }
                }
        );
    }

    public void setSpeakerVolume(int volume, final BooleanCallback callback) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Zero turns the speaker off instead of enabling it at volume 0; for example, 30 sends
            // enable=yes and volume=30.
            if (volume == 0) {
                params.put(enableKey, "no");
                params.put(volumeKey, "0");
            } else {
                params.put(enableKey, "yes");
                params.put(volumeKey, String.valueOf(volume));
            }
            setSpeaker(params, new MapCallback() {
                @Override
                public void onMap(Map<String, String> map) {
                    int yesRet = parseResult(map, "yes");
                    int noRet = parseResult(map, "no");
                    boolean ret = false;
                    // Success means the reply carried an enable value of yes or no, whichever
                    // value was requested.
                    if (yesRet == 1 || noRet == 1) {
                        ret = true;
                    }
                    if (null != callback) callback.onResult(ret);
                }
            });
        } catch (Exception e) {
            // Only exceptions while building the request land here; a failed request arrives as a
            // null map, which makes both checks -1 and the result false.
            if (null != callback) callback.onResult(false);
            e.printStackTrace();
            logError("setSpeakerVolume", e);
        }
    }

    /*
    * 用于解析 enable 等字段的返回值
    * 返回-1 出现解析错误
    *  返回1 enable 字段对应的值符合条件
    *  返回2 enable 字段对应的值不符合条件
    * */
    private int parseResult(Map<String, String> map, String objRet) {
        // Only the enable field is inspected.
        int result = -1;
        if (null != map) {
            Object retObj = map.get(enableKey);
            if (null != retObj) {
                if (retObj.toString().equals(objRet)) {
                    result = 1;
                } else {
                    result = 2;
                }
            }
        }
        return result;
    }

    public void getSystemMusicList(final MusicListCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    List<String> keys = fetchLines(musicListPath);
                    Map<String, String> map = parseKeyValues(keys);

                    List<String> musicList = null;
                    if (null != map) {
                        //获取items对应的字符串
                        String deviceTypeFamily = map.get(itemsKey);
                        // A missing items entry leaves the list null, which the callback receives
                        // exactly as it would a failure.
                        musicList = splitMusicList(deviceTypeFamily);
                    }
                    if (null != callback) callback.onMusicList(musicList);
                } catch (Exception e) {
                    if (null != callback) callback.onMusicList(null);
                    e.printStackTrace();
                    logError("getMusicListFromCamera", e);
                }
            }
        }.start();    // end of thread
    }

    private List<String> splitMusicList(String musicString) {
        List<String> musicList = null;
        if (null != musicString) {
            musicList = new ArrayList<String>();
            // Entries are colon-separated and trimmed, so "a.wav: b.wav" gives [a.wav, b.wav].
            String[] itemArray = musicString.split(":");
            for (int i = 0; i < itemArray.length; i++) {
                musicList.add(itemArray[i].trim());
            }
        }
        return musicList;
    }

    public void getSpeakerPlay(final Map<String, Object> params, final MapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String paramStr = appendParams(musicPlayPath, params);
                    List<String> keys = fetchLines(paramStr);
                    Map<String, String> map = parseKeyValues(keys);
                    if (null != callback) callback.onMap(map);
                } catch (Exception e) {
                    if (null != callback) callback.onMap(null);
                    e.printStackTrace();
                    logError("getSysMusicPlay", e);
                }
            }
        }.start();
    }

    public void stopMusic(final ResultCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The stop endpoint is called with no parameters.
                    String paramStr = appendParams(musicStopPath, null);
                    List<String> keys = fetchLines(paramStr);
                    Map<String, String> map = parseKeyValues(keys);
                    result.data = map;
                } catch (Exception e) {
                    e.printStackTrace();
                    result.message = describeError(e);
                }
                // Called in both outcomes with the inherited result object, which holds the map as
                // data on success or an error description as message on failure.
                if (null != callback) callback.onResult(result);
            }
        }.start();
    }

    /**
     * Returns null and logs when the stream can't be opened, so callers must check for null.
     */
    public InputStream getDigestAudioStream() {
        InputStream is = null;
        try {
            is = openStream(getDigestAudioUrl());
        } catch (Exception e) {
            logError("getDigestAudioStream", e);
        }
        return is;
    }

    public String getDigestAudioUrl() {
        // ALPHA and APPRO cameras have their own endpoints; all other models use
        // acasUlawDigestPath.
        String url = null;
        if (deviceModel == CameraVendor.ALPHA) {
            url = dgAudioPath;
        } else if (deviceModel == CameraVendor.APPRO) {
            url = acasDigestPath;
        } else {
            url = acasUlawDigestPath;
        }
        // Returns the value built by the inherited buildPortUrl, not the bare relative path.
        return buildPortUrl(url);
    }

    public InputStream getAudioStream() {
        InputStream is = null;
        try {
            is = openStream(getAudioUrl());
        } catch (Exception e) {
            logError("getAudioStream", e);
        }
        return is;
    }

    /**
     * Same model-based choice as getDigestAudioUrl, but among the plain audio paths.
     */
    public String getAudioUrl() {
        String url = null;
        if (deviceModel == CameraVendor.ALPHA) {
            url = audioPath;
        } else if (deviceModel == CameraVendor.APPRO) {
            url = audioAcasPath;
        } else {
            url = audioUlawPath;
        }
        return buildPortUrl(url);
    }

}
