/*
 * Opens one of several web pages chosen by the "WebKey" string in the fragment arguments: forgot
 * password, terms of use, privacy policy, news content or help pages. createBarConfig reads the
 * key, sets the inherited url through getWebUrl and picks the matching action-bar title. getWebUrl
 * builds a fixed address for forgot password and takes the terms and privacy addresses from shared
 * data. For help pages it chooses an address by app variant and screen size, which a remote config
 * value may replace. pointHost then lets system properties redirect the hosts.
 */
package com.drarano.mydlink.fragment.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlinkbaby.R;

public class WebPageFragment extends WebBaseFragment {
	private final String logTag = "WebPage";
	private boolean plusApp = false;
	private Bundle arguments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // id_IsPlusApp must hold a Boolean before this view is created, because a null cannot be
	    // unboxed. The flag chooses the Plus or Lite help pages in getWebUrl.
	    plusApp = (Boolean) getData("id_IsPlusApp");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		CallbackFragment.BarConfig config = new CallbackFragment.BarConfig();
		config.titleColor = getResources().getColor(R.color.actionbar_text_color);
		config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);

		// Get data from bundle
		arguments = getArguments();
		// The arguments must carry a WebKey string; every branch below and in getWebUrl compares
		// against it.
		String webKey = arguments.getString("WebKey");

		// Set url and title
		url = getWebUrl(webKey);
		// The url set here is the field inherited from WebBaseFragment, which initWebView loads.
		Logger.debug(logTag, "getActionBarInfo", "getCfgUrl=" + url);

		// Each known key has a fixed title string; an unknown key leaves config.title unset.
		if (webKey.equals("WebCommingSoon")) {
			config.title = getActivity().getString(R.string.comingsoon);
		} else if (webKey.equals("WebNewFeatures")) {
			config.title = getActivity().getString(R.string.new_features);
		} else if (webKey.equals("WebHowToUse")) {
			config.title = getActivity().getString(R.string.how_to_use);
		} else if (webKey.equals("WebFAQ")) {
			config.title = getActivity().getString(R.string.faq);
		} else if (webKey.equals("WebNewsContent")) {
			String webTitle = FeatureFlags.getNewsTitle();
			if (!TextUtils.isEmpty(webTitle)) {
				// News titles longer than 16 characters are cut to their first 16 characters
				// followed by "...". A 20-character title therefore shows as 19 characters. An
				// empty title leaves the title unset.
				if(webTitle.length() > 16) {
				    config.title = webTitle.substring(0, 16).concat("...");
				} else {
				    config.title = webTitle;
				}
			}
		} else if (webKey.equals("WebForgotPW")){
			config.title = getActivity().getString(R.string.forgot_password);
		} else if (webKey.equals("WebTermsOfUse")) {
			config.title = getActivity().getString(R.string.checkbox_mainview_privacynterms_2);
		} else if (webKey.equals("WebPrivacyPolicy")) {
			config.title = getActivity().getString(R.string.checkbox_mainview_privacynterms_4);
		}

		return config;
	}

	/**
	 * Builds the page address for a key. Every path ends in pointHost, so the host overrides apply
	 * to all results.
	 */
	private String getWebUrl(String webKey) {
		String url = "";
		String serviceKey = "";

		// Language passed to the pages
		String lang = AppUtils.getLocaleTag();

		// The forgot-password address carries the locale tag and a localhost redirect;
		// WebBaseFragment's link handler turns that redirect into goBack.
		if (webKey.equals("WebForgotPW")) {
			url = "https://api.service.example/me/user/forgot_pwd?"
					+ "client_id=CLIENT_ID_PLACEHOLDER"
					+ "&lang=" + lang
					+ "&dtype=lite"
					+ "&redirect_uri=localhost";
		} else if (webKey.equals("WebTermsOfUse")) {
			// Terms and privacy addresses come from shared data, with the language appended as a
			// "?lang=" query.
			url = (String) getData("GDPR_Tos_Url") + "?lang=" + lang;
		} else if (webKey.equals("WebPrivacyPolicy")) {
			url = (String) getData("GDPR_Policy_url") + "?lang=" + lang;
		} else {
			// Help pages differ by app variant (Plus or Lite) and by screen size, with large
			// screens getting the tablet pages. Each choice also records the config key that may
			// replace its address.
			if (plusApp) {
				// Plus web help
				if (webKey.equals("WebCommingSoon")) {
					url = "http://help-cdn.example/help/comingsoon.html";
					serviceKey = "APPpages.Plus_aOS.ComingSoon";
				} else if (webKey.equals("WebNewsContent")) {
					// News uses the address stored by FeatureFlags and sets no config key.
					url = FeatureFlags.getNewsUrl();
				}

				if (LiteUtils.isLargeScreen(getActivity())) {
					if (webKey.equals("WebNewFeatures")) {
						url = "http://help-cdn.example/help_NewFeatures/Tablet/Plus/Android/NewFeatures_aPlus_t01.html";
						serviceKey = "APPpages.Plus_aOS.Help_NewFeatures_Landscape";
					} else if (webKey.equals("WebHowToUse")) {
						url = "http://help-cdn.example/help_2/List_CameraFeatures_tablet_aPlus.html";
						serviceKey = "APPpages.Plus_aOS.CameraFeatures_Landscape";
					} else if (webKey.equals("WebFAQ")) {
						url = "http://help-cdn.example/help_2/List_FAQ_tablet_aPlus.html";
						serviceKey = "APPpages.Plus_aOS.FAQ_Landscape";
					}
				} else {
					if (webKey.equals("WebNewFeatures")) {
						url = "http://help-cdn.example/help_NewFeatures/Phone/Plus/Android/NewFeatures_aPlus_p01.html";
						serviceKey = "APPpages.Plus_aOS.Help_NewFeatures_Portrait";
					} else if (webKey.equals("WebHowToUse")) {
						url = "http://help-cdn.example/help_2/List_CameraFeatures_phone_aPlus.html";
						serviceKey = "APPpages.Plus_aOS.CameraFeatures_Portrait";
					} else if (webKey.equals("WebFAQ")) {
						url = "http://help-cdn.example/help_2/List_FAQ_phone_aPlus.html";
						serviceKey = "APPpages.Plus_aOS.FAQ_Portrait";
					}
				}
			} else {
				// Lite web help
				if (webKey.equals("WebCommingSoon")) {
					url = "http://help-cdn.example/help/comingsoon.html";
					serviceKey = "APPpages.Lite_aOS.ComingSoon";
				} else if (webKey.equals("WebNewsContent")) {
					url = FeatureFlags.getNewsUrl();
				}

				if (LiteUtils.isLargeScreen(getActivity())) {
					if (webKey.equals("WebNewFeatures")) {
						url = "http://help-cdn.example/help_NewFeatures/Tablet/Lite/Android/NewFeatures_aLite_t01.html";
						serviceKey = "APPpages.Lite_aOS.Help_NewFeatures_Landscape";
					} else if (webKey.equals("WebHowToUse")) {
						url = "http://help-cdn.example/help_2/List_CameraFeatures_tablet_aLite.html";
						serviceKey = "APPpages.Lite_aOS.CameraFeatures_Landscape";
					} else if (webKey.equals("WebFAQ")) {
						url = "http://help-cdn.example/help_2/List_FAQ_tablet_aLite.html";
						serviceKey = "APPpages.Lite_aOS.FAQ_Landscape";
					}
				} else {
					if (webKey.equals("WebNewFeatures")) {
						url = "http://help-cdn.example/help_NewFeatures/Phone/Lite/Android/NewFeatures_aLite_p01.html";
						serviceKey = "APPpages.Lite_aOS.Help_NewFeatures_Portrait";
					} else if (webKey.equals("WebHowToUse")) {
						url = "http://help-cdn.example/help_2/List_CameraFeatures_phone_aLite.html";
						serviceKey = "APPpages.Lite_aOS.CameraFeatures_Portrait";
					} else if (webKey.equals("WebFAQ")) {
						url = "http://help-cdn.example/help_2/List_FAQ_phone_aLite.html";
						serviceKey = "APPpages.Lite_aOS.FAQ_Portrait";
					}
				}
			}

			// A config value replaces the built address only when it contains "http"; otherwise
			// the built address stays.
			String cfgUrl = (String) LiteConfig.getValue(serviceKey);
			if ((cfgUrl != null) && (cfgUrl.contains("http"))) {
				url = cfgUrl;
			}
		}

		return pointHost(url);
	}

	/**
	 * The pages' hosts are settings: the system property mydlink.web.account names the host of the
	 * forgot-password page and mydlink.web.help the host of the help pages, each defaulting to the
	 * host written above.
	 */
	static String pointHost(String url) {
		String[][] hosts = {{"mydlink.web.account", "https://api.service.example"},
				{"mydlink.web.help", "http://help-cdn.example"}};
		for (String[] host : hosts) {
			// A host matches only when it is followed by '/', and the first matching pair wins.
			// The matched host is replaced by the property value, or kept when the property is
			// unset, and the path is kept. A null url or one matching neither host is returned
			// unchanged.
			if (url != null && url.startsWith(host[1] + "/")) {
				return System.getProperty(host[0], host[1]) + url.substring(host[1].length());
			}
		}
		return url;
	}
}
