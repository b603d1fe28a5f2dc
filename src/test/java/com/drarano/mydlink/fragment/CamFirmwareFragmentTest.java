/*
 * Opens the firmware screen from the camera menu with a firmware version set on the device. It
 * checks the version label and that the screen's OK button raises the upgrade event at the host.
 */
package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware screen, opened from the camera menu. */
@RunWith(RobolectricTestRunner.class)
public class CamFirmwareFragmentTest {
	private CameraSettingsFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new CameraSettingsFixture();
		// Set before the menu opens, so the screen reads it when built; the screen shows it with a
		// leading v, as "v1.08".
		fixture.device.setFirmwareVersion("1.08");
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void firmwareVersionIsShownAndUpgradeNowAsksTheHost() throws Exception {
		fixture.openFromMenu(R.string.FIRMWARE_UPGRADE);
		CamFirmwareFragment firmware = (CamFirmwareFragment) fixture.current();
		assertEquals("v1.08", ((TextView) firmware.getView().findViewById(R.id.txtFirmwareVersion)).getText().toString());

		fixture.press(firmware, R.id.btnOK);
		// events is the host's ordered record of every key passed to handleEvent.
		assertTrue(fixture.host.events.contains("id_firmwareupgrade"));
	}
}
