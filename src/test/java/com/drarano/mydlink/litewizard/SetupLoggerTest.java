/*
 * Checks SetupLogger end to end against a local cloud account. The test signs in through
 * OpenApiHelper, logs one start entry and 60 progress entries into a directory under the cache,
 * and then sends the logs. The logger is given the signed-in helper, so sign-in is awaited before
 * any logging. waitFor idles the main looper until a condition holds or ten seconds pass, then
 * asserts the condition.
 */
package com.drarano.mydlink.litewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarano.framework.openapi.OpenApiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandinCloud;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The setup log: one file a day, uploaded to the signed-in account in batches of 50 lines, deleted once sent. */
@RunWith(RobolectricTestRunner.class)
public class SetupLoggerTest {
    private StandinCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new StandinCloud();
        cloud.start(0);
        // Points openapi.site at the local cloud; tearDown clears it.
        System.setProperty("openapi.site", cloud.url());
        cloud.addAccount("parent@example.com", "secret123");
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty("openapi.site");
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void logOfTheSetupIsUploadedInBatchesAndThenDeleted() throws Exception {
        WizardWalkTest.Host host = Robolectric.buildActivity(WizardWalkTest.Host.class).setup().get();
        OpenApiHelper api = new OpenApiHelper(host, OpenApiHelper.AppType.LITE_RETAIL);
        List<Object> signedIn = new ArrayList<Object>();
        // The first listener callback marks sign-in as done; its data is not inspected.
        api.addListener((id, data) -> signedIn.add(data));
        api.getUserTokenByUserPass(cloud.url(), "parent@example.com", "secret123", 1019);
        waitFor(() -> !signedIn.isEmpty());

        File dir = new File(host.getCacheDir(), "setuplog-test");
        SetupLogger logger = new SetupLogger(host, api, dir.getPath());
        logger.logAppStart();
        for (int i = 0; i < 60; i++) {
            logger.logProgress(i);
        }
        // All entries go into one file.
        assertEquals(1, dir.list().length);

        logger.sendLogs();
        // The directory empties only once every batch has been sent.
        waitFor(() -> dir.list().length == 0);
        int uploads = 0;
        for (String r : cloud.requests()) {
            if (r.equals("POST /me/log")) uploads++;
        }
        // With one line per call, 61 lines make a batch of 50 and a batch of 11, which is two
        // uploads.
        assertEquals(2, uploads);
    }
}
