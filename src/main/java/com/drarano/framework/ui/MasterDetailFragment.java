/*
 * Hosts a two-pane screen, placing child fragments into a master FrameLayout and a detail
 * FrameLayout with replace transactions on the activity's FragmentManager. onCreateView reads the
 * master and detail tag lists, binds the pane views, adds optional headers, installs the master
 * fragment and shows the default detail. Children that implement CallbackFragment get this
 * fragment as their listener, and their add requests are routed by tag to the master pane, to the
 * detail pane or to the activity. onPop and popToMaster pop the activity back stack but stop at
 * this fragment's own entry.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarano.framework.log.Logger;

import java.util.List;

public abstract class MasterDetailFragment extends BaseFragment implements CallbackFragment.ChildListener, CallbackFragment.FragmentDataListener {
	
	
	LinearLayout masterLayout;
	LinearLayout detailLayout;
	LinearLayout separatorLayout;
	LinearLayout masterHeaderLayout;
	LinearLayout slaveHeaderLayout;
	
	FrameLayout masterContent;
	FrameLayout slaveContent;
	
	Fragment masterFragment;
	Fragment detailFragment;
	Fragment defaultDetailFragment;
	
	int transactionId;
	
	/**
	 * Tags whose add requests go to the master pane or to the detail pane; both lists are reloaded
	 * on each view creation.
	 */
	List<String> masterTags;
	List<String> detailTags;
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_base_master_detail;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		

		masterTags = getMasterTags();
		detailTags = getDetailTags();
		
		bindViews(v);
		
		return v;
	}	
	
	
	private void bindViews( View v ) {
		masterLayout = (LinearLayout) v.findViewById(R.id.layoutMaster);
		detailLayout = (LinearLayout) v.findViewById(R.id.layoutDetail);
		separatorLayout = (LinearLayout) v.findViewById(R.id.layoutSeparator);
		masterHeaderLayout = (LinearLayout) v.findViewById(R.id.layoutMasterHeader);
		slaveHeaderLayout = (LinearLayout) v.findViewById(R.id.layoutSlaveHeader);
		masterContent = (FrameLayout) v.findViewById(R.id.viewContentMaster);
		slaveContent = (FrameLayout) v.findViewById(R.id.viewContentSlave);
		
		
		View mastherHeader = createMasterHeader();
		
		if( mastherHeader != null ) masterHeaderLayout.addView(mastherHeader);
		
		View slaveHeader = createSlaveHeader();
		if( slaveHeader != null ) slaveHeaderLayout.addView(slaveHeader);
		
		// The master is placed without animation; the default detail goes through showDetail,
		// which never puts the default fragment on the back stack.
		setMasterFragment( createMasterFragment() );
		
		defaultDetailFragment = createDefaultFragment();
		
		showDetailWithBackStack( defaultDetailFragment, getDefaultTag() );
		
	}
	
	/**
	 * A fragment that is not a CallbackFragment fails the cast; the error is logged and the
	 * fragment is still shown, but it has no callbacks to this host.
	 */
	private void registerCallbacks( Fragment f ) {
		if( f != null ) {
			try {
				CallbackFragment child = (CallbackFragment) f;
				child.setChildListener(this);
				child.setListener2(this);
			} catch (Exception e) {
				Logger.error("FragmentBaseMasterDetail", "regCallback", e.getMessage());
				e.printStackTrace();
			}
		}
	}	
	
	
	@Override
	public void onAddAnimated(Fragment fSrc, Fragment f, String tag, int aIn,
			int aOut, int aEnter, int aExit) {
		
		// Master tags win over detail tags; a tag in neither list is pushed by the activity, which
		// must implement DialogHost.
		if( masterTags != null && masterTags.contains(tag)) {
			replaceMaster(f, aIn, aOut, aEnter, aExit);
		} else if( detailTags != null && detailTags.contains(tag)) {
			showDetailWithBackStack(f, tag);
		} else {
			((DialogHost)getActivity()).pushFragmentAnimated(f, tag, aIn, aOut, aEnter, aExit);
		}
	}

	@Override
	public void onPop() {
		// Pops the detail pane's top entry, as the activity pops on a phone, but never this fragment's own entry
		FragmentManager fm = getActivity().getFragmentManager();
		int count = fm.getBackStackEntryCount();
		// Back stack entry names are fragment tags, so the top entry's fragment is compared with
		// this one before popping.
		if (count > 0 && getFragmentManager().findFragmentByTag(fm.getBackStackEntryAt(count-1).getName()) != this) {
			fm.popBackStack();
		}
	}

	@Override
	public void onAdd(Fragment fSrc, Fragment f, String tag) {
		// Zero animation ids make replaceMaster skip setCustomAnimations, and the detail path
		// ignores them.
		onAddAnimated(fSrc, f, tag, 0, 0, 0, 0);		
	}


	// Pops back stack entries until the entry of this fragment is on top
	public void popToMaster() {		
		FragmentManager fm = getActivity().getFragmentManager();
		int count = fm.getBackStackEntryCount();
		// popBackStack is queued rather than run at once, so the loop reads lower entries by index
		// from the count taken at the start. If this fragment's entry is never found, every entry
		// is popped.
		for (int i = count; i > 0; --i) {
			String name = fm.getBackStackEntryAt(i-1).getName();
			if (getFragmentManager().findFragmentByTag(name) == this) {
				return;
			}			
			fm.popBackStack();
		}		
	}
	
	protected abstract View createMasterHeader();
	protected abstract View createSlaveHeader();
	
	protected abstract Fragment createMasterFragment();
	protected abstract Fragment createDefaultFragment();
	
	protected abstract String getDefaultTag();
	
	protected abstract List<String> getMasterTags();
	protected abstract List<String> getDetailTags();
	
	
	/**
	 * Forwards the notice to the activity, which must implement DialogHost.
	 */
	@Override
	public void onShow(Fragment f) {
		((DialogHost)getActivity()).onFragmentShown();
	}

	
	/**
	 * A null fragment is ignored. Otherwise the detail pane's contents are replaced under the
	 * given tag, and a back stack entry named by that tag is added only when requested and when
	 * the fragment is not the default one.
	 */
	public void showDetail( Fragment f, boolean addToBackStack, String tag ) {
		if( f != null ) {
			detailFragment = f;
			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			registerCallbacks(f);
			if( defaultDetailFragment != f && addToBackStack ) ft.addToBackStack(tag);				
			ft.replace( slaveContent.getId(), f, tag );
			transactionId = ft.commit();
		}
	}
	
	public void showDetailWithBackStack( Fragment f, String tag ) {
		showDetail(f, true, tag);		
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

	public void setMasterFragment( Fragment f ) {
		replaceMaster(f, 0, 0, 0, 0);
	}
	
	public void replaceMaster( Fragment f, int aIn, int aOut, int aEnter, int aExit ) {
		if( f != null) {
			registerCallbacks(f);
			
			masterFragment = f;
			
			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Animations apply only when both the enter and exit ids are non-zero; the pop ids are
			// passed along but never checked.
			if (aIn != 0 && aOut != 0) {
				ft.setCustomAnimations(aIn, aOut, aEnter, aExit);
			}
			// Master replacements carry no tag and no back stack entry, so back navigation does
			// not undo them.
			ft.replace( masterContent.getId(), f);
			ft.commit();
		}
	}	
	
	
	/**
	 * Only the master pane layout is toggled, with true making it VISIBLE and false making it
	 * GONE; the detail layout is left as it is.
	 */
	public void setDetailVisible(boolean visible) {
		masterLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	

}
