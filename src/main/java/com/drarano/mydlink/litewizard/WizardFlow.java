/*
 * Drives the post-discovery part of the setup wizard as a process-wide singleton. It reads the
 * shared WizardData from the host's DataManager, selects the target device on the DcpController by
 * MAC, and derives the product stage from the camera catalogue. It then binds the device to the
 * account through BindDeviceController. setDevicePassword, openDeviceSetting and enableMydlink
 * first check that none of the flow's dialogs is open and reload the WizardData. Bind outcomes
 * arrive in WizardBindListener, which routes to the setup-completed fragment, the
 * email-verification dialogs, or the failure and retry dialogs; finishFlow hands control back to
 * the host. The context must also be a DialogHost, since it is cast to one for dialogs, fragments
 * and events.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.drarano.framework.log.Logger;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WizardFlow implements EventListener
{
    final String logTag = "WizardFlow";
    private Context context;
    private CustomDialog joinAccountDialog;
    private CustomDialog connectFailDialog;
    private OpenApiHelper device;
    private WizardData.WizardConfig wizardConfig;
    private DataManager dataStore;
    /**
     * Device info from the helper. It is refreshed by loadWizardData only when a helper already
     * existed, and while it is null the join and resend actions skip their account-based steps.
     */
    private DeviceInfo account;
    private CustomDialog bindFailedDialog;
    private CustomDialog bindRetryDialog;
    private CustomDialog resendEmailDialog;
    /**
     * Loading panel for the current bind attempt. bindDevice replaces it, and each
     * WizardBindListener callback closes it.
     */
    private DialogCallback bindProgressDialog;
    /**
     * Counts bind attempts for the retry dialog. It is reset by getInstance and by every new
     * binding.
     */
    private int retryCount = 0;
    private CustomDialog setupAlertDialog;
    /**
     * When true, a successful bind shows the email-verification dialog instead of completing
     * setup. showResendEmail sets it and retryBinding clears it.
     */
    private boolean resendPending = false;
    /**
     * In showEmailVerifyDialog, chooses the one-button alert that completes setup over the
     * two-button resend dialog.
     */
    public boolean resendEmail;
    private WizardData wizardData;
    private static WizardFlow instance = null;
    
    private WizardFlow(Context context) {
        this.context = context;
    }

    /**
     * Detaches this flow from the helper and resets the DCP client before handing control back, so
     * this flow stops listening once it ends. A null param is sent to the host as
     * "FinishSetupCancel".
     */
    protected void finishFlow(String param) {

        if (device != null) {
            device.removeEventListener(this);
        }
        if (context != null) {
            DcpController.getInstance(context).resetClient();
        }
        if (param == null) {
            ((DialogHost) context).handleEvent("FinishSetupCancel", null);
        } else {
            ((DialogHost) context).handleEvent(param, null);
        }
    }
    
    /**
     * Creates the instance on the first call that has a non-null context, and swaps in each later
     * non-null context so dialogs use the latest host. retryCount is reset on every call.
     */
    public static WizardFlow getInstance(Context context)
    {
        if (instance == null && context != null) {
            instance = new WizardFlow(context);
        }
        
        if (context != null) {
            instance.context = context;
        }
        instance.retryCount = 0;
        return instance;
    }
    
    /**
     * True when any of the join, resend, connect-fail, bind-failed or bind-retry dialogs is
     * showing, or when the progress panel reports isCancelable. The entry points do nothing while
     * this is true.
     */
    private boolean isDialogShowing()
    {
        boolean ret = false;
        
        if ((joinAccountDialog != null)&&(joinAccountDialog.isShowing()))
        {
             ret = true;
        }
        if ((resendEmailDialog != null)&&(resendEmailDialog.isShowing()))
        {
             ret = true;
        }
        if ((bindProgressDialog != null)&&(bindProgressDialog.isCancelable()))
        {
             ret = true;
        }
        if ((connectFailDialog != null)&&(connectFailDialog.isShowing()))
        {
             ret = true;
        }
        if ((bindFailedDialog != null)&&(bindFailedDialog.isShowing()))
        {
             ret = true;
        }   
        if ((bindRetryDialog != null)&&(bindRetryDialog.isShowing()))
        {
             ret = true;
        } 
        
        return ret;
             
    }

    /**
     * Fetches the WizardData stored under "WizardLIBDataDef" and caches its config. It returns
     * false, with wizardData null, when the store or the entry is missing or the entry has another
     * type. When the data has no helper yet, one is created with the config's app type and stored
     * back so later loads reuse it; account is refreshed only when a helper already existed.
     */
    private boolean loadWizardData()
    {
         wizardData = null;
         dataStore = ((DialogHost)context).getDataManager();
        if (dataStore == null) {
            return false;
        }
        
        Object source = dataStore.getData("WizardLIBDataDef");
        
        if (source == null) {
            return false;
        }
        
        if (!WizardData.class.isInstance(source)) {
            return false;
        }

        wizardData = (WizardData) source;
        wizardConfig = wizardData.getConfig();

        device = wizardData.getDevice();
        if (device != null) {
            account = device.getDeviceInfo();
        } else if (wizardConfig != null) {
            device = new OpenApiHelper(context, wizardConfig.liteType);
            wizardData.setDevice(device);
        } else {
            device = new OpenApiHelper(context, OpenApiHelper.AppType.LITE_RETAIL);
            wizardData.setDevice(device);
        }
        
        if (wizardData == null || wizardConfig == null) {
            return false;
        }
        
        return true;             
    }
    
    /**
     * Copies identity from the discovered device into the config. productStage is set to UNKNOWN
     * first because resolveProductStage only acts on null or UNKNOWN. selectDeviceById then looks
     * the device up again in the controller's list by the MAC just written to deviceId, so that
     * field must be set before the call.
     */
    public void setDevicePassword(DcpDevice device)
    {
        try
        {
           if (( ! isDialogShowing())
           &&(loadWizardData()))
           {
                wizardConfig.productStage = CameraVendor.UNKNOWN;
                wizardConfig.modelName = device.getProductName();
                wizardConfig.hardwareVersion = device.getHardwareVersion();
                wizardConfig.deviceId = device.getMac();
                wizardConfig.userName = device.getSerialNumber();  
                wizardConfig.firmwareVersion = device.getFirmwareVersion();  
			
                // select the device to the DCP controller
                DcpController dcpController = DcpController.getInstance(context);
                dcpController.setDevice(device);
            
                // resolve the product stage
                selectDeviceById();  
                resolveProductStage();
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
            Log.i(logTag, "setDevicePassword Exception");
        }

    }

    /**
     * Stops silently when the configured deviceId is not in the controller's device list.
     * Otherwise it resolves the stage and opens the password fragment.
     */
    public void openDeviceSetting() {
        try {
            if (!(isDialogShowing()) && (loadWizardData())) {
                if (!selectDeviceById()) {
                    return;
                }

                resolveProductStage();
                ((DialogHost) context).pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, "deviceSetting", ex.getMessage());
        }
    }

    /**
     * An account whose device name is non-empty is offered the join dialog; otherwise, including
     * when account is null, the GDPR enable-account fragment opens.
     */
    public void enableMydlink() {
        try {
            if (!isDialogShowing() && loadWizardData()) {
                if (!selectDeviceById()) {
                    return;
                }
                resolveProductStage();
                String name = null;
                if (account != null) {
                    name = account.getDeviceName();
                }
                if (name != null && name.length() > 0) {
                    showJoinAccountDialog();
                } else {
                    ((DialogHost)context).pushFragment(new GdprEnableAccountFragment(), "Wizard_GDPR_EnableAccount");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("WizardFlow", "enableMydlink", e.getMessage());
        }
    }

    /**
     * Binds first and defers the email prompt. resendPending makes a successful bind call
     * showEmailVerifyDialog, and showAlert decides which dialog that shows. isNewBinding set to
     * true resets the retry count.
     */
    public void showResendEmail(boolean showAlert, boolean isNewBinding) {
        Logger.debug(logTag, "bindandShowResendEmail", " ");
        try {
           resendEmail = showAlert;
            resendPending = true;

            // bind the device
            bindDevice(isNewBinding);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "bindandShowResendEmail", e.getMessage());
        }
    }
  
    private void showJoinAccountDialog()
    {
        if (loadWizardData()) {
            joinAccountDialog = WizardUtils.showDialog(context, context.getString(R.string.no), context.getString(R.string.yes),
                                                 context.getString(R.string.join_device_to_account_title), context.getString(R.string.join_device_to_account_content),
                                                 new CustomDialog.ViewEventListener()
            {

                @Override
                public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
                        long arg3)
                {
                }

                @Override
                public void onCheckedChange(CompoundButton arg0, boolean arg1)
                {
                }

                @Override
                public void onViewClick(View arg0)
                {
                    joinAccountDialog.cancel();
                    // On CODE_1700, an expired verification shows the expired-email dialog,
                    // otherwise the device is bound as a new binding; nothing happens without an
                    // account. On CODE_1701, the GDPR fragment opens instead.
                    if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1700)
                    {
                        if (account != null) {
                            if (account.isVerifyExpired())
                            {
                                showEmailVerifyDialog(account.isVerifyExpired());     
                            } else {
                                bindDevice(true);
                            }
                        }
                    } else if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1701)
                    {
                         ((DialogHost)context).pushFragment(new GdprEnableAccountFragment(), "Wizard_GDPR_EnableAccount");
                    }
                }
            }
            );
        joinAccountDialog.show();
        }
    }
    
    /**
     * Its single button completes setup. It reports the selected DCP device's serial number and
     * firmware with request id 1058, the id onEvent checks for, and then opens the setup-completed
     * fragment.
     */
    private void showAlertDialog(String title,String content)
    {
        setupAlertDialog = WizardUtils.showShortDialog(context, context.getString(R.string.alert_button_ok), title,
            content,
            new CustomDialog.ViewEventListener()
             {

                 @Override
                 public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
                         long arg3)
                 {
                 }

                 @Override
                 public void onCheckedChange(CompoundButton arg0, boolean arg1)
                 {
                 }

                 @Override
                 public void onViewClick(View arg0)
                 {
                     setupAlertDialog.cancel();

                     // make a setup completed call
                     DcpController controller = DcpController.getInstance(WizardFlow.this.context);
                     DcpDevice targetDevice = controller.getDevice();
                     String sn = targetDevice.getSerialNumber();
                     sn = targetDevice.getSerialNumber();
                     String fw = targetDevice.getFirmwareVersion();
                     device.notifySetupCompleted(sn, fw,1058);
                      
                     ((DialogHost)context).pushFragment(new SetupCompletedFragment(), "Wizard_SetupCompleted");
                 }
             }
            );
        setupAlertDialog.show();
    }
    
    /**
     * expired picks the expired texts, otherwise the not-verified texts. With resendEmail set it
     * shows the completing alert. Otherwise it shows a two-button dialog: CODE_1700 asks the
     * helper to resend the verification email with request id 1001, falling back to the device
     * list when there is no account, and CODE_1701 goes straight to the device list.
     */
    private void showEmailVerifyDialog(boolean expired)
    {
         if (loadWizardData()) {
            String title = "";
            String content = "";
            
            if (expired)
            {
                title = context.getString(R.string.sign_in_email_verify_expired_title);
                content = context.getString(R.string.sign_in_email_verify_expired_content);
            } else
            {
                title = context.getString(R.string.sign_in_email_not_verified_title);
                content = context.getString(R.string.sign_in_email_not_verified_content);
             }
             
            if (this.resendEmail)
            {
                showAlertDialog(title,content);
            } else {
                resendEmailDialog = WizardUtils.showDialog(context, context.getString(R.string.alert_button_ok), context.getString(R.string.resend_email),
                                                                                    title, content,
                                                                                     new CustomDialog.ViewEventListener()
                    {
                        
                        @Override
                        public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3)
                        {
                        }
                        
                        @Override
                        public void onCheckedChange(CompoundButton arg0, boolean arg1)
                        {
                        }
                        
                        @Override
                        public void onViewClick(View arg0)
                        {
                            resendEmailDialog.cancel();
                            if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1700)
                            {
                                if (account != null) {
                                    device.resendVerifyEmail(account.getAppVersion(),account.getDeviceName(),1001);                        
                                } else {
                                    showDeviceList();
                                }
                            } else if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1701)
                            {
                                 showDeviceList();
                            }
                        }
                    }
                );
                resendEmailDialog.show();
            }
        }
    }
    
    private void showDeviceList()
    {
        finishFlow("WizardDeviceList"); 
    }
    
    /**
     * 1001 is the id passed with resendVerifyEmail, so that event ends the flow at the device
     * list. 1058, the id passed with notifySetupCompleted, only logs.
     */
    @Override
    public void onEvent(int eventId, Object data) {
        
        if (eventId == 1001) {
            showDeviceList();
        } else if (eventId == 1058)
        {
            Log.i("", "");
        }
    }

    /**
     * Clears resendPending so that a success goes straight to setup completion. The argument is
     * passed on as newBinding, so true restarts the retry count.
     */
    public void retryBinding(boolean needShowRetry)
    {
        resendPending = false;
        bindDevice(needShowRetry);
    }

    /**
     * A new binding restarts retryCount at 0; otherwise the count grows and wraps to 0 once it
     * passes 3 (0, 1, 2, 3, then 0). The device bound is whichever one the DcpController currently
     * has selected, so selection must happen before this call.
     */
    private void bindDevice(boolean newBinding)
    {
        Logger.debug(logTag, "bindDevice", " ");

        if (newBinding) {
            retryCount = 0;
        } else {
            retryCount++;
            if (retryCount > 3) {
                retryCount = 0;
            }
        }

        // show process bar
        bindProgressDialog = WizardUtils.createPanel(context, "", 0, null);
        bindProgressDialog.onOpen();
        
        DcpController dcpController = DcpController.getInstance(context);
        DcpDevice targetDevice = dcpController.getDevice();

        BindDeviceController bindDevice = BindDeviceController.getInstance(context);
        bindDevice.setDevice(targetDevice);
        bindDevice.bindDevice(new WizardBindListener());         
    }
    
    /**
     * Makes the first device whose MAC matches config.deviceId, ignoring case, the controller's
     * selected device. Returns false when the list is null or nothing matches, leaving the
     * selection unchanged.
     */
    private boolean selectDeviceById()
    {
        boolean ret = false;
        
        DcpController controller = DcpController.getInstance(context);
        ArrayList<DcpDevice> list = controller.getDevices();
        
        if (list == null) {
            return ret;
        }
                            
        DcpDevice item;
        String id = "";
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            item = (DcpDevice) it.next();
            id = item.getMac();
            
            if (id.equalsIgnoreCase(wizardConfig.deviceId))
            {
                controller.setDevice(item);
                ret = true;
                break;
            }
        }
        
        return ret;
    }
        
    /**
     * Runs only when the stage is null or UNKNOWN, so a known stage is kept. Feature codes are
     * tried in the order 304, 303, 302, followed by the DCS-940L name check. The first hit sets
     * APPRO, ALPHA, NIPCA or DCS940L respectively. Without a matching catalogue entry the stage
     * stays as it was.
     */
    private void resolveProductStage()
    {
        String fw;
        fw = wizardConfig.firmwareVersion;
        
        if ((wizardConfig.productStage == null)||(wizardConfig.productStage == CameraVendor.UNKNOWN))
        {
            
            WizardData.CameraModel model = findCameraModel(wizardData.cameras, wizardConfig.modelName, wizardConfig.hardwareVersion);
            if (model != null) {
                if (model.supportsCode304(fw)) {
                wizardConfig.productStage = CameraVendor.APPRO;
            }
                else if (model.supportsCode303(fw)) {
                wizardConfig.productStage = CameraVendor.ALPHA;
            }    
            else if (model.supportsCode302(fw)) {
                wizardConfig.productStage = CameraVendor.NIPCA;
            }        
            else if (wizardConfig.modelName.equalsIgnoreCase("DCS-940L")) {
                wizardConfig.productStage = CameraVendor.DCS940L;
            }        
                else {
                wizardConfig.productStage = CameraVendor.UNKNOWN;
                }
            }
        }    
    }    
    
    /**
     * The first pass takes the first entry whose deviceType equals the model name and whose group
     * letter matches the hardware version. For versions containing "B", it also accepts the first
     * entry that filterModel returns. Failing both, the second pass takes the first entry with the
     * same deviceType in any group, else null. Example: model "CAM-1", hardware "B1", entries with
     * modelName "A" then "B". Entry "A" gives group A against B and filterModel rejects the name,
     * so entry "B" matches.
     */
    private WizardData.CameraModel findCameraModel(List<WizardData.CameraModel> cameras,String modelName,String hardwareVersion)
        {
            WizardData.CameraModel ret = null;
            
            for (WizardData.CameraModel item: cameras)
            {
                if (modelName.equals(item.deviceType)
                &&(item.sameGroup(modelName, hardwareVersion)))
                {
                    ret = item;
                    break;
                }
                
                if (hardwareVersion.contains("B")) {
                    ret = item.filterModel(modelName, hardwareVersion,item);
                    if (ret != null) {
                        break;
                    }
                }            
            }
            
            if (ret == null) {
                for (WizardData.CameraModel item: cameras)
                {
                    if (modelName.equals(item.deviceType)) {
                    ret = item;
                    break;
                    }
            }
        }
        
        return ret;
    }     
		
    /**
     * Shown when a bind is cancelled or fails without a result. OK only closes the dialog and does
     * not end the flow.
     */
    private void showConnectFailDialog()
    {
        connectFailDialog = WizardUtils.showShortDialog(context, context.getString(R.string.alert_button_ok), context.getString(R.string.warning),
                                            context.getString(R.string.fail_to_connect_camera),
                                            new CustomDialog.ViewEventListener()
            {

                @Override
                public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
                        long arg3)
                {
                }

                @Override
                public void onCheckedChange(CompoundButton arg0, boolean arg1)
                {
                }

                @Override
                public void onViewClick(View arg0)
                {
                    connectFailDialog.cancel();                    
                }
            }
            );
        connectFailDialog.show();
    }

    /**
     * Shown for response code 425. OK ends the flow as a cancelled setup.
     */
    private void showBindFailedDialog()
    {
        bindFailedDialog = WizardUtils.showShortDialog(context, context.getString(R.string.alert_button_ok), context.getString(R.string.bind_device_failed_title),
                                                                                    context.getString(R.string.bind_device_failed_content),
                                                                                     new CustomDialog.ViewEventListener()
            {

                @Override
                public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
                        long arg3)
                {
                }

                @Override
                public void onCheckedChange(CompoundButton arg0, boolean arg1)
                {
                }

                @Override
                public void onViewClick(View arg0)
                {
                    bindFailedDialog.cancel();
                     finishFlow("FinishSetupCancel"); 
                }
            }
            );
        bindFailedDialog.show();
    }

    /**
     * With retryCount below 2 the button retries through bindDevice(false); at 2 or more it reads
     * OK and ends the flow at the device list. Trace: a new bind starts at 0, fails, retries at 1,
     * fails, retries at 2, fails, and this dialog then closes the flow, so three attempts in all.
     * Only a tap tagged CODE_1702 acts; any other tag just closes the dialog.
     */
    private void showBindRetryDialog(String responseCode, String responseMessage)
    {
        String message = context.getString(R.string.BindDeviceFailedMessage);
        String button = context.getString(R.string.retry);
        if (retryCount >= 2) {
            button = context.getString(R.string.ok);
        }
        // show message as a status window
        bindRetryDialog = WizardUtils.showShortDialog(context, button, context.getString(R.string.BindingFailed),
                                                                                    message,
                                                                                    new CustomDialog.ViewEventListener()
            {
                
                @Override
                public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
                        long arg3)
                {
                }
                
                @Override
                public void onCheckedChange(CompoundButton arg0, boolean arg1)
                {
                }
                
                @Override
                public void onViewClick(View arg0)
                {
                    bindRetryDialog.cancel();
                    
                    if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1702)
                    {
                        if (retryCount >= 2) {
                            finishFlow("WizardDeviceList");                        
                        } else {
                            bindDevice(false);
                        }
                    }
                }
            }
            );
        bindRetryDialog.show();    
    }

    /**
     * Receives the outcome of bindDevice, and each callback first closes the progress panel.
     */
    private class WizardBindListener implements BindDeviceController.BindDeviceCallback
    {

        @Override
        public void onCancel() {
            Logger.debug(logTag, "myOnBindDeviceListener", " onBindDeviceTimeout");

            bindProgressDialog.onClose();
            showConnectFailDialog();
        }

        @Override
        public void onSuccess() {
            Logger.debug(logTag, "myOnBindDeviceListener", " onBindDeviceSuccess");
           bindProgressDialog.onClose();

                // With an email prompt pending, shows the not-verified dialog. Otherwise it
                // reports setup completion with id 1058 and opens the completed fragment, as
                // showAlertDialog does.
                if (resendPending) {
                    showEmailVerifyDialog(false);
                } else {                  
                // make a setup completed call
                DcpController controller = DcpController.getInstance(WizardFlow.this.context);
                DcpDevice targetDevice = controller.getDevice();
                String sn = targetDevice.getSerialNumber();
                    sn = targetDevice.getSerialNumber();
                    String fw = targetDevice.getFirmwareVersion();
                    device.notifySetupCompleted(sn, fw,1058);
                                
                    ((DialogHost)context).pushFragment(new SetupCompletedFragment(), "Wizard_SetupCompleted");
                }
            
        }

        @Override
        public void onError(ApiResult result) {
            Logger.debug(logTag, "myOnBindDeviceListener", " onBindDeviceFail");
            bindProgressDialog.onClose();
                    
            // A null result counts as a connection failure. Code 425 ends the flow through the
            // bind-failed dialog, and any other code offers a retry.
            if (result == null) {
                showConnectFailDialog();
            } else {
                int responseCode = result.getCode();
                String responseMessage = result.getMessage();
                if (responseCode == 425) {
                    showBindFailedDialog();
                } else {
                    showBindRetryDialog(String.valueOf(responseCode), responseMessage);
                } 
            }           
        }
            
        }
        
    }
