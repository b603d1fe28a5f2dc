/*
 * Asks for a local device's password and binds the device with it. The dialogs are built in
 * onCreateView, and the Join button reads the password field, shows the loading dialog and sends a
 * bind request through the DcpController singleton. Success and the no-name result both hide the
 * loading dialog and run enableMydlink, which stores the wizard data and starts the enable step. A
 * wrong password or an already-bound device clears the stored local password for that device's MAC
 * and shows an error dialog. If the loading dialog's 120-second limit passes, onTimeout shows a
 * timeout dialog.
 */
package com.drarano.mydlink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LocalPasswordStore;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.litewizard.WizardFlow;
import com.drarano.mydlinkbaby.R;

public class JoinToMydlinkFragment extends BaseFragment implements TimeoutListener{

	private final String tag = "FgmtJoinToMydlink";

	private com.drarano.framework.ui.dialog.CustomDialog wrongPasswordDialog;
	private com.drarano.framework.ui.dialog.CustomDialog connectFailDialog;
	
	/**
	 * Created once in createDialogs with a 120-second limit and this fragment as the timeout
	 * listener; showLoading and hideLoading gate it on isCancelable.
	 */
	private DialogCallback loadingDialog;
	
	
	private View rootView;
	private com.drarano.framework.ui.dialog.CustomDialog timeoutDialog;
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Dialogs must exist before any button press, since onRightClick and the bind callbacks
		// show them without creating them.
		createDialogs();

