/*
 * Drives the motion, sound and temperature detection screens, reached from rows 4, 5 and 6 of the
 * settings list, against a StandinCamera. Each test edits on a sub-screen, goes back, then applies
 * on the parent screen. The edited values live in the fixture AppState's config, in fields such as
 * sdStatus, contrast, sharpness and hue. The tests wait on these fields to know the camera's
 * settings have loaded, and each test ends by reading back what the camera received.
 */
package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.drarano.mydlink.fragment.view.MotionDetection;
import com.drarano.mydlink.fragment.view.SoundDetection;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Motion, sound and temperature detection screens, opened from the settings list, against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DetectionSettingsTest {
	private CameraSettingsFixture fixture;
	private DeviceSettingFragment settings;

	@Before
	public void setUp() throws Exception {
		fixture = new CameraSettingsFixture();
		fixture.openFromMenu(R.string.settings);
		settings = (DeviceSettingFragment) fixture.current();
		// All three rows are awaited before any test clicks one, since clickRow fails on a missing
		// row.
		fixture.waitFor("the detection rows", () -> CameraSettingsFixture.hasRow(settings, 4)
				&& CameraSettingsFixture.hasRow(settings, 5) && CameraSettingsFixture.hasRow(settings, 6));
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	/**
	 * Taps the centre of one cell of the 5 by 5 grid with a down and an up at the same spot. For a
	 * view 500 pixels wide, column 4 lands at x = 4.5 * 100 = 450.
	 */
	private void touch(MotionDetection view, int row, int column) {
		float x = (column + 0.5f) * view.getWidth() / 5, y = (row + 0.5f) * view.getHeight() / 5;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void motionDetectionWithItsAreaAndSensitivityIsSetOnTheCamera() throws Exception {
		// Read before the screen opens, to check the screen loads the camera's mask into the
		// config's deviceName.
		String cameraMask = fixture.camera.get("/config/motion.cgi", "mbmask");
		fixture.clickRow(settings, 4);
		MotionDetectionFragment motion = (MotionDetectionFragment) fixture.current();
		fixture.waitFor("the camera's motion settings", () -> cameraMask.equals(fixture.state.getConfig().deviceName));
		// The area row is absent while detection is off; switching row 0 on below brings it.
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
		// After Clear every cell is off, so only the first (top-left) and last (bottom-right) of
		// the 25 characters are 1.
		assertEquals("1000000000000000000000001", grid.getMaskString());
		((SeekBar) area.getView().findViewById(R.id.sliderSensitivity)).setProgress(70);
		fixture.back();

		assertTrue(fixture.current() == motion);
		// The right button is Apply; the camera's enable switch is awaited, then its sensitivity
		// and mask are checked.
		fixture.press(motion, R.id.btnRight);
		fixture.waitFor("the camera's motion switch", () -> "yes".equals(fixture.camera.get("/config/motion.cgi", "enable")));
		assertEquals("70", fixture.camera.get("/config/motion.cgi", "sensitivity"));
		String row0 = "FF00000000", row4 = "00000000FF", empty = "0000000000";
		// Builds the expected mask as thirty lines of ten characters by repeating each of the five
		// grid rows six times. The first row is marked at its start for the top-left cell, the
		// last row at its end for the bottom-right cell, and the middle three are empty.
		StringBuilder expected = new StringBuilder();
		for (String row : new String[] {row0, empty, empty, empty, row4}) {
			for (int i = 0; i < 6; i++) {
				expected.append(row);
			}
		}
		assertEquals(expected.toString(), fixture.camera.get("/config/motion.cgi", "mbmask"));
	}

	@Test
	public void aDiscardedEditAfterASavedSensitivityReturnsToTheSavedSensitivity() throws Exception {
		fixture.clickRow(settings, 4);
		MotionDetectionFragment motion = (MotionDetectionFragment) fixture.current();
		// sdStatus reaching 50 is what the test takes as the camera's motion settings having
		// loaded.
		fixture.waitFor("the camera's motion settings", () -> fixture.state.getConfig().sdStatus == 50);
		fixture.switchRow(motion, 0);
		fixture.clickRow(motion, 2);
		((SeekBar) fixture.current().getView().findViewById(R.id.sliderSensitivity)).setProgress(70);
		fixture.back();
		fixture.press(motion, R.id.btnRight);
		fixture.waitFor("the camera's sensitivity", () -> "70".equals(fixture.camera.get("/config/motion.cgi", "sensitivity")));
		// The hidden Apply button marks the end of the save, so the next edit starts from the
		// saved value.
		fixture.waitFor("the save's end: no Apply", () -> !LiteLaunchFixture.shown(motion.getView().findViewById(R.id.btnRight)));

		// a new edit, then Cancel and its discard
		fixture.clickRow(motion, 2);
		((SeekBar) fixture.current().getView().findViewById(R.id.sliderSensitivity)).setProgress(20);
		fixture.back();
		assertTrue(fixture.current() == motion);
		// The left button is Cancel; the right button of its dialog discards the unsaved 20.
		fixture.press(motion, R.id.btnLeft);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonR).performClick();
		fixture.idle();

		fixture.clickRow(motion, 2);
		// The slider reopens at 70, the saved value, not the discarded 20 or the 50 first loaded.
		assertEquals(70, ((SeekBar) fixture.current().getView().findViewById(R.id.sliderSensitivity)).getProgress());
	}

	@Test
	public void soundDetectionWithTheThresholdSetOnTheLiveLevelIsSetOnTheCamera() throws Exception {
		fixture.clickRow(settings, 5);
		SoundDetectionFragment sound = (SoundDetectionFragment) fixture.current();
		// contrast reaching 50 is taken as the sound settings having loaded.
		fixture.waitFor("the camera's sound settings", () -> fixture.state.getConfig().contrast == 50);

		fixture.switchRow(sound, 0);
		fixture.clickRow(sound, 2);
		SoundDetectLevelFragment level = (SoundDetectLevelFragment) fixture.current();
		// Waits until the level screen has begun asking the camera for its live sound level.
		fixture.waitFor("the level stream", () -> fixture.camera.requests().stream().anyMatch(r -> r.contains("/dev2/dgsounddb.cgi")));
		SoundDetection graph = (SoundDetection) level.getView().findViewById(R.id.soundView);
		// Draws the graph once, before the touches below aim at where it places the threshold
		// handle.
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
		// the threshold's handle sits at the right of the graph, at the level switching on gave (70 dB)
		float bottom = graph.getHeight() - 60, step = (bottom - 80) / 10;
		// The test places the scale between bottom, 60 pixels above the view's foot, and 80 pixels
		// from the top, in ten steps of 10 dB. With a height of 600, bottom is 540 and a step is
		// 46. The 70 dB handle is grabbed at y = 540 - 322 + 5 = 223 and dropped at 60 dB, y = 540
		// - 276 = 264.
		float x = graph.getWidth() - 70, y = bottom - 70 * step / 10 + 5;
		long now = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, bottom - 60 * step / 10, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bottom - 60 * step / 10, 0));
		// The drag alone sets contrast to 60, before anything is sent.
		assertEquals(60, fixture.state.getConfig().contrast);
		fixture.back();

		assertTrue(fixture.current() == sound);
		fixture.press(sound, R.id.btnRight);
		fixture.waitFor("the camera's sound switch", () -> "yes".equals(fixture.camera.get("/config/audio_detection.cgi", "enable")));
		// The camera receives the dragged 60 as its audio sensitivity.
		assertEquals("60", fixture.camera.get("/config/audio_detection.cgi", "sensitivity"));
	}

	@Test
	public void soundDetectionAppliedAfterTheRecordRowWasTurnedOnAndOffKeepsTheCamerasMotionRecording() throws Exception {
		// Recording is on and triggered by motion before the sound screen opens, so the screen
		// loads it.
		fixture.camera.set("/cgi/admin/recorder.cgi", "enable", "1");
		fixture.camera.set("/cgi/admin/recorder.cgi", "byMotion", "1");
		fixture.clickRow(settings, 5);
		SoundDetectionFragment sound = (SoundDetectionFragment) fixture.current();
		// Besides contrast at 50, flipped is awaited true, which the test ties to the recorder
		// settings set just above.
		fixture.waitFor("the camera's sound settings and recording", () -> fixture.state.getConfig().contrast == 50
				&& fixture.state.getConfig().flipped);

		fixture.switchRow(sound, 0);
		// Row 3, the record row, is present once detection is on.
		assertTrue(CameraSettingsFixture.hasRow(sound, 3));
		// Turned on and straight off again, back to its loaded state, yet the next line expects
		// Apply to show.
		fixture.switchRow(sound, 3);
		fixture.switchRow(sound, 3);
		assertTrue(LiteLaunchFixture.shown(sound.getView().findViewById(R.id.btnRight)));
		fixture.press(sound, R.id.btnRight);
		fixture.waitFor("the camera's sound switch", () -> "yes".equals(fixture.camera.get("/config/audio_detection.cgi", "enable")));
		// The save does send a recorder request; the asserts after the save's end show byMotion
		// and enable left at 1.
		fixture.waitFor("the camera's recording set", () -> fixture.camera.requests().stream().anyMatch(r -> r.contains("recorder.cgi?")));
		fixture.waitFor("the save's end: no Apply", () -> !LiteLaunchFixture.shown(sound.getView().findViewById(R.id.btnRight)));
		assertEquals("1", fixture.camera.get("/cgi/admin/recorder.cgi", "byMotion"));
		assertEquals("1", fixture.camera.get("/cgi/admin/recorder.cgi", "enable"));
	}

	@Test
	public void temperatureRangeInFahrenheitIsSetOnTheCamera() throws Exception {
		fixture.clickRow(settings, 6);
		TempDetectionFragment temperature = (TempDetectionFragment) fixture.current();
		// hue at 30 is taken as the temperature settings having loaded; the asserts below read
		// sharpness as the lower bound and hue as the upper.
		fixture.waitFor("the camera's temperature settings", () -> fixture.state.getConfig().hue == 30);

		fixture.clickRow(temperature, 2);
		TemperatureRangeFragment range = (TemperatureRangeFragment) fixture.current();
		// Fahrenheit converts the stored bounds: 15 * 9 / 5 + 32 = 59 and 30 * 9 / 5 + 32 = 86.
		range.getView().findViewById(R.id.buttonFahrenheit).performClick();
		// 15 to 30 degrees Celsius, shown in Fahrenheit
		assertEquals(59, fixture.state.getConfig().sharpness);
		assertEquals(86, fixture.state.getConfig().hue);
		// Tapping the lower bound opens one dialog holding both the from and to pickers; its right
		// button confirms both.
		range.getView().findViewById(R.id.textLowerBound).performClick();
		fixture.idle();
		Dialog pickers = ShadowDialog.getLatestDialog();
		((NumberPicker) pickers.findViewById(R.id.pickerFrom)).setValue(50);
		((NumberPicker) pickers.findViewById(R.id.pickerTo)).setValue(95);
		pickers.findViewById(R.id.buttonR).performClick();
		fixture.back();

		assertTrue(fixture.current() == temperature);
		fixture.press(temperature, R.id.btnRight);
		// The camera receives the range in Fahrenheit with unit F, and detection turned on, though
		// no switch was tapped in this test.
		fixture.waitFor("the camera's temperature range", () -> "95".equals(fixture.camera.get("/config/thermal_detection.cgi", "high_threshold")));
		assertEquals("50", fixture.camera.get("/config/thermal_detection.cgi", "low_threshold"));
		assertEquals("F", fixture.camera.get("/config/thermal_detection.cgi", "unit"));
		assertEquals("yes", fixture.camera.get("/config/thermal_detection.cgi", "enable"));
	}
}
