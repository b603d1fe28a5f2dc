/*
 * Edits the account's nickname, country and news setting and saves them. onCreateView reads the
 * country CSV and binds views and dialogs. It then either requests user info with id 1009, or,
 * when MyProfileFragment's skip flag is set, fills the form from the profile under
 * "id_myprofile_data" and applies any country saved under the select-country key. The news row
 * toggles newsOn locally, and the country row pushes CountryFragment with the current code. The OK
 * button calls saveProfile, and onEvent pops the screen when the save returns code 200 and shows
 * the failure dialog otherwise.
 */
package com.drarano.mydlink.fragment.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Listens to OpenApiHelper from onCreateView or onResume until onPause, and also receives the
 * loading dialog's timeout.
 */
public class ProfileInfoFragment extends BaseFragment implements EventListener, LoadingDialogs.TimeoutListener {
	/**
	 * Same strings as MyProfileFragment's keys, so both classes address the same shared-data
	 * entries. The code here reads them through MyProfileFragment.
	 */
	public static String KEY_SKIP_GET_USER_INFO = "SkipGetUserInfo";
	public static String KEY_COUNTRY_LIST = "countrylist";
	public static String KEY_SELECT_COUNTRY = "selectcountry";
	
	final String screenName = "MyProfileInfo";
	/**
	 * Task of the last request sent. onEvent handles only results from it.
	 */
	private AsyncTask<?, ?, ?> pendingTask;
	private OpenApiHelper apiController;
	private DeviceInfo profileData;
	
	private EditText nickNameInput;
	private TextView countryText;
	private RelativeLayout countryLayout;
	private RelativeLayout newsLayout;
	private ImageView newsSwitch;
	private DialogCallback progressDialog;
	private HashMap<String,String> countryMap;
	private CustomDialog saveFailDialog;
	
	/**
	 * Local news choice, set from getTablet() on load, flipped by the news row and sent on save.
	 */
	private boolean newsOn = false;
	private boolean dataLoaded = false;
	private CustomDialog timeoutDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		apiController = (OpenApiHelper) getData("id_openapi_ctrl");
		// This fragment is the timeout listener, so a timed-out request shows timeoutDialog.
		progressDialog = ((DialogHost) getActivity()).createLoadingDialog("", 30000, this);

		// Set before the read so that a failed asset read leaves an empty map, and lookups still
		// run.
		countryMap = new HashMap<String, String>();
		
		try {

			countryMap = LiteUtils.readCsvToMap(getActivity().getAssets().open("MyProfile_Country.csv"));
			setData(MyProfileFragment.KEY_COUNTRY_LIST, countryMap);
		} catch(Exception e) {
			e.printStackTrace();
		}
				
		if (view != null) {
			nickNameInput = (EditText) view.findViewById(R.id.editNickName);
			countryLayout = (RelativeLayout) view.findViewById(R.id.countrylayout);
			countryText = (TextView) view.findViewById(R.id.txtCountry);
			newsLayout = (RelativeLayout) view.findViewById(R.id.rcv_news_layout);
			newsSwitch = (ImageView) view.findViewById(R.id.rcv_news_switch);
						
			setupListeners();
		}
		
		if (apiController != null) {
			// Registered before the request is sent so that the reply reaches onEvent.
			apiController.registerListener(this);
			
			// Without the flag the user info is fetched from the server
			Object flag = getData(MyProfileFragment.KEY_SKIP_GET_USER_INFO);
			boolean skip = (flag != null ? (Boolean) flag : false);
			if (!skip) {
				showProgress(true); 
				pendingTask = apiController.getUserInfo(1009);
			} else {
				loadProfile();
				
				Object val = getData(MyProfileFragment.KEY_SELECT_COUNTRY);
				if (val != null && val instanceof String) {
					// A country chosen on another screen replaces the stored profile's country in
					// the form.
					showCountry((String) val);
				}
				
				// Reset so that the next creation fetches from the server unless the flag is set
				// again.
				setData(MyProfileFragment.KEY_SKIP_GET_USER_INFO, false);
				dataLoaded = true;
			}
		}
		
