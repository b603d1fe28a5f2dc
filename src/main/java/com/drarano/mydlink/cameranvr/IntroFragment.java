/*
 * Shows an introduction page for the cloud NVR service in a WebView and sends the user on from
 * there. loadData requests an API token tagged 1023. A successful answer requests site information
 * tagged 1211, and the returned site selects the intro URL from CloudNvrData. When the page
 * finishes loading, progress is hidden and OK is enabled. The enjoy button opens the service page
 * through an ACTION_VIEW intent, or requests a user token when the account has no server host. An
 * activity-result listener flags a return from the gateway; onResume then sets
 * NvrTabPage.PAGE_INDEX_KEY and pops.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.cloud.openapi.model.SiteEntry;
import com.drarano.framework.cloud.openapi.model.SiteInformation;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.cnvr.snapshot.CloudRecordingUtils;
import java.util.List;

public class IntroFragment extends NvrDeviceFragment implements EventListener 
{
	WebView webView;
	private OpenApiHelper deviceManager;

	private CustomDialog dialog;
	private ActivityResultCallback activityCallback;
	private Button enjoyButton;

	/**
	 * Set only by ActivityResultCallback. Once true, onResume pops, and popFragment leaves the
	 * page index as onResume wrote it.
	 */
	boolean returnedFromGateway = false;
	/**
	 * Makes onResume write 3000 instead of 1002; it is true when the page index was 3003 at the
	 * time of the activity result.
	 */
	boolean needsAltPage = false;
	CloudNvrData cloudNvrData;
	
	@Override
	protected BaseFragment.BottomBarConfig getBottomBarConfig() {
		return null;
	}

	@Override
	public void onPause() {
		// Stops API events from reaching onEvent while paused; onResume adds the listener again.
		super.onPause();
		if (deviceManager != null) {
			deviceManager.removeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(deviceManager!=null){
			deviceManager.addListener(this);
		}
		// After a flagged return, writes 3000 or 1002 as the page index, then pops back to
		// NvrTabPage.
		if (returnedFromGateway) {
			if (this.needsAltPage) {
				setData(NvrTabPage.PAGE_INDEX_KEY,
						Integer.valueOf(3000));
				popFragment();
			} else {
				setData(NvrTabPage.PAGE_INDEX_KEY,
						Integer.valueOf(1002));
				popFragment();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_intro;
	}

    @Override 
    public void onDestroy() {
    	// Unregisters the activity-result listener added in setupView, and hides any progress left
    	// showing by loadData or the button.
    	super.onDestroy();
    	if(this.activityCallback!=null) {
    		DialogHost dialogHost=(DialogHost)getActivity();
    		dialogHost.removeListener(activityCallback);
    	}
    	showProgress(false, null);
    }
	
	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		CallbackFragment.BarConfig config = new CallbackFragment.BarConfig();
		config.title = getResources().getString(
				R.string.CNVR_TABBAR_TITLE_CNVR);
		return config;
	}

	@Override
	public void popFragment() {
		// Rewrites the page index for NvrTabPage. 1001 (intro) becomes 2001, so the tab page
		// leaves too; any other Integer becomes 1002. A missing or non-Integer value is left
		// unchanged. A data error sets the activity title instead of stopping the pop.
		if (!returnedFromGateway) {

			Object obj = null;
			try {
				obj = this.getData(NvrTabPage.PAGE_INDEX_KEY);
			} catch (Exception ex) {
				this.setActivityTitle("FragmentGateway");
			}
			if (obj != null && obj instanceof Integer) {
				if (((Integer) obj).intValue() == 1001) {
					try{
						this.setData(NvrTabPage.PAGE_INDEX_KEY,
								Integer.valueOf(2001));
					}catch(Exception ex)
					{
						this.setActivityTitle("FragmentGateway");
					}
					

				} else {
					try{
						this.setData(NvrTabPage.PAGE_INDEX_KEY,
								Integer.valueOf(1002));	
					}catch(Exception ex)
					{
						this.setActivityTitle("FragmentGateway");
					}									
				}
			}
		}

		super.popFragment();
	}

	@Override
	protected boolean showHeader() {
		return false;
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

	/**
	 * Only the button click matters here: it closes the shared failure dialog.
	 */
	private class DismissListener implements CustomDialog.ViewEventListener {

		@Override
		public void onViewClick(View v) {
			dialog.dismiss();
		}

		@Override
		public void onCheckedChange(CompoundButton buttonView,
				boolean isChecked) {

		}

		@Override
		public void onItemClick2(AdapterView<?> parent, View view,
				int position, long id) {

		}
	}

	@Override
	public void onEvent(int eventId, Object result) 
	{
		// The result is always cast to ApiResult, and a bad cast or any other exception is
		// swallowed by the outer catch. For 1023, 1306 and 1211, a non-200 code hides progress and
		// shows the failure dialog.
		try{
			OpenApiUtils.ApiResult apiResult = (OpenApiUtils.ApiResult) result;
			// API token received
			if (eventId == 1023) 
			{
				if (apiResult.getCode() == 200) 
				{
					// The argument matches the event id handled below for single site information.
					deviceManager.getSiteInformation(Integer.valueOf(1211));			
				} else 
				{
					showProgress(false, null);
					dialog.show();
					Log.d(getTag(), apiResult.getCode().toString());
				}
			} 
			// list of site entries
			else if(eventId==1306) 
			{
				
			
				if (apiResult.getCode() == 200) 
				{
					List<SiteEntry> listsite = (List<SiteEntry>) apiResult.getData();
					String site_value ="";
					if(listsite!=null && listsite.size()>0)
					{
						// Only the first entry's site is used to pick the intro URL.
						SiteEntry entry = listsite.get(0);
						site_value= entry.getSiteInformation().getSite();							
					}
					 
					String introURL = CloudRecordingUtils.getIntroUrl(
					cloudNvrData.getIntroPageUrls(), site_value);
					try {
						webView.loadUrl(introURL);
					} catch (Exception ex) {
						webView.loadUrl("");
					}

				} else {
					showProgress(false, null);
					dialog.show();
					Log.d(getTag(), apiResult.getCode().toString());
				}
			}
			// single site information
			else if(eventId==1211) 
			{
				
			
				if (apiResult.getCode() == 200) 
				{
					try{
						SiteInformation site_info = (SiteInformation)apiResult.getData();
						String site_value ="";
						if(site_info !=null)
						{
							// The site is taken only when it is non-empty; an exception here is
							// logged by the inner catch.
							if(!site_info.getSite().isEmpty()){
								site_value=site_info.getSite();
							}
							
						}
						 
						String introURL = CloudRecordingUtils.getIntroUrl(
						cloudNvrData.getIntroPageUrls(), site_value);
						try {
							webView.loadUrl(introURL);
						} catch (Exception ex) {
							webView.loadUrl("");
						}
					}catch(Exception ex)
					{
						Logger.error("FragmentIntro", "",
								"id_siteInformation Exception:" + ex.getMessage() );
					}

				} else {
					showProgress(false, null);
					dialog.show();
					Log.d(getTag(), apiResult.getCode().toString());
				}
			}
			// account info received
			else if (eventId == 1019) {
				// Progress is hidden whatever the code is; a non-200 code does nothing more.
				showProgress(false, null);
				if (apiResult.getCode() == 200) {

					DeviceInfo curInfo = deviceManager.getAccountInfo();
						// Caches the account info both in a file and in the data manager under
						// "id_user_data" before opening the page. An empty server host shows the
						// failure dialog instead.
						getDataManager().saveToFile(getActivity(), "id_user_data", curInfo);

						getDataManager().putData("id_user_data", curInfo);
					if(!curInfo.getServerHost().isEmpty()){
						openCnvrPage(curInfo.getServerHost(),
								curInfo.getAccessToken(),curInfo.getIpAddress());
						
					}else{
						dialog.show();
					}
				} 
			}
		}catch(Exception ex){
			
		}
	}
	
	private void openCnvrPage(String host,String token,String email){
		// Builds an HTTPS URL on the given host with the token and email as query parameters, and
		// opens it with any activity that handles ACTION_VIEW.
		String cnvr_url = "https://" + host + "/cnvr/new?access_token=" + token + "&email="	+ email;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cnvr_url));
		startActivity(intent);
	}		
	@Override
	protected void setupView() {
		View view = getContentView();
		DialogHost host = (DialogHost) getActivity();

		// The dialog is created before the listener is registered, because onEvent may show it. OK
		// stays disabled until the page finishes loading.
		dialog = host.createOneButtonDialog(getString(R.string.start), getString(R.string.warning),
				getString(R.string.connection_failed_restart), new DismissListener(),
				true);
		setOkEnabled(false);
		
		deviceManager = getCloudDevice();
		deviceManager.addListener(this);

		webView = (WebView) view.findViewById(R.id.introWebView);

		enjoyButton = (Button) view.findViewById(R.id.enjoy);
		enjoyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a server host, the service page opens directly. Otherwise a user token is
				// requested with the stored credentials, and progress is shown while waiting.
				DeviceInfo curInfo = deviceManager.getAccountInfo();
				if (curInfo != null) {
					String u = curInfo.getServerHost();
					if (u != null && !u.isEmpty()) 
					{
						String p = curInfo.getDeviceName();
						String e = curInfo.getIpAddress();
						openCnvrPage(u, p, e);
					} else {

						deviceManager.getUserTokenByUserPass(
								curInfo.getAppVersion(),
								curInfo.getIpAddress(), 
								curInfo.getSecret(),
								Integer.valueOf(0));
						showProgress(true, null);
					}
				}

			}

		});

		showProgress(true, null);

		Object object = getData("CloudNVRDataDef");
		if (object instanceof CloudNvrData) {
			cloudNvrData=(CloudNvrData) object;
		}

		// Returning false keeps link navigation inside the WebView. The getActivity check skips
		// the UI changes once the fragment is detached.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (getActivity() != null) {
					showProgress(false, null);
					setOkEnabled(true);
				}
			}
		});

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Creates the listener only once and registers it with the host activity; onDestroy
		// removes it.
		if (this.activityCallback == null) {
			this.activityCallback = new ActivityResultCallback();
		}
		DialogHost dialogHost = (DialogHost) getActivity();
		dialogHost.addListener(activityCallback);

	}

	@Override
	protected void loadData() {

		// Starts the event chain by requesting an API token from getAppVersion's value, tagged
		// 1023 for onEvent.
		deviceManager = this.getCloudDevice();
		if (deviceManager != null) {
			deviceManager.addListener(this);
			String token = deviceManager.getAccountInfo().getAppVersion();

			deviceManager.getApiToken(token, Integer.valueOf(1023), false);
		}
	}

	/**
	 * Acts only when the "BROADCAST_CNVR" bundle carries id 1 and its flag is set. It records the
	 * return from the gateway and whether the page index was 3003, and leaves navigation to
	 * onResume. A missing bundle throws and is logged.
	 */
	private class ActivityResultCallback implements
			DialogHost.ActivityResultListener {

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			Logger.debug("FragmentIntro",
					"FragmentIntro",
					"CallBackFromActivity");
			if (data == null) {
				return;
			}
			try {

			Bundle resultbundle = data.getBundleExtra("BROADCAST_CNVR");
			Integer broadcastid = resultbundle.getInt("");

			if (broadcastid != null && broadcastid.intValue()==1) {
				boolean doInTabRouter = resultbundle.getBoolean("");
				if (!doInTabRouter) {
					return;
				}
				else {

					Object o = IntroFragment.this.getData(NvrTabPage.PAGE_INDEX_KEY);
					// The page index must be an Integer here; otherwise the cast fails into the
					// catch.
					int page_index = ((Integer) o).intValue();
					Logger.debug("FragmentIntro",
							"FragmentIntro",
							"CallBackFromActivity jumpToPage FragmentGateway");
					IntroFragment.this.returnedFromGateway=true;
					if (page_index == 3003) {
						needsAltPage=true;
					}
					else {
						needsAltPage=false;
					}

					return;
				}
			}
		}catch(Exception ex)
		{
			Logger.error("FragmentIntro","onBaseActivityResult",
					"onBaseActivityResult:Exception" + ex.getMessage ());			
		}					
			

		}
	}

	
}
