/*
 * Builds a fragment screen inside a shared frame: a custom title bar at the top, an optional
 * header, the subclass's own layout in the middle, and an optional bottom bar with an OK button,
 * left/right buttons or a custom layout. onCreateView inflates the frame and places the subclass
 * layout inside it. It then asks the subclass through showHeader, getBottomBarConfig and
 * createBarConfig how each part should look. Bottom-bar clicks go to onOkClick, onLeftClick and
 * onRightClick, and title-bar clicks go through BarClickListener to CallbackFragment's bar
 * callbacks. The view fields are set only in onCreateView, so the helpers that use them must run
 * after it.
 */
package com.drarano.framework.ui;


import com.drarano.mydlinkbaby.R;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseFragment extends CallbackFragment{
	/** 底部按鈕足音， 0：Gone 1: ok 2: lr 3: Custom */
	public enum BottomBarMode {BOTTOMBAR_GONE, BOTTOMBAR_ONLY_OK, BOTTOMBAR_BUTTON_LR, BOTTOMBAR_CUSTOM};
	protected abstract boolean showHeader();
	protected abstract BottomBarConfig getBottomBarConfig();
	protected abstract void onOkClick();
	protected abstract void onLeftClick();
	protected abstract void onRightClick();
	
	/**
	 * Holds the custom title bar; each applyBarConfig call replaces its single child, or hides the
	 * layout when the config is null.
	 */
	protected FrameLayout titleLayout;

	/** Hook for a fragment shown again; the base does nothing. */
	public void onShow() {
	}
	
	/**
	 * Inner non-static class, so it is created from inside a fragment instance. Its defaults give
	 * a hidden bar; leftText and rightText are used only in BOTTOMBAR_BUTTON_LR mode, and okText
	 * only in BOTTOMBAR_ONLY_OK mode.
	 */
	public class BottomBarConfig
	{
		public BottomBarMode mode = BottomBarMode.BOTTOMBAR_GONE;
		public String okText = "";
		public String leftText = "Cancel";
		public String rightText = "Apply";
	};
	
	private View contentView;
	private LinearLayout headerLayout, bottomLayout, bottomOkLayout, bottomLeftRightLayout, bottomCustomLayout;
	private Button okButton, leftButton, rightButton;
	
	/**
	 * Overrides without calling CallbackFragment.onCreateView, so the getLayoutId layout is
	 * inflated here as a child of baseContent rather than as the root view.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_base_ex, container, false);
		
		FrameLayout baseContent = (FrameLayout)rootView.findViewById(R.id.baseContent);
		// Inflated against baseContent so its layout params fit the FrameLayout; attach is false
		// because addView on the next line attaches it.
		contentView = LayoutInflater.from(this.getActivity()).inflate(this.getLayoutId(), baseContent, false);
		baseContent.addView(contentView);
		
		titleLayout = (FrameLayout)rootView.findViewById(R.id.titleLayout);
		
		headerLayout = (LinearLayout)rootView.findViewById(R.id.headerLayout);
		if (this.showHeader()) {
			headerLayout.setVisibility(View.VISIBLE);
		} else {
			headerLayout.setVisibility(View.GONE);
		}
		
        bottomLayout = (LinearLayout)rootView.findViewById(R.id.bottomLayout);
        bottomOkLayout = (LinearLayout)rootView.findViewById(R.id.bottomLayout_OnlyOK);
        bottomLeftRightLayout = (LinearLayout)rootView.findViewById(R.id.bottomLayout_BtnLR);
        bottomCustomLayout = (LinearLayout)rootView.findViewById(R.id.bottomLayout_Custom);
        
        // The buttons are looked up inside their own sub-layouts and must exist before
        // applyBottomBarConfig sets their text.
        okButton = (Button)bottomOkLayout.findViewById(R.id.btnOK);
        leftButton = (Button)bottomLeftRightLayout.findViewById(R.id.btnLeft);
        rightButton = (Button)bottomLeftRightLayout.findViewById(R.id.btnRight);
        
        // Each button gets its own listener instance; the listener tells the buttons apart by view
        // id.
        okButton.setOnClickListener(new BottomBarClickListener());
        leftButton.setOnClickListener(new BottomBarClickListener());
        rightButton.setOnClickListener(new BottomBarClickListener());

        // Runs only after all bottom-bar views have been found.
        applyBottomBarConfig(getBottomBarConfig());
		
		// titleLayout must already be set, since applyBarConfig fills or hides it; with the
		// default createBarConfig returning null, the title bar ends up hidden.
		this.applyBarConfig(createBarConfig());
		
		return rootView;
	}
	
	/**
	 * Returns the subclass layout inflated in onCreateView; it is null before that runs.
	 */
	protected View getContentView() {
		return contentView;
	}
	
	protected ViewGroup getHeaderLayout() {
		return headerLayout;
	}
	
	public ViewGroup getTitleLayout() {
		return titleLayout;
	}
	
	/**
	 * Maps btnOK, btnLeft and btnRight to the three abstract click hooks; a view with any other id
	 * is ignored.
	 */
	public class BottomBarClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int nViewID = v.getId();
			if(nViewID == R.id.btnOK){
				onOkClick();
			}
			else if(nViewID == R.id.btnLeft){
				onLeftClick();
			}
			else if(nViewID == R.id.btnRight){
				onRightClick();
			}
		}
	}

	/**
	 * Can be called again after onCreateView to switch modes: it hides all three sub-layouts and
	 * then shows only the one for config.mode. For example, mode BOTTOMBAR_BUTTON_LR with default
	 * texts shows the left/right row labelled "Cancel" and "Apply", while BOTTOMBAR_CUSTOM shows
	 * the custom layout without touching any text.
	 */
	protected void applyBottomBarConfig(BottomBarConfig config) {
		if (config != null) {
			bottomLayout.setVisibility(View.VISIBLE);
			
			bottomOkLayout.setVisibility(View.GONE);
			bottomLeftRightLayout.setVisibility(View.GONE);
			bottomCustomLayout.setVisibility(View.GONE);
			
			if (config.mode == BottomBarMode.BOTTOMBAR_ONLY_OK) {
				bottomOkLayout.setVisibility(View.VISIBLE);
				okButton.setText(config.okText);
			}
			else if (config.mode == BottomBarMode.BOTTOMBAR_BUTTON_LR) {
				bottomLeftRightLayout.setVisibility(View.VISIBLE);
				leftButton.setText(config.leftText);
				rightButton.setText(config.rightText);
			}
			else if (config.mode == BottomBarMode.BOTTOMBAR_CUSTOM) {
				bottomCustomLayout.setVisibility(View.VISIBLE);
			}
			else {
				bottomLayout.setVisibility(View.GONE);
			}
		} else {
			bottomLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only has a visible effect in BOTTOMBAR_ONLY_OK mode, since the OK row is hidden in the other
	 * modes.
	 */
	protected void setOkEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
	}
	
	protected void setLeftRightEnabled(boolean leftEnabled, boolean rightEnabled) {
		leftButton.setEnabled(leftEnabled);
		rightButton.setEnabled(rightEnabled);
	}

	/**
	 * Default of no title bar; subclasses return a BarConfig to show one.
	 */
	@Override
	protected BarConfig createBarConfig() {
		return null;
	}
		
	/**
	 * A color of 0 means "use the theme default" and is overwritten in the caller's object, so
	 * fully transparent black cannot be requested. On each side an image resource wins over text:
	 * a nonzero leftImageRes shows the image button and ignores leftText, and an empty text with
	 * no image leaves that side invisible. The right-plus image is never shown here. Any exception
	 * is printed and swallowed, which can leave the bar half built.
	 */
	@Override
	protected void applyBarConfig(BarConfig configIn){
		try {
			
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
			// All controls start hidden; the config below makes at most one control visible per
			// side.
			barLeftImage.setVisibility(View.INVISIBLE);
			barRightImage.setVisibility(View.INVISIBLE);
			barRightImagePlus.setVisibility(View.INVISIBLE);
			barLeftButton.setVisibility(View.INVISIBLE);
			barRightButton.setVisibility(View.INVISIBLE);
			barLeftImage.setOnClickListener(new BarClickListener());
			barRightImage.setOnClickListener(new BarClickListener());
			barLeftButton.setOnClickListener(new BarClickListener());
			barRightButton.setOnClickListener(new BarClickListener());

			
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
					// The text button takes the bar's background color so it blends into the bar.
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

				
				//Set data
				titleLayout.removeAllViews();
				titleLayout.addView(layoutBar);
				titleLayout.setVisibility(View.VISIBLE);
			}
			else {
				//Not to use Custom Bar
				barTitle.setText("");
				// With a null config the freshly inflated bar is never attached, and the whole
				// title area is hidden.
				titleLayout.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
