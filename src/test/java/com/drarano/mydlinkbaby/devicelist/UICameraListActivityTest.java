/*
 * Exercises the camera list, the live view and SD-card playback against a StandinCamera started
 * fresh for each test, with openapi.site pointed at a port nothing answers. Each test saves the
 * camera through BabyCamFlow, opens the list and then the live view, and reaches playback, the
 * clip list and the player from there. Each next screen is built from the intent the previous one
 * started. Sound is seen through ShadowAudioTrack listeners or the PcmTrack shadow, recordings
 * through the DCIM folder and the jcodec demuxer, and pan and tilt through the camera's own CGI
 * values. The helpers pick the recorded hour, open the first clip, fake the player's prepared
 * callback and its frames, and send real touches at a view's centre.
 */
package com.drarano.mydlinkbaby.devicelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.onScreen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarano.mydlink.fragment.LiteLaunchFixture;
import com.drarano.mydlinkbaby.BabyCamFlow;
import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.playback.UIPlaybackActivity;
import com.drarano.mydlinkbaby.playback.UIPlaybackViewActivity;
import com.jalsalor.ui.UIPickerView;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandinCamera;

@RunWith(RobolectricTestRunner.class)
public class UICameraListActivityTest {
    private StandinCamera cam;

    @Before
    public void setUp() throws Exception {
        cam = new StandinCamera();
        cam.setPassword(BabyCamFlow.PASSWORD);
        cam.start(0);
        // the cloud probe fails at once: the phone's own cameras are listed
        System.setProperty("openapi.site", "http://127.0.0.1:1");
    }

    @After
    public void tearDown() {
        // BabyCamFlow is reset and the property cleared before the camera stops.
        BabyCamFlow.reset();
        System.clearProperty("openapi.site");
        cam.stop();
    }

    @Test
    public void savedCameraIsListedAndItsLiveViewPlaysVideoAndSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BabyCamFlow.saveCamera(app, cam.getPort());

        ActivityController<UICameraListActivity> list = BabyCamFlow.openList();
        // The list is opened with ACTIVITY_RUNNING_JOB set to 2; the default of 0 would mean the
        // extra was not set.
        assertEquals(2, list.getIntent().getIntExtra("ACTIVITY_RUNNING_JOB", 0));
        ListView listView = list.get().findViewById(android.R.id.list);
        // Exactly one row, for the camera just saved, and it shows the room name Nursery.
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Nursery", ((TextView) row.findViewById(R.id.tvRoomName)).getText().toString());

