/*
 * Lets the user change a camera's password. The form compares the current password with the one
 * held by the AppState's device, then checks the new password and its confirmation. On OK,
 * validateInput gates a changePassword call on a CommandFacade built for the camera's MAC address.
 * The callback either updates a stored local entry, shows a toast and reports to the activity
 * through setActivityData, or shows a failure toast and pops the fragment. A loading dialog covers
 * the request, and onTimeout replaces it with a one-button timeout dialog. Leaving with any field
 * filled first asks through a two-button reset alert.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.drarano.connection.ApiFactory;
import com.drarano.view.PrefsHelper;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.DeviceInfoController;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("ValidFragment")
public class ChangeCameraPasswordFragment extends BaseFragment implements LoadingDialogs.TimeoutListener
{
	private View rootView;

	private EditText currentPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;

	/**
	 * Supplies the stored password and the layout choice; read in onCreateView, getLayoutId and
	 * validateInput.
	 */
	private AppState device;

	private DialogCallback loadingIndicator;
	private CustomDialog timeoutDialog;
	protected CustomDialog resetAlertDialog;

	private CommandFacade passwordApi;

	private ViewState camera;

	public ChangeCameraPasswordFragment(AppState device)
	{
		this.device = device;
	}

	@Override
	public View onCreateView(LayoutInflater a_inflater, ViewGroup a_container, Bundle a_savedInstanceState)
	{
		rootView = super.onCreateView(a_inflater, a_container, a_savedInstanceState);
		// initViews needs rootView and also casts the hosting activity to DialogHost to build both
		// dialogs.
		initViews();
		camera = device.getDevice();
		// camera must be read first because the facade is keyed by its MAC address, which
		// onOkClick later reformats.
		passwordApi = ApiFactory.getInstance().createCommandFacade(camera.getMacAddress());
		return rootView;
	}

	private void initViews()
	{
		currentPasswordField = (EditText) rootView.findViewById(R.id.edtCurrentPassword);
		newPasswordField = (EditText) rootView.findViewById(R.id.edtNewPassword);
		confirmPasswordField = (EditText) rootView.findViewById(R.id.edtConfirmPassword);

		// The loading dialog gets an empty message, 60000 as its timeout argument and this
		// fragment as the TimeoutListener whose onTimeout runs for it.
		loadingIndicator = ((DialogHost) getActivity()).createLoadingDialog("", 60000, this);
		timeoutDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok), getString(R.string.TimeOut),
				getString(R.string.TimeOut), new CustomDialog.ViewEventListener()
				{

					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1)
					{
					}

					@Override
					public void onViewClick(View arg0)
					{
						// Only the dialog's done button closes it; clicks on other views are
						// ignored.
						if (arg0.getId() == R.id.buttonDone)
						{
							timeoutDialog.cancel();
						}
					}

					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
					}

				}, false);
	}

	/**
	 * Runs the checks in order and stops at the first failure, setting an error on that field
	 * alone and returning false; true only when every check passes. The current password is
	 * compared with the stored one before the empty check, so an empty entry gets the
	 * incorrect-password error unless the stored password is also empty.
	 */
	private boolean validateInput()
	{
		boolean result = false;
		String currentPassword = currentPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();

		// When device is null this comparison is skipped and validation goes on with the emptiness
		// checks.
		if (device != null && !device.getDevice().getPassword().equals(currentPassword))
		{
			currentPasswordField.setError(getResources().getString(R.string.incorrect_password));
		}
		else if (currentPassword.equals(""))
		{
			currentPasswordField.setError(getResources().getString(R.string.required_hint));
		}
		else if (newPassword.equals(""))
		{
			newPasswordField.setError(getResources().getString(R.string.required_hint));
		}
		else if (!matchesPattern("^[\\x21-\\x7E]{6,30}$", newPassword))
		{
			if (newPassword.length() >= 6 && newPassword.length() <= 30)
			{
				newPasswordField.setError(getResources().getString(R.string.password_limication));
			}
			else
			{
				newPasswordField.setError(getResources().getString(R.string.password_limication));
			}
		}
		else if (!newPassword.equals(confirmPassword))
		{
			confirmPasswordField.setError(getResources().getString(R.string.wrongPassword));
		}
		else
		{
			result = true;
		}
		return result;
	}

	private boolean matchesPattern(String pattern, String str)
	{
		// Compiles the pattern on every call; a null pattern or string gives false instead of an
		// exception, and matches() needs the whole string to match.
		return pattern == null || str == null ? false : Pattern.compile(pattern).matcher(str).matches();
	}

	/**
	 * Opens the indicator for true and closes it for false, but only when flag differs from what
	 * isCancelable() returns; otherwise the call does nothing. A null indicator is ignored.
	 */
	private void setLoading(boolean flag)
	{
		if (loadingIndicator != null)
		{
			if (flag != loadingIndicator.isCancelable())
			{
				if (flag)
					loadingIndicator.onOpen();
				else
					loadingIndicator.onClose();
			}
		}
	}

	@Override
	protected int getLayoutId()
	{
		// isNightModeOn() picks the landscape layout; device is read here without a null check.
		return device.isNightModeOn() ? R.layout.cam_changepassword_landscape : R.layout.cam_changepassword;
	}

	@Override
	protected boolean showHeader()
	{
		return false;
	}

	@Override
	protected BarConfig createBarConfig()
	{
		BarConfig config = new BarConfig();
		config.titleColor = getResources().getColor(R.color.actionbar_text_color);
		config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
		config.title = getString(R.string.title_change_dev_password);
		return config;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig()
	{
		BottomBarConfig config = new BottomBarConfig();
		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		config.okText = getString(R.string.CHANGE_APPLY_BTN);
		return config;
	}

	@Override
	protected void onOkClick()
	{
		if (validateInput())
		{
			setLoading(true);
			// The password is read again from the field, so the value sent is whatever the field
			// holds at this moment.
			passwordApi.changePassword(newPasswordField.getText().toString(), new DeviceInfoController.DevicePasswordListener()
			{
				@Override
				public void onResult(Map<String, String> a_result)
				{
					// Any non-empty result map counts as success; null or empty counts as failure.
					if (null != a_result && a_result.size() > 0)
					{
						String cameraMac = camera.getMacAddress();
						// Rebuilds the MAC with colons, so "001122AABBCC" becomes
						// "00:11:22:AA:BB:CC"; the loop expects an even length of at least two.
						String mac = cameraMac.substring(0, 2);

						// insert a colon before every following pair of hex digits
						for (int i = 2; i < cameraMac.length(); i += 2)
						{
							mac += ":" + cameraMac.substring(i, i + 2);
						}
						String value = PrefsHelper.getLocalEntry(getActivity(), mac);
						// The entry under the colon-separated MAC is overwritten only if one
						// already exists and is non-empty; none is created here.
						if (!TextUtils.isEmpty(value))
						{
							PrefsHelper.putLocalEntry(getActivity(), mac, newPasswordField.getText().toString());
						}

						showToast(getString(R.string.CHANGE_PASSWORD) + " " + getString(R.string.successfully));
						// Passes the formatted MAC to the activity under
						// id_change_camera_password; on success the fragment stays, while failure
						// pops it.
						setActivityData("id_change_camera_password", mac);
					}
					else
					{
						showToast(getString(R.string.password_setting_failed));
						popFragment();
					}

					// Runs after either branch, so the indicator is closed on success and on
					// failure.
					setLoading(false);
				}
			});
		}
	}

	@Override
	protected void onLeftClick()
	{
	}

	@Override
	protected void onRightClick()
	{
	}

	@Override
	protected void onLeftBarClick()
	{
	}

	@Override
	protected void onRightBarClick()
	{
	}

	@Override
	public void onPause()
	{
		// Closes the indicator before pausing so it does not stay open over a paused fragment.
		setLoading(false);
		super.onPause();
	}

	@Override
	public void onTimeout()
	{
		try
		{
			// Closes the indicator first, then shows the timeout dialog unless it is already on
			// screen, so repeated timeouts do not stack dialogs; any exception is printed and
			// swallowed.
			setLoading(false);

			if (null != timeoutDialog)
			{
				if (!timeoutDialog.isShowing())
				{
					timeoutDialog.show();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onHostBack()
	{
		// Leaves at once only when all three fields are empty; any text brings up the confirmation
		// alert.
		if (isFormEmpty())
		{
			super.onHostBack();
		}
		else
		{
			showResetAlert();
		}
	}

	private void showToast(final String message)
	{
		try
		{
			// Posting through runOnUiThread lets the password callback call this from any thread;
			// a null activity throws inside the try and is only printed.
			getActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private boolean isFormEmpty()
	{
		String currentPassword = currentPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();
		if (currentPassword.equals("") && newPassword.equals("")
				&& confirmPassword.equals(""))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void showResetAlert()
	{
		try
		{
			// A new dialog is built only when there is none or the last one is no longer showing,
			// so another back press while it is open does nothing.
			if (resetAlertDialog == null || !resetAlertDialog.isShowing())
			{
				resetAlertDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.no), getString(R.string.yes),
						getString(R.string.reminder), getString(R.string.resetAlert), new CustomDialog.ViewEventListener()
						{
							@Override
							public void onViewClick(View arg0)
							{
								// The buttons are told apart by their Integer tag: CODE_1701 only
								// closes the dialog, CODE_1700 closes it and leaves.
								if (((Integer) arg0.getTag()) == CustomDialog.CODE_1701)
								{
									resetAlertDialog.dismiss();
								}
								else if (((Integer) arg0.getTag()) == CustomDialog.CODE_1700)
								{
									resetAlertDialog.dismiss();
									// Calls the superclass directly because this class's
									// onHostBack would show this alert again while the fields
									// are not empty.
									ChangeCameraPasswordFragment.super.onHostBack();
								}
							}

							@Override
							public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3)
							{
							}

							@Override
							public void onCheckedChange(CompoundButton arg0, boolean arg1)
							{
							}
						}, false);
				resetAlertDialog.show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
