/*
 * Base for wizard web pages. It loads url into a WebView behind a loading dialog, and shows a
 * bundled error page when loading fails or does not finish within timeoutMillis. Each
 * onPageStarted arms a fresh Timer, whose task posts timeoutWhat to timeoutHandler. onPageFinished
 * cancels that timer and closes the dialog, and onDestroy stops loading and clears pending
 * timeouts. Subclasses must set url before initWebView runs.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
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

import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;

import java.util.Timer;
import java.util.TimerTask;

public class WebBaseFragment extends WizardBase implements
		LoadingDialogs.TimeoutListener
{

	private final String pageTag = "WebBase";
	protected View rootView;
	protected DialogCallback progressDialog;
	protected WebView webView;
	protected Timer timeoutTimer;
	protected long timeoutMillis = 60000;
	protected int timeoutWhat = 1;
	protected String url = "";
	protected final String errorPageUrl = "file:///android_asset/page404/404.htm";

	/**
	 * The handler is built without a Looper, so it runs on the thread that constructs the
	 * fragment, not on the Timer thread.
	 */
	Handler timeoutHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == timeoutWhat)
			{
				// Checking progress keeps a timeout that arrives just after a full load (progress
				// 100) from replacing the finished page.
				if (webView != null && webView.getProgress() < 100)
				{
					if (progressDialog != null)
						progressDialog.onClose();

					webView.loadUrl(errorPageUrl);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		// initWebView ends by loading url, so url must be set before this call.
		initWebView();

		return rootView;
	}

	public void initWebView()
	{

		webView = (WebView) rootView.findViewById(R.id.webContent);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The dialog reports its own timeout to onTimeout through this fragment, which shows a
		// toast.
		progressDialog = ((DialogHost) getActivity()).createLoadingDialog(
				getString(R.string.progressLoadSettings),
				60000, this);
		progressDialog.onOpen();

		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view,
					String url)
			{
				if (null != url && url.contains("http")
						&& url.contains("localhost"))
				{
					goBack();
					return false;
				}
				else
				{
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				if (timeoutTimer != null)
				{
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				if (progressDialog != null)
				{
					progressDialog.onClose();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				// A cancelled java.util.Timer cannot schedule again, so each page start cancels
				// the old timer and makes a new one.
				if (timeoutTimer != null)
				{
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				final Timer timer = new Timer();
				timeoutTimer = timer;

				TimerTask tt = new TimerTask() {
					@Override
					public void run()
					{
						Message msg = new Message();
						msg.what = timeoutWhat;
						timeoutHandler.sendMessage(msg);
						// The task cancels its own timer through the captured local, because
						// timeoutTimer may already point to a newer timer.
						timer.cancel();
						timer.purge();
					}
				};
				timeoutTimer.schedule(tt, timeoutMillis);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				// Loading the error page starts a new page load, so onPageStarted arms a fresh
				// timeout for it.
				webView.loadUrl(errorPageUrl);
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.network_setting_errmsg),
						Toast.LENGTH_SHORT).show();
			}
		});
		webView.loadUrl(url);

	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig()
	{
		CallbackFragment.BarConfig bar = new CallbackFragment.BarConfig();
		bar.title = "";
		bar.titleColor = getResources().getColor(
				R.color.actionbar_text_color);
		bar.backgroundColor = getResources().getColor(
				R.color.actionbar_background_color);
		return bar;
	}

	@Override
	public void onHostBack()
	{
		// go back to the oldest page in the web history
		if (webView.canGoBack())
		{
			// With three history entries and the last one showing, offsets -1 and -2 are valid and
			// -3 is not, so i ends at -3 and the view jumps by -2 to the first entry.
			int i = -1;
			while (webView.canGoBackOrForward(i))
				i--;
			webView.goBackOrForward(i + 1);
		}
		else
			super.onHostBack();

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
	public void onDestroy()
	{
		if (webView != null)
		{
			webView.stopLoading();
			// Removing the client stops page callbacks from touching the dialog or timer after
			// destroy.
			webView.setWebViewClient(null);
		}
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
		}
		// Drops a timeout already posted, so the handler cannot load the error page into a
		// destroyed view.
		timeoutHandler.removeMessages(timeoutWhat);

		super.onDestroy();

	}

	@Override
	public void onTimeout()
	{
        try
        {
			Toast.makeText(getActivity(), getString(R.string.TimeOut), Toast.LENGTH_SHORT).show();			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
