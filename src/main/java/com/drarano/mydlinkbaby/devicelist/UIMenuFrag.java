/*
 * Fragment that only inflates the devicelist_menu layout, left unattached so the fragment manager
 * adds it to the container.
 */
package com.drarano.mydlinkbaby.devicelist;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.mydlinkbaby.R;

public class UIMenuFrag extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public UIMenuFrag() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.devicelist_menu, container, false);
    }
}
