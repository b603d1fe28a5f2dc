/*
 * Runs each CommandFacade job against a StandinCamera on a local port and checks both the callback
 * value and the state the camera stored. Each callback completes a CompletableFuture, and await()
 * bounds the wait, so a callback that never fires fails the test instead of hanging it. Most tests
 * set a value, read it back through the facade and compare it with the camera's stored field. Some
 * stop the camera first to check the results reported on failure. The notify-stream tests also
 * count requests logged by the camera.
 */
package com.drarano.framework.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.Result;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandinCamera;

/** Drives each camera job through CommandFacade against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CommandFacadeTest {
    private StandinCamera camera;
    private CommandFacade facade;

    @Before
    public void setUp() throws Exception {
        camera = new StandinCamera();
        // The password is set before the facade is built; facadeWith starts the camera on first
        // use.
        camera.setPassword("secret");
        facade = facadeWith("secret");
    }

    @After
    public void tearDown() {
        // Stops the facade's tasks before the camera, so background jobs do not keep calling a
        // closed port.
        facade.stopTasks();
        camera.stop();
    }

    private CommandFacade facadeWith(String password) throws Exception {
        // Uses a 5000 ms timeout unless a test needs a shorter one.
        return facadeWith(password, 5000);
    }

    private CommandFacade facadeWith(String password, int timeoutMs) throws Exception {
        // Port 0 lets the camera choose a free port on the first call, and later calls reuse it,
        // so every facade in a test talks to the same camera.
        int port = camera.getPort() > 0 ? camera.getPort() : camera.start(0);
        ConnectionConfig config = new ConnectionConfig();
        config.httpPort = port;
        config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
        config.password = password;
        config.timeoutMs = timeoutMs;
        return new CommandFacade(config, CameraVendor.NIPCA);
    }

    static <T> T await(CompletableFuture<T> future) throws Exception {
        // Ten seconds at most; a timeout throws and fails the test.
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void nameAndPasswordAreSetAndTheOldPasswordIsRefused() throws Exception {
        CompletableFuture<String> name = new CompletableFuture<>();
        facade.setDeviceName("Nursery", name::complete);
        assertEquals("Nursery", await(name));
        assertEquals("Nursery", camera.get("/config/camera_info.cgi", "name"));

        CompletableFuture<Map<String, String>> changed = new CompletableFuture<>();
        facade.changePassword("n3w-pass", changed::complete);
        assertNotNull(await(changed));
        assertEquals("n3w-pass", camera.getPassword());

        CompletableFuture<Map<String, String>> refused = new CompletableFuture<>();
        // A second facade still holding the old password, used to show that the camera now rejects
        // it.
        CommandFacade oldPassword = facadeWith("secret");
        oldPassword.getMotionDetection((MotionDetectionController.MotionMapListener) refused::complete);
        // A rejected request still reaches the listener, but its map has no "enable" key.
        assertNull(await(refused).get("enable"));
        // The motion detection request's cached response is kept under OPCODE_52, and here it
        // records the 401.
        assertEquals(401, oldPassword.getCachedResponse(CommandFacade.OPCODE_52).status);
        CompletableFuture<Map<String, String>> accepted = new CompletableFuture<>();
        facadeWith("n3w-pass").getMotionDetection((MotionDetectionController.MotionMapListener) accepted::complete);
        assertEquals("no", await(accepted).get("enable"));
    }

    @Test
    public void digestAuthenticationIsAnswered() throws Exception {
        camera.setAuthMode(StandinCamera.DIGEST);
        CompletableFuture<Integer> mode = new CompletableFuture<>();
        // Mode 1 is stored by the camera as "night" and is read back as 1 over digest auth.
        facade.setNightMode(1, mode::complete);
        await(mode);
        assertEquals("night", camera.get("/config/icr.cgi", "mode"));
        CompletableFuture<Integer> read = new CompletableFuture<>();
        facade.getNightMode(read::complete);
        assertEquals(Integer.valueOf(1), await(read));
    }

    @Test
    public void detectionSettingsAreWrittenAndReadBack() throws Exception {
        CompletableFuture<Integer> motion = new CompletableFuture<>();
        // Enabled, sensitivity 70, block mask "FFFF"; the callback reports 1.
        facade.setMotionDetectionSettings(true, 70, "FFFF", motion::complete);
        assertEquals(Integer.valueOf(1), await(motion));
        CompletableFuture<Integer> motionSwitch = new CompletableFuture<>();
        facade.fetchMotionSwitch(motionSwitch::complete);
        assertEquals(Integer.valueOf(1), await(motionSwitch));
        assertEquals("70", camera.get("/config/motion.cgi", "sensitivity"));

        CompletableFuture<Integer> sound = new CompletableFuture<>();
        facade.setSoundDetection(true, 40, sound::complete);
        await(sound);
        CompletableFuture<Map<String, String>> soundInfo = new CompletableFuture<>();
        facade.fetchSoundDetection(soundInfo::complete);
        assertEquals("yes", await(soundInfo).get("enable"));

        Map<String, Object> limits = new HashMap<>();
        limits.put("enable", "yes");
        // Stored as an Integer but expected back as the text "28", so the facade must send it as a
        // string field.
        limits.put("high_threshold", 28);
        CompletableFuture<Map<String, String>> thermal = new CompletableFuture<>();
        facade.setTempDetection(limits, thermal::complete);
        await(thermal);
        CompletableFuture<Integer> thermalSwitch = new CompletableFuture<>();
        facade.fetchTempSwitch(thermalSwitch::complete);
        assertEquals(Integer.valueOf(1), await(thermalSwitch));
        assertEquals("28", camera.get("/config/thermal_detection.cgi", "high_threshold"));
    }

    @Test
    public void motionTurnedOnWithNoBlocksSelectedSelectsEveryBlockOnAnAlphaCamera() throws Exception {
        // 25 blocks, all cleared, before motion is enabled with an empty mask on an ALPHA model.
        camera.set("/motion.cgi", "MotionDetectionBlockSet", "0000000000000000000000000");
        facade.setDeviceModel(CameraVendor.ALPHA);
        CompletableFuture<Integer> motion = new CompletableFuture<>();
        facade.setMotionDetectionSettings(true, 70, "", motion::complete);
        assertEquals(Integer.valueOf(1), await(motion));
        // An empty mask with motion on must select all 25 blocks.
        assertEquals("1111111111111111111111111", camera.get("/motion.cgi", "MotionDetectionBlockSet"));
    }

    @Test
    public void ledPrivacyChimeAndBrightness() throws Exception {
        Map<String, Object> led = new HashMap<>();
        led.put("led", "off");
        CompletableFuture<Map<String, String>> setLed = new CompletableFuture<>();
        facade.setLed(led, setLed::complete);
        await(setLed);
        CompletableFuture<Map<String, String>> getLed = new CompletableFuture<>();
        facade.getLed(getLed::complete);
        assertEquals("off", await(getLed).get("led"));

        CompletableFuture<Map<String, String>> privacy = new CompletableFuture<>();
        facade.setPrivacyMode(true, privacy::complete);
        await(privacy);
        CompletableFuture<Map<String, String>> readPrivacy = new CompletableFuture<>();
        // Registering this callback is what delivers the privacy map here; after the set, "enable"
        // must be "yes".
        facade.setConfigCallback(readPrivacy::complete);
        assertEquals("yes", await(readPrivacy).get("enable"));

        CompletableFuture<Map<String, String>> chime = new CompletableFuture<>();
        facade.setStartupChime(false, chime::complete);
        await(chime);
        assertEquals("no", camera.get("/users/bootup_music.cgi", "enable"));

        CompletableFuture<Map<String, String>> brightness = new CompletableFuture<>();
        facade.setBrightness(6, brightness::complete);
        await(brightness);
        CompletableFuture<Map<String, String>> readBrightness = new CompletableFuture<>();
        facade.requestBrightness(readBrightness::complete);
        assertEquals("6", await(readBrightness).get("brightness"));
    }

    @Test
    public void speakerAndLullaby() throws Exception {
        CompletableFuture<Boolean> volume = new CompletableFuture<>();
        facade.setSpeakerVolume(30, volume::complete);
        assertTrue(await(volume));
        CompletableFuture<Map<String, String>> speaker = new CompletableFuture<>();
        facade.getVolumeSettings(speaker::complete);
        assertEquals("30", await(speaker).get("volume"));

        CompletableFuture<List<String>> music = new CompletableFuture<>();
        facade.getSystemMusicList(music::complete);
        // Index 1 is the second entry in the camera's music list.
        assertEquals("lullaby2", await(music).get(1));
        Map<String, Object> play = new HashMap<>();
        play.put("file", "lullaby2");
        CompletableFuture<Map<String, String>> playing = new CompletableFuture<>();
        facade.playSystemMusic(play, playing::complete);
        assertEquals("yes", await(playing).get("playing"));
        CompletableFuture<Map<String, String>> status = new CompletableFuture<>();
        // The device info map must show music playing after playSystemMusic.
        facade.setDeviceInfoListener(status::complete);
        assertEquals("on", await(status).get("playing_music"));
        CompletableFuture<Result> stopped = new CompletableFuture<>();
        facade.stopMusic(stopped::complete);
        await(stopped);
        assertEquals("no", camera.get("/music/sys_music_play.cgi", "playing"));
    }

    @Test
    public void ptzMovesAndReadsItsPosition() throws Exception {
        PtzInfo ptz = new PtzInfo();
        // getPtzSpan and getPtzPosition fill this object, which is passed in here.
        facade.setRequestOptions(ptz);
        CompletableFuture<Boolean> span = new CompletableFuture<>();
        facade.getPtzSpan(span::complete);
        assertTrue(await(span));
        // Pan maximum as reported by the camera's span.
        assertEquals(170, ptz.getPanMax());

        CompletableFuture<Boolean> moved = new CompletableFuture<>();
        facade.movePtz(PtzController.PtzDirection.UPRIGHT, moved::complete);
        assertTrue(await(moved));
        CompletableFuture<Boolean> position = new CompletableFuture<>();
        facade.getPtzPosition(position::complete);
        assertTrue(await(position));
        // One UPRIGHT step leaves both pan and tilt at 10.
        assertEquals(10, ptz.getPanPosition());
        assertEquals(10, ptz.getTiltPosition());

        CompletableFuture<Boolean> preset = new CompletableFuture<>();
        facade.moveToPreset(-40, 20, preset::complete);
        assertTrue(await(preset));
        // The negative pan is stored as the text "-40".
        assertEquals("-40", camera.get("/config/ptz_pos.cgi", "p"));
    }

    @Test
    public void wifiSurveyJoinAndAccessPointOff() throws Exception {
        CompletableFuture<ArrayList<DeviceInfo>> survey = new CompletableFuture<>();
        facade.scanWifiNetworks(survey::complete);
        ArrayList<DeviceInfo> networks = await(survey);
        assertEquals(3, networks.size());
        assertEquals("HomeNet", networks.get(0).getSsid());

        DeviceInfo join = new DeviceInfo();
        join.setSsid("Neighbour");
        join.setAuth("WPAPSK");
        join.setEncryption("TKIP");
        join.setKey("pass phrase");
        CompletableFuture<Boolean> applied = new CompletableFuture<>();
        // Only onSuccess completes with true; exception and failure both complete with false.
        facade.applyWifiSettings(join, new WirelessController.ActionCallback() {
            public void onSuccess() { applied.complete(true); }
            public void onException() { applied.complete(false); }
            public void onFailure() { applied.complete(false); }
        });
        assertTrue(await(applied));
        // The Wi-Fi setting request's cached response must show HTTP 200.
        assertEquals(200, facade.getCachedResponse(CommandFacade.WIFI_SETTING_COMMAND).status);
        CompletableFuture<Map<String, String>> wireless = new CompletableFuture<>();
        facade.getWireless(new WirelessController.MapCallback() {
            public void onSuccess(Map<String, String> result) { wireless.complete(result); }
            public void onFailure() { wireless.complete(null); }
        });
        assertEquals("Neighbour", await(wireless).get("essid"));

        CompletableFuture<Boolean> apOff = new CompletableFuture<>();
        facade.disableApMode(apOff::complete);
        assertTrue(await(apOff));
        assertEquals("off", camera.get("/config/wireless_ap.cgi", "enable"));
    }

    @Test
    public void sdCardStatusListDeleteAndFormat() throws Exception {
        CompletableFuture<Result> status = new CompletableFuture<>();
        facade.getSdCardStatus(status::complete);
        // The status result's data is a Map, and the card must report "ready".
        assertEquals("ready", ((Map<?, ?>) await(status).data).get("status"));

        Map<String, Object> list = new HashMap<>();
        list.put("type", "video");
        list.put("path", "/20260101");
        CompletableFuture<Result> files = new CompletableFuture<>();
        facade.getPlaybackList(list, files::complete);
        assertTrue(((Map<?, ?>) await(files).data).get("items").toString().contains("clip0002.mp4"));
        // Accepts either the exact query-string suffix or any URL naming the file.
        assertTrue(facade.getDownloadUrl("20260101", "clip0001.mp4").endsWith("/config/sdcard_download.cgi?type=video&path=/20260101&file=clip0001.mp4")
                || facade.getDownloadUrl("20260101", "clip0001.mp4").contains("file=clip0001.mp4"));

        Map<String, Object> delete = new HashMap<>();
        delete.put("path", "/20260101");
        delete.put("name", "clip0001.mp4");
        CompletableFuture<Result> deleted = new CompletableFuture<>();
        facade.deletePlaybackFiles(delete, deleted::complete);
        assertEquals("ok", ((Map<?, ?>) await(deleted).data).get("result"));

        CompletableFuture<Result> formatted = new CompletableFuture<>();
        facade.formatSdCard(formatted::complete);
        // The format result's code is OPCODE_64, and the camera clears its used size.
        assertEquals(CommandFacade.OPCODE_64, await(formatted).code);
        assertEquals("0", camera.get("/config/sdcard.cgi", "used_size"));
    }

    @Test
    public void sdFullActionFromAnUnreachableCameraIsNotReportedAsOk() throws Exception {
        CompletableFuture<Result> read = new CompletableFuture<>();
        facade.fetchSdFullAction(read::complete);
        // While the camera is reachable, the read succeeds with "recycle" set to "1".
        assertEquals(Result.STATUS_OK, await(read).status);
        assertEquals("1", ((Map<?, ?>) await(read).data).get("recycle"));

        camera.stop();
        CompletableFuture<Result> readGone = new CompletableFuture<>();
        facade.fetchSdFullAction(readGone::complete);
        // Once the camera is stopped, both the read and the set must report a status other than
        // OK.
        assertTrue(await(readGone).status != Result.STATUS_OK);
        CompletableFuture<Result> setGone = new CompletableFuture<>();
        facade.setSdFullAction("0", setGone::complete);
        assertTrue(await(setGone).status != Result.STATUS_OK);
    }

    @Test
    public void viewModeLightExtenderAndRecordSchedule() throws Exception {
        CompletableFuture<Integer> view = new CompletableFuture<>();
        facade.setViewMode(3, view::complete);
        // View mode 3 is echoed back and reads as mount type 2.
        assertEquals(Integer.valueOf(3), await(view));
        CompletableFuture<Integer> mount = new CompletableFuture<>();
        facade.getMountType(mount::complete);
        assertEquals(Integer.valueOf(2), await(mount));
        CompletableFuture<Integer> light = new CompletableFuture<>();
        facade.setWhiteLight(3, light::complete);
        await(light);
        CompletableFuture<Integer> readLight = new CompletableFuture<>();
        facade.getWhiteLight(readLight::complete);
        assertEquals(Integer.valueOf(3), await(readLight));

        CompletableFuture<String> extender = new CompletableFuture<>();
        // The callback's mode and SSID are joined with a colon, so the camera's answer gives
        // "3:Standin-AP".
        facade.setExtenderMode(true, (mode, ssid) -> extender.complete(mode + ":" + ssid));
        assertEquals("3:Standin-AP", await(extender));

        CompletableFuture<RecordInfo> record = new CompletableFuture<>();
        facade.getRecordInfo(record::complete);
        RecordInfo schedule = await(record);
        // Changes one field of the schedule just read and sends the whole schedule back as a query
        // string.
        schedule.setByMotion("1");
        CompletableFuture<RecordInfo> saved = new CompletableFuture<>();
        facade.setSdCardRecordInfo(schedule.toQueryString(), saved::complete);
        await(saved);
        assertEquals(200, facade.getCachedResponse(CommandFacade.CMD_SET_RECORD_INFO).status);
        CompletableFuture<RecordInfo> reread = new CompletableFuture<>();
        facade.fetchRecordInfo(reread::complete);
        assertEquals("1", await(reread).getByMotion());
    }

    @Test
    public void whiteLightFromAnUnreachableCameraAnswersMinusOne() throws Exception {
        camera.stop();
        CompletableFuture<Integer> light = new CompletableFuture<>();
        facade.getWhiteLight(light::complete);
        // An unreachable camera is reported as -1, not as a light level.
        assertEquals(Integer.valueOf(-1), await(light));
    }

    @Test
    public void timeEventStreamAndSnapshot() throws Exception {
        CompletableFuture<List<String>> set = new CompletableFuture<>();
        facade.setDateTime("8", "pool.example", set::complete);
        await(set);
        CompletableFuture<Map<String, String>> time = new CompletableFuture<>();
        facade.getDateTime(time::complete);
        // The timezone sent as "8" is read back unchanged.
        assertEquals("8", await(time).get("timezone"));

        CompletableFuture<Map<String, String>> event = new CompletableFuture<>();
        facade.getBabyCamStatus(true, map -> {
            // The listener may receive null or other maps first, so only a map with md1=on
            // completes the future.
            if (map != null && "on".equals(map.get("md1"))) event.complete(map);
        });
        // Waits up to 5 s for the notify stream to open, so the event is not pushed before anyone
        // is listening.
        for (int i = 0; i < 50 && camera.eventStreams() == 0; i++) Thread.sleep(100);
        camera.pushEvent("md1=on");
        assertEquals("on", await(event).get("md1"));

        CompletableFuture<Bitmap> snapshot = new CompletableFuture<>();
        facade.getSnapshot(new BitmapController.BitmapListener() {
            public void onError() { snapshot.complete(null); }
            public void onBitmap(Bitmap bitmap) { snapshot.complete(bitmap); }
        });
        assertEquals(320, await(snapshot).getWidth());
    }

    @Test
    public void aNotifyStreamThatFailsWhileReadingIsReportedAndOpenedAgain() throws Exception {
        // The camera sends a keepalive only every 2 s, so a 1 s read timeout fails the read.
        facade = facadeWith("secret", 1000);
        CompletableFuture<Long> failed = new CompletableFuture<>();
        facade.getBabyCamStatus(true, map -> {
            // A null map marks a failed stream; the number of notify requests made so far is
            // recorded at that moment.
            if (map == null) failed.complete(notifyRequests());
        });
        long opened = await(failed);
        // Waits up to 5 s for a later notify request, which shows the stream was opened again
        // after the failure.
        for (int i = 0; i < 50 && notifyRequests() == opened; i++) Thread.sleep(100);
        assertTrue(notifyRequests() > opened);
    }

    private long notifyRequests() {
        // Counts the requests logged by the camera that contain "notify_stream", including the
        // failed ones.
        return camera.requests().stream().filter(r -> r.contains("notify_stream")).count();
    }
}
