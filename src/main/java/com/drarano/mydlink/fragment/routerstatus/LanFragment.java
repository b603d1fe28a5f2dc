/*
 * Shows and edits a router's LAN address and its 2.4G and 5G Wi-Fi settings (enable flag, SSID,
 * security type and password) through the shared RouterSettings singleton. loadSettings, run on
 * each resume, reads RouterSettings into the rows, and the edit rows open dialogs whose confirm
 * handlers write straight back into RouterSettings. The show*Dialog methods set the shared
 * currentBand before any dialog opens, and the save and apply helpers read it to pick the band's
 * fields. Choosing WEP or WPA only takes effect after a valid password is confirmed, while
 * choosing none takes effect at once.
 */
package com.drarano.mydlink.fragment.routerstatus;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.router.RouterController;
import com.drarano.framework.router.RouterSettings;
import com.drarano.framework.router.RouterSettings.NetworkField;
import com.drarano.framework.router.RouterSettings.WirelessField24g;
import com.drarano.framework.router.RouterSettings.WirelessField5g;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment with no header and no bottom bar whose two band sections share one set of dialogs, told
 * apart by currentBand.
 */
public class LanFragment extends BaseFragment {

	private String logTag = "";

	TextView lanIpHint;
	
	RelativeLayout enableWifiRow2g;
	RelativeLayout ssidRow2g;
	RelativeLayout securityRow2g;
	RelativeLayout passwordRow2g;
	LinearLayout settingLayout2g;
	CheckBox enableWifiCheck2g;
	TextView ssidHint2g;
	TextView securityHint2g;
	TextView title2g;
	/**
	 * Band of the dialog now open, either RouterController.FEATURE_WIRELESS or
	 * FEATURE_WIRELESS_5G; set by showSsidDialog, showSecurityDialog and showPasswordDialog, and
	 * read later by saveSsid, applySecurity, saveWifiPassword and setPasswordRowVisible.
	 */
	int currentBand;
	
	RelativeLayout enableWifiRow5g;
	RelativeLayout ssidRow5g;
	RelativeLayout securityRow5g;
	RelativeLayout passwordRow5g;
	LinearLayout settingLayout5g;
	CheckBox enableWifiCheck5g;
	TextView ssidHint5g;
	TextView securityHint5g;
	TextView title5g;
	
	CustomDialog ssidDialog;
	CustomDialog securityDialog;
	CustomDialog passwordDialog;
	
	/**
	 * Rows of the security list dialog, built once on first use in showSecurityDialog and reused
	 * for both bands; each map holds the row text and the radio-button drawable under the two keys
	 * bound by DialogItemAdapter.
	 */
	ArrayList<HashMap<String, Object>> securityItems;
	/**
	 * Security type indexes, which are also the row positions in securityItems: 0 none, 1 WEP, 2
	 * WPA.
	 */
	final int noneType = 0;
	final int wepType = 1;
	final int wpaType = 2;
	
	final String defaultSsid = "";
	final String defaultWepKey = "";
	final String defaultWpaKey = "";
	final String defaultPassphrase = "";
	
	/**
	 * One label per security row, so its length (3) sets how many rows the security dialog has.
	 */
	String[] securityLabels = {"", "", ""};
	int pendingSecurity2g = -1; // Security type chosen for 2.4G in this screen, -1 if none yet
	int pendingSecurity5g = -1;
	
	int selectedDialogItem = -1; // Last item picked in the security dialog
	
