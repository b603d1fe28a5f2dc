/*
 * Shows the user's cameras four at a time in a swipeable pager of CamMultiviewFragment pages, with
 * dot indicators, previous/next arrows and info/mute action-bar buttons. All pages share four
 * MediaView instances, and the page count is the device count divided by four, rounded up. Page
 * changes, arrow and bar clicks and the pages' callbacks are posted as Action messages to
 * ActionHandler, which runs them on the thread that built the fragment. Four readiness flags,
 * reset on each page change and set by the pages' connection callback, lock paging, buttons and
 * back navigation until all four views report. Going back asks the current page to goBack; its
 * onDestroyRequested callback, or a wait-dialog timeout, then releases the views and pops the
 * fragment.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.log.Logger;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.common.MyViewPager;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MultiviewFragment extends BaseFragment implements View.OnClickListener {

	private static String logTag = "CamMultiviewPager";

	/**
	 * Loading dialog shown while the current page shuts down; created on first use in
	 * showWaitView.
	 */
	protected DialogCallback waitView;
	/**
	 * Pages report to the host through this interface: shutdown finished, the four views'
	 * connection state, and a request for the single live view.
	 */
	public interface MultiviewCallback {
		public void onDestroyRequested();

		public void onConnectionChanged(boolean isChecked1, boolean isChecked2, boolean isChecked3, boolean isChecked4);

		public void onLiveView();
	}

	/**
	 * The ordinal is used as Message.what, and handleMessage turns it back with Action.values().
	 */
	private enum Action {
		PAGESCROLL, PAGEIDLE, PAGEPREVIOUS, PAGENEXT, PERFORMINFO, PERFORMSOUND, STARTCONNECT, LIVEVIEW
	}
	private LinearLayout dotsLayout;
	private ImageView[] dots;
	
	private MyViewPager viewPager;
	private PageAdapter pageAdapter;
	private List<Fragment> fragments;

	private AppState cameraData;

	/**
	 * Created once and handed to every page, so the pages draw into the same four views.
	 */
	private MediaView mediaView1, mediaView2, mediaView3, mediaView4;
	/**
	 * MAC of the device selected on entry, without colons and in lowercase, compared in onDestroy
	 * to detect a change of selection.
	 */
	private String macAddress = "";

	private int previousPage = 0;
	private int activePage = 0;
	private int pageCount = 0;

	/**
	 * Built in the field initializer, so the Handler is tied to the looper of the thread
	 * constructing the fragment.
	 */
	private final ActionHandler actionHandler = new ActionHandler(this);

	/**
	 * Each flag is true once the matching view has reported its connection state.
	 */
	private boolean isCheck1 = false;
	private boolean isCheck2 = false;
	private boolean isCheck3 = false;
	private boolean isCheck4 = false;
	/**
	 * Set when the live view is opened, so onPause keeps the screen-on flag and the landscape
	 * orientation.
	 */
	private boolean liveViewRequested = false;

	/**
	 * The system recreates the fragment through this constructor. It takes the device the user
	 * opened last, the one the live view handed over.
	 */
	public MultiviewFragment() {
		this(FeatureFlags.getAppState());
	}

	public MultiviewFragment(AppState cameraData) {
		this.cameraData = cameraData;
	}

	/**
	 * Only affects the first page shown if called before onCreateView; afterwards the pager's own
	 * selection drives activePage.
	 */
	public void setActivePage(int index) {
		activePage = index;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cam_multiview_base;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before the layout is used, because it computes pageCount, which the dots and pages
		// below need.
		initCameraData();
		View result = super.onCreateView(inflater, container, savedInstanceState);
		
		dotsLayout = (LinearLayout) getContentView().findViewById(R.id.layoutDots);
		dots = new ImageView[pageCount];
		for(int i = 0; i < pageCount; i++){
			dots[i]  = new ImageView(getActivity()); 	
			dots[i].setBackgroundResource(R.drawable.btn_radio);
			dots[i].setSelected(false);             
			LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tp.setMargins(5, 1, 5, 1);
			dots[i].setLayoutParams(tp);
				dotsLayout.addView(dots[i]);
		}
		 // Requires at least one page; updatePageState moves the selection when the page changes.
		 dots[0].setSelected(true);
		
		previousButton = (ImageView) getContentView().findViewById(R.id.imgPrevious);
		nextButton = (ImageView) getContentView().findViewById(R.id.imgNext);

		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		previousButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		
		// The previous arrow is hidden on the first page and the next arrow on the last.
		if (activePage == 0)
			previousButton.setVisibility(View.INVISIBLE);

		if (activePage >= pageCount - 1)
			nextButton.setVisibility(View.INVISIBLE);

		// Created only when missing, so a recreated view reuses the same MediaViews.
		if (mediaView1 == null) {
			mediaView1 = new MediaView(getActivity());
			mediaView1.setUseMatrix(true);
		}
		if (mediaView2 == null) {
			mediaView2 = new MediaView(getActivity());
			mediaView2.setUseMatrix(true);
		}
		if (mediaView3 == null) {
			mediaView3 = new MediaView(getActivity());
			mediaView3.setUseMatrix(true);
		}
		if (mediaView4 == null) {
			mediaView4 = new MediaView(getActivity());
			mediaView4.setUseMatrix(true);
		}

		fragments = createPages();
		// Below API 17 android.app.Fragment has no getChildFragmentManager, so the pages go to the
		// activity's manager.
		if(Build.VERSION.SDK_INT < 17){
			pageAdapter = new PageAdapter(getFragmentManager(), fragments);
		}else{
			pageAdapter = new PageAdapter(getChildFragmentManager(), fragments);
		}
		viewPager = (MyViewPager) getContentView().findViewById(R.id.viewPager);
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setCurrentItem(activePage);
		viewPager.setPagingEnabled(true);
		return result;
	}

	private void initCameraData() {
		if (cameraData != null) {
			setData("id_camera_data", cameraData);
			setData("id_activepage", Integer.valueOf(activePage));

			// Example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
			macAddress = cameraData.getDevice().getMacAddress().replace(":", "").toLowerCase();
			if (cameraData.getDevices().size() >= 1) {
				// Example: 5 devices give ceil(1.25) = 2 pages, and 4 devices give 1.
				pageCount = (int) Math.ceil(cameraData.getDevices().size() / 4.0);
			}

			// Sound starts on (mute not selected) and the info overlay starts off.
			ViewManager.setRelayFlag(true);
			ViewManager.setLoginFlag(false);
		}
	}

	private List<Fragment> createPages() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		for (int i = 0; i < pageCount; i++) {
			CamMultiviewFragment fragment = CamMultiviewFragment.newInstance(i);
			fragment.setActivePage(activePage);
			fragment.setViews(mediaView1, mediaView2, mediaView3, mediaView4);
			fragment.setListener3(new PagerCallback());
			fragments.add(fragment);
		}
		return fragments;
	}

	private void updatePageState() {
		// Clearing the flags and posting STARTCONNECT locks navigation until the new page reports
		// all four views.
		isCheck1 = false;
		isCheck2 = false;	
		isCheck3 = false;
		isCheck4 = false;
		actionHandler.sendMessage(actionHandler.obtainMessage(Action.STARTCONNECT.ordinal(), null));
		if (previousPage != activePage) {
			// instantiateItem returns the adapter's existing fragment for that position.
			CamMultiviewFragment fragment = (CamMultiviewFragment) pageAdapter.instantiateItem(viewPager, previousPage);
			if (fragment != null) {
				ViewManager.setRelayFlag(true);
				// Sound and info are reset and the old page's streams paused before it is left.
				muteButton.setSelected(false);
				ViewManager.setLoginFlag(false);
				infoButton.setSelected(false);
				fragment.updateControllers();
				fragment.pauseAll();
				fragment.setActivePage(activePage);
				fragment.onPause();
			}
		}
		previousButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		if(activePage == 0)
			previousButton.setVisibility(View.INVISIBLE);
		if(activePage >= pageCount - 1)
			nextButton.setVisibility(View.INVISIBLE);
		for(int i = 0; i < pageCount; i++){
			dots[i].setSelected(false);
		}
		dots[activePage].setSelected(true);
	}

	private void resumePage() {
		// Called once scrolling has settled, and hands the shared MediaViews to the now-current
		// page before resuming it.
		CamMultiviewFragment fragment = (CamMultiviewFragment) pageAdapter.instantiateItem(viewPager, activePage);
		if (fragment != null) {
			fragment.setActivePage(activePage);
			fragment.setViews(mediaView1, mediaView2, mediaView3, mediaView4);
			fragment.onResume();
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int state) {
			Logger.info(logTag, "onPageScrollStateChanged", "state " + state);
			// Only the idle state resumes a page, so a swipe still in progress does not start
			// streams.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				 actionHandler.sendMessage(actionHandler.obtainMessage(Action.PAGEIDLE.ordinal(), null));
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			Logger.info(logTag, "onPageSelected", "position=" + position + ", nActivePage=" + activePage);
			// The old page is saved before activePage changes, so updatePageState can pause it.
			previousPage = activePage;
			activePage = position;
			setData("id_activepage", Integer.valueOf(activePage));
			actionHandler.sendMessage(actionHandler.obtainMessage(Action.PAGESCROLL.ordinal(), null));
		}
	}

	/**
	 * Returns the prebuilt page list instead of creating fragments on demand.
	 */
	private class PageAdapter extends FragmentPagerAdapter {

		private List<Fragment> pages;

		public PageAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			pages = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return pages.get(position);
		}

		@Override
		public int getCount() {
			return pages.size();
		}
	}

	private class PagerCallback implements MultiviewCallback {

		@Override
		public void onDestroyRequested() {
			readyToDestroy();
		}

		@Override
		public void onConnectionChanged(boolean isChecked1, boolean isChecked2, boolean isChecked3, boolean isChecked4) {
			Logger.info(logTag, "onStartConnection", "isCheck " + isChecked1 + " " + isChecked2 + " " + isChecked3 + " " + isChecked4);
			MultiviewFragment.this.isCheck1 = isChecked1;
			MultiviewFragment.this.isCheck2 = isChecked2;
			MultiviewFragment.this.isCheck3 = isChecked3;
			MultiviewFragment.this.isCheck4 = isChecked4;

			actionHandler.sendMessage(actionHandler.obtainMessage(Action.STARTCONNECT.ordinal(), null));
		}

		@Override
		public void onLiveView() {
			// Set before the message is posted, so the onPause caused by pushing the live view
			// sees it.
			liveViewRequested = true;
			actionHandler.sendMessage(actionHandler.obtainMessage(Action.LIVEVIEW.ordinal(), null));
		}
	}

	private static class ActionHandler extends Handler {

		/**
		 * A weak reference lets the fragment be collected while messages are pending; when it is
		 * gone the message is ignored.
		 */
		private final WeakReference<MultiviewFragment> fragmentRef;

		public ActionHandler(MultiviewFragment fragment) {
			fragmentRef = new WeakReference<MultiviewFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				MultiviewFragment fragment = fragmentRef.get();
				if (fragment != null) {
					Action action = Action.values()[msg.what];
					if (action == Action.PAGESCROLL) {
						fragment.updatePageState();
					} else if (action == Action.PAGEIDLE) {
						fragment.resumePage();
					} else if (action == Action.PAGEPREVIOUS) {
						// The arrows obey the same lock as swiping.
						if (fragment.viewPager.getPagingEnabled())
							fragment.viewPager.setCurrentItem(fragment.viewPager.getCurrentItem() - 1, true);
					} else if (action == Action.PAGENEXT) {
						if (fragment.viewPager.getPagingEnabled())
							fragment.viewPager.setCurrentItem(fragment.viewPager.getCurrentItem() + 1, true);
					} else if (action == Action.STARTCONNECT) {
						fragment.updateNavigation();
					} else if (action == Action.LIVEVIEW) {
						fragment.pushFragment(new CamLiveviewPlusFragment(fragment.cameraData), "CamLiveviewPlus");
					} else if (action == Action.PERFORMINFO) {
						fragment.toggleInfo();

					} else if (action == Action.PERFORMSOUND) {
						fragment.toggleSound();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(logTag, "mActionHandler", "Exception: " + e.getMessage());
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	@Override
	protected void onOkClick() {
	}

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {
	}

	@Override
	protected BarConfig createBarConfig() {
		// With no cameraData the config is null, and applyBarConfig skips the bar.
		BarConfig config = null;
		if (cameraData != null) {
			config = new BarConfig();
			config.backgroundColor = cameraData.getSelectedIndex();
			config.titleColor = cameraData.getAccentColor();
			config.title = getString(R.string.menu_option_quad_view_text);
		}
		return config;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	 private ImageButton infoButton;
	 private ImageButton muteButton;
	 private ImageView nextButton;
	 private ImageView previousButton;

	@Override
	protected void applyBarConfig(BarConfig barConfig) {
		// infoButton and muteButton are assigned only here; toggleInfo, toggleSound,
		// updatePageState and updateNavigation rely on this having run.
		if (getActivity() != null && cameraData != null) {
			View actionBar = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_tablet, null);
			ViewGroup title = getTitleLayout();
			TextView viewTitle = (TextView) actionBar.findViewById(R.id.barTitle);
			
			ImageButton btn01 = (ImageButton) actionBar.findViewById(R.id.barRightImage3);
			ImageButton btn02 = (ImageButton) actionBar.findViewById(R.id.barRightImage4);
			btn01.setVisibility(View.GONE);
			btn02.setVisibility(View.GONE);
			infoButton = (ImageButton) actionBar.findViewById(R.id.barRightImage1);
			muteButton = (ImageButton) actionBar.findViewById(R.id.barRightImage2);

			infoButton.setBackgroundResource(R.drawable.btn_actionbar_info);
			muteButton.setBackgroundResource(R.drawable.btn_actionbar_mute);

			infoButton.setVisibility(View.VISIBLE);
			muteButton.setVisibility(View.VISIBLE);
			infoButton.setSelected(ViewManager.getLoginFlag());
			// Mute shows selected when the relay flag is off.
			muteButton.setSelected(!ViewManager.getRelayFlag());

			if (barConfig != null) {
				viewTitle.setText(barConfig.title);
				viewTitle.setTextColor(barConfig.titleColor);
				actionBar.setBackgroundColor(barConfig.backgroundColor);
				title.removeAllViews();
				title.addView(actionBar);
				title.setVisibility(View.VISIBLE);
			}

			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click posts from a new thread, and the handler runs the action on its
					// own looper.
					new Thread(new Runnable() {
						@Override
						public void run() {
							actionHandler.sendMessage(actionHandler.obtainMessage(Action.PERFORMINFO.ordinal(), null));
						}
					}).start();

				}
			});
			muteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							actionHandler.sendMessage(actionHandler.obtainMessage(Action.PERFORMSOUND.ordinal(), null));
						}
					}).start();
				}
			});
		}
	}

	private void toggleInfo() {
		// Flips the info overlay flag and pauses the current page's streams, which makes the page
		// pick up the new state.
		ViewManager.setLoginFlag(!ViewManager.getLoginFlag());
		infoButton.setSelected(ViewManager.getLoginFlag());

		CamMultiviewFragment fragment = (CamMultiviewFragment) pageAdapter.instantiateItem(viewPager, activePage);
		if (fragment != null) {
			fragment.pauseAll();
		}
	}

	private void toggleSound() {
		// Flips sound and lets the current page refresh its controls.
		ViewManager.setRelayFlag(!ViewManager.getRelayFlag());
		muteButton.setSelected(!ViewManager.getRelayFlag());

		CamMultiviewFragment fragment = (CamMultiviewFragment) pageAdapter.instantiateItem(viewPager, activePage);
		if (fragment != null) {
			fragment.updateControllers();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Arrow clicks become PAGEPREVIOUS or PAGENEXT, which move the pager only while paging is
		// enabled.
		if (id == R.id.imgPrevious) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					actionHandler.sendMessage(actionHandler.obtainMessage(Action.PAGEPREVIOUS.ordinal(), null));
				}
			}).start();
		} else if (id == R.id.imgNext) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					actionHandler.sendMessage(actionHandler.obtainMessage(Action.PAGENEXT.ordinal(), null));
				}
			}).start();
		}
	}

	// Navigation stays disabled until all four views have reported their connection state.
	private void updateNavigation() {
		try {
			if (isCheck1 && isCheck2 && isCheck3 && isCheck4) {
				viewPager.setPagingEnabled(true);
				previousButton.getBackground().setAlpha(255);
				previousButton.setEnabled(true);
				nextButton.getBackground().setAlpha(255);
				nextButton.setEnabled(true);
				infoButton.getBackground().setAlpha(255);
				infoButton.setEnabled(true);
				muteButton.getBackground().setAlpha(255);
				muteButton.setEnabled(true);
			} else {
				viewPager.setPagingEnabled(false);
				// Alpha 102 of 255 is 40% opacity, the dimmed look of the locked controls.
				previousButton.getBackground().setAlpha(102);
				previousButton.setEnabled(false);
				nextButton.getBackground().setAlpha(102);
				nextButton.setEnabled(false);
				infoButton.getBackground().setAlpha(102);
				infoButton.setEnabled(false);
				muteButton.getBackground().setAlpha(102);
				muteButton.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "onStartConnection", "Exception: " + e.getMessage());
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(logTag, "onResume", "start");
        // Cleared here, because returning from the live view resumes this fragment.
        liveViewRequested = false;  
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(logTag, "onPause", "start");
        // When leaving for the live view, the screen stays on and in landscape. Otherwise both are
        // undone, unless night mode keeps the orientation.
        if(!liveViewRequested)
        {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (cameraData != null  && !cameraData.isNightModeOn())
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

	@Override
	public void popFragment() {
		// Back is ignored until all four views are ready. The fragment is popped later in
		// readyToDestroy, through the page's callback or the wait timeout.
		if (isCheck1 && isCheck2 && isCheck3 && isCheck4) {
			Logger.debug(logTag, "goBack", "start");
			CamMultiviewFragment fragment = (CamMultiviewFragment) pageAdapter.instantiateItem(viewPager, activePage);
			if (fragment != null) {
				showWaitView(true, "");
				fragment.goBack();
			}
		}
	}

	public void readyToDestroy() {
		Logger.debug(logTag, "readyToDestroy", "start");
		if(mediaView1 != null){
			// Each shared view is released once, here, not by the pages.
			mediaView1.releaseViews();
		}
		if(mediaView2 != null){
			mediaView2.releaseViews();
		}
		if(mediaView3 != null){
			mediaView3.releaseViews();
		}
		if(mediaView4 != null){
			mediaView4.releaseViews();
		}
		// Uses super.popFragment because this class's own popFragment only starts the shutdown.
		showWaitView(false, "");

		super.popFragment();
	}

	@Override
	public void onDestroy() {
		Logger.debug(logTag, "onDestroy", "start");

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (cameraData != null  && !cameraData.isNightModeOn()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The pager is dropped and the page list emptied.
		viewPager.removeAllViews();
		viewPager = null;
		fragments.clear();

		// In night mode a change of selected device while here is reported to the activity with
		// the new MAC.
		if(cameraData!= null  && cameraData.isNightModeOn()){
			String current = cameraData.getDevice().getMacAddress().replace(":", "").toLowerCase();
			if (macAddress.equals(current) == false){
				((DialogHost)getActivity()).handleEvent("id_changeselection", current);
			}
		}
		super.onDestroy();
		// Runs after super.onDestroy, so the master view is requested once this fragment is torn
		// down.
		if(cameraData!= null  && cameraData.isNightModeOn()){
			((DialogHost)getActivity()).handleMasterView("id_show_masterview", null);
		}
	}
	
	protected void showWaitView(boolean show, String text) {
		try {
			if (show) {
				// The dialog is built once; later calls only change its text.
				if (waitView == null) {
					waitView = ((DialogHost) getActivity()).createLoadingDialog(text, WaitViewHelper.waitTimeoutMs, new WaitCancelListener());
				} else {
					waitView.onMessage(text == null ? "" : text);
				}
				if (waitView.isCancelable() == false) {
					waitView.onOpen();
				}
			} else {
				// Closes only a cancelable dialog and clears the reference so the next show builds
				// a new one.
				if (waitView != null && waitView.isCancelable()) {
					waitView.onClose();
					waitView = null;
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, "showWaitView", "Exception: " + e.getMessage());
			// The reference is dropped, so the next show builds a new dialog.
			waitView = null;
			e.printStackTrace();
		}
	}

	private class WaitCancelListener implements LoadingDialogs.TimeoutListener {

		@Override
		public void onTimeout() {
			// If the page never reports shutdown, the timeout releases the views and pops anyway.
			readyToDestroy();
		}
	}
}
