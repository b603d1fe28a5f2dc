/*
 * Lets the signed-in user replace their account email, then sends them back into sign-in with
 * local state reset. onOkClick validates and trims the input, and only a valid address opens the
 * confirm dialog. Confirming calls sendChangeRequest, which asks OpenApiHelper for the change and
 * keeps the returned task in pendingTask. onEvent acts only on results for that task under event
 * code 1057. On status 200 it clears notification and saved-account data and starts
 * PushRegistrar's device check. That check's outcome reaches PushStateCallback, which wipes cached
 * data and navigates away. The fragment is an OpenApiHelper listener between onCreateView/onResume
 * and onPause. The shared progressDialog stays open from sending the request until the push
 * callback or an error closes it.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.fragment.DevTabFragment;
import com.drarano.mydlink.fragment.LoginLandFragment;
import com.drarano.mydlink.fragment.PushRegistrar;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeEmailFragment extends BaseFragment implements EventListener {

    final String logTag = "ChangeEmail";
    EditText newEmailInput;
    TextView currentEmailView;

    private OpenApiHelper openApiController;
    private DeviceInfo profileData;
    /**
     * Holds the task returned by changeEmail; onEvent ignores any result whose task is a different
     * object.
     */
    private AsyncTask<?, ?, ?> pendingTask;
    DialogCallback progressDialog;
    PushRegistrar pushRegistrar;
    PushRegistrar.Callback handlerCallback;
    CustomDialog confirmDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // A failed cast is caught and leaves profileData null. The later setText then throws
            // inside its own try, so the current-email view keeps its layout text.
            profileData = (DeviceInfo) getData("id_myprofile_data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        openApiController = (OpenApiHelper) getData("id_openapi_ctrl");
        progressDialog = ((DialogHost)getActivity()).createLoadingDialog("",30000, null);

        if (rootView != null) {
            currentEmailView = (TextView) rootView.findViewById(R.id.txtSigninEmail);
            newEmailInput = (EditText) rootView.findViewById(R.id.edtNewEmail);
            try {
            	currentEmailView.setText(profileData.getEmail());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (openApiController != null)
            openApiController.addListener(this);

        // The registrar receives the current push token, the API controller and a
        // PushStateCallback. Its result is what finishes a successful change.
        String pushRegId = FcmManager.getInstance().getToken();
        handlerCallback = new PushStateCallback();
        pushRegistrar = new PushRegistrar(getActivity(), pushRegId, openApiController, handlerCallback);

        // The skip flag stays true while this page is in use and is set back to false only after a
        // status-200 result.
        setData(MyProfileFragment.KEY_SKIP_GET_USER_INFO, true);

        String cancel = getString(R.string.button_cancel);
        String ok = getString(R.string.button_ok);
        String title = getString(R.string.warning);
        // The two confirm messages are joined by a blank line.
        String confirmMsg = getString(R.string.CHANGE_EMAIL_CONFIRM_MSG1) + "\n\n" + getString(R.string.CHANGE_EMAIL_CONFIRM_MSG2);
        confirmDialog = ((DialogHost)getActivity()).createTwoButtonDialog(cancel, ok, title, confirmMsg, new CustomDialog.ViewEventListener() {

            @Override
            public void onCheckedChange(CompoundButton btn, boolean ischeck) {

            }

            @Override
            public void onViewClick(View view) {
                            confirmDialog.dismiss();
                            // Only the CODE_1700 button sends the request; CODE_1701 and any other
                            // tag just close the dialog.
                            if ((Integer) view.getTag() != CustomDialog.CODE_1701) {
                                if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
                                    sendChangeRequest();
                                }
                            }
            }

            @Override
                        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

            }
        }, false);

        return rootView;
    }
    
    /**
     * matches() needs the whole string to fit the pattern, not just a part of it, and null on
     * either side gives false.
     */
    private boolean matchesPattern(String pattern, String content) {
    	if (pattern == null || content == null)
    		return false;

    	Pattern p = Pattern.compile(pattern); 
		Matcher m = p.matcher(content);
    	return m.matches();
	} 
    
    /**
     * Returns false and sets an error on the field for empty or non-matching input; a valid
     * address leaves no error.
     */
    private boolean validateEmail() {
		boolean valid = true;

        String email = newEmailInput.getText().toString();
		
		if (email.equals(""))
		{
			newEmailInput.setError(getResources().getString(R.string.invalid_email));
			valid = false;
		}
		else
		{
			email = trimSpaces(email);
			newEmailInput.setText(email);
			String emailPattern = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9\n](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
			// The pattern is tested against a lowercased copy, so uppercase letters in the input
			// are accepted while the field keeps its original case.
			if (!matchesPattern(emailPattern, email.toLowerCase()))
			{
				newEmailInput.setError(getResources().getString(R.string.invalid_email));
				valid = false;
			}
		}

		return valid;
    }
    
    /**
     * Strips only the space character from both ends; tabs and other whitespace stay.
     */
    private String trimSpaces(String original) {
        String filteredString = "";
        try
	    {
	        if(original != null)
	        {
	        	int headIndex = 0;
	        	// These start values survive when no non-space character is found. "   " (length
	        	// 3) keeps head 0 and foot 2 and is returned unchanged, and "" gives foot -1, so
	        	// substring(0, 0) returns "".
	        	int footIndex = original.length() - 1;

				for(int i = 0; i< original.length(); i++)
				{
					if( ' '!=(original.charAt(i)) )
					{
						headIndex = i;
						break;
					}
				}
				for(int i = original.length() - 1; i >= 0; i--)
				{
					if( ' '!=(original.charAt(i)) )
					{
						footIndex = i;
						break;
					}
				}
				filteredString = original.substring(headIndex, footIndex+1);
	        }
	    }catch(Exception e)
	    {
	        e.printStackTrace();
	        Logger.error("ChangeEmail", "filterSpaceChar", e.getMessage());
	        // On any exception the input is returned as given, while a null input falls through
	        // and yields "".
	        filteredString = original;
	    }
	    return filteredString; 
    }
    
    private void setProgressShown(boolean isShown) {
        if (progressDialog != null) {
            boolean isProgressVisible = isShown;

            // The dialog is opened or closed only when the requested state differs from
            // isCancelable(); when they are equal the call does nothing.
            if (isProgressVisible != progressDialog.isCancelable()) {
                if (isShown){
                    progressDialog.onOpen();
                }
                else {
                    progressDialog.onClose();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Removing the listener here means API results arriving while paused are not handled by
        // this fragment.
        if (openApiController != null)
            openApiController.removeListener(this);

        setProgressShown(false);
        super.onPause();
    }
    
    boolean needsLoginRedirect = false;
    @Override
    public void onResume() {
        super.onResume();
        if (openApiController != null) {
            // Removing before adding avoids a second registration of the listener that
            // onCreateView already added.
            openApiController.removeListener(this);
            openApiController.addListener(this);
        }
        // The flag is set by goToLogin when showFragment throws. The navigation is retried once
        // here, and the flag is cleared first so it does not repeat.
        if (needsLoginRedirect) {
            needsLoginRedirect = false;
            DevTabFragment fragment = new DevTabFragment();
            showFragment(fragment);
        }
    }

    @Override
    public void onDestroyView() {
		// The registrar is released with the view, so its callback cannot act on this fragment's
		// views after that.
		pushRegistrar.unregister();

        super.onDestroyView();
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
        config.title = getString(R.string.CHANGE_EMAIL);
        return config;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        BottomBarConfig config = new BottomBarConfig();
        config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
        config.okText = getString(R.string.CHANGE_APPLY_BTN);
        return config;
    }

    @Override
    protected void onOkClick() {
		// The request itself is sent only from the confirm dialog's OK button, never directly from
		// here.
		if (validateEmail())
		{
			confirmDialog.show();
		}
    }

    private void sendChangeRequest()
    {
    	try {
            Context context = getActivity();
            // The request id comes from the stored user data. The 1057 passed here is the same
            // code onEvent checks before handling the result.
            DeviceInfo userData = DeviceFragmentUtils.loadUserData(context, getDataManager());
            String requestId = userData.getRequestId();
            pendingTask = openApiController.changeEmail(newEmailInput.getText().toString(), requestId, Integer.valueOf(1057));
            // Progress is shown only after the request is queued; if any step throws, it is
            // printed and no progress appears.
            setProgressShown(true);
        } catch (Exception error) {
            error.printStackTrace();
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
        if (LiteUtils.isLargeScreen(getActivity())){
            return R.layout.menu_myprofile_changeemail_landscape;
        }else{
            return R.layout.menu_myprofile_changeemail;
        }
    }
    
    @Override
    protected void onLeftBarClick() {

    }
    
    @Override
    protected void onRightBarClick() {

    }

    @Override
    public void onEvent(int eventCode, Object object) {

        // Code 533 is checked before matching the task, so the "id_maintenance" handling runs for
        // any result with that code. Every other code must come from pendingTask.
        if(object != null){
            ApiResult result = (ApiResult) object;
            if(result!=null && result.getCode() == 533){
                setProgressShown(false);
                ((DialogHost)getActivity()).handleEvent("id_maintenance", null);
            }
            else if (pendingTask != null && pendingTask.equals(result.getTask()))
            {
                Logger.debug(logTag, "onOpenApiRcv", "--OpenApiHelper.id---" + eventCode);

                if (eventCode == 1057)
                {
                    int statusCode = result.getCode();
                    if (statusCode == 200)
                    {
                        // Re-allows the user-info fetch that was skipped while this page was open.
                        setData(MyProfileFragment.KEY_SKIP_GET_USER_INFO, false);

                        // Clear notification message
                        SharedPreferences showNotification = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
                        // commit() writes synchronously, so the flag is cleared before the device
                        // check starts.
                        if (showNotification != null)
                            showNotification.edit().putBoolean("notification_show", false).commit();

                        getDataManager();
                        // Clears the saved account so no sign-in with the old address remains
                        // stored.
                        DataManager.saveAccount(getActivity(), "");

                        // The progress dialog stays open here; PushStateCallback closes it once
                        // the device check reports back.
                        pushRegistrar.startDeviceCheck();
                    }
                    else
                    {
                        setProgressShown(false);
                        try
                        {
                            //Show error msg here, ex: Connection failed.
                            String code = String.valueOf(statusCode);
                            // For a status of 401 the toast shows the connection-failed text
                            // followed by "(401)".
                            String msg = getString(R.string.toast_connection_failed) + "(" + code + ")";
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Both STATE_OK and STATE_ERROR/STATE_DISABLED clear local data and navigate; the error paths
     * also unregister push first. Any other code leaves the progress dialog open.
     */
    class PushStateCallback implements PushRegistrar.Callback {
        @Override
        public void onResult(int code) {
            if (code == PushRegistrar.STATE_OK) {
                clearLocalData();
                goToLogin();
                setProgressShown(false);
            }
            else if (code == PushRegistrar.STATE_ERROR || code == PushRegistrar.STATE_DISABLED) {
                FcmManager.getInstance().unregisterPush(getActivity(), null);

                clearLocalData();
                goToLogin();
                setProgressShown(false);
            }
        }
    }
    
    /**
     * Clears a non-null device name on the shared controller's account info. It then pushes
     * LoginLandFragment with slide animations on large screens, or shows DevTabFragment otherwise.
     */
    void goToLogin() {
        
        OpenApiHelper openApiController = (OpenApiHelper) getData("id_openapi_ctrl");
        if (!(openApiController.getAccountInfo().getDeviceName() == null))
            openApiController.getAccountInfo().setDeviceName("");

        // After modifying the email, go back to the login page.	           
        if(LiteUtils.isLargeScreen(getActivity())){
            pushFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand",R.anim.slide_up_in,R.anim.slide_up_out,R.anim.slide_down_in,R.anim.slide_down_out);
        }else{

            try {
                DevTabFragment fragment = new DevTabFragment();
                showFragment(fragment);
            } catch (Exception error) {
                // Retry the page change in onResume.
                needsLoginRedirect = true;
                Logger.error(logTag, "toLoginPage", "replacePage exception:" + error.getMessage());
            }
        }
    }
    
    void clearLocalData() {
        
        // Reset notification data.
        SharedPreferences setting = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        boolean isMPNRegistered = false;
        // Each flag is written and committed on its own, so all three are false once the method
        // returns.
        setting.edit().putBoolean("openState", isMPNRegistered).commit();
        boolean isSoundOpen = false;
        setting.edit().putBoolean("openSound", isSoundOpen).commit();
        boolean isMPNChanged = false;
        setting.edit().putBoolean("id_mpnChanged", isMPNChanged).commit();  

        FeatureFlags.setSecondaryEnabled(false);
        FeatureFlags.setPrimaryEnabled(false);
        
        // Dropping the cached device list and info makes the next screen load them fresh.
        setData("id_getDeviceList", null);
        setData("id_getDeviceInfo", null);

        // Keep only the e-mail in the cached account.
        DeviceInfo newInfo = new DeviceInfo();
        // The input field holds the address that was sent in the change request.
        newInfo.setEmail(newEmailInput.getText().toString());
        DeviceFragmentUtils.saveUserData(getActivity(), getDataManager(), newInfo);
    }
}