	@Override
	protected int getLayoutId() {
		return R.layout.router_lan;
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);		
	}	
	
	protected void bindViews(View v) {
		lanIpHint = (TextView) v.findViewById(R.id.txtLanIpHint);		
		
		//2.4G
		settingLayout2g = (LinearLayout) v.findViewById(R.id.setting);
		title2g = (TextView) v.findViewById(R.id.lansettings); 
		enableWifiRow2g = (RelativeLayout) v.findViewById(R.id.rEnableWifi);
		ssidRow2g = (RelativeLayout) v.findViewById(R.id.rWifiSsid);
		securityRow2g = (RelativeLayout) v.findViewById(R.id.rWifiSecurity);
		passwordRow2g = (RelativeLayout) v.findViewById(R.id.rWifiPassword);		
		enableWifiCheck2g = (CheckBox) v.findViewById(R.id.chkEnableWifi);
		ssidHint2g = (TextView) v.findViewById(R.id.txtWifiSsidHint);
		securityHint2g = (TextView) v.findViewById(R.id.txtWifiSecurityHint);
		
		//5G
		settingLayout5g = (LinearLayout) v.findViewById(R.id.gSetting);
		title5g = (TextView) v.findViewById(R.id.lan5gsettings);
		enableWifiRow5g = (RelativeLayout) v.findViewById(R.id.grEnableWifi);
		ssidRow5g = (RelativeLayout) v.findViewById(R.id.grWifiSsid);
		securityRow5g = (RelativeLayout) v.findViewById(R.id.grWifiSecurity);
		passwordRow5g = (RelativeLayout) v.findViewById(R.id.grWifiPassword);		
		enableWifiCheck5g = (CheckBox) v.findViewById(R.id.gchkEnableWifi);
		ssidHint5g = (TextView) v.findViewById(R.id.gtxtWifiSsidHint);
		securityHint5g = (TextView) v.findViewById(R.id.gtxtWifiSecurityHint);
		
        title2g.setText(getString(R.string.wifi_setting_2g));
        title5g.setText(getString(R.string.wifi_setting_5g));
               
        // The row and its checkbox share one toggle handler per band, so a tap on either updates
        // the same checkbox.
        enableWifiRow2g.setOnClickListener(new OnToggleClick(RouterController.FEATURE_WIRELESS));
        enableWifiCheck2g.setOnClickListener(new OnToggleClick(RouterController.FEATURE_WIRELESS));       
        
        ssidRow2g.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				showSsidDialog(RouterController.FEATURE_WIRELESS);
			}
		});
        
        securityRow2g.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				showSecurityDialog(RouterController.FEATURE_WIRELESS);
			}
		});
        
        passwordRow2g.setOnClickListener(new View.OnClickListener() {     	
			
			@Override
			public void onClick(View v) {				
				// A type picked earlier on this screen wins; otherwise the type is derived from
				// the router's stored authentication value, e.g. "6" gives wpaType.
				int securityType = pendingSecurity2g;
				if (securityType < 0) {
					securityType = parseSecurityIndex(RouterSettings.getInstance().getWireless24gField(WirelessField24g.F_AUTHENTICATION));
				}
				showPasswordDialog(RouterController.FEATURE_WIRELESS, securityType);
			}
		});
        
        enableWifiRow5g.setOnClickListener(new OnToggleClick(RouterController.FEATURE_WIRELESS_5G));
        enableWifiCheck5g.setOnClickListener(new OnToggleClick(RouterController.FEATURE_WIRELESS_5G));
        
        ssidRow5g.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				showSsidDialog(RouterController.FEATURE_WIRELESS_5G);
			}
		});
		        
        securityRow5g.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				showSecurityDialog(RouterController.FEATURE_WIRELESS_5G);
			}
		});
        
        passwordRow5g.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				int securityType = pendingSecurity5g;
				if (securityType < 0) {
					securityType = parseSecurityIndex(RouterSettings.getInstance().getWireless5gField(WirelessField5g.F_AUTHENTICATION));
				}
				showPasswordDialog(RouterController.FEATURE_WIRELESS_5G, securityType);
			}
		});
        
        // Run after every listener is attached so that the enabled state reflects the tunnel at
        // the moment the view is built.
        checkConnectStatus();
	}
	
	/**
	 * Enables the SSID, security and password rows of both bands only when the current device has
	 * a tunnel worker in the LOCAL state; in every other case they are disabled.
	 */
	protected void checkConnectStatus() {
		CameraSettings settings = (CameraSettings) getData("id_tunnel_ctrl");
		CameraModels model = (CameraModels) getData("id_current_device");

		try{	        
			TunnelWorker worker = null;
	        if (settings != null && model != null)
	        {
	        	worker = settings.getTunnelWorker(model.getMydlinkNo());
	        }        
	        		
			// Either missing data or a non-LOCAL tunnel disables editing, so a null settings or
			// model never reaches getTunnelWorker.
			if (model == null || worker == null || worker.getState() != TunnelWorker.TunnelState.LOCAL) {
				ssidRow2g.setEnabled(false);
				securityRow2g.setEnabled(false);
				passwordRow2g.setEnabled(false);
				
				ssidRow5g.setEnabled(false);
				securityRow5g.setEnabled(false);
				passwordRow5g.setEnabled(false);
			} else {
				//Enable flag
				ssidRow2g.setEnabled(true);
				securityRow2g.setEnabled(true);
				passwordRow2g.setEnabled(true);
				
				ssidRow5g.setEnabled(true);
				securityRow5g.setEnabled(true);
				passwordRow5g.setEnabled(true);
			}  
		}catch(Exception e){
	        e.printStackTrace();
	    	Logger.error(logTag, "checkConnectStatus", e.getMessage());
	    	
	    	// Any failure during the check leaves the rows disabled rather than editable.
	    	ssidRow2g.setEnabled(false);
			securityRow2g.setEnabled(false);
			passwordRow2g.setEnabled(false);
			
			ssidRow5g.setEnabled(false);
			securityRow5g.setEnabled(false);
			passwordRow5g.setEnabled(false);
		}
	}
	
	/**
	 * Click handler bound to one band that keeps the enable checkbox and the band's visible rows
	 * in step.
	 */
	public class OnToggleClick implements View.OnClickListener {		
		int bandId;
		
		public OnToggleClick(int bandId) {
			this.bandId = bandId;
		}
		
		@Override
		public void onClick(View v) {			
			CheckBox enable;
			
			if (this.bandId == RouterController.FEATURE_WIRELESS_5G) {
				enable = enableWifiCheck5g;
			} else {
				enable = enableWifiCheck2g;
			}
			
			if (enable != null) {	
				// A CheckBox has already flipped itself when clicked, so only a click on the
				// surrounding row needs to flip it here; flipping it again would undo the tap.
				if (!(v instanceof CheckBox)) {
					if (enable.isChecked()) {
						enable.setChecked(false);
					} else {
						enable.setChecked(true);
					}
				}
				
				// Runs for both click sources, after the checkbox holds its final state.
				updateWifiVisibility(bandId);
			}
			
		}
	}
	
	/**
	 * Writes the band's WIRELESS_STA value as "1" or "0" from its checkbox and shows or hides the
	 * band's SSID, security and password rows to match; any other bandId changes nothing.
	 */
	protected void updateWifiVisibility(int bandId) {		
		
		if (bandId == RouterController.FEATURE_WIRELESS) {
			if (enableWifiCheck2g.isChecked()) {
				RouterSettings.getInstance().setWireless24gField(WirelessField24g.WIRELESS_STA, "1");
				ssidRow2g.setVisibility(View.VISIBLE);
				securityRow2g.setVisibility(View.VISIBLE);
				passwordRow2g.setVisibility(View.VISIBLE);
			} else {
				RouterSettings.getInstance().setWireless24gField(WirelessField24g.WIRELESS_STA, "0");
				ssidRow2g.setVisibility(View.GONE);
				securityRow2g.setVisibility(View.GONE);
				passwordRow2g.setVisibility(View.GONE);
			}			
		} else if (bandId == RouterController.FEATURE_WIRELESS_5G) {
			if (enableWifiCheck5g.isChecked()) {
				RouterSettings.getInstance().setWireless5gField(WirelessField5g.WIRELESS_STA, "1");
				ssidRow5g.setVisibility(View.VISIBLE);
				securityRow5g.setVisibility(View.VISIBLE);
				passwordRow5g.setVisibility(View.VISIBLE);
			} else {
				RouterSettings.getInstance().setWireless5gField(WirelessField5g.WIRELESS_STA, "0");
				ssidRow5g.setVisibility(View.GONE);
				securityRow5g.setVisibility(View.GONE);
				passwordRow5g.setVisibility(View.GONE);
			}
		}
		
	}
		
	/**
	 * Opens the password dialog for the given band and security type; for noneType no dialog is
	 * shown at all.
	 */
	protected void showPasswordDialog(final int bandId, final int type) {
		currentBand = bandId;
		
		if (type != noneType) {
			String hint = getPasswordHint(type);
			
			passwordDialog = LiteUtils.showPasswordDialog(getActivity(), getString(R.string.doneSet), getString(R.string.wifiPassword), hint, new CustomDialog.EditTextListener() {			
				
				@Override
				public void onViewClick(View v) {
					try {
						EditText editText = (EditText) passwordDialog.findViewById(R.id.editInput);
						if (editText != null) {
							String text = editText.getText().toString();
							Logger.info(logTag, "onAlertBtnClick", "Trace: get input password, length = " + text.length());
							
							// Done is also disabled while the input is invalid, but the length is
							// checked again here so an invalid password is never saved and the
							// dialog stays open.
							if (isPasswordInvalid(type, text)) {
								return;
							} else {
								//Exit password dialog
								
								//Save password
								saveWifiPassword(type,text);
								
								// Only now, after a valid password, is the security type recorded
								// as pending and written to RouterSettings, so cancelling a WEP or
								// WPA choice leaves the earlier type in place.
								if (currentBand == RouterController.FEATURE_WIRELESS) {
									pendingSecurity2g = type;
									markSelectedItem(pendingSecurity2g);
									applySecurity(pendingSecurity2g);
								} else if (currentBand == RouterController.FEATURE_WIRELESS_5G) {
									pendingSecurity5g = type;
									markSelectedItem(pendingSecurity5g);
									applySecurity(pendingSecurity5g);
								}
								
								//Show password row
								setPasswordRowVisible(true);
								
								// The dialog closes only after the password and type are stored;
								// if the input view cannot be found it just closes without saving.
								passwordDialog.dismiss();
							}
						} else {
							passwordDialog.dismiss();	
						}															
					} catch (Exception e) {
				    	e.printStackTrace();
				    	Logger.error(logTag, "onAlertBtnClick", e.getMessage());
			    	}
					
				}
				
				@Override
				public void beforeTextChanged2(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void onTextChanged2(CharSequence s, int start, int before,
						int count) {					
					
				}
				
				@Override
				public void afterTextChanged2(Editable s) {
					// Re-validates on every edit so the Done button follows the current length.
					checkPassword(type, s.toString(), false);
				}			

				@Override
				public void onCheckedChange(CompoundButton buttonView,
						boolean isChecked) {
					
				}


				@Override
				public void onItemClick2(AdapterView<?> parent, View view,
						int position, long id) {
					
				}
			});
			
			// Called with an empty password and setInput true: this sets the hint and, because an
			// empty string fails the WEP and WPA length rules, starts with Done disabled.
			checkPassword(type, "", true);
			passwordDialog.show();
		}	
	}
	
	
	/**
	 * Enables the password dialog's Done button only when the password fits the type, and sets the
	 * field hint when setInput is true; it does nothing if the dialog has not been created.
	 */
	protected void checkPassword(int type, String password, boolean setInput) {
		try {
			if (null == passwordDialog) {
				return;
			}
			EditText editText = (EditText) passwordDialog.findViewById(R.id.editInput);			
			Logger.info(logTag, "checkPassword", "Trace: Password changed");
			
			if (editText != null) {
				Button btnDone = (Button) passwordDialog.findViewById(R.id.btnDone);
								
				if (btnDone != null) {
					if (isPasswordInvalid(type, password)) {
						btnDone.setEnabled(false);
					} else {
						btnDone.setEnabled(true);
					}
				}
								
				// The hint is set only on the first call, so typing does not reset it.
				if (setInput) {
					editText.setHint(getPasswordHint(type));
				}
			}	
		} catch (Exception e) {
	    	e.printStackTrace();
	    	Logger.error(logTag, "checkPassword", e.getMessage());
    	}
	}
	
	/**
	 * WEP gets its own length hint; every other type, WPA included, gets the shared string
	 * resource.
	 */
	protected String getPasswordHint(int type) {
		String hint = "";
		
		if (type == wepType) {
			hint = "(5 or 13 ASCII)";
		} else {
			hint = getString(R.string.securityType246Hint);						
		}
		
		return hint;
	}
	
	/**
	 * Opens the SSID dialog for a band, preloaded with that band's stored SSID; Cancel closes it
	 * and Done saves a non-empty SSID.
	 */
	protected void showSsidDialog(int bandId) {
		currentBand = bandId;		
		
		String ssid = "";
		
		if (bandId == RouterController.FEATURE_WIRELESS) {
			ssid = RouterSettings.getInstance().getWireless24gField(WirelessField24g.SSID);									
		} else if (bandId == RouterController.FEATURE_WIRELESS_5G) {
			ssid = RouterSettings.getInstance().getWireless5gField(WirelessField5g.SSID);
		}	
		

		// buttonL is Cancel and buttonR is Done, the ids checked in onViewClick below.
		ssidDialog = LiteUtils.showTwoButtonInputDialog(getActivity(), getString(R.string.cancel), getString(R.string.doneSet), getString(R.string.wifiSsid), getString(R.string.enter_network_info), new CustomDialog.EditTextListener() {
			
			@Override
			public void onViewClick(View v) {
				
				try {
					if (v.getId() == R.id.buttonL) {
						ssidDialog.dismiss();
					} else if (v.getId() == R.id.buttonR) {
						EditText editText = (EditText) ssidDialog.findViewById(R.id.editInput);
						if (editText != null) {
							String text = editText.getText().toString();
							Logger.info(logTag, "onAlertBtnClick", "Trace:  get input SSID = " + text);
													
							// An empty SSID keeps the dialog open, which matches Done being
							// disabled for empty text.
							if (isSsidEmpty(text)) {
								return;
							} else {
								//Exit ssid dialog
								
								//Save ssid
								saveSsid(text);
								
								ssidDialog.dismiss();
							}
						} else {
							ssidDialog.dismiss();	
						}
					}
				} catch (Exception e) {
			    	e.printStackTrace();
			    	Logger.error(logTag, "onAlertBtnClick", e.getMessage());
		    	}				
				
			}
			
			@Override
			public void beforeTextChanged2(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void onTextChanged2(CharSequence s, int start, int before,
					int count) {	
				
			}

			@Override
			public void afterTextChanged2(Editable s) {					
				 checkSsid(s.toString(), false);				
			}
			
			@Override
			public void onCheckedChange(CompoundButton buttonView,
					boolean isChecked) {
				
			}


			@Override
			public void onItemClick2(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
			
		});

		// Fills the field with the stored SSID, puts the cursor at its end and enables Done only
		// if that SSID is non-empty.
		checkSsid(ssid, true);
		// Not cancelable, so the dialog closes only through its buttons.
		ssidDialog.setCancelable(false);			
		ssidDialog.show();
	}
	
	
	/**
	 * Enables the SSID dialog's Done button only for non-empty text; with setInput true it also
	 * writes the text into the field and moves the cursor to its end.
	 */
	protected void checkSsid(String ssid, boolean setInput) {
		try {
			EditText editText = (EditText) ssidDialog.findViewById(R.id.editInput);			
			Logger.info(logTag, "checkSSID", "Trace: SSID change = " + ssid);
			
			if (editText != null) {
				Button btnDone = (Button) ssidDialog.findViewById(R.id.buttonR);
												
				if (btnDone != null) {
					if (ssid == null || ssid.length() == 0) {
						btnDone.setEnabled(false);
					} else {
						btnDone.setEnabled(true);
					}
				}
				
				if (setInput) {
					editText.setText(ssid);
					editText.setSelection(ssid.length());
				}
				
			}	
		} catch (Exception e) {
	    	e.printStackTrace();
	    	Logger.error(logTag, "checkSSID", e.getMessage());
    	}		
	}
	

	/**
	 * Returns true when the password length does not fit the security type.
	 */
	protected boolean isPasswordInvalid(int type, String password) {
		boolean isError = false;
		
		// WEP accepts exactly 5 or 13 characters: "abcde" passes, while an 8-character key fails.
		if (type == wepType) {
			if ((password.length() != 5) && (password.length() != 13)) {
				isError = true;							
			}
		} else if (type == wpaType) {
			// WPA accepts 8 to 63 characters inclusive; for noneType every password, empty
			// included, counts as valid.
			if ((password.length() < 8) || (password.length() > 63)) {
				isError = true;
			}
		}
		
		return isError;
	}
	
	/**
	 * True only for a zero-length SSID; an SSID of spaces counts as not empty.
	 */
	protected boolean isSsidEmpty(String ssid) {
		boolean isEmpty = false;
		
		if (ssid.length() == 0) {
			isEmpty = true;
		}
		
		return isEmpty;
	}
	
	/**
	 * Sets the radio drawable of each security row so that only the band's current type is marked:
	 * the pending choice if one was made on this screen, otherwise the type parsed from the
	 * router's stored value.
	 */
	protected void markCurrentSecurity(int bandId) {		
		
		if (securityItems != null) {
			int currentChecked = -1;
			
			if (bandId == RouterController.FEATURE_WIRELESS) {
				if (pendingSecurity2g >= 0) {
					currentChecked = pendingSecurity2g;
				} else {
					currentChecked = parseSecurityIndex(RouterSettings.getInstance().getWireless24gField(WirelessField24g.F_AUTHENTICATION));
				}
			} else if (bandId == RouterController.FEATURE_WIRELESS_5G) {
				if (pendingSecurity5g >= 0) {
					currentChecked = pendingSecurity5g;
				} else {
					currentChecked = parseSecurityIndex(RouterSettings.getInstance().getWireless5gField(WirelessField5g.F_AUTHENTICATION));
				}
			}			
						
			// Exactly one row is selected when currentChecked is 0 to 2; for any other bandId it
			// stays -1 and every row is unselected.
			for (int i = 0; i < securityItems.size(); i++) {
				HashMap<String, Object> map = securityItems.get(i);
				
				if (currentChecked == i) {
					map.put("", R.drawable.radio_button_selected);
				} else {
					map.put("", R.drawable.radio_button_unselected);
				}				
			}
		}
	}	
	
	@Override
	protected void onLeftBarClick() {

	}

	@Override
	protected void onLeftClick() {

	}

	@Override
	protected void onOkClick() {

	}

	@Override
	protected void onRightBarClick() {

	}

	@Override
	protected void onRightClick() {

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		loadSettings();
	}
	
	/**
	 * Loads every value shown on the screen from RouterSettings; the feature list from getData
	 * decides which band sections are shown.
	 */
	protected void loadSettings() {
		@SuppressWarnings("unchecked")
		List<Integer> features = (List<Integer>) getData("id_device_features");
		
		// The LAN address is shown whatever the device features are.
		lanIpHint.setText(RouterSettings.getInstance().getNetworkField(NetworkField.LAN_NETWROK_ADDRESS));		
		
		// A band section is made visible only when the device reports that feature, so a device
		// with only 2.4G never shows the 5G section.
		if (features.contains(RouterController.FEATURE_WIRELESS)) {
			settingLayout2g.setVisibility(View.VISIBLE);
			
			// The checkbox is set from WIRELESS_STA before updateWifiVisibility runs, because that
			// method writes the checkbox state back and sets row visibility from it.
			if (RouterSettings.getInstance().getWireless24gField(WirelessField24g.WIRELESS_STA).equals("1")) {
				enableWifiCheck2g.setChecked(true);
			} else {
				enableWifiCheck2g.setChecked(false);
			}
			
			updateWifiVisibility(RouterController.FEATURE_WIRELESS);
			refreshSsidLabel(RouterController.FEATURE_WIRELESS);
			refreshSecurityLabel(RouterController.FEATURE_WIRELESS);			
		}
		
		if (features.contains(RouterController.FEATURE_WIRELESS_5G)) {
			settingLayout5g.setVisibility(View.VISIBLE);
			
			if (RouterSettings.getInstance().getWireless5gField(WirelessField5g.WIRELESS_STA).equals("1")) {
				enableWifiCheck5g.setChecked(true);
			} else {
				enableWifiCheck5g.setChecked(false);
			}
			
			updateWifiVisibility(RouterController.FEATURE_WIRELESS_5G);
			refreshSsidLabel(RouterController.FEATURE_WIRELESS_5G);
			refreshSecurityLabel(RouterController.FEATURE_WIRELESS_5G);			
		}		
	}
	
	/**
	 * Copies the band's stored SSID into its row label.
	 */
	protected void refreshSsidLabel(int bandId) {		
		
		if (bandId == RouterController.FEATURE_WIRELESS) {
			ssidHint2g.setText(RouterSettings.getInstance().getWireless24gField(WirelessField24g.SSID));
			
		} else if (bandId == RouterController.FEATURE_WIRELESS_5G) {
			ssidHint5g.setText(RouterSettings.getInstance().getWireless5gField(WirelessField5g.SSID));
		}
	}
		
	/**
	 * Stores the SSID for the band in currentBand, then refreshes that band's label so the row
	 * shows the new value.
	 */
	protected void saveSsid(String text) {
		if (currentBand == RouterController.FEATURE_WIRELESS) {
			RouterSettings.getInstance().setWireless24gField(WirelessField24g.SSID, text);
		} else if (currentBand == RouterController.FEATURE_WIRELESS_5G) {
		    RouterSettings.getInstance().setWireless5gField(WirelessField5g.SSID, text);
		}	
		
		refreshSsidLabel(currentBand);
	}
	
	/**
	 * Sets the band's security label from the router's stored authentication value.
	 */
	protected void refreshSecurityLabel(int bandId) {		
		
		if (bandId == RouterController.FEATURE_WIRELESS) {
			String security = getSecurityLabel(RouterSettings.getInstance().getWireless24gField(WirelessField24g.F_AUTHENTICATION));
					
			securityHint2g.setText(security);
		} else if (bandId == RouterController.FEATURE_WIRELESS_5G) {
			String security = getSecurityLabel(RouterSettings.getInstance().getWireless5gField(WirelessField5g.F_AUTHENTICATION));
			
			securityHint5g.setText(security);
		}
	}
	
	/**
	 * Maps a stored authentication value to a label: 0 to the none string, 1 to the WEP label, 2
	 * and 4 together and 6 to their own labels; any other number returns the starting value of
	 * result.
	 */
	protected String getSecurityLabel(String security) {
		String result = "";
		
		switch (Integer.valueOf(security)) {
		case 0:
			result = getString(R.string.wifiSecurityNone);
			break;
		case 1:
			result = "";
			break;
		case 2:
		case 4:
			result = "";
			break;
		case 6:
			result = "";
			break;
		}
				
		return result;
	}
	
	/**
	 * Marks only the row whose position equals the given index as selected, using the same
	 * drawables as markCurrentSecurity.
	 */
	protected void markSelectedItem(int size) {		
		
		if (securityItems != null) {
			for (int i = 0; i < securityItems.size(); i++) {
				HashMap<String, Object> map = securityItems.get(i);
				
				if (size == i) {
					map.put("", R.drawable.radio_button_selected);
				} else {
					map.put("", R.drawable.radio_button_unselected);
				}				
			}
		}
	}
	
	/**
	 * Writes the chosen security index to the band in currentBand and updates that band's label;
	 * WPA is stored as authentication value 6, so index 2 becomes "6", while none and WEP keep
	 * their index.
	 */
	protected void applySecurity(int size) {
		String security = "";
		
		// Map the dialog item index to the router's authentication value
		switch (size) {
		case noneType:
			security = String.valueOf(noneType);
			break;
		case wepType:
			security = String.valueOf(wepType);
			break;
		case wpaType:
			security = String.valueOf(6);
			break;
		default:
			break;
		}
		
		// The label comes from the dialog index rather than from the stored value, since both
		// describe the same choice at this point.
		if (currentBand == RouterController.FEATURE_WIRELESS) {			
			securityHint2g.setText(getSecurityItemLabel(size));
			RouterSettings.getInstance().setWireless24gField(WirelessField24g.F_AUTHENTICATION, security);
		} else if (currentBand == RouterController.FEATURE_WIRELESS_5G) {
			securityHint5g.setText(getSecurityItemLabel(size));
			RouterSettings.getInstance().setWireless5gField(WirelessField5g.F_AUTHENTICATION, security);
		}		
	}
	
	/**
	 * Stores a validated password in the fields for the band in currentBand: WEP sets both the key
	 * and its length flag, WPA sets the PSK field, and none stores nothing.
	 */
	protected void saveWifiPassword(int type, String text) {
		if (currentBand == RouterController.FEATURE_WIRELESS) {
			if (type == wepType) {
				String key = "";
				
				// The length flag follows the two valid WEP lengths: 5 characters store "0" and
				// any other length, which after validation means 13, stores "1".
				if (text.length() == 5) {
					key = String.valueOf(0);
				} else {
					key = String.valueOf(1);
				}
				
				RouterSettings.getInstance().setWireless24gField(WirelessField24g.F_WEP_LEN, key);
				RouterSettings.getInstance().setWireless24gField(WirelessField24g.F_WEP, text);
			} else if (type == wpaType) {
				RouterSettings.getInstance().setWireless24gField(WirelessField24g.F_WPS_PSK, text);
			}
		} else if (currentBand == RouterController.FEATURE_WIRELESS_5G) {
			if (type == wepType) {
				String key = "";
				
				if (text.length() == 5) {
					key = String.valueOf(0);
				} else {
					key = String.valueOf(1);
				}
				
				RouterSettings.getInstance().setWireless5gField(WirelessField5g.F_WEP_LEN, key);
				RouterSettings.getInstance().setWireless5gField(WirelessField5g.F_WEP, text);
			} else if (type == wpaType) {
				RouterSettings.getInstance().setWireless5gField(WirelessField5g.F_WPS_PSK, text);
			}
		}
	}
	
	/**
	 * Shows or hides only the password row of the band in currentBand.
	 */
	protected void setPasswordRowVisible(boolean visible) {
		int visibility = 0;
		
		if (visible) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		
		if (currentBand == RouterController.FEATURE_WIRELESS) {			
			passwordRow2g.setVisibility(visibility);
		} else if (currentBand == RouterController.FEATURE_WIRELESS_5G) {
			passwordRow5g.setVisibility(visibility);
		}
	}
	
	/**
	 * Opens the security list dialog for a band, with the band's current type marked; picking none
	 * applies at once, while picking WEP or WPA hands over to the password dialog.
	 */
	protected void showSecurityDialog(final int bandId) {
		currentBand = bandId;
		
		// The list is built on first use only; later calls reuse it and rely on
		// markCurrentSecurity to refresh the marks.
		if (securityItems == null) {
			securityItems = new ArrayList<HashMap<String,Object>>();

            for (int i = 0; i < securityLabels.length; i++)
            {
            	HashMap<String, Object> map = new HashMap<String, Object>();		            	
            	map.put("text", securityLabels[i]);
            	
            	// Row 0 takes the none string resource in place of its label and starts selected;
            	// the other rows start unselected.
            	if (i == noneType) {
            		map.put("text", getString(R.string.wifiSecurityNone));
            		map.put("", R.drawable.radio_button_selected);		            		
            	} else {
            		map.put("", R.drawable.radio_button_unselected);		            		
            	}
            	
            	securityItems.add(map);	            	
            }
		}
		
		// Marks the rows before the adapter is built so the dialog opens showing the band's
		// current type.
		markCurrentSecurity(bandId);
		
		// The "text" key fills textView1 and the other key supplies the drawable for imageView1.
		DialogItemAdapter adapter = new DialogItemAdapter(getActivity(), securityItems, R.layout.custom_list_dialog_baseitem,
	            		new String[] {"text", ""}, new int[] {R.id.textView1, R.id.imageView1});
		
		// The single button only closes the dialog; the choice is handled in onItemClick2.
		securityDialog = LiteUtils.showListDialog(getActivity(), getString(R.string.close), getString(R.string.wifiSecurity), adapter,
				new CustomDialog.EditTextListener() {					
					@Override
					public void onViewClick(View v) {
						try {
							securityDialog.dismiss();						
						} catch (Exception e) {
					    	e.printStackTrace();
					    	Logger.error(logTag, "onAlertBtnClick", e.getMessage());
				    	}	
						
					}
	
		
					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
						try {
							// Update selected item
							selectedDialogItem = position;
							
							securityDialog.dismiss();
							
							// For WEP or WPA, nothing is recorded yet: the password dialog sets
							// pendingSecurity and applies the type only after a valid password is
							// confirmed.
							if (position != noneType) {
								showPasswordDialog(currentBand, selectedDialogItem);
							} else {
								// NONE mode does not need a password dialog
								if (currentBand == RouterController.FEATURE_WIRELESS) {
									// Records none as the pending choice so later security and
									// password rows use it rather than the router's older value.
									pendingSecurity2g = position;
								} else if (currentBand == RouterController.FEATURE_WIRELESS_5G) {
									pendingSecurity5g = position;
								}
								// NONE mode do not need password dialog, so update "selected radiobutton" immediately.
								markSelectedItem(position);
								// Writes none to the router and hides the password row, since no
								// password applies.
								applySecurity(position);
								setPasswordRowVisible(false);
							}
							
						} catch (Exception e) {
					    	e.printStackTrace();
					    	Logger.error(logTag, "onAlertItemSelected", e.getMessage());
				    	}						
						
					}


					@Override
					public void beforeTextChanged2(CharSequence s, int start,
							int count, int after) {
						
					}


					@Override
					public void onTextChanged2(CharSequence s, int start,
							int before, int count) {
						
					}


					@Override
					public void afterTextChanged2(Editable s) {
						
					}

					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
						
					}
					
										
				
			});
		
		// Not cancelable, so it closes only through its button or an item pick.
		securityDialog.setCancelable(false);			
		securityDialog.show();
		
	}
	
	/**
	 * Label for a dialog index 0 to 2; any other index returns the starting value of result.
	 */
	protected String getSecurityItemLabel(int size) {
		String result = "";
		
		switch (size) {
		case noneType:
			result = getString(R.string.wifiSecurityNone);
			break;
		case wepType:
			result = "";
			break;
		case wpaType:
			result = "";
			break;
		}
				
		return result;
	}
	
	
	/**
	 * Turns a stored authentication value into a dialog index: "0" gives none, "1" gives WEP, and
	 * "2", "4" or "6" give WPA, e.g. "4" returns 2.
	 */
	protected int parseSecurityIndex(String security) {
		int result = noneType;
		
		// Numbers not listed keep the default noneType; a string that is not a number makes
		// Integer.valueOf throw NumberFormatException.
		switch (Integer.valueOf(security)) {
		case 0:
			result = noneType;
			break;
		case 1:			
			result = wepType;
			break;
		case 2:
		case 4:
		case 6:		
			result = wpaType;
			break;
		}
				
		return result;
	}

}
