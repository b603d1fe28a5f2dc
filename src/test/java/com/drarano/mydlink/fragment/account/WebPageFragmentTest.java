/*
 * Checks which URL the web page fragment loads for a given WebKey, and that no timeout timer
 * thread outlives a page that is left while still loading. setUp starts a StandinCloud server and
 * points the two web host properties at its url before the activity is built, and tearDown stops
 * the server and clears both properties. open pushes a fragment holding the key and reads the URL
 * its WebView was last told to load. fetch then requests that URL from the server to check that it
 * serves the page.
 */
package com.drarano.mydlink.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarano.mydlink.dialog.TestDialogHost;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandinCloud;

/**
 * The web pages the account screens open by key, with their hosts pointed by the
 * mydlink.web.account and mydlink.web.help settings at the pages the cloud stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {

    private StandinCloud cloud;
    private TestDialogHost host;

    @Before
    public void setUp() throws Exception {
        cloud = new StandinCloud();
        cloud.start(0);
        // The properties are set after start, because url() comes from the started server, and
        // before any page opens, so the fragment's hosts are this server's.
        System.setProperty("mydlink.web.account", cloud.url());
        System.setProperty("mydlink.web.help", cloud.url());
        host = Robolectric.buildActivity(TestDialogHost.class).setup().get();
        host.getDataManager().putData("id_IsPlusApp", false);
    }

    @After
    public void tearDown() {
        // The server is stopped and both properties are cleared, so a later test starts with no
        // server and neither property set.
        cloud.stop();
        System.clearProperty("mydlink.web.account");
        System.clearProperty("mydlink.web.help");
    }

    private String open(String webKey) {
        Bundle bundle = new Bundle();
        bundle.putString("WebKey", webKey);
        WebPageFragment page = new WebPageFragment();
        page.setArguments(bundle);
        host.pushFragment(page, "WebPage");
        // Runs the push now, so getView below is not null.
        host.getFragmentManager().executePendingTransactions();
        WebView web = (WebView) page.getView().findViewById(R.id.webContent);
        // Robolectric's WebView loads nothing, but its shadow records the URL last passed for
        // loading, and that URL is what the tests compare.
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("text/html"));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void forgotPasswordAndFaqLoadTheStandinPages() throws Exception {
        String forgot = open("WebForgotPW");
        assertTrue(forgot, forgot.startsWith(cloud.url() + "/me/user/forgot_pwd?client_id="));
        assertTrue(forgot, forgot.endsWith("&dtype=lite&redirect_uri=localhost"));
        assertTrue(fetch(forgot).contains("forgot_pwd"));

        String faq = open("WebFAQ");
        assertEquals(cloud.url() + "/help_2/List_FAQ_phone_aLite.html", faq);
        assertTrue(fetch(faq).contains("List_FAQ_phone_aLite.html"));
    }

    /** The timer threads ("Timer-n", the page's timeout timers among them: one per page start) running, but those given. */
    private static List<Thread> timers(List<Thread> but) {
        // java.util.Timer names its threads "Timer-" plus a count, which is how these are picked
        // out; threads in but, taken before the page opened, are left out.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("Timer-") && !but.contains(t)).collect(Collectors.toList());
    }

    /** A page that redirects (two page starts, no finish) and is left before it loads leaves no timeout timer running. */
    @Test
    public void aRedirectingPageLeftBeforeItLoadsLeavesNoTimerRunning() throws Exception {
        // Baseline, so timer threads that were already running are not counted.
        List<Thread> before = timers(Collections.<Thread>emptyList());
        open("WebFAQ");
        WebView web = (WebView) host.getCurrentFragment().getView().findViewById(R.id.webContent);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Two starts with no onPageFinished between them are what a redirect looks like to the
        // client.
        client.onPageStarted(web, cloud.url() + "/help_2/List_FAQ_phone_aLite.html", null);
        client.onPageStarted(web, cloud.url() + "/help_2/List_FAQ_phone_aLite.html?lang=en", null);
        host.onBackPressed();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, idling the main looper so work posted to it runs, until
        // every new timer thread has ended.
        while (!timers(before).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Compared as a string, so a failure lists the threads still alive.
        assertEquals("[]", timers(before).toString());
    }
}