		return view;
	}
	
	private void setupListeners() {
			
		saveFailDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.button_ok),
				getString(R.string.save), getString(R.string.save_profile_fail), new CustomDialog.ViewEventListener() {
					
					@Override
					public void onViewClick(View view) {
						saveFailDialog.dismiss();
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long rowid) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
						
					}
				},
				false);
		
		
		timeoutDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
				getString(R.string.TimeOut), getString(R.string.TimeOut), new CustomDialog.ViewEventListener() {
					
					@Override
					public void onViewClick(View view) {
						if(view.getId() == R.id.buttonDone) {
							timeoutDialog.cancel();
						}					
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long rowid) {
						
					}
					
					
					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
						
					}
				},
				false);
		
		try {
			countryLayout.setClickable(true);
			countryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
			    	// Passes the current profile's country code, or null before a profile is
			    	// loaded.
			    	bundle.putString("key_name", profileData != null ? profileData.getCountry() : null);     
			        CountryFragment countryFrg = new CountryFragment();   
			        countryFrg.setArguments(bundle);  
			      
			        pushFragment(countryFrg, "SelectCountry");
				}
			});
			
			newsLayout.setClickable(true);
			newsLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the switch image and newsOn change here. Nothing is sent until
					// saveProfile.
					newsOn = !newsOn;
					
					if(newsOn){
						newsSwitch.setImageResource(R.drawable.switch_on);
					} else {
						newsSwitch.setImageResource(R.drawable.switch_off);
					}
				}
			});
			
			nickNameInput.setText("");
			countryText.setText("");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the form from the profile stored in shared data. If none is stored, the null access
	 * throws, the error is printed, and the form keeps its current contents.
	 */
	private void loadProfile() {
		try {
			profileData = (DeviceInfo) getData("id_myprofile_data");
			
			// getMacAddress() fills the nickname, the same value MyProfileFragment shows as
			// nickname.
			nickNameInput.setText(profileData.getMacAddress());
			showCountry(profileData.getCountry());
			
			if(profileData.getTablet()){
				newsOn = true;
				newsSwitch.setImageResource(R.drawable.switch_on);
			} else {
				newsOn = false;
				newsSwitch.setImageResource(R.drawable.switch_off);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// Shows the country name whose code matches, or the given text itself
	private void showCountry(String countryCode) {
		
		String show = countryCode;
		
		// Shows the first key in HashMap order whose value equals the code. Example: with an entry
		// "Name"→"XX", showCountry("XX") shows "Name" and showCountry("YY") shows "YY".
		if( countryMap.containsValue(countryCode)) {
		    Iterator it = countryMap.keySet().iterator();
		    String key;
		    String value;
		    while(it.hasNext()){
		        key = (String)it.next();
		        value = countryMap.get(key);
		        
		        if(value.equals(countryCode)){
		            show = key;
		            break;
		        }
		    }
		} else {
			show = countryCode;
		}
		
		countryText.setText(show);
		
	}
	
	/**
	 * isCancelable() serves as the open state, so the dialog opens or closes only when that state
	 * differs from the requested one.
	 */
	private void showProgress(boolean show) {
		if (progressDialog != null) {
			if (show != progressDialog.isCancelable()) {
				if (show)
					progressDialog.onOpen();
				else
					progressDialog.onClose();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return (LiteUtils.isLargeScreen(getActivity()) == true ? R.layout.menu_myfrofile_info_landscape : R.layout.menu_myfrofile_info);
	}

	@Override
	protected void onLeftBarClick() {
		
	}

	@Override
	protected void onRightBarClick() {
		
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
		config.title = getString(R.string.PROFILE_INFORMATION);
		return config;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		BottomBarConfig config = new BottomBarConfig();
		// Only an OK button, labelled with the apply string, which reaches onOkClick and so
		// saveProfile.
		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		config.okText = getString(R.string.apply);
		return config;
		
	}

	@Override
	protected void onOkClick() {
		saveProfile();
	}

	@Override
	protected void onLeftClick() {
		
	}

	@Override
	protected void onRightClick() {
		
	}
	
	@Override
	public void onPause() {
		// No results are handled while paused, and the loading dialog is closed.
		if (apiController != null) apiController.unregisterListener(this);
		showProgress(false);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (apiController != null) {
			// Removes the registration from onCreateView before adding one again.
			apiController.unregisterListener(this);
			apiController.registerListener(this);
		}
	}
	
	
	/**
	 * The shown country name is turned back into its code through countryMap, and text that is not
	 * a key is sent unchanged. Example: with "Name"→"XX", the text "Name" sends "XX". An
	 * exception, such as no loaded profile, shows the failure dialog at once.
	 */
	void saveProfile() {
		try {
			String cc = countryText.getText().toString();
			String nickName = nickNameInput.getText().toString();
			String countryCode = cc;
			
			if( countryMap.containsKey(cc) ) {
				countryCode = countryMap.get(cc);
			} 
			pendingTask = apiController.updateAccountInfo(profileData.getIpAddress(), null, nickName,
					profileData.getImei(), profileData.getTimezone(), profileData.getImsi(), 
					newsOn, countryCode, 1054);
			// Opened only after the request is created, so a failure above leaves it closed.
			showProgress(true); 
			
		} catch (Exception e) {
			e.printStackTrace();
			saveFailDialog.show();
		}
	}

	@Override
	public void onEvent(int id, Object obj) {
		OpenApiUtils.ApiResult result = (OpenApiUtils.ApiResult) obj;
		// Casting null succeeds, so this check still comes before any use of result.
		if(obj == null) return;
		
		// Code 533 from any result goes to maintenance handling regardless of task.
		if( result != null && result.getCode() == 533) {
			showProgress(false);
			((DialogHost) getActivity()).handleEvent("id_maintenance", null);
			return;
		}
		
		if (pendingTask != null && pendingTask.equals(result.getTask())) {
			
			if( id == 1009) {
				try {
					profileData = (DeviceInfo) result.getData();
					setData("id_myprofile_data", profileData);
					// loadProfile reads the profile back from shared data, so it is stored there
					// first.
					loadProfile();
					showProgress(false); 
				}catch(Exception e) {
					e.printStackTrace();
				}
				
			} else if( id == 1054) {
				showProgress(false); 
				if(result.getCode() == 200) {
					// Success leaves this screen, and any other code shows the failure dialog.
					popFragment();
				} else {
					saveFailDialog.show();
				}
			}
		}
		
	}

	@Override
	public void onTimeout() {
		// Runs when the loading dialog times out.
		timeoutDialog.show();
	}
	
}
