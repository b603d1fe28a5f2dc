/*
 * Shows the cloud-recording subscription of the NVR camera picked in a device selector, and offers
 * the plan actions that fit its state. Clicks, device changes and API results never touch the view
 * directly. They post numeric codes to SubscriptionHandler, which runs each step: reload the
 * device, redraw the plan, show a confirm dialog or refresh. A subscription query (request 1310)
 * comes back through onEvent, which stores the list and posts 2904 so updatePlanInfo can pick the
 * newest subscription and set which action rows are visible. The dialogs either open browser pages
 * built from the account's host, token and encoded email, or cancel the subscription (1311), which
 * triggers a reload. setupView must run before loadData, because loadData attaches listeners to
 * the views that setupView binds.
 */
package com.drarano.mydlink.cameranvr.subscription;


import com.drarano.mydlinkbaby.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.Product;
import com.drarano.framework.cloud.openapi.model.SiteInformation;
import com.drarano.framework.cloud.openapi.model.SubscriptionInfo;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.cameranvr.NvrDeviceView;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.cameranvr.base.CnvrUtils;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.cnvr.snapshot.CloudRecordingUtils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment registers itself with OpenApiHelper to get request results in onEvent. It registers
 * with the hosting DialogHost to get activity results in onBaseActivityResult.
 */
public class ManageSubscriptionFragment extends NvrDeviceFragment implements EventListener, DialogHost.FragmentHostListener {

    private final String logTag = "FragmentManageSubscription";

    private View rootView;

    /**
     * Device selector. Its selected index is kept in sync with the parent's current NVR index
     * through DeviceSelectListener.
     */
    private NvrDeviceView deviceView;
    /**
     * Every UI step goes through this handler as a message code. A caller can post work with a
     * small delay and have it run later on the handler's thread.
     */
    private Handler handler;
    /**
     * Holds the `what` code of the last message the handler processed. It is set before the switch
     * runs, so a code that throws is still recorded.
     */
    private int lastEvent;

    /**
     * The hosting activity, cast in setupView. It builds the two-button dialogs and delivers
     * activity results to this fragment.
     */
    private DialogHost hostActivity;
    /**
     * Holds the task returned by the most recent openApi request (token, subscription query or
     * cancel). Each new request overwrites it.
     */
    private AsyncTask<?, ?, ?> pendingTask;

    private OpenApiHelper openApi;
    /**
     * Account details from openApi. They supply the server host, access token, email and app
     * version used in the requests and URLs below.
     */
    private DeviceInfo account;
    /**
     * The subscription chosen by updatePlanInfo. The change-plan, unsubscribe and refund actions
     * take their subscription id from it.
     */
    private SubscriptionInfo currentSubscription;

    private RelativeLayout subLayout;
    private RelativeLayout upgradeLayout;
    private RelativeLayout changePlanLayout;
    private RelativeLayout letExpiredLayout;
    private RelativeLayout cancelNowLayout;
    private RelativeLayout checkPlanLayout;
    private RelativeLayout billLayout;

    private ImageView deviceIcon;
    private TextView deviceNameText;
    private TextView deviceNumText;

    private TextView planTitleText;
    private TextView planText;
    private TextView dateTitleText;
    private TextView dateText;
    private TextView dateDescText;

    /**
     * Filled by onEvent when request 1310 succeeds, then read by updatePlanInfo on the handler.
     */
    private List<SubscriptionInfo> subscriptionList;
    /**
     * The account email after URL encoding, ready to append to the query strings. If encoding
     * fails, it holds the raw email instead.
     */
    private String encodedEmail;

    /**
     * Formats the expiry time as month/day/year in the device's default locale. The handler is its
     * only caller.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

    /**
     * Each dialog is created the first time its message arrives and then kept. Later requests show
     * the same instance again instead of building a new one.
     */
    private CustomDialog changePaymentDialog;
    private CustomDialog subscribedWarningDialog;
    private CustomDialog upgradeDialog;
    private CustomDialog changePlanDialog;
    private CustomDialog unsubscribeDialog;
    private CustomDialog cancelNowDialog;

