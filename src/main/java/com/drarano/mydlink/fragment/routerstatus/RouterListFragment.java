/*
 * Shows three expandable sections of router clients (connected, suspect and blocked) built from
 * RouterSettings data, and lets the user block or unblock a device or view its DNS history through
 * popup dialogs. getSections creates one adapter per section, then populateLists fills the backing
 * lists from DHCP clients, event history, MAC filter and WLAN ACL entries, storing each list with
 * setData so later calls reuse it instead of rebuilding. onReloaded attaches row click handlers
 * that pick a dialog by section and by whether isKnownDevice finds the row's MAC. Block and
 * unblock handlers edit RouterSettings, toggle the row's iconstate, recolor icons and repopulate.
 * Viewing history starts a DNS query through RouterController and waits for message 200 on the
 * handler before showing the result.
 */
package com.drarano.mydlink.fragment.routerstatus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drarano.framework.router.RouterController;
import com.drarano.framework.router.RouterSettings;
import com.drarano.framework.ui.ExpandableScrollFragment;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * show 3 lists to know what client connected to router
 */
public class RouterListFragment extends ExpandableScrollFragment {
    /**
     * True between onResume and onPause; isActive combines it with attachment to an activity to
     * decide whether a dialog may be shown.
     */
    boolean resumed;
    private String logTag = "RTListFgmt";
    /**
     * Each row map holds imgConnectedDevice, txtConnectedDeviceName and txtConnectedIpAddress for
     * binding, plus iconstate "0" or "1". txtConnectedIpAddress is "IP/ MAC", and every click
     * handler takes the MAC as the part after "/ ".
     */
    private ArrayList<HashMap<String, Object>> connectedList;
    /**
     * Each adapter is created once by createAdapter and reused by later getSections calls, so it
     * keeps pointing at the list it was built with.
     */
    private SimpleAdapter connectedAdapter;
    /**
     * Event-history MACs that are neither known nor already listed; their IP column is a dash
     * placeholder.
     */
    private ArrayList<HashMap<String, Object>> suspectList;
    private SimpleAdapter suspectAdapter;
    /**
     * MAC filter entries, plus WLAN ACL entries whose MAC is absent from the filter.
     */
    private ArrayList<HashMap<String, Object>> blockedList;
    private SimpleAdapter blockedAdapter;

    /**
     * Read from getData in onCreateView; FEATURE_ADVANCED decides whether the view-history button
     * stays visible in the suspect-device dialog.
     */
    private List<Integer> deviceFeatures;
    private RouterController routerController;
    private ProgressDialog progressDialog;
    /**
     * Set when onPause finds the progress dialog showing so onResume can show it again; only the
     * handler clears it, when the query result arrives.
     */
    private boolean progressWasShowing;
    /**
     * MAC whose DNS history is shown once the handler receives message 200; set just before
     * startRefresh.
     */
    String pendingMac;
    /**
     * Section indexes are 0 connected, 1 suspect, 2 blocked; getSections, onReloaded and
     * createAdapter all rely on this order.
     */
    final int sectionCount = 3;
    /**
     * Rebuilt by each getSections call; each section's id equals its index, which
     * onItemExpandChanged relies on when it looks a section up by id.
     */
    List<Section> sections;

    @Override
    protected int getLayoutId() {
        return R.layout.router_list;
    }

    /**
     * Hides the progress dialog while paused but remembers that it was up, so onResume can show it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (progressDialog.isShowing())
            progressWasShowing = true;
        progressDialog.dismiss();
    }

    /**
     * Because progressWasShowing stays true until the query result arrives, every resume before
     * then shows the progress dialog again.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (progressWasShowing)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

    /**
     * Drops pending messages, including a 200 that would otherwise run showHistoryDialog after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns false when the fragment is detached or paused; dialogs are shown only when this is
     * true.
     */
    private boolean isActive() {
        if (null == getActivity())
            return false;

        return resumed;
    }

    /**
     * A showing progress dialog means a query is already in flight, so a second tap starts
     * nothing. The query still starts when the fragment is not active; only the progress dialog is
     * skipped. The 200 passed here is the value the handler's case matches.
     */
    private void startRefresh() {
        if (!progressDialog.isShowing()) {
            if (isActive())
                progressDialog.show();
            this.routerController.refreshDnsQuery(200);
        }
    }

