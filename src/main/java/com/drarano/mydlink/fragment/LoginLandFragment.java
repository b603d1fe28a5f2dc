/*
 * Landscape variant of the login screen. It reuses LoginFragment's view and flow, switches to the
 * login_land layout and hides the header and bottom bar. It also adds a local camera button that
 * opens the master-detail screen.
 */
package com.drarano.mydlink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarano.mydlinkbaby.R;

public class LoginLandFragment extends LoginFragment implements View.OnClickListener{

	private final String tag = "FgmtLoginLand";
	Button cameraButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The camera button is looked up in the view built by LoginFragment, so login_land must
		// contain local_camera_view.
		cameraButton = (Button)v.findViewById(R.id.local_camera_view);
		cameraButton.setOnClickListener(this);
		return v;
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
		// No implement
	}
	@Override
	protected void onLeftClick() {
		
	}

	@Override
	protected void onRightClick() {
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.login_land;
	}
	
	@Override
	protected void onLeftBarClick() {
		
	}

	@Override
	protected void onRightBarClick() {
		
	}
	@Override
	public void onClick(View v) {
		// Only the camera button is handled; its Bundle sets id_IsRemoteMode to false, and
		// MasterDetailExFragment is pushed under the tag FgmtMasterDetailEx with the four slide
		// animations.
		if(v.getId() == cameraButton.getId()) {
	        MasterDetailExFragment orbitFragment = new MasterDetailExFragment();
	        Bundle bundle = new Bundle();
	        bundle.putBoolean("id_IsRemoteMode", false);
	        orbitFragment.setArguments(bundle);

	        pushFragmentAnimated(orbitFragment, "FgmtMasterDetailEx",
	                    R.anim.slide_down_in,
	                    R.anim.slide_down_out,
	                    R.anim.slide_up_in,
	                    R.anim.slide_up_out);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void startNewUserFlow()
	{
		super.startNewUserFlow();
	}
}
