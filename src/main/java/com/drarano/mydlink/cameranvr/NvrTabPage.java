/*
 * Routes the NVR tab container by the Integer stored under PAGE_INDEX_KEY. setupView pushes the
 * intro or the tab fragment, or pops, and writes the same value back. IntroFragment rewrites this
 * key before popping back here.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.mydlink.cameranvr.base.NvrBaseFragment;
public class NvrTabPage extends NvrBaseFragment {
	public static String PAGE_INDEX_KEY = "Page_Index";

	@Override
	protected int getLayoutId() {
		return R.layout.nvr_tab;
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected void setupView() {
		Object obj = null;
		try {
			obj = getData(PAGE_INDEX_KEY);
		} catch (Exception ex) {
			obj = null;
		}
		// A missing or non-Integer index gives no destination, so the page pops itself.
		if (obj == null || !(obj instanceof Integer)) {
			popFragment();
			return;
		} else {

			// 1001: intro, 1002: main tab, 3002: settings tab, 2001: leave the page
			int page_index = ((Integer) obj).intValue();
			if (page_index == 1001) {
				pushFragment(new IntroFragment(), "FragmentIntro");
			} else if (page_index == 1002) {
				NvrTabsFragment fragment = new NvrTabsFragment();
				fragment.setTabIndex(0);
				pushFragment(fragment, "NvrPageTab");
			}else if(page_index==3002){
				NvrTabsFragment fragment = new NvrTabsFragment();
				fragment.setTabIndex(2);
				pushFragment(fragment, "NvrPageTab");
			} else if (page_index == 2001) {
				popFragment();
			}
			// Values not listed push nothing but are still written back unchanged.
			try{
				setData(PAGE_INDEX_KEY, Integer.valueOf(page_index));
			}catch(Exception ex)
			{
				
			}
		}

	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		CallbackFragment.BarConfig config = new CallbackFragment.BarConfig();
		config.title = getActivity().getResources().getString(
				R.string.CNVR_TABBAR_TITLE_CNVR);
		return config;
	}

	@Override
	protected void onLeftBarClick() {

	}
	@Override
	protected void onRightBarClick() {

	}

}
