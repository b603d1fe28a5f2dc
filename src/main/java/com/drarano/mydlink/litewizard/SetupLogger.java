/*
 * Records setup-wizard events as timestamped lines in one log file per calendar day, and uploads
 * those files to the server in batches through the OpenApiHelper transport. The logging helpers
 * each call writeLog, which stamps the time, and appendLine then picks that day's file through
 * findLogFile. An upload starts at sendLogs, which opens the first "log_" file. sendNextBatch
 * sends up to batchLines lines, and onEvent calls it again after each 200 reply, so reader,
 * currentLogPath and logFiles carry state across these asynchronous round trips. A file is deleted
 * once it has been read to its end, and init must have run before anything is logged or sent.
 */
package com.drarano.mydlink.litewizard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.drarano.framework.log.Logger;
import com.drarano.framework.ble.BleDevice;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.AppInfo;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.cloud.openapi.model.LogRequest;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DialogHost;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements EventListener so that transport replies reach onEvent, which drives the batch upload
 * chain.
 */
public class SetupLogger implements EventListener {

    final String tag = "SetupLoggingMech";
    Context context;
    /**
     * Handle of the latest upload request; onEvent compares each reply's task with it and ignores
     * replies that belong to other requests.
     */
    private AsyncTask<?, ?, ?> sendTask;
    OpenApiHelper transport;
    /**
     * While true, the batch-reading loop in sendNextBatch stops reading; init clears it.
     */
    boolean sendStopped;
    String appType = "aLite";
    String deviceType = "Phone";
    SimpleDateFormat timestampFormat;
    String logDir = "";
    /**
     * Snapshot of the log directory taken by sendLogs; sendNextBatch walks this same array to find
     * the next file, so files created afterwards are not seen until sendLogs runs again.
     */
    String[] logFiles;
    String currentLogPath;
    /**
     * Reader on the file being uploaded, kept open between batches so each batch resumes where the
     * last one stopped.
     */
    BufferedReader reader;
    /**
     * Number of non-empty lines packed into one upload request.
     */
    int batchLines = 50;
    /**
     * True while an upload request is outstanding; cleared when the files run out, on an exception
     * or on a non-200 reply.
     */
    boolean sending = false;
    private static SetupLogger instance = null;

    /**
     * Creates the shared instance only on the first call that passes a non-null context; later
     * calls ignore their arguments, and a first call with a null context returns null.
     */
    public static SetupLogger getInstance(Context context, OpenApiHelper transport, String logDir){
        if(instance == null && context != null){
            instance = new SetupLogger(context, transport, logDir);
        }

        return instance;
    }