		return rootView;
	}
	
	
	private void createDialogs(){
		loadingDialog = ((DialogHost) getActivity()).createLoadingDialog(
				getString(R.string.login_loading), 120000, this);
		
		// Each one-button dialog here uses the same listener shape: buttonDone cancels that
		// dialog, while buttonCancel and other ids do nothing.
		wrongPasswordDialog = ((DialogHost) getActivity()).createOneButtonDialog(
				getString(R.string.alert_button_ok),
				getString(R.string.local_device_password_failed_title),
				getString(R.string.local_device_password_failed_content),
				new com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener() {

					@Override
					public void onViewClick(View v) {
						switch (v.getId()) {
						case R.id.buttonDone:
							wrongPasswordDialog.cancel();
							break;
						case R.id.buttonCancel:
							break;
						default:
							break;
						}
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long id) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
						
					}
				}, false);
		
		
		connectFailDialog = ((DialogHost) getActivity()).createOneButtonDialog(
				getString(R.string.alert_button_ok),
				getString(R.string.warning),
				getString(R.string.fail_to_connect_camera),
				new com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener() {

					@Override
					public void onViewClick(View v) {
						switch (v.getId()) {
						case R.id.buttonDone:
							connectFailDialog.cancel();
							break;
						case R.id.buttonCancel:
							break;
						default:
							break;
						}
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long id) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
						
					}
				}, false);
	
		
		// Both the title and the message of this dialog use the TimeOut string.
		timeoutDialog = ((DialogHost) getActivity()).createOneButtonDialog(
				getString(R.string.alert_button_ok),
				getString(R.string.TimeOut),
				getString(R.string.TimeOut),
				new com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener() {

					@Override
					public void onViewClick(View v) {
						switch (v.getId()) {
						case R.id.buttonDone:
							timeoutDialog.cancel();
							break;
						case R.id.buttonCancel:
							break;
						default:
							break;
						}
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long id) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
						
					}
				}, false);
	
		
		timeoutDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
				getString(R.string.TimeOut), getString(R.string.TimeOut),
				new CustomDialog.ViewEventListener() {

					@Override
					public void onViewClick(View v) {
						switch (v.getId()) {
						case R.id.buttonDone:
							timeoutDialog.cancel();
							break;
						case R.id.buttonCancel:
							break;
						default:
							break;
						}
					}

					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

					}

					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

					}
				}, false);
	}

	
	protected void showLoading(){
		if (loadingDialog != null){
			// Opens only when isCancelable reports false, and hideLoading closes only when it
			// reports true, so both calls rely on how the dialog reports that flag.
			if (loadingDialog.isCancelable() == false){
				loadingDialog.onOpen();
			}
		}
	}
	
	protected void hideLoading(){
		if (loadingDialog != null){
			if (loadingDialog.isCancelable() == true){
				loadingDialog.onClose();
			}
		}
	}
	@Override
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();
		
		config.title = getResources().getString(R.string.join_to_mydlink);
		config.titleColor = getResources().getColor(R.color.actionbar_text_color);
		config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
		
		return config;
	}
	
	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		BottomBarConfig config = new BottomBarConfig();
		// The left button is Cancel, handled by onLeftClick; the right button is Join, handled by
		// onRightClick.
		config.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
		config.leftText = getResources().getString(R.string.cancel);
		config.rightText = getResources().getString(R.string.join);
		return config;
	}

	@Override
	protected void onOkClick() {
		// No implement
	}
	
	@Override
	protected void onLeftClick() {
		// Cancel returns to the previous fragment without sending any request.
		popFragment();

	}
	
	@Override
	protected void onRightClick() {
		// The password is sent as typed; an empty field is not checked here and goes to the bind
		// request as an empty string.
		EditText editText = (EditText)this.rootView.findViewById(R.id.input_device_password);
		String password = editText.getText().toString();
		
		showLoading();
		checkPassword(password);
	}
	
	private void checkPassword(String pwd) {
		// The device is read once, before the request is sent; the failure callbacks use its MAC
		// to clear the saved password.
		final DcpDevice device = DcpController.getInstance(getActivity())
				.getDevice();

		DcpController.getInstance(getActivity())
				.sendBindRequest(
						pwd,
						new DcpController.ConnectCallback() {

							@Override
							public void onSuccess() {

								Logger.debug(
										tag,
										"checkPasswordAndGetMydlinkNO",
										"onPasswordCorrect");

								// Password accepted: closes the loading dialog, then continues to
								// enableMydlink.
								hideLoading();
								enableMydlink();

							}

							@Override
							public void onFailure() {

								Logger.debug(
										tag,
										"checkPasswordAndGetMydlinkNO",
										"onPasswordWrong");
								
								hideLoading();
								// Removes the saved local password for this device's MAC before
								// showing the wrong-password dialog.
								LocalPasswordStore.clearLocalPassword(
										getActivity(),
										device.getMac());
								wrongPasswordDialog
										.show();
							}

							@Override
							public void onAlreadyBound() {

								Logger.debug(
										tag,
										"checkPasswordAndGetMydlinkNO",
										"onCheckPasswordTimeout");
								
								hideLoading();
								// The already-bound result gets the same cleanup as a wrong
								// password, but it shows the connection-failure dialog instead.
								LocalPasswordStore.clearLocalPassword(
										getActivity(),
										device.getMac());
								connectFailDialog
										.show();
							}

							@Override
							public void onNoName() {

								Logger.debug(
										tag,
										"checkPasswordAndGetMydlinkNO",
										"onUnregistedDeviceNoMydlinkNO");
								
								hideLoading();
								// A device with no name is handled like success and goes straight
								// to enableMydlink.
								enableMydlink();
							}
							
						});
	}

	private void enableMydlink(){
		// Order matters: the flow flag goes off and the wizard configuration is stored under
		// WizardLIBDataDef before the wizard's enable step runs, and the device mode is set to 0
		// only afterwards.
		FeatureFlags.setFlowFlag(false);
		
		WizardFlow wizardFlow = WizardFlow.getInstance(getActivity());
		
		LocalDeviceFragment.DeviceItem localDevice = (LocalDeviceFragment.DeviceItem) getData("localDevTag");
		if(localDevice!=null){
			// autoBind is true on large screens and false on phones.
			localDevice.wizardInfo.autoBind=LiteUtils.isLargeScreen(getActivity());
		}
		else{
			// With no device item the method logs and still continues, passing null to
			// createWizardConfig.
			Logger.error(tag, "callWizFlowEnableMydlink", "localDevTag=null");
		}
		
		// set some necessary data 
		setData("WizardLIBDataDef",
				DeviceFragmentUtils.createWizardConfig(getActivity(), localDevice,
						(OpenApiHelper)getData("id_openapi_ctrl"),false));
		wizardFlow.enableMydlink();
		FeatureFlags.setDeviceMode(0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.join_to_mydlink;
	}

	@Override
	protected void onLeftBarClick() {
		
	}

	@Override
	protected void onRightBarClick() {
		
	}

	@Override
	public void onTimeout() {
		try {
			// Shows the timeout dialog only when it is not already visible, so repeated timeouts
			// do not show it twice; any exception is printed and swallowed.
			if (timeoutDialog != null && !timeoutDialog.isShowing())
				timeoutDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Sends the id_clearselection event to the host activity before the fragment's own teardown.
	 */
	@Override
	public void onDestroy() {
		((DialogHost) getActivity()).handleEvent("id_clearselection",
				null);
		super.onDestroy();
	}
}
