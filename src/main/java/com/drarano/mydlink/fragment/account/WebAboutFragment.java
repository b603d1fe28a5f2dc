/*
 * Shows an About page by loading a local HTML file from the app's assets into a WebView.
 * JavaScript and file access are turned on before the page loads. The screen has no header and no
 * bottom bar, and its bar uses the shared colours and the About title.
 */
package com.drarano.mydlink.fragment.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.mydlinkbaby.R;

public class WebAboutFragment extends BaseFragment {

	private View rootView = null;
	String appPackage = "com.mobilcom.mydlink";
	private int pageIndex = 0;

	private final String aboutUrl = "file:///android_asset/mobilcom/app_about_Lite.html";

 	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = super.onCreateView(inflater, container, savedInstanceState);
				
		loadWebPage();

		return rootView;
	}

	private void loadWebPage() {
		WebView webView = (WebView) rootView.findViewById(R.id.mobilcom_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLightTouchEnabled(true);
		// Both settings are applied before loadUrl, so they take effect for this page.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webView.loadUrl(aboutUrl);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.page_about;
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
    protected BarConfig createBarConfig(){
	    BarConfig config = new BarConfig();
   	    config.titleColor = getResources().getColor(R.color.actionbar_text_color);
   	    config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
   	    config.title = getResources().getString(R.string.about);
   	    return config;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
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

}
