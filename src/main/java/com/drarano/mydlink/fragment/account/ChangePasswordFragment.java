/*
 * Lets the signed-in user change the account password and then signs them out to the login flow.
 * onOkClick checks the three fields with validateInput, sends the change through the shared
 * OpenApiHelper and shows the loading dialog. onEvent then handles only the reply whose task
 * matches requestId. A 200 reply clears the saved account and the notification flag and starts the
 * PushRegistrar check, whose LogoutCallback clears the session and opens the login page. Any other
 * code hides the dialog and shows a toast. The fragment stops listening for API events in onPause
 * and registers again in onResume.
 */
package com.drarano.mydlink.fragment.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.fragment.DevTabFragment;
import com.drarano.mydlink.fragment.LoginLandFragment;
import com.drarano.mydlink.fragment.PushRegistrar;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.regex.Pattern;

public class ChangePasswordFragment extends BaseFragment implements
        EventListener {

    EditText currentPassword;
    EditText newPassword;
    EditText confirmPassword;
    TextView currentAccount;
    private DeviceInfo profileData;
    /**
     * Task returned by changeUserPassword. onEvent drops any result whose task is not this object,
     * so replies to other requests never reach the success or failure branches.
     */
    private AsyncTask<?, ?, ?> requestId;
    private OpenApiHelper openApiCtrl;
    DialogCallback loading;

    final String tag = "ChangePassword";
    
    //FCM
    PushRegistrar logoutManager;
    PushRegistrar.Callback logoutListener;
    // set when the login page could not be shown right away; shown again on resume
    boolean pendingLoginPage = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // If the profile cannot be read, the exception is only printed and profileData stays null.
        // The account label is then left unset, and clearSession falls back to the stored user
        // data.
        try {
            profileData = (DeviceInfo) getData("id_myprofile_data");

        } catch (Exception e) {
            e.printStackTrace();
        }
        openApiCtrl = (OpenApiHelper) getData("id_openapi_ctrl");
        loading = ((DialogHost)getActivity()).createLoadingDialog("", 30000, null);
        if (view != null) {
            currentPassword = (EditText) view
                    .findViewById(R.id.edtCurrentPassword);
            newPassword = (EditText) view.findViewById(R.id.edtNewPassword);
            confirmPassword = (EditText) view
                    .findViewById(R.id.edtConfirmPassword);
            
            currentAccount = (TextView) view.findViewById(R.id.txtCurrentAccount);
                      
            if(profileData!=null){
            	if(currentAccount!=null){
            		currentAccount.setText(profileData.getIpAddress());
            	}
            }
        }

        // Registering here means events can arrive before onResume. onResume removes and re-adds
        // the listener so it is held once.
        if (openApiCtrl != null) {
            openApiCtrl.addListener(this);
        }
        
        String installId = FcmManager.getInstance().getToken();
        logoutListener = new LogoutCallback();
        logoutManager = new PushRegistrar(getActivity(), installId, openApiCtrl, logoutListener);

        // Stays true until a successful change in onEvent sets it back to false.
        setData(DataKeys.CHANGE_PASSWORD_MODE, true);
        return view;
    }

    /**
     * Runs after logoutManager.startDeviceCheck(). An error or disabled status also clears the FCM
     * installation, then follows the same logout path as success. Other statuses do nothing, so
     * the loading dialog stays up.
     */
    class LogoutCallback implements PushRegistrar.Callback{
		@Override
		public void onResult(int status) {
			if(status==PushRegistrar.STATE_OK){
				clearSession();
				toLoginPage();
				setLoading(false);

			} else if(status==PushRegistrar.STATE_ERROR || status==PushRegistrar.STATE_DISABLED){
				FcmManager.getInstance().unregisterPush(getActivity(), null);
				
				clearSession();
				toLoginPage();
				setLoading(false);
			} 
		}
	}
    
    /**
     * Checks the fields in a fixed order, stops at the first failure and sets an error on that
     * field only. It returns true only when every check passes. The stored-secret comparison runs
     * first, so when saved user data exists an empty current field reports incorrect_password, not
     * required_hint. For example, a stored "abc123" with input "" fails the first test.
     */
    private boolean validateInput() {
        boolean bRet = false;
        String _CurrentPassword = currentPassword.getText().toString();
        String _NewPassword = newPassword.getText().toString();
        String _ConfirmPassword = confirmPassword.getText().toString();

        
        DeviceInfo data = DeviceFragmentUtils.loadUserData(getActivity(), getDataManager());
        if (data != null && !data.getSecret().equals(_CurrentPassword)) {
            currentPassword.setError(getResources().getString(R.string.incorrect_password));
        } else if (_CurrentPassword.equals("")) {
            currentPassword.setError(getResources().getString(R.string.required_hint));
        } else if (_NewPassword.equals("")) {
            newPassword.setError(getResources().getString(R.string.required_hint));
        } else if(!matchesPattern("^[\\x21-\\x7E]{6,30}$", _NewPassword)){
            if(_NewPassword.length()>=6 && _NewPassword.length()<=30){
                newPassword.setError(getResources().getString(R.string.required_hint));
            }else{
                newPassword.setError(getResources().getString(R.string.password_limication));
            }
            
        }else if (!_NewPassword.equals(_ConfirmPassword)) {
            confirmPassword.setError(getResources().getString(R.string.wrongPassword));
        } else {
            bRet = true;
        }
        return bRet;
    }
    
    
    /**
     * Returns false when either argument is null. matches() requires the whole input to fit the
     * pattern, not just a part of it.
     */
    private boolean matchesPattern(String pattern, String input) {
        if (pattern != null && input != null) {

            Pattern compile = Pattern.compile(pattern);
            return compile.matcher(input).matches();
        }
        return false;
    }
    
    private void setLoading(boolean visible){
        if(loading!=null && visible != loading.isCancelable()){
            if(visible){
                loading.onOpen();
            } else {
                loading.onClose();
            }
        }
    }

    @Override
    public void onPause() {
        // While paused, the fragment receives no API events and the dialog is hidden. A reply that
        // arrives in that time is not handled here.
        if (openApiCtrl != null) {
            openApiCtrl.removeListener(this);
        }
        setLoading(false);
        
        super.onPause();
    }

   @Override
   public void onResume() {
      super.onResume();
      if (openApiCtrl != null) {
         openApiCtrl.removeListener(this);
         openApiCtrl.addListener(this);
      }
      
      // Finishes a navigation that toLoginPage could not do earlier because showFragment threw.
      if(pendingLoginPage) {
         pendingLoginPage = false;
         showFragment(new DevTabFragment());
      }
   }
    
    @Override
    public void onDestroyView() {
        // Releases the PushRegistrar created in onCreateView.
        logoutManager.unregister();

        super.onDestroyView();
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected BarConfig createBarConfig() {
        BarConfig config = new BarConfig();
        config.titleColor=getResources().getColor(R.color.actionbar_text_color);
        config.backgroundColor=getResources().getColor(R.color.actionbar_background_color);
        config.title = getString(R.string.CHANGE_PASSWORD);
        return config;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        BottomBarConfig config = new BottomBarConfig();
        config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
        config.okText= getString(R.string.CHANGE_APPLY_BTN);
        return config;
    }

    @Override
    protected void onOkClick() {
        // The loading dialog opens only after changeUserPassword returns. If the call throws, the
        // error is printed and nothing is shown. The 1059 passed here is one of the two event ids
        // that onEvent accepts.
        if (validateInput()) {
            try {           
                requestId = openApiCtrl.changeUserPassword(currentPassword.getText().toString(), 
                        newPassword.getText().toString(), 
                        1059);
                setLoading(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onLeftClick() {
    }

    @Override
    protected void onRightClick() {
    }

   @Override
   protected int getLayoutId() {
      // Large screens get the landscape layout, the same test toLoginPage uses to choose the login
      // screen.
      return LiteUtils.isLargeScreen(getActivity()) ? R.layout.menu_myprofile_changepassword_landscape : R.layout.menu_myprofile_changepassword;
   }

   @Override
   protected void onLeftBarClick() {
   }

   @Override
   protected void onRightBarClick() {
      
   }

   @Override
   public void onEvent(int id, Object cookie) {
      if(cookie!=null){
         ApiResult apiResult = (ApiResult) cookie;
         // Code 533 is checked before the task match. So even a reply to another request hides the
         // dialog and passes "id_maintenance" to the host.
         if (apiResult!=null && apiResult.getCode() == 533){
            setLoading(false);
            ((DialogHost)getActivity()).handleEvent("id_maintenance", null);
            return;
         }
         if (requestId != null && requestId.equals(apiResult.getTask())) {
            
            Logger.debug(tag, "onOpenApiRcv", "--OpenApiHelper.id---"
                  + id);
            if (id == 1054 || id == 1059) {
                final int code = apiResult.getCode();
               // On success the saved account is cleared and startDeviceCheck runs. The loading
               // dialog stays open until LogoutCallback reports a status that it handles.
               if (code == 200) {
                   setData(DataKeys.CHANGE_PASSWORD_MODE, false);  
                   
                   //clear notification alert show FLAG
                   SharedPreferences p = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
                   if(p!=null)
                      p.edit().putBoolean("notification_show", false).commit();
                  
                   
                   getDataManager();
                   
                   DataManager.saveAccount(getActivity(), "");
                   logoutManager.startDeviceCheck();
               } else {
                  // On failure the connection-failed text is shown with the code appended. For
                  // example, code 401 gives the text followed by "(401)".
                  setLoading(false);

                  try{
                     String description = String.valueOf(apiResult.getCode());
                     description = getString(R.string.toast_connection_failed)+"("+description+")";
                      Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
               }
            }
         }
      }
   }
   
   /**
    * Clears the device name on the shared account info before leaving. Large screens push the
    * landscape login page with slide animations. Other screens show DevTabFragment, and if that
    * throws, pendingLoginPage is set so onResume tries again.
    */
   void toLoginPage() {      
      OpenApiHelper openApiCtrl = (OpenApiHelper)getData("id_openapi_ctrl");
      if(openApiCtrl.getAccountInfo().getDeviceName()!=null) {
          openApiCtrl.getAccountInfo().setDeviceName("");
      }
      if(LiteUtils.isLargeScreen(getActivity()))
         pushFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand", R.anim.slide_up_in, R.anim.slide_up_out, R.anim.slide_down_in, R.anim.slide_down_out);
      else {
         try{
         showFragment(new DevTabFragment());
         } catch(Exception e){
            this.pendingLoginPage = true;
            Logger.error("ChangePassword", "toLoginPage", "replacePage exception:" + e.getMessage());
         }
      }
   }

   /**
    * Resets the push preferences and flags, drops the cached device data, and overwrites the
    * stored user data with a record that holds only the account address shown on this screen (the
    * saved one when the profile could not be read).
    */
   void clearSession(){
        // Each flag is written and committed on its own, synchronously, before the in-memory flags
        // and cached lists are cleared.
        SharedPreferences pushSettings = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        pushSettings.edit().putBoolean("openState", false).commit();
        pushSettings.edit().putBoolean("openSound", false).commit();
        pushSettings.edit().putBoolean("id_mpnChanged", false).commit();

        FeatureFlags.setPushRegistered(false);
        FeatureFlags.setPushActive(false);

        
        this.setData("id_getDeviceList", null);
        this.setData("id_getDeviceInfo", null);
        
        DeviceInfo data = new DeviceInfo();
        // Only the account address is copied. Every other field of the saved record is replaced by
        // the defaults of a new DeviceInfo.
        data.setIpAddress(profileData != null ? profileData.getIpAddress()
                : DeviceFragmentUtils.loadUserData(getActivity(), getDataManager()).getIpAddress());

        DeviceFragmentUtils.saveUserData(getActivity(), getDataManager(), data);
   }
   
}
