/*
 * Shows the signed-in account's email, nickname, country, verification mark and news setting. Row
 * clicks push ChangeEmailFragment, ChangePasswordFragment, ProfileInfoFragment or
 * DeleteAccountFragment. onCreateView reads the country table from a CSV asset and binds views and
 * dialogs. It then either requests user info from OpenApiHelper with id 1009, or, when the skip
 * flag is set in shared data, fills the views from the profile already stored there. Each request
 * stores its task in pendingTask, and onEvent handles only results whose task matches it, except
 * that code 533 from any result goes to the activity's maintenance handling.
 */
package com.drarano.mydlink.fragment.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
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
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Read-only account summary. It opens the edit, email and password screens and takes OpenApi
 * results through onEvent while it is registered from onCreateView or onResume until onPause.
 */
public class MyProfileFragment extends BaseFragment implements EventListener {
	/**
	 * Shared-data key. A stored Boolean true makes onCreateView skip the server fetch and use the
	 * profile already under "id_myprofile_data". onCreateView resets it to false after use.
	 */
	public static String KEY_SKIP_GET_USER_INFO = "SkipGetUserInfo";
	/**
	 * Shared-data key under which onCreateView stores the country map read from the CSV asset.
	 */
	public static String KEY_COUNTRY_LIST = "countrylist";
	/**
	 * Shared-data key for a country String. Only on the skip path does it replace the country
	 * shown from the stored profile.
	 */
	public static String KEY_SELECT_COUNTRY = "selectcountry";
	
	final String screenName = "MyProfile";
	boolean dataLoaded = false;
	/**
	 * Task of the last request sent. onEvent ignores results from any other task, so once a newer
	 * request is sent, replies to older ones are dropped.
	 */
	private AsyncTask<?, ?, ?> pendingTask;
	private OpenApiHelper apiController;
	/**
	 * Profile from the last fetch or from shared data, and null until one of those succeeds. The
	 * email row click, resendEmail and saveProfile all depend on it.
	 */
	private DeviceInfo profileData;
	
	TextView emailText, nickNameText, countryText, newsText;
	ImageView verifiedIcon;
	RelativeLayout countryLayout, changeEmailLayout, changePasswordLayout, profileInfoLayout, newsLayout, deleteAccountLayout, emailLayout;
	
	DialogCallback progressDialog;
	CustomDialog emailNotVerifiedDialog, changeEmailConfirmDialog;
	/**
	 * Maps display name to country code as read from the CSV. showCountry searches it by value and
	 * saveProfile by key.
	 */
	HashMap<String,String> countryMap;
	CustomDialog saveFailDialog;
	
	/**
	 * Mirrors getTablet() of the loaded profile and is sent unchanged by saveProfile.
	 */
	boolean newsOn = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		apiController = (OpenApiHelper) getData("id_openapi_ctrl");
		progressDialog = ((DialogHost) getActivity()).createLoadingDialog("", 30000, null);

		// Set before the read so that a failed asset read leaves an empty map rather than null,
		// and the lookups in showCountry and saveProfile still run.
		countryMap = new HashMap<String, String>();
		
		try {

			countryMap = LiteUtils.readCsvToMap(getActivity().getAssets().open("MyProfile_Country.csv"));
			setData(KEY_COUNTRY_LIST, countryMap);
		} catch(Exception e) {
			e.printStackTrace();
		}
				
		if (view != null) {
			changeEmailLayout = (RelativeLayout) view.findViewById(R.id.layoutChangeEmail);
			changePasswordLayout = (RelativeLayout) view.findViewById(R.id.layoutChangePassword);
			profileInfoLayout = (RelativeLayout) view.findViewById(R.id.profileInfolayout);
			newsLayout = (RelativeLayout) view.findViewById(R.id.rcv_news_layout);
			deleteAccountLayout = (RelativeLayout) view.findViewById(R.id.del_account_layout);
			countryLayout = (RelativeLayout) view.findViewById(R.id.countrylayout);
			emailLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutEmail);
			
			emailText = (TextView) view.findViewById(R.id.txtSigninEmail);
			nickNameText = (TextView) view.findViewById(R.id.txtNickName);
			countryText = (TextView) view.findViewById(R.id.txtCountry);
			newsText = (TextView) view.findViewById(R.id.txtRcv_news);
			verifiedIcon = (ImageView) view.findViewById(R.id.imgVerified);
						
