/*
 * Checks FcmManager.register under Robolectric when no push token comes back. It registers a
 * listener and pumps the main looper until the registration callback fires. It then asserts an
 * empty token, a false registration, and that nothing was stored under KEY_TOKEN in the PREFS
 * preferences.
 */
package com.drarano.mydlink.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmManagerTest {

	/** The real Firebase (placeholder options, no server) gives no token: the listener hears "" and not registered. */
	@Test
	public void withoutATokenTheListenerGetsAnEmptyOneAndNoRegistration() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// One-element arrays let the anonymous listener write results that the test method reads
		// afterwards.
		final String[] token = new String[1];
		final Boolean[] registered = new Boolean[1];
		FcmManager.getInstance().register(app, new FcmListener() {
			@Override
			public void onTokenReceived(String t) {
				token[0] = t;
			}

			@Override
			public void onRegistered(boolean r) {
				registered[0] = r;
			}
		});
		// Runs up to 250 rounds of 20 ms, about five seconds. Each round idles the main looper so
		// callbacks posted there can run, and the loop stops early once onRegistered has set a
		// value.
		for (int i = 0; i < 250 && registered[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A null here means the callback never came within the wait.
		assertNotNull(registered[0]);
		assertEquals("", token[0]);
		assertFalse(registered[0]);
		assertFalse(app.getSharedPreferences(FcmManager.PREFS, 0).contains(FcmManager.KEY_TOKEN));
	}
}
