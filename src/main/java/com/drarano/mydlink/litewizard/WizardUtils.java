/*
 * Static helpers for the wizard. Thin wrappers ask the DialogHost context to build dialogs and
 * loading panels, two lookups read the shared WizardData from the host's DataManager, and two
 * formatters produce an IPv4 string and the phone's display name. The four dialog and panel
 * wrappers catch any exception, including a context that is not a DialogHost, and return null
 * rather than throwing.
 */
package com.drarano.mydlink.litewizard;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class WizardUtils
{
    public static CustomDialog showDialog(Context context, String sButton1text,String sButton2text,String sTitle,String sContent,ViewEventListener listener)
    {
        CustomDialog ret = null;
        try
        {
            ret = ((DialogHost)context).createTwoButtonDialog(sButton1text,sButton2text,sTitle,sContent,listener,false);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return ret;    
    }
    
    public static CustomDialog showShortDialog(Context context,String sButton2text,String sTitle,String sContent,ViewEventListener listener)
    {
        CustomDialog ret = null;
        try
        {
            ret = ((DialogHost)context).createOneButtonDialog(sButton2text,sTitle,sContent,listener,false);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return ret;    
    }

    /**
     * Reads the entry under "WizardLIBDataDef" with a direct cast, so an entry of another type
     * throws ClassCastException. A missing store or entry gives null.
     */
    protected static WizardData.WizardConfig getWizardConfig(DialogHost context)
    {
        DataManager dataStore = context.getDataManager();
        if (dataStore == null) {
            return null;
        }
        WizardData wizardData = (WizardData) dataStore.getData("WizardLIBDataDef");
        if (wizardData == null) {
            return null;
        }
        return wizardData.getConfig();
    }
    
    /**
     * Same lookup, returning the whole WizardData; null when the store or the entry is missing.
     */
    protected static WizardData getWizardData(DialogHost context)
    {
        DataManager dataStore = context.getDataManager();
        if (dataStore == null) {
            return null;
        }
        WizardData wizardData = (WizardData) dataStore.getData("WizardLIBDataDef");
        return wizardData;
    }         

    public static CustomDialog showDialogWithFlag(Context context,String sButton1text, String sButton2text, String sTitle, String sContent, String sFlag, ViewEventListener listener, boolean isShowEditText)
    {
        CustomDialog ret = null;
        try
        {
            ret = ((DialogHost)context).createPasswordDialog(sButton1text, sButton2text, sTitle, sContent, sFlag, listener, isShowEditText);
        }catch(Exception e){
            e.printStackTrace();
        } 
        
        return ret;    
    }

    public static DialogCallback createPanel(Context context, String message, int timeout, TimeoutListener timeoutListener)
    {
        DialogCallback ret = null;
        try
        {
            ret = ((DialogHost)context).createLoadingDialog(message, timeout, timeoutListener);

        }catch(Exception e){
            e.printStackTrace();
        }
        
        return ret;    
    }

    public static String intToIp(int ipAddress) {

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
            ipAddress = Integer.reverseBytes(ipAddress);

        String ipAddressString;
        try {
            byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();

        } catch (UnknownHostException ex) {

            Logger.error("WizUtils", "WIFIIP", "Unable to get host address.");
            ipAddressString = "";
        }

        return ipAddressString;
    }

    /**
     * Uses a case-sensitive prefix test. A model that already starts with the manufacturer is
     * title-cased on its own. Otherwise the title-cased manufacturer is joined to the unchanged
     * model by a space, so "maker" and "M2" give "Maker M2".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return toTitleCase(model);
        } else {
            return toTitleCase(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and after each whitespace, leaving every other
     * character as it is. A non-letter keeps the pending capital for the next letter, so "ab 9cd"
     * becomes "Ab 9Cd". Null or empty input is returned unchanged.
     */
    private static String toTitleCase(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }

        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }
}
