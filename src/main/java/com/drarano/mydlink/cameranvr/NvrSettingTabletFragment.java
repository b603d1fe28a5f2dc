/*
 * Tablet settings menu that differs only in its layout resource.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
public class NvrSettingTabletFragment extends NvrSettingFragment
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.nvr_tab_setting_tablet;
    }
}
