/*
 * Shows a static description screen for deleting the account, with a titled action bar and a
 * bottom bar that has only an OK button. Pressing OK returns to the previous screen through
 * goBack. The bar handlers for the other buttons are left empty, and this screen sends no request
 * of its own.
 */
package com.drarano.mydlink.fragment.account;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

public class DeleteAccountFragment extends BaseFragment{

	View rootView;
	RelativeLayout delAccountLayout;
	
	@Override
	protected int getLayoutId() {
		return R.layout.menu_myprofile_delaccount_desc;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		delAccountLayout = (RelativeLayout) rootView.findViewById(R.id.relativeDelAccount);
		// On large screens the container gets a white background. The null check skips layouts
		// that lack relativeDelAccount.
		if(delAccountLayout!= null && LiteUtils.isLargeScreen(getActivity())){
			delAccountLayout.setBackgroundColor(Color.WHITE);			
		}
		return rootView;
	}

   @Override
   protected boolean showHeader() {
       return false;
   }

   @Override
   protected BarConfig createBarConfig() {
       BarConfig config = new BarConfig();
       config.titleColor=getResources().getColor(R.color.actionbar_text_color);
       config.backgroundColor=getResources().getColor(R.color.actionbar_background_color);
       config.title = getString(R.string.btn_del_account);
       return config;
   }

   @Override
   protected BottomBarConfig getBottomBarConfig() {
       BottomBarConfig config = new BottomBarConfig();
       config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
       config.okText= getString(R.string.ok);
       return config;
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
      // Only navigates back and leaves the account unchanged.
      goBack();
   }

}