			setupListeners();
		}
		
		if (apiController != null) {
			// Registered before the request is sent so that the reply reaches onEvent.
			apiController.registerListener(this);
			
			// Without the flag the user info is fetched from the server
			Object flag = getData(KEY_SKIP_GET_USER_INFO);
			boolean skip = (flag != null ? (Boolean) flag : false);
			if (!skip) {
				showProgress(true); 
				pendingTask = apiController.getUserInfo(1009);
			} else {
				// Fills the views from the stored profile instead of calling the server.
				loadProfile();
				
				Object val = getData(KEY_SELECT_COUNTRY);
				if (val != null && val instanceof String) {
					// A country chosen on another screen overrides the one loadProfile just
					// displayed.
					showCountry((String) val);
				}
				
				// Reset so that the next creation of this screen fetches from the server again
				// unless the flag is set anew.
				setData(KEY_SKIP_GET_USER_INFO, false);
				dataLoaded = true;
				
			}
		}
		
		return view;
	}
	
	/**
	 * Builds the three dialogs and the row click handlers, so it must run after the layout fields
	 * are bound. An exception in the try block is only printed, and rows after the failing one get
	 * no handler.
	 */
	private void setupListeners() {
		emailNotVerifiedDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.alert_button_ok), 
				getString(R.string.resend_email), 
				getString(R.string.sign_in_email_not_verified_title),
				getString(R.string.sign_in_email_not_verified_content), new CustomDialog.ViewEventListener() {
					  @Override
					  public void onCheckedChange(CompoundButton compoundButton, boolean b) {
					  }

					  @Override
					  public void onViewClick(View view) {
					    
					    // The button tagged CODE_1700 sends the resend request and then shows the
					    // confirmation dialog; the one tagged CODE_1701 only closes this dialog.
					    if( ((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700 ) {
					      emailNotVerifiedDialog.dismiss();
					      resendEmail();
					      changeEmailConfirmDialog.show();
					    } else if( ((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701 ) {
					      emailNotVerifiedDialog.dismiss();
					    }
					  }

					  @Override
					  public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {
					  }
				},
				false);
		
		// Confirmation shown right after a resend click, once the request has been issued.
		changeEmailConfirmDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.ok), 
				getString(R.string.resend_email), 
				getString(R.string.CHANGE_EMAIL_CONFIRM_MSG1), new CustomDialog.ViewEventListener() {
					  @Override
					  public void onCheckedChange(CompoundButton compoundButton, boolean b) {
					  }

					  @Override
					  public void onViewClick(View view) {
					    changeEmailConfirmDialog.dismiss();
					  }

					  @Override
					  public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {
					  }
				},
				false);
		
		// Shown by onEvent when a save reply carries a code other than 200.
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
		
		try {
			emailLayout.setClickable(true);
			emailLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Opens the not-verified dialog only once a profile is loaded and getRooted()
					// is false, which is the same case in which loadProfile shows the warning
					// icon.
					if( profileData != null && !profileData.getRooted() ) {
						emailNotVerifiedDialog.show();
					}
				}
			});
			changeEmailLayout.setClickable(true);
			changeEmailLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pushFragment(new ChangeEmailFragment(), "ChangeEmail");
				}
			});
			
			changePasswordLayout.setClickable(true);
			changePasswordLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					pushFragment(new ChangePasswordFragment(), "ChangePassword");
				}
			});
			
			profileInfoLayout.setClickable(true);
			profileInfoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pushFragment(new ProfileInfoFragment(), "MyProfileInfo");		
				}
			});
			
			deleteAccountLayout.setClickable(false);
			deleteAccountLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pushFragment(new DeleteAccountFragment(), "DeleteAccountDesc");
				}
			});
			
			// Cleared so that no layout text shows before loadProfile fills these fields.
			nickNameText.setText("");
			countryText.setText("");
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the profile from shared data and fills every field. If nothing is stored, the null
	 * profile throws inside the try, the error is printed, and the fields keep their current text.
	 */
	private void loadProfile() {
		try {
			profileData = (DeviceInfo) getData("id_myprofile_data");
			// getIpAddress() fills the email field and getMacAddress() the nickname. saveProfile
			// sends the same getIpAddress() value back.
			emailText.setText(profileData.getIpAddress());
			nickNameText.setText(profileData.getMacAddress());
			
			if(profileData.getRooted()) {
				verifiedIcon.setImageResource(R.drawable.profile_verified);
				verifiedIcon.setVisibility(View.VISIBLE);
			} else {
				verifiedIcon.setImageResource(R.drawable.btn_aos_cell_warning);
				verifiedIcon.setVisibility(View.VISIBLE);
			}
			
			// The stored country code goes through showCountry, so the CSV name is shown whenever
			// the map has one.
			showCountry(profileData.getCountry());
			
			// getTablet() sets both the news label and newsOn, and saveProfile sends newsOn.
			if(profileData.getTablet()){
				newsOn = true;
				newsText.setText(R.string.on_upper);;
			} else {
				newsOn = false;
				newsText.setText(R.string.close);;
			}
			

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// Shows the country name whose code matches, or the given text itself
	private void showCountry(String countryCode) {
		
		String show = countryCode;
		
		// Reverse lookup by value. If several names share a code, the first one in HashMap
		// iteration order wins, and that order is not defined. Example: with an entry "Name"→"XX",
		// showCountry("XX") shows "Name" and showCountry("YY") shows "YY".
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
	 * Uses isCancelable() as the open state. It opens only when that reports false and closes only
	 * when it reports true, so repeated calls with the same argument do nothing.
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
	
	/**
	 * Sends getAppVersion with id 1001, and onEvent only logs its matching result. Nothing is sent
	 * when no profile is loaded.
	 */
	private void resendEmail() {
		if( profileData != null){
			pendingTask = apiController.getAppVersion(1001);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (apiController != null) {
			// Drops the registration made in onCreateView before adding one again, since onResume
			// also runs right after the first onCreateView.
			apiController.unregisterListener(this);
			apiController.registerListener(this);
		}
	}
	
	@Override
	public void onPause() {
		// While paused no results are handled here, so the not-verified dialog and the loading
		// dialog are closed rather than left open.
		if (apiController != null) apiController.unregisterListener(this);
		if( null != emailNotVerifiedDialog && emailNotVerifiedDialog.isShowing()) {
			emailNotVerifiedDialog.dismiss();
		}
		showProgress(false);
		
		super.onPause();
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
		config.title = getString(R.string.my_profile);
		return config;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}
	
	/**
	 * Sends the nickname, stored profile values, newsOn and a country code through
	 * updateAccountInfo with id 1054. The shown country text becomes its code when it is a map key
	 * and is sent as is otherwise. With no profile loaded the call throws, the error is printed
	 * and no progress is shown.
	 */
	void saveProfile() {
		try {
			String nickName = nickNameText.getText().toString();
			String cc = countryText.getText().toString();
			String countryCode = cc;
			
			if( countryMap.containsKey(cc) ) {
				countryCode = countryMap.get(cc);
			} 
			
			pendingTask = apiController.updateAccountInfo(profileData.getIpAddress(), null, nickName,
					profileData.getImei(), profileData.getTimezone(), profileData.getImsi(), 
					newsOn, countryCode, 1054);
			// Progress opens only after the request is created, so an exception above leaves it
			// closed.
			showProgress(true); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public void refreshView() {
		
		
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
	protected int getLayoutId() {
		
		// Large screens get the landscape layout.
		return (LiteUtils.isLargeScreen(getActivity()) == true ? R.layout.menu_myprofile_landscape : R.layout.menu_myprofile);
	}

	@Override
	protected void onLeftBarClick() {
		
	}

	@Override
	protected void onRightBarClick() {
		
	}

	@Override
	public void onEvent(int id, Object obj) {
		// Results with a null payload are ignored.
		if( obj == null) return;
		
		OpenApiUtils.ApiResult result = (OpenApiUtils.ApiResult) obj;
		// Code 533 is handled for any result, even one from another task, and ends handling there.
		if( result != null && result.getCode() == 533) {
			showProgress(false);
			((DialogHost) getActivity()).handleEvent("id_maintenance", null);
			return;
		}
		
		// Only the reply to the most recent request gets past this check.
		if (pendingTask != null && pendingTask.equals(result.getTask())) {
			
			if( id == 1009) {
				try {
					// Stored under "id_myprofile_data" first because loadProfile reads the profile
					// back from shared data, not from the result.
					profileData = (DeviceInfo) result.getData();
					setData("id_myprofile_data", profileData);
					loadProfile();
					showProgress(false); 
				}catch(Exception e) {
					e.printStackTrace();
				}
				
			} else if( id == 1054) {
				showProgress(false); 
				// A non-200 code shows the failure dialog, and success leaves the screen as it is.
				if(result.getCode() != 200) {
					saveFailDialog.show();
				}
			} else if( id == 1001) {
				Logger.debug(screenName, "onOpenApiRcv", "--id_resendEmail---");
			}
		}
		
	}
}