    /**
     * Lists the DNS addresses RouterSettings holds for the MAC, with the no_history string passed
     * as the fallback text. fitListViewHeight runs after setAdapter because it reads the adapter.
     */
    private void showHistoryDialog(String mac) {
        final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);
        dialog.setContentView(R.layout.viewhistory_dialog);
        ListView lv = (ListView) dialog.getWindow().findViewById(R.id.historyList);
        lv.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.viewhistory_item, RouterSettings.getInstance().getDnsAddresses(mac, getResources().getString(R.string.no_history))));

        fitListViewHeight(lv);
        Button dismiss = (Button) dialog.getWindow().findViewById(R.id.dismissbtn);
        dismiss.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        if (isActive())
            dialog.show();
    }

    /**
     * Finds the first case-insensitive match for the MAC in the MAC filter and in the WLAN ACL;
     * Unblock removes the entry from whichever list contains it. The indices are captured when the
     * dialog opens and used later on click.
     */
    private void showUnblockDialog(final ArrayList<HashMap<String, Object>> list, final int position, final String mac) {

        boolean l_inacl = false;
        boolean l_infilter = false;
        int aclIndex = 0;
        int filterIndex = 0;
        final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);
        dialog.setContentView(R.layout.unblock_newdialog);

        Button btnUnblock = (Button) dialog.getWindow().findViewById(R.id.unblock);
        Button btnCancelUnblock = (Button) dialog.getWindow().findViewById(R.id.cancel_unblock);
        TextView txtTitle = (TextView) dialog.getWindow().findViewById(R.id.txtTitle);

        // break keeps the first match. filterIndex stays 0 when nothing matches, but finalInFilter
        // is then false, so that index is never used.
        for (int i = 0; i < RouterSettings.getInstance().getMacFilterCount(); i++) {
            if (RouterSettings.getInstance().getMacFilterAddr(i).equalsIgnoreCase(mac)) {
                l_infilter = true;
                filterIndex = i;
                break;
            }
        }
        for (int i = 0; i < RouterSettings.getInstance().getWlanAclCount(); i++) {
            if (RouterSettings.getInstance().getWlanAclAddr(i).equalsIgnoreCase(mac)) {
                l_inacl = true;
                aclIndex = i;
                break;
            }
        }
        // Only MAC filter entries carry a hostname, so a MAC found only in the ACL gets "--" as
        // its title.
        if (l_infilter)
            txtTitle.setText(RouterSettings.getInstance().getMacFilterHostname(filterIndex));
        else
            txtTitle.setText("--");
        if (isActive())
            dialog.show();

        // Anonymous listeners can capture only final locals, so the search results are copied into
        // finals.
        final boolean finalInFilter = l_infilter;
        final int finalFilterIndex = filterIndex;
        final boolean finalInAcl = l_inacl;
        final int finalAclIndex = aclIndex;

        btnUnblock.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (finalInFilter) {
                    RouterSettings.getInstance().removeMacFilterEntry(finalFilterIndex);
                }
                if (finalInAcl) {
                    RouterSettings.getInstance().removeWlanAclEntry(finalAclIndex);
                }
                // Toggling iconstate, followed by refreshIconStates, swaps the row's icon. For
                // example, a blocked row at "0" shows connection2, and after the toggle to "1" it
                // shows connection1.
                HashMap<String, Object> map = list.get(position);
                if (map.get("iconstate").equals("0"))
                    map.put("iconstate", "1");
                else
                    map.put("iconstate", "0");

                refreshIconStates();

                // populateLists then refreshes the views; any list already stored under its key is
                // reused rather than rebuilt.
                populateLists();
                dialog.dismiss();
            }
        });

        btnCancelUnblock.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Opened for a blocked-section row whose MAC isKnownDevice does not find. Block appends a MAC
     * filter entry at the index equal to the current count, but only while below the maximum.
     */
    private void showBlockDialog(final ArrayList<HashMap<String, Object>> list, final int position, final String mac) {
        final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);
        dialog.setContentView(R.layout.router_connecteddevice_newdialog);
        ((TextView) dialog.getWindow().findViewById(R.id.txtTitle)).setText("--");
        Button viewhistory = (Button) dialog.getWindow().findViewById(R.id.btnviewHistory);
        Button cancelblock = (Button) dialog.getWindow().findViewById(R.id.btncancelBlock);

        if (!deviceFeatures.contains(RouterController.FEATURE_ADVANCED))
            viewhistory.setVisibility(View.GONE);
        viewhistory.setVisibility(View.GONE);
        Button block = (Button) dialog.getWindow().findViewById(R.id.btnBlock);
        block.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                int mac_count = RouterSettings.getInstance().getMacFilterCount();
                // With 3 filter entries the new one goes to index 3. At the maximum nothing is
                // written, yet the icon still toggles and the lists repopulate.
                if (mac_count < RouterSettings.getInstance().getMaxMacFilterCount())
                    RouterSettings.getInstance().setMacFilterEntry(mac_count, mac, "--", "1");

                HashMap<String, Object> map = list.get(position);
                if (map.get("iconstate").equals("0"))
                    map.put("iconstate", "1");
                else
                    map.put("iconstate", "0");

                refreshIconStates();

                populateLists();
                if (dialog.isShowing())
                    dialog.dismiss();

            }

        });

        cancelblock.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * Opened for a suspect-section row whose MAC is unknown. Block adds the MAC both to the MAC
     * filter and to the WLAN ACL.
     */
    private void showConnectedDeviceDialog(final ArrayList<HashMap<String, Object>> list, final int position) {
        final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);
        dialog.setContentView(R.layout.router_connecteddevice_newdialog);
        ((TextView) dialog.getWindow().findViewById(R.id.txtTitle)).setText("--");

        Button viewhistory = (Button) dialog.getWindow().findViewById(R.id.btnviewHistory);
        viewhistory.setVisibility(View.GONE);

        Button block = (Button) dialog.getWindow().findViewById(R.id.btnBlock);
        block.setText(R.string.blockThisDevice);
        block.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                int wlan_acl_count = RouterSettings.getInstance().getWlanAclCount();

                // Takes the MAC from the "IP/ MAC" text; for suspect rows the IP part is the dash
                // placeholder.
                String mac = list.get(position).get("txtConnectedIpAddress").toString().split("/ ")[1];

                // Writes only while the MAC is still unknown and the ACL has room, otherwise the
                // dialog just closes; the filter entry is added through addMacFilterEntry with no
                // filter-capacity check here.
                if (!isKnownDevice(mac) && wlan_acl_count < RouterSettings.getInstance().getMaxWlanAclCount()) { //check capacity
                    RouterSettings.getInstance().addMacFilterEntry(mac, "--", "1");
                    RouterSettings.getInstance().setWlanAclEntry(wlan_acl_count, mac, "1");
                    // toggle icon state
                    HashMap<String, Object> map = list.get(position);
                    if (map.get("iconstate").equals("0"))
                        map.put("iconstate", "1");
                    else
                        map.put("iconstate", "0");

                    refreshIconStates();

                    populateLists();
                }

                dialog.dismiss();
            }
        });

        Button cancelblock = (Button) dialog.getWindow().findViewById(R.id.btncancelBlock);
        cancelblock.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        if (isActive())
            dialog.show();
    }

  
    /**
     * Leaves the layout height untouched for seven or fewer items or a null adapter; a longer list
     * is sized to show exactly seven rows and scroll the rest. The cast expects the ArrayAdapter
     * that showHistoryDialog sets.
     */
    private static void fitListViewHeight(ListView listView) { // Set Listview Height depends on number of Items

        ArrayAdapter<String> arrayadapter = (ArrayAdapter<String>) listView.getAdapter();
        int totalHeight = 0;

        if (arrayadapter == null || arrayadapter.getCount() <= 7)
            return;

        for (int i = 0; i < 7; i++) {
            View listItem = arrayadapter.getView(i, null, listView);
            // 0 is an UNSPECIFIED MeasureSpec with size 0, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Height is the first seven measured rows, plus a divider between each of those rows,
        // plus 40 px. Example: ten 48 px rows with 2 px dividers give 7*48 + 6*2 + 40 = 388.
        params.height = totalHeight + (listView.getDividerHeight() * (7 - 1)) + 4 * 10;

        listView.setLayoutParams(params);

    }

    
    /**
     * Fetches the features and controller from getData and routes controller messages to this
     * fragment's handler. The progress dialog is built here, so onPause, onResume and startRefresh
     * depend on this having run; it cannot be cancelled by the user.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        this.deviceFeatures = (List<Integer>) getData("id_device_features");
        routerController = (RouterController) getData("id_router_ctrl");
        routerController.setHandler(handler);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.refresh) + "...");
        progressDialog.setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Click listeners are attached here, once the section rows exist.
        onReloaded();
    }

    /**
     * Handles only what == 200, the value startRefresh gives refreshDnsQuery, and ignores other
     * messages. On 200 it ends the progress state and shows the history for pendingMac, which
     * appears only if the fragment is active.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200: {
                    progressDialog.dismiss();
                    progressWasShowing = false;
                    showHistoryDialog(pendingMac);
                }
            }
        }
    };

    /**
     * All three sections start expanded.
     */
    @Override
    public boolean isExpandedByDefault() {
        return true;
    }

    /**
     * Looks up the section by id, which getSections makes equal to its index, and swaps the header
     * arrow to up when expanded and down when collapsed.
     */
    @Override
    public void onItemExpandChanged(int sectionId, boolean expanded) {
        Logger.info(
                logTag,
                "onExpanded",
                "Trace: id=" + sectionId + "expanded="
                        + (expanded ? "open" : "close"));
        if (sections != null) {
            Section ctx = sections.get(sectionId);
            if (ctx != null) {
                ImageView btn = (ImageView) ctx.headerView
                        .findViewById(R.id.imgArrow);
                if (expanded)
                    btn.setImageResource(R.drawable.up);
                else
                    btn.setImageResource(R.drawable.down);
            }
        }
    }

    /**
     * Builds three new sections on each call, each with an inflated header, an empty-list footer
     * and the adapter from createAdapter. populateLists runs only after all adapters exist,
     * because it appends to the lists that createAdapter assigns.
     */
    @Override
    public List<Section> getSections() {

    	int i;
        sections = new ArrayList<Section>();

        for (i = 0; i < sectionCount; i++) {
            Section ctx = new Section();
            View header;
            TextView text;
            View footer;
            TextView textfootter;
            LayoutInflater mInflater = (LayoutInflater) (getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            header = mInflater.inflate(R.layout.router_connected_title, null);
            text = (TextView) header.findViewById(R.id.txtTitle);
            footer = mInflater.inflate(R.layout.router_empty_item, null);
            // The footer carries the empty-list message; setSectionVisibility shows or hides it
            // according to whether the section's list is empty.
            footer.setId(R.id.empty_item);
            textfootter = (TextView) footer.findViewById(R.id.txtEmpty);
            textfootter.setVisibility(View.VISIBLE);
            if (text != null) {
                switch (i) {
                    case 0:
                        text.setText(getString(R.string.connectedDevices));
                        textfootter.setText(getString(R.string.router_no_connection_list));
                        break;
                    case 1:
                        text.setText(getString(R.string.suspect_list));
                        textfootter.setText(getString(R.string.router_no_suspect_list));
                        break;
                    case 2:
                        text.setText(getString(R.string.Blocked_list));
                        textfootter.setText(getString(R.string.no_blocked_list));
                        break;
                }
            }
            ctx.headerView = header;
            ctx.footerView = footer;
            ctx.adapter = createAdapter(i);
            ctx.id = i;
            ctx.containerId = R.id.baseExpandScroll;
            sections.add(ctx);
        }
        // Fills or reloads the lists and sets the footers before the sections are handed to the
        // base class.
        populateLists();
        return sections;
    }


    /**
     * A true flag means that list is empty, so its footer message is shown; false hides it.
     * Sections without a footer are skipped.
     */
    protected void setSectionVisibility(boolean connected, boolean suspect,
                                        boolean blocked) {

        for (int i = 0; i < sections.size(); i++) {
            Section ctx = sections.get(i);
            if (i == 0) {
                if (ctx.footerView != null) {
                    if (connected == true) {
                        ctx.footerView.setVisibility(View.VISIBLE);
                    } else {
                        ctx.footerView.setVisibility(View.GONE);
                    }

                }
            } else if (i == 1) {
                if (ctx.footerView != null) {
                    if (suspect == true) {
                        ctx.footerView.setVisibility(View.VISIBLE);
                    } else {
                        ctx.footerView.setVisibility(View.GONE);
                    }

                }
            } else if (i == 2) {
                if (ctx.footerView != null) {
                    if (blocked == true) {
                        ctx.footerView.setVisibility(View.VISIBLE);
                    } else {
                        ctx.footerView.setVisibility(View.GONE);
                    }

                }
            }

        }
    }

    /**
     * For each section, every child of the LinearLayout from getViewById gets a click listener
     * that reads the row position from the view's tag, so each child must carry an Integer tag.
     * The dialog chosen depends on the section and on whether isKnownDevice finds the row's MAC.
     */
    @Override
    protected void onReloaded() {

        int i;
        for (i = 0; i < sectionCount; i++) {
            LinearLayout linearLayout = (LinearLayout) getViewById(i);
            for (int c = 0; c < linearLayout.getChildCount(); c++) {
                View v = linearLayout.getChildAt(c);
                v.setClickable(true);
                if (i == 0)
                    v.setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            // Unboxing fails if the tag is missing or not an Integer.
                            int pos = (Integer) v.getTag();
                            Logger.info(logTag, "setListener", "Trace: Group 1"
                                    + " item " + pos + "is clicked");

                            String mac = ((HashMap) connectedList.get(pos)).get("txtConnectedIpAddress").toString().split("/ ")[1];
                            // An unknown connected device gets the dialog offering history and
                            // blocking; a known one gets the unblock dialog.
                            if (!isKnownDevice(mac))
                                showSuspectDeviceDialog(connectedList, pos);
                            else
                                showUnblockDialog(connectedList, pos, mac);
                        }

                    });
                else if (i == 1)
                    v.setOnClickListener(new OnClickListener() {


                        public void onClick(View v) {
                            int pos = (Integer) v.getTag();
                            Logger.info(logTag, "setListener", "Trace: Group 2"
                                    + " item " + pos + "is clicked");

                            String mac = ((HashMap) suspectList.get(pos)).get("txtConnectedIpAddress").toString().split("/ ")[1];

                            // An unknown suspect device gets the dialog that blocks it in both the
                            // filter and the ACL.
                            if (!isKnownDevice(mac))
                                showConnectedDeviceDialog(suspectList, pos);
                            else
                                showUnblockDialog(suspectList, pos, mac);
                        }
                    });
                else if (i == 2)
                    v.setOnClickListener(new OnClickListener() {


                        public void onClick(View v) {
                            int pos = (Integer) v.getTag();
                            Logger.info(logTag, "setListener", "Trace: Group 3"
                                    + " item " + pos + "is clicked");

                            String mac = ((HashMap) blockedList.get(pos)).get("txtConnectedIpAddress").toString().split("/ ")[1];
                            // Blocked rows come from filter and ACL entries, but isKnownDevice
                            // returns false whenever the filter mode is "1", which sends the row
                            // to the block dialog.
                            if (!isKnownDevice(mac))
                                showBlockDialog(blockedList, pos, mac);
                            else
                                showUnblockDialog(blockedList, pos, mac);
                        }

                    });
            }
        }
    }


    /**
     * Creates each group's adapter only on the first request, using the list stored under that
     * group's key if there is one, otherwise a new empty list. All three groups share one row
     * layout and key-to-view mapping; iconstate is not bound and only drives imgConnectedDevice
     * through refreshIconStates. Returns null for a group outside 0 to 2.
     */
    private SimpleAdapter createAdapter(int group) {

        SimpleAdapter adapter = null;
        if (group == 0) {
            if (connectedAdapter == null) {
                Object data = getData("key_connectedDevices");
                if (data == null) {
                    connectedList = new ArrayList<HashMap<String, Object>>();

                } else {
                    connectedList = (ArrayList<HashMap<String, Object>>) data;
                }
                connectedAdapter = new SimpleAdapter(getActivity(), connectedList, R.layout.router_connectionlist_item, new String[]{"imgConnectedDevice", "txtConnectedDeviceName", "txtConnectedIpAddress"},
                        new int[]{R.id.router_connection_icon, R.id.device_name, R.id.router_list_address});
            }
            adapter = connectedAdapter;

        } else if (group == 1) {
            if (suspectAdapter == null) {
                Object data = getData("key_suspectDevices");
                if (data == null) {
                    suspectList = new ArrayList<HashMap<String, Object>>();

                } else {
                    suspectList = (ArrayList<HashMap<String, Object>>) data;
                }
                suspectAdapter = new SimpleAdapter(getActivity(), suspectList, R.layout.router_connectionlist_item, new String[]{"imgConnectedDevice", "txtConnectedDeviceName", "txtConnectedIpAddress"},
                        new int[]{R.id.router_connection_icon, R.id.device_name, R.id.router_list_address});
            }
            adapter = suspectAdapter;

        } else if (group == 2) {
            if (blockedAdapter == null) {
                Object data = getData("key_blockDevices");
                if (data == null) {
                    blockedList = new ArrayList<HashMap<String, Object>>();

                } else {
                    blockedList = (ArrayList<HashMap<String, Object>>) data;
                }
                blockedAdapter = new SimpleAdapter(getActivity(), blockedList, R.layout.router_connectionlist_item, new String[]{"imgConnectedDevice", "txtConnectedDeviceName", "txtConnectedIpAddress"},
                        new int[]{R.id.router_connection_icon, R.id.device_name, R.id.router_list_address});
            }
            adapter = blockedAdapter;
        }

        return adapter;
    }

    /**
     * For each list, builds the rows and stores them with setData when nothing is stored under its
     * key; otherwise it takes the stored list and only checks whether it is empty. Each flag ends
     * true when its list is empty, which shows that section's footer. It requires createAdapter to
     * have assigned all three lists.
     */
    private void populateLists() {

        boolean l_connected = true;
        boolean l_suspect = true;
        boolean l_blocked = true;
        // The DHCP client count is read once and bounds the connected loop.
        final int count = RouterSettings.getInstance().getDhcpClientCount();
        HashMap<String, Object> map = null;
        {
            Object data = getData("key_connectedDevices");
            if (data == null) {
                l_connected = true;
                for (int i = 0; i < count; i++) {

                    String mac = RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC, i);

                    // Only DHCP clients missing from the filter and the ACL enter the connected
                    // list; the others appear in the blocked list when the filter mode is not "1".
                    if (!isKnownDevice(mac)) { // not in filter list or acl list

                        map = new HashMap<String, Object>();
                        map.put("imgConnectedDevice", R.drawable.icon_3_connection1);
                        map.put("iconstate", "0");

                        String name = RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.HOST_NAME, i);
                        // An empty hostname shows as "--". A name longer than 16 characters is
                        // cut: a 20-character name becomes its first 16 characters plus "...", 19
                        // in all.
                        if (name.equalsIgnoreCase(""))
                            name = "--";
                        if (name.length() > 16)
                            name = name.substring(0, 16).concat("...");
                        map.put("txtConnectedDeviceName", name);
                        // The "IP/ MAC" text is what every click handler splits on "/ " to recover
                        // the MAC.
                        map.put("txtConnectedIpAddress", RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.IP_ADDRESS, i) + "/ " + RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC, i));
                        connectedList.add(map);
                        if (l_connected)
                            l_connected = false;
                    }
                }
                // Once stored, later populateLists calls take the else branch and reuse this list.
                setData("key_connectedDevices", connectedList);

            } else {
                connectedList = (ArrayList<HashMap<String, Object>>) data;

                if (connectedList.size() > 0)
                    l_connected = false;
                else
                    l_connected = true;

            }
        }
        // suspect list
        {
            Object data = getData("key_suspectDevices");
            if (data == null) {
                l_suspect = true;

                for (int i = 0, count1 = RouterSettings.getInstance().getEventHistoryCount(); i < count1; i++) {
                    String mac = RouterSettings.getInstance().getEventHistoryEntry(i);
                    // isSuspect checks the list this loop is appending to, so a MAC repeated in
                    // the event history yields one row.
                    if (!isKnownDevice(mac) && !isSuspect(mac)) {
                        map = new HashMap<String, Object>();
                        map.put("imgConnectedDevice", R.drawable.icon_3_suspect);
                        map.put("iconstate", "0");
                        // No IP is known for history entries, so a dash placeholder keeps the "IP/
                        // MAC" shape that the split relies on.
                        String ip = "-  .  -  .  -  .  -";

                        map.put("txtConnectedDeviceName", "--");
                        map.put("txtConnectedIpAddress", ip + "/ " + RouterSettings.getInstance().getEventHistoryEntry(i));
                        suspectList.add(map);
                        if (l_suspect)
                            l_suspect = false;
                    }
                }
                setData("key_suspectDevices", suspectList); //save

            } else {
                suspectList = (ArrayList<HashMap<String, Object>>) data;

                if (suspectList.size() > 0)
                    l_suspect = false;
                else
                    l_suspect = true;
            }
        }

        // blocked list
        {
            Object data = getData("key_blockDevices");
            if (data == null) {
                l_blocked = true;
                // When the filter mode is "1" nothing is added and the blocked list is stored
                // empty.
                if (!RouterSettings.getInstance().getMacFilterMode().equals("1")) {
                    for (int i = 0; i < RouterSettings.getInstance().getMacFilterCount(); i++) {

                        map = new HashMap<String, Object>();
                        map.put("imgConnectedDevice", R.drawable.icon_3_connection2);
                        map.put("iconstate", "0");
                        String name = RouterSettings.getInstance().getMacFilterHostname(i);
                        if (name.equalsIgnoreCase(""))
                            name = "--";
                        if (name.length() > 16)
                            name = name.substring(0, 16).concat("...");
                        map.put("txtConnectedDeviceName", name);
                        map.put("txtConnectedIpAddress", "-  .  -  .  -  .  -" + "/ " + RouterSettings.getInstance().getMacFilterAddr(i));
                        blockedList.add(map);
                        if (l_blocked)
                            l_blocked = false;
                    }

                    // An ACL entry is added only when its MAC is absent from the filter, so a MAC
                    // in both appears once.
                    for (int i = 0; i < RouterSettings.getInstance().getWlanAclCount(); i++) {
                        int j;
                        for (j = 0; j < RouterSettings.getInstance().getMacFilterCount(); j++) {
                            if (RouterSettings.getInstance().getMacFilterAddr(j).equalsIgnoreCase(RouterSettings.getInstance().getWlanAclAddr(i)))
                                break;
                        }
                        // j equals the filter count only when the inner loop finished without a
                        // match.
                        if (j == RouterSettings.getInstance().getMacFilterCount()) {// do not exist in mac filter list

                            map = new HashMap<String, Object>();
                            map.put("imgConnectedDevice", R.drawable.icon_3_connection2);
                            map.put("iconstate", "0");
                            map.put("txtConnectedDeviceName", "--");
                            String mac = RouterSettings.getInstance().getWlanAclAddr(i);
                            // Blank ACL addresses are skipped, and the map created above is
                            // discarded.
                            if (mac == null || mac.trim().equals(""))
                                continue;
                            map.put("txtConnectedIpAddress", "-  .  -  .  -  .  -" + "/ " + RouterSettings.getInstance().getWlanAclAddr(i));
                            blockedList.add(map);
                            if (l_blocked)
                                l_blocked = false;
                        }
                    }

                }
                setData("key_blockDevices", blockedList);
            } else {
                blockedList = (ArrayList<HashMap<String, Object>>) data;

                if (blockedList.size() > 0)
                    l_blocked = false;
                else
                    l_blocked = true;

            }
        }
        // Refreshes the section views first, then shows or hides each empty-list footer.
        refresh();
        setSectionVisibility(l_connected, l_suspect, l_blocked);
    }


    /**
     * Opened for a connected-section row whose MAC is unknown. The title is the DHCP hostname for
     * the MAC, cut after 16 characters, and empty when no client matches. The view-history button
     * is kept only with FEATURE_ADVANCED.
     */
    private void showSuspectDeviceDialog(final ArrayList<HashMap<String, Object>> list, final int position) {
        final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);
        dialog.setContentView(R.layout.router_connecteddevice_newdialog);
        TextView devicenameTV = (TextView) dialog.getWindow().findViewById(
                R.id.txtTitle);

        final String clientMac = list.get(position).get("txtConnectedIpAddress").toString().split("/ ")[1];
        final String name = getDhcpHostName(clientMac);
        if (name.length() > 16)
            devicenameTV.setText(name.substring(0, 16).concat("..."));
        else
            devicenameTV.setText(name);

        Button viewhistory = (Button) dialog.getWindow().findViewById(R.id.btnviewHistory);
        Button cancelblock = (Button) dialog.getWindow().findViewById(R.id.btncancelBlock);

        if (!deviceFeatures.contains(RouterController.FEATURE_ADVANCED))
            viewhistory.setVisibility(View.GONE);

        // Remembers the MAC and starts the DNS query; the history dialog appears later, when the
        // handler receives 200.
        viewhistory.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                pendingMac = clientMac;
                startRefresh();
                dialog.dismiss();
            }

        });

        Button block = (Button) dialog.getWindow().findViewById(R.id.btnBlock);
        // The block button is hidden when the row's MAC equals the one WifiUtils.getMacAddress2
        // returns for this activity.
        if (clientMac.equalsIgnoreCase(WifiUtils.getMacAddress2(getActivity()))) {
            block.setVisibility(View.GONE);
        }
        block.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                // The counts are read at click time, and new entries are appended at those
                // indices.
                int mac_count = RouterSettings.getInstance().getMacFilterCount();
                int wlan_acl_count = RouterSettings.getInstance().getWlanAclCount();

                // Each write is guarded by its own capacity, so one list may gain the MAC while
                // the other is full; the icon toggles and the lists repopulate even if neither had
                // room.
                if (!isKnownDevice(clientMac)) { //check
                    if (mac_count < RouterSettings.getInstance().getMaxMacFilterCount()) //check capacity
                        RouterSettings.getInstance().setMacFilterEntry(mac_count, clientMac,
                                name, "1");
                    //add to mac pool if the overflow is not exceeded
                    if (wlan_acl_count < RouterSettings.getInstance().getMaxWlanAclCount())
                        RouterSettings.getInstance().setWlanAclEntry(wlan_acl_count, clientMac, "1");
                    //add to wlan pool if the overflow is not exceeded

                    // toggle icon state
                    HashMap<String, Object> map = list.get(position);
                    if (map.get("iconstate").equals("0"))
                        map.put("iconstate", "1");
                    else
                        map.put("iconstate", "0");

                    refreshIconStates();

                    populateLists();
                }

                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });

        cancelblock.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        if (isActive())
            dialog.show();

    }

    /**
     * Returns true when the MAC matches a MAC filter or WLAN ACL entry, ignoring case. It always
     * returns false when the filter mode is "1", and also when both lists are empty.
     */
    private boolean isKnownDevice(String mac) {
        if (!RouterSettings.getInstance().getMacFilterMode().equals("1")) {
            int count1 = RouterSettings.getInstance().getMacFilterCount();
            int count2 = RouterSettings.getInstance().getWlanAclCount();


            for (int i = 0; i < count1; i++) { // check if the device is in the mac filter list
                if (RouterSettings.getInstance().getMacFilterAddr(i).equalsIgnoreCase(mac))
                    return true;
            }

            for (int i = 0; i < count2; i++) { // check if the device is in the acl list
                if (RouterSettings.getInstance().getWlanAclAddr(i).equalsIgnoreCase(mac))
                    return true;
            }

        }
        return false;
    }

    /**
     * Matches by substring against each row's "IP/ MAC" text rather than by equality; requires
     * suspectList to have been assigned by createAdapter.
     */
    private boolean isSuspect(String mac) {
        for (int i = 0, size = suspectList.size(); i < size; i++) {
            if (suspectList.get(i).get("txtConnectedIpAddress").toString().contains(mac))
                return true;
        }
        return false;
    }

    /**
     * Returns the hostname of the first DHCP client whose MAC matches ignoring case, or "" when
     * none does.
     */
    private String getDhcpHostName(String mac) {
        for (int i = 0, count = RouterSettings.getInstance().getDhcpClientCount(); i < count; i++) {
            if (RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.MAC, i).equalsIgnoreCase(mac))
                return RouterSettings.getInstance().getDhcpClientField(RouterSettings.DhcpClientField.HOST_NAME, i);
        }
        return "";
    }

    /**
     * Sets each row's icon from its iconstate. Connected rows use connection1 for "0" and
     * connection2 for "1", suspect rows use suspect for "0" and connection2 for "1", and blocked
     * rows use the reverse, connection2 for "0" and connection1 for "1". The adapters read these
     * maps, so the views change only on the next refresh.
     */
    protected void refreshIconStates() {
        if (connectedList != null) {
            for (int i = 0; i < connectedList.size(); i++) {
                HashMap<String, Object> map = connectedList.get(i);
                if (map.get("iconstate").equals("0"))
                    map.put("imgConnectedDevice", R.drawable.icon_3_connection1);
                else
                    map.put("imgConnectedDevice", R.drawable.icon_3_connection2);

            }
        }
        if (suspectList != null) {
            for (int i = 0; i < suspectList.size(); i++) {
                HashMap<String, Object> map = suspectList.get(i);
                if (map.get("iconstate").equals("0"))
                    map.put("imgConnectedDevice", R.drawable.icon_3_suspect);
                else
                    map.put("imgConnectedDevice", R.drawable.icon_3_connection2);

            }
        }
        if (blockedList != null) {
            for (int i = 0; i < blockedList.size(); i++) {
                HashMap<String, Object> map = blockedList.get(i);
                if (map.get("iconstate").equals("0"))
                    map.put("imgConnectedDevice", R.drawable.icon_3_connection2);
                else
                    map.put("imgConnectedDevice", R.drawable.icon_3_connection1);

            }
        }
    }
}
