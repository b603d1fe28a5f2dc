/*
 * Hosts two device tabs and swaps what a tab shows when its child fragments report a change. Index
 * 0 starts with LocalDeviceFragment, and index 1 starts with RemoteDeviceFragment or LoginFragment
 * depending on FeatureFlags.isLoggedIn(). Every child built here gets this object as its listener,
 * so child messages flow into onFragmentData. That method then switches tabs, replaces a tab's
 * fragment with a new one, or shows or hides the tab bar. The selected tab survives a pause in
 * selectedTab, which getInitialTab hands back to the base class.
 */
package com.drarano.mydlink.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.TabFragment;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlinkbaby.R;

public class DevTabFragment extends TabFragment implements CallbackFragment.FragmentDataListener {

    private final String tag = "FgmtDevTab";

    /**
     * The child most recently built here; each assignment is followed by setListener2(this) so its
     * later messages come back to onFragmentData.
     */
    CallbackFragment currentFragment = null;
    /**
     * Holds whatever replaceTabFragment returns, cast to CallbackFragment; a return of another
     * fragment type would make the cast throw, and the catch in onFragmentData logs it.
     */
    CallbackFragment pendingFragment = null;

    /**
     * Starts at 1, so the first display opens the second tab; onPause overwrites it with the tab
     * on screen, so a later getInitialTab restores that tab.
     */
    int selectedTab = 1;

    @Override
    protected int getTabCount() {
        return 2;
    }

    @Override
    protected View getTabView(int tabIndex) {
        View tab = null;
        LayoutInflater inflater;

        // Index 0 gets the local tab button and every other index gets the remote one; the view is
        // inflated with no parent, so it is not attached here.
        inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (tabIndex == 0) {
            tab = inflater.inflate(R.layout.local_tab_btn, null);
        } else {
            tab = inflater.inflate(R.layout.remote_tab_btn, null);
        }

        return tab;
    }

    @Override
    protected Fragment getTabFragment(int tabIndex) {
        switch (tabIndex) {
            case 0:
                currentFragment = new LocalDeviceFragment();
                break;

            case 1:
                // Read each time this tab is built, so logging in or out only changes tab 1 the
                // next time getTabFragment runs for it, or when LoginFragment asks for the remote
                // page.
                if (FeatureFlags.isLoggedIn())
                    currentFragment = new RemoteDeviceFragment();
                else
                    currentFragment = new LoginFragment();
                break;

            // Any other index leaves currentFragment as it was, so the previously built child is
            // returned again and re-registered as a listener.
            default:
                break;
        }
        currentFragment.setListener2(this);

        return currentFragment;
    }

    @Override
    protected void onTabSelected(int tabId) {

    }

    @Override
    protected int getInitialTab() {
        return selectedTab;
    }

    @Override
    public void onFragmentData(Fragment fragment, Object data) {
        try {
            if (data instanceof TabTarget) {
                TabTarget tabTarget = (TabTarget) data;
                if (fragment instanceof LoginFragment) {
                    // A LoginFragment asking for the local page only switches to tab 0; the
                    // target's tabIndex is not read on this path.
                    if (tabTarget.fragmentTag.equals("FragmentLocal")) {
                        setTabIndex(0);
                    } else if (tabTarget.fragmentTag.equals("FragmentRemote")) {
                        currentFragment = new RemoteDeviceFragment();
                        currentFragment.setListener2(this);
                        // The new fragment gets its listener before it is placed, so even its
                        // first messages reach this method; the fragment it displaced ends up in
                        // pendingFragment.
                        pendingFragment = (CallbackFragment) replaceTabFragment(tabTarget.tabIndex, currentFragment);
                    }
                } else if (fragment instanceof LocalDeviceFragment) {
                    if (tabTarget.fragmentTag.equals("FragmentNodev")) {
                        currentFragment = new NoDeviceFragment();
                        currentFragment.setListener2(this);
                        pendingFragment = (CallbackFragment) replaceTabFragment(tabTarget.tabIndex, currentFragment);
                    }
                } else if (fragment instanceof NoDeviceFragment) {
                    if (tabTarget.fragmentTag.equals("FragmentLocal")) {
                        currentFragment = new LocalDeviceFragment();
                        currentFragment.setListener2(this);
                        pendingFragment = (CallbackFragment) replaceTabFragment(tabTarget.tabIndex, currentFragment);
                    }
                }
            } else if (data instanceof String) {
                String msg = (String) data;
                // Any other string, and any data that is neither a TabTarget nor a String, is
                // ignored.
                if (msg.equals("key_hideTabHost")) {
                    setTabWidgetVisible(false);
                } else if (msg.equals("key_showTabHost")) {
                    setTabWidgetVisible(true);
                }
            }
        } catch (Exception e) {
            // A null fragmentTag or a failed cast lands here; the fixed text and the exception
            // message are logged as two separate entries.
            Logger.error(tag, "onFragmentCallback", "onFragmentCallback exception, msg=");
            Logger.error(tag, "onFragmentCallback", e.getMessage());
        }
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
    protected void onLeftBarClick() {

    }

    @Override
    protected void onRightBarClick() {

    }

    @Override
    public void onPause() {
        // Captured on every pause so getInitialTab can reopen this tab when the tabs are built
        // again.
        selectedTab = getCurrentTabIndex();
        Logger.debug(tag, "onPause", "getCurrentSel Page=" + selectedTab);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Writes false every time the view goes away, whatever value was stored before.
        saveNotificationInList(false);
        super.onDestroyView();
    }

    private void saveNotificationInList(boolean saved) {
        SharedPreferences pref = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            // commit writes synchronously on the calling thread, and its boolean result is not
            // checked.
            editor.putBoolean("notification_in_list", saved).commit();
        }
    }

    /**
     * Message a child sends through onFragmentData to ask for a page change; fragmentTag is
     * compared to fixed strings, and tabIndex picks which tab replaceTabFragment changes.
     */
    protected static class TabTarget {
        int tabIndex;
        String fragmentTag;
    }

    /**
     * For example, createTabTarget(1, "FragmentRemote") sent by a LoginFragment replaces tab 1
     * with a new RemoteDeviceFragment.
     */
    protected static TabTarget createTabTarget(int tabIndex, String tag) {
        TabTarget target = new TabTarget();
        target.tabIndex = tabIndex;
        target.fragmentTag = tag;

        return target;
    }
}
