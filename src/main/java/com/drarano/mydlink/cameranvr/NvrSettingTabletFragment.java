package com.drarano.mydlink.cameranvr;

import com.drarano.res.ids.LayoutIds;

/**
 * Same settings list with the tablet layout; isTablet still comes from nvrData.
 */
public class NvrSettingTabletFragment extends NvrSettingFragment
{
    @Override
    protected int getLayoutId()
    {
        return LayoutIds.nvr_tab_setting_tablet;
    }
}
