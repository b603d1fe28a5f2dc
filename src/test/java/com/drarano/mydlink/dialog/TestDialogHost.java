package com.drarano.mydlink.dialog;

import android.app.Fragment;

/** A host built on the app's DialogFactory, as MainActivity is, with no presenter and no first page. */
public class TestDialogHost extends DialogFactory {
    @Override
    protected Object createPresenter() {
        return null;
    }

    @Override
    protected Fragment createFirstFragment() {
        return null;
    }
}
