/*
 * Hosts the four cloud recording tabs (timeline, event history, clips and more), each with a phone
 * and a tablet variant of both tab view and page. The selected tab is kept in the shared data
 * under NvrTabPage.PAGE_INDEX_KEY as a page value from 3000 to 3003. onTabSelected writes it, and
 * onCreateView and getTabView read it back to choose the starting tab and the focused look. Child
 * pages report through onFragmentData with small integers that show or hide the new-clip badge and
 * the tab bar. On tablets, focus is drawn by swapping icons and text colours by hand in
 * updateTabFocus, and when the view is destroyed a message goes to the service messenger found in
 * the shared CloudNvrData.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.drarano.framework.ui.TabFragment;
import com.drarano.framework.ui.CallbackFragment.FragmentDataListener;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.cnvr.snapshot.CloudRecordingUtils;
import com.drarano.mydlink.recording.timeline.TimelineFragment;
import com.drarano.mydlink.recording.timeline.TimelineTabletFragment;
import com.drarano.mydlink.recording.trimmode.MyClipFragment;
import com.drarano.mydlink.recording.trimmode.MyClipTabletFragment;
public class NvrTabsFragment extends TabFragment implements FragmentDataListener {
    /**
     * TAB_UNSET is only the starting value in getTabView and is always replaced before use.
     */
    public static int TAB_NONE = -1;
    public static int TAB_UNSET = -2;

    Messenger serviceMessenger;
    final String logTag = "NvrPageTab";
    /**
     * Tab to start on; set from the stored page value in onCreateView, saved in onPause and
     * returned by getInitialTab.
     */
    int currentTab = 0;
    /**
     * The four tab views, kept by getTabView so updateTabFocus and onFragmentData can later change
     * their icon, text and badge.
     */
    View timelineTab;
    View eventTab;
    View clipsTab;
    View moreTab;
    View rootView;
    private MyClipFragment clipsFragment;
    private TimelineFragment timelineFragment;
    private NvrEventListFragment eventFragment;
    private NvrSettingFragment moreFragment;
    /**
     * Copied from CloudNvrData in onCreateView; it picks tablet layouts, tab views and page
     * classes.
     */
    boolean isTablet = false;

    public NvrTabsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A failing getData is treated as no stored value.
        Object obj = null;
        try {
            obj = getData(NvrTabPage.PAGE_INDEX_KEY);
        }
        catch (Exception ex) {

        }
        // 3000-3003: page index values of the timeline, event, clips and more tabs
        if (obj != null && obj instanceof Integer) {
            // Only 3000 and 3002 move the start tab; 3001, 3003 and other values leave currentTab
            // as it was. For 3000 the key is rewritten with getCurrentTabIndex() instead of a page
            // value, while 3002 is written back as 3002.
            Integer index = (Integer) obj;
            if (index == 3000) {
                this.setTabIndex(0);
                currentTab = 0;
                this.setData(NvrTabPage.PAGE_INDEX_KEY, this.getCurrentTabIndex());
            }
            else if (index == 3002) {
                this.setTabIndex(2);
                currentTab = 2;
                this.setData(NvrTabPage.PAGE_INDEX_KEY, 3002);
            }
        }
        // isTablet is read here, before super.onCreateView, so it is already set when the base
        // class builds the view.
        obj = getData("CloudNVRDataDef");
        if (obj instanceof CloudNvrData) {
            CloudNvrData data = (CloudNvrData) obj;
            isTablet = data.isTablet;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    /**
     * Fixed at four; updateTabFocus uses it as the upper bound for the index.
     */
    @Override
    protected int getTabCount() {
        return 4;
    }

    /**
     * Called per tab index 0 to 3. On tablets the stored page value decides which tab looks
     * focused; phones use one icon per tab and no focus colour.
     */
    @Override
    protected View getTabView(int index) {
        View ret;

        if (isTablet) {
            ret = LayoutInflater.from(getActivity()).inflate(R.layout.tab_view_tablet, null);
        }
        else {
            ret = LayoutInflater.from(getActivity()).inflate(R.layout.tab_view, null);
        }

        ImageView img = (ImageView) ret.findViewById(R.id.icon);
        TextView txt = (TextView) ret.findViewById(R.id.text);
        ImageView imgClipNew = (ImageView) ret.findViewById(R.id.new_icon);
        imgClipNew.setImageResource(R.drawable.clips_num_bg);

        // Maps the stored page value to a tab: 3000 to 0, 3001 to 1, 3002 to 2, 3003 to 3, and
        // anything else or no value to 0. With 3001 stored, getTabView(1) on a tablet gets the
        // focused event icon and the other three get normal ones.
        int tab = TAB_UNSET;
        Object obj = getData(NvrTabPage.PAGE_INDEX_KEY);
        if (Integer.class.isInstance(obj)) {
            int page = ((Integer) obj).intValue();
            if (page == 3000) {
                tab = 0;
            }
            else if (page == 3001) {
                tab = 1;
            }
            else if (page == 3002) {
                tab = 2;
            }
            else if (page == 3003) {
                tab = 3;
            }
            else {
                tab = 0;
            }
        }
        else {
            tab = 0;
        }

        if (index == 0) {
            if (isTablet) {
                if (tab == index) {
                    img.setImageResource(R.drawable.tab_timeline_focus);
                    txt.setTextColor(getResources().getColor(R.color.dlink_blue));
                }
                else {
                    img.setImageResource(R.drawable.tab_timeline_normal);
                    txt.setTextColor(getResources().getColor(R.color.tab_word));
                }
            }
            else {
                img.setImageResource(R.drawable.tab_timeline);
            }
            imgClipNew.setVisibility(View.GONE);
            txt.setText(R.string.CNVR_TABBAR_TITLE_TIMELINE);
            timelineTab = ret;
        }
        else if (index == 1) {
            if (isTablet) {
                if (tab == index) {
                    img.setImageResource(R.drawable.tab_event_focus);
                    txt.setTextColor(getResources().getColor(R.color.dlink_blue));
                }
                else {
                    img.setImageResource(R.drawable.tab_event_normal);
                    txt.setTextColor(getResources().getColor(R.color.tab_word));
                }
            }
            else {
                img.setImageResource(R.drawable.tab_event);
            }
            imgClipNew.setVisibility(View.GONE);
            txt.setText(R.string.CNVR_TABBAR_TITLE_EVENTHISTORY);
            eventTab = ret;
        }
        else if (index == 2) {
            if (isTablet) {
                if (tab == index) {
                    img.setImageResource(R.drawable.tab_clips_focus);
                    txt.setTextColor(getResources().getColor(R.color.dlink_blue));
                }
                else {
                    img.setImageResource(R.drawable.tab_clips_normal);
                    txt.setTextColor(getResources().getColor(R.color.tab_word));
                }
            }
            else {
                img.setImageResource(R.drawable.my_clips_icon);
            }

            // The badge shows only when the saved flag is exactly true; a null flag counts as no
            // new clip.
            Boolean hasNewClip = CloudRecordingUtils.hasClipNew(getActivity());


            if (hasNewClip != null) {
                if (hasNewClip == true) {
                    imgClipNew.setVisibility(View.VISIBLE);
                }
                else {
                    imgClipNew.setVisibility(View.GONE);
                }
            }
            else {
                imgClipNew.setVisibility(View.GONE);
            }

            txt.setText(R.string.CNVR_TABBAR_TITLE_MYCLIPS);
            clipsTab = ret;
        }
        else if (index == 3) {
            if (isTablet) {
                if (tab == index) {
                    img.setImageResource(R.drawable.tab_more_focus);
                    txt.setTextColor(getResources().getColor(R.color.dlink_blue));
                }
                else {
                    img.setImageResource(R.drawable.tab_more_normal);
                    txt.setTextColor(getResources().getColor(R.color.tab_word));
                }
            }
            else {
                img.setImageResource(R.drawable.more_icon);
            }
            imgClipNew.setVisibility(View.GONE);
            txt.setText(R.string.CNVR_TABBAR_TITLE_MORE);
            moreTab = ret;
        }

        return ret;
    }

    /**
     * A new page is built on each call and kept in its field. The timeline and clips pages get
     * this fragment as listener so their reports reach onFragmentData.
     */
    @Override
    protected Fragment getTabFragment(int index) {
        Fragment ret = null;
        if (index == 0) {
            if (isTablet) {
                timelineFragment = new TimelineTabletFragment();
            }
            else {
                timelineFragment = new TimelineFragment();
            }
            timelineFragment.setListener2(this);
            ret = timelineFragment;
        }
        else if (index == 1) {
            if (isTablet) {
                eventFragment = new NvrEventListFragmentTablet();
            }
            else {
                eventFragment = new NvrEventListFragment();
            }
            ret = eventFragment;
        }
        else if (index == 2) {
            if (isTablet) {
                clipsFragment = new MyClipTabletFragment();
            }
            else {
                clipsFragment = new MyClipFragment();
            }
            clipsFragment.setListener2(this);
            ret = clipsFragment;
        }
        else if (index == 3) {
            if (isTablet) {
                moreFragment = new NvrSettingTabletFragment();
            }
            else {
                moreFragment = new NvrSettingFragment();
            }
            ret = moreFragment;
        }

        return ret;
    }

    /**
     * Stores the page value for the chosen tab, with 3000 for any index outside 0 to 3. Selecting
     * clips first clears the new-clip badge through onFragmentData with 2.
     */
    @Override
    protected void onTabSelected(int index) {
        if (index == 0) {
            this.setData(NvrTabPage.PAGE_INDEX_KEY, 3000);
        }
        else if (index == 1) {
            this.setData(NvrTabPage.PAGE_INDEX_KEY, 3001);
        }
        else if (index == 2) {
            onFragmentData(clipsFragment, Integer.valueOf(2));
            setData(NvrTabPage.PAGE_INDEX_KEY, 3002);
        }
        else if (index == 3) {
            this.setData(NvrTabPage.PAGE_INDEX_KEY, 3003);
        }
        else {
            this.setData(NvrTabPage.PAGE_INDEX_KEY, 3000);
        }
        // Phones need no manual focus change because their tab icons are set once in getTabView.
        if (isTablet) {
            updateTabFocus(index);
        }
    }

    /**
     * Resets all four tabs to the normal icon and text colour, then marks one. An index of 4 or
     * more falls back to tab 0, and a negative index leaves every tab normal. Any exception, such
     * as a tab view still being null, is caught, and the tabs stay as far as they had been
     * changed.
     */
    private void updateTabFocus(int index) {
        int tabCount = getTabCount();
        try {
            if (index >= tabCount) {
                index = 0;
            }

            ImageView imgTimeline = (ImageView) timelineTab.findViewById(R.id.icon);
            ImageView imgEvent = (ImageView) eventTab.findViewById(R.id.icon);
            ImageView imgClips = (ImageView) clipsTab.findViewById(R.id.icon);
            ImageView imgMore = (ImageView) moreTab.findViewById(R.id.icon);

            TextView txtTimeline = (TextView) timelineTab.findViewById(R.id.text);
            TextView txtEvent = (TextView) eventTab.findViewById(R.id.text);
            TextView txtClips = (TextView) clipsTab.findViewById(R.id.text);
            TextView txtMore = (TextView) moreTab.findViewById(R.id.text);


            imgTimeline.setImageDrawable(getResources().getDrawable(R.drawable.tab_timeline_normal));
            imgEvent.setImageDrawable(getResources().getDrawable(R.drawable.tab_event_normal));
            imgClips.setImageDrawable(getResources().getDrawable(R.drawable.tab_clips_normal));
            imgMore.setImageDrawable(getResources().getDrawable(R.drawable.tab_more_normal));
            txtTimeline.setTextColor(getResources().getColor(R.color.tab_word));
            txtEvent.setTextColor(getResources().getColor(R.color.tab_word));
            txtClips.setTextColor(getResources().getColor(R.color.tab_word));
            txtMore.setTextColor(getResources().getColor(R.color.tab_word));
            if (index == 0) {
                imgTimeline.setImageDrawable(getResources().getDrawable(R.drawable.tab_timeline_focus));
                txtTimeline.setTextColor(getResources().getColor(R.color.dlink_blue));
            }
            else if (index == 1) {
                imgEvent.setImageDrawable(getResources().getDrawable(R.drawable.tab_event_focus));
                txtEvent.setTextColor(getResources().getColor(R.color.dlink_blue));
            }
            else if (index == 2) {
                imgClips.setImageDrawable(getResources().getDrawable(R.drawable.tab_clips_focus));
                txtClips.setTextColor(getResources().getColor(R.color.dlink_blue));
            }
            else if (index == 3) {
                imgMore.setImageDrawable(getResources().getDrawable(R.drawable.tab_more_focus));
                txtMore.setTextColor(getResources().getColor(R.color.dlink_blue));
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected int getInitialTab() {
        return currentTab;
    }

    /**
     * Codes 1 and 2 need clipsTab to exist, and codes 3 and 4 need rootView. Codes 1 and 2 also
     * save the new-clip flag, so getTabView shows the same state when the tab view is rebuilt.
     * Other values and non-Integer data are ignored.
     */
    @Override
    public void onFragmentData(Fragment sender, Object data) {
        Logger.debug(logTag, "onFragmentCallback", "update!!");
        // 1/2: clips new icon shown/hidden, 3/4: tab bar shown/hidden
        if (Integer.class.isInstance(data)) {
            Integer status = (Integer) data;
            if (status.intValue() == 1) {
                //change tab view icon
                Logger.debug(logTag, "onFragmentCallback", "New icon VISIBLE!!");
                ImageView imgClipNew = (ImageView) clipsTab.findViewById(R.id.new_icon);
                CloudRecordingUtils.setClipHasNew(getActivity(), true);
                imgClipNew.setVisibility(View.VISIBLE);
            }
            else if (status.intValue() == 2) {
                Logger.debug(logTag, "onFragmentCallback", "New icon INVISIBLE!!");
                ImageView imgClipNew = (ImageView) clipsTab.findViewById(R.id.new_icon);
                CloudRecordingUtils.setClipHasNew(getActivity(), false);
                imgClipNew.setVisibility(View.INVISIBLE);
            }
            else if (status.intValue() == 3) {
                // rootView is set only once onCreateView has run.
                Logger.debug(logTag, "onFragmentCallback", "Tab VISIBLE");
                ((TabWidget) rootView.findViewById(android.R.id.tabs)).setVisibility(View.VISIBLE);//show tab
            }
            else if (status.intValue() == 4) {
                Logger.debug(logTag, "onFragmentCallback", "Tab GONE");
                ((TabWidget) rootView.findViewById(android.R.id.tabs)).setVisibility(View.GONE);//hide tab
            }
        }
    }

    @Override
    public void onPause() {
        // Saved before super.onPause so getInitialTab returns the same tab when the view is
        // created again.
        currentTab = getCurrentTabIndex();
        super.onPause();
    }

    /**
     * Does not call the base pop; instead it stores page value 2001 and sets Finish_CNVR in the
     * activity data.
     */
    @Override
    public void popFragment() {
        setData(NvrTabPage.PAGE_INDEX_KEY, 2001);
        setActivityData("Finish_CNVR", null);
    }

    @Override
    protected int getLayoutId() {
        return isTablet ? R.layout.fragment_tab_tablet : super.getLayoutId();
    }

    /**
     * Returns null when the shared data holds no CloudNvrData or that data has no messenger.
     */
    public Messenger getServiceMessenger() {
        Messenger ret = null;
        Object obj = getData("CloudNVRDataDef");
        CloudNvrData data = null;
        if (obj != null && obj instanceof CloudNvrData) {
            data = (CloudNvrData) obj;
        }
        if (data != null) {
            ret = data.getServiceMessenger();
        }
        return ret;
    }

    @Override
    public void onDestroyView() {
        // The messenger is looked up here rather than cached earlier, and a message whose what is
        // 20 is sent. A send failure is only logged, and the view is destroyed either way.
        serviceMessenger = getServiceMessenger();

        if (serviceMessenger != null) {
            Message msg = Message.obtain(null, 20);
            try {
                serviceMessenger.send(msg);
            }
            catch (Exception ex) {
                Logger.debug(logTag, "NvrPageTab", "goBack Exception:" + ex.getMessage());
            }
        }

        super.onDestroyView();
    }

}
