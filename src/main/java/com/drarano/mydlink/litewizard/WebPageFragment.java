/*
 * Web page chosen by the "WebKey" argument. createBarConfig reads the key, sets the title for the
 * three known keys and builds url, which WebBaseFragment loads. The forgot-password URL redirects
 * to localhost, and the base link handler turns that redirect into goBack. The terms and privacy
 * URLs come from stored data. Each URL gets a language tag from the default locale. An unknown key
 * gives an empty url and no title.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.ui.CallbackFragment;

import java.util.Locale;

public class WebPageFragment extends WebBaseFragment
{
	private final String pageTag = "Wizard_WebPage";
	private Bundle arguments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container,
				savedInstanceState);
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig()
	{
		CallbackFragment.BarConfig cfg = new CallbackFragment.BarConfig();
		cfg.titleColor = getResources().getColor(
				R.color.actionbar_text_color);
		cfg.backgroundColor = getResources().getColor(
				R.color.actionbar_background_color);

		arguments = this.getArguments();
		// A missing "WebKey" leaves webKey null, and the equals calls below then throw
		// NullPointerException.
		String webKey = arguments.getString("WebKey");
		url = buildPageUrl(webKey);

		if (webKey.equals("WebForgotPW"))
		{

			cfg.title = getActivity().getString(
					R.string.forgot_password);
		}
		else if (webKey.equals("WebTermsOfUse"))
		{
			cfg.title = getActivity().getString(
					R.string.checkbox_mainview_privacynterms_2);
		}
		else if (webKey.equals("WebPrivacyPolicy"))
		{
			cfg.title = getActivity().getString(
					R.string.checkbox_mainview_privacynterms_4);
		}
		return cfg;
	}

	private String buildPageUrl(String key)
	{
		String url = "";
		String lang = getLanguageTag();
		if (key.equals("WebForgotPW"))
		{
			url = "https://api.vendor.example/me/user/forgot_pwd?client_id=YOUR_CLIENT_ID&lang="
					+ lang + "&dtype=lite&redirect_uri=localhost";
		}
		else if (key.equals("WebTermsOfUse"))
		{
			// String concatenation turns a missing stored URL into "null?lang=..."; the tag is
			// computed again rather than reusing lang.
			url = (String) getData("GDPR_Tos_Url") + "?lang="
					+ getLanguageTag();
		}
		else if (key.equals("WebPrivacyPolicy"))
		{
			url = (String) getData("GDPR_Policy_url") + "?lang="
					+ getLanguageTag();
		}
		return url;
	}

	private String getLanguageTag()
	{
		String result = "";
		String locale = "";
		String country = "";

		try
		{
			locale = Locale.getDefault().getLanguage();
			country = Locale.getDefault().getCountry();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Examples: zh-TW gives "zh_TW"; pt-BR gives "pt_BR" but pt-PT gives "pt"; fr-FR gives
		// "fr"; an empty language gives "en". A "zh" locale with no country gives "zh_".
		if (locale == null || locale.isEmpty())
			result = "en";
		else
		{
			if (locale.equals("zh"))
			{
				result = locale + "_" + country;
			}
			else if (locale.equals("pt"))
			{
				if (country.equals("BR"))
				{
					result = locale + "_" + country;
				}
				else
				{
					result = locale;
				}
			}
			else
			{
				result = locale;
			}
		}

		return result;
	}
}
