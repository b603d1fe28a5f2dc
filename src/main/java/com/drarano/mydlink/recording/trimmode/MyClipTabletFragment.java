/*
 * Uses the tablet layout and has no top bar, because createBarConfig returns null. The search
 * button instead swaps between a cancel image while searching and a calendar image otherwise.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.view.View;

import com.drarano.framework.ui.CallbackFragment.BarConfig;

public class MyClipTabletFragment extends MyClipFragment {
	
	    @Override
	    protected void setSearchMode(boolean mode) {
	        searchMode = mode;
	        if (mode) {
	            searchButton.setImageDrawable(getResources().getDrawable(R.drawable.cancel_button_selector));
	            deviceView.setVisibility(View.GONE);
                capacityLayout.setVisibility(View.GONE);
	        } else {
	            searchButton.setImageDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));

	            deviceView.setVisibility(View.VISIBLE);
                capacityLayout.setVisibility(View.VISIBLE);
	        }
	    }

	    @Override
	    protected int getLayoutId() {

	        return R.layout.fragment_myclip_tablet;
	    }
   
		@Override
		protected BarConfig createBarConfig() {
			return null;
		}
}
