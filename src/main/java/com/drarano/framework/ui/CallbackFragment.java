/*
 * Links a fragment to its hosting activity, which must implement DialogHost. Data storage,
 * fragment navigation, titles and message passing are all forwarded by casting getActivity() to
 * DialogHost. If a ChildListener is set, push and pop go to it instead of the activity, so a
 * fragment nested in a parent navigates within that parent. The fragment registers itself with the
 * host as a FragmentHostListener, either for its whole attachment or only while resumed, depending
 * on the host's shouldRegisterOnAttach. A back event from the host pops the fragment.
 */
package com.drarano.framework.ui;


import com.drarano.mydlinkbaby.R;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.log.Logger;

import java.io.Serializable;

public abstract class CallbackFragment extends Fragment
	implements DialogHost.FragmentHostListener {
	/**
	 * Subclasses return null for no title bar, or a BarConfig describing it, which is then passed
	 * to applyBarConfig during onCreateView.
	 */
	protected abstract BarConfig createBarConfig();
	protected abstract void onLeftBarClick();
	protected abstract void onRightBarClick();
	protected abstract int getLayoutId();
	public interface FragmentDataListener
	{
		void onFragmentData(Fragment from, Object data);
	}
	/**
	 * Implemented by a parent that manages nested fragments; when set, pushFragment,
	 * pushFragmentAnimated and popFragment report to it, with this fragment as the source.
	 */
	public interface ChildListener
	{
		void onPop();
		void onAdd(Fragment from, Fragment to, String tag);
		void onAddAnimated(Fragment from, Fragment to, String tag, int animIn, int animOut, int animPopIn, int animPopOut);
		void onShow(Fragment to);
	}
	private final String tag = "FragmentBase";
	/**
	 * Set through setListener2; this class only stores it.
	 */
	protected FragmentDataListener listener = null;
	protected ChildListener childListener = null;
	private Fragment self = null;
	
	/**
	 * Zero and empty values mean "unset": a color of 0 is replaced with a theme color by the
	 * subclasses that build the bar, an empty side text with no image hides that side, and an
	 * image resource of 0 means no image. rightPlusImageRes is shown only by ExtendedBaseFragment.
	 */
	public class BarConfig
	{
		public String title = "";
		public int titleColor = 0;
		public int backgroundColor = 0;
		public String leftText = "";
		public String rightText = "";
		public int leftTextColor = 0;
		public int rightTextColor = 0;
		public int rightPlusImageRes = 0;
		public int leftImageRes = 0;
		public int rightImageRes = 0;
	};

	/**
	 * The right-plus image is not matched here, so clicks on it reach no callback through this
	 * listener.
	 */
	public class BarClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int nViewID = v.getId();
			if(nViewID == R.id.barLeftImage
			|| nViewID == R.id.barLeftButton){
				onLeftBarClick();
			}else
			if(nViewID == R.id.barRightImage
			|| nViewID == R.id.barRightButton){
				onRightBarClick();
			}
		}
	} // end of BarClickListener
	
	protected void setChildListener (ChildListener listener) {
		try
		{
			childListener = listener;
		}
		catch (ClassCastException e)
		{
			Logger.error(tag, "regChildEventListener", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void setListener2(FragmentDataListener l){listener=l;}
	
	/**
	 * For subclasses that keep this version, the bar is applied before the layout is inflated as
	 * the root view; BaseFragment overrides it without calling it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		self = this;
		applyBarConfig(createBarConfig());
		return inflater.inflate(getLayoutId(), container, false);
	}

	/**
	 * Returns null, after logging, when the activity is missing or is not a DialogHost, because
	 * the exception is caught.
	 */
	protected DataManager getDataManager(){
		DataManager dataMgr = null;
		try {
			dataMgr = ((DialogHost)getActivity()).getDataManager();
		} catch (Exception e) {
			Logger.error(tag, "getDataMgr", e.getMessage());
			e.printStackTrace();
		}
		return dataMgr;
	}

	/**
	 * Stores the value in the host's in-memory DataManager; on failure it is logged and the value
	 * is dropped.
	 */
	protected void setData(String key, Object value){
		try {
			((DialogHost)getActivity()).getDataManager().putData(key, value);
		} catch (Exception e) {
			Logger.error(tag, "setData", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only if the host's DataManager wrote the file; any caught exception gives
	 * false.
	 */
	protected boolean writeData(String key, Serializable value){
		boolean bIsOK = false;
		try {
			bIsOK = ((DialogHost)getActivity()).getDataManager().saveToFile(getActivity(), key, value);
		} catch (Exception e) {
			Logger.error(tag, "writeData", e.getMessage());
			e.printStackTrace();
		}
		return bIsOK;
	}
	
	/**
	 * Returns null both for a missing key and for any failure to reach the host.
	 */
	protected Object getData(String key){
		Object ret = null;
		try {
			ret = ((DialogHost)getActivity()).getDataManager().getData(key);
		} catch (Exception e) {
			Logger.error(tag, "getData", e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Always goes to the host with zero animation ids, even when a childListener is set.
	 */
	public void startFragment(Fragment fragment, String tag){

		((DialogHost)getActivity()).switchFragment( fragment, tag, 0, 0, 0, 0);
	}
	public void pushFragment(Fragment fragment, String tag){
		// A null childListener means this fragment is top level and navigates through the
		// activity.
		if(childListener==null)
			((DialogHost)getActivity()).pushFragment(fragment, tag);
		else childListener.onAdd(this,fragment,tag);
	}
	public void pushFragmentAnimated(Fragment fragment, String tag,int animIn, int animOut, int animPopIn, int animPopOut){
		if(childListener == null){
			((DialogHost)getActivity()).pushFragmentAnimated(fragment, tag, animIn, animOut, animPopIn, animPopOut);
		}else childListener.onAddAnimated(this, fragment, tag, animIn, animOut, animPopIn, animPopOut);
	}
	public void popFragment(){
		if(childListener==null)((DialogHost)getActivity()).popFragment();
		else childListener.onPop();
	}

	public void setActivityData(String key, Object data){
		((DialogHost)getActivity()).setActivityData(key, data);
	}

	public void showFragment(android.app.Fragment fragment){
		((DialogHost)getActivity()).showFragment(fragment);
	}

	public void setActivityTitle(String title){
		((DialogHost)getActivity()).setActivityTitle(title);
	}
	
	public Fragment getCurrentFragment(){
		return ((DialogHost)getActivity()).getCurrentFragment();
	}

	protected void applyBarConfig(BarConfig config){}
	
	@Override
	public void onHostBack() {
		popFragment();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		DialogHost mDialogHost = ((DialogHost)getActivity());
        if (mDialogHost.shouldRegisterOnAttach())
        	mDialogHost.registerListener(this);
    }
	
    @Override
    public void onDetach() {
        // Unregisters before calling super, while the host is still reachable through
        // getActivity().
        DialogHost mDialogHost = ((DialogHost)getActivity());
    	if (mDialogHost.shouldRegisterOnAttach())
        	mDialogHost.unregisterListener(this);
        super.onDetach();
    }
	
	@Override
	public void onPause() {
		// Pairs with onResume for hosts that register per visible period, so a paused fragment is
		// removed from the host's listeners.
		DialogHost mDialogHost = ((DialogHost)getActivity());
    	if (!mDialogHost.shouldRegisterOnAttach())
        	mDialogHost.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		DialogHost mDialogHost = ((DialogHost)getActivity());
    	if (!mDialogHost.shouldRegisterOnAttach())
        	mDialogHost.registerListener(this);
		super.onResume();
	}
	
	public void triggerFw(int message, Object data) {
		((DialogHost)getActivity()).triggerFw(message, data);
	}
	
	public void registerFwListener(DialogHost.ActivityBarOptions opt){
		((DialogHost)getActivity()).registerFwListener(opt);
	}
	public void goBack(){
		((DialogHost)getActivity()).goBack();
	}

	public void triggerLat(int message, Object data){
		((DialogHost)getActivity()).triggerLat(message, data);
	}
	
	public void registerLatListener(DialogHost.ActivityCallback activity){
		((DialogHost)getActivity()).registerLatListener(activity);
	}
}
