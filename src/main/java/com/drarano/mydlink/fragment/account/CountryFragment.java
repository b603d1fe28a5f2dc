/*
 * Shows a single-choice list of countries built from a name-to-id map, which comes from shared
 * data under KEY_COUNTRY_LIST or, failing that, from a CSV asset that is then stored there.
 * onCreateView turns each map entry into a row map holding id, name and a selected flag, marks the
 * row whose id equals the argument stored under "key_name", sorts the rows by name and hands them
 * to CountryAdapter, which both draws the rows and handles taps. A tap moves the flag to the
 * tapped row and keeps its name in selectedCountry, which onHostBack writes under
 * KEY_SELECT_COUNTRY before popping the page.
 */
package com.drarano.mydlink.fragment.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Country picker. Names and ids are read from a CSV asset and cached in shared data. The chosen
 * name is handed back when the page is left with Back (onHostBack).
 */
public class CountryFragment extends BaseFragment{

	/**
	 * Keys of each row map; nameKey is also the argument key whose value is compared with the
	 * country ids.
	 */
	private String nameKey = "key_name";
	private String idKey = "key_id";
	private String selectKey = "key_select";
	
	/**
	 * Written only by onItemClick and holds a country name.
	 */
	private String selectedCountry;
	/**
	 * Name-to-id map; names are the keys, so each name yields exactly one row.
	 */
	private HashMap<String,String> countries;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflated = super.onCreateView(inflater, container, savedInstanceState);
		
	    // getArguments() must be non-null, since this line sits outside the try; the value is
	    // compared with ids, not names.
	    String id = getArguments().getString(nameKey);
		CountryAdapter mListViewAdapter;
		countries = new HashMap<String, String>();
		// Any failure here leaves the list empty, but the screen still opens and
		// KEY_SKIP_GET_USER_INFO is still set.
		try{
			loadCountries();
			Set<String> set = countries.keySet();
			List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object>  listMap;
			for (String country:set){
				listMap = new HashMap<String, Object>();
				listMap.put(idKey, countries.get(country));
				listMap.put(nameKey, country);
				// A null id argument matches no row, so nothing starts selected; a null id in the
				// map throws here and the catch leaves the list unset.
				if (countries.get(country).equals(id)){
					listMap.put(selectKey, true);
				} else{
					listMap.put(selectKey, false);
				}
				listItems.add(listMap);
			}
			// HashMap key order is unspecified, so rows are sorted by String.compareTo, which is
			// case-sensitive: "Zambia" sorts before "albania".
			Collections.sort(listItems, new NameComparator());
			mListViewAdapter = new CountryAdapter(listItems);
			// With no inflated view the rows are built but never attached to a list.
			if(inflated!=null){
				ListView listView = (ListView)inflated.findViewById(R.id.listcountry);
				listView.setAdapter(mListViewAdapter);
				listView.setOnItemClickListener(mListViewAdapter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		setData(MyProfileFragment.KEY_SKIP_GET_USER_INFO, true);
		return inflated;
	}
	
	public class CountryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> items;

		/**
		 * A null list leaves items null, which getCount reports as 0; getActivity() must be
		 * non-null when the adapter is built.
		 */
		public CountryAdapter(final List<HashMap<String, Object>> items) {
			if (items != null)
				this.items = items;
			mInflater = LayoutInflater.from(getActivity().getApplicationContext());
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			HashMap<String, Object> item;
			if (convertView == null) {
				if (LiteUtils.isLargeScreen(getActivity())) {
					convertView = mInflater.inflate(R.layout.item_listcountry, parent, false);
				} else {
					convertView = mInflater.inflate(R.layout.item_listcountry, parent, false);
				}
				holder = new ViewHolder();
				holder.countryName = (TextView) convertView.findViewById(R.id.txtCountryName);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.radioSelect);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView.
				holder = (ViewHolder) convertView.getTag();
			}

			item = items.get(position);
			holder.countryName.setText((String) item.get(nameKey));
			// Every row gets a Boolean under selectKey in onCreateView, so the cast and unboxing
			// hold for rows built there.
			if (((Boolean) item.get(selectKey)).booleanValue()) {
				holder.selectIcon.setImageResource(R.drawable.radio_button_selected);
			} else {
				holder.selectIcon.setImageResource(R.drawable.radio_button_unselected);
			}
			return convertView;
		}

		public final class ViewHolder {
			TextView countryName;
			ImageView selectIcon;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clearing every flag before setting one keeps a single selection: tapping row 3 while
			// row 1 is selected leaves only row 3 marked.
			if (position >= 0 && position < items.size()) {
				for (int i = 0; i < items.size(); i++) {
					items.get(i).put(selectKey, false);
				}
				HashMap<String, Object> item = items.get(position);
				item.put(selectKey, true);
				// The name is kept, not the id. If nothing was tapped, onHostBack passes null.
				selectedCountry = (String) item.get(nameKey);
				// Passing the same list just triggers notifyDataSetChanged so the radio icons are
				// redrawn.
				setItems(items);
			}
		}

		public void setItems(final List<HashMap<String, Object>> items) {
			this.items = items;
			notifyDataSetChanged();
		}
		
	}
	 
	
	private void loadCountries() {
		// A map cached by an earlier visit is reused; a failed CSV read caches nothing, so the
		// next visit tries the asset again.
		if(getData(MyProfileFragment.KEY_COUNTRY_LIST)!=null)
	        countries = (HashMap<String, String>) getData(MyProfileFragment.KEY_COUNTRY_LIST);
		else{
			countries = new HashMap<String, String>();
			try {
				// On failure countries stays the empty map made above and onCreateView shows no
				// rows.
				countries = LiteUtils.readCsvToMap(getActivity().getAssets().open("MyProfile_Country.csv"));
				setData(MyProfileFragment.KEY_COUNTRY_LIST, countries);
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
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();
        config.titleColor = getResources().getColor(R.color.actionbar_text_color);
        config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
        config.title = getString(R.string.COUNTRY);
        return config;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	protected void onPageShow() {
		
	}

	protected void onPageHide() {
		
	}
	
	@Override
	public void onHostBack() {
		// Passes the name chosen in onItemClick, not its id.
		setData(MyProfileFragment.KEY_SELECT_COUNTRY, selectedCountry);
		popFragment();
	}
	
	public class NameComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1){
			return compareByName((HashMap<String, Object>)arg0,(HashMap<String, Object>)arg1);
		}
		public int compareByName(HashMap<String, Object> hm1, HashMap<String, Object> hm2){
		     // Returns 0 when the first map has no name; every row built in onCreateView has one.
		     return (hm1.containsKey(nameKey))?((String)hm1.get(nameKey)).compareTo((String)hm2.get(nameKey)):0;
		}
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
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

    @Override
    protected int getLayoutId() {
        return LiteUtils.isLargeScreen(getActivity()) ? R.layout.selectcountry_landscape : R.layout.selectcountry;
    }


}
