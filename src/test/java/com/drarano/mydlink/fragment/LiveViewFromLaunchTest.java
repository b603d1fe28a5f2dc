package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlinkbaby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Live view's ways to other jobs, from the app's start (LaunchActivity, then MainActivity) against the
 * camera, DCP and cloud stand-ins: the tablet live view's Settings button (and its Upgrade and Remove
 * after a visit to Settings), Back to the local list, whose camera row opens the camera again, and the register icon
 * of a camera not yet joined to an account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class LiveViewFromLaunchTest extends LiteLaunchFixture {

	@Before
	public void setUp() {
		cdn.setConfig(LiveViewControlsTest.CONFIG);
	}

	/** A large screen: the intro's OK, the local list beside its detail, the camera's row and password: the tablet live view, whose bar buttons each show their own word and colour; the settings page's bar has no Multiview button. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void theTabletLiveViewsSettingsButtonOpensTheCamerasSettings() throws Exception {
		CamLiveviewFragment live = tabletLiveView();
		assertEquals(R.layout.cam_liveview_tablet, live.getLayoutId());
		// the tablet bar's buttons (live view, playback, settings, multiview, remove, upgrade): each shown one with a size, its own word and colour
		java.util.Set<Object> apart = new java.util.HashSet<>();
		int shownButtons = 0;
		for (int id : new int[]{R.id.barRightImage1, R.id.barRightImage2, R.id.barRightImage3, R.id.barRightImage4, R.id.barRightImageRemove, R.id.barRightImageUpgrade}) {
			View button = main.findViewById(id);
			if (button.isShown()) {
				assertTrue(shown(button) && apart.add(button.getContentDescription()) && apart.add(colour(id)));
				shownButtons++;
			}
		}
		assertTrue(shownButtons >= 4);
		int liveViewSelected = colour(R.id.barRightImage1); // live view is the current page
		// the tablet bar's third button: Settings (the first is live view, the second playback)
		tap(main.findViewById(R.id.barRightImage3));
		waitFor(() -> find(DeviceSettingFragment.class) != null && shown(find(DeviceSettingFragment.class).getView()));
		// the settings page's bar: live view drawn as not selected
		assertTrue(colour(R.id.barRightImage1) != liveViewSelected);
		// and no Multiview button, which the settings page does not handle (live view's code shows it where it applies)
		assertFalse(shown(main.findViewById(R.id.barRightImage4)));
	}

	/** A large screen: live view, the bar's Settings, back with its Live view; then Upgrade opens the firmware page, and (back again) Remove the remove page, not the settings page once more. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void afterSettingsAndBackTheBarsUpgradeAndRemoveOpenTheirOwnPages() throws Exception {
		tabletLiveView();
		tap(main.findViewById(R.id.barRightImage3)); // Settings
		waitFor(() -> detail() instanceof DeviceSettingFragment && shown(detail().getView()));
		backToLiveViewAndTap(R.id.barRightImageUpgrade, CamFirmwareFragment.class);
		backToLiveViewAndTap(R.id.barRightImageRemove, CamRemoveDeviceFragment.class);
	}

	/** A large screen: the camera's row, its live view, Back; the same row again opens the camera again (its password prompt). */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void afterBackFromTheLiveViewTheCamerasRowOpensItAgain() throws Exception {
		tabletLiveView();
		backLandsOn(LocalDeviceFragment.class);
		tap(row(find(LocalDeviceFragment.class).getListView(), "DCS-825L"));
		waitFor(() -> shown(R.id.input_device_password) != null
				&& shown(shown(R.id.input_device_password).findViewById(R.id.input_device_password)));
	}

	/** The bar's Live view, then the bar button given: its page is in front, also once the live view's stopped stream has been handled. */
	private void backToLiveViewAndTap(int button, Class<?> page) throws Exception {
		tap(main.findViewById(R.id.barRightImage1)); // Live view
		waitFor(() -> detail() instanceof CamLiveviewFragment && shown(detail().getView()));
		waitForMjpegFrames(find(CamLiveviewFragment.class));
		tap(main.findViewById(button));
		waitFor(() -> page.isInstance(detail()) && find(CamLiveviewFragment.class) == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.getFragmentManager().executePendingTransactions();
		assertTrue(page.isInstance(detail()) && shown(detail().getView()));
	}

	/** A large screen: the intro's OK, the local list beside its detail, the camera's row and password: its live view, once it shows the stream. */
	private CamLiveviewFragment tabletLiveView() throws Exception {
		launchMain();
		tap(main.getCurrentFragment().getView().findViewById(R.id.btnOK));
		waitFor(() -> find(LocalDeviceFragment.class) != null && find(LocalDeviceFragment.class).getView() != null
				&& row(find(LocalDeviceFragment.class).getListView(), "DCS-825L") != null);
		openCamera(find(LocalDeviceFragment.class), "campw1");
		waitFor(() -> find(CamLiveviewFragment.class) != null && find(CamLiveviewFragment.class).getView() != null);
		CamLiveviewFragment live = find(CamLiveviewFragment.class);
		waitForMjpegFrames(live);
		return live;
	}

	/** The page in front on a large screen: the one in the detail pane, beside the list. */
	private android.app.Fragment detail() {
		return main.getFragmentManager().findFragmentById(R.id.viewContentSlave);
	}

	/** The colour a bar button's placeholder draws now. */
	private int colour(int id) {
		return ((android.graphics.drawable.GradientDrawable) main.findViewById(id).getBackground().getCurrent()).getColor().getDefaultColor();
	}

	/** A phone: the camera the DCP scan found is not joined to an account, so live view shows the register icon. */
	@Test
	public void theRegisterIconOfACameraNotYetJoinedOpensTheJoinPage() throws Exception {
		CamLiveviewFragment live = liveView();
		View register = live.getView().findViewById(R.id.imgRegister);
		waitFor(register::isShown);
		tap(register);
		// the join's first step: the page that asks for the camera's password, with Cancel and Join
		waitFor(() -> find(JoinToMydlinkFragment.class) != null && shown(find(JoinToMydlinkFragment.class).getView()));
		assertTrue(shown(find(JoinToMydlinkFragment.class).getView().findViewById(R.id.input_device_password)));
	}
}
