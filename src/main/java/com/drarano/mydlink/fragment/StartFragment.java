/*
 * Start page fragment whose hint text and arrow can be hidden, and whose hint text forwards a tap
 * to the fragment listener. The int constructor stores hideMode both in a field and in the
 * arguments Bundle. onCreateView reads the value back from the arguments before deciding, so a
 * fragment rebuilt through the empty constructor behaves the same way. Any non-zero value hides
 * both views alike.
 */
package com.drarano.mydlink.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlinkbaby.R;

public class StartFragment extends BaseFragment {

	private final String tag = "FgmtStart";
	
	TextView pointText;
	ImageView arrowImage;
	/**
	 * 0 leaves the hint and arrow visible; any other value hides them.
	 */
	int hideMode = 0;
	
	public StartFragment() {
		
	}
	
	@SuppressLint("ValidFragment")
	public StartFragment(int arrow) { 
		hideMode = arrow;
		Bundle args = new Bundle();
		args.putInt("hideMode", arrow);
		setArguments(args);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.start_page;
	}


	@Override
	protected BarConfig createBarConfig() {
		BarConfig barConfig = new BarConfig();
		barConfig.title = "";
		// The bar takes its colours from the app's action bar colour resources and has an empty
		// title.
		barConfig.titleColor = getResources().getColor(R.color.actionbar_text_color);
		barConfig.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
		
		return barConfig;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}


	@Override
	protected void onLeftBarClick() {
	
	}


	@Override
	protected void onRightBarClick() {
		
	}

	
	@Override
	protected void onLeftClick() {
		
	}


	@Override
	protected void onRightClick() {
		
	}


	@Override
	protected void onOkClick() {
		
	}


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View startView = super.onCreateView(inflater, container, savedInstanceState);
		pointText = (TextView)startView.findViewById(R.id.pointTxt);
		arrowImage = (ImageView)startView.findViewById(R.id.devicelist_right_arraw);
		
		// A fragment the system recreates through the no-argument constructor gets the value
		// back from its arguments.
		if (getArguments() != null) {
			hideMode = getArguments().getInt("hideMode");
		}
		// Hides the views only after they have been found above, so hidePointText acts on them.
		if (hideMode != 0) {
			hidePointText(hideMode);
		}
		
		// A tap sends the fixed string "bbb" to the listener held by the base class, if one is
		// set.
		pointText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (null != listener) {
					listener.onFragmentData(StartFragment.this, "bbb");
				}
			}
		});
		
		return startView;
	}

	/**
	 * The null checks make this a no-op when it is called before onCreateView has found the views.
	 */
	public void hidePointText(int model) {
		try{  
			if (pointText != null) {
				pointText.setVisibility(View.GONE);
			}
			if (arrowImage != null) {
				arrowImage.setVisibility(View.GONE);
			}
		}catch(Exception exp){  
			Logger.error(tag, "setPointTxt", "setPointTxt exception, msg=");
			Logger.error(tag, "setPointTxt", exp.getMessage());	  
        }  
		
	}
	
	@Override
	protected boolean showHeader() {
		return false;
	}

	

}
