/*
 * Shows a grid of apps taken from LiteConfig, using the tablet list on large screens and the phone
 * list otherwise. The same list backs both the adapter and the click listener, so a grid position
 * indexes both. Each cell shows an icon downloaded under the app files directory, or a bundled
 * fallback picked by app id, and is dimmed with an uninstall marker when the package is not
 * installed. Tapping an installed app launches it with two signed strings as extras. Tapping an
 * app that is not installed opens a view intent on a URL made from its first two introPages
 * strings.
 */
package com.drarano.mydlink.fragment.account;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.base.app.PackageUtils;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.RequestSigner;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.lite20.config.LiteConfig.ThirdPartyApp;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;

public class MyAppsFragment extends BaseFragment {
	private GridView appGrid;
	private AppGridAdapter appAdapter;
	private ArrayList<ThirdPartyApp> appList;
	private final String tag7 = "MyApps";

	/**
	 * Status codes returned by getAppStatus and matched by both switch statements.
	 */
	private final int statusInstalled = 0;
	private final int statusNotInstalled = 1;
	private final int statusComingSoon = 2;
	/**
	 * Set in onCreateView before the adapter is attached, because getView builds icon paths from
	 * it.
	 */
	private String appsDir = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		appGrid = (GridView) rootView.findViewById(R.id.app_gridview);

		appsDir = getFilesDirPath();
		// The adapter survives view recreation, but its items are reloaded from config on every
		// onCreateView.
		if (appAdapter == null) {
			appAdapter = new AppGridAdapter(getActivity());
		}
		appAdapter.setItems(loadAppList());
		appGrid.setAdapter(appAdapter);

