/*
 * Hosts one fragment per tab behind a TabHost. onCreateView finds the tabhost, registers this
 * fragment as its change listener and calls setup. It then adds getTabCount tabs whose ids are the
 * prefix plus the index, whose content is the shared realtabcontent view and whose indicator comes
 * from getTabView. onTabChanged reads the index back from the tab id, replaces realtabcontent with
 * that tab's fragment and calls onTabSelected. onViewCreated selects the initial tab, and
 * onDestroyView clears the tabs and the stored fragments.
 */
package com.drarano.framework.ui;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.drarano.framework.log.Logger;

import java.util.ArrayList;

public abstract class TabFragment extends BaseFragment implements
		TabHost.OnTabChangeListener {

	final String logTag = "FragmentBaseTab";

	private TabHost tabHost;
	private View rootView;

	/**
	 * Null fragments are skipped, so list positions match tab indexes only when every tab supplies
	 * a fragment.
	 */
	private ArrayList<Fragment> tabFragments;

	/**
	 * Set from getTabCount in onCreateView; onViewCreated uses it to range-check the initial tab.
	 */
	private int tabCount = 0;
	
	private String tabPrefix = "tabindex";


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_base_tab;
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
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	protected abstract int getTabCount();

	protected abstract View getTabView(int position);

	protected abstract int getInitialTab();

	protected abstract Fragment getTabFragment(int tab);
	
	protected abstract void onTabSelected( int position );

	/**
	 * Returns 0 when the lookup throws, for example after onDestroyView has cleared tabHost.
	 */
	public int getCurrentTabIndex() {
		int maxIndex = 0;
		try {
			maxIndex = tabHost.getCurrentTab();
		} catch (Exception e) {
			Logger.error(logTag, "getCurrentSel", e.getMessage());
			e.printStackTrace();
		}
		return maxIndex;
	}

	public void setTabIndex(int index) {
		try {
			// After onDestroyView, tabHost is null and this call does nothing.
			if (tabHost != null) {				
				tabHost.setCurrentTab(index);
				
			}
		} catch (Exception e) {
			Logger.error(logTag, "setTabIndex", e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		int selTabIndex = getInitialTab();
		// An out-of-range initial tab is ignored.
		if (selTabIndex >= 0 && selTabIndex < tabCount)
			tabHost.setCurrentTab(selTabIndex);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		tabHost.setup();

		tabFragments = new ArrayList<Fragment>();

		tabCount = getTabCount();

		setupTabs();

		return rootView;
	}

	public void setTabWidgetVisible(boolean visible) {
		try {
			if (visible) {
				tabHost.getTabWidget().setVisibility(View.VISIBLE);
			} else {
				tabHost.getTabWidget().setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Logger.error(logTag, "tabWidgetVisibility", e.getMessage());
			e.printStackTrace();
		}
	}

	private void setupTabs() {
		for (int i = 0; i < tabCount; i++) {

			Fragment f = getTabFragment(i);

			if (f != null)
				tabFragments.add(f);

			TabHost.TabSpec tab = tabHost.newTabSpec(tabPrefix + i);
			// Every tab shares the realtabcontent view; what it shows is swapped by fragment
			// transactions in onTabChanged.
			tab.setContent(new TabHost.TabContentFactory() {

				@Override
				public View createTabContent(String tag) {
					return rootView.findViewById(R.id.realtabcontent);
				}
			});

			View v = getTabView(i);
			if (v != null) {
				tab.setIndicator(v);
			} else {
				// Tabs without a custom view fall back to a plain text label.
				tab.setIndicator("item");
			}

			tabHost.addTab(tab);

		}

	}

	// Tab ids are the prefix followed by the tab index
	@Override
	public void onTabChanged(String tabId) {
		if( tabPrefix.length() >= 1) {
			// For the id tabindex3, this yields 3.
			String sIndex = tabId.substring(tabPrefix.length());
			if (sIndex != null && sIndex.length() > 0) {
				int index = Integer.parseInt(sIndex);
				// An index with no stored fragment leaves the content as it is, but onTabSelected
				// is still called.
				if (index >= 0 && index < tabFragments.size()) {
					FragmentManager m = getActivity().getFragmentManager();
					FragmentTransaction ft = m.beginTransaction();
					Fragment t = tabFragments.get(index);
					ft.replace(R.id.realtabcontent, t);
					ft.commit();
				}
				onTabSelected(index);
			}
		}
	}

	/**
	 * Stores other at tabPosition, returns the fragment it replaced and puts other into
	 * realtabcontent at once, whichever tab is selected. With no stored fragments, it returns null
	 * and changes nothing.
	 */
	protected Fragment replaceTabFragment(int tabPosition, Fragment other) {
		Fragment old = null;
		if (tabFragments != null && tabFragments.size() > 0) {
			old = tabFragments.set(tabPosition, other);
			if (tabPosition >= 0 && tabPosition < tabFragments.size()) {
				FragmentManager m = getActivity().getFragmentManager();
				FragmentTransaction ft = m.beginTransaction();
				Fragment t = tabFragments.get(tabPosition);
				ft.replace(R.id.realtabcontent, t);
				ft.commit();
			}
		}
		return old;
	}

	
	@Override
	public void onDestroyView() {
		// Tabs and stored fragments are dropped with the view; onCreateView builds fresh ones.
		tabHost.clearAllTabs();
		tabHost = null;
		tabFragments.clear();
		super.onDestroyView();
	}

	
}
