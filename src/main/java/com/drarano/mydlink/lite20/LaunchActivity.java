/*
 * Runs the launch screen: it records the app's product type, picks the config URL for this
 * package, reports the app version and starts a background task that loads the device config from
 * a debug test file, a fresh download, the saved copy or the bundled asset, in that order of
 * preference. When the task ends, the UI thread either shows a data-charge reminder dialog or
 * loads a portal page in a WebView built in code. The page's redirect, its load error or a
 * 10-second timer then decides whether Google Play Services is checked and FCM registration runs,
 * or whether the flow goes straight to the permission step. On API 23 and later, five runtime
 * permissions are checked before MainActivity opens; missing ones are requested, and a denial
 * shows a dialog that offers the app settings page. The wasPaused flag, the missingPermissions
 * list, updateTask and the "dlink_lite20" preferences are the state these steps share.
 */
package com.drarano.mydlink.lite20;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.base.util.AssetUtils;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.openapi.OpenApiHelper.AppType;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.DialogConfig;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.mydlink.fcm.FcmListener;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.lite20.config.DeviceDetectResult;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlinkbaby.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class LaunchActivity extends Activity {
    private final String logTag = "LaunchActivity";
    /**
     * The one file name used for three things: the saved copy in the app files dir, the file
     * looked for in the debug test folder and the bundled asset used as the last fallback.
     */
    private final String cfgFileName = "cfg_devices.json";
    /**
     * The download writes here first. Its content is copied over cfgFileName only after LiteConfig
     * accepts it, so a broken or partial download never replaces the last good saved copy.
     */
    private final String tmpCfgFileName = "cfg_devices_tmp.json";
    private final String defaultCfgUrl = "https://cdn.example/384/cfg_devices.json";
    private final String babycamCfgUrl = "https://cdn.example/babycam/cfg_devices_babycam.json";
    /**
     * Replaced in onCreate, before the task starts, by the package-specific URL or the system
     * property.
     */
    private String cfgUrl = defaultCfgUrl;
    /**
     * Cleared in shouldOverrideUrlLoading when the portal redirect goes to the regional host;
     * checkPlayServices reads it.
     */
    private boolean allowRetry = true;
    /**
     * Makes checkPlayServices run its body at most once per activity instance. It can be reached
     * from the portal redirect, from the 10-second timer thread and from the onPostExecute
     * fallback.
     */
    private boolean googleServicesChecked = false;
    /**
     * Written by the download thread and polled by doInBackground every 100 ms. It becomes true
     * only after every byte is written and the streams are closed.
     */
    private boolean cfgDownloadDone = false;
    /**
     * Holds the last config text read, whether from the test file, the temp file, the saved file
     * or the asset.
     */
    private String cfgData = null;
    private CustomDialog costDialog, permissionDialog;
    /**
     * Set in onPause and cleared in onResume and onRequestPermissionsResult. It makes onResume
     * re-check permissions after the user comes back from a prompt or a settings screen. It also
     * stops onPostExecute from showing the cost dialog once the activity has been paused.
     */
    private boolean wasPaused = false;
    /**
     * filesPath must be set before the task runs, because readCfgFile resolves names against it;
     * ensureAppsDir sets it again and derives appsPath from it.
     */
    private String filesPath, appsPath;
    private Context context;
    private FcmListener fcmListener;
    /**
     * Parallel to productTypes: the entry at index i of one array goes with the entry at index i
     * of the other. saveProductType depends on both arrays keeping the same order and length of
     * six.
     */
    private String[] packageNames = { "com.drarano.mydlink",
            "com.drarano.mydlinkplus",
            "com.drarano.cmxj",
            "com.drarano.cmsd",
            "com.mobilcom.mydlink",
            "com.drarano.mydlinkbaby" };

    private AppType[] productTypes = { AppType.LITE_RETAIL,
    		AppType.PLUS_RETAIL,
    		AppType.LITE_CMXJ,
    		AppType.LITE_CMSD,
    		AppType.LITE_MOBILCOM,
    		AppType.BABYCAM_RETAIL };

    /**
     * Started only from onCreate. The back key and the cost dialog's settings button cancel it;
     * only the settings button also drops the reference.
     */
    private ConfigUpdateTask updateTask;

    static {
        // Runs once when the class loads, so the logger tag property is set before any instance
        // logs.
        System.setProperty(Logger.tagProperty, "Lite20");
    }

    /**
     * Refilled from scratch by each collectMissingPermissions call and read by
     * requestMissingPermissions, so the request always follows a fresh collection.
     */
    private List<String> missingPermissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the dialogs built in initListeners are attached to this
        // activity.
        setContentView(R.layout.activity_launch);
        context = this;

        // prepare files path
        filesPath = getFilesDir().getPath();

        // Runs on every launch, so the stored product type always matches the installed package.
        saveProductType();

        // Case-insensitive match. Every other package uses the default config URL.
        // The system property mydlink.config.url points the download elsewhere (the config
        // stand-in).
        if(getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")){
            cfgUrl = System.getProperty("mydlink.config.url", babycamCfgUrl);
        }
        else{
            cfgUrl = System.getProperty("mydlink.config.url", defaultCfgUrl);
        }

        // Must come before the task starts. onPostExecute shows costDialog, and checkPlayServices
        // registers fcmListener, and both are built here.
        initListeners();

        // Uses the context field assigned just above, so this call must stay after that
        // assignment.
        reportAppVersion();

        // The null check keeps the config task from running twice if onCreate is reached while a
        // task reference is still held.
        if (updateTask == null) {
            updateTask = new ConfigUpdateTask();
            updateTask.execute();
        }
    }

    /**
     * Wipes every key in the "Gen2Dlg" preferences. commit() writes synchronously, so the file is
     * cleared before MainActivity starts.
     */
    private void clearLegacyPrefs() {
        SharedPreferences Prefs = getSharedPreferences("Gen2Dlg",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = Prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Builds the FCM callback and the data-charge reminder dialog. Neither is used until the
     * config task finishes.
     */
    private void initListeners() {
        fcmListener = new FcmListener() {
            @Override
            public void onTokenReceived(String token) {
                // Once FCM hands over a token, the flow moves on to the permission check and
                // MainActivity. This is the only way a successful Play Services check leaves this
                // screen.
                launchMainActivity();
            }
            // Registration status does not move the flow forward; only the token callback does.
            @Override
            public void onRegistered(boolean registered) {

            }
        };

        costDialog = LiteUtils.showReminderDialog(this,
                getString(R.string.understand), getString(R.string.settings),
                getString(R.string.reminder),
                getString(R.string.internet_charge_content),
                new ViewEventListener() {

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                        // Persists the checkbox state at once. onPostExecute reads it on the next
                        // launch and skips this dialog when it is true.
                        getSharedPreferences("dlink_lite20", MODE_PRIVATE).edit().putBoolean("isCostRemembered", isChecked).commit();
                    }

                    @Override
                    public void onViewClick(View v) {
                        // The left button stores "remembered" as true whatever the checkbox shows,
                        // closes the dialog and moves on to the portal check.
                        if (v.getId() == R.id.buttonL) {
                            getSharedPreferences("dlink_lite20", MODE_PRIVATE).edit().putBoolean("isCostRemembered", true).commit();
                            costDialog.dismiss();
                            showWebView();
                        } else if (v.getId() == R.id.buttonR) {
                            if (updateTask != null)
                                updateTask.cancel(true);
                            updateTask = null;
                            // Some devices may not resolve this settings action; the failure is
                            // only logged and the dialog stays as it is.
                            try {
                                startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                            } catch (Exception e) {
                                Logger.error(logTag, "initListener", "start intent ACTION_AIRPLANE_MODE_SETTINGS exception, msg=");
                                Logger.error(logTag, "initListener", e.getMessage());

                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view,
                                             int position, long id) {

                    }
                });
    }

    /**
     * Also runs right after onCreate, but the permission branch only runs after a real pause. This
     * covers returns from a permission prompt, the app settings page or airplane-mode settings.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (wasPaused) {
            // ask again if permission was granted or not
            if (Build.VERSION.SDK_INT >= 23) {
                // Below API 23 nothing is re-checked here, because permissions were granted at
                // install time.
                collectMissingPermissions();
                if (missingPermissions.size() == 0) {
                    launchMainActivity();
                } else {
                    showPermissionDialog();
                }
            }

            // Cleared inside the if, so one pause triggers exactly one re-check.
            wasPaused = false;
        }

        // Orientation is re-applied on every resume: landscape on large screens, portrait on all
        // others.
        if (LiteUtils.isLargeScreen(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Cancelling the task keeps onPostExecute from running while the default handling
            // closes the activity.
            case KeyEvent.KEYCODE_BACK: {
                if (updateTask != null)
                    updateTask.cancel(true);
            }
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the device config off the UI thread. The Boolean result is true when the test file
     * branch ran or the download was accepted, and false when a fallback was used or an exception
     * occurred. onPostExecute does not branch on it.
     */
    class ConfigUpdateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean cfgFlag = true;
            try {
                // The display density is stored in DeviceDetectResult before any config is loaded.
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                DeviceDetectResult.getInstance().setDensityDpi(metric.densityDpi);

                // 設定開始就忽略lite20 config file, 等檔案load成功再開啟就好
                LiteConfig.getInstance().setEnabled(false);

                /*** get external test files ***/
                if (getTestCfgPath() != null) {
                    // Reached only on debuggable builds when the test file exists as a regular
                    // file, because getTestCfgPath returns null otherwise.
                    File externalCfgFile = new File(getTestDir(), cfgFileName);
                    if (externalCfgFile != null && externalCfgFile.exists()) {

                        Logger.debug(logTag, "UpdateTask", "getTestDir=" + getTestDir());

                        // read data
                        try {
                            // Lines are joined with no separator. JSON allows this wherever a line
                            // break sits between tokens.
                            StringBuilder builder = new StringBuilder();
                            BufferedReader reader = new BufferedReader(new FileReader(externalCfgFile));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            cfgData = builder.toString();

                            reader.close();

                        } catch (Exception e) {
                            Logger.error(logTag, "UpdateTask", "testCfgPath BufferedReader exception, msg=");
                            Logger.error(logTag, "UpdateTask", e.getMessage());

                            e.printStackTrace();
                        }


                        // LiteConfig is enabled only on this test path and only for non-empty
                        // text. An empty or unreadable test file leaves cfgFlag true, so no
                        // fallback runs.
                        if (cfgData != null && !cfgData.isEmpty()) {
                            LiteConfig.getInstance().loadConfig(cfgData);
                            LiteConfig.getInstance().setEnabled(true);
                        }
                    }
                } /*** get external test files
                 * done ***/ else {
                    // download the config to a temp file

                    final String savePath = getFilesDir().getPath();
                    // The temp file sits in internal storage, the same folder readCfgFile reads
                    // from, so readCfgFile(tmpCfgFileName) below finds it.
                    final File externalCfgTmpFile = new File(savePath,
                            tmpCfgFileName);

                    try {
                        // http connection
                        /* Get connection object and set user info for
                         * Authorization */
                        Logger.debug(logTag, "UpdateTask", "http start");

                        BaseHttpConnection http = new BaseHttpConnection();

                        // set user info
                        ConnectionConfig config = new ConnectionConfig();
                        config.username = "admin";
                        config.password = "";

                        // This 5000 ms limit applies to the connection itself. The body copy has
                        // its own 60-second limit, enforced by the polling loop below.
                        http.setTimeout(5000);
                        http.setConfig(config);

                        final HttpURLConnection httpConn = http.request(
                                cfgUrl, null, null,
                                BaseHttpConnection.GET_METHOD);
                        // connect and getResponseCode run on the task thread. For HTTP error
                        // statuses getInputStream throws, and the outer catch turns that into
                        // cfgFlag = false.
                        httpConn.connect();
                        httpConn.getResponseCode();
                        final InputStream finalInput = httpConn.getInputStream();
                        // Opening the stream truncates any temp file left by an earlier run.
                        final FileOutputStream finalOutput = new FileOutputStream(
                                externalCfgTmpFile);

                        // start a new thread for download lite20 cfg
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug(logTag, "UpdateTask", "download lite cfg start");
                                // Reset before copying, so a stale true from an earlier run cannot
                                // end the poll early.
                                cfgDownloadDone = false;
                                try {

                                    // read data from http and write to temp file
                                    byte data[] = new byte[1024];
                                    int count;
                                    // Copies in 1024-byte chunks until read returns -1 at the end
                                    // of the body.
                                    while ((count = finalInput.read(data)) != -1) {
                                        finalOutput.write(data, 0, count);
                                    }
                                    if (finalOutput != null)
                                        finalOutput.close();
                                    if (finalInput != null)
                                        finalInput.close();
                                    if (httpConn != null)
                                        httpConn.disconnect();

                                    // Set only after the streams are closed, so the poller never
                                    // reads a half-flushed file.
                                    cfgDownloadDone = true;
                                    Logger.debug(logTag, "UpdateTask", "download lite cfg end");
                                } catch (Exception e) {
                                    // dont do anything, check this in main thread
                                    Logger.debug(logTag, "UpdateTask", "download lite cfg exception, do nothing");
                                } finally {
                                    // Closes again here so the streams and the connection are
                                    // released on the exception path as well; errors at this point
                                    // are only logged.
                                    try {
                                        if (finalOutput != null)
                                            finalOutput.close();
                                        if (finalInput != null)
                                            finalInput.close();
                                        if (httpConn != null)
                                            httpConn.disconnect();
                                    } catch (Exception e) {
                                        Logger.debug(logTag, "UpdateTask", "os/is close or http shutdown exception, msg=");
                                        Logger.debug(logTag, "UpdateTask", e.getMessage());
                                    }
                                }
                            }
                        });
                        t.start();

                        // Check the t status every 100 ms.
                        // Download timeout: 60s
                        int elapsedTime = 0;
                        try {
                            while (cfgDownloadDone != true && elapsedTime < 60000) {
                                Thread.sleep(100);

                                if (cfgDownloadDone != true) {
                                    elapsedTime += 100;
                                    if (elapsedTime % 1000 == 0)
                                        Logger.info(logTag, "UpdateTask", "+1s");
                                }
                            }
                        } catch (Exception e) {
                            // the download state is checked below
                        } finally {

                            // The outcome is decided in finally, so it applies whether the loop
                            // ended normally, by timeout or by interruption.
                            if (cfgDownloadDone == true) {

                                // if file exist, try to read data and setup config
                                // prop
                                if (externalCfgTmpFile != null && externalCfgTmpFile.exists()) {

                                    // read tmp file (lite)
                                    cfgData = readCfgFile(tmpCfgFileName);

                                    // check json format
                                    Object loadedConfig;
                                    // Empty text skips parsing. A non-null return from loadConfig
                                    // is taken as proof the text is valid config.
                                    if (cfgData != null && !cfgData.isEmpty())
                                        loadedConfig = LiteConfig.getInstance().loadConfig(cfgData);
                                    else
                                        loadedConfig = null;

                                    if (loadedConfig != null) {

                                        // copy the downloaded file to the config file
                                        File cfgFile = new File(savePath, cfgFileName);
                                        // The saved copy is overwritten only with validated
                                        // content; the temp file is deleted afterwards.
                                        copyFile(externalCfgTmpFile, cfgFile);

                                        // delete temp tmp file
                                        if (externalCfgTmpFile != null && externalCfgTmpFile.exists()) {
                                            externalCfgTmpFile.delete();
                                        }
                                    } else {
                                        // Rejected content leaves the old saved file untouched and
                                        // sends the task into the fallback below.
                                        cfgFlag = false;
                                    }

                                }
                            } else {
                                // A timeout or failed copy also triggers the fallback.
                                cfgFlag = false;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while building the request or opening the streams lands here
                        // and triggers the fallback.
                        Logger.info(logTag, "UpdateTask", "http download exception");
                        cfgFlag = false;
                    }
                }

                // The fallback reads the copy saved by an earlier successful download; if it is
                // missing, empty or rejected, it loads the bundled asset. On a first launch with
                // no network, readCfgFile returns "", loadedConfig is null and the asset is used.
                if (!cfgFlag) {
                    // if fail, try to read saved file then assets
                    // read cfg file (lite) and check json format

                    cfgData = readCfgFile(cfgFileName);
                    Object loadedConfig;
                    if (cfgData == null || cfgData.isEmpty())
                        loadedConfig = null;
                    else
                        loadedConfig = LiteConfig.getInstance().loadConfig(cfgData);

                    if (loadedConfig == null) {
                        // read default config from assets
                        cfgData = AssetUtils.readAssetFile(cfgFileName, context);
                        // The asset result is not checked, so it is the final source.
                        LiteConfig.getInstance().loadConfig(cfgData);
                    }
                }

                // Runs on every path that reaches here, whichever config source won.
                ensureAppsDir();
                return cfgFlag;

            } catch (Exception e) {
                Logger.error(logTag, "UpdateTask",
                        "UpdateTask doInBackground exception, msg=");
                Logger.error(logTag, "UpdateTask", e.getMessage());
                // Even after an exception, onPostExecute still runs with false and the launch flow
                // goes on.
                return false;
            }
        }// end of doInBackground

        /**
         * Copies byte for byte in 1024-byte chunks and stops when read returns 0 or less. Errors
         * are logged and never reach the caller, so a copy failure does not change cfgFlag.
         */
        public void copyFile(File source, File dst) {
            try {
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                try {
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    in.close();
                    out.close();

                } catch (IOException e) {
                    Logger.error(logTag, "copy", "i/o stream exception, msg=");
                    Logger.error(logTag, "copy", e.getMessage());

                    e.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                Logger.error(logTag, "copy", "FileNotFoundException, msg=");
                Logger.error(logTag, "copy", e.getMessage());

                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread once the task finishes without being cancelled. The cost dialog
         * appears only when a network is connected, the reminder is not remembered and the
         * activity has not been paused; the dialog's buttons then continue the flow. Example:
         * first launch on Wi-Fi gives remembered=false and wasPaused=false, so the dialog shows
         * and the method returns.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            boolean isCostRemembered = getSharedPreferences
                    ("dlink_lite20", MODE_PRIVATE)
                    .getBoolean("isCostRemembered", false);

            if (WifiUtils.hasConnectedNetwork(LaunchActivity.this)
                    && !isCostRemembered && !wasPaused) {
                try {
                    costDialog.show();
                    // Returns so the portal check waits for the dialog's left button. If show()
                    // throws, control falls through to showWebView instead.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(logTag, "UpdateTask", "show dialog Exception");
                }
            }

            try {
                // If building the WebView throws, the Play Services check runs directly, so the
                // flow still reaches MainActivity or the Play Store.
                showWebView();
            } catch (Exception e) {
                checkPlayServices();
                e.printStackTrace();
            }

        }

        /**
         * 取得Test用json檔路徑
         */
        private String getTestCfgPath() {
            // Returns null at once on non-debuggable builds. Otherwise it returns the full path
            // only when the file exists as a regular file.
            String path = null;
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
                return null;
            try {
                if ((path = getTestDir() + "/" + cfgFileName) != null) {
                    File file = new File(path);
                    if (file != null && file.exists() && file.isFile()) {
                        return path;
                    }
                    path = null;
                }
            } catch (Exception e) {
                Logger.error(logTag, "getTestCfgPath", "getTestCfgPath exception, msg=");
                Logger.error(logTag, "getTestCfgPath", e.getMessage());
            }

            return path;
        }

        /**
         * Chooses a subfolder of the public Downloads folder by package name, ignoring case; any
         * package other than the two matched ones gets the default folder.
         */
        private String getTestDir() {
            String pkgName = getPackageName();
            Boolean isLitePlus = false;

            if (pkgName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0)
                isLitePlus = true;

            String defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

            if (pkgName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0)
                return defaultPath + "/mydlinkplus/cfg";

            if (pkgName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0)
                return defaultPath + "/mydlinkbaby/cfg";

            return defaultPath + "/mydlinklite/cfg";

        }

    }// end of Async Task

    /**
     * Returns "" rather than null when the file is missing or reading fails, because result is
     * assigned only after a full read. Callers treat empty text as "no config".
     */
    private String readCfgFile(String fileName) {

        String result = "";
        File fileData = new File(filesPath, fileName);
        if (fileData != null && fileData.exists()) {
            // read data
            try {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader(fileData));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                result = builder.toString();
                reader.close();

            } catch (Exception e) {
                Logger.error(logTag, "getCfgData", "getCfgData exception, msg=");
                Logger.error(logTag, "getCfgData", e.getMessage());

                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Checks five permissions in a fixed order and lists only the denied ones; an empty list means
     * every one is granted.
     */
    private void collectMissingPermissions() {
        missingPermissions.clear();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Precondition: collectMissingPermissions has just run. Request code 1001 must match the case
     * in onRequestPermissionsResult.
     */
    private void requestMissingPermissions() {

        // Request missing permissions
        String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 1001);
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1001);
        }
    }

    private void showPermissionDialog() {
        // Builds and shows the dialog only when none is on screen, so repeated denials and resumes
        // do not stack copies.
        if (permissionDialog == null || !permissionDialog.isShowing()) {

            // The "app_name" placeholder in the string resource is replaced with a display name
            // chosen by package, ignoring case.
            String target = getString(R.string.pop_need_permission_android);
            String newString = null;
            if (getPackageName().compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
                // lite plus
                newString = target.replace("app_name", "mydlink+");
            } else if (getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
                // baby
                newString = target.replace("app_name", "mydlink Baby Camera Monitor");
            }
            else {
                // default utils
                newString = target.replace("app_name", "mydlink Lite");
            }

            try {
                permissionDialog = createTwoButtonDialog(getString(R.string.settings), getString(R.string.ok), getString(R.string.INVALID_LID_TITLE),
                        newString, new ViewEventListener() {
                            @Override
                            public void onViewClick(View v) {
                                int id = v.getId();

                                // The left button opens this app's system details page so the user
                                // can grant permissions there. That pauses the activity, and
                                // onResume re-checks on return.
                                if (id == R.id.buttonL) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    permissionDialog.dismiss();

                                } else if (id == R.id.buttonR) {
                                    // Ok
                                    permissionDialog.dismiss();
                                    openMainActivity();
                                    return;
                                }
                            }

                            @Override
                            public void onCheckedChange(CompoundButton arg0, boolean arg1) {

                            }

                            @Override
                            public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                            }

                        }, false);

                // Passing false above makes the dialog non-cancelable, so only its two buttons
                // close it.
                permissionDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds but does not show a two-button dialog. Both button ids are registered so the listener
     * receives their clicks, and a null title hides both the title and its divider line.
     */
    public CustomDialog createTwoButtonDialog(String btn1Name, String btn2Name, String title, String message, ViewEventListener mViewEventListener, boolean cancelEnable) {

        // create the dialog first, then return it
        int layoutId = R.layout.custom_two_button_dialog2;
        List<Integer> viewIds = new ArrayList<Integer>();
        viewIds.add(R.id.buttonL);
        viewIds.add(R.id.buttonR);

        DialogConfig config = new DialogConfig();
        config.setLayoutId(layoutId);
        config.setViewIds(viewIds);
        CustomDialog dialog = new CustomDialog(this, config);

        dialog.registerListeners(mViewEventListener);
        dialog.setCancelable(cancelEnable);

        TextView text = (TextView) dialog.findViewById(R.id.customMessage);
        TextView customTitle = (TextView) dialog.findViewById(R.id.customTitle);
        LinearLayout customTitleLine = (LinearLayout) dialog.findViewById(R.id.title_line);
        Button buttonL = (Button) dialog.findViewById(R.id.buttonL);

        Button buttonR = (Button) dialog.findViewById(R.id.buttonR);

        buttonL.setText(btn1Name);
        buttonR.setText(btn2Name);
        buttonL.setTag(CustomDialog.CODE_1701);
        buttonR.setTag(CustomDialog.CODE_1700);

        text.setText(message);

        if (title == null) {
            customTitle.setVisibility(View.GONE);
            customTitleLine.setVisibility(View.GONE);
        } else {
            customTitle.setText(title);
            customTitle.setTag(CustomDialog.CODE_1705);
        }

        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1001 is handled. An empty grantResults, as for an interrupted request,
        // changes nothing.
        switch (requestCode) {
            case 1001: {

                if (grantResults.length > 0) {
                    // This result answers the prompt that paused the activity, so onResume does
                    // not check and launch a second time.
                    wasPaused = false;
                    List<String> deniedPermissions = new ArrayList<>();
                    // grantResults[i] answers permissions[i], so denied names are gathered by
                    // index.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            deniedPermissions.add(permissions[i]);
                        }
                    }

                    // All permission is granted.
                    if (deniedPermissions.size() == 0)
                        launchMainActivity();
                    else
                        showPermissionDialog();
                }
                break;
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so MainActivity opens directly.
     * Exceptions are logged, which leaves the user on this screen.
     */
    private void launchMainActivity() {
        try {

            if (Build.VERSION.SDK_INT >= 23) {
                collectMissingPermissions();

                if (missingPermissions.size() == 0) {
                    // open main
                    openMainActivity();
                } else {
                    requestMissingPermissions();
                }
            } else {
                // no runtime permissions, direct open main
                openMainActivity();
            }
        } catch (Exception e) {
            Logger.error(logTag, "launchMainActivity", "launchMainActivity exception, msg=");
            Logger.error(logTag, "launchMainActivity", e.getMessage());
        }
    }

    /**
     * finish() removes this screen from the back stack, so Back in MainActivity does not return
     * here.
     */
    void openMainActivity() {
        // clear old dialog preferences
        clearLegacyPrefs();

        Intent aboutIntent = new Intent();
        aboutIntent.setClass(this, MainActivity.class);
        startActivity(aboutIntent);
        finish();
    }

    private void ensureAppsDir() {
        // getFilesDir() creates the files folder if needed, which lets the single-level mkdir
        // below succeed.
        filesPath = getFilesDir().getPath(); // should be
        // /data/data/[package_name]/files
        appsPath = filesPath + "/apps/";
        File folder = new File(appsPath);
        // A plain file with the same name also counts as "not a usable folder".
        if (!folder.exists() || folder.isFile()) {
            folder.mkdir();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the pause for onResume and onPostExecute; see wasPaused.
        wasPaused = true;

    }
    
    /*
     * for show the portal page
     * */
	private void showWebView (){
        // The portal result chooses the path: a redirect to the regional host skips Play Services,
        // any other redirect or a 10-second silence checks Play Services, and a load error skips
        // it.
        WebView wv;
        wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient() {
        	// Stays true until a redirect or a load error; the timer thread reads it after 10
        	// seconds.
        	boolean timeOk = true;
        
        	@Override
        	public boolean shouldOverrideUrlLoading (WebView wv, String url) {
        		timeOk = false;
	        	if(url.toLowerCase().contains("www.portal.cn.example")){
	        		allowRetry = false;
					savePlayServiceSupported(false);
		            launchMainActivity();
	        	}else{
	        		checkPlayServices();
	        	}
	        	return true;
	        }

        	// Each page start launches its own 10-second timer. If timeOk is still true when it
        	// fires, checkPlayServices runs on that timer thread, and its once-only guard absorbs
        	// a second call.
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		/*
	             * Time out handle
	             */
	            Thread timeOut = new Thread(new Runnable(){

					@Override
					public void run() {
						try {
			                Thread.sleep(10000);
			            }catch (InterruptedException e) {
			                e.printStackTrace();
			            }
			            
			            if(timeOk){//timeout
							checkPlayServices();
			            }
					}
	            });
	            timeOut.start();
	        }
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
	           
	        }
        	
        	// A load error counts as "no Play Services" and goes straight to the permission step.
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            super.onReceivedError(view, errorCode, description, failingUrl);
	            timeOk = false;
	            savePlayServiceSupported(false);
	            launchMainActivity();
	        }
        	
        });
        // JavaScript is enabled for the page loaded below.
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        // The system property mydlink.portal.url points the check elsewhere (the portal stand-in).
        wv.loadUrl(System.getProperty("mydlink.portal.url", "http://www.portal.example"));
    }


	
	/** Check the device for Google Play Services. If it needs an update,
     * open the Google Play Store. */
    private void checkPlayServices() {

        // Set before any work, so a second call from the timer or the redirect handler returns at
        // once.
        if (googleServicesChecked)
            return;

        googleServicesChecked = true;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // On success, notification channels are created and FCM registration starts;
        // onTokenReceived then continues the launch.
        if (resultCode == ConnectionResult.SUCCESS) {

            savePlayServiceSupported(true);

            if (fcmListener != null) {
                createNotificationChannels();
                FcmManager.getInstance().register(this, fcmListener);
            } else {
            	// Without a listener nothing would receive a token, so support is recorded as
            	// false and the flow continues directly.
            	savePlayServiceSupported(false);
                launchMainActivity();
            }
        } else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || resultCode == ConnectionResult.SERVICE_UPDATING) {

            // go market
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                finish();
            } catch (ActivityNotFoundException anfe) {

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                if (webIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(webIntent);
                }
            }
        } else {

            // Any other result records no support and continues to the permission step.
            if (allowRetry) {
            	savePlayServiceSupported(false);
                launchMainActivity();
            } else {
            	savePlayServiceSupported(false);
                launchMainActivity();
            }
        }
    }
    
    /**
     * Writes the flag synchronously to the shared "dlink_lite20" file with commit().
     */
    private void savePlayServiceSupported(boolean isSupported){
    	SharedPreferences preferences = this.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isGooglePlayServiceSupported", isSupported).commit();
    }

    /**
     * Matches the package exactly and with case, unlike the case-insensitive checks elsewhere;
     * unknown packages keep LITE_RETAIL. For example, a match on packageNames[3] stores
     * productTypes[3], which is LITE_CMSD.
     */
    private void saveProductType() {
        String packageName = getPackageName();
        AppType type = AppType.LITE_RETAIL;

        for (int i = 0, size = packageNames.length; i < size; ++i) {
            if (packageName.compareTo(packageNames[i]) == 0) {
                type = productTypes[i];
                break;
            }
        }

        SharedPreferences preferences = this.getSharedPreferences(
                "dlink_lite20", Context.MODE_PRIVATE);
        // Stores the enum name, such as "LITE_RETAIL", under "id_APPVer".
        preferences.edit().putString("id_APPVer", type.name()).commit();
    }

    private void reportAppVersion() {
        try {
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName.replace(".", ""); // "1.6.0" -> "160"
            // Sends one analytics event with value 1. Failures are printed and never stop the
            // launch.
            AnalyticsTracker.getInstance(context).sendEvent("Launch", "App_Version", versionName, 1L);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates two channels on API 26 and later. Creating a channel with an id that already exists
     * updates it rather than adding a second one.
     */
    private void createNotificationChannels() {
        // Create notify channels for Android O or later
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("notify_channel_id",
                    "notify_channel_name",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("notify_channel_desc");
            if (nm != null)
                nm.createNotificationChannel(channel);

            channel = new NotificationChannel("record_channel_id",
                    "record_channel_name",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("record_channel_desc");
            if (nm != null)
                nm.createNotificationChannel(channel);
        }
    }

}
