package com.drarano.mydlink.recording.trimmode;

import com.drarano.common.res.LayoutIds;

/**
 * Identical behaviour; only the layout differs.
 */
public class SaveFileTabletFragment extends SaveFileFragment {

    @Override
    protected int getLayoutId() {
        return LayoutIds.fragment_savefile_tablet;
    }
}
