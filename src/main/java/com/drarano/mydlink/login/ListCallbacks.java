package com.drarano.mydlink.login;

public class ListCallbacks {

    // Interface for adapter used to communicate with fragments
    public static interface ItemClickListener {
        /**
         * position is the adapter index of the row that was clicked.
         */
        void onItemClick(int position);
    }

}
