/*
 * Base fragment that shows a two-button timeout alert. The dialog is built once through the
 * hosting activity, which must implement DialogHost, and is reused on later calls. A button tagged
 * CODE_1701 only dismisses it; one tagged CODE_1700 dismisses it and pops back to the
 * "CamLiveview" fragment.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
public abstract class TimeoutDialogFragment extends BaseFragment {
	protected Dialog timeoutDialog;
	protected void showTimeoutDialog() 
	{
		if (timeoutDialog == null)
		{
			timeoutDialog = ((DialogHost)getActivity()).createTwoButtonDialog(
					getString(R.string.no),
					getString(R.string.yes), 
					getString(R.string.alert),
					getString(R.string.router_time_out_errmsg),
					new CustomDialog.ViewEventListener(){
						@Override
						public void onViewClick(View v) 
						{
							// The button's tag must be an Integer, because it is unboxed here for
							// comparison with the dialog codes.
							if(((Integer)v.getTag()) == CustomDialog.CODE_1701)
							{
								timeoutDialog.dismiss();							
							}
							else if(((Integer)v.getTag()) == CustomDialog.CODE_1700)
							{
								timeoutDialog.dismiss();
								((DialogHost)getActivity()).popToFragment("CamLiveview");																
							}
						}
						
						@Override
						public void onItemClick2(AdapterView<?> parent, View view,
								int position, long id) {
						}
						@Override
						public void onCheckedChange(CompoundButton v, boolean check){
						}
					}
					, false);
		}
		
		// Applied on every call, so the alert can only close through its buttons, even when it is
		// reused.
		timeoutDialog.setCanceledOnTouchOutside(false);
		timeoutDialog.show();	
	}

}
