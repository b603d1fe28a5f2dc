/*
 * Shows a four-page swipeable tutorial. onCreate inflates one layout per page into a
 * ViewPagerAdapter, binds a circle page indicator to the pager, and routes each page change into
 * jumpToPosition. jumpToPosition hides the cancel button on the last page unless the activity was
 * opened with the ACTIVITY_BACK_TO_PAGE extra, and on tablets it scales the neighbouring pages
 * down. Both exit handlers finish the activity, and unless it is going back they first start the
 * camera list with the mydlink job.
 */
package com.drarano.mydlinkbaby.tutorial;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.jalsalor.ui.UIManager;
import com.thridparty.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class UITutorialActivity extends Activity{
	private ViewPagerAdapter _viewPagerAdapter;
	private CirclePageIndicator _indicator;
	private LayoutInflater _inflater;
	private ImageButton _ibCancel;
	/**
	 * Placeholder sizes that onCreate always replaces with density-scaled values; on a phone at
	 * density 2 the width becomes 622 px and the height 440 px.
	 */
	private int _baseWidth=1200;
	private int _baseHeight=900;
	/**
	 * True when the ACTIVITY_BACK_TO_PAGE extra is set. The last page's start button is then
	 * hidden, jumpToPosition leaves the cancel button as it is, and closing just finishes without
	 * launching the camera list.
	 */
	private boolean _needGoBack=false;
	private ViewPager _viewPager;
	private Button _btnStartBabycam;
	private Core _system;
	private float _density;
	@Override
	public void onBackPressed() {
		// Back key is ignored on the tutorial
	}
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		_system=Core.getCoreInstance();
		_density=getResources().getDisplayMetrics().density;
		_needGoBack=getIntent().getBooleanExtra("ACTIVITY_BACK_TO_PAGE", false);

		if(!_system.isTablet())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			_baseWidth=(int) (311*_density);
			_baseHeight=(int) (220*_density);
		}
		else
		{
			_baseWidth=(int) (600*_density);
			_baseHeight=(int) (450*_density);
		}
		setContentView(R.layout.tutorial_activity_main);
		_ibCancel=(ImageButton)findViewById(R.id.ib_cancel);
		_viewPager = (ViewPager)findViewById(R.id.view_pager);
		_viewPagerAdapter = new ViewPagerAdapter();
		_viewPager.setAdapter(_viewPagerAdapter);
		// The inflater must be set before addFilelist, which uses it to inflate each page.
		_inflater= getLayoutInflater();
		List<Integer> imageList = new ArrayList<Integer>();
		imageList.add(R.layout.tutorial_view1);
		imageList.add(R.layout.tutorial_view2);
		imageList.add(R.layout.tutorial_view3);
		imageList.add(R.layout.tutorial_view4);
		addFilelist(imageList);
		// A limit equal to the page count keeps every page instantiated, so the views scaled in
		// jumpToPosition remain the ones on screen.
		_viewPager.setOffscreenPageLimit(imageList.size());
		if(_system.isTablet() && !UIManager.isPortraitMode(this))
		{
			_viewPager.getLayoutParams();
			int _screenWidthPixels=getResources().getDisplayMetrics().widthPixels;
			// Centres a page of _baseWidth on the screen and then widens the side padding by the
			// part of the width not kept at 0.83 scale. With density 2 (base 1200) on a 2560 px
			// wide screen, (2560-1200)/2 = 680 minus (1200-996) = 204 gives 476 px on each side.
			int _padding=(int)(((_screenWidthPixels-_baseWidth)/2)-(_baseWidth-_baseWidth*0.83));
			_viewPager.setPadding(_padding, 0, _padding, 0);
		}
		_indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		_indicator.setViewPager(_viewPager);
		_indicator.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				jumpToPosition(position);
			}});
			// Applies the cancel-button and scaling state for the first page directly rather than
			// waiting for a page-change event.
			_viewPager.setCurrentItem(0);
			jumpToPosition(0);
	}
    private void jumpToPosition(int position)
	{
    	if(!_needGoBack)
    	{
    		// Index 3 is the last of the four pages added in onCreate.
    		if(position==3)
    			_ibCancel.setVisibility(View.INVISIBLE);
    		else
    			_ibCancel.setVisibility(View.VISIBLE);
    	}
    	if(_system.isTablet())
    	{
			// Shrink the neighbouring pages, show the current one at full size
			View pre=null;
			View mid=null;
			View back=null;
			if(position>0)
				pre=_viewPagerAdapter.getView(position-1);
			mid=_viewPagerAdapter.getView(position);
			if(position+1<_viewPagerAdapter.getCount())
				back=_viewPagerAdapter.getView(position+1);
			if(pre!=null)
			{
				pre.setScaleX(0.8f);
				pre.setScaleY(0.8f);
			}
			mid.setScaleX(1);
			mid.setScaleY(1);
			if(back!=null)
			{
				back.setScaleX(0.8f);
				back.setScaleY(0.8f);
			}
    	}
	}

	public void addFilelist(List<Integer> imageList) {
		for(int resId : imageList) {
			// Each tutorial layout's root must be a RelativeLayout for this cast, and the resource
			// id is kept as the view's tag.
			RelativeLayout view = (RelativeLayout) _inflater.inflate(resId, null);
			view.setTag(resId);
			_viewPagerAdapter.addView(view);
		}
		_viewPagerAdapter.notifyDataSetChanged();

		if(_needGoBack) {
			// Assumes at least four pages and that the fourth layout contains btn_start_babycam;
			// if either is missing, this line throws.
			_btnStartBabycam = (Button)_viewPagerAdapter.getView(3).findViewById(R.id.btn_start_babycam);
			_btnStartBabycam.setVisibility(View.GONE);
		}
	}

	public void onCloseWizard(View view)
	{
		if(!_needGoBack)
		{
			Bundle b=new Bundle();
			b.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_MYDLINK);
			BabyCamUtil.startNewMainActivity(this, UICameraListActivity.class,b);
		}
		finish();
	}

	public void onClickStartBabycam(View view) {
		Bundle b=new Bundle();
		b.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_MYDLINK);
		BabyCamUtil.startNewMainActivity(this, UICameraListActivity.class,b);
		finish();
	}
}
