package com.drarano.mydlink.lite20;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Test shadow standing in for the WebView engine on the portal check: loadUrl fetches the page
 * over HTTP without following redirects and reports to the WebViewClient as a browser would:
 * page started, then a redirect through shouldOverrideUrlLoading, or a load error, or page
 * finished.
 */
@Implements(WebView.class)
public class PortalWebViewShadow extends ShadowWebView {

	@RealObject
	private WebView realView;

	@Implementation
	@Override
	protected void loadUrl(final String url) {
		super.loadUrl(url);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String location = null;
				Exception error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setInstanceFollowRedirects(false);
					conn.setConnectTimeout(3000);
					int code = conn.getResponseCode();
					if (code >= 300 && code < 400)
						location = conn.getHeaderField("Location");
					conn.disconnect();
				} catch (Exception e) {
					error = e;
				}
				final String redirect = location;
				final Exception failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						WebViewClient client = getWebViewClient();
						if (failure != null) {
							client.onReceivedError(realView, WebViewClient.ERROR_CONNECT, failure.toString(), url);
							return;
						}
						client.onPageStarted(realView, url, null);
						if (redirect != null)
							client.shouldOverrideUrlLoading(realView, redirect);
						else
							client.onPageFinished(realView, url);
					}
				});
			}
		}.start();
	}
}
