/*
 * Builds a pull-to-refresh list screen on top of BaseFragment's view creation. onCreateView takes
 * the inflated root and finds the MyScrollList in it. It passes any header texts to MyScrollList's
 * class-level setters, installs the adapter from createAdapter, and registers this fragment as the
 * refresh listener only when isRefreshable is true. It then applies the bottom bar config, and
 * onStop later resets the refresh header.
 */
package com.drarano.framework.ui;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.drarano.framework.ui.control.MyScrollList;
import com.drarano.framework.log.Logger;

/**
 * Fragment that show a list view 
 *
 */
public abstract class BaseListFragment extends BaseFragment implements MyScrollList.RefreshListener {
	
	
	private MyScrollList listView;

	private View rootView;
	
	
	/**
	 * Captions for the three pull states, passed to MyScrollList as given.
	 */
	public static class ListRefreshTexts {
		public String releaseText;
		public String pullText;
		public String refreshingText;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_base_list;		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		listView = (MyScrollList) rootView.findViewById(R.id.myListView);
		
		ListRefreshTexts texts = getHeaderTexts();
		// A null result skips all three setters, so the list keeps whatever captions were set
		// before.
		if( texts != null ) {
			MyScrollList.setReleaseToRefreshText(texts.releaseText);
			MyScrollList.setPullRefreshText(texts.pullText);
			MyScrollList.setRefreshingText(texts.refreshingText);
		}
		
		
		listView.setAdapter(createAdapter());
		
		if( isRefreshable() ) listView.setOnRefreshListener(this);
		
		applyBottomBarConfig( getBottomBarConfig() );
		
		return rootView;
	}	
	
	
	
	protected void stopRefresh() {
		// listView is null until onCreateView has run, so earlier calls do nothing.
		if (listView != null) {
			listView.resetHeader();
		}
	}


	/** The rows a screen shows above its list (a scanning row); hidden with it. */
	protected ViewGroup getListContainer() {
		return (ViewGroup) rootView.findViewById(R.id.listContainer);
	}

	public MyScrollList getListView() {
		return this.listView;
	}
	
	
	@Override
	public void onStop() {
		// A failure while resetting the header is logged, so super.onStop still runs.
		try {
			stopRefresh();
		} catch (Exception e) {
			Logger.error("FragmentBaseList", "onStop", e.getMessage());
			e.printStackTrace();
		}
		super.onStop();
	}
	
	
	protected abstract ListAdapter createAdapter();
	
	protected abstract boolean isRefreshable();
	
	protected abstract BaseListFragment.ListRefreshTexts getHeaderTexts();
	
	
}
