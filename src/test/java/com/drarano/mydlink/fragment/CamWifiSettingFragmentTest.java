/*
 * Drives the camera's Wi-Fi screens from the settings list against a StandinCamera. The first test
 * checks that a remote connection leads to the reminder screen. Then, on a local connection, it
 * picks a scanned network, gives its password and applies it. The second test adds a network by
 * hand with its security and encryption. Both read back the camera's wireless.cgi values, and the
 * first also its wireless_ap.cgi switch.
 */
package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The camera's Wi-Fi screen, opened from the settings list, against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CamWifiSettingFragmentTest {
	private CameraSettingsFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new CameraSettingsFixture();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void networkPickedFromTheScanWithItsPasswordIsAppliedAndApModeClosed() throws Exception {
		fixture.openFromMenu(R.string.settings);
		DeviceSettingFragment settings = (DeviceSettingFragment) fixture.current();
		fixture.waitFor("the Wi-Fi row", () -> CameraSettingsFixture.hasRow(settings, 3));
		// The config's serialNumber holds the camera's current network once the list has loaded;
		// the later asserts use it to see the picked network.
		assertEquals("HomeNet", fixture.state.getConfig().serialNumber);

		// reached from afar while the phone is on another network: the same-Wi-Fi reminder
		fixture.device.setConnectionType(TunnelWorker.ConnectionType.TUNNEL_CONN_TYPE_REMOTE);
		fixture.clickRow(settings, 3);
		// While the connection type is remote, the Wi-Fi row leads to the reminder instead of the
		// Wi-Fi screen.
		assertTrue(fixture.current() instanceof CamWifiRemindingFragment);
		fixture.back();

		// Local again, so the same row now opens CamWifiSettingFragment.
		fixture.device.setConnectionType(TunnelWorker.ConnectionType.TUNNEL_CONN_TYPE_LOCAL);
		fixture.clickRow(settings, 3);
		CamWifiSettingFragment wifi = (CamWifiSettingFragment) fixture.current();
		// the switch, then the scanned networks from row 4 on: HomeNet, Neighbour, CoffeeShop
		fixture.waitFor("the scanned networks", () -> CameraSettingsFixture.hasRow(wifi, 6));
		// Row 5 is the second scanned network; tapping it asks for its password in a CustomDialog
		// whose field carries the tag CODE_1703.
		fixture.clickRow(wifi, 5);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) ((CustomDialog) password).findViewByTag(CustomDialog.CODE_1703)).setText("neighbour-key");
		password.findViewById(R.id.buttonR).performClick();
		fixture.idle();
		// Confirming the password makes the pick current in the config before anything reaches the
		// camera.
		assertEquals("Neighbour", fixture.state.getConfig().serialNumber);

		// The right button applies; the camera is awaited for both the new essid and the access
		// point switched off.
		fixture.press(wifi, R.id.btnRight);
		fixture.waitFor("the camera's new network", () -> "Neighbour".equals(fixture.camera.get("/config/wireless.cgi", "essid")));
		fixture.waitFor("the camera's access point off", () -> "off".equals(fixture.camera.get("/config/wireless_ap.cgi", "enable")));
		// No encryption was chosen in this test, yet the camera is expected to get TKIP for the
		// picked network.
		assertEquals("TKIP", fixture.camera.get("/config/wireless.cgi", "encryption"));
	}

	@Test
	public void typedNetworkWithItsSecurityIsApplied() throws Exception {
		// Set to local before opening, so the Wi-Fi row goes straight to the Wi-Fi screen.
		fixture.device.setConnectionType(TunnelWorker.ConnectionType.TUNNEL_CONN_TYPE_LOCAL);
		fixture.openFromMenu(R.string.settings);
		DeviceSettingFragment settings = (DeviceSettingFragment) fixture.current();
		fixture.waitFor("the Wi-Fi row", () -> CameraSettingsFixture.hasRow(settings, 3));
		fixture.clickRow(settings, 3);
		CamWifiSettingFragment wifi = (CamWifiSettingFragment) fixture.current();
		// Waiting for row 7 waits until the list has been built in full.
		fixture.waitFor("the scanned networks", () -> CameraSettingsFixture.hasRow(wifi, 7));

		// "Add Wi-Fi" follows the three networks
		fixture.clickRow(wifi, 7);
		CamWifiManualFragment manual = (CamWifiManualFragment) fixture.current();
		// Row 1 takes the network name and row 4 its password.
		fixture.typeInRow(manual, 1, "Attic");
		fixture.clickRow(manual, 2);
		// Row 2 opens the security choices and the fourth button is picked. Row 3 opens the
		// encryption choices and the second button is picked. The last asserts expect these
		// choices as WPA2-PSK and AES.
		ShadowDialog.getLatestDialog().findViewById(R.id.button4).performClick();
		fixture.clickRow(manual, 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		fixture.typeInRow(manual, 4, "attic-key");
		fixture.press(manual, R.id.btnOK);

		// OK returns to the same Wi-Fi screen instance, so its Apply sends the typed network.
		assertTrue(fixture.current() == wifi);
		fixture.press(wifi, R.id.btnRight);
		fixture.waitFor("the camera's new network", () -> "Attic".equals(fixture.camera.get("/config/wireless.cgi", "essid")));
		assertEquals("AES", fixture.camera.get("/config/wireless.cgi", "encryption"));
		assertEquals("WPA2-PSK", fixture.camera.get("/config/wireless.cgi", "auth"));
	}
}
