package com.drarano.mydlink.cameranvr.subscription;

import com.drarano.app.res.LayoutIds;

/**
 * Same binding as OrderDetailFragment. The tablet layout must define the same view ids with the
 * same types.
 */
public class OrderDetailTabletFragment extends OrderDetailFragment {
    @Override
    protected int getLayoutId() {
        return LayoutIds.fragment_order_detail_tablet;
    }
}
