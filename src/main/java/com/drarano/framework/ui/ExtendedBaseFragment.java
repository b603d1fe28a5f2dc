/*
 * Adds a third title-bar control to the shared fragment frame, a plus image at the right whose
 * clicks reach onRightPlusClick. Its applyBarConfig repeats BaseFragment's bar building: it fills
 * zero colors with theme defaults, hides the system action bar and chooses image over text on each
 * side. It also shows the plus image when rightPlusImageRes is nonzero. Unlike the base version it
 * has no try/catch, so a missing view or resource throws to the caller, which is onCreateView.
 */
package com.drarano.framework.ui;


import com.drarano.mydlinkbaby.R;
import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public abstract class ExtendedBaseFragment extends BaseFragment {
	/**
	 * Called from BaseFragment.onCreateView with the result of createBarConfig, and can be called
	 * again to replace the bar, since the title layout is cleared first.
	 */
	@Override
	protected void applyBarConfig(BarConfig configIn){
		//計算預設屬性值
		BarConfig config = configIn;
		if (config != null) {
			if (config.backgroundColor == 0) config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
			if (config.titleColor == 0) config.titleColor = getResources().getColor(R.color.actionbar_text_color);
			if (config.leftTextColor == 0) config.leftTextColor = getResources().getColor(R.color.actionbar_buttonleft_text_color);
			if (config.rightTextColor == 0) config.rightTextColor = getResources().getColor(R.color.actionbar_buttonright_text_color);
		}

		//System bar
		ActionBar barSys = getActivity().getActionBar();
		if (barSys != null && barSys.isShowing())
			barSys.hide();
		
		//Custom bar
		LayoutInflater inflaterBar = LayoutInflater.from(this.getActivity());
		View layoutBar = inflaterBar.inflate(R.layout.actionbar_base, null);
		TextView barTitle = (TextView)layoutBar.findViewById(R.id.barTitle);
		ImageButton barLeftImage = (ImageButton)layoutBar.findViewById(R.id.barLeftImage);
		ImageButton barRightImage = (ImageButton)layoutBar.findViewById(R.id.barRightImage);
		ImageButton barRightImagePlus = (ImageButton)layoutBar.findViewById(R.id.barRightImagePlus);
		Button barLeftButton = (Button)layoutBar.findViewById(R.id.barLeftButton);
		Button barRightButton = (Button)layoutBar.findViewById(R.id.barRightButton);
		barLeftImage.setVisibility(View.INVISIBLE);
		barRightImage.setVisibility(View.INVISIBLE);
		barRightImagePlus.setVisibility(View.INVISIBLE);
		barLeftButton.setVisibility(View.INVISIBLE);
		barRightButton.setVisibility(View.INVISIBLE);
		// Every control, including the plus image, gets ActionBarClickListener instead of
		// BarClickListener, so the plus image has a handler.
		barLeftImage.setOnClickListener(new ActionBarClickListener());
		barRightImage.setOnClickListener(new ActionBarClickListener());
		barRightImagePlus.setOnClickListener(new ActionBarClickListener());
		barLeftButton.setOnClickListener(new ActionBarClickListener());
		barRightButton.setOnClickListener(new ActionBarClickListener());

		
		//Custom Bar Attributes
		if (config != null) {
			
			barTitle.setText(config.title);
			barTitle.setTextColor(config.titleColor);
			layoutBar.setBackgroundColor(config.backgroundColor);
			
			if (config.leftImageRes != 0) {
				barLeftImage.setBackgroundResource(config.leftImageRes);
				barLeftImage.setVisibility(View.VISIBLE);
			}
			else if (!config.leftText.isEmpty()) {
				barLeftButton.setText(config.leftText);
				barLeftButton.setTextColor(config.leftTextColor);
				barLeftButton.setBackgroundColor(config.backgroundColor);
				barLeftButton.setVisibility(View.VISIBLE);
			}
			
			if (config.rightImageRes != 0) {
				barRightImage.setBackgroundResource(config.rightImageRes);
				barRightImage.setVisibility(View.VISIBLE);
			}
			else if (!config.rightText.isEmpty()) {
				barRightButton.setText(config.rightText);
				barRightButton.setTextColor(config.rightTextColor);
				barRightButton.setBackgroundColor(config.backgroundColor);
				barRightButton.setVisibility(View.VISIBLE);
			}

			// Checked independently of the right image and text, so the plus image can appear
			// alongside either of them.
			if (config.rightPlusImageRes != 0) {
				barRightImagePlus.setBackgroundResource(config.rightPlusImageRes);
				barRightImagePlus.setVisibility(View.VISIBLE);
			}
			
			//Set data
			titleLayout.removeAllViews();
			titleLayout.addView(layoutBar);
			titleLayout.setVisibility(View.VISIBLE);
		}
		else {
			//Not to use Custom Bar
			barTitle.setText("");
			// With a null config the inflated bar is never attached, and the title area is hidden.
			titleLayout.setVisibility(View.GONE);
		}
	}
	
	protected abstract void onRightPlusClick();
	
	/**
	 * Dispatches by view id: left image or button to onLeftBarClick, right image or button to
	 * onRightBarClick, plus image to onRightPlusClick; any other id does nothing.
	 */
	public class ActionBarClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int nViewID = v.getId();
			if(nViewID == R.id.barLeftImage
			|| nViewID == R.id.barLeftButton){
				onLeftBarClick();
			}
			else if(nViewID == R.id.barRightImage
					|| nViewID == R.id.barRightButton){
				onRightBarClick();
			}
			else if (nViewID == R.id.barRightImagePlus) {
				onRightPlusClick();
			}
		}
	}
}
