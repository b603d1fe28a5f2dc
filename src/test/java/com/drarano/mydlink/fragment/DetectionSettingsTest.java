package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.drarano.mydlink.fragment.view.MotionDetection;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Motion, sound and temperature detection screens, opened from the settings list, against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DetectionSettingsTest {
	private CameraSettingsFixture fixture;
	private DeviceSettingFragment settings;

	@Before
	public void setUp() throws Exception {
		fixture = new CameraSettingsFixture();
		settings = fixture.open(new DeviceSettingFragment(), "CamSettings");
		fixture.waitFor("the detection rows", () -> CameraSettingsFixture.hasRow(settings, 4)
				&& CameraSettingsFixture.hasRow(settings, 5) && CameraSettingsFixture.hasRow(settings, 6));
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	private void touch(MotionDetection view, int row, int column) {
		float x = (column + 0.5f) * view.getWidth() / 5, y = (row + 0.5f) * view.getHeight() / 5;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void motionDetectionWithItsAreaAndSensitivityIsSetOnTheCamera() throws Exception {
		String cameraMask = fixture.camera.get("/config/motion.cgi", "mbmask");
		fixture.clickRow(settings, 4);
		MotionDetectionFragment motion = (MotionDetectionFragment) fixture.current();
		fixture.waitFor("the camera's motion settings", () -> cameraMask.equals(fixture.state.getConfig().deviceName));
		assertTrue(!CameraSettingsFixture.hasRow(motion, 2));

		fixture.switchRow(motion, 0);
		fixture.clickRow(motion, 2);
		ActiveAreaFragment area = (ActiveAreaFragment) fixture.current();
		MotionDetection grid = (MotionDetection) area.getView().findViewById(R.id.motionView);
		// the camera's whole-picture mask shows as every cell on
		assertEquals("1111111111111111111111111", grid.getMaskString());
		area.getView().findViewById(R.id.txtClear).performClick();
		touch(grid, 0, 0);
		touch(grid, 4, 4);
		assertEquals("1000000000000000000000001", grid.getMaskString());
		((SeekBar) area.getView().findViewById(R.id.sliderSensitivity)).setProgress(70);
		fixture.back();

		assertTrue(fixture.current() == motion);
		fixture.press(motion, R.id.btnRight);
		fixture.waitFor("the camera's motion switch", () -> "yes".equals(fixture.camera.get("/config/motion.cgi", "enable")));
		assertEquals("70", fixture.camera.get("/config/motion.cgi", "sensitivity"));
		String row0 = "FF00000000", row4 = "00000000FF", empty = "0000000000";
		StringBuilder expected = new StringBuilder();
		for (String row : new String[] {row0, empty, empty, empty, row4}) {
			for (int i = 0; i < 6; i++) {
				expected.append(row);
			}
		}
		assertEquals(expected.toString(), fixture.camera.get("/config/motion.cgi", "mbmask"));
	}
}