    /**
     * The timestamp format is always built, but init runs only when both transport and context are
     * non-null; otherwise the caller must call init before logging.
     */
    public SetupLogger(Context context, OpenApiHelper transport, String logDir) {
        timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.getDefault());
        if (transport != null && context != null) {
            init(context, transport, logDir);
        }
    }

    /**
     * Registers this object as a transport listener and picks appType from the package name: the
     * two compared names give "aPlus" or "aBaby", and any other name keeps "aLite". A null or
     * empty logDir falls back to "/Log/" under external storage.
     */
    public void init(Context context, OpenApiHelper transport, String logDir) {
        sending = false; sendStopped = false;
        this.context = context;
        this.transport = transport;
        this.transport.addListener(this);
        String reciever = context.getPackageName();
        Boolean isB = false;
        if (reciever.compareToIgnoreCase("com.drarano.mydlinkplus") == 0)
            isB = true;
        if (isB)
            appType = "aPlus";
        if (reciever.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0)
            appType = "aBaby";

        deviceType = WizardUtils.getDeviceName();

        this.logDir = logDir;

        if (this.logDir == null || this.logDir.length() == 0) {
            this.logDir = Environment.getExternalStorageDirectory().getPath();
            this.logDir += "/Log/";
        }

        File file = new File(this.logDir);
        // mkdir creates only the last directory level, not missing parents.
        if (!file.exists())
            file.mkdir();
    }

    /**
     * All sent messages are written as ":C" lines first, then all received ones as ":R" lines, so
     * their original interleaving is not kept in the file.
     */
    public void logDcpStatus(DcpController dcpManager) {

        List<String> sentMessages = dcpManager.getMaskedSentMessages();
        List<String> receivedMessages = dcpManager.getMaskedReceivedMessages();

        for (String message : sentMessages) {
            logConnect(message);
        }
        for (String message : receivedMessages) {
            logMessage(message);
        }
    }

    /**
     * Writes one ":R" line per device, holding its name and MAC address.
     */
    public void logBleScan(List<BleDevice> devices) {
        String name, msg;
        for (BleDevice device : devices) {
            name = device.getName();
            msg = "BLE scan:";
            msg += "name=" + name;
            msg += " mac=" + device.getAddress();
            logMessage(msg);
        }
    }

    public void logAppStart() {
        writeLog(":I[" + appType + "][" + deviceType + "]");
    }

    public void logProgress(int percentage) {
        writeLog(":P[" + percentage + "]");
    }

    public void logConnect(String info) {
        writeLog(":C[" + info + "]");
    }

    public void logMessage(String message) {
        logRecord(message, false);
    }

    /**
     * With encode true the message is URL-encoded, so a space becomes "+" and a bracket becomes
     * "%5D", which keeps it from breaking the bracket framing; if encoding fails, the raw message
     * is written.
     */
    public void logRecord(String message, boolean encode) {
        if (encode) {
            try {
                message = URLEncoder.encode(message, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        writeLog(":R[" + message + "]");
    }

    public void writeLog(String message) {

        long currentTime = System.currentTimeMillis();
        String time = timestampFormat.format(currentTime);
        // The line gets the timestamp in yyyy/MM/dd HH:mm:ss:SSS form plus a space; it is also
        // echoed to Logger at error level.
        message = time + " " + message;

        Logger.error(tag, "writeLog", message);

        // The same currentTime picks the file, so the line lands in the file of the day shown in
        // its own stamp.
        appendLine(currentTime, message);
    }

    /**
     * Opens the file in append mode and writes the newline before the line, so every file starts
     * with a blank line and has no trailing newline. An empty path skips the write and drops the
     * line.
     */
    private void appendLine(long time, String line){
        String filePath = findLogFile(time);

        if (!filePath.isEmpty()) {
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(filePath, true));
                bw.newLine();
                bw.write(line);
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error(tag, "saveLogToFile", "  ");
            }
            // Flush and close still run after a failed write, so the handle is released.
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // returns the log file of the same day, or a new path named after the given time
    private String findLogFile(long currentTime){
        // Stays empty when the directory cannot be listed or an exception is raised, and
        // appendLine then drops the line.
        String filePath = "";
        Calendar calendar = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        try {
            File localFile = new File(logDir);
            String[] listFiles = localFile.list();

            if (listFiles != null) {
                for (String fileName : listFiles) {
                    // Names are split on "_" and the second part is parsed as epoch milliseconds;
                    // for example, "log_1700000000000" gives 1700000000000. A non-numeric second
                    // part throws, which the catch below turns into an empty path.
                    String[] fileNameParts = fileName.split("_");
                    if (fileNameParts.length > 1) {

                        long fileTime = Long.parseLong(fileNameParts[1]);
                        calendar1.setTimeInMillis(fileTime);

                        Logger.info(tag, "getFilePath", "calendar ==>" + " " + calendar.get(Calendar.YEAR) + "/" + calendar.get(Calendar.MONTH) + "/" + calendar.get(Calendar.DAY_OF_MONTH));
                        Logger.info(tag, "getFilePath", "file calendar1 ==>" + " " + calendar1.get(Calendar.YEAR) + "/" + calendar1.get(Calendar.MONTH) + "/" + calendar1.get(Calendar.DAY_OF_MONTH));

                        // Year, month and day are compared in the default time zone; the time of
                        // day is ignored.
                        if (calendar.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == calendar1.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == calendar1.get(Calendar.DAY_OF_MONTH)) {
                            filePath = logDir + "/" + fileName;
                            break;
                        }

                    }
                }
                if (filePath.isEmpty()) {
                    // When no file matches the day, the new name is "log_" plus the millisecond
                    // time; FileWriter creates the file on the first append.
                    filePath = logDir + "/log_" + currentTime;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(tag, "getFilePath", "  ");
        }
        return filePath;
    }

    /**
     * Opens the first name starting with "log_" in the order File.list returns, which is not
     * guaranteed to be sorted, and then sends the first batch.
     */
    public void sendLogs() {

        if(logDir == null || logDir.isEmpty()) return; //init sets the log directory

        try {

            File localFile = new File(logDir);
            logFiles = localFile.list();
            for (String listFile : logFiles) {
                try {
                    if (listFile.indexOf("log_") == 0) {
                        currentLogPath = logDir + "/" + listFile;
                        reader = new BufferedReader(new FileReader(currentLogPath));
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(tag, "SendLogToServer", "  ");
        }

        if (reader != null) {
            sendNextBatch();
        }

    }

    /**
     * Sends one batch from the current file and returns; the next batch is started by onEvent
     * after a 200 reply. When the current file is exhausted, it is closed and deleted, and the
     * next non-empty "log_" file is opened.
     */
    private void sendNextBatch() {

        if (logFiles == null || logFiles.length == 0) {
            sending = false;
            return;
        }
        if (reader == null) {
            sending = false;
            return;
        }

        try {
            // This line tests for end of file and, when it holds text, starts the batch below.
            String read1 = reader.readLine();
            if (read1 == null) {
                closeCurrentFile();
                // Searches logFiles from the start again: a file deleted earlier fails to open and
                // is skipped by the catch, and an empty file is closed and deleted.
                for (String listFile : logFiles) {
                    try {
                        if (listFile.indexOf("log_") == 0) {
                            currentLogPath = logDir + "/" + listFile;
                            reader = new BufferedReader(new FileReader(currentLogPath));
                            Logger.info(tag, "sendNextLogToServer", "read path ==>" + " " + currentLogPath);

                            read1 = reader.readLine();
                            if (read1 != null)
                                break;
                            else {
                                closeCurrentFile();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        sending = false;
                    }
                }
            }

            try {

                String readline = "";
                int cntinues = 0;
                // Only non-empty lines are counted and sent, so the blank first line that
                // appendLine writes is dropped.
                if (read1 != null && !read1.isEmpty()) {
                    readline += (read1 + "\n");
                    cntinues++;
                }

                // A request goes out when batchLines lines have been gathered or the file ends.
                // For example, 120 lines give requests of 50, 50 and 20, and the following call
                // then hits end of file and deletes the file.
                while (read1 != null && sendStopped == false) {
                    read1 = reader.readLine();

                    Logger.info(tag, "readLogTosend", "-send-" + read1);

                    if (read1 != null && !read1.isEmpty()) {
                        readline += (read1 + "\n");
                        cntinues++;
                    }
                    if (cntinues == batchLines || read1 == null) {

                        LogRequest request = buildRequest();
                        HashMap<String, Object> body = new HashMap<>();
                        body.put("log_data", readline);
                        request.setParams(body);

                        sending = true;
                        // Request code 1052 tags this upload; onEvent continues the chain only for
                        // replies carrying the same code.
                        sendTask = transport.sessionLogging(request, 1052);
                        break;
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                sending = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sending = false;
            Logger.error(tag, "SendLogToServer", "  ");
        }
    }

    /**
     * Removes a file only after all of its lines have been read; a failed upload leaves the file
     * in place, so it is sent again from its start on the next sendLogs.
     */
    private void closeCurrentFile(){
        try {
            reader.close();
            File fileDelete = new File(currentLogPath);
            fileDelete.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each request gets a fresh random UUID as its id, together with app, OS and network details
     * gathered at the time of sending.
     */
    private LogRequest buildRequest(){
        LogRequest request = new LogRequest();
        request.setRequestId(newRequestId());
        request.setPlatform("android");
        request.setVersion("1");

        AppInfo requestApp = new AppInfo();
        requestApp.setAppVersion(getAppVersion());
        requestApp.setOsVersion(getOsVersion());
        requestApp.setFirmwareVersion("");
        requestApp.setServiceVersion("");

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setIpAddress(getIpAddress2());
        deviceInfo.setCountry(getCountry());
        deviceInfo.setLanguage(getLanguage());
        deviceInfo.setWifiEnabled(isWifiEnabled());
        deviceInfo.setMobileDataEnabled(isMobileDataEnabled());
        deviceInfo.setCarrier(getCarrierName());

        request.setAppInfo(requestApp);
        request.setDeviceInfo(deviceInfo);

        return request;
    }

    private String newRequestId() {

        String requestId = UUID.randomUUID().toString();
        return requestId;
    }

    private String getAppVersion() {

        String pInfo="";
        if (context != null) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                pInfo = pi.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
                Logger.error(tag, "getAppVersion", "getPackageInfo exception");
            }
        }
        return pInfo;
    }

    public String getOsVersion() {

        String androidOs = "";
        try {
            androidOs += Build.VERSION.RELEASE;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Logger.error(tag, "error retriving api version", "");
        }

        return androidOs;
    }

    /**
     * Country and language are display names from the configuration locale, localized to that
     * locale.
     */
    private String getCountry() {

        if (context != null)
            return context.getResources().getConfiguration().locale.getDisplayCountry();
        else
            return "";
    }

    private String getLanguage() {

        if (context != null)
            return context.getResources().getConfiguration().locale.getDisplayLanguage();
        else
            return "";
    }

    private boolean isWifiEnabled() {

        boolean ret = false;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {

            ret = wifi.isWifiEnabled();
        }
        return ret;
    }

    /**
     * Calls the hidden getMobileDataEnabled method through reflection on the runtime
     * ConnectivityManager class; any failure, such as the method being absent or access being
     * refused, yields false.
     */
    private boolean isMobileDataEnabled() {
        boolean mobileDataEnabled = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {

            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(tag, "ismobileNet", " ");
        }

        return mobileDataEnabled;
    }

    private String getCarrierName() {

        String carrierName = "";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = manager.getNetworkOperatorName();
        // An operator name of null becomes an empty string.
        if (carrierName == null) {

            carrierName = "";
        }

        return carrierName;
    }

    /**
     * Reports the Wi-Fi address only while Wi-Fi is enabled; otherwise it returns an empty string.
     */
    private String getIpAddress2() {

        String strIp = "";
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.isWifiEnabled()) {

            WifiInfo wifiInfo = wm.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();

            strIp = WizardUtils.intToIp(ipAddress);
        }
        return strIp;
    }

    @Override
    public void onEvent(int what, Object obj) {
        ApiResult rt = (ApiResult) obj;
        if(rt != null){
            if(rt.getCode() == 533){
                // Server in maintenance
                ((DialogHost) context).handleEvent("id_maintenance", null);
            }else if (obj != null && sendTask != null && sendTask.equals(rt.getTask()) && what == 1052) {
                if (rt.getCode() == 200) {
                    sendNextBatch();
                    Logger.info(tag, "onOpenApiRcv", "send ==>" + " " + rt.getRequestUrl());
                    Logger.info(tag, "onOpenApiRcv", "recv ==>" + " " + rt.getBody());

                } else {
                    sending = false;
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Logger.info(tag, "onOpenApiRcv", "send ==>" + " " + rt.getRequestUrl());
                    Logger.info(tag, "onOpenApiRcv", "recv ==>" + " " + rt.getBody());
                }
            }
        }
    }

    /**
     * True while a batch request is in flight.
     */
    public boolean isSending(){ return sending; }
}
