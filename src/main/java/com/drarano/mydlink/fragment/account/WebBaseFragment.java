/*
 * Shows a single web page in a WebView with a loading dialog and a page-load timeout. initWebView
 * configures the view, opens the dialog and loads whatever the url field holds at that moment. The
 * WebViewClient starts a timer when a page starts and cancels it when the page finishes. If the
 * timer fires first, it posts to timeoutHandler, which shows the bundled error page when loading
 * is still incomplete. onDestroy stops loading, the timer and any pending timeout message.
 */
package com.drarano.mydlink.fragment.account;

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

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlinkbaby.R;

import java.util.Timer;
import java.util.TimerTask;

public class WebBaseFragment extends BaseFragment implements LoadingDialogs.TimeoutListener {
	private final String logTag = "WebBase";
	protected View rootView;
	protected WebView webView;
	protected DialogCallback progressDialog;
	/**
	 * Per-page timer, replaced on each page start, so only the newest page's timeout can fire.
	 */
	protected Timer timeoutTimer;
	/**
	 * Time a page has to finish before the error page replaces it: 60000 ms.
	 */
	protected long timeoutMillis = 60000;
	protected int timeoutMessageWhat = 1;
	protected String url = "";
	protected final String errorPageUrl = "file:///android_asset/page404/404.htm";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		initWebView();
		return rootView;
	}

	public void initWebView() {
		webView = (WebView) rootView.findViewById(R.id.webContent);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Separate from timeoutMillis: the loading dialog has its own 120000 ms timeout, which
		// calls onTimeout.
		progressDialog = ((DialogHost) getActivity()).createLoadingDialog(getString(R.string.progressLoadSettings), 120000, this);
		progressDialog.onOpen();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link to an http address on localhost, such as the forgot-password page's
				// redirect, leaves the page through goBack. Any other link is loaded in this same
				// WebView.
				if ((url != null) && (url.contains("http")) && (url.contains("localhost"))) {
					goBack();
					return false;
				} else {
					view.loadUrl(url);
					return true;
				}
			}

			@Override
			// When loading ends, close progressbar
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}

				if (progressDialog != null) {
					progressDialog.onClose();
				}
			}

			@Override
			// When starting to load, start a timeout timer
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				// A fresh Timer is needed each time, because a cancelled Timer can never schedule
				// again.
				final Timer timer = new Timer();
				timeoutTimer = timer;
				TimerTask timeoutTask = new TimerTask() {
					@Override
					public void run() {
						// The task runs on the timer's thread, so it posts to timeoutHandler
						// instead of touching the WebView. The single-use timer then cancels
						// itself.
						Message message = new Message();
						message.what = timeoutMessageWhat;
						timeoutHandler.sendMessage(message);
						timer.cancel();
						timer.purge();
					}
				};
				timeoutTimer.schedule(timeoutTask, timeoutMillis);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error replaces the page with the bundled error page and shows a short
				// toast.
				webView.loadUrl(errorPageUrl);
				Toast.makeText(getActivity(),
					getResources().getString(R.string.network_setting_errmsg),
					Toast.LENGTH_SHORT).show();
			}
		});
		webView.loadUrl(url);
	}

	/**
	 * When page is time out, open 404 page.
	 */
	Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Progress below 100 means the page did not finish within timeoutMillis. A page that
			// has finished is left alone even if the message arrives.
			if ((message.what == timeoutMessageWhat) && (webView != null)) {
				if (webView.getProgress() < 100) {
					if (progressDialog != null) {
						progressDialog.onClose();
					}
					webView.loadUrl(errorPageUrl);
				}
			}
		}
	};

	@Override
	public void onHostBack() {
		// Jumps to the first page in history, not one step back. stepBack grows more negative
		// until it passes the oldest entry, and goBackOrForward(stepBack + 1) lands on that entry.
		// With four entries and the fourth showing, -1 to -3 are valid and -4 is not, so the view
		// moves by -3.
		if (webView.canGoBack()) {
			int stepBack = -1;
			while (webView.canGoBackOrForward(stepBack)) {
				stepBack--;
			}
			webView.goBackOrForward(stepBack + 1);
		} else {
			super.onHostBack();
		}
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		CallbackFragment.BarConfig config = new CallbackFragment.BarConfig();

		config.title = "";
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

	@Override
	protected int getLayoutId() {
		return R.layout.web_view;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			webView.setWebViewClient(null);
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
		}
		// Drops a timeout message already posted, so handleMessage cannot act after the fragment
		// is destroyed.
		timeoutHandler.removeMessages(timeoutMessageWhat);

		super.onDestroy();
	}

	@Override
	public void onTimeout() {
		try {
			Toast.makeText(getActivity(), getString(R.string.TimeOut), Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
