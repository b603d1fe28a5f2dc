package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.drarano.mydlink.common.TimezoneUtil;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The camera settings list (name, switches) and its timezone and camera password screens, against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingFragmentTest {
	private CameraSettingsFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new CameraSettingsFixture();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	private DeviceSettingFragment openSettings() throws Exception {
		fixture.openFromMenu(R.string.settings);
		DeviceSettingFragment settings = (DeviceSettingFragment) fixture.current();
		fixture.waitFor("the timezone row", () -> CameraSettingsFixture.hasRow(settings, 2));
		return settings;
	}

	@Test
	public void timezonePickedFromTheSettingsIsSetOnTheCamera() throws Exception {
		DeviceSettingFragment settings = openSettings();
		fixture.waitFor("the detection rows", () -> CameraSettingsFixture.hasRow(settings, 4)
				&& CameraSettingsFixture.hasRow(settings, 5) && CameraSettingsFixture.hasRow(settings, 6));
		assertEquals("21", TimezoneUtil.getInstance().getSelectedTimezone().index);

		fixture.clickRow(settings, 2);
		CameraTimezoneFragment zones = (CameraTimezoneFragment) fixture.current();
		int pick = -1;
		for (int i = 0; i < TimezoneUtil.getInstance().getTimezones().size(); i++) {
			if (!TimezoneUtil.getInstance().getTimezones().get(i).index.equals("21")) {
				pick = i;
				break;
			}
		}
		String wanted = TimezoneUtil.getInstance().getTimezones().get(pick).index;
		fixture.clickRow(zones, pick);
		zones.getView().findViewById(R.id.btnRight).performClick();
		fixture.waitFor("the camera's new timezone", () -> wanted.equals(fixture.camera.get("/config/datetime.cgi", "timezone")));
		fixture.waitFor("the shared selection", () -> wanted.equals(TimezoneUtil.getInstance().getSelectedTimezone().index));
	}

	private ChangeCameraPasswordFragment openChangePassword() throws Exception {
		DeviceSettingFragment settings = openSettings();
		fixture.clickRow(settings, 16);
		assertTrue(fixture.current() instanceof ChangeCameraPasswordFragment);
		return (ChangeCameraPasswordFragment) fixture.current();
	}

	private void type(ChangeCameraPasswordFragment screen, String current, String changed, String confirm) {
		((EditText) screen.getView().findViewById(R.id.edtCurrentPassword)).setText(current);
		((EditText) screen.getView().findViewById(R.id.edtNewPassword)).setText(changed);
		((EditText) screen.getView().findViewById(R.id.edtConfirmPassword)).setText(confirm);
		screen.getView().findViewById(R.id.btnOK).performClick();
		fixture.idle();
	}

	@Test
	public void cameraPasswordIsChangedFromTheSettings() throws Exception {
		ChangeCameraPasswordFragment screen = openChangePassword();
		type(screen, CameraSettingsFixture.PASSWORD, "n3w-secret", "n3w-secret");
		fixture.waitFor("the camera's new password", () -> "n3w-secret".equals(fixture.camera.getPassword()));
		fixture.waitFor("the change reported", () -> "B0:C5:54:11:22:33".equals(
				fixture.host.getDataManager().getData("id_change_camera_password")));
	}

	@Test
	public void emptyOrMismatchedNewPasswordIsRefused() throws Exception {
		ChangeCameraPasswordFragment screen = openChangePassword();
		EditText changed = (EditText) screen.getView().findViewById(R.id.edtNewPassword);
		EditText confirm = (EditText) screen.getView().findViewById(R.id.edtConfirmPassword);
		EditText current = (EditText) screen.getView().findViewById(R.id.edtCurrentPassword);

		type(screen, CameraSettingsFixture.PASSWORD, "", "");
		assertNotNull(changed.getError());
		type(screen, CameraSettingsFixture.PASSWORD, "n3w-secret", "other-one");
		assertNotNull(confirm.getError());
		type(screen, "wrong-one", "n3w-secret", "n3w-secret");
		assertNotNull(current.getError());
		Thread.sleep(300);
		fixture.idle();
		assertEquals(CameraSettingsFixture.PASSWORD, fixture.camera.getPassword());
		assertSame(screen, fixture.current());
	}

	@Test
	public void cameraRenamedFromTheSettingsTakesTheNewName() throws Exception {
		DeviceSettingFragment settings = openSettings();
		fixture.clickRow(settings, 1);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.editInput)).setText("Playroom");
		rename.findViewById(R.id.buttonR).performClick();
		fixture.waitFor("the camera's new name", () -> "Playroom".equals(fixture.camera.get("/config/camera_info.cgi", "name")));
		fixture.waitFor("the device's new name", () -> "Playroom".equals(fixture.device.getName()));
	}

	@Test
	public void lullabyLedAndPrivacyModeRowsSwitchTheCamera() throws Exception {
		DeviceSettingFragment settings = openSettings();
		fixture.waitFor("the LED and privacy rows", () -> CameraSettingsFixture.hasRow(settings, 7) && CameraSettingsFixture.hasRow(settings, 15));

		fixture.switchRow(settings, 7);
		fixture.waitFor("the camera's LED off", () -> "off".equals(fixture.camera.get("/config/led.cgi", "led")));
		fixture.switchRow(settings, 15);
		fixture.waitFor("the camera's privacy mode on", () -> "yes".equals(fixture.camera.get("/config/privacy.cgi", "enable")));
	}
}
