/*
 * "More" tab menu whose four rows open other pages, with the row order fixing which page each tap
 * opens. setupView loads four localized titles into SettingAdapter and sets an
 * EmptyItemClickListener, because each row's click handler returns at once while the adapter's
 * listener is null. The row handler reads the position from the row's ViewHolder and pushes the
 * matching fragment, choosing tablet variants when nvrData reports a tablet. popFragment does not
 * call the base pop: it stores page index 2001 and sets the activity title.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cameranvr.subscription.ManageSubscriptionFragment;
import com.drarano.mydlink.cameranvr.subscription.ManageSubscriptionTabletFragment;
import com.drarano.mydlink.cameranvr.subscription.MyOrdersFragment;
import com.drarano.mydlink.cameranvr.subscription.TabletMyOrdersFragment;
import java.util.ArrayList;
import java.util.List;

public class NvrSettingFragment
  extends NvrDeviceFragment
{
  private final String tag4 = "NvrTabSetting";
  protected View rootView;
  protected ListView settingList;
  String currentTag = "";
  List<String> settingNames;
  SettingAdapter adapter;
  /**
   * Copied from nvrData in setupView. It stays false when nvrData is null and does not change
   * afterwards.
   */
  private boolean isTablet = false;
  
  protected int getLayoutId()
  {
    return R.layout.nvr_tab_setting;
  }
  
  protected void setupView()
  {
    this.rootView = getContentView();
    if (this.nvrData != null) {
      this.isTablet = this.nvrData.isTablet;
    }
    this.settingList = ((ListView)this.rootView.findViewById(R.id.settingList));
    
    Resources resources = getActivity().getResources();
    this.settingNames = new ArrayList();
    // If a lookup throws, the titles added before it remain and later rows are missing. Positions
    // do not shift, so clicks still map to the same pages.
    try
    {
      this.settingNames.add(resources.getString(R.string.CNVR_MORE_EVENT_TRIGGER_TITLE));
      this.settingNames.add(resources.getString(R.string.CVNR_MORE_MYORDERS_TITLE));
      this.settingNames.add(resources.getString(R.string.CNVR_MORE_MANAGE_SUBSCRIPTION_TITLE));
      this.settingNames.add(resources.getString(R.string.CNVR_MORE_NEW_SUBSCRIBE_TITLE));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Logger.error("NvrTabSetting", "getadapter", " ");
    }
    this.adapter = new SettingAdapter(this.settingNames);
    // The adapter only checks this listener for null, so its empty onItemClick is never what acts
    // on a click.
    this.adapter.setOnItemClickListener(new EmptyItemClickListener());
    this.settingList.setAdapter(this.adapter);
  }
  
  protected void loadData() {}
  
  protected boolean showHeader()
  {
    return false;
  }
  
  protected BottomBarConfig getBottomBarConfig()
  {
    return null;
  }
  
  protected void onOkClick() {}
  
  protected void onLeftClick() {}
  
  protected void onRightClick() {}
  
  protected BarConfig createBarConfig()
  {
    BarConfig config = new BarConfig();
    config.title = getActivity().getResources().getString(R.string.CNVR_TABBAR_TITLE_MORE);
    return config;
  }
  
  public void onBackPressed()
  {
    popFragment();
  }
  
  public void popFragment()
  {
    try
    {
      // A failure while storing the page index is ignored so that the title is still set.
      setData(NvrTabPage.PAGE_INDEX_KEY, Integer.valueOf(2001));
    }
    catch (Exception e) {}
    setActivityTitle("FragmentGateway");
  }
  
  protected void onLeftBarClick() {}
  
  protected void onRightBarClick() {}
  
  /**
   * Adapter over the title list that also owns the row click logic. A null list becomes an empty
   * one.
   */
  private class SettingAdapter
    extends BaseAdapter
  {
    private List<String> items;
    LayoutInflater inflater;
    private AdapterView.OnItemClickListener itemClickListener;
    
    public SettingAdapter(List<String> items)
    {
      if (items != null) {
        this.items = items;
      } else {
        this.items = new ArrayList();
      }
      this.inflater = LayoutInflater.from(NvrSettingFragment.this.getActivity().getApplicationContext());
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
      this.itemClickListener = listener;
    }
    
    public int getCount()
    {
      return this.items.size();
    }
    
    /**
     * Returns the position, not the title.
     */
    public Object getItem(int i)
    {
      return Integer.valueOf(i);
    }
    
    public long getItemId(int i)
    {
      return i;
    }
    
    /**
     * Reuses rows through ViewHolder and refreshes holder.position on every bind, so a recycled
     * row's click maps to the row it shows now.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder = null;
      if (convertView == null)
      {
        convertView = this.inflater.inflate(R.layout.item_setting, parent, false);
        holder = new ViewHolder();
        
        holder.arrowButton = ((Button)convertView.findViewById(R.id.btnArrow));
        holder.nameView = ((TextView)convertView.findViewById(R.id.txtDeviceName));
        holder.position = position;
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
        holder.position = position;
      }
      holder.nameView.setText((CharSequence)this.items.get(position));
      
      holder.nameView.setTextColor(-16777216);
      // The arrow is hidden on tablets. Because isTablet is fixed, recycled rows never need it
      // shown again.
      if (NvrSettingFragment.this.isTablet) {
        holder.arrowButton.setVisibility(View.INVISIBLE);
      }
      bindClickListener(position, convertView);
      return convertView;
    }
    
    /**
     * Sets a new click handler on the whole row at each bind. It takes the position from the row's
     * tag rather than the parameter, which matches the value refreshed in getView.
     */
    private void bindClickListener(int position, View convertView)
    {
      convertView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if (NvrSettingFragment.SettingAdapter.this.itemClickListener == null) {
            return;
          }
          NvrSettingFragment.SettingAdapter.ViewHolder tag = (NvrSettingFragment.SettingAdapter.ViewHolder)view.getTag();
          if (tag.position == 0)
          {
            EventTriggerSelectFragment selectedFragment = new EventTriggerSelectFragment();
            NvrSettingFragment.this.pushFragment(selectedFragment, "FragmentSelectCamera");
          }
          else if (tag.position == 1)
          {
            // Clears KeepSearchMode before either orders page opens.
            NvrSettingFragment.this.setData("KeepSearchMode", Boolean.valueOf(false));
            if (NvrSettingFragment.this.isTablet)
            {
              TabletMyOrdersFragment myOrdersTabletFragment = new TabletMyOrdersFragment();
              NvrSettingFragment.this.pushFragment(myOrdersTabletFragment, "FragmentMyOrdersTablet");
            }
            else
            {
              MyOrdersFragment myOrdersFragment = new MyOrdersFragment();
              NvrSettingFragment.this.pushFragment(myOrdersFragment, "FragmentMyOrders");
            }
          }
          else if (tag.position == 2)
          {
            if (NvrSettingFragment.this.isTablet)
            {
              ManageSubscriptionTabletFragment manageSubscriptionTabletFragment = new ManageSubscriptionTabletFragment();
              NvrSettingFragment.this.pushFragment(manageSubscriptionTabletFragment, "FragmentManageSubscriptionTablet");
            }
            else
            {
              ManageSubscriptionFragment manageSubscriptionFragment = new ManageSubscriptionFragment();
              NvrSettingFragment.this.pushFragment(manageSubscriptionFragment, "FragmentManageSubscription");
            }
          }
          else if (tag.position == 3)
          {
            IntroFragment introFragment = new IntroFragment();
            NvrSettingFragment.this.pushFragment(introFragment, "FragmentIntro");
          }
        }
      });
    }
    
    /**
     * Holds the row's views and the position it currently shows; it is stored as the row view's
     * tag.
     */
    public final class ViewHolder
    {
      TextView nameView;
      Button arrowButton;
      int position;
      
      public ViewHolder() {}
    }
  }
  
  class EmptyItemClickListener
    implements AdapterView.OnItemClickListener
  {
    EmptyItemClickListener() {}
    
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
  }
}
