/*
 * Shows a feature-introduction web page in a WebView and moves on to the device screen when OK is
 * pressed. onCreateView reads whether this is the Plus app. loadIntroPage then picks one of four
 * pages by screen size and app kind, lets a config entry override the URL, opens a loading dialog
 * and starts the load. The WebViewClient arms a 60-second timer on every page start and cancels it
 * when the page finishes. If the timer fires while the page is still under 100% progress, the
 * handler closes the dialog and loads the bundled 404 page, which is also where load errors lead.
 */
package com.drarano.mydlink.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlinkbaby.R;

import java.util.Timer;
import java.util.TimerTask;

public class IntroFragment extends BaseFragment implements TimeoutListener{
	
	private final String tag="FgmtIntro";
	
	private WebView webView;
	
	private DialogCallback progressDialog;
	
	/**
	 * How long a page may load before falling back; each onPageStarted schedules one timer with
	 * this delay.
	 */
	private long timeoutMillis = 60000;// millisecond
	private Timer timeoutTimer;
	/**
	 * Message code that the timer task sends and handleMessage checks, so other messages on this
	 * handler are ignored.
	 */
	private int timeoutMessageWhat = 1;
	
	Handler timeoutHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Acts only while the page is still loading; a page that reached 100% before the
			// message arrived is left alone.
			if(msg.what == timeoutMessageWhat&&webView!=null&&webView.getProgress() < 100){
				if (progressDialog != null){
					progressDialog.onClose();
				}
				Logger.info(tag, "handleMessage", "WebView MSG_PAGE_TIMEOUT,load url path=" + error404Url);
				// Loading the error page fires onPageStarted again, which arms a new 60-second
				// timer for it.
				webView.loadUrl(error404Url);
			}
		}
		
	};
	
	private String introUrl="";
	private String introPath="";
	private final String error404Url = "file:///android_asset/page404/404.htm";
	
	
	private View rootView;
	private boolean isPlusApp=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Expects a Boolean under id_IsPlusApp; the cast unboxes it, so a null value would throw
		// here.
		isPlusApp=(Boolean)getData("id_IsPlusApp");
		
		loadIntroPage();
		
		return rootView;
	}
	
	private void loadIntroPage(){
		if(LiteUtils.isLargeScreen(getActivity())){
			if(isPlusApp){
				introPath="APPpages.Plus_aOS.NewAppIntro_Landscape";
				introUrl="http://content.example/NewFeatures/Tablet/Plus/Android/NewFeatures_aPlus_t01.html";
			}
			else{
				introPath="APPpages.Lite_aOS.NewAppIntro_Landscape";
				introUrl="http://content.example/NewFeatures/Tablet/Lite/Android/NewFeatures_aLite_t01.html";
			}
		}else{
			if(isPlusApp){
				introPath="APPpages.Plus_aOS.NewAppIntro_Portrait";
				introUrl="http://content.example/NewFeatures/Phone/Plus/Android/NewFeatures_aPlus_p01.html";
			}
			else{
				introPath="APPpages.Lite_aOS.NewAppIntro_Portrait";
				introUrl="http://content.example/NewFeatures/Phone/Lite/Android/NewFeatures_aLite_p01.html";
			}
		}
		// The host is a setting: the system property mydlink.web.content, defaulting to the host
		// written above.
		String contentHost = "http://content.example";
		// Keeps the path and swaps only the host: the default host is 22 characters, so
		// substring(22) keeps the part from /NewFeatures on, and with the property unset the URL
		// is unchanged.
		introUrl = System.getProperty("mydlink.web.content", contentHost) + introUrl.substring(contentHost.length());
		String urlStr = (String) LiteConfig.getValue(introPath);
		// A config value for the chosen page key that contains "http" replaces the whole URL, host
		// included, so it takes precedence over the system property.
		if (urlStr != null && urlStr.contains("http")){
			introUrl = urlStr;
		}
		Logger.debug(tag, "initViews", "url Intro path="+introUrl);
		
		webView = (WebView) rootView.findViewById(R.id.webContent);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		
		// The dialog's 120-second limit is separate from the 60-second page timer; when that limit
		// passes, onTimeout of this fragment is the listener called.
		progressDialog = ((DialogHost) getActivity()).createLoadingDialog(getString(R.string.progressLoadSettings), 120000, this);
		progressDialog.onOpen();
		
		// The client is set before loadUrl so that the first page's onPageStarted already arms the
		// timeout.
		webView.setWebViewClient(new WebViewClient() {
			
			/** 
			 * 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边 
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				Logger.info(tag, "initViews", "WebView shouldOverrideUrlLoading");
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Stops the timer armed in onPageStarted so that a finished page never falls back
				// to the 404 page.
				timeoutTimer.cancel();
				timeoutTimer.purge();
				if (progressDialog != null){
					progressDialog.onClose();
				}
				
				Logger.info(tag, "initViews", "WebView onPageFinished");
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
					// A new page start replaces any earlier timer, so only one timeout is pending
					// at a time.
					if (timeoutTimer != null){
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					final Timer timer = new Timer();
					timeoutTimer  = timer;
					
					TimerTask task = new TimerTask() {
						
						@Override
						public void run() {
							Message message = new Message();
							message.what = timeoutMessageWhat;
							timeoutHandler.sendMessage(message);
							// The task runs once and then shuts down its own Timer thread; it uses
							// the local timer, because the field may already point to a newer one.
							timer.cancel();
							timer.purge();
							Logger.info(tag, "initViews", "WebView MSG_PAGE_TIMEOUT");
						}
					};
					timeoutTimer.schedule(task, timeoutMillis);
				Logger.info(tag, "initViews", "WebView onPageStarted");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Switches to the bundled 404 page and shows a short network-error toast.
				webView.loadUrl(error404Url);
				Logger.info(tag, "initViews", "WebView onReceivedError");
				Toast.makeText(getActivity(), getResources().getString(R.string.network_setting_errmsg), Toast.LENGTH_SHORT).show();
			}
		});
		
		Logger.info(tag, "initViews", "WebView load url, path="+introUrl);
		webView.loadUrl(introUrl);
		
		
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		BottomBarConfig config = new BottomBarConfig();
		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		config.okText = getResources().getString(R.string.doneSet);
		return config;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.web_view;
	}

	@Override
	protected void onOkClick() {
		// Large screens go to the master-detail screen, all others to the device tab screen.
		if (LiteUtils.isLargeScreen(getActivity())){ 
			showFragment(new MasterDetailExFragment());
		}
		else{
			showFragment(new DevTabFragment());
		}
	}
	
	@Override
	protected void onLeftClick() {
		
	}

	@Override
	protected void onRightClick() {
		
	}

	@Override
	public void onTimeout() {
		// Any exception from building the toast is printed and swallowed, so the timeout callback
		// never throws.
		try {
			Toast.makeText(getActivity(), getString(R.string.TimeOut),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
