/*
 * Same save-or-rename screen as SaveFileFragment, with only the layout swapped for tablets.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
public class SaveFileTabletFragment extends SaveFileFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_savefile_tablet;
    }
}
