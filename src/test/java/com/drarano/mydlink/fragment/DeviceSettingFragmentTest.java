/*
 * Drives the camera settings page through CameraSettingsFixture: every test opens the page from
 * the menu and waits for its rows to load. It then renames the camera, flips the LED and privacy
 * switches, picks a time zone or changes the camera password, and waits until the camera's stored
 * values follow. openSettings returns the page only once its time-zone row exists. shownRow
 * scrolls a list until the titled row is laid out, since only laid-out children can be found and
 * tapped.
 */
package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ui.BaseListFragment;
import com.drarano.mydlink.common.TimezoneUtil;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The camera settings list (name, switches) and its timezone and camera password screens, against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingFragmentTest {
	/**
	 * Built fresh before each test and stopped after it; the tests reach the camera, host and
	 * device only through it.
	 */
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
		// Row id 2 is the time-zone row; the page fills its rows asynchronously, so callers that
		// need later rows wait for those themselves.
		fixture.waitFor("the timezone row", () -> CameraSettingsFixture.hasRow(settings, 2));
		return settings;
	}

	/** The shown row of the list whose title reads text, once the list is scrolled to the row at position. */
	private View shownRow(BaseListFragment page, int position, String text) throws Exception {
		ListView list = page.getListView();
		// Header views come before the adapter's rows, so the position is shifted by the header
		// count: with one header, position 3 selects list index 4.
		list.setSelection(position + list.getHeaderViewsCount());
		// The selection takes effect only after a layout pass, so the children are searched again
		// until the row appears.
		fixture.waitFor("the row " + text + " shown", () -> rowSaying(list, text) != null);
		return rowSaying(list, text);
	}

	/**
	 * Only laid-out children are scanned, so a row scrolled off screen gives null, and a title
	 * that is hidden or has no size does not count.
	 */
	private static View rowSaying(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = row.findViewById(R.id.textTitle);
			if (LiteLaunchFixture.shown(title) && text.equals(title.getText().toString())) return row;
		}
		return null;
	}

	/**
	 * A camera on zone index 31, which the app's first list lacked (the page then lost the time-zone row and every
	 * row after it): the row shows the camera's place, the rows after it are there, and a place tapped on the
	 * time-zone page is set on the camera.
	 */
	@Test
	public void timezonePickedFromTheSettingsIsSetOnTheCamera() throws Exception {
		// Set before the page opens, so the page reads this zone on its first load.
		fixture.camera.set("/config/datetime.cgi", "timezone", "31");
		DeviceSettingFragment settings = openSettings();
		// Rows 16, 7 and 15 come after the time-zone row, so their presence shows the list was not
		// cut short at zone 31.
		fixture.waitFor("the rows after the time zone", () -> CameraSettingsFixture.hasRow(settings, 16)
				&& CameraSettingsFixture.hasRow(settings, 7) && CameraSettingsFixture.hasRow(settings, 15));
		// indexOfItemById turns the row id into the adapter position that shownRow expects.
		View zoneRow = shownRow(settings, CameraSettingsFixture.rows(settings).indexOfItemById(2), fixture.host.getString(R.string.timezone));
		TextView place = zoneRow.findViewById(R.id.textDetail);
		assertTrue(LiteLaunchFixture.shown(place));
		assertEquals("Turkey - Istanbul", place.getText().toString());
		// The tap goes to the row's first child, and idle lets the move to the time-zone page
		// finish before current() is read.
		LiteLaunchFixture.tap(((ViewGroup) zoneRow).getChildAt(0));
		fixture.idle();

		CameraTimezoneFragment zones = (CameraTimezoneFragment) fixture.current();
		List<TimezoneUtil.TimezoneEntry> places = TimezoneUtil.getInstance().getTimezones();
		// The place after the current selection is picked so that it differs from the camera's
		// zone, e.g. selected index 10 gives pick 11.
		int pick = places.indexOf(TimezoneUtil.getInstance().getSelectedTimezone()) + 1;
		LiteLaunchFixture.tap(((ViewGroup) shownRow(zones, pick, places.get(pick).name)).getChildAt(0));
		fixture.idle();
		View apply = zones.getView().findViewById(R.id.btnRight);
		// tap asserts that its view is shown, so the test waits for Apply to be shown first.
		fixture.waitFor("Apply shown", () -> LiteLaunchFixture.shown(apply));
		LiteLaunchFixture.tap(apply);
		// The camera stores the entry's index string rather than its name.
		String wanted = places.get(pick).index;
		fixture.waitFor("the camera's new timezone", () -> wanted.equals(fixture.camera.get("/config/datetime.cgi", "timezone")));
		// Besides the camera, the app-wide TimezoneUtil selection must move to the new place.
		fixture.waitFor("the shared selection", () -> wanted.equals(TimezoneUtil.getInstance().getSelectedTimezone().index));
	}

	private ChangeCameraPasswordFragment openChangePassword() throws Exception {
		DeviceSettingFragment settings = openSettings();
		fixture.clickRow(settings, 16);
		assertTrue(fixture.current() instanceof ChangeCameraPasswordFragment);
		return (ChangeCameraPasswordFragment) fixture.current();
	}

	/**
	 * idle runs the screen's checks on the main looper, so any field error is already set when
	 * type returns.
	 */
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
		// one whose Base64 form holds a '+'
		type(screen, CameraSettingsFixture.PASSWORD, "sunny>day", "sunny>day");
		fixture.waitFor("the camera's new password", () -> "sunny>day".equals(fixture.camera.getPassword()));
		// A success is also recorded in the host's data manager under this key, with the camera's
		// MAC as its value.
		fixture.waitFor("the change reported", () -> "B0:C5:54:11:22:33".equals(
				fixture.host.getDataManager().getData("id_change_camera_password")));
	}

	@Test
	public void emptyOrMismatchedNewPasswordIsRefused() throws Exception {
		ChangeCameraPasswordFragment screen = openChangePassword();
		EditText changed = (EditText) screen.getView().findViewById(R.id.edtNewPassword);
		EditText confirm = (EditText) screen.getView().findViewById(R.id.edtConfirmPassword);
		EditText current = (EditText) screen.getView().findViewById(R.id.edtCurrentPassword);

		// Each case is refused at a different field: an empty new password, a confirmation that
		// differs, then a wrong current password.
		type(screen, CameraSettingsFixture.PASSWORD, "", "");
		assertNotNull(changed.getError());
		type(screen, CameraSettingsFixture.PASSWORD, "n3w-secret", "other-one");
		assertNotNull(confirm.getError());
		type(screen, "wrong-one", "n3w-secret", "n3w-secret");
		assertNotNull(current.getError());
		// The sleep and idle give any request that got through time to reach the camera before its
		// password and the open screen are checked.
		Thread.sleep(300);
		fixture.idle();
		assertEquals(CameraSettingsFixture.PASSWORD, fixture.camera.getPassword());
		assertSame(screen, fixture.current());
	}

	@Test
	public void cameraRenamedFromTheSettingsTakesTheNewName() throws Exception {
		DeviceSettingFragment settings = openSettings();
		fixture.clickRow(settings, 1);
		// Row 1 opens the rename prompt as a dialog, so it is found through Robolectric's latest
		// dialog rather than the fragment manager.
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.editInput)).setText("Playroom");
		rename.findViewById(R.id.buttonR).performClick();
		fixture.waitFor("the camera's new name", () -> "Playroom".equals(fixture.camera.get("/config/camera_info.cgi", "name")));
		// The name must reach both the camera's config and the app's device record.
		fixture.waitFor("the device's new name", () -> "Playroom".equals(fixture.device.getName()));
	}

	@Test
	public void lullabyLedAndPrivacyModeRowsSwitchTheCamera() throws Exception {
		DeviceSettingFragment settings = openSettings();
		// These switch rows can arrive after the time-zone row that openSettings waits for.
		fixture.waitFor("the LED and privacy rows", () -> CameraSettingsFixture.hasRow(settings, 7) && CameraSettingsFixture.hasRow(settings, 15));

		// One flip of each row must leave the LED off and privacy mode enabled at the camera.
		fixture.switchRow(settings, 7);
		fixture.waitFor("the camera's LED off", () -> "off".equals(fixture.camera.get("/config/led.cgi", "led")));
		fixture.switchRow(settings, 15);
		fixture.waitFor("the camera's privacy mode on", () -> "yes".equals(fixture.camera.get("/config/privacy.cgi", "enable")));
	}
}
