/*
 * List fragment showing the camera rows, with an ArrayAdapter subclass that turns each Profile
 * into a UICameraListItemView, hands it the registered listener and refreshes it.
 */
package com.drarano.mydlinkbaby.devicelist;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.Profile;

import java.util.List;

public class UICameraListFrag extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.devicelist_camera, container, false);
    }


    /**
     * ArrayAdapter inflates the given resource and fills the TextView with textViewResourceId from
     * item.toString(); the resource's root must be a UICameraListItemView and T must be Profile,
     * or the casts in getView fail.
     */
    public static class ConnectionAdapter<T> extends ArrayAdapter<T> {
        private List<T> _objects;
        private IDeviceListItemListener _callbackHandler = null;
        private List<UICameraListItemView> _listviews;

        public ConnectionAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
            super(context, resource, textViewResourceId, objects);

            _objects = objects;
        }


        public void setCallbackHandler(IDeviceListItemListener handle) {
            _callbackHandler = handle;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UICameraListItemView listItemView = (UICameraListItemView) super.getView(position, convertView, parent);

            // setCallbackHandler only reaches rows built by later getView calls.
            if (_callbackHandler!= null) {
                listItemView.setListener(_callbackHandler);
            }

            Profile profile = (Profile) _objects.get(position);
            listItemView.setProfile(profile);

            // setProfile redraws only when the profile changes, so this call is what refreshes a
            // recycled row showing the same profile; when _listviews is set, rows are collected
            // instead and not refreshed here.
            if (_listviews == null) {
                listItemView.updateView();
            } else {
                _listviews.add(listItemView);
            }

            return listItemView;
        }


    }
}