        // The listener is added before the live view opens, so sound played while it opens is
        // counted too.
        final AtomicInteger soundBytes = countSoundPlayed();
        BabyCamFlow.openLiveView(list);
        // The live view's camera is the item of the application's temp profile.
        final Device dev = (Device) ((MainApplication) app).getTempProfile().getItem();
        // Both a video snapshot and at least one byte of sound must arrive within 20000 ms.
        BabyCamFlow.waitFor(() -> dev.getChannels().snapshot() != null && soundBytes.get() > 0, 20000);
        assertNotNull("a video frame from the stand-in", dev.getChannels().snapshot());
        assertTrue("sound from the stand-in", soundBytes.get() > 0);
    }

    @Test
    public void sdCardClipsShowWithTheirThumbnailsAndOneOpensInThePlayer() throws Exception {
        UIPlaybackActivity playback = openClipList();
        final GridView clips = pickHour(playback);
        // Row 0 is built straight from the adapter; its thumbnail shows up later, so the test
        // waits for it.
        final View row = clips.getAdapter().getView(0, null, clips);
        final ImageView thumbnail = row.findViewById(R.id.iv_snapshot);
        BabyCamFlow.waitFor(() -> shown(thumbnail) != null, 10000);
        assertNotNull("the clip's thumbnail from the camera", shown(thumbnail));

        // A click on position 0 with id 0 opens the first clip in the player.
        clips.performItemClick(row, 0, 0);
        Intent toPlayer = Shadows.shadowOf(playback).getNextStartedActivity();
        assertEquals(UIPlaybackViewActivity.class.getName(), toPlayer.getComponent().getClassName());
        String[] uris = toPlayer.getStringArrayExtra("VIDEO_URI");
        // The first URI is the camera's SD-card download URL, with the admin user and the shared
        // password set in it, the hour's folder and the clip's name.
        assertEquals("http://admin:" + BabyCamFlow.PASSWORD + "@127.0.0.1:" + cam.getPort()
                + "/config/sdcard_download.cgi?type=video&path=/20260102/10&file=20260102_100000_m", uris[0]);
        ActivityController<UIPlaybackViewActivity> opened = BabyCamFlow.open(UIPlaybackViewActivity.class, toPlayer);
        UIPlaybackViewActivity player = opened.get();
        // the player's strip shows the clip's thumbnail from the camera, and its video view (view 1 once laid out) plays
        final ImageView slot = player.findViewById(R.id.clip2).findViewById(R.id.iv_clip_video);
        BabyCamFlow.waitFor(() -> shown(slot) != null, 10000);
        assertNotNull(shown(slot));
        // START means the VideoView was told to play.
        assertEquals(ShadowVideoView.START, Shadows.shadowOf((VideoView) player.findViewById(1)).getCurrentVideoState());
        opened.pause().stop().destroy(); // the player keeps its clip list (static) until it closes
    }

    @Test
    public void liveViewRecordButtonWritesAnMp4OfTheCameraPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BabyCamFlow.saveCamera(app, cam.getPort());
        UICameraViewActivity live = BabyCamFlow.openLiveView(BabyCamFlow.openList()).get();
        final Device dev = (Device) ((MainApplication) app).getTempProfile().getItem();
        BabyCamFlow.waitFor(() -> dev.getChannels().snapshot() != null, 10000);
        Bitmap frame = dev.getChannels().snapshot();
        assertNotNull("a video frame from the stand-in", frame);

        // Sound is counted from the tap on Record onwards.
        final AtomicInteger soundBytes = countSoundPlayed();
        live.findViewById(R.id.ib_record).performClick();
        // Recordings are written to RecorderVideos under the public DCIM folder.
        final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/RecorderVideos");
        // the muxer writes each frame as it goes: wait until some are in the file
        BabyCamFlow.waitFor(() -> folder.listFiles() != null && folder.listFiles().length == 1
                && folder.listFiles()[0].length() > 20000, 10000);
        // sound reaches the recording only once a frame is in it: wait for three more 1024-sample frames played
        final int soundAtFirstFrames = soundBytes.get();
        // 3 × 1024 × 2 = 6144 bytes, that is three 1024-sample frames at two bytes a sample,
        // beyond what had played when the file first passed 20000 bytes.
        BabyCamFlow.waitFor(() -> soundBytes.get() - soundAtFirstFrames >= 3 * 1024 * 2, 30000);
        // The second tap on Record stops the recording.
        live.findViewById(R.id.ib_record).performClick();

        File[] recordings = folder.listFiles();
        // Exactly one file: stopping finishes the recording in place and adds no second file.
        assertEquals(1, recordings.length);
        assertTrue(recordings[0].getName().endsWith(".mp4"));
        MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(recordings[0]));
        Size size = mp4.getVideoTrack().getMeta().getVideoCodecMeta().getSize();
        // The sizes are compared as WxH strings, so a failure shows both of them.
        assertEquals(frame.getWidth() + "x" + frame.getHeight(), size.getWidth() + "x" + size.getHeight());
        assertTrue(mp4.getVideoTrack().getMeta().getTotalFrames() > 1);
        // Exactly one audio track, holding the camera's sound.
        assertEquals("the camera's sound as a track", 1, mp4.getAudioTracks().size());
    }

    /**
     * Playback, tapped while recording, closes the live connection and with it the recording; back in
     * the live view, Record starts a new one.
     */
    @Test
    public void recordAfterPlaybackCutARecordingShortWritesANewMp4() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BabyCamFlow.saveCamera(app, cam.getPort());
        ActivityController<UICameraViewActivity> first = BabyCamFlow.openLiveView(BabyCamFlow.openList());
        final Device dev = (Device) ((MainApplication) app).getTempProfile().getItem();
        BabyCamFlow.waitFor(() -> dev.getChannels().snapshot() != null, 10000);
        first.get().findViewById(R.id.ib_record).performClick();
        final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/RecorderVideos");
        // The first recording is under way once its file holds more than 20000 bytes.
        BabyCamFlow.waitFor(() -> folder.listFiles() != null && folder.listFiles().length == 1
                && folder.listFiles()[0].length() > 20000, 10000);

        first.get().findViewById(R.id.ib_play_mode_playback).performClick();
        Intent toPlayback = Shadows.shadowOf(first.get()).getNextStartedActivity();
        // The live view is paused before playback is built and stopped and destroyed only after
        // it, the order Android uses when one activity replaces another.
        first.pause();
        UIPlaybackActivity playback = BabyCamFlow.open(UIPlaybackActivity.class, toPlayback).get();
        first.stop().destroy();
        // onClickBack(null) starts the live view again, and that view is built from the intent it
        // started.
        playback.onClickBack(null);
        UICameraViewActivity live = BabyCamFlow.open(UICameraViewActivity.class, Shadows.shadowOf(playback).getNextStartedActivity()).get();
        BabyCamFlow.waitFor(() -> dev.getChannels().snapshot() != null, 10000);
        live.findViewById(R.id.ib_record).performClick();
        // Two files, each over 20000 bytes: the recording that was cut short kept its frames and
        // the new one has frames too.
        BabyCamFlow.waitFor(() -> folder.listFiles().length == 2
                && folder.listFiles()[0].length() > 20000 && folder.listFiles()[1].length() > 20000, 10000);
        File[] recordings = folder.listFiles();
        assertEquals(2, recordings.length);
        assertTrue("the new recording holds frames", recordings[0].length() > 20000 && recordings[1].length() > 20000);
    }

    /**
     * Presets -> Set preset -> slot 1, the camera aimed right with the pan pad -> OK stores the preset
     * in the camera; with the camera turned away, Preset 1 on the presets row turns it back there.
     */
    @Test
    public void presetSetInTheLiveViewIsStoredAndGoneTo() throws Exception {
        // The camera is saved with a model string of its own for this test.
        BabyCamFlow.saveCamera(RuntimeEnvironment.getApplication(), cam.getPort(), "DCS-850L"); // a pan/tilt model
        final UICameraViewActivity live = BabyCamFlow.openLiveView(BabyCamFlow.openList()).get();
        // tapWhenShown waits for each control to be laid out and visible before it taps it.
        tapWhenShown(live.findViewById(R.id.ib_preset));
        final View preset1 = live.findViewById(R.id.btn_preset_pt1);
        // the camera's presets are read: none is set yet
        BabyCamFlow.waitFor(() -> !preset1.isEnabled() && live.findViewById(R.id.waiting_view).getVisibility() != View.VISIBLE, 10000);
        tapWhenShown(live.findViewById(R.id.btn_preset_set));
        tapWhenShown(live.findViewById(R.id.btn_preset_set_pt1));
        // One tap on right moves the camera until ptz_pos.cgi reports p as 10.
        tapWhenShown(live.findViewById(R.id.btn_preset_right));
        BabyCamFlow.waitFor(() -> "10".equals(cam.get("/config/ptz_pos.cgi", "p")), 10000);
        tapWhenShown(live.findViewById(R.id.btn_preset_ok));
        // OK stores slot 1 at the current position, which the camera then lists as point1=10,0.
        BabyCamFlow.waitFor(() -> presetList().contains("point1=10,0"), 10000);
        assertTrue(presetList(), presetList().contains("point1=10,0"));

        cam.set("/config/ptz_pos.cgi", "p", "-40"); // the camera is turned away
        tapWhenShown(live.findViewById(R.id.btn_preset_set_back));
        // Back from the set panel, Preset 1 is enabled now that slot 1 holds a position.
        assertTrue(preset1.isEnabled());
        tapWhenShown(preset1);
        // Preset 1 takes p from -40 back to 10.
        BabyCamFlow.waitFor(() -> "10".equals(cam.get("/config/ptz_pos.cgi", "p")), 10000);
        assertEquals("10", cam.get("/config/ptz_pos.cgi", "p"));
    }

    /** The live view keeps the screen awake only while it is shown: leaving it lets the phone sleep. */
    @Test
    public void liveViewHoldsItsWakeLockOnlyWhileShown() throws Exception {
        BabyCamFlow.saveCamera(RuntimeEnvironment.getApplication(), cam.getPort());
        ActivityController<UICameraViewActivity> live = BabyCamFlow.openLiveView(BabyCamFlow.openList());
        // getLatestWakeLock is the most recent lock created, and it must be held while the live
        // view is resumed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        live.pause().stop();
        assertFalse("the wake lock is let go once the live view is left", ShadowPowerManager.getLatestWakeLock().isHeld());
        live.restart().resume();
        assertTrue("and taken again on return", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Counts the bytes of sound the app plays from now on. */
    private static AtomicInteger countSoundPlayed() {
        final AtomicInteger soundBytes = new AtomicInteger();
        // audioData is a byte array, so 16-bit sound adds two per sample; the listener is added to
        // ShadowAudioTrack and stays for the rest of the test.
        ShadowAudioTrack.addAudioDataListener((audioTrack, audioData, format) -> soundBytes.addAndGet(audioData.length));
        return soundBytes;
    }

    private static void tapWhenShown(View view) throws InterruptedException {
        // Waits up to 10000 ms for LiteLaunchFixture.shown, then taps through
        // LiteLaunchFixture.tap.
        BabyCamFlow.waitFor(() -> LiteLaunchFixture.shown(view), 10000);
        LiteLaunchFixture.tap(view);
    }

    /** The presets the camera holds, as its ptz_preset_list.cgi lists them. */
    private String presetList() {
        try {
            HttpURLConnection list = (HttpURLConnection) new URL("http://127.0.0.1:" + cam.getPort() + "/config/ptz_preset_list.cgi").openConnection();
            // Basic auth with user admin and the shared password, the credentials the camera was
            // started with.
            list.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + BabyCamFlow.PASSWORD).getBytes()));
            return new String(list.getInputStream().readAllBytes());
        } catch (IOException e) {
            // The checked IOException becomes unchecked, so presetList can be called inside the
            // waitFor lambdas.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    @Config(shadows = PcmTrack.class)
    public void aacCameraSoundComesOutOfThePlayerAsPcm() throws Exception {
        // the camera's microphone: a 500 Hz tone, 16 kHz mono ADTS AAC, made once with ffmpeg -f lavfi -i
        // sine=frequency=500:sample_rate=16000:duration=1 -c:a aac -b:a 24k -aac_pns 0 -flags +bitexact -fflags +bitexact -f adts
        // (no noise substitution: jcodec's decoder gives silence for such frames)
        cam.setAacAudio(getClass().getResourceAsStream("/tone500.aac").readAllBytes());
        // The camera reports the same model string the camera is saved with.
        cam.set("/common/info.cgi", "model", "DCS-820L");
        BabyCamFlow.saveCamera(RuntimeEnvironment.getApplication(), cam.getPort(), "DCS-820L");
        // pcm is static, so it is cleared before the live view opens and samples from earlier runs
        // are not counted.
        PcmTrack.pcm.clear();
        BabyCamFlow.openLiveView(BabyCamFlow.openList());
        BabyCamFlow.waitFor(() -> PcmTrack.pcm.size() >= 16000, 30000); // 10 s was once too short in a full run on two cores
        assertTrue("a second of decoded sound reaches the AudioTrack", PcmTrack.pcm.size() >= 16000);
        // Counts sign changes over the first 16000 samples, one second at 16 kHz mono: a 500 Hz
        // tone crosses zero twice a period, about 1000 times, so half the count must be within 25
        // of 500.
        int crossings = 0;
        for (int i = 1; i < 16000; i++)
            if ((PcmTrack.pcm.get(i) >= 0) != (PcmTrack.pcm.get(i - 1) >= 0)) crossings++;
        assertEquals("the camera's 500 Hz tone: two zero crossings a period", 500, crossings / 2.0, 25);
    }

    /** ShadowAudioTrack keeps no 16-bit writes: this keeps their samples. */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * Synchronized because the test polls the list's size while the app's writes add to it.
         */
        static final List<Short> pcm = Collections.synchronizedList(new ArrayList<Short>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = 0; i < size; i++) pcm.add(data[offset + i]);
            return size;
        }
    }

    @Test
    public void clipPlayersButtonsLieApartAndBrowseAndLiveViewLeaveIt() throws Exception {
        UIPlaybackActivity clipList = openClipList();
        ActivityController<UIPlaybackViewActivity> player = openFirstClip(clipList, pickHour(clipList));
        UIPlaybackViewActivity screen = player.get();
        String[] names = {"Live view", "Playback", "Settings", "Play", "Browse"};
        // Play and Browse are views 6 and 7 once the player has laid its bar out
        View[] buttons = {screen.findViewById(R.id.ib_play_mode_liveview), screen.findViewById(R.id.ib_play_mode_playback),
                screen.findViewById(R.id.ib_setting), screen.findViewById(6), screen.findViewById(7)};
        // Each button must be shown with a size and must not overlap any earlier one; with five
        // buttons that is ten pairs.
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(names[i] + " shown with a size", LiteLaunchFixture.shown(buttons[i]));
            for (int j = 0; j < i; j++)
                assertTrue(names[j] + " and " + names[i] + " lie apart", !Rect.intersects(onScreen(buttons[i]), onScreen(buttons[j])));
        }

        // Browse gets a real touch at its centre instead of performClick, so the view lying at
        // that point is the one that must take it.
        touchCentre(screen, buttons[4]);
        Intent back = BabyCamFlow.nextStarted(screen, 5000);
        assertEquals("Browse goes back to the clip list", UIPlaybackActivity.class.getName(), back.getComponent().getClassName());
        // The player is closed before the next clip list opens, since it keeps its clip list until
        // it closes.
        player.pause().stop().destroy();
        clipList = BabyCamFlow.open(UIPlaybackActivity.class, back).get();
        // A second round with a new clip list, hour and player, this time leaving through Live
        // view.
        player = openFirstClip(clipList, pickHour(clipList));
        touchCentre(player.get(), player.get().findViewById(R.id.ib_play_mode_liveview));
        Intent live = BabyCamFlow.nextStarted(player.get(), 5000);
        assertEquals("Live view opens the live view", UICameraViewActivity.class.getName(), live.getComponent().getClassName());
        player.pause().stop().destroy();
    }

    @Test
    public void pauseThenPlayGoesOnFromWhereTheClipWas() throws Exception {
        UIPlaybackActivity clipList = openClipList();
        UIPlaybackViewActivity player = openFirstClip(clipList, pickHour(clipList)).get();
        final SeekBar bar = player.findViewById(3);
        // The clip is reported as 120000 ms long and already at 30700 ms.
        prepared(player, 120000, 30700);
        BabyCamFlow.waitFor(() -> bar.getProgress() == 25, 5000); // the bar's tick: 30.7 s of 2 min
        assertEquals(25, bar.getProgress());
        player.findViewById(6).performClick(); // pause
        player.findViewById(6).performClick(); // play
        // After pause and play the VideoView is still at 30700 ms rather than back at the start.
        assertEquals(30700, ((VideoView) player.findViewById(1)).getCurrentPosition());
    }

    @Test
    public void seekPreviewShowsTheFramesPastOneThatCannotBeRead() throws Exception {
        UIPlaybackActivity clipList = openClipList();
        final UIPlaybackViewActivity player = openFirstClip(clipList, pickHour(clipList)).get();
        // the clip's frames at 0 and 2 s; the one at 1 s cannot be read
        clipFrame(player, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Bitmap at2 = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        clipFrame(player, 2000000, at2);
        prepared(player, 100000, 0); // the bar's first tick starts reading the frames
        // getBitmapByTime takes seconds: the frame set at 2000000 us is read back at 2.
        BabyCamFlow.waitFor(() -> player.getBitmapByTime(2) != null, 10000);
        player.findViewById(6).performClick(); // pause
        SeekBar bar = player.findViewById(3);
        // Each DPAD_RIGHT press moves the bar one step, so two presses take it from 0 to 2.
        for (int i = 0; i < 2; i++) // the bar moved on to 2 s
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, bar.getProgress());
        Bitmap preview = shown((ImageView) player.findViewById(R.id.videoPreview));
        // sameAs compares pixels and size, so the preview must be the frame at 2 s even though the
        // one at 1 s could not be read.
        assertTrue("the frame at 2 s", preview != null && preview.sameAs(at2));
    }

    @Test
    public void seekPreviewOfATenMinuteClipKeepsItsFramesAtTheThumbnailsWidth() throws Exception {
        UIPlaybackActivity clipList = openClipList();
        final UIPlaybackViewActivity player = openFirstClip(clipList, pickHour(clipList)).get();
        // A 1280x720 frame on a 600000 ms clip, which is ten minutes.
        clipFrame(player, 0, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        prepared(player, 600000, 0);
        BabyCamFlow.waitFor(() -> player.getBitmapByTime(0) != null, 10000);
        int thumbnail = player.findViewById(R.id.clip0).findViewById(R.id.iv_clip_video).getLayoutParams().width;
        Bitmap frame = player.getBitmapByTime(0);
        // The kept frame is scaled to the thumbnail's width with its aspect ratio kept: for a
        // width of 160 that is 160 x 160*720/1280, or 160x90.
        assertEquals(thumbnail + "x" + thumbnail * 720 / 1280, frame.getWidth() + "x" + frame.getHeight());
    }

    /** The frame the media framework reads from the player's clip at the time given (us). */
    private static void clipFrame(UIPlaybackViewActivity player, long timeUs, Bitmap frame) {
        // The retriever is keyed by the clip URI with .mp4 added and by the same Basic header, so
        // the frame is found only when it is asked for with exactly that source and header.
        String clip = player.getIntent().getStringArrayExtra("VIDEO_URI")[0] + ".mp4";
        Map<String, String> auth = Collections.singletonMap("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(("admin:" + BabyCamFlow.PASSWORD).getBytes()));
        ShadowMediaMetadataRetriever.addFrame(clip, auth, timeUs, frame);
    }

    /** The player's video reports the clip ready, as the media framework does: ms long, at the position given. */
    private static void prepared(UIPlaybackViewActivity player, int durationMs, int positionMs) throws IOException {
        // Registers the duration for a source named clip.mp4 and prepares a real MediaPlayer on
        // it, so the shadow reports that length; the player's own clip URI plays no part.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip.mp4"), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource("clip.mp4");
        media.prepare();
        Shadows.shadowOf(media).setCurrentPosition(positionMs);
        // The prepared player is handed straight to the VideoView's own OnPreparedListener.
        Shadows.shadowOf((VideoView) player.findViewById(1)).getOnPreparedListener().onPrepared(media);
    }

    /** From the app's start to the camera's live view, then its Playback button to the clip list. */
    private UIPlaybackActivity openClipList() throws InterruptedException {
        BabyCamFlow.saveCamera(RuntimeEnvironment.getApplication(), cam.getPort());
        UICameraViewActivity live = BabyCamFlow.openLiveView(BabyCamFlow.openList()).get();
        live.findViewById(R.id.ib_play_mode_playback).performClick();
        Intent toPlayback = Shadows.shadowOf(live).getNextStartedActivity();
        assertEquals(UIPlaybackActivity.class.getName(), toPlayback.getComponent().getClassName());
        return BabyCamFlow.open(UIPlaybackActivity.class, toPlayback).get();
    }

    /** The user picks the day and the hour the camera recorded, 2026-01-02, 10:00 ~ 11:00; gives the list of its two clips. */
    private static GridView pickHour(UIPlaybackActivity playback) throws InterruptedException {
        // The calendar is opened and the date set through the DatePicker, then the Next handler is
        // called directly.
        playback.findViewById(R.id.layout_calender).performClick();
        ((DatePicker) playback.findViewById(R.id.dp_date)).updateDate(2026, 0, 2);
        playback.onClickDateNext(null);
        UIPickerView hours = playback.findViewById(R.id.pv_duration_view);
        // The hour row at position 10 is clicked with position and id 10.
        hours.performItemClick(hours.getAdapter().getView(10, null, hours), 10, 10);
        playback.findViewById(R.id.btn_ok).performClick();
        final GridView clips = playback.findViewById(R.id.lv_playback_snapshot);
        // The clips load later than the OK tap; exactly two must appear within 10000 ms.
        BabyCamFlow.waitFor(() -> clips.getAdapter().getCount() == 2, 10000);
        assertEquals(2, clips.getAdapter().getCount());
        return clips;
    }

    /** Taps the list's first clip; gives the player it opens, once its bar (Browse: view 7) is laid out. */
    private static ActivityController<UIPlaybackViewActivity> openFirstClip(UIPlaybackActivity clipList, GridView clips) throws InterruptedException {
        // The grid's first child must be laid out and shown before it can be touched at its
        // centre.
        BabyCamFlow.waitFor(() -> LiteLaunchFixture.shown(clips.getChildAt(0)), 10000);
        touchCentre(clipList, clips.getChildAt(0));
        Intent toPlayer = BabyCamFlow.nextStarted(clipList, 5000);
        assertEquals(UIPlaybackViewActivity.class.getName(), toPlayer.getComponent().getClassName());
        ActivityController<UIPlaybackViewActivity> player = BabyCamFlow.open(UIPlaybackViewActivity.class, toPlayer);
        BabyCamFlow.waitFor(() -> LiteLaunchFixture.shown(player.get().findViewById(7)), 10000);
        return player;
    }

    /** A finger put down and lifted at the view's centre on screen, given to the window: what lies there takes it. */
    private static void touchCentre(Activity screen, View view) {
        assertTrue(LiteLaunchFixture.shown(view));
        View window = screen.getWindow().getDecorView();
        Rect at = onScreen(view), origin = onScreen(window);
        // Coordinates are relative to the window's origin: a view from left 100 to right 300 in a
        // window whose left is 20 gets x = 200 - 20 = 180.
        float x = at.exactCenterX() - origin.left, y = at.exactCenterY() - origin.top;
        long now = SystemClock.uptimeMillis();
        // DOWN, then UP 50 ms later at the same point, sent to the decor view so normal hit
        // testing picks the view that takes them.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a list takes its row's tap once the press has shown for its time
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    /**
     * Null unless the view is visible and holds a BitmapDrawable, so a drawable of any other kind
     * counts as not yet loaded.
     */
    private static Bitmap shown(ImageView view) {
        return view.getVisibility() == View.VISIBLE && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
