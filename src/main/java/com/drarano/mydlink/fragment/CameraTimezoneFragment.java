/*
 * Shows one camera's time zones as a list of radio-button rows, lets the user pick one and sends
 * it to the camera. onCreateView pulls the camera state from fragment data and gets a command
 * facade for the camera's MAC address. createAdapter fills the zone list and rows, and
 * loadCurrentTimezone finds the camera's current zone and posts a message to select it. A tap
 * moves the selection and shows a Cancel/Apply bar while it differs from the saved zone. Apply
 * sends the zone and checks the camera's reply, and every outcome goes back to the UI through
 * ActionHandler messages that update the shared savedPosition, selectedPosition and changed
 * fields.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.DateTimeController.DateTimeListListener;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.control.ItemInfo.EventType;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.common.ItemModel;
import com.drarano.mydlink.common.TimezoneUtil;
import com.drarano.mydlink.common.TimezoneUtil.TimezoneEntry;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CameraTimezoneFragment extends BaseListFragment {
     private static String TAG = "CamTimezone";
     private ViewState camera;
     private AppState cameraData;
     private ControlListAdapter adapter;
     private List<ItemInfo> items = null;
     private List<TimezoneEntry> timezones = null;
     /**
      * Position in timezones of the zone the camera is known to use, or -1 until one is found;
      * Cancel reverts to it and a successful save moves it.
      */
     private int savedPosition = -1;
     /**
      * Position of the ticked row, or -1 when none is ticked; updateSelection is the only method
      * that assigns it.
      */
     private int selectedPosition = -1;
     private CommandFacade timezoneService;

     /**
      * Set when back navigation is waiting on the reset dialog, so that confirming the reset also
      * leaves the screen.
      */
     private boolean exitPending = false;
     /**
      * paused and loaded together make loadCurrentTimezone skip its lookup once the fragment has
      * been paused after a load; SAVE_SUCCESS clears paused.
      */
     private boolean paused = false;
     private boolean loaded = false;
     /**
      * True while selectedPosition differs from savedPosition; it decides whether leaving asks for
      * confirmation first.
      */
     private boolean changed = false;

     private final ActionHandler handler = new ActionHandler(this);

     /**
      * Cancel/Apply bar that is shown only while the selection is changed; it is reused across
      * view recreations and only its mode and texts are reset.
      */
     private BottomBarConfig bottomBarConfig;
     private CustomDialog alertDialog;

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          // These fields are set before the base view is built because buildItems, onRightClick
          // and the handler all read them.
          cameraData = (AppState) this.getData("id_camera_data");
          camera = cameraData.getDevice();
          timezoneService = ApiFactory.getClientFactory().getCommandFacade(camera.getMacAddress());
          View view = super.onCreateView(inflater, container, savedInstanceState);

          if (bottomBarConfig == null) {
               bottomBarConfig = new BottomBarConfig();
          }
          bottomBarConfig.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
          bottomBarConfig.leftText = this.getString(R.string.cancel);
          bottomBarConfig.rightText = this.getString(R.string.apply);

          // Reads timezones, so createAdapter must already have filled that list.
          loadCurrentTimezone();
          return view;
     }

     @Override
     protected ListAdapter createAdapter() {
          // The adapter and the items list are created once; later calls reuse the same items
          // list, which buildItems clears and refills.
          if (adapter == null) {
               timezones = new ArrayList<TimezoneEntry>();
               items = new ArrayList<ItemInfo>();
               adapter = new ControlListAdapter(this.getActivity(), items);
          }
          adapter.setEventListener(new ItemClickListener());
          // The zone list is replaced by TimezoneUtil's list on every call, so row positions
          // always match that list.
          timezones = TimezoneUtil.getInstance().getTimezones();
          buildItems();
          return adapter;
     }

     private void buildItems() {
          items.clear();
          // In night mode rows use type 5 and no list dividers, otherwise type 4; for example day
          // mode gives new ItemInfo(4, item).
          boolean isNightModeOn = cameraData.isNightModeOn();
          int index = isNightModeOn ? 1 : 0;

          if (index == 1) {
               getListView().setDivider(null);
               getListView().setDividerHeight(0);
          }
          for (int i = 0; i < timezones.size(); ++i) {
               TimezoneEntry timezone = timezones.get(i);
               ItemModel item = new ItemModel();
               item.setTitle(timezone.name);
               item.setDetail(timezone.timezone);

               // Each row's icon reflects the entry's enabled flag, so a rebuild keeps whichever
               // zone updateSelection last ticked.
               if (timezone.enabled) {
                    item.setRightIconRes(R.drawable.radio_button_selected);
               } else {
                    item.setRightIconRes(R.drawable.radio_button_unselected);
               }
               ItemInfo itemInfo = new ItemInfo(index + 4, item);
               // The extra holds the row's position in timezones, so each row maps back to exactly
               // one entry.
               itemInfo.setExtra(i);
               this.items.add(itemInfo);
          }
     }

     private void loadCurrentTimezone() {
          // After a pause a recreated view keeps its existing savedPosition instead of reading the
          // stored zone again.
          if (paused && loaded) {
               return;
          }

          TimezoneEntry selectedTimezone = TimezoneUtil.getInstance().getSelectedTimezone();
          // Matches on the index string; if no entry matches, savedPosition keeps its previous
          // value, which is -1 on first load.
          for (int i = 0; i < timezones.size(); ++i) {
               if (timezones.get(i).index.equals(selectedTimezone.index)) {
                    savedPosition = i;
                    break;
               }
          }
          loaded = true;
          // Selection and scrolling run later from the handler, not inline here.
          handler.sendMessage(handler.obtainMessage(0, MessageType.TIMEZONE));
     }

     /**
      * Unticks every entry and row, then ticks selIndex; for example, going from 3 to 7 clears all
      * rows, ticks row 7 and sets selectedPosition to 7, while -1 leaves nothing ticked.
      */
     private void updateSelection(int selIndex) {
          if (selIndex == selectedPosition) {
               Logger.info(TAG, "updateSelection", "same position, skip this");
               return;
          }
          for (int i = 0; i < timezones.size(); ++i) {
               TimezoneEntry timezone = timezones.get(i);
               timezone.enabled = false;
               // Indexes items by the timezones position, relying on buildItems having made
               // exactly one row per entry in the same order.
               ItemInfo item = items.get(i);
               if (item != null) {
                    ItemModel model = (ItemModel) item.getData();
                    if (model != null) {
                         model.setRightIconRes(R.drawable.radio_button_unselected);
                    }
               }
          }
          if (selIndex >= 0) {
               timezones.get(selIndex).enabled = true;
               ItemInfo item = items.get(selIndex);
               if (item != null) {
                    ItemModel model = (ItemModel) item.getData();
                    if (model != null) {
                         model.setRightIconRes(R.drawable.radio_button_selected);
                    }
               }
          }
          selectedPosition = selIndex;
          // Pushes the changed icons to the list.
          adapter.setItems(items);
     }

     private void scrollToSelection() {
          // Waits 100 ms so the list has its rows before jumping; it scrolls to the saved zone,
          // not to the ticked one.
          getListView().postDelayed(new Runnable() {
               @Override
               public void run() {
                    getListView().setSelection(savedPosition);
               }
          }, 100);
     }

     private void showAlert(String title, String msg) {
          // Only one alert is open at a time; a message that arrives while an alert is showing is
          // dropped.
          if (alertDialog == null || !alertDialog.isShowing()) {
               alertDialog = ((DialogHost) this.getActivity()).createOneButtonDialog(this.getString(R.string.alert_button_ok), title, msg, new ViewEventListener() {
                    @Override
                    public void onViewClick(View v) {
                         int code = (Integer) v.getTag();
                         // Only the button tagged CODE_1702 closes the alert.
                         if (code == CustomDialog.CODE_1702) {
                              alertDialog.dismiss();
                         }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View row, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
               }, false);
               alertDialog.show();
          }
     }

     @Override
     public void onRefresh() {
     }

     @Override
     protected boolean isRefreshable() {
          return false;
     }

     @Override
     protected boolean showHeader() {
          return false;
     }

     @Override
     protected BottomBarConfig getBottomBarConfig() {
          // The bar starts hidden; applyBottomBarConfig shows or hides it as the selection
          // changes.
          return null;
     }

     /**
      * Apply: sends the ticked zone to the camera and reports the outcome to the handler as
      * SAVE_FAIL, VERIFY_FAIL or SAVE_SUCCESS.
      */
     @Override
     protected void onRightClick() {
          final TimezoneEntry timezone = timezones.get(selectedPosition);
          if (timezone == null) {
               return;
          }
          // The wait view's timeout posts WaitView_Timeout, which shows a time-out alert.
          WaitViewHelper.showWaitViewWithCallback(this.getActivity(), true, this.getString(R.string.saving), WaitViewHelper.waitTimeoutMs, new TimeoutListener() {
               @Override
               public void onTimeout() {
                    handler.sendMessage(handler.obtainMessage(0, MessageType.WaitView_Timeout));
               }
          });

          // The phone's 12/24-hour setting is sent together with the zone index.
          final String timeFormat = Settings.System.getString(this.getActivity().getContentResolver(), Settings.System.TIME_12_24);

          timezoneService.setDateTime(timezone.index, timeFormat, new DateTimeListListener() {
               @Override
               public void onResult(List<String> list) {
                    // A null or empty reply counts as a failed save.
                    if (list == null || list.size() == 0) {
                         Logger.info(TAG, "setCameraDatetime", "failed");
                         handler.sendMessage(handler.obtainMessage(0, MessageType.SAVE_FAIL));
                         return;
                    }

                    for (int i = 0; i < list.size(); i++) {
                         // Lines are lowercased before matching; ALPHA cameras report the zone
                         // under "timezoneindex" and other vendors under "timezone".
                         String line = list.get(i).toLowerCase();
                         String key = (camera.getVendor() == CameraVendor.ALPHA) ? "timezoneindex" : "timezone";
                         if (line.contains(key) && line.contains("=")) {
                              // The first matching line decides the result; for example
                              // "TimeZone=12" becomes "timezone=12", pair[1] is "12", and it
                              // passes only if timezone.index equals "12".
                              String[] pair = line.split("=");
                              if (!timezone.index.equals(pair[1])) {
                                   handler.sendMessage(handler.obtainMessage(0, MessageType.VERIFY_FAIL));
                                   return;
                              }
                              // The zone is stored as selected only after the camera echoes it
                              // back.
                              TimezoneUtil.getInstance().setSelectedTimezone(timezone);
                              break;
                         }
                    }

                    // When no reply line contains the key, this still reports success, but
                    // TimezoneUtil's selected zone is not updated.
                    handler.sendMessage(handler.obtainMessage(0, MessageType.SAVE_SUCCESS));
               }
          });
     }

     @Override
     protected BarConfig createBarConfig() {
          BarConfig barConfig = new BarConfig();
          // Bar background and title colours come from the camera's app state.
          barConfig.backgroundColor = cameraData.getSelectedIndex();
          barConfig.titleColor = cameraData.getAccentColor();
          barConfig.title = this.getString(R.string.timezone);
          return barConfig;
     }

     @Override
     protected void onLeftBarClick() {
     }

     @Override
     protected void onRightBarClick() {
     }

     @Override
     protected ListRefreshTexts getHeaderTexts() {
          return null;
     }

     @Override
     protected void onOkClick() {
     }

     /**
      * Clears changed and ticks the saved row again.
      */
     private void resetSelection() {
          changed = false;
          updateSelection(savedPosition);
     }

     /**
      * Back navigation: with an unapplied change it asks first through the reset dialog; otherwise
      * it leaves at once.
      */
     @Override
     public void popFragment() {
          exitPending = true;
          if (changed) {
               // Once the reset is confirmed changed is false, so the call to popFragment made
               // from the dialog goes to the base class.
               onLeftClick();
          } else {
               super.popFragment();
          }
     }

     @Override
     protected void onLeftClick() {
          // Any open dialog is closed first so only the reset dialog stays on screen.
          if (alertDialog != null && alertDialog.isShowing()) {
               alertDialog.dismiss();
          }
          alertDialog = ((DialogHost) this.getActivity()).createTwoButtonDialog(this.getString(R.string.cancel),
                  this.getString(R.string.ok),
                  null,
                  this.getString(R.string.resetAlert), new ViewEventListener() {
                       @Override
                       public void onViewClick(View v) {
                            // CODE_1701 keeps editing and cancels a pending exit; CODE_1700 hides
                            // the bar, reverts the selection and then leaves if an exit was
                            // pending.
                            if ((Integer) v.getTag() == CustomDialog.CODE_1701) {
                                 exitPending = false;
                                 alertDialog.dismiss();
                            } else if ((Integer) v.getTag() == CustomDialog.CODE_1700) {
                                 applyBottomBarConfig(null);
                                 resetSelection();
                                 alertDialog.dismiss();

                                 if (exitPending) {
                                      CameraTimezoneFragment.this.popFragment();
                                 }
                            }
                       }

                       @Override
                       public void onItemClick2(AdapterView<?> parent, View row, int position, long id) {
                       }

                       @Override
                       public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                       }
                  }, false);
          alertDialog.show();

          // Back on the dialog acts like the keep-editing button; returning true consumes every
          // key, so the dialog is not closed by the default handling.
          alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
               @Override
               public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                         exitPending = false;
                         alertDialog.dismiss();
                    }
                    return true;
               }
          });
     }

     /**
      * Tapping a row ticks it and shows the bar only while it differs from the saved zone; for
      * example, with saved zone 5, tapping 8 shows the bar and tapping 5 again hides it.
      */
     private class ItemClickListener implements ItemEventListener {
          @Override
          public void onItemEvent(EventType type, int index, Object data) {
               updateSelection(index);
               changed = false;
               if (index != savedPosition) {
                    changed = true;
               }

               if (changed) {
                    applyBottomBarConfig(bottomBarConfig);
               } else {
                    applyBottomBarConfig(null);
               }
          }
     }

     @Override
     public void onPause() {
          // Marks the fragment as paused so a later loadCurrentTimezone keeps the current
          // positions.
          paused = true;
          super.onPause();
     }

     @Override
     public void onResume() {
          super.onResume();
     }

     @Override
     public void onDestroy() {
          // An open dialog is dismissed so it does not outlive the fragment.
          if (alertDialog != null && alertDialog.isShowing()) {
               alertDialog.dismiss();
          }
          super.onDestroy();
     }

     /**
      * Holds the fragment only weakly so queued messages do not keep it alive; messages that
      * arrive after it has been collected are ignored.
      */
     private static class ActionHandler extends Handler {
          private final WeakReference<CameraTimezoneFragment> fragmentRef;

          public ActionHandler(CameraTimezoneFragment fragment) {
               fragmentRef = new WeakReference<CameraTimezoneFragment>(fragment);
          }

          @Override
          public void handleMessage(Message msg) {
               try {
                    CameraTimezoneFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                         // Each message carries a MessageType as its obj, and the switch picks the
                         // action from that value.
                         MessageType message = (MessageType) msg.obj;
                         switch (message) {
                              case TIMEZONE:
                                   // Ticks and scrolls to the zone found by loadCurrentTimezone.
                                   fragment.updateSelection(fragment.savedPosition);
                                   fragment.scrollToSelection();
                                   break;
                              case SAVE_SUCCESS:
                                   WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
                                   // The applied zone becomes the saved one; paused is cleared so
                                   // the next load reads the stored zone again, and the bar is
                                   // hidden.
                                   fragment.savedPosition = fragment.selectedPosition;
                                   fragment.paused = false;
                                   fragment.changed = false;
                                   fragment.applyBottomBarConfig(null);
                                   break;
                              case SAVE_FAIL:
                                   WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
                                   fragment.showAlert(fragment.getString(R.string.warning), fragment.getString(R.string.push_notification_error_msg));
                                   break;
                              // Only shows an alert; the wait view is not hidden in this branch.
                              case WaitView_Timeout:
                                   fragment.showAlert(fragment.getString(R.string.warning), fragment.getString(R.string.TimeOut));
                                   break;
                              case VERIFY_FAIL:
                                   WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
                                   // The camera reported a different zone, so the rows revert to
                                   // the saved zone.
                                   fragment.resetSelection();
                                   fragment.applyBottomBarConfig(null);
                                   break;
                         }
                    }
               } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "mActionHandler", "Exception: " + e.getMessage());
               }
               super.handleMessage(msg);
          }
     }

}
