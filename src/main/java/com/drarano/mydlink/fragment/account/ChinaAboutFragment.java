/*
 * Fills an About screen whose heading depends on an app type stored in shared preferences.
 * bindAppHeader reads versionName into a " v" suffix, for example " v1.4" for versionName "1.4".
 * If the package lookup fails, the suffix stays empty. With type LITE_CMSD, the app name and first
 * title are hidden and the version view shows the CMSD name plus the suffix. With type LITE_CMXJ,
 * the CMXJ name is shown and the version view reads the version label plus the suffix. A missing
 * or different type leaves all three views as the layout set them. The bar uses the shared colours
 * and the About title, with no header and no bottom bar.
 */
package com.drarano.mydlink.fragment.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.mydlinkbaby.R;

public class ChinaAboutFragment extends BaseFragment {

    private View rootView = null;
    String appPackage = "com.drarano.cmxj";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        bindAppHeader();

        return rootView;
    }

	private void bindAppHeader()
	{	
		TextView tv_title1 = (TextView) rootView.findViewById(R.id.title1);	
		TextView tv_build_version = (TextView)rootView.findViewById(R.id.mydlink_version);
		ImageView tv_app_icon = (ImageView)rootView.findViewById(R.id.devicelist_right_logo);
		
        String appVerName = "";
        try {
        	PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVerName = " v"+ pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {				
			e.printStackTrace();
		}

        TextView appname = (TextView) rootView.findViewById(R.id.appname);

        SharedPreferences prefs = getActivity().getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
        // A missing entry defaults to "", which matches neither enum name, so no view is changed.
        String appType = prefs.getString("id_APPVer", "");
        // The stored value is compared with the enum constant's name(), so it must have been saved
        // in exactly that spelling.
        if(appType.equals(OpenApiHelper.AppType.LITE_CMSD.name())) {
            appname.setVisibility(View.INVISIBLE);
            tv_title1.setVisibility(View.INVISIBLE);
            tv_build_version.setText(getResources().getString(R.string.cmsd_appname)+appVerName);
        }
        else if(appType.equals(OpenApiHelper.AppType.LITE_CMXJ.name())) {
            appname.setText(getString(R.string.cmxj_appname));
            tv_build_version.setText(getResources().getString(R.string.version) + appVerName);
        }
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
		return R.layout.page_china_about;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

}
