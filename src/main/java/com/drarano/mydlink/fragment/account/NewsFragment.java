/*
 * Lists news items for the signed-in user and opens the chosen one. On the first onResume a
 * background task reads the user token and refreshes the NewsCache for that token off the main
 * thread. It then reads the list back and either shows the empty message or fills the list through
 * NewsListAdapter. A click stores the item's title and link in FeatureFlags, then on large screens
 * notifies the listener with "key_toNewsContent" and otherwise pushes a WebPageFragment. The
 * loading dialog reports a timeout to onTimeout, which shows a timeout dialog.
 */
package com.drarano.mydlink.fragment.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.adapter.NewsListAdapter;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.NewsCache;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.Map;

public class NewsFragment extends BaseFragment implements LoadingDialogs.TimeoutListener {
	private View rootView;
	private ListView newsList;
	/**
	 * Rows of the finished load, each read on click by the keys "newsTitle" and "newsLink". It
	 * stays null until a load finishes.
	 */
	private ArrayList<Map<String, String>> newsItems;
	private TextView emptyText;
	private NewsListAdapter newsAdapter;
	private NewsLoadTask loadTask;
	private final String screenName = "News";
	private DialogCallback progressDialog;
	private CustomDialog timeoutDialog;
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		initViews();
		return rootView;
	}
	
	@Override
	public void onResume() {
		// loadTask is assigned only here and never cleared, so each fragment instance loads news
		// only on its first onResume.
		if( loadTask == null ) {
			loadTask = new NewsLoadTask();
			loadTask.execute(new Void[0]);
		}
		
		// On later resumes the existing adapter is attached again, so the list shows without
		// reloading.
		if( newsList != null && newsAdapter != null) {
			newsList.setAdapter(newsAdapter);
		}
		
		super.onResume();
		
	}
	
	
	private void initViews() {
	
		newsList = (ListView) rootView.findViewById(R.id.news_list);
		emptyText = (TextView) rootView.findViewById(R.id.noNews);
		// Hidden until a load or a click finds no items.
		emptyText.setVisibility(View.GONE);
		
		// This fragment is passed as the timeout listener, so onTimeout runs when the dialog times
		// out.
		progressDialog = ((DialogHost) getActivity()).createLoadingDialog(getString(R.string.progressLoadSettings), 120000, this);
		
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> argView, View view, int pos,
					long id) {
				
				// Guards against clicks before the list is loaded by showing the empty message
				// instead of indexing into the list.
				if( newsItems == null || newsItems.size() == 0 ) {
					Logger.info(screenName, "initViews","NewsList size=0");
					emptyText.setVisibility(View.VISIBLE);
					return;
				}
				
				Map<String, String> item = newsItems.get(pos);
				String title = item.get("newsTitle");
				String url = item.get("newsLink");
				
				// Title and link are stored before either navigation path runs. The next screen
				// receives only a key, not the item itself.
				FeatureFlags.setNewsTitle(title);
				FeatureFlags.setNewsLink(url);
				
				Logger.debug(
						screenName, 
						"initViews",
						"News title=" + title + " url=" + url);
				
				// Large screens hand the selection to the listener. If no listener is set, the
				// click does nothing further.
				if( LiteUtils.isLargeScreen(getActivity()) == true ) {
					if( listener != null ) {
						listener.onFragmentData(NewsFragment.this, "key_toNewsContent");
					}
				} else { 
					Bundle bundle = new Bundle();                
			    	bundle.putString("WebKey", "WebNewsContent");     
			    	
			        WebPageFragment webPageFrg = new WebPageFragment();   
			        webPageFrg.setArguments(bundle);     
			        pushFragment(webPageFrg, "WebPage");
				}				
			}
		});
		
		
		timeoutDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
				getString(R.string.TimeOut), getString(R.string.TimeOut), new CustomDialog.ViewEventListener() {
					
					@Override
					public void onViewClick(View view) {
						if(view.getId() == R.id.buttonDone) {
							timeoutDialog.cancel();
						}					
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long rowid) {
						
					}
					
					
					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
						
					}
				},
				false);
		
		
	}

	
	/**
	 * Only doInBackground runs off the main thread, so the token read and all view updates stay on
	 * the main thread.
	 */
	private class NewsLoadTask extends AsyncTask {
    /**
     * Token read in onPreExecute so that the background refresh and the later read in showNews use
     * the same cache.
     */
    String sessionKey = "";
    
		@Override
		protected Object doInBackground(Object[] arg0) {
			// The cast holds because execute was given a Void[], which varargs passes on as the
			// array itself.
			return refreshCache((Void[])arg0);
		}

		@Override
		protected void onPostExecute(Object result) {	
			showNews((Integer)result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.onOpen();
      // Read on the main thread before the background step starts.
      sessionKey = DeviceFragmentUtils.loadUserData(getActivity(), getDataManager()).getUserToken();
			super.onPreExecute();
		}

		protected Integer refreshCache(Void... params) {
      NewsCache cache = NewsCache.forSession(sessionKey);
      cache.refresh();
			return null;
		}

		protected void showNews(Integer result) {
			super.onPostExecute(result);
			// Reads the list from the cache refreshed in the background. A null or empty list
			// shows the empty message, and any other list gets a new adapter.
			newsItems = NewsCache.forSession(sessionKey).getNews();
			hideProgress();
			
			if ( newsItems == null || newsItems.size() == 0 ) {
				Logger.info(screenName, "initViews","NewsList size=0");
				emptyText.setVisibility(View.VISIBLE);
			} else {
			
				Logger.info(screenName, "initViews","NewsList size=" + newsItems.size());
			
				newsAdapter = new NewsListAdapter (getActivity(), newsItems);
				newsList.setAdapter(newsAdapter);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.menu_news;
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();
		config.titleColor = getResources().getColor(R.color.actionbar_text_color);
		config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
		config.title = getResources().getString(R.string.announcement_news);
		return config;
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
	
	/**
	 * Closes only when isCancelable() reports true, the same open-state test used by the profile
	 * screens' showProgress.
	 */
	private void hideProgress() {
    if (progressDialog != null) {
      if (progressDialog.isCancelable()) {
        progressDialog.onClose();
      } 
    }
  }

	@Override
	public void onTimeout() {
		try {
			// Skipped while the dialog is already showing, so a second timeout does not show it
			// again.
			if(null != timeoutDialog && !timeoutDialog.isShowing()) timeoutDialog.show();
		} catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
