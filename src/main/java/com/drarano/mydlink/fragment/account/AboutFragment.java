/*
 * Builds a static About screen from the app's own package data and two tappable legal links.
 * bindVersionInfo assembles a version label from the installed package's versionName and
 * versionCode. The app name in that label depends on the "id_IsPlusApp" data flag, and a matching
 * package name overrides it. It also shows a "Customized" marker when LiteConfig is enabled.
 * bindLegalLinks turns two string resources into clickable text. When the device has a network
 * connection, each link pushes a WebPageFragment that differs only in its "WebKey" argument. Both
 * bind steps read views from rootView, so they run only after the base class has built it.
 */
package com.drarano.mydlink.fragment.account;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlinkbaby.R;

public class AboutFragment extends BaseFragment {

	private final String title = "About";
    private View rootView = null;
    
	private TextView versionView;
    private TextView customizedView;
    private TextView termsView;
    private TextView privacyView;
	
 	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// rootView must be assigned before the two bind calls, because both look up their views in
		// it.
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		bindVersionInfo();
		bindLegalLinks();
		return rootView;
	}
	
	private void bindVersionInfo() {
		versionView = (TextView) rootView.findViewById(R.id.mydlink_version);
        customizedView = (TextView) rootView.findViewById(R.id.cfg_customized);

        PackageInfo pkgInfo = null;
        try {
            // Flag 0 asks for no extra package sections, since only versionCode and versionName
            // are read.
            pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For a versionCode of 45 this gives "build 45", which ends the label.
        String ver = "build " + pkgInfo.versionCode;
        String versionName = pkgInfo.versionName;
        // The flag counts only when it is a Boolean holding true; a missing value or any other
        // type picks the second name.
        Object oIsPlusApp = getData("id_IsPlusApp");
        String appName;
        if(oIsPlusApp != null && oIsPlusApp instanceof Boolean && ((Boolean)oIsPlusApp).booleanValue())
        {
            // The leading space lets the name be joined directly to the " v" part. With
            // versionName "3.2" and code 45, the label becomes the name followed by " v3.2 build
            // 45".
            appName = " mydlink+";
        }else
        {
            appName = " mydlinkLite";
        }

        // A case-insensitive match against this package literal replaces whichever name the flag
        // chose with the string resource.
        if(getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
            appName = " " + getActivity().getString(R.string.baby_monitor_appname);
        }

        versionView.setText(appName + " v" + versionName + " " + ver);
        Logger.info("About", "getAppVersion", "version_name:" + versionName + " version_code:" + ver);

        // Setting an empty string in the else branch clears whatever text the layout had in that
        // view.
        if (LiteConfig.getInstance().isEnabled())
            customizedView.setText("Customized");
        else
            customizedView.setText("");  
	}
	
	private void bindLegalLinks() {
		termsView = (TextView) rootView.findViewById(R.id.about_terms_of_use);
		String termsTitle = getActivity().getString(R.string.checkbox_mainview_privacynterms_2);

		SpannableString spannable = new SpannableString(termsTitle);
		// The span runs from 0 to the full length, so tapping anywhere in the text triggers the
		// handler.
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
                openTermsOfUse();
			}
		}, 0, termsTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		termsView.setText(spannable);
		// A ClickableSpan only receives taps when the TextView uses LinkMovementMethod, so this
		// line is required for the link to work.
		termsView.setMovementMethod(LinkMovementMethod.getInstance());

		privacyView = (TextView) rootView.findViewById(R.id.about_privacy_plolcy);
		String privacyTitle = getActivity().getString(R.string.checkbox_mainview_privacynterms_4);

		SpannableString spannable2 = new SpannableString(privacyTitle);
		spannable2.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
                openPrivacyPolicy();
			}
		}, 0, privacyTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		privacyView.setText(spannable2);
		privacyView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.menu_about;
	}
	
	
	@Override
	protected void onLeftBarClick() {
				
	}
	
	@Override
	protected void onRightBarClick() {
				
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
	
	protected void openTermsOfUse() {
        // When there is no connection the method does nothing and shows no message.
        boolean isNetworkConnected = WifiUtils.isNetworkConnected(getActivity());

        if(isNetworkConnected) {
            try  {

                Bundle args = new Bundle();
                // The "WebKey" value is the only thing that differs from openPrivacyPolicy, so it
                // is what tells the pushed page which document to show.
                args.putString("WebKey", "WebTermsOfUse");

                Fragment webPage = new WebPageFragment();
                webPage.setArguments(args);
                // Any exception while building or pushing the page is printed and swallowed, so
                // the user stays on this screen.
                pushFragment(webPage, "WebPage");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void openPrivacyPolicy() {
        boolean isNetworkConnected = WifiUtils.isNetworkConnected(getActivity());

        if(isNetworkConnected) {
            try  {

                Bundle args = new Bundle();
                args.putString("WebKey", "WebPrivacyPolicy");

                Fragment webPage = new WebPageFragment();
                webPage.setArguments(args);
                pushFragment(webPage, "WebPage");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
}
