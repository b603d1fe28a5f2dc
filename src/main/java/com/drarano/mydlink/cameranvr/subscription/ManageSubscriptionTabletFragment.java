package com.drarano.mydlink.cameranvr.subscription;


import com.drarano.mydlinkbaby.R;
/**
 * Same binding as ManageSubscriptionFragment. The tablet layout must define the same view ids with
 * the same types.
 */
public class ManageSubscriptionTabletFragment extends ManageSubscriptionFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_manage_sub_tablet;
    }
}
