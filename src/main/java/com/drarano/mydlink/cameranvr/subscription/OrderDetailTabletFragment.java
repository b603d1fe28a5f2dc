/*
 * Shows the same order details, inflated from the tablet layout instead.
 */
package com.drarano.mydlink.cameranvr.subscription;


import com.drarano.mydlinkbaby.R;
public class OrderDetailTabletFragment extends OrderDetailFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_detail_tablet;
    }
}
