/*
 * Shows the page at the URL given in the "WebKey" argument, in a WebView with JavaScript on, and
 * reports the decline and accept buttons to a TermsActionListener. applyBarConfig stores that
 * listener, and both click handlers call it without a null check, so it must be set before the
 * buttons are used. Decline also goes back; accept only notifies.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;

public class TermsOfUseFragment extends WizardBase
{

	final String pageName = "Wizard_TermsOfUse";
	View contentView;
	private Bundle arguments;
	protected String url = "";
	private WebView webView;
	private TermsActionListener actionListener;

	public TermsOfUseFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		contentView = super.onCreateView(inflater, container, savedInstanceState);

		webView = (WebView) contentView.findViewById(R.id.webContent);
		// Returning false lets the WebView itself load each link followed inside the page.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		// The argument bundle must exist and carry "WebKey"; a missing bundle throws
		// NullPointerException here. The value is loaded as a URL exactly as given.
		arguments = getArguments();
		url = arguments.getString("WebKey");

		webView.loadUrl(url);

		return contentView;
	}

	public interface TermsActionListener
	{
		public void onDecline();

		public void onAccept();
	}

	public void applyBarConfig(TermsActionListener listener)
	{
		actionListener = listener;
	}

	@Override
	protected int getContentLayoutId()
	{
		return R.layout.web_view;
	}

	@Override
	protected boolean isSplitLayoutAllowed()
	{
		return false;
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig()
	{
		return null;
	}

	@Override
	protected BaseFragment.BottomBarConfig getBottomBarConfig()
	{
		BaseFragment.BottomBarConfig bbc = getBottomBarSettings();
		bbc.mode = BaseFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
		bbc.leftText = getResources().getString(R.string.privacy_policy_decline);
		bbc.rightText = getResources().getString(R.string.privacy_policy_accept);

		return bbc;

	}

	@Override
	protected void onLeftClick()
	{
		// The listener is told before goBack runs, so it sees the decline while this page is still
		// shown.
		actionListener.onDecline();
		goBack();
	}

	@Override
	protected void onRightClick()
	{
        actionListener.onAccept();
	}

    @Override
    public void onHostBack()
    {
        // back press is ignored on this page
    }

}
