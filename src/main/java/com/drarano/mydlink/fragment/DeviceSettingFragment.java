/*
 * Shows a settings list for one camera and keeps it in step with the camera's own state. When the
 * view is created, the adapter is filled with rows known at once; then one request per supported
 * feature goes to the camera's command facade. Each async answer is posted to ActionHandler, which
 * stores the value, sets the matching "updated" flag and rebuilds the list, so a row appears only
 * once its state is known. Taps are routed by row id through ItemClickListener, which opens a
 * sub-screen, flips a local preference, or sends a set request whose answer again returns through
 * the handler.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarano.framework.http.ImageGetter;
import com.drarano.framework.camera.BitmapController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.DateTimeController;
import com.drarano.framework.camera.DeviceInfoController;
import com.drarano.framework.camera.ExtenderModeController;
import com.drarano.framework.camera.MotionDetectionController;
import com.drarano.framework.camera.RecordInfo;
import com.drarano.framework.camera.RecordingController;
import com.drarano.framework.camera.SoundDetectionController;
import com.drarano.framework.camera.SystemToolsController;
import com.drarano.framework.camera.TempDetectionController;
import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.nusp.model.CameraModels.ModelInfo;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.ui.BaseListFragment.ListRefreshTexts;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.common.ItemModel;
import com.drarano.mydlink.common.TimezoneUtil;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.playback.PlaybackMainLandFragment;
import com.drarano.connection.ApiFactory;
import com.drarano.view.PrefsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceSettingFragment extends BaseListFragment implements EventListener {
   private static String TAG = "CamSettings";
   /**
    * Each "Updated" flag starts false and is set only by ActionHandler once the camera has
    * answered the matching request; refreshItems adds the matching row only when its flag is true.
    * The "On" flags hold the last state read, which sets the row's checkbox icon.
    */
   public boolean motionUpdated,
                  soundUpdated,
                  tempUpdated,
                  wifiUpdated,
                  timezoneUpdated,
                  lullabyLedOn,
                  lullabyLedUpdated,
                  extenderUpdated,
                  privacyModeOn,
                  privacyModeUpdated,
                  startupChimeOn, 
                  startupChimeUpdated,
                  backgroundAudioOn;
   /**
    * Holds the mode number last reported by the camera; refreshItems renders 1 as a disabled
    * unchecked row with a notice, 2 as enabled and unchecked, 3 as checked with the address shown,
    * and any other value as a plain unchecked row.
    */
   public int extenderModeState;
   /**
    * Private preferences file "CAMDATA", opened in createAdapter; it holds the PT reverse flag for
    * every camera and the baby-cam detection flags keyed per camera.
    */
   private SharedPreferences prefs;
   private ControlListAdapter itemAdapter;
   /**
    * Row list the adapter displays; createAdapter and refreshItems both clear and refill it, and
    * the two tip helpers add to or remove from it in place.
    */
   private List<ItemInfo> items = null;
   /**
    * paused turns true in onPause and stops fetchCameraStates from reloading the timezone list;
    * extenderActive is true after a set request and false after a plain read of the extender mode.
    */
   private boolean paused = false, extenderActive = false;
   /**
    * Timezone list loaded for the camera's vendor; the datetime callback searches it for the entry
    * whose index matches the camera's value.
    */
   private List<TimezoneUtil.TimezoneEntry> timezones = null;
   private TimezoneUtil.TimezoneEntry selectedTimezone = null;
   private CustomDialog renameDialog, photoDialog, alertDialog;
   /**
    * Every camera callback posts here instead of touching the list directly, so all row changes
    * run in handleMessage on the looper of the thread that built the fragment.
    */
   private final ActionHandler actionHandler = new ActionHandler(this);
   /**
    * Feature switches for this camera, assigned in createAdapter; fetchCameraStates and
    * refreshItems read it, so both rely on createAdapter having run first.
    */
   private ModelInfo cameraCapabilities;
   private AppState cameraData;
   private CommandFacade cameraApi;
   /**
    * Shared config object taken from the app state; ActionHandler writes the detection states into
    * its fields and the record info and wireless callbacks fill others, which refreshItems then
    * reads.
    */
   private CameraConfig cameraStatus;
   private ViewState cameraInfo;
   /**
    * Name typed in the rename dialog, kept in a field because the async rename callbacks read it
    * after the dialog is gone.
    */
   private String newDeviceName;
   /**
    * Text returned with the extender mode answer; refreshItems shows it in brackets when the mode
    * is 3.
    */
   private String extenderAddress;
   
   /**
    * A fresh instance starts with every feature unread, so only the always-known rows are shown
    * until answers arrive.
    */
   public DeviceSettingFragment() {
      motionUpdated = false;
      soundUpdated = false;
      tempUpdated = false;
      wifiUpdated = false;
      timezoneUpdated = false;
      lullabyLedOn = false;
      lullabyLedUpdated = false;
      extenderUpdated = false;
      privacyModeOn = false;
      privacyModeUpdated = false;
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      // The camera's app state, its device view and its config are read before super.onCreateView
      // so that createAdapter and fetchCameraStates, which read these fields, find them set.
      cameraData = (AppState)getData("id_camera_data");
      cameraInfo = cameraData.getDevice();
      cameraStatus = cameraData.getConfig();
      // The command facade is looked up by the camera's MAC address; if the factory returns null,
      // fetchCameraStates sends no requests at all.
      cameraApi = ApiFactory.getInstance().getCommandFacade(cameraInfo.getMacAddress());
      
      View view = super.onCreateView(inflater, container, savedInstanceState);
      
      // Starts every async state request; each answer later triggers refreshItems through
      // ActionHandler.
      fetchCameraStates();
      
      // When this same instance builds its view again and some states were already read earlier,
      // the full list is rebuilt at once instead of showing only the basic rows until new answers
      // arrive.
      if((motionUpdated) || (soundUpdated) || (tempUpdated) || (wifiUpdated) ||
            (timezoneUpdated) || (lullabyLedUpdated) || (extenderUpdated) || 
            (privacyModeUpdated)) {
         refreshItems();
      }
      
      return view;
   }

   @Override
   protected ListAdapter createAdapter(){
      if (itemAdapter == null) {
         items = new ArrayList<ItemInfo>();
         itemAdapter = new ControlListAdapter(getActivity(), items);
      }
      itemAdapter.setEventListener(new ItemClickListener());
      prefs = getActivity().getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
      // A shared camera uses its options as the feature set instead of its model info, so the rows
      // offered depend on how this user holds the camera.
      cameraCapabilities = cameraInfo.modelInfo;
      if(cameraInfo.isShared())
         cameraCapabilities = cameraInfo.options;
      // Group General Info
      int key = 0;
      ItemInfo item;
      items.clear();
      if(cameraData.isNightModeOn()) {
         key = 1;
      }
      // In night mode the list's dividers are removed, in addition to the key shift.
      if(key == 1) {
         getListView().setDivider(null);
         getListView().setDividerHeight(0);
      }
      ItemModel group = new ItemModel();
      group.setTitle(getString(R.string.general_info));
      group.setEnabled(false);
      // The value given to setExtra is the row id that findItemById, indexOfItemById and
      // ItemClickListener match on; 0 marks headers and notes that no click branch handles.
      item = new ItemInfo(0 + key, group);
      item.setExtra(0);
      items.add(item);
      // Device Name
      ItemModel device = new ItemModel();
      device.setTitle(getString(R.string.ipcam_info_device_name));
      device.setDetail(cameraInfo.getName());
      // Falls back to icon resource 0 when no custom or default image is available for this
      // camera.
      Bitmap customBit = AppUtils.getDeviceImage(getActivity(), cameraData);
      if(customBit == null) {
         device.setIconRes(0);
      } else {
         device.setIconBitmap(customBit);
      }
      item = new ItemInfo(2 + key, device);
      item.setExtra(1);
      items.add(item);
      // Group Trigger Event
      if(cameraCapabilities.motionDetection || cameraCapabilities.soundDetection || cameraCapabilities.tempDetection) {
         ItemModel section = new ItemModel();
         section.setTitle(getString(R.string.event_trigger_titile));
         section.setEnabled(false);
         item = new ItemInfo(0 + key, section);
         item.setExtra(0);
         items.add(item);
      }
      // Group More Setting
      ItemModel more = new ItemModel();
      more.setTitle(getString(R.string.camera_more_setting));
      more.setEnabled(false);
      item = new ItemInfo(0 + key, more);
      item.setExtra(0);
      items.add(item);
      // BabyCam detection
      if(cameraInfo.options.babyCamDetection) {
         ItemModel babycam = new ItemModel();
         babycam.setTitle(getString(R.string.babycam_status_setting_txt));
         babycam.setDetail("");
         // The MAC is stripped of colons and lowercased to build a per-camera key, e.g. "AB:CD"
         // gives "abcd", so the preference key reads "babycamdetectionabcd"; a missing key counts
         // as enabled.
         String macTmp = cameraInfo.getMacAddress().replace(":", "").toLowerCase();
         if(prefs.getBoolean("babycamdetection"+macTmp, true)) { 
            babycam.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            babycam.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         item = new ItemInfo(4 + key, babycam);
         item.setExtra(9);
         items.add(item);
      }
      // APP confirm password
      if(cameraInfo.isShared()) {
         ItemModel password = new ItemModel();
         password.setTitle(getString(R.string.confirm_password));
         password.setDetail("");
         if(PrefsHelper.isPasswordConfirmed(getActivity(),
               cameraInfo.getMacAddress())) { 
            password.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            password.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         item = new ItemInfo(4 + key, password);
         item.setExtra(10);
         items.add(item);
         ItemModel remember = new ItemModel();
         remember.setTitle(getString(R.string.camera_settings_remember_me_description));
         // A note row, id 0, placed right after the checkbox to explain it; taps on it match no
         // branch in ItemClickListener.
         item = new ItemInfo(10 + key, remember);
         item.setExtra(0);
         items.add(item);
      }
      // APP full duplex
      if((cameraInfo.options.speaker) && 
            (cameraInfo.options.microphone)) {
         ItemModel duplex = new ItemModel();
         duplex.setTitle(getString(R.string.full_duplex));
         duplex.setDetail("");
         boolean mFullDuplex = AppUtils.getTwoWayAudioEnabled(getActivity(),
                                          cameraInfo.getMacAddress());
         if(mFullDuplex) { 
            duplex.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            duplex.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         item = new ItemInfo(4 + key, duplex);
         item.setExtra(11);
         items.add(item);
         // Adds the explanatory tip row with id 12 under the duplex row when two-way audio is on.
         if(mFullDuplex) {
            updateFullDuplexTip(true);
         }
      }
      return itemAdapter;
   }
   
   /**
    * Rebuilds the whole list from scratch each time any state answer arrives, in the same section
    * order as createAdapter but with the rows gated by the "updated" flags. It ends with setItems
    * so the adapter redraws; calling it before createAdapter has set cameraCapabilities would
    * fail.
    */
   private void refreshItems() {
      if (itemAdapter == null) {
         items = new ArrayList<ItemInfo>();
         itemAdapter = new ControlListAdapter(getActivity(), items);
      }
      // Group General Info
      int key = 0;
      ItemInfo item;
      items.clear();
      if(cameraData.isNightModeOn()) {
         key = 1;
      }
      if(key == 1) {
         getListView().setDivider(null);
         getListView().setDividerHeight(0);
      }
      ItemModel group = new ItemModel();
      group.setTitle(getString(R.string.general_info));
      group.setEnabled(false);
      item = new ItemInfo(0 + key, group);
      item.setExtra(0);
      items.add(item);
      // Device Name
      ItemModel device = new ItemModel();
      device.setTitle(getString(R.string.ipcam_info_device_name));
      device.setDetail(cameraInfo.getName());
      Bitmap customBit = AppUtils.getDeviceImage(getActivity(), cameraData);
      if(customBit == null) {
         device.setIconRes(0);
      } else {
         device.setIconBitmap(customBit);
      }
      item = new ItemInfo(2 + key, device);
      item.setExtra(1);
      items.add(item);
      // Group Trigger Event
      if(cameraCapabilities.motionDetection || cameraCapabilities.soundDetection || cameraCapabilities.tempDetection) {
         ItemModel section = new ItemModel();
         section.setTitle(getString(R.string.event_trigger_titile));
         section.setEnabled(false);
         item = new ItemInfo(0 + key, section);
         item.setExtra(0);
         items.add(item);
      }
      // Motion Detection
      if(cameraCapabilities.motionDetection == true && motionUpdated) {
         ItemModel ability = new ItemModel();
         if (cameraCapabilities.pir) {
            ability.setTitle(getString(R.string.motion_detection_with_pir));
         } else {
            ability.setTitle(getString(R.string.motion_detection));
         }
         if (cameraStatus.wifiChannel == 1) {
            if (cameraStatus.flipped && cameraStatus.volume == 1) {
               ability.setDetail(getString(R.string.RECORDING_BY_MD));
            } else {
               ability.setDetail(getString(R.string.enable));
            }
         } else if (cameraStatus.wifiChannel == 0){
            ability.setDetail(getString(R.string.disabled));
         } else {
            ability.setDetail("");
         }
         ability.setRightIconRes(R.drawable.online_setup_prev_button);
         ability.setEnabled(true);
         item = new ItemInfo(4 + key, ability);
         item.setExtra(4);
         items.add(item);
         // The last detection row in the section hides its divider; motion is last when neither
         // sound nor temperature is supported, judged by the feature set, not by which answers
         // have arrived.
         if(!cameraCapabilities.soundDetection && !cameraCapabilities.tempDetection) {
            ability.setDividerVisible(false);
         }
      }
      // Sound Detection
      if(cameraCapabilities.soundDetection == true && soundUpdated) {
         ItemModel sound = new ItemModel();
         sound.setTitle(getString(R.string.sound_detection));
         if (cameraStatus.ptzPreset == 1) {
            if (cameraStatus.flipped && cameraStatus.saturation == 1) {
               sound.setDetail(getString(R.string.RECORDING_BY_SD));
            } else {
               sound.setDetail(getString(R.string.enable));
            }
         } else if (cameraStatus.ptzPreset == 0) {
            sound.setDetail(getString(R.string.disabled));
         } else {
            sound.setDetail("");
         }
         sound.setRightIconRes(R.drawable.online_setup_prev_button);
         sound.setEnabled(true);
         item = new ItemInfo(4 + key, sound);
         item.setExtra(5);
         items.add(item);
         if(!cameraCapabilities.tempDetection) {
            sound.setDividerVisible(false);
         }
      }
      // Temperature Detection
      if(cameraCapabilities.tempDetection == true && tempUpdated) {
         ItemModel temperature = new ItemModel();
         temperature.setTitle(getString(R.string.temp_detection));
         if (cameraStatus.alarmId == 1) {
            temperature.setDetail(getString(R.string.enable));
         } else if (cameraStatus.alarmId == 0) {
            temperature.setDetail(getString(R.string.disabled));
         } else {
            temperature.setDetail("");
         }
         temperature.setRightIconRes(R.drawable.online_setup_prev_button);
         temperature.setEnabled(true);
         item = new ItemInfo(4 + key, temperature);
         item.setExtra(6);
         items.add(item);
         temperature.setDividerVisible(false);
      }
      // Group More Setting
      ItemModel more = new ItemModel();
      more.setTitle(getString(R.string.camera_more_setting));
      more.setEnabled(false);
      item = new ItemInfo(0 + key, more);
      item.setExtra(0);
      items.add(item);
      // WiFi Setting
      if(cameraCapabilities.wifiSetting == true && wifiUpdated) {
         ItemModel wifi = new ItemModel();
         wifi.setTitle(getString(R.string.wifi_setting));
         wifi.setDetail("");
         wifi.setRightIconRes(R.drawable.online_setup_prev_button);
         wifi.setEnabled(true);
         item = new ItemInfo(4 + key, wifi);
         item.setExtra(3);
         items.add(item);
      }
      // Timezone
      if(timezoneUpdated) {
         ItemModel zone = new ItemModel();
         zone.setTitle(getString(R.string.timezone));
         TimezoneUtil.TimezoneEntry tmpZone = TimezoneUtil.getInstance().getSelectedTimezone();
         if(tmpZone != null) {
            zone.setDetail(tmpZone.name);
         } else {
            zone.setDetail(selectedTimezone.name);
         }
         zone.setRightIconRes(R.drawable.online_setup_prev_button);
         zone.setEnabled(true);
         item = new ItemInfo(4 + key, zone);
         item.setExtra(2);
         items.add(item);
      }
      // Change Password
      if(cameraCapabilities.changePassword) {
         ItemModel rename = new ItemModel();
         rename.setTitle(getString(R.string.title_change_dev_password));
         rename.setDetail("");
         rename.setRightIconRes(R.drawable.online_setup_prev_button);
         rename.setEnabled(true);
         item = new ItemInfo(4 + key, rename);
         item.setExtra(16);
         items.add(item);
      }
      // Startup Chime
      if(cameraCapabilities.changePassword && startupChimeUpdated) {
         ItemModel startup = new ItemModel();
         startup.setTitle(getString(R.string.sw_startupchime));
         startup.setDetail("");
         if(startupChimeOn) { 
            startup.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            startup.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         startup.setEnabled(true);
         item = new ItemInfo(4 + key, startup);
         item.setExtra(17);
         items.add(item);
         ItemModel eclipseBaby = new ItemModel();
         eclipseBaby.setTitle(getString(R.string.lbl_startup_chime));
         item = new ItemInfo(10 + key, eclipseBaby);
         item.setExtra(0);
         items.add(item);
      }
      // Background Audio
      if(getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0 && 
            cameraCapabilities.changePassword) {
         ItemModel audio = new ItemModel();
         audio.setTitle(getString(R.string.background_audio));
         audio.setDetail("");
         if (backgroundAudioOn) {
            audio.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            audio.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         audio.setEnabled(true);
         item = new ItemInfo(4 + key, audio);
         item.setExtra(18);
         items.add(item);
      }
      // Lullaby LED
      if(cameraCapabilities.led && lullabyLedUpdated) {
         ItemModel led = new ItemModel();
         led.setTitle(getString(R.string.LABEL_SWITCH_LED));
         led.setDetail("");
         if(lullabyLedOn) { 
            led.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            led.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         led.setEnabled(true);
         item = new ItemInfo(4 + key, led);
         item.setExtra(7);
         items.add(item);
      }
      // APP reverse PT
      if(cameraCapabilities.ptz) {
         ItemModel reverse = new ItemModel();
         reverse.setTitle(getString(R.string.ptz_move_setting_txt));
         reverse.setDetail("");
         // The PT reverse flag is one key for all cameras, defaulting to true, followed by an
         // explanatory note.
         if(prefs.getBoolean("ptzreversed", true)) { 
            reverse.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            reverse.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         item = new ItemInfo(4 + key, reverse);
         item.setExtra(8);
         items.add(item);
         ItemModel txtReverse = new ItemModel();
         txtReverse.setTitle(getString(R.string.ptz_move_setting_txt_tip));
         txtReverse.setEnabled(true);
         item = new ItemInfo(10 + key, txtReverse);
         item.setExtra(0);
         items.add(item);
      }
      // BabyCam detection
      if(cameraInfo.options.babyCamDetection) {
         ItemModel babycam = new ItemModel();
         babycam.setTitle(getString(R.string.babycam_status_setting_txt));
         babycam.setDetail("");
         String macTmp = cameraInfo.getMacAddress().replace(":", "").toLowerCase();
         if(prefs.getBoolean("babycamdetection"+macTmp, true)) { 
            babycam.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            babycam.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         item = new ItemInfo(4 + key, babycam);
         item.setExtra(9);
         items.add(item);
      }
      // APP confirm password
      if(cameraInfo.isShared()) {
         ItemModel password = new ItemModel();
         password.setTitle(getString(R.string.confirm_password));
         password.setDetail("");
         if(PrefsHelper.isPasswordConfirmed(getActivity(),
               cameraInfo.getMacAddress())) { 
            password.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            password.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         item = new ItemInfo(4 + key, password);
         item.setExtra(10);
         items.add(item);
         ItemModel remember = new ItemModel();
         remember.setTitle(getString(R.string.camera_settings_remember_me_description));
         item = new ItemInfo(10 + key, remember);
         item.setExtra(0);
         items.add(item);
      }
      // APP Camera Extender Mode
      if(cameraCapabilities.extenderMode && extenderUpdated) {
         ItemModel extend = new ItemModel();
         extend.setTitle(getString(R.string.camera_extender_mode));
         if(extenderModeState == 1) {
            extend.setDetail("");
            extend.setRightIconRes(R.drawable.all_checkbox_uncheck);
            extend.setEnabled(false);
            updateExtenderNotice(true);
            updateExtenderState();
         } else if(extenderModeState == 2) {
            extend.setDetail("");
            extend.setRightIconRes(R.drawable.all_checkbox_uncheck);
            extend.setEnabled(true);
            updateExtenderNotice(false);
            updateExtenderState();
         } else if(extenderModeState == 3) {
            extend.setDetail("["+extenderAddress+"]");
            extend.setRightIconRes(R.drawable.all_checkbox_check);
            extend.setEnabled(true);
            updateExtenderNotice(false);
            updateExtenderState();
         } else {
            extend.setDetail("");
            extend.setRightIconRes(R.drawable.all_checkbox_uncheck);
            extend.setEnabled(true);
         }
         item = new ItemInfo(4 + key, extend);
         item.setExtra(13);
         items.add(item);
      }
      // APP full duplex
      if((cameraInfo.options.speaker) && 
            (cameraInfo.options.microphone)) {
         ItemModel duplex = new ItemModel();
         duplex.setTitle(getString(R.string.full_duplex));
         duplex.setDetail("");
         boolean mFullDuplex = AppUtils.getTwoWayAudioEnabled(getActivity(),
                                          cameraInfo.getMacAddress());
         if(mFullDuplex) { 
            duplex.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            duplex.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         item = new ItemInfo(4 + key, duplex);
         item.setExtra(11);
         items.add(item);
         if(mFullDuplex) {
            updateFullDuplexTip(true);
         }
      }
      // Camera Privacy Mode
      if(cameraCapabilities.privacyMode && privacyModeUpdated) {
         ItemModel privacy = new ItemModel();
         privacy.setTitle(getString(R.string.privacy_mode));
         privacy.setDetail("");
         if (privacyModeOn) { 
            privacy.setRightIconRes(R.drawable.all_checkbox_check);
         } else {
            privacy.setRightIconRes(R.drawable.all_checkbox_uncheck);
         }
         privacy.setEnabled(true);
         item = new ItemInfo(4 + key, privacy);
         item.setExtra(15);
         items.add(item);
      }
      // Hands the refilled list to the adapter so the view redraws with the new rows.
      itemAdapter.setItems(items);
   }

   /**
    * Sends one read request per supported feature. Each callback turns the answer into a message
    * for ActionHandler, where msg.what carries the state and msg.obj names what it is; a failed
    * read is only logged, so its row stays hidden.
    */
   private void fetchCameraStates() {
      if(cameraApi != null) {
         // Request SD card record info
         if(cameraCapabilities.sdRecord && !cameraCapabilities.recordInfoUnsupported) {
            cameraApi.getRecordInfo(new RecordingController.RecordInfoCallback() {
               @Override
               public void onRecordInfo(RecordInfo config) {
                  if (config != null) {
                     Logger.info(TAG, "getSDcardRecordInfo", "result by motion = " + config.getByMotion());
                     Logger.info(TAG, "getSDcardRecordInfo", "result by sound = " + config.getBySound());
                     try {
                        // The record info is published through setData under a key that onDestroy
                        // clears again.
                        setData("id_camera_recordinfo", config);
                        cameraStatus.flipped = config.isRecordEnable();
                        if (cameraCapabilities.motionDetection && cameraCapabilities.motionDetection) {
                           if (config.getByMotion() != null) {
                              // The motion record flag arrives as a string, e.g. "1" gives volume
                              // 1; a non-numeric string throws NumberFormatException, which the
                              // catch below logs, leaving later fields unset.
                              cameraStatus.volume = Integer.valueOf(config.getByMotion());
                           }
                        }

                        if (cameraCapabilities.soundDetection
                              & (config.getBySound() != null)) {
                           cameraStatus.saturation = Integer.valueOf(config
                                 .getBySound());
                        }
                     } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.error(TAG, "getSDcardRecordInfo",
                              ex.getMessage());
                     }
                  }
               }
               
            });
         }
         
         // Request Sound detection states
         if(cameraCapabilities.soundDetection) {
            cameraApi.getSoundDetection(new SoundDetectionController.SoundLevelCallback() {
               
               @Override
               public void onLevel(int nState) {
                  // A level of -1 marks a failed read; any other value is posted as the sound
                  // state.
                  if (nState == -1) {
                     Logger.info(TAG, "getSoundDetectionSwitch", "failed");
                  } else {
                     actionHandler.sendMessage(actionHandler.obtainMessage(nState, MessageType.SOUNDMODE));
                  }
               }
            });
         }
         
         // Request Motion detection states
         if(cameraCapabilities.motionDetection) {
            cameraApi.getMotionDetection(new MotionDetectionController.MotionIndexListener() {
               
               @Override
               public void onIndex(int nState) {
                  if (nState == -1) {
                     Logger.info(TAG, "getMotionDetectionSwitch", "failed");
                  } else {
                     actionHandler.sendMessage(actionHandler.obtainMessage(nState, MessageType.MOTIONMODE));
                  }
               }
            });
         }
         
         // Request Temperature detection states
         if(cameraCapabilities.tempDetection) {
            cameraApi.getTempDetection(new TempDetectionController.ThermalSwitchCallback() {
               
               @Override
               public void onSwitchState(int nState) {
                  if (nState == -1) {
                     Logger.info(TAG, "getTempDetectionSwitch", "failed");
                  } else {
                     actionHandler.sendMessage(actionHandler.obtainMessage(nState, MessageType.TEMPMODE));
                  }
               }
            });
         }
         
         // Request Lullaby Camera LED status
         if(cameraCapabilities.led) {
            cameraApi.getLed(new SystemToolsController.ConfigCallback() {
               @Override
               public void onConfig(Map<String, String> config) {
                  if(config == null) {
                     Logger.info(TAG, "getLED", "return null");
                  } else {
                     // The LED reply maps "on" to 1 and any other present value to 0; if the key
                     // is missing no message is posted and the LED row stays hidden.
                     String strLightLED = config.get(SystemToolsController.ledKey);
             
                     if (strLightLED != null) {
                        if (strLightLED.equals("on")) {
                           actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.LULLABY_LED));
                        } else {
                           actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.LULLABY_LED));
                        }
                     }
                  }
               }
            });
         }
         
         // Request Camera Privacy mode
         if(cameraCapabilities.privacyMode) {
            try {
               // The shared privacy flag is reset to false before asking, so other readers see off
               // until a positive answer arrives.
               setData("id_camera_privacy_mode", Boolean.valueOf(false));
               cameraApi.getPrivacyMode(new SystemToolsController.ConfigCallback() {
                  @Override
                  public void onConfig(Map<String, String> config) {
                     if(config != null) {
                        String strPrivacyMode = config.get("enable");
                        if(strPrivacyMode != null) {
                           strPrivacyMode = strPrivacyMode.toLowerCase();
                           // The value is lowercased first, so "1", "yes" and "YES" all count as
                           // on and every other present value counts as off.
                           if((strPrivacyMode.equals("1") || strPrivacyMode.equals("yes"))) {
                              setData("id_camera_privacy_mode", Boolean.valueOf(true));
                              actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.GET_PRIVACYMODE));
                           } else {
                              setData("id_camera_privacy_mode", Boolean.valueOf(false));
                              actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.GET_PRIVACYMODE));
                           }
                        }
                     }
                  }
               });
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         // Request StartUp Chime mode
         if(cameraCapabilities.changePassword) {
            try {
               // The startup chime answer uses the same "enable" key and the same "1"/"yes" rule
               // as privacy mode.
               cameraApi.getStartupChime(new SystemToolsController.ConfigCallback() {
                  @Override
                  public void onConfig(Map<String, String> config) {
                     if(config != null) {
                        String strPrivacyMode = config.get("enable");
                        if(strPrivacyMode != null) {
                           strPrivacyMode = strPrivacyMode.toLowerCase();
                           if((strPrivacyMode.equals("1") || strPrivacyMode.equals("yes"))) {
                              actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.GET_STARTUP_CHIME));
                           } else {
                              actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.GET_STARTUP_CHIME));
                           }
                        }
                     }
                  }
               });
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

        // Request Background Audio mode
        if(getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0 && 
              cameraCapabilities.changePassword) {
           try {
              // Background audio is read from local storage and posted through the handler like
              // the camera answers, so the row is still built by refreshItems.
              if (AppUtils.getBabyAudioEnabled(getActivity(),
                    cameraInfo.getMacAddress())) { 
                 actionHandler.sendMessage(actionHandler.obtainMessage(1, MessageType.GET_BACKGROUND_AUDIO));
              } else {
                 actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.GET_BACKGROUND_AUDIO));
              }
           } catch (Exception ex) {
              ex.printStackTrace();
           }
        }
         
         // Request Extender Mode
         if(cameraCapabilities.extenderMode) {
            cameraApi.getExtenderMode(new ExtenderModeController.ExtenderModeListener(){
               @Override
               public void onMode(int nMode, String strResult) {
                  // A plain read clears extenderActive, while a set request's answer sets it, so
                  // the flag records where the latest mode came from.
                  extenderActive = false;
                  extenderAddress = strResult;
                  actionHandler.sendMessage(actionHandler.obtainMessage(nMode, MessageType.EXTENDERMODE));
               }
            });
         }
         
         // Request WIFI Information
         if(cameraCapabilities.wifiSetting) {
            cameraApi.getWireless(new WirelessController.MapCallback() {
               @Override
               public void onSuccess(Map<String, String> config) {
                  if(config == null) {
                     Logger.info(TAG, "getDeviceWireless", "return null");
                  } else {
                     String enableStr = config
                           .get("enable");
                     // Two key names are accepted for the enabled state; "on", "0" or "yes" set
                     // autoReconnect true and any other present value sets it false, while a
                     // missing value leaves the field as it was.
                     if (enableStr == null) {
                        enableStr = config
                              .get("WirelessDisable");
                     }
                     if (enableStr != null) {
                        if (enableStr.equals("on") 
                              || enableStr.equals("0")
                              || enableStr.equals("yes"))
                        {
                           cameraStatus.autoReconnect = true;
                        } else {
                           cameraStatus.autoReconnect = false;
                        }
                     }

                     String ssidStr = config
                           .get("essid");
                     if (ssidStr == null) {
                        ssidStr = config
                              .get("SSID");
                     }
                     if (ssidStr != null) {
                        // The camera's SSID is stored in serialNumber, which the Wi-Fi row click
                        // later compares with the phone's current SSID.
                        cameraStatus.serialNumber = ssidStr;
                     }

                     // The Wi-Fi row has no detail text, so only the arrival of the answer is
                     // signalled, with what set to 0.
                     actionHandler.sendMessage(actionHandler.obtainMessage(0,
                           MessageType.WIFI_INFO));
                  }
               }
               @Override
               public void onFailure() {
                  Logger.info(TAG, "getDeviceWireless", "onGetWirelessFail");
               }
            });
         }
         
         // Load the timezone list
         if(!paused) {
            timezones = TimezoneUtil.loadTimezoneList(getActivity(),
                  cameraInfo.getVendor());
            TimezoneUtil.getInstance().setTimezones(timezones);
         }
         
         // Request DateTime
         cameraApi.getDateTime(new DateTimeController.DateTimeMapListener() {
            @Override
            public void onResult(Map<String, String> datetime) {
               Logger.info(TAG, "getCameraDatetime", "return "+datetime);
               if(datetime == null) {
                  Logger.info(TAG, "getCameraDatetime", "return null");
               } else {
                  // read timezone from datetime endpoint
                  String timezoneIndex = datetime
                        .get("timezone");
                  // The timezone index may come under either key; it is compared with each entry's
                  // index by string equality and the first match becomes the selected timezone,
                  // both here and in the singleton.
                  if (timezoneIndex == null) {
                     timezoneIndex = datetime
                           .get("TimeZoneIndex");
                  }
                  if (timezoneIndex != null) {
                     Iterator<TimezoneUtil.TimezoneEntry> iterator = timezones
                           .iterator();
                     while (iterator.hasNext()) {
                        TimezoneUtil.TimezoneEntry entry = iterator.next();
                        if (entry.index.equals(timezoneIndex)) {
                           selectedTimezone = entry;
                           TimezoneUtil.getInstance().setSelectedTimezone(entry);
                           break;
                        }
                     }
                     // The TIMEZONE message is posted whenever an index was returned, whether or
                     // not an entry matched it.
                     actionHandler.sendMessage(actionHandler.obtainMessage(0,
                           MessageType.TIMEZONE));
                  }
               }
            }
         });
      }
   }

   /**
    * Pushes the current row list to the adapter after an in-place change to a row's model.
    */
   private void updateAdapter(){
      itemAdapter.setItems(items);
   }
   
   /**
    * Opens the rename dialog unless one is already showing, so repeated taps do not stack dialogs.
    * Saving sets the name on the camera first; the remote rename and the result handling run in
    * that callback.
    */
   private void showRenameDialog() {
      if(renameDialog != null && renameDialog.isShowing()) {
         Logger.info(TAG, "ShowEditNameDialog", "mEditNameDialog exists");
      } else {
         LayoutInflater inflater = LayoutInflater.from(getActivity());
         View view = inflater.inflate(R.layout.popup_input, null);
         TextView textTips = (TextView) view.findViewById(R.id.textTips);
         textTips.setText(getString(R.string.rename_input_tip));
         final EditText nameInput = (EditText) view.findViewById(R.id.editInput);
         nameInput.setText(cameraInfo.getName());
         TextView nameFrom = (TextView) view.findViewById(R.id.textMessage);
         nameFrom.setVisibility(View.GONE);
         renameDialog = ((DialogHost)this.getActivity()).createContentDialog(view, getString(R.string.camera_setting_rename),
               getString(R.string.cancel), getString(R.string.done),
               new CustomDialog.ViewEventListener() {
                  @Override
                  public void onViewClick(View view) {
                     // The button tag tells the buttons apart: CODE_1701 only closes the dialog
                     // and CODE_1700 saves.
                     if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
                        renameDialog.dismiss();
                     } else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
                        // A name that is blank after trimming is ignored and the dialog stays
                        // open; otherwise the text is kept untrimmed, so " cam " is saved with its
                        // spaces.
                        if(nameInput.getText().toString().trim().length() > 0) {
                           newDeviceName = nameInput.getText().toString();
                           InputMethodManager inputManager = (InputMethodManager) 
                                 getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                           inputManager.hideSoftInputFromWindow(
                                 nameInput.getWindowToken(),
                                 0);
                           renameDialog.dismiss();
                           // An unchanged name closes the dialog without any request or waiting
                           // view.
                           if(!(cameraInfo.getName().equals(newDeviceName))) {
                              // The waiting view is hidden later by RENAMESUCCESS or C_RENAMEFAIL;
                              // if neither arrives in time, the timeout posts WaitView_Timeout,
                              // which shows an alert.
                              WaitViewHelper.showWaitViewWithCallback(getActivity(), true, 
                                    getString(R.string.saving), WaitViewHelper.waitTimeoutMs,
                                    new LoadingDialogs.TimeoutListener() {
                                 @Override
                                 public void onTimeout() {
                                    actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
                                 }
                              });
                              cameraApi.setDeviceName(newDeviceName, new DeviceInfoController.DeviceNameListener() {
                              @Override
                              public void onName(String result) {
                                 try {
                                    // The remote rename is requested whether or not the camera
                                    // returned a result. The fragment registers as event listener
                                    // before the call so onEvent receives the answer tagged 1058,
                                    // then removes itself there.
                                    if(!cameraInfo.isShared()) {
                                       // notify the remote API
                                       if (WifiUtils.isNetworkConnected(getActivity())
                                             && WifiUtils.hasConnectedNetwork(getActivity()))
                                       {
                                          String strDeviceId = String.valueOf(cameraInfo.getDeviceId());
                                          if((cameraData != null) && (cameraData.getClient() != null)) { 
                                             cameraData.getClient().addEventListener(DeviceSettingFragment.this);
                                             cameraData.getClient().renameDevice(strDeviceId, newDeviceName, 1058);
                                          }
                                       }
                                    } else {
                                       // notify the remote API
                                       if(cameraInfo.isShared()) {
                                          if (WifiUtils.isNetworkConnected(getActivity())
                                                && WifiUtils.hasConnectedNetwork(getActivity()))
                                          {
                                             if ((cameraData != null) && (cameraData.getClient() != null)) {
                                                DeviceInfo deviceIF = cameraData.getClient().getDeviceInfo();
                                                // For a shared camera the remote rename is sent only
                                                // when the client's device info has a non-empty name
                                                // and a non-empty secret.
                                                if ((deviceIF != null)
                                                      && (deviceIF.getDeviceName() != null)
                                                      && !deviceIF.getDeviceName().isEmpty()
                                                      && (deviceIF.getSecret() != null)
                                                      && !deviceIF.getSecret().isEmpty()) {
                                                   String strDeviceId = String.valueOf(cameraInfo.getDeviceId());
                                                   cameraData.getClient().addEventListener(DeviceSettingFragment.this);
                                                   cameraData.getClient().renameDevice(strDeviceId, newDeviceName, 1058);
                                                }
                                             }
                                          }
                                       }
                                    }
                                 } catch (Exception ex) {
                                    ex.printStackTrace();
                                 }
                                 // A null result from the camera reports the local failure;
                                 // otherwise the change flags are published, the in-memory name is
                                 // updated and the row is refreshed by RENAMESUCCESS.
                                 if(result == null) {
                                    actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.C_RENAMEFAIL));
                                 } else {
                                    setData("changed_device_name_remote", "1");
                                    setData("changed_device_name_local", "1");
                                    cameraInfo.setName(newDeviceName);
                                    actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.RENAMESUCCESS));
                                 }
                              }
                           });
                        }
                     }
                  }
               }

            @Override
            public void onCheckedChange(CompoundButton buttonView,
                  boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView<?> parent, View view,
                          int position, long id) {
            }
         }, false);
         renameDialog.show();
      }
   }

   /**
    * Shows a waiting view and asks the camera to set privacy mode. The answer's "enable" value is
    * stored as the shared privacy flag with the "1"/"yes" rule, a missing value counts as off, and
    * a null reply leaves the flag as it was.
    */
   private void setPrivacyMode(boolean enable) {
      WaitViewHelper.showWaitViewWithCallback(getActivity(), 
            true, getString(R.string.saving), WaitViewHelper.waitTimeoutMs,
            new LoadingDialogs.TimeoutListener() {
         @Override
         public void onTimeout() {
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
         }
      });
      cameraApi.setPrivacyMode(enable, new SystemToolsController.ConfigCallback() {
         @Override
         public void onConfig(Map<String, String> config) {
            if(config != null) {
               String strPrivacyMode = config.get("enable");
               if(strPrivacyMode != null) {
                  strPrivacyMode = strPrivacyMode.toLowerCase();
                  if((strPrivacyMode.equals("1") || strPrivacyMode.equals("yes"))) {
                     setData("id_camera_privacy_mode", Boolean.valueOf(true));
                  } else {
                     setData("id_camera_privacy_mode", Boolean.valueOf(false));
                  }
               } else {
                  setData("id_camera_privacy_mode", Boolean.valueOf(false));
               }
            }
            // SET_PRIVACYMODE is posted even for a null reply, so the waiting view is always
            // hidden once an answer comes.
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.SET_PRIVACYMODE));
         }
      });
   }
   
   /**
    * Sends the new startup chime state; the reply content is not read and the message only hides
    * the waiting view.
    */
   private void setStartupChime(boolean enable) {
      WaitViewHelper.showWaitViewWithCallback(getActivity(),
            true, getString(R.string.saving), WaitViewHelper.waitTimeoutMs,
            new LoadingDialogs.TimeoutListener() {
         @Override
         public void onTimeout() {
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
         }
      });
      cameraApi.setStartupChime(enable, new SystemToolsController.ConfigCallback() {
         @Override
         public void onConfig(Map<String, String> config) {
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.SET_STARTUP_CHIME));
         }
      });
   }
   
   private void setLullabyLed(boolean enable) {
      WaitViewHelper.showWaitViewWithCallback(getActivity(),
            true, getString(R.string.saving), WaitViewHelper.waitTimeoutMs,
            new LoadingDialogs.TimeoutListener() {
         @Override
         public void onTimeout() {
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
         }
      });
      
      // The LED state goes as a one-entry map under the controller's LED key, with "on" for true
      // and "off" for false.
      Map<String, Object> postData = new HashMap<String, Object>();
      postData.put(SystemToolsController.ledKey, enable ? "on" : "off");
      cameraApi.setLed(postData, new SystemToolsController.ConfigCallback() {
         @Override
         public void onConfig(Map<String, String> config) {
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.LULLABY_SET_LED));
         }
      });
   }
   
   /**
    * Sends the new extender mode; the answer carries the resulting mode number and address, which
    * EXTENDERMODE uses to rebuild the row and hide the waiting view.
    */
   private void setExtenderMode(boolean enable) {
      WaitViewHelper.showWaitViewWithCallback(getActivity(),
            true, getString(R.string.saving), WaitViewHelper.waitTimeoutMs,
            new LoadingDialogs.TimeoutListener() {
         @Override
         public void onTimeout() {
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
         }
      });
      cameraApi.setExtenderMode(enable, new ExtenderModeController.ExtenderModeListener(){
         @Override
         public void onMode(int nMode, String strResult) {
            extenderActive = true;
            extenderAddress = strResult;
            actionHandler.sendMessage(actionHandler.obtainMessage(nMode, MessageType.EXTENDERMODE));
         }
      });
   }
   
   private void updateExtenderState() {
      if(extenderActive) {
      }
   }
   
   /**
    * Adds the duplex tip (id 12) when asked to show and none exists, or removes it when asked to
    * hide and one exists, so repeated calls never duplicate it. It only edits the list, so callers
    * must push the list to the adapter afterwards.
    */
   private void updateFullDuplexTip(boolean show) {
      int key = 0;
      ItemInfo item;
      ItemModel tip;
      if(cameraData.isNightModeOn()) {
         key = 1;
      }
      if(key == 1) {
         getListView().setDivider(null);
         getListView().setDividerHeight(0);
      }

      // The index comes from the adapter, and -1 means no tip row is there yet.
      int index = itemAdapter.indexOfItemById(12);
      if(show) {
         if(index == -1) {
            tip = new ItemModel();
            tip.setTitle(getString(R.string.full_duplex_tip));
            tip.setEnabled(false);
            item = new ItemInfo(10 + key, tip);
            item.setExtra(12);
            items.add(item);
         }
      } else {
         if(index >= 0) {
            items.remove(index);
         }
      }
   }
   
   /**
    * Same show or hide logic as the duplex tip, for the extender notice row with id 14 and its
    * notice text.
    */
   private void updateExtenderNotice(boolean show) {
      int key = 0;
      ItemInfo item;
      ItemModel tip;
      if(cameraData.isNightModeOn()) {
         key = 1;
      }
      if(key == 1) {
         getListView().setDivider(null);
         getListView().setDividerHeight(0);
      }

      int index = itemAdapter.indexOfItemById(14);
      if(show) {
         if(index == -1) {
            tip = new ItemModel();
            tip.setTitle(getString(R.string.IPCAMSETVC_MSG_EXTENDER_MODE_NOTICE));
            tip.setEnabled(false);
            item = new ItemInfo(10 + key, tip);
            item.setExtra(14);
            items.add(item);
         }
      } else {
         if(index >= 0) {
            items.remove(index);
         }
      }
   }
   
   /**
    * Builds the photo chooser for the device icon. Taking a photo fetches a snapshot from the
    * camera and caches it under the normalised MAC; resetting posts RESETIMAGE. Each choice closes
    * the chooser.
    */
   private void showPhotoPicker() {
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      View view = inflater.inflate(R.layout.popup_selectphoto, null);
      Button btnTakePhoto = (Button) view.findViewById(R.id.buttonCamera);
      Button btnReset = (Button) view.findViewById(R.id.buttonReset);
      // The reset button is hidden when the camera has no device image to reset.
      if(AppUtils.isDeviceImageMissing(getActivity(), cameraData)) {
         btnReset.setVisibility(View.GONE);
      } else {
         btnReset.setVisibility(View.VISIBLE);
      }
      btnTakePhoto.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            WaitViewHelper.showWaitViewWithCallback(getActivity(), 
               true, getString(R.string.progressLoadSettings), WaitViewHelper.waitTimeoutMs,
               new LoadingDialogs.TimeoutListener() {
                  @Override
                  public void onTimeout() {
                     actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
                  }
               });
            cameraApi.getSnapshot(new BitmapController.BitmapListener() {
               @Override
               public void onBitmap(Bitmap result) {
                  Logger.info(TAG, "getBitmap", "GetBitmapSuccess");
                  if(result != null) {
                     String macTmp = cameraInfo.getMacAddress().replace(":", "").toLowerCase();
                     // The snapshot is cached under the same colon-free, lowercase MAC key that
                     // applyCustomPhoto and resetPhoto use, so "AB:CD" is stored as "abcd".
                     ImageGetter.getInstance(getActivity()).cacheBitmap(macTmp, result);
                     actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.SNAPSHOT_SUCCESS));
                  } else {
                     actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.SNAPSHOT_FAIL));
                  }
                  photoDialog.dismiss();
               }
               
               @Override
               public void onError() {
                  Logger.info(TAG, "getBitmap", "GetBitmapFail");
                  actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.SNAPSHOT_FAIL));
                  photoDialog.dismiss();
               }
            });
         }
      });
      btnReset.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            WaitViewHelper.showWaitViewWithCallback(getActivity(), 
               true, getString(R.string.progressLoadSettings), WaitViewHelper.waitTimeoutMs,
               new LoadingDialogs.TimeoutListener() {
                  @Override
                  public void onTimeout() {
                     actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.WaitView_Timeout));
                  }
               });
            // Reset needs no camera request, so the message is posted at once and handleMessage
            // resets the image and hides the waiting view.
            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.RESETIMAGE));
            photoDialog.dismiss();
         }
      });
      photoDialog = ((DialogHost)this.getActivity()).createContentDialog(view, getString(R.string.customize_device_photo_title),
            null, null,
            new CustomDialog.ViewEventListener() {
               @Override
               public void onViewClick(View view) {
               }

               @Override
               public void onCheckedChange(CompoundButton buttonView,
                     boolean isChecked)
               {
               }
               
               @Override
               public void onItemClick2(AdapterView<?> parent, View view,
                             int position, long id) {
               }
      }, true);
      photoDialog.show();
   }
   
   /**
    * Turns the cached snapshot into the device icon: the cached bitmap is enlarged with the row's
    * shared value, cached again under the same key and shown on the device row. The host is told
    * with "id_updatedevice"; if the device row is absent nothing happens.
    */
   private void applyCustomPhoto() {
      ItemInfo item = itemAdapter.findItemById(1);
      if (item != null) {
         String macTmp = cameraInfo.getMacAddress().replace(":", "").toLowerCase();
         Bitmap edittedBit = ImageGetter.getInstance(this.getActivity()).getBitmap(macTmp);
         ItemModel data = (ItemModel) item.getData();
         Bitmap destBit = AppUtils.enlargeBitmap(data.getSharedValue(), edittedBit);
         ImageGetter.getInstance(this.getActivity()).cacheBitmap(macTmp, destBit);
         data.setIconBitmap(destBit);
         updateAdapter();
         ((DialogHost)this.getActivity()).handleEvent("id_updatedevice", null);
      }
   }
   
   /**
    * Drops the cached image, then reloads the device image, using icon 0 if none is returned. The
    * host is told with "id_updatedevice" even when the device row is absent, but not when its
    * model is null.
    */
   private void resetPhoto() {
      String macTmp = cameraInfo.getMacAddress().replace(":", "").toLowerCase();
      ImageGetter.getInstance(this.getActivity()).remove(macTmp);
      ItemInfo item = itemAdapter.findItemById(1);
      if (item != null) {
         ItemModel data = (ItemModel) item.getData();
         if(data == null) {
            return;
         }
         Bitmap defaultBit = AppUtils.getDeviceImage(getActivity(), cameraData);
         if(defaultBit == null) {
            data.setIconRes(0);
         } else {
            data.setIconBitmap(defaultBit);
         }
         updateAdapter();
      }
      ((DialogHost)this.getActivity()).handleEvent("id_updatedevice", null);
   }
   
   private void showAlertDialog(String title, String message) {
      // Only one alert at a time: while one is showing, later messages are dropped, not queued.
      if(alertDialog == null || !alertDialog.isShowing()) {
         alertDialog = ((DialogHost)this.getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                 title, message,
                 new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        // Only the button tagged CODE_1702 closes the alert.
                        if ((Integer) view.getTag() == CustomDialog.CODE_1702) {
                           alertDialog.dismiss();
                        } 
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                          boolean isChecked)
                    {
                    }
                    
                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view,
                                  int position, long id) {
                    }
         }, false);
         alertDialog.show();
      }
   }
   
   @Override
   protected boolean isRefreshable(){
      return false;
   }

   @Override
   public void onRefresh(){
   }

   @Override
   protected boolean showHeader(){
      return false;
   }

   @Override
   protected ListRefreshTexts getHeaderTexts(){
      return null;
   }
   
   @Override
   protected BaseListFragment.BottomBarConfig getBottomBarConfig() {
      return null;
   }

   @Override
   protected void onOkClick() {
        
   }
   
   @Override
   protected void onLeftClick() {
        
   }

   @Override
   protected void onRightClick() {
        
   }

   /**
    * Title bar colors come from the app state, background from getSelectedIndex and title color
    * from getAccentColor.
    */
   @Override
   protected BarConfig createBarConfig() {
      BarConfig cfg = new BarConfig();
      cfg.backgroundColor = cameraData.getSelectedIndex();
      cfg.titleColor = cameraData.getAccentColor();
      cfg.title = getString(R.string.device_setting);
      return cfg;
   }
   
   @Override
   protected void onLeftBarClick() {
        
   }

   @Override
   protected void onRightBarClick() {
        
   }

   /**
    * In night mode a custom tablet bar is built, with the settings button marked selected and
    * buttons to the other camera screens; otherwise the base class applies the config. It returns
    * early when the activity or app state is missing.
    */
   @Override
   protected void applyBarConfig(BarConfig cfg) {
      if(getActivity() == null) {
         return;
      }
      if(cameraData == null) {
         return;
      }
      if(cameraData.isNightModeOn()) {
         LayoutInflater inflater = LayoutInflater.from(getActivity());
         View layout = inflater.inflate(R.layout.actionbar_tablet, null);
         ViewGroup root = getTitleLayout();
         TextView title = (TextView) layout.findViewById(R.id.barTitle);
         
         ImageButton liveview = (ImageButton) layout.findViewById(R.id.barRightImage1);
         ImageButton playback = (ImageButton) layout.findViewById(R.id.barRightImage2);
         ImageButton settings = (ImageButton) layout.findViewById(R.id.barRightImage3);
         ImageButton remove = (ImageButton) layout.findViewById(R.id.barRightImageRemove);
         ImageButton upgrade = (ImageButton) layout.findViewById(R.id.barRightImageUpgrade);
         
         liveview.setSelected(false);
         playback.setSelected(false);
         settings.setSelected(true);
         remove.setSelected(false);
         upgrade.setSelected(false);
         boolean isAdmin = false;
         // A camera that is not shared is treated as admin, which shows the upgrade and remove
         // buttons; playback is hidden for both kinds when the model has no playback.
         if(!cameraData.getDevice().isShared() ) {
            isAdmin = true;
         }
         if(isAdmin) {
            if(!cameraData.getDevice().getModelInfo().playback) {
               playback.setVisibility(View.GONE);
            }
            upgrade.setVisibility(View.VISIBLE);
            remove.setVisibility(View.VISIBLE);
         } else {
            if(!cameraData.getDevice().getModelInfo().playback) {
               playback.setVisibility(View.GONE);
            }
         }
         
         // The bar replaces the title layout only when a config is given; the listeners below are
         // attached either way.
         if (cfg != null) {
            title.setText(cfg.title);
            title.setTextColor(cfg.titleColor);
            layout.setBackgroundColor(cfg.backgroundColor);
            root.removeAllViews();
            root.addView(layout);
            root.setVisibility(View.VISIBLE);
         }
         
         liveview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               setActivityTitle("CamLiveview");
            }
         });
         
         playback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Each navigation button reuses an existing fragment found by its tag through
               // setActivityTitle, and pushes a new one only when none exists, so the same screen
               // is never pushed twice.
               if(((DialogHost)getActivity()).findFragment("PlaybackMainpageLand") != null) {
                  setActivityTitle("PlaybackMainpageLand");
               } else {
                  pushFragment(new PlaybackMainLandFragment(), "PlaybackMainpageLand");
               }
            }
         });
         
         upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(((DialogHost)getActivity()).findFragment("CamFirmware") != null) {
                  setActivityTitle("CamFirmware");
               } else {
                  pushFragment(new CamFirmwareFragment(cameraData),
                        "CamFirmware");
               }
            }
         });
         
         remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(((DialogHost)getActivity()).findFragment("CamRemoveDevice") != null) {
                  setActivityTitle("CamRemoveDevice");
               } else {
                  pushFragment(new CamRemoveDeviceFragment(), "CamRemoveDevice");
               }
            }
         });
      } else {
         super.applyBarConfig(cfg);
      }
   }
   
   /**
    * Routes row events by id. Checkbox rows decide the new state from the current right icon,
    * unchecked meaning currently off, swap the icon first so the row changes at once, then store
    * or send the new state.
    */
   private class ItemClickListener implements ItemEventListener {
      @Override
      public void onItemEvent(ItemInfo.EventType type, int id, Object arg){
         ItemInfo item = itemAdapter.findItemById(id);
         if (item != null) {
            ItemModel data = (ItemModel) item.getData();
            if(data != null) {
               if(id == 1) {
                  // pick a photo as the camera logo
                  if(type == ItemInfo.EventType.EVENT_IMG_LEFT_CLICK) {
                     // A tap on the left image opens the photo chooser unless the app state
                     // reports sound on; a tap on the row opens the rename dialog.
                     if(!cameraData.isSoundOn())
                        showPhotoPicker();
                  } else if(type == ItemInfo.EventType.EVENT_ITEM_CLICK){
                     showRenameDialog();
                  }
               } else if(id == 2) {
                  pushFragment(new CameraTimezoneFragment(), "CamTimezone");
               } else if(id == 3) {
                  // For a camera that is not shared and not on a local connection, a phone SSID
                  // that differs from the camera's stored SSID leads to the reminder screen of
                  // type 1; otherwise the Wi-Fi settings open.
                  String tmp = WifiUtils.getSsid(getActivity());
                  if(!cameraInfo.isShared()) {
                     if (!tmp.equals(cameraStatus.serialNumber) && 
                           (cameraInfo.getConnectionType() != TunnelWorker.ConnectionType.TUNNEL_CONN_TYPE_LOCAL)) {
                        CamWifiRemindingFragment fragment = new CamWifiRemindingFragment();
                        fragment.setReminderType(1);
                        pushFragment(fragment, "CamWifiReminding");
                     } else {
                        CamWifiSettingFragment fragment = new CamWifiSettingFragment();
                        pushFragment(fragment, "CamWiFiSetting");
                     }
                  } else {
                     CamWifiSettingFragment fragment = new CamWifiSettingFragment();
                     pushFragment(fragment, "CamWiFiSetting");
                  }
               } else if(id == 4) {
                  MotionDetectionFragment fragment = new MotionDetectionFragment();
                  pushFragment(fragment, "CamMotionDetection");
               } else if(id == 5) {
                  SoundDetectionFragment fragment = new SoundDetectionFragment();
                  pushFragment(fragment, "CamSoundDetection");
               } else if(id == 6) {
                  TempDetectionFragment fragment = new TempDetectionFragment();
                  pushFragment(fragment, "CamTempDetection");
               } else if(id == 7) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        setLullabyLed(true);
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        setLullabyLed(false);
                     }
                     updateAdapter();
                  }
               } else if(id == 8) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        // The PT reverse flag is written with commit so the stored value is
                        // current when onDestroy reads it for analytics.
                        prefs.edit().putBoolean("ptzreversed", true).commit();
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        prefs.edit().putBoolean("ptzreversed", false).commit();
                     }
                     updateAdapter();
                  }
               } else if(id == 9) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     // Baby-cam detection is stored per camera under the colon-free lowercase MAC,
                     // the same key createAdapter reads.
                     String macTmp = cameraInfo.getMacAddress().replace(":", "").toLowerCase();
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        prefs.edit().putBoolean("babycamdetection"+macTmp, true).commit();
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        prefs.edit().putBoolean("babycamdetection"+macTmp, false).commit();
                     }
                     updateAdapter();
                  }
               } else if(id == 10) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        // Turning confirmation on also adds the camera to the local list; turning
                        // it off only clears the flag.
                        PrefsHelper.setPasswordConfirmed(getActivity(),
                        cameraInfo.getMacAddress(), true);
                        PrefsHelper.addToLocalList(getActivity(),
                        cameraInfo.getMacAddress());
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        PrefsHelper.setPasswordConfirmed(getActivity(),
                        cameraInfo.getMacAddress(), false);
                     }
                     updateAdapter();
                  }
               } else if(id == 11) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        // The two-way audio choice is stored per camera and copied into the device
                        // object; the tip row is then shown or hidden from the stored value, not
                        // from the icon.
                        AppUtils.setTwoWayAudioEnabled(getActivity(),
                           cameraInfo.getMacAddress(), true);
                        cameraInfo.setFullDuplex(true);
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        AppUtils.setTwoWayAudioEnabled(getActivity(),
                        cameraInfo.getMacAddress(), false);
                        cameraInfo.setFullDuplex(false);
                     }
                     updateFullDuplexTip(AppUtils.getTwoWayAudioEnabled(getActivity(),
                           cameraInfo.getMacAddress()));
                     updateAdapter();
                  }
               } else if(id == 13) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        // The checkbox flips at once, but EXTENDERMODE rebuilds this row from the
                        // mode the camera reports.
                        setExtenderMode(true);
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        setExtenderMode(false);
                     }
                     updateAdapter();
                  }
               } else if(id == 15) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        setPrivacyMode(true);
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        setPrivacyMode(false);
                     }
                     updateAdapter();
                  }
               } else if(id == 16) {
                  ChangeCameraPasswordFragment fragment = new ChangeCameraPasswordFragment(
                        cameraData);
                  pushFragment(fragment, "CamChangePassword");
               } else if(id == 17) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        setStartupChime(true);
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        setStartupChime(false);
                     }
                     updateAdapter();
                  }
               } else if(id == 18) {
                  if((type == ItemInfo.EventType.EVENT_ITEM_CLICK) || 
                        (type == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK)) {
                     cameraInfo.getMacAddress().replace(":", "").toLowerCase();
                     if(data.getRightIconRes() == R.drawable.all_checkbox_uncheck) {
                        data.setRightIconRes(R.drawable.all_checkbox_check);
                        AppUtils.setBabyAudioEnabled(getActivity(),
                           cameraInfo.getMacAddress(), true);
                     } else {
                        data.setRightIconRes(R.drawable.all_checkbox_uncheck);
                        AppUtils.setBabyAudioEnabled(getActivity(),
                        cameraInfo.getMacAddress(), false);
                     }
                     updateAdapter();
                  }
               }
            }
         }
      }
   }
   
   /**
    * Marks the fragment paused so a later state fetch skips reloading the timezone list.
    */
   @Override
   public void onPause() {
      paused = true;
      super.onPause();
   }

   /**
    * Clears the published record info and closes any open dialog, then reports the current PT
    * reverse choice ("1" or "0") as an analytics event for cameras with PT.
    */
   @Override
   public void onDestroy() {
      setData("id_camera_recordinfo", null);
      if(renameDialog != null && renameDialog.isShowing()) {
         renameDialog.dismiss();
      }

      if(photoDialog != null && photoDialog.isShowing()) {
         photoDialog.dismiss();
      }
      
      if(alertDialog != null && alertDialog.isShowing()) {
         alertDialog.dismiss();
      }
      // The check guards the case where createAdapter never ran and the preferences and feature
      // set were never assigned.
      if(prefs != null && cameraCapabilities != null) {
         if((cameraCapabilities.ptz) ) {
            if(prefs.getBoolean("ptzreversed", true)) { 
               AnalyticsTracker.getInstance(getActivity()).sendEvent("Device_Setting", 
                     "Reverse_PT_Control", "1", 1L);
            } else {
               AnalyticsTracker.getInstance(getActivity()).sendEvent("Device_Setting", 
                     "Reverse_PT_Control", "0", 1L);
            }
         }
      }
      super.onDestroy();
   }
   /**
    * Holds the fragment only weakly, so pending messages do not keep it alive; a message arriving
    * after it is gone is logged and ignored. msg.obj must always be a MessageType, since the log
    * line and the switch cast it.
    */
   private static class ActionHandler extends Handler {
      private final WeakReference<DeviceSettingFragment> activityRef;
      public ActionHandler(final DeviceSettingFragment activity) {
         activityRef = new WeakReference<DeviceSettingFragment>(activity);
      }
      
      @Override
      public void handleMessage(Message msg) {
         Logger.info(TAG, "mActionHandler", "Handler " + ((MessageType) msg.obj).name() 
               + ", " + msg.what);
         try {
            DeviceSettingFragment activity =  activityRef.get();
            if (activity != null)
               switch ((MessageType) msg.obj) {
               case TIMEZONE:
                  activity.timezoneUpdated = true;
                  activity.refreshItems();
                  break;
               case WIFI_INFO:
                  activity.wifiUpdated = true;
                  activity.refreshItems();
                  break;
               case SOUNDMODE:
                  // Each detection state is stored in the config field that refreshItems reads for
                  // that row: sound in ptzPreset, motion in wifiChannel, temperature in alarmId.
                  activity.cameraStatus.ptzPreset = msg.what;
                  activity.soundUpdated = true;
                  activity.refreshItems();
                  break;
               case MOTIONMODE:
                  activity.cameraStatus.wifiChannel = msg.what;
                  activity.motionUpdated = true;
                  activity.refreshItems();
                  break;
               case TEMPMODE:
                  activity.cameraStatus.alarmId = msg.what;
                  activity.tempUpdated = true;
                  activity.refreshItems();
                  break;
               case EXTENDERMODE:
                  // Hiding the waiting view here is needed after a set request; after a plain read
                  // it just hides a view that was not shown.
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  activity.extenderModeState = msg.what;
                  activity.extenderUpdated = true;
                  activity.refreshItems();
                  break;
               case RENAMESUCCESS:
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  ItemInfo item = activity.itemAdapter.findItemById(1);
                  if (item != null) {
                     ItemModel data = (ItemModel) item.getData();
                     // A row without a model returns at once, skipping the host update and the
                     // base handleMessage call.
                     if(data == null) {
                        return;
                     }
                     data.setDetail(activity.cameraInfo.getName());
                     activity.updateAdapter();
                  }
                  ((DialogHost)activity.getActivity()).handleEvent("id_updatedevice", null);
                  break;
               case C_RENAMEFAIL:
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  // The "[C]" prefix marks a failed rename on the camera, while "[A]" marks a
                  // failed remote rename reported through onEvent.
                  activity.showAlertDialog(activity.getString(R.string.warning), 
                        "[C] " + activity.getString(
                        R.string.push_notification_error_msg));
                  break;
               case A_RENAMEFAIL:
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  activity.showAlertDialog(activity.getString(R.string.warning), 
                        "[A] " + activity.getString(
                        R.string.push_notification_error_msg));
                  break;
               case GET_PRIVACYMODE:
                  // what is 1 for on and 0 for off, so any other value also reads as off.
                  activity.privacyModeOn = msg.what == 1 ? true : false;
                  activity.privacyModeUpdated = true;
                  activity.refreshItems();
                  break;
               case SET_PRIVACYMODE:
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  break;
               case GET_STARTUP_CHIME:
                  activity.startupChimeOn = msg.what == 1 ? true : false;
                  activity.startupChimeUpdated = true;
                  activity.refreshItems();
                  break;
               case SET_STARTUP_CHIME:
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  break;
               case GET_BACKGROUND_AUDIO:
                  if(msg.what == 1) {
                     activity.backgroundAudioOn = true;
                  } else {
                     activity.backgroundAudioOn = false;
                  }
                  activity.refreshItems();
                  break;
               case LULLABY_LED:
                  activity.lullabyLedOn = msg.what == 1 ? true : false;
                  activity.lullabyLedUpdated = true;
                  activity.refreshItems();
                  break;
               case LULLABY_SET_LED:
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  break;
               case SNAPSHOT_SUCCESS:
                  activity.applyCustomPhoto();
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  break;
               case SNAPSHOT_FAIL:
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  activity.showAlertDialog(activity.getString(R.string.warning), 
                        activity.getString(R.string.ERR_MSG_TITLE_SNAPSHOT_ERROR));
                  break;
               case RESETIMAGE:
                  activity.resetPhoto();
                  WaitViewHelper.showWaitViewWithCallback(activity.getActivity(), 
                        false, "", 0, null);
                  break;
               // Only shows the timeout alert; the waiting view itself is not hidden here.
               case WaitView_Timeout:
                  activity.showAlertDialog(activity.getString(R.string.warning), 
                        activity.getString(R.string.TimeOut));
                  break;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(TAG, "mActionHandler", "Exception: " + ex.getMessage());
         }
         super.handleMessage(msg);
      }
   }

   /**
    * Receives remote API results after the fragment registered itself for a rename. A 533 code
    * hides the waiting view and lets the host handle it; a result tagged 1058, the tag passed to
    * renameDevice, unregisters the fragment so the answer is handled once, and any code other than
    * 200 reports the remote failure.
    */
   @Override
   public void onEvent(int what, Object data) {
      OpenApiUtils.ApiResult mResult = (OpenApiUtils.ApiResult)data; 
      if((mResult != null) && (mResult.getCode() == 533)) {
         // device is under maintenance
         WaitViewHelper.showWaitViewWithCallback(getActivity(), 
               false, "", 0, null);
         ((DialogHost)this.getActivity()).handleEvent("id_maintenance", null);
      } else if(mResult.getResultCode() == 1058){
         try {
            cameraData.getClient().removeEventListener(this);
            // A 200 result needs no extra step, since the local success was already shown by
            // RENAMESUCCESS.
            if(mResult.getCode() != 200) {
               actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.A_RENAMEFAIL));
            } 
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }
}