		setupItemClickListener();
		return rootView;
	}

	private String getFilesDirPath() {
		return getActivity().getFilesDir().getPath();
	}

	/**
	 * The initial empty list is replaced by the config list. If config returns null, setItems
	 * substitutes an empty list, but appList keeps the null.
	 */
	private ArrayList<ThirdPartyApp> loadAppList() {
		appList = new ArrayList<ThirdPartyApp>();
		if (LiteUtils.isLargeScreen(getActivity())) {
			appList = LiteConfig.getTabletApps();
		} else {
			appList = LiteConfig.getPhoneApps();
		}
		return appList;
	}

	private void setupItemClickListener() {
		appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions line up because the adapter received this same appList from
				// loadAppList.
				ThirdPartyApp app = appList.get(position);
				switch (getAppStatus(app.component)) {
				case statusInstalled:
					Logger.debug(tag7, "initListener", app.component
							+ " INSTALLED");
					Intent intent;
					intent = getActivity().getPackageManager()
							.getLaunchIntentForPackage(app.component);
					// getLaunchIntentForPackage returns null when the package has no launch
					// activity, and the tap then does nothing.
					if (intent != null) {
						// setFlags replaces any flags the package manager already set, leaving
						// only FLAG_ACTIVITY_CLEAR_TOP.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setAction(app.action);
						String strArg1 = "";
						String strArg1Key = "";
						String arg1 = RequestSigner.signParams(strArg1,
								strArg1Key, "");

						OpenApiHelper oApi = (OpenApiHelper) getDataManager()
								.getData("id_openapi_ctrl");
						DeviceInfo cDevInfo = null;

						if (oApi != null) {
							cDevInfo = oApi.getAccountInfo();
						}

						String strFWVer = "";
						String strModelName = "";
						// With no OpenApiHelper or no account info, the version and model name
						// passed to signUrl stay "".
						if (cDevInfo != null) {
							strFWVer = cDevInfo.getAppVersion();
							strModelName = cDevInfo.getDeviceName();
						}

						String strArg2Key = "";
						String strThirdPartyAppID = "lite";
						String strAction = "launch";
						String arg2 = RequestSigner.signUrl(strFWVer,
								strModelName, strThirdPartyAppID, strAction,
								strArg2Key);

						Bundle bundle = new Bundle();
						bundle.putString("arg", arg1);
						bundle.putString("arg2", arg2);

						intent.putExtras(bundle);

						startActivity(intent);
					}
					break;
				case statusComingSoon:
					Logger.debug(tag7, "initListener", app.component
							+ " COMINGSOON");
					Bundle bundle = new Bundle();
					bundle.putString("WebKey", "WebCommingSoon");
					Fragment webFragment = new WebPageFragment();
					webFragment.setArguments(bundle);
					pushFragment(webFragment, "WebPage");
					break;
				case statusNotInstalled:
					Logger.debug(tag7, "initListener", app.component
							+ " NOINSTALL");
					Intent relatedAppIntent = null;
					try {
						// Any exception from parsing the URL or starting the activity is logged,
						// and the tap does nothing further.
						Uri uri = Uri.parse(joinFirstTwo(app.introPages));
						Logger.debug(tag7, "initListener", "Uri.parse("
								+ joinFirstTwo(app.introPages) + ")");
						relatedAppIntent = new Intent(Intent.ACTION_VIEW, uri);
						getActivity().startActivity(relatedAppIntent);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.error(tag7, "initListener",
								"Intent NOINSTALL Uri exception, msg=");
						Logger.error(tag7, "initListener", e.getMessage());
						break;
					}
					break;
				default:
					break;
				}

			}

		});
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
		return R.layout.gridview_apps;
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig actionBarConfig = new BarConfig();
		actionBarConfig.backgroundColor = getResources().getColor(
				R.color.actionbar_background_color);
		actionBarConfig.titleColor = getResources().getColor(
				R.color.actionbar_text_color);
		actionBarConfig.title = getResources().getString(R.string.menu_mapps);
		return actionBarConfig;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	private class AppGridAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		ArrayList<ThirdPartyApp> appItems;

		public AppGridAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Also creates the inflater, so setItems must run before the grid first calls getView.
		 */
		public void setItems(ArrayList<ThirdPartyApp> items) {
			appItems = items == null ? new ArrayList<ThirdPartyApp>() : items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return appItems.size();
		}

		@Override
		public Object getItem(int position) {
			return appItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public final class ViewHolder {
			public ImageView iconView;
			public ImageView uninstallView;
			public ImageView shaderView;
			public RelativeLayout comingSoonView;
			public TextView nameView;
		}

		/**
		 * Rows are recycled: a new view stores its ViewHolder as the tag, and a reused view reads
		 * it back.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Drawable appDrawable = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_app, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.grid_apps_icon);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.grid_apps_name);
				holder.uninstallView = (ImageView) convertView
						.findViewById(R.id.grid_apps_uninstall);
				holder.comingSoonView = (RelativeLayout) convertView
						.findViewById(R.id.rl_comming_soon);
				holder.shaderView = (ImageView) convertView
						.findViewById(R.id.grid_shader);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// a downloaded icon wins; otherwise fall back to a bundled one by app id
			String path = appsDir + "/apps/" + appItems.get(position).appId
					+ ".png";
			if (AppUtils.fileExists(path)) {
				appDrawable = android.graphics.drawable.Drawable
						.createFromPath(path);
			} else {
				if (appItems.get(position).appId
						.toLowerCase().indexOf("nvr") > -1)
					appDrawable = MyAppsFragment.this.getActivity()
							.getResources().getDrawable(R.drawable.app_nvr);
				else if (appItems.get(position).appId
						.toLowerCase().indexOf("nas") > -1)
					appDrawable = MyAppsFragment.this.getActivity()
							.getResources().getDrawable(R.drawable.app_nas);
				else if (appItems.get(position).appId
						.toLowerCase().indexOf("home") > -1)
					appDrawable = MyAppsFragment.this.getActivity()
							.getResources().getDrawable(R.drawable.app_home);
			}

			ThirdPartyApp curApp = appItems.get(position);
			if (curApp != null) {
				// Installed apps get full opacity (255) with both markers hidden. Apps that are
				// not installed get alpha 70 of 255 and show the uninstall marker.
				switch (getAppStatus(curApp.component)) {
				case statusInstalled:
					holder.iconView.setImageDrawable(appDrawable);
					holder.iconView.setAlpha(255);
					holder.shaderView.setAlpha(255);
					holder.uninstallView.setVisibility(View.INVISIBLE);
					holder.comingSoonView.setVisibility(View.INVISIBLE);
					break;
				case statusNotInstalled:
					holder.iconView.setImageDrawable(appDrawable);
					holder.iconView.setAlpha(70);
					holder.shaderView.setAlpha(70);
					holder.uninstallView.setVisibility(View.VISIBLE);
					holder.comingSoonView.setVisibility(View.INVISIBLE);
					break;
				case statusComingSoon:
					holder.iconView.setVisibility(View.INVISIBLE);
					holder.uninstallView.setVisibility(View.INVISIBLE);
					holder.shaderView.setVisibility(View.INVISIBLE);
					holder.comingSoonView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				holder.nameView.setText(curApp.appId);
			}
			return convertView;
		}
	}

	/**
	 * Maps PackageUtils.isInstalled to one of the two install codes.
	 */
	private int getAppStatus(String component) {
		return PackageUtils.isInstalled(getActivity(), component) ? statusInstalled
				: statusNotInstalled;
	}

	/**
	 * Returns "" for a null array or one with fewer than two elements. Otherwise it joins the
	 * first two and ignores the rest, so {"ab","cd","ef"} gives "abcd".
	 */
	public static String joinFirstTwo(String[] array) {
		String strOne = "";
		String strtwo = "";
		if (array == null) {
			return strOne;
		}
		if (array.length < 2) {
			return strOne;
		}
		strOne = array[0];
		strtwo = array[1];
		return strOne + strtwo;
	}

}
