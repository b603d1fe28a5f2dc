/*
 * Tablet orders screen with its own layout. Its search mode leaves the edit box and cancel button
 * as laid out and keeps the icon shown; leaving search only clears the text and keyboard.
 */
package com.drarano.mydlink.cameranvr.subscription;


import com.drarano.mydlinkbaby.R;
import android.view.View;

import com.drarano.framework.common.util.CommonUtils;
public class TabletMyOrdersFragment extends MyOrdersFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_myorders_tablet;
    }

    @Override
    protected void setSearchMode(boolean enable) {
        if (searchMode != enable) {
            searchIcon.setVisibility(View.VISIBLE);

            if (!enable) {
                searchEditText.setText("");
                CommonUtils.hideKeyboard(getActivity());
            }
            searchMode = enable;
        }
    }
}
