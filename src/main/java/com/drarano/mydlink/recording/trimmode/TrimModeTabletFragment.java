/*
 * Tablet variant of the trim screen. It swaps in tablet layouts for the screen and the intro,
 * turns on the trim view's tablet mode, and opens the tablet save screen; every other step is
 * inherited.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;

import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.DialogConfig;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;

import java.util.ArrayList;
import java.util.List;

public class TrimModeTabletFragment extends TrimModeFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_trimmode_tablet;
    }

    @Override
    protected void openSaveFile(Bundle data) {
        // Same arguments as the base class, but opened as the tablet save fragment under its own
        // tag.
        SaveFileFragment fragment = new SaveFileTabletFragment();
        fragment.setArguments(data);
        pushFragment(fragment, "FragmentSaveFileTable");
    }

    @Override
    protected boolean useTabletMode() {
        return true;
    }

    @Override
    protected void showTeachIntro(ViewEventListener listener) {
        DialogConfig config = new DialogConfig();
        config.setLayoutId(R.layout.teach_intro_trim_tablet);
        List<Integer> viewIds = new ArrayList<Integer>();
        viewIds.add(R.id.introImg);
        config.setViewIds(viewIds);
        introDialog = new CustomDialog(getActivity(), config, R.style.Theme_AppCompat_Light_NoActionBar);
        introDialog.registerListeners(listener);
        introDialog.setCancelable(false);
        introDialog.dismiss();
    }
}
