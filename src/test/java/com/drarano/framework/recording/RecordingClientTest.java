package com.drarano.framework.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarano.framework.http.ConnectionConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandinRouter;

/** Reads the router's local recorder events through RecordingClient, logging in for its session cookie. */
@RunWith(RobolectricTestRunner.class)
public class RecordingClientTest {

    private static CommandResult query(int port, String password) throws InterruptedException {
        ConnectionConfig config = new ConnectionConfig();
        config.httpPort = port;
        config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
        config.password = password;
        config.timeoutMs = 5000;
        HashMap<String, String> params = new HashMap<>();
        params.put(RecordingManager.channelKey, "0");
        params.put(RecordingManager.timeFromKey, "1000");
        params.put(RecordingManager.timeToKey, "2000");
        List<CommandResult> results = new ArrayList<>();
        new RecordingClient(0, config).queryEvents(params, results::add);
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return results.get(0);
    }

    @Test
    public void eventsAreReadAfterLoginAndAWrongPasswordIsRefused() throws Exception {
        StandinRouter router = new StandinRouter("routerpw");
        router.addRecording(1, 1200, 30);
        router.addRecording(2, 1500, 20);
        router.addRecording(1, 9000, 10);
        int port = router.start(0);
        try {
            assertFalse(query(port, "nope").success);
            CommandResult result = query(port, "routerpw");
            assertTrue(result.success);
            List<?> events = (List<?>) result.data.get(RecordingManager.dataKey);
            assertEquals(2, events.size());
            assertEquals(1500, ((Map<?, ?>) events.get(1)).get(RecordingManager.timestampKey));
        } finally {
            router.stop();
        }
    }
}
