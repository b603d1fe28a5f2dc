/*
 * Push notification settings screen with a push on/off switch, a sound checkbox and a device list
 * drawn by PushDeviceAdapter. initView reads the device list and user service info from shared
 * data, gives the adapter a separate UserServiceInfo holding the services, restores both switches
 * from the "mydlink_fcm" preferences and asks FcmManager for a token when none is cached.
 * setPushEnabled stores the push flag in preferences and FeatureFlags and picks which tip, list
 * and sound row to show, using hasMpnDevice when push is off. onEvent receives OpenApiHelper
 * replies only between onResume, which adds the listener, and onPause, which removes it; a
 * successful 1204 reply refreshes the services and redraws through setPushEnabled.
 */
package com.drarano.mydlink.fragment.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.ServiceGroup;
import com.drarano.framework.cloud.openapi.model.ServiceEntry;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.mydlink.adapter.PushDeviceAdapter;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fcm.FcmListener;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends BaseFragment implements EventListener, TimeoutListener {
    private final String tag8 = "Notification";
    private TextView tipInit;
    private TextView tipOpen;
    private TextView tipClose;
    private CheckBox soundSwitch;
	private ListView deviceListView;
	private PushDeviceAdapter deviceAdapter;
	private ImageView pushSwitch;
    private LinearLayout subtitleLayout, pushSwitchLayout, soundSwitchLayout;
    private TextView soundSwitchText;
    /**
     * Mirrors the switch image; both pushSwitch and pushSwitchLayout clicks invert it through
     * setPushEnabled.
     */
    private boolean pushEnabled = false;
	List<DeviceInfo2> devices;
    UserServiceInfo serviceInfo;
    /**
     * Object handed to the adapter and refreshed in onEvent; serviceInfo itself is not updated
     * after initView.
     */
    UserServiceInfo serviceInfoCopy;
	PushState pushState;
	OpenApiHelper apiController;
	/**
	 * Compared with ApiResult.getTask() for 1205 replies and cancelled in onPause.
	 */
	AsyncTask<?, ?, ?> task;
	private SharedPreferences prefs;
	String gcmToken; // gcm token for this app
	/**
	 * Request id passed to getUserService after 1015/1016 replies; onEvent pops the page only when
	 * a 1204 reply's result code differs from this value.
	 */
	int defaultRequestId = 1;
	CustomDialog errorDialog, timeoutDialog;
	DialogCallback loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflated = super.onCreateView(inflater, container, savedInstanceState);
        pushState = new PushState();
        apiController = (OpenApiHelper) getData("id_openapi_ctrl");
        // This fragment is the timeout listener, so onTimeout shows timeoutDialog.
        loading = ((DialogHost) getActivity()).createLoadingDialog("", 120000, this);
        // apiController and loading must be set first, because initView passes both to the
        // adapter.
        initView(getActivity(), inflated);
        return inflated;
    }
	
	private void initView(Context context, View container) {
        
		prefs = context.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
		deviceListView = (ListView) container.findViewById(R.id.push_devicelist);

		pushSwitch = (ImageView) container.findViewById(R.id.push_switch);

        soundSwitch = (CheckBox) container.findViewById(R.id.pushsound_switch);
        tipInit = (TextView) container.findViewById(R.id.push_settings_tip_init);
        tipOpen = (TextView) container.findViewById(R.id.push_settings_tip_open);
        tipClose = (TextView) container.findViewById(R.id.push_settings_tip_close);
        soundSwitchText = (TextView) container.findViewById(R.id.pushsound_switch_txt);
        pushSwitchLayout = (LinearLayout) container.findViewById(R.id.push_switch_id);
        soundSwitchLayout = (LinearLayout) container.findViewById(R.id.pushsound_switch_id);
		
		devices = (List<DeviceInfo2>) getData("id_getDeviceInfo");
		serviceInfo = (UserServiceInfo) getData("id_userServiceInfo");

        subtitleLayout = (LinearLayout) container.findViewById(R.id.notification_subtitle_layout);
		
		// Missing data is replaced by empty values so the code below never sees null, but the
		// switches then stay disabled and get no listeners.
		boolean validData = true;
		if (devices == null || serviceInfo == null) {
			validData = false;
		}
		if (devices == null) devices = new ArrayList<>();
		if (serviceInfo == null) serviceInfo = new UserServiceInfo();
		
		// The adapter and hasMpnDevice read this object, so onEvent can later swap in new services
		// without rebuilding the adapter.
		serviceInfoCopy = new UserServiceInfo();
		serviceInfoCopy.setServices(serviceInfo.getServices());
		gcmToken= FcmManager.getInstance().getToken();		
        deviceAdapter = new PushDeviceAdapter(getActivity(), devices, serviceInfoCopy, gcmToken, apiController, loading);
		deviceListView.setAdapter(deviceAdapter);
		
        // Both saved states default to false on first use.
        boolean openNotify = prefs.getBoolean("openState", false);
        boolean openSound =  prefs.getBoolean("openSound", false);
        pushState.pushOn = openNotify;
		pushState.soundOn = openSound;
		pushState.enabledNames = new ArrayList<String>(deviceAdapter.getSelectedNames());
        errorDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.ok), getString(R.string.alert)
                    , getString(R.string.push_notification_error_msg), new CustomDialog.ViewEventListener() {
			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}
			@Override
			public void onViewClick(View view) {
                // The tag is unboxed to int, so the dialog's buttons must carry Integer tags; the
                // CODE_1702 button dismisses the dialog and leaves the page.
                int tag = (int) view.getTag();
                if (tag == CustomDialog.CODE_1702) {
                    errorDialog.dismiss();
                    popFragment();
                }
			}
			@Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
			}
		}, false);

		timeoutDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok)
                            , getString(R.string.TimeOut)
                            , getString(R.string.TimeOut), new CustomDialog.ViewEventListener() {
			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onViewClick(View view) {
				if (view.getId()== R.id.buttonDone){
					timeoutDialog.cancel();
				}
			}
			@Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
			}
		}, false);
		
		// setPushEnabled runs first and the lines after it override its visibility choices, so a
		// saved off state always shows the init tip and hides the list even when hasMpnDevice
		// would show the close tip.
		if (openNotify){
            setPushEnabled(true);
            soundSwitchLayout.setVisibility(View.VISIBLE);
            if (LiteUtils.isLargeScreen(getActivity())) {
                tipOpen.setVisibility(View.GONE);
                if (subtitleLayout!=null) {
                    subtitleLayout.setVisibility(View.VISIBLE);
                }
            } else {
                tipOpen.setVisibility(View.VISIBLE);
            }
            tipClose.setVisibility(View.GONE);
            tipInit.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
			if (openSound==true){
                soundSwitch.setChecked(true);
            } else {
                soundSwitch.setChecked(false);
            }
		}else{
            setPushEnabled(false);
            soundSwitchLayout.setVisibility(View.GONE);
            if (LiteUtils.isLargeScreen(getActivity())) {
                if (subtitleLayout!=null)
                subtitleLayout.setVisibility(View.GONE);
            }
            tipOpen.setVisibility(View.GONE);
            tipClose.setVisibility(View.GONE);
            tipInit.setVisibility(View.VISIBLE);
        	deviceListView.setVisibility(View.GONE);
        }

        // Disabled widgets also get no listeners, so taps on them change nothing.
        if(!validData) {
            pushSwitch.setEnabled(false);
            soundSwitchLayout.setEnabled(false);
            tipOpen.setEnabled(false);
            tipClose.setEnabled(false);
            tipInit.setEnabled(false);
            deviceListView.setEnabled(false);
        }else{
            bindSwitchListeners();
        }
		
		// The loading dialog stays open until TokenListener.onTokenReceived closes it.
		if (gcmToken==null || gcmToken.isEmpty()){
			Logger.info(tag8, "initView", "re-get GCM token");
			loading.onOpen();
            FcmManager.getInstance().register(getActivity(), new TokenListener());
		}
		
	}

	private class TokenListener implements FcmListener {
		@Override
		public void onTokenReceived(String token) {		
			// An empty or null token after registration shows errorDialog, whose button leaves the
			// page.
			gcmToken = token;
			FcmManager.getInstance().setToken(token);
			loading.onClose();
			if (gcmToken==null || gcmToken.isEmpty())
			    errorDialog.show();
		}

		@Override
		public void onRegistered(boolean pushOn) {
		}
		
	}
	
	// true if this app's token is registered and active for an android "mpn" provider
	private boolean hasMpnDevice(){
		// Ids are collected but only their count decides the result; a null gcmToken matches no
		// provider because String.equals(null) is false.
		List<String> devs = new ArrayList<String>(); 
		if (serviceInfoCopy!=null){
			for (ServiceGroup svc : serviceInfoCopy.getServices()){
				if (svc.getName().equals("mpn")){
					List<ServiceEntry> providers = svc.getProviders();
					if (providers!=null){
						for (ServiceEntry p : providers){
							if (p.device.getPlatform().equals("android") 
								&&
								p.device.getToken().equals(gcmToken)
								&& 
								p.device.getStatus() == 1 ){
								devs.add(p.device.getDeviceId());
							}
						}   
					}
				}
			}
		}
		if (devs.size()>0){
			return true;
		}else{
			return false;
		}
	}
	
	private void bindSwitchListeners(){
	    pushSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
                // Flips the field before passing it, the same effect as the layout click below.
                pushEnabled = !pushEnabled;
                setPushEnabled(pushEnabled);
			}
		});
		
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// commit writes synchronously, so the choice is stored before the next read in
					// setPushEnabled.
					prefs.edit().putBoolean("openSound", true).commit();
				}else{
					prefs.edit().putBoolean("openSound", false).commit();
				}
			}

		});

        pushSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPushEnabled(!pushEnabled);
            }
        });

        soundSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the checkbox fires the listener above, which saves the new value.
                soundSwitch.setChecked(!soundSwitch.isChecked());
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return LiteUtils.isLargeScreen(getActivity()) ? R.layout.menu_notification_landscape : R.layout.menu_notification;
    }

    @Override
    protected boolean showHeader() {
        return false;
    }
    
    @Override
    protected BarConfig createBarConfig() {
        BarConfig config = new BarConfig();
        config.titleColor = getResources().getColor(R.color.actionbar_text_color);
        config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
        config.title = getResources().getString(R.string.push_notification);
        return config;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }
    
    protected void onPageShow(){
       
    }
    
    protected void onPageHide(){
        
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

	@Override
	public void onPause() {
		// Removing the listener first keeps replies that arrive while paused from touching dialogs
		// or the page.
		if (apiController != null) {
			apiController.removeListener(this);
		}
		if (task!= null && !task.isCancelled())
	       task.cancel(true);
		// Closes the loading dialog only when it allows cancelling.
		if(loading!=null && loading.isCancelable())
		    loading.onClose();
	    super.onPause();
	}

	@Override
	public void onResume() {
		if (apiController != null) {
			apiController.addListener(this);
		}
		super.onResume();
	}
	
	class PushState{
		boolean pushOn, soundOn;
		List<String> enabledNames;
		public PushState() {
			pushOn = false;
			soundOn = false;
			enabledNames = null;
		}
	}
	
	
	@Override
	public void onEvent(int who, Object event) {
		ApiResult res = (ApiResult) event;
		// 1205 replies count only if they belong to the current task; on success the loading
		// dialog stays open while the 1204 service request runs.
		if (who == 1205){
			if (res.getTask()==task){
				if (res.getCode()==200){
					apiController.getUserService(1204);
				} else {
				    if(loading!=null && loading.isCancelable())
					    loading.onClose();
					errorDialog.show();
				}
			}
		} else if (who == 1204){
		    // Any 1204 reply closes the loading dialog, success or not.
		    if(loading!=null && loading.isCancelable())
				loading.onClose();	
				
            if (res.getCode()==200){
                if (res.getData() instanceof UserServiceInfo){
                    setData("id_userServiceInfo", (UserServiceInfo)res.getData());
                    serviceInfoCopy.setServices(((UserServiceInfo)res.getData()).getServices());
                    // Redraws with the unchanged flag so the off state can switch between init and
                    // close tips from the refreshed services.
                    setPushEnabled(pushEnabled);
                }
                // hasMpn is always true here, so every successful 1204 reply sets "id_mpnChanged",
                // even when the data is not a UserServiceInfo.
                boolean hasMpn = true;
                getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE).edit().putBoolean("id_mpnChanged", hasMpn).commit();
                if(res.getResultCode() != defaultRequestId)
                    popFragment();
			    
            } else {
                errorDialog.show();
            }

        } else if (who == 1015 || who == 1016) {
            // Success refreshes services with defaultRequestId, so that reply does not pop the
            // page.
            if (res.getCode()==200){
                if (apiController!=null)
                    apiController.getUserService(defaultRequestId);
            } else {
                errorDialog.show();
            }
        }
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	public void onTimeout() {
		 try{
             // Shows the dialog only once; exceptions from show are printed and dropped.
             if(timeoutDialog!=null && !timeoutDialog.isShowing()) {
            	 timeoutDialog.show();
             }
        } catch (Exception e){
             e.printStackTrace();
        }
	}

	/**
	 * Sets the push flag in preferences and FeatureFlags, then shows or hides the tips, device
	 * list and sound row for the new state.
	 */
	private void setPushEnabled(boolean isEnable) {
	    this.pushEnabled = isEnable;
        if (pushEnabled)
            pushSwitch.setImageResource(R.drawable.switch_on);
        else
            pushSwitch.setImageResource(R.drawable.switch_off);

        if( pushEnabled ) {
            FeatureFlags.setPushEnabled(true);
            prefs.edit().putBoolean("openState", true).commit();
            tipOpen.setVisibility(View.VISIBLE);
            tipClose.setVisibility(View.GONE);
            tipInit.setVisibility(View.GONE);
            if (LiteUtils.isLargeScreen(getActivity())) {
                if (subtitleLayout!=null) {
                    subtitleLayout.setVisibility(View.VISIBLE);
                    // On large screens with a subtitle the subtitle replaces tipOpen; without one
                    // tipOpen stays visible from above.
                    tipOpen.setVisibility(View.GONE);
                }
            } else {
                tipOpen.setVisibility(View.VISIBLE);
            }
            deviceListView.setVisibility(View.VISIBLE);
            soundSwitchLayout.setVisibility(View.VISIBLE);
            soundSwitchLayout.setEnabled(true);
            soundSwitch.setEnabled(true);
            soundSwitch.setButtonDrawable(R.drawable.checkbox_bg);
            soundSwitchText.setTextColor(getResources().getColor(R.color.black));

            boolean openSound = prefs.getBoolean("openSound", false);
            if(openSound==true){
                // setChecked fires the sound listener once it is bound, which commits the same
                // value again.
                soundSwitch.setChecked(true);
            }else{
                soundSwitch.setChecked(false);
            }
            deviceAdapter.notifyDataSetChanged();

        } else {
            FeatureFlags.setPushEnabled(false);
            prefs.edit().putBoolean("openState", false).commit();
            // When off, a registered active mpn provider keeps the list and a greyed, disabled
            // sound row visible with the close tip; otherwise the init tip is shown and both are
            // hidden.
            boolean hasMpnDevice = hasMpnDevice();

            if(hasMpnDevice) {
                tipOpen.setVisibility(View.GONE);
                tipClose.setVisibility(View.VISIBLE);
                tipInit.setVisibility(View.GONE);
                deviceListView.setVisibility(View.VISIBLE);
                if (LiteUtils.isLargeScreen(getActivity())) {
                    if (subtitleLayout!=null) {
                        subtitleLayout.setVisibility(View.VISIBLE);
                    }
                }
                soundSwitchLayout.setVisibility(View.VISIBLE);
                soundSwitchLayout.setEnabled(false);
                soundSwitch.setEnabled(false);
                soundSwitch.setButtonDrawable(R.drawable.checkbox_bg_unable);
                soundSwitchText.setTextColor(getResources().getColor(R.color.gray));
            } else {

                tipOpen.setVisibility(View.GONE);
                tipClose.setVisibility(View.GONE);
                tipInit.setVisibility(View.VISIBLE);
                if (LiteUtils.isLargeScreen(getActivity())) {
                    if (subtitleLayout!=null)
                    subtitleLayout.setVisibility(View.GONE);
                }
                deviceListView.setVisibility(View.GONE);
                soundSwitchLayout.setVisibility(View.GONE);
            }
            deviceAdapter.notifyDataSetChanged();
        }

    }
}
