package com.drarano.mydlinkbaby.devicelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkbaby.BabyCamFlow;
import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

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
        BabyCamFlow.reset();
        System.clearProperty("openapi.site");
        cam.stop();
    }

    @Test
    public void savedCameraIsListedAndItsLiveViewPlaysVideoAndSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BabyCamFlow.saveCamera(app, cam.getPort());

        ActivityController<UICameraListActivity> list = BabyCamFlow.openList();
        assertEquals(2, list.getIntent().getIntExtra("ACTIVITY_RUNNING_JOB", 0));
        ListView listView = list.get().findViewById(android.R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Nursery", ((TextView) row.findViewById(R.id.tvRoomName)).getText().toString());

        final AtomicInteger soundBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
                soundBytes.addAndGet(audioData.length);
            }
        });
        BabyCamFlow.openLiveView(list);
        final Device dev = (Device) ((MainApplication) app).getTempProfile().getItem();
        BabyCamFlow.waitFor(() -> dev.getChannels().snapshot() != null && soundBytes.get() > 0, 20000);
        assertNotNull("a video frame from the stand-in", dev.getChannels().snapshot());
        assertTrue("sound from the stand-in", soundBytes.get() > 0);
    }
}
