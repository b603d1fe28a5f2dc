/*
 * Timeout alert for list fragments, behaving the same as the one for plain fragments. The first
 * call asks the DialogHost activity for a two-button dialog with the alert title and timeout
 * message and keeps it in timeoutDialog. Later calls just show that same instance again.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
public abstract class TimeoutDialogScreen extends BaseListFragment {
    protected Dialog timeoutDialog;
	protected void showTimeoutDialog() 
	{
        // Built only once; later calls skip creation and reuse the same dialog with the same
        // listener.
        if (timeoutDialog == null)
        {
            timeoutDialog = ((DialogHost)getActivity()).createTwoButtonDialog(
                    		                        getString(R.string.no),
                    		                        getString(R.string.yes), 
                                                    getString(R.string.alert),
                                                    getString(R.string.router_time_out_errmsg),
	                        new CustomDialog.ViewEventListener()
                          {
                            @Override
                            public void onViewClick(View v) 
                            {
                                // Tags are unboxed Integers: CODE_1701 only closes the alert.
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
                            
                            // The dialog has no checkbox or list items to react to, so these
                            // callbacks are left empty.
                            @Override
                            public void onCheckedChange(CompoundButton v, boolean check) {

                            }

							@Override
							public void onItemClick2(AdapterView<?> parent,
									View view, int position, long id) {
								
							}
                          }
	                        , false);
        }
        
        // Touches outside the dialog do not close it, so the user must press one of the two
        // buttons.
        timeoutDialog.setCanceledOnTouchOutside(false);
        timeoutDialog.show();	
	}
}