    /**
     * When the user picks a device, this updates the parent's current NVR index. It then posts
     * 2903 after 10 ms, so loadDeviceInfo re-queries the subscription for that device.
     */
    public class DeviceSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            try {
                setCurrentNvrDevice(position);
                if (handler != null) {
                    // If handler is still null, the index still changes but no reload is
                    // scheduled.
                    handler.sendEmptyMessageDelayed(2903, 10);
                }
            } catch (Exception e) {
                Logger.error(logTag, "DeviceClickListener", "DeviceClickListener Exception");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Runs every step of the fragment, keyed by message code. Codes 2903 and 2904 load and redraw,
     * 3001 starts the check-plan request chain, 3002 to 3007 show confirm dialogs, and 3008
     * refreshes. The fragment is held through a WeakReference, so a queued message does not keep
     * it reachable.
     */
    static class SubscriptionHandler extends Handler{
        private final WeakReference<ManageSubscriptionFragment> activityRef ;

        public SubscriptionHandler(ManageSubscriptionFragment activityRef) {
            this.activityRef = new WeakReference<>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            ManageSubscriptionFragment activity = activityRef.get();

            try {
                // Any exception in a step is caught at the bottom of this method and printed, so
                // one failing code does not stop later messages from being handled.
                activity.lastEvent = msg.what;
                switch (msg.what) {
                    case 2903:{
                        activity.loadDeviceInfo();
                        break;
                    }
                    case 2904:{
                        activity.updatePlanInfo();
                        break;
                    }
                    // Shows progress, then requests an API token tagged 1023. onEvent continues
                    // the chain: on success it fetches the product list (1306) and opens an intro
                    // page.
                    case 3001:{
                        activity.showProgress(true, null);

                        String appVersion = activity.account.getAppVersion();
                        activity.pendingTask = activity.openApi.getApiToken(
                                appVersion, 1023, false);
                        break;
                    }
                    case 3002:{
                        // Confirm dialog for changing payment details. The first argument is the
                        // "no" label and the second the "yes" label. The listener sees the tag of
                        // the tapped button.
                        if(activity.changePaymentDialog == null){
                            activity.changePaymentDialog
                                    = activity.hostActivity.createTwoButtonDialog(
                                    activity.getString(R.string.no),
                                    activity.getString(R.string.yes),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_CHANGE_PAYMENT_INFO_TITLE),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_CHANGE_PAYMENT_INFO_MESSAGE),
                                    new CustomDialog.ViewEventListener() {

                                        @Override
                                        public void onCheckedChange(CompoundButton view,
                                                                    boolean isChecked) {

                                        }

                                        @Override
                                        public void onViewClick(View view) {
                                            // The dialog is closed before the tag is checked, so
                                            // every tap closes it whatever the button.
                                            activity.changePaymentDialog.cancel();
                                            // Only a button tagged CODE_1700 does anything.
                                            // CODE_1701, or any other tag, just closes the dialog.
                                            if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
                                                // Do nothing
                                            }
                                            else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
                                                // Open URL
                                                String encodedUrl = "http://ccc.shareit.com/ccc/index.html?cccid=[DASID_15275]&sessionid=SESSION_ID_PLACEHOLDER&random=RANDOM_TOKEN_PLACEHOLDER";
                                                // ACTION_VIEW with this URI hands the page to
                                                // whatever app handles it on the device, usually a
                                                // browser. No subscription or account value is put
                                                // into this URL.
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(encodedUrl));
                                                activity.startActivity(i);
                                            }
                                        }

                                        @Override
                                        public void onItemClick2(AdapterView<?> parent,
                                                                 View view, int position, long id) {

                                        }
                                    }, false);
                            activity.changePaymentDialog.show();
                        }else {
                            // Showing the kept instance only when it is hidden stops a repeat tap
                            // from calling show on a dialog that is already up.
                            if (!activity.changePaymentDialog.isShowing()) {
                                activity.changePaymentDialog.show();
                            }
                        }
                        break;
                    }
                    case 3003:{
                        // Confirm dialog for changing plan. On confirm it opens a plan-change page
                        // for the current subscription.
                        if(activity.changePlanDialog == null){
                            activity.changePlanDialog
                                    = activity.hostActivity.createTwoButtonDialog(
                                    activity.getString(R.string.no),
                                    activity.getString(R.string.yes),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_CHANGE_PLAN_TITLE),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_CHANGE_PLAN_MESSAGE),
                                    new CustomDialog.ViewEventListener() {

                                        @Override
                                        public void onCheckedChange(CompoundButton view,
                                                                    boolean isChecked) {

                                        }

                                        @Override
                                        public void onViewClick(View view) {
                                            activity.changePlanDialog.cancel();
                                            if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
                                                // Do nothing
                                            }
                                            else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
                                                // Open URL
                                                String changePlanUrlFormat = "https://%s/cnvr/%s/change?access_token=%s&email=%s";
                                                // The four %s slots are filled in order: server
                                                // host, current subscription id, access token, then
                                                // the encoded email. The email is already encoded,
                                                // so it is inserted as is.
                                                String changePlanUrl = String.format(changePlanUrlFormat, activity.account.getServerHost(), activity.currentSubscription.getSubscriptionId(), activity.account.getAccessToken(), activity.encodedEmail);

                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(changePlanUrl));
                                                activity.startActivity(i);
                                            }
                                        }

                                        @Override
                                        public void onItemClick2(AdapterView<?> parent,
                                                                 View view, int position, long id) {

                                        }
                                    }, false);
                            activity.changePlanDialog.show();
                        }else {
                            if (!activity.changePlanDialog.isShowing()) {
                                activity.changePlanDialog.show();
                            }
                        }
                        break;
                    }
                    case 3004:{
                        // Confirm dialog for letting the subscription expire. On confirm it
                        // cancels the current subscription through the API instead of opening a
                        // page.
                        if(activity.unsubscribeDialog == null){
                            activity.unsubscribeDialog
                                    = activity.hostActivity.createTwoButtonDialog(
                                    activity.getString(R.string.no),
                                    activity.getString(R.string.yes),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_UNSUBSCRIBE_TITLE),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_UNSUBSCRIBE_MESSAGE),
                                    new CustomDialog.ViewEventListener() {

                                        @Override
                                        public void onCheckedChange(CompoundButton view,
                                                                    boolean isChecked) {

                                        }

                                        @Override
                                        public void onViewClick(View view) {
                                            activity.unsubscribeDialog.cancel();
                                            if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
                                                // Do nothing
                                            }
                                            else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
                                                String subId = activity.currentSubscription.getSubscriptionId();
                                                // The cancel request is tagged 1311. When it returns
                                                // 200, onEvent posts 2903, which re-queries the
                                                // subscription and redraws the buttons for the new
                                                // state.
                                                activity.pendingTask = activity.openApi.cancelSubscription(subId, "", 1311);
                                            }
                                        }

                                        @Override
                                        public void onItemClick2(AdapterView<?> parent,
                                                                 View view, int position, long id) {

                                        }
                                    }, false);
                            activity.unsubscribeDialog.show();
                        }else {
                            if (!activity.unsubscribeDialog.isShowing()) {
                                activity.unsubscribeDialog.show();
                            }
                        }
                        break;
                    }
                    case 3005:{
                        // Confirm dialog for cancelling now. On confirm it opens a refund page for
                        // the current subscription.
                        if(activity.cancelNowDialog == null){
                            activity.cancelNowDialog
                                    = activity.hostActivity.createTwoButtonDialog(
                                    activity.getString(R.string.no),
                                    activity.getString(R.string.yes),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_CANCEL_NOW_TITLE),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_CANCEL_NOW_MESSAGE),
                                    new CustomDialog.ViewEventListener() {

                                        @Override
                                        public void onCheckedChange(CompoundButton view,
                                                                    boolean isChecked) {

                                        }

                                        @Override
                                        public void onViewClick(View view) {
                                            activity.cancelNowDialog.cancel();
                                            if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
                                                // Do nothing
                                            }
                                            else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
                                                // Open URL
                                                String cancelNowFormat = "https://%s/cnvr/%s/refund?access_token=%s&email=%s";
                                                // Uses the same slot order as the change-plan URL,
                                                // but the path ends in refund.
                                                String cancelNowUrl = String.format(cancelNowFormat, activity.account.getServerHost(), activity.currentSubscription.getSubscriptionId(), activity.account.getAccessToken(), activity.encodedEmail);

                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cancelNowUrl));
                                                activity.startActivity(i);
                                            }
                                        }

                                        @Override
                                        public void onItemClick2(AdapterView<?> parent,
                                                                 View view, int position, long id) {

                                        }
                                    }, false);
                            activity.cancelNowDialog.show();
                        }else {
                            if (!activity.cancelNowDialog.isShowing()) {
                                activity.cancelNowDialog.show();
                            }
                        }
                        break;
                    }
                    case 3006:{
                        // Shown when the subscribe row is tapped. Its title is the generic warning
                        // string and its body is the subscribed-status string.
                        if(activity.subscribedWarningDialog == null){
                            activity.subscribedWarningDialog
                                    = activity.hostActivity.createTwoButtonDialog(
                                    activity.getString(R.string.no),
                                    activity.getString(R.string.yes),
                                    activity.getString(R.string.warning),
                                    activity.getString(R.string.CNVR_MYORDERS_STATUS_SUBSCRIBED),
                                    new CustomDialog.ViewEventListener() {

                                        @Override
                                        public void onCheckedChange(CompoundButton view,
                                                                    boolean isChecked) {

                                        }

                                        @Override
                                        public void onViewClick(View view) {
                                            activity.subscribedWarningDialog.cancel();
                                            if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
                                                // Do nothing
                                            }
                                            else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
                                                // Open URL
                                                String newSubFormat = "https://%s/cnvr/new?access_token=%s&email=%s";
                                                // This URL has no subscription id, only host, token
                                                // and email. So it works even when
                                                // currentSubscription is null.
                                                String newSubUrl = String.format(newSubFormat, activity.account.getServerHost(), activity.account.getAccessToken(), activity.encodedEmail);

                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newSubUrl));
                                                activity.startActivity(i);
                                            }
                                        }

                                        @Override
                                        public void onItemClick2(AdapterView<?> parent,
                                                                 View view, int position, long id) {

                                        }
                                    }, false);
                            activity.subscribedWarningDialog.show();
                        }else {
                            if (!activity.subscribedWarningDialog.isShowing()) {
                                activity.subscribedWarningDialog.show();
                            }
                        }
                        break;
                    }
                    case 3007:{
                        // Upgrade confirm. It opens the same new-subscription page as code 3006,
                        // with the same three values.
                        if(activity.upgradeDialog == null){
                            activity.upgradeDialog
                                    = activity.hostActivity.createTwoButtonDialog(
                                    activity.getString(R.string.no),
                                    activity.getString(R.string.yes),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_UPGRADE_TITLE),
                                    activity.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_UPGRADE_MESSAGE),
                                    new CustomDialog.ViewEventListener() {

                                        @Override
                                        public void onCheckedChange(CompoundButton view,
                                                                    boolean isChecked) {

                                        }

                                        @Override
                                        public void onViewClick(View view) {
                                            activity.upgradeDialog.cancel();
                                            if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
                                                // Do nothing
                                            }
                                            else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
                                                // Open URL
                                                String newSubFormat = "https://%s/cnvr/new?access_token=%s&email=%s";
                                                String newSubUrl = String.format(newSubFormat, activity.account.getServerHost(), activity.account.getAccessToken(), activity.encodedEmail);

                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newSubUrl));
                                                activity.startActivity(i);
                                            }
                                        }

                                        @Override
                                        public void onItemClick2(AdapterView<?> parent,
                                                                 View view, int position, long id) {

                                        }
                                    }, false);
                            activity.upgradeDialog.show();
                        }else {
                            if (!activity.upgradeDialog.isShowing()) {
                                activity.upgradeDialog.show();
                            }
                        }
                        break;
                    }
                    case 3008:{
                        // Posted by onBaseActivityResult when the returned event is 1. It hands
                        // control back to the page that opened this fragment.
                        activity.requestRefresh();
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached whether or not the switch threw, so the base Handler still sees every
            // message.
            super.handleMessage(msg);
        }

    }

    /**
     * Binds every view this fragment uses and creates the handler. The three plan text fields
     * start blank, so nothing from the layout shows before the first subscription result arrives.
     */
    @Override
    protected void setupView(){
        rootView = getContentView();
        handler = new SubscriptionHandler(this);
        lastEvent = 0;

        // The hosting activity must implement DialogHost. Otherwise this cast throws and the
        // fragment cannot build its dialogs.
        hostActivity = (DialogHost) getActivity();
        deviceView = (NvrDeviceView) rootView.findViewById(R.id.device);
        deviceIcon = (ImageView) rootView.findViewById(R.id.imgDeviceIcon);
        deviceNameText = (TextView) rootView.findViewById(R.id.txtOrderDevice);
        deviceNumText = (TextView) rootView.findViewById(R.id.txtOrderDeviceNum);
        planTitleText = (TextView) rootView.findViewById(R.id.txtPlanTitle);
        planText = (TextView) rootView.findViewById(R.id.txtPlan);
        dateTitleText = (TextView) rootView.findViewById(R.id.txtDateTitle);
        dateText = (TextView) rootView.findViewById(R.id.txtDate);
        dateDescText = (TextView) rootView.findViewById(R.id.txtDateDesc);

        checkPlanLayout = (RelativeLayout) rootView.findViewById(R.id.checkplanlayout);
        billLayout = (RelativeLayout) rootView.findViewById(R.id.billlayout);
        changePlanLayout = (RelativeLayout) rootView.findViewById(R.id.changePlanlayout);
        letExpiredLayout = (RelativeLayout) rootView.findViewById(R.id.letExpiredlayout);
        cancelNowLayout = (RelativeLayout) rootView.findViewById(R.id.cancelNowlayout);
        subLayout = (RelativeLayout) rootView.findViewById(R.id.sublayout);
        upgradeLayout = (RelativeLayout) rootView.findViewById(R.id.upgradelayout);

        dateText.setText("");
        dateDescText.setText("");
        planText.setText("");
    }

    /**
     * The first call gets the API helper and account, and encodes the email once. Every call then
     * refreshes the device selector and reattaches all click listeners, and finally hides every
     * action row until plan info is drawn.
     */
    @Override
    protected void loadData(){
        if(openApi == null) {
            openApi = getCloudDevice();
            openApi.addEventListener(this);
            account = openApi.getAccountInfo();
            try {
                // With UTF-8 URL encoding, an "@" becomes %40 and a space becomes "+". That lets
                // the email sit inside a query parameter without breaking the URL.
                encodedEmail = URLEncoder.encode(account.getEmail(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(logTag, "regRes", "encode email Exception!!");
                encodedEmail = account.getEmail();
            }
        }

        // The selector gets the parent's device list and current index before the listener is
        // attached.
        deviceView.setDevices(getNvrDevices());
        deviceView.setSelection(getCurrentNvrDevice());
        deviceView.setOnItemSelectedListener(new DeviceSelectListener());

        // Each row posts its own message code with a 10 ms delay, so the work runs on the handler
        // after the click returns. The check-plan row posts 3001.
        checkPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(logTag, "regRes", " mChangePlanLayout.onClick ");
                handler.sendEmptyMessageDelayed(3001, 10);

            }
        });

        // The billing row posts 3002, which opens the change-payment dialog.
        billLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(logTag, "regRes", " mBillingInfoLayout.onClick ");
                handler.sendEmptyMessageDelayed(3002, 10);

            }
        });

        // Posts 3003, the change-plan confirm.
        changePlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(logTag, "regRes", " mChangePlanLayout.onClick ");
                handler.sendEmptyMessageDelayed(3003, 10);

            }
        });

        // Posts 3004, the let-expire confirm that cancels through the API.
        letExpiredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(logTag, "regRes", " mLetExpiredLayout.onClick ");
                handler.sendEmptyMessageDelayed(3004, 10);

            }
        });

        // Posts 3005, the cancel-now confirm that opens the refund page.
        cancelNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(logTag, "regRes", " mCancelNowLayout.onClick ");
                handler.sendEmptyMessageDelayed(3005, 10);

            }
        });

        // Posts 3006, the subscribe confirm.
        subLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(logTag, "regRes", " mSubLayout.onClick ");
                handler.sendEmptyMessageDelayed(3006, 10);

            }
        });

        // Posts 3007, the upgrade confirm.
        upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(logTag, "regRes", " mUpgradeLayout.onClick ");
                handler.sendEmptyMessageDelayed(3007, 10);

            }
        });

        // Hides all six action rows until updatePlanInfo decides which fit. The check-plan row is
        // not one of them, so it stays as the layout sets it.
        setButtonsVisible(false,false,false,false,false,false);
    }

    /**
     * The arguments set the rows in this order: billing, change plan, let expire, cancel now,
     * subscribe, upgrade. A call sets all six at once, so a later call fully replaces an earlier
     * one.
     */
    private void setButtonsVisible(boolean bVisible, boolean cVisible, boolean lVisible, boolean ncVisible, boolean sVisible, boolean uVisible) {
        setViewVisible(billLayout, bVisible);
        setViewVisible(changePlanLayout, cVisible);
        setViewVisible(letExpiredLayout, lVisible);
        setViewVisible(cancelNowLayout, ncVisible);
        setViewVisible(subLayout, sVisible);
        setViewVisible(upgradeLayout, uVisible);
    }

    /**
     * Hidden rows use GONE rather than INVISIBLE, so they take no space and the remaining rows
     * close up. A null view is skipped.
     */
    private void setViewVisible(View v, boolean bVisible) {
        if (v != null) {
            if (bVisible) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Re-adds the API listener that onPause removed. openApi is still null before the first
     * loadData, and loadData adds the listener itself in that case.
     */
    @Override
    public void onResume(){
        if (openApi != null) {
            openApi.addEventListener(this);
        }
        // Registers with the host so that results from activities it starts reach
        // onBaseActivityResult.
        hostActivity.registerListener((DialogHost.FragmentHostListener)this);
        super.onResume();
    }

    @Override
    public void onPause(){
        if (openApi != null) {
            openApi.removeEventListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Undoes the host registration made in onResume.
        hostActivity.unregisterListener((DialogHost.FragmentHostListener)this);
        super.onDestroy();
    }

    /**
     * Reads the event code and success flag from the "BROADCAST_CNVR" bundle. A failed result is
     * ignored. On success, events 2 and 3 reload the device subscription (2903) and event 1
     * refreshes the page (3008), both after 500 ms.
     */
    public void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle b =data.getBundleExtra("BROADCAST_CNVR");
        int event = b.getInt("");
        boolean result = b.getBoolean("");
        Logger.debug(logTag, "onBaseActivityResult", "event = " + event + "success = " + result);
        if (result){
            switch (event){
                case 2:
                case 3:
                    handler.sendEmptyMessageDelayed(2903,500);
                    break;
                case 1:{
                    handler.sendEmptyMessageDelayed(3008,500);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Shows the icon, model name and device number of the entry at the current index. It then
     * queries the subscription for that one device number, in the device's language, as request
     * 1310. The progress shown here is hidden when onEvent receives 1310.
     */
    private void loadDeviceInfo(){
        List<CloudNvrData.CameraEntry> devices = getNvrDevices();
        if (devices != null) {
            CloudNvrData.CameraEntry nvrDevice = devices.get(getCurrentNvrDevice());
            Bitmap drawable = CnvrUtils.getCameraIcon(getActivity(), nvrDevice.device.getModelName(), nvrDevice.device.getMac());
            // Without a bitmap, the icon view keeps whatever image it already had.
            if (drawable != null) {
                deviceIcon.setImageBitmap(drawable);
            }
            deviceNameText.setText(nvrDevice.device.getModelName());
            deviceNumText.setText(nvrDevice.device.getDeviceNumber());

            List<String> modelList = new ArrayList<>();
            modelList.add(nvrDevice.device.getDeviceNumber());

            // Covers the handler running this before loadData has set up the API helper.
            if(openApi == null) {
                openApi = getCloudDevice();
                openApi.addEventListener(this);
            }

            showProgress(true, null);
            pendingTask = openApi.querySubscription(modelList, Locale.getDefault().getLanguage(), 1310);
        }
    }

    /**
     * Picks the subscription to show, fills the plan name, date title, description and expiry
     * date, and then sets which action rows are visible from the subscription and service states.
     */
    private void updatePlanInfo(){
        try {
            if (subscriptionList != null) {
                // keep the subscription with the greatest creation time
                currentSubscription = subscriptionList.get(0);
                for (int i = 1; i < subscriptionList.size(); i++) {
                    SubscriptionInfo sub = subscriptionList.get(i);
                    if (sub.getCreateTime() > currentSubscription.getCreateTime()) {
                        currentSubscription = sub;
                    }
                }
            }

            if (currentSubscription != null) {
                currentSubscription.getPlanType();

                String plan = currentSubscription.getPlanName();
                int planStatus = currentSubscription.getServiceStatus();
                // Service status 2 gets the expiry-date title and disables the change-plan row.
                // Every other status gets the renewal-date title with change-plan enabled.
                if (planStatus == 2) {
                    String titleDate = resources.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_EXPIRY_DATE);
                    dateTitleText.setText(titleDate);

                    String description = resources.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_RENEWED_MESSAGE);
                    dateDescText.setText(description);

                    changePlanLayout.setEnabled(false);
                } else {
                    String titleDate = resources.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_RENEWED_DATE);
                    dateTitleText.setText(titleDate);

                    String description = resources.getString(R.string.CNVR_MANAGE_SUBSCRIPTION_RENEWED_MESSAGE);
                    dateDescText.setText(description);

                    changePlanLayout.setEnabled(true);
                }

                planText.setText(plan);

                // the service gives seconds, the formatter wants milliseconds
                String date = dateFormat.format(currentSubscription.getExpireTime() * 1000L);
                dateText.setText(date);

                int subscriptionStatus = currentSubscription.getSubscriptionStatus();
                int serviceStatus = currentSubscription.getServiceStatus();
                long retainDays = currentSubscription.getRetainDays();
                boolean autoRenew = currentSubscription.isAutoRenew();
                int numOfRenew = currentSubscription.getRenewCount();

                // Subscription status 0 shows only subscribe. For service status 1, retainDays 0
                // shows billing, change plan, let expire and cancel now, while a positive
                // retainDays shows billing and cancel now. Then auto-renew overrides that. For
                // example, retainDays 5 with auto-renew and zero renewals first shows billing and
                // cancel now, then ends with billing and let expire.
                if (subscriptionStatus == 0) {
                    setButtonsVisible(false,false,false,false, true, false);
                } else if (serviceStatus == 1) {
                    // A negative retainDays matches neither branch, so the rows stay as loadData
                    // or the previous draw left them, unless an auto-renew case below applies.
                    if (retainDays == 0) {
                        setButtonsVisible(true,true, true, true, false, false);
                    } else if (retainDays > 0) {
                        setButtonsVisible(true, false, false, true, false, false);
                    }
                    if (autoRenew && numOfRenew == 0) {
                        setButtonsVisible(true, false, true, false, false, false);
                    }
                    if (autoRenew && numOfRenew > 0) {
                        setButtonsVisible(true,true, true, true, false, false);
                    }
                } else if (serviceStatus == 2) {
                    if (retainDays == 0) {
                        setButtonsVisible(false, false, false, false, false, true);
                    } else {
                        setButtonsVisible(false, false, false, false, true, false);
                    }
                } else {
                    setButtonsVisible(false, false, false, false, false, false);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error(logTag, "UpdatePlanInfo", " ");
        }
    }

    /**
     * Stores 3000 under the page-index key through setData, then pops this fragment.
     */
    private void requestRefresh() {
        setData(NvrTabPage.PAGE_INDEX_KEY, (Object) 3000);
        popFragment();
    }

    /**
     * Same as requestRefresh but stores 3003.
     */
    public void requestChangePlan() {
        setData(NvrTabPage.PAGE_INDEX_KEY, (Object) 3003);
        popFragment();
    }

    @Override
    public void popFragment(){
        super.popFragment();
    }

    @Override
    protected BarConfig createBarConfig() {
        BarConfig barConfig = new BarConfig();
        barConfig.title = getActivity().getResources().getString(R.string.CNVR_MORE_MANAGE_SUBSCRIPTION_TITLE);
        return barConfig;
    }
    
    @Override
    protected boolean showHeader(){
    	return false;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }

    @Override
    protected void onLeftBarClick(){

    }

    @Override
    protected void onRightBarClick(){

    }

    @Override
    protected void onOkClick(){

    }

    @Override
    protected void onLeftClick() {

    }

    @Override
    protected void onRightClick() {

    }

    @Override
    protected int getLayoutId(){
        return R.layout.fragment_manage_sub;
    }

    /**
     * Handles every openApi result, dispatched by the request id given when the call was made. A
     * null result is ignored. Anything else is cast to ApiResult, and only a 200 code is treated
     * as success.
     */
    @Override
    public void onEvent(int id, Object result) {
        Logger.debug(logTag, "", "-----");

        if(result == null)
            return;

        ApiResult apiResult = (ApiResult)result;
        Logger.debug(logTag, "", "--OpenApiHelper.id---" + id);
        if(id == 1310){
            if(apiResult.getCode() == 200){
                try{
                    // The data is cast to ArrayList. A payload of another type throws here and is
                    // logged, and no redraw is posted.
                    subscriptionList = (ArrayList<SubscriptionInfo>)apiResult.getData();
                    if(handler != null){
                        handler.sendEmptyMessageDelayed(2904, 10);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Logger.error(logTag, "", " get SubscriptionInfo Exception!! ");
                }
            }
            // The progress started by loadDeviceInfo is hidden whatever code came back.
            showProgress(false, null);
        }
        else if(id == 1311){
            // A successful cancel reloads through 2903. A failed cancel changes nothing on screen.
            if(apiResult.getCode() == 200) {
                if(handler != null){
                    handler.sendEmptyMessageDelayed(2903, 10);
                }
            }
        }
        else if(id == 1023){
            if(apiResult.getCode() == 200){
                // The token step succeeded, so the product list is fetched as request 1306, the
                // next link in the chain that 3001 started. Progress stays up until that result
                // arrives.
                openApi.getProductsList("", 1306);
            }
            else {
                showProgress(false, null);
                Logger.debug(logTag, "", apiResult.getCode().toString());
            }
        }else if(id == 1306){
            if(apiResult.getCode() == 200){
                @SuppressWarnings("unchecked")
                List<Product> productList = (List<Product>) apiResult.getData();
                CloudNvrData cloudNvrData = null;
                // The intro-page data is read from the data stored under "CloudNVRDataDef". If it
                // is missing or another type, no page opens, but the progress is still hidden.
                Object data = getData("CloudNVRDataDef");

                if(data instanceof CloudNvrData){
                    cloudNvrData = (CloudNvrData)data;
                }

                if (cloudNvrData != null) {
                    // With two products, the first one's info id is passed. With a null or empty
                    // list, the empty string is passed instead.
                    String changePlanUrl = CloudRecordingUtils.getIntroUrl(cloudNvrData.getIntroPageUrls(),
                            productList != null && productList.size() > 0 ? productList.get(0).getInfo().getId() : "");

                    try {
                        // startActivity throws when no app can handle the URI. The catch logs that
                        // and leaves the fragment as it was.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(changePlanUrl));
                        startActivity(i);
                    } catch (Exception actEx) {
                        actEx.printStackTrace();
                        Logger.error(logTag, "", " start activity Exception!! ");
                    }
                }
                showProgress(false, null);
            }
            else {
                showProgress(false, null);
                Logger.debug(logTag, "", apiResult.getCode().toString());
            }
        }else if(id == 1211){
            if(apiResult.getCode() == 200){
                try{
                    SiteInformation siteInformation = (SiteInformation)apiResult.getData();

                    CloudNvrData cloudNvrData = null;
                    Object data = getData("CloudNVRDataDef");

                    if(data instanceof CloudNvrData){
                        cloudNvrData = (CloudNvrData)data;
                    }

                    if (cloudNvrData != null) {
                        String changePlanUrl = CloudRecordingUtils.getIntroUrl(cloudNvrData.getIntroPageUrls(),
                                siteInformation != null && !siteInformation.getProductId().isEmpty() ? siteInformation.getProductId() : "");

                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(changePlanUrl));
                            startActivity(i);
                        } catch (Exception actEx) {
                            actEx.printStackTrace();
                            Logger.error(logTag, "", " start activity Exception!! ");
                        }
                    }

                }catch(Exception e){
                    Logger.error(logTag, "", "id_siteInformation Exception:" + e.getMessage());
                }

                showProgress(false, null);
            }else {
                showProgress(false, null);
                Log.d(getTag(), apiResult.getCode().toString());
            }
        }
    }
}
