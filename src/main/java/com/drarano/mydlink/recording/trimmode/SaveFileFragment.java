/*
 * Collects a name for a recorded clip and sends it to the cloud API, either as a new clip between
 * two timestamps or as a rename of an existing clip. setupView reads the arguments, fills in a
 * default name and builds the error and progress dialogs. loadData then wires the buttons and
 * shows the start time, end time and duration. Done opens the progress dialog and issues saveClip
 * or updateClip. The answer arrives asynchronously through onEvent, which closes the progress
 * dialog and either routes to the next page or shows the dialog matching the error code. The
 * fragment stays registered as a listener from setupView until a success or popFragment removes
 * it.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiHelper.ClipType;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.snapshot.CloudRecordingUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SaveFileFragment extends NvrDeviceFragment implements EventListener {
    // Object and informations displayed
    EditText fileNameEdit;
    TextView startTimeText, endTimeText;
    TextView lengthText;
    Button doneButton, cancelButton;

    // Messages
    CustomDialog quotaErrorDialog, lengthErrorDialog, genericErrorDialog,
            existingNameDialog;

    OpenApiHelper requestManager;
    String mydlinkId;
    /**
     * Clip bounds in epoch milliseconds, read from the arguments; they stay 0 when there are no
     * arguments, and getLong also gives 0 for a missing key.
     */
    long startTime = 0;
    long endTime = 0;
    DialogCallback progressDialog;

    /**
     * Id of the clip being renamed, sent only in edit mode; it is replaced by the CLIP_ID
     * argument, which is null when that key is absent.
     */
    String clipId = "";
    boolean editMode = false;

    /**
     * Shared by all four error dialogs: a click in whichever one is showing dismisses all four, so
     * the listener never needs to know which dialog fired.
     */
    private class DialogDismissListener implements ViewEventListener {
        @Override
        public void onViewClick(View v) {
            genericErrorDialog.dismiss();
            existingNameDialog.dismiss();
            lengthErrorDialog.dismiss();
            quotaErrorDialog.dismiss();
        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean checked) {
        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
        }
    }


    @Override
    protected void setupView() {
        doneButton = (Button) getContentView().findViewById(R.id.done);
        cancelButton = (Button) getContentView().findViewById(R.id.cancel);

        fileNameEdit = (EditText) getContentView().findViewById(R.id.editText);

        startTimeText = (TextView) getContentView().findViewById(R.id.start_time_data);
        endTimeText = (TextView) getContentView().findViewById(R.id.end_time_data);
        lengthText = (TextView) getContentView().findViewById(R.id.length_data);

        Bundle data = getArguments();
        if (data != null) {
            mydlinkId = data.getString("MydlinkID");
            startTime = data.getLong("StartTime");
            endTime = data.getLong("EndTime");

            // SAVE_MODE 1 means a new clip; any other value, including the 0 that getInt returns
            // for a missing key, selects rename mode. createBarConfig applies the same test to
            // pick the title.
            int mode = data.getInt("SAVE_MODE");
            if (mode == 1) {
                editMode = false;
            } else {
                editMode = true;
            }
            clipId = data.getString("CLIP_ID");
            String fileName = data.getString("FILE_NAME");
            if (fileName == null) fileName = "";

            // With no FILE_NAME the name defaults to the clip start time as a 12-digit
            // year-to-minute stamp in the device time zone. The save path from TrimModeFragment
            // always takes this branch, since it sets no FILE_NAME.
            if (fileName.isEmpty()) {
                String formatlStr = "yyyyMMddHHmm";
                SimpleDateFormat format = new SimpleDateFormat(formatlStr,
                        Locale.getDefault());

                fileName = format.format(startTime);
                fileNameEdit.setText(fileName);
            } else {
                fileNameEdit.setText(fileName);
            }
        }

        // Registering here is what lets onEvent receive results; popFragment or a successful save
        // removes the registration.
        requestManager = getCloudDevice();
        requestManager.addListener(this);

        // Messages
        existingNameDialog = ((DialogHost) getActivity()).createOneButtonDialog(
                getString(R.string.ok), getString(R.string.CNVR_SAVE_ERROR_TITLE),
                getString(R.string.CNVR_SAVE_ERROR_MESSAGE_EXISTING_NAME),
                new DialogDismissListener(), false);

        quotaErrorDialog = ((DialogHost) getActivity()).createOneButtonDialog(
                getString(R.string.ok), getString(R.string.CNVR_SAVE_ERROR_TITLE),
                getString(R.string.CNVR_SAVE_ERROR_MESSAGE_QUOTA_EXCEEDED),
                new DialogDismissListener(), false);

        genericErrorDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.ok), getString(R.string.CNVR_SAVE_ERROR_TITLE),
                        getString(R.string.push_notification_error_msg), new DialogDismissListener(), false);

        lengthErrorDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.ok), getString(R.string.CNVR_SAVE_ERROR_TITLE),
                        getString(R.string.CNVR_SAVE_ERROR_MESSAGE_LENGTH_NOT_ENOUGH), new DialogDismissListener(), false);

        // Loading dialog opened before each request and closed by onEvent when a handled result
        // arrives.
        progressDialog = ((DialogHost) getActivity()).createLoadingDialog(
                "", 0, null);
    }

    @Override
    protected void loadData() {
        // loadData relies on setupView having already filled the views, the times and
        // requestManager.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestManager != null) {
                    String name = fileNameEdit.getText().toString();
                    // An empty name sends nothing and gives no feedback. Otherwise the progress
                    // dialog opens before the asynchronous call, so it stays up until onEvent
                    // closes it.
                    if (!name.isEmpty()) {
                        progressDialog.onOpen();
                        if (editMode == false) {
                            // New clip: both bounds are passed as decimal strings of their
                            // millisecond values.
                            requestManager.saveClip(mydlinkId,
                                    name, String.valueOf(startTime), String.valueOf(endTime),
                                    ClipType.normal, null, 0);
                        } else {
                            // Rename mode sends only the clip id and the new name; the start and
                            // end times are not sent.
                            requestManager.updateClip(mydlinkId,
                                    clipId, name, true, 0);
                        }
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popFragment();
            }
        });

        // Time
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, HH:mm:ss");
        // Start and end use the default locale and time zone, unlike the duration below.
        String dateTime = format.format(startTime);
        startTimeText.setText(dateTime);

        dateTime = format.format(endTime);
        endTimeText.setText(dateTime);

        // Clip recording duration
        long length = endTime - startTime;

        // UTC so the duration is not shifted by the local time zone offset
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The duration in ms is shown as the MINUTE and SECOND fields of a calendar set that many
        // ms past the epoch. For example, 95,000 ms gives MINUTE 1 and SECOND 35.
        cal.setTimeInMillis(length);
        String lengthStr = cal.get(Calendar.MINUTE) +
                " " + getString(R.string.CNVR_TRIM_MIN) +
                cal.get(Calendar.SECOND) + " " +
                getString(R.string.CNVR_TRIM_SEC);
        lengthText.setText(lengthStr);
    }


    @Override
    public void popFragment() {
        // Unregister before leaving, so the results of a pending request are no longer delivered
        // here.
        requestManager.removeListener(this);
        super.popFragment();
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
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

    @Override
    protected BarConfig createBarConfig() {
        BarConfig config = new BarConfig();
        config.title = getActivity().getResources().getString(R.string.CNVR_SAVE_CLIP);
        Bundle data = getArguments();
        // Same SAVE_MODE test as setupView: any value other than 1 shows the edit title.
        if (data != null && data.getInt("SAVE_MODE") != 1) {
            config.title = getActivity().getResources().getString(R.string.CNVR_MYCLIPS_EDIT_TITLE);
        }
        return config;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_savefile;
    }

    @Override
    protected void onLeftBarClick() {

    }

    @Override
    protected void onRightBarClick() {

    }

    @Override
    public void onEvent(int eventId, Object data) {
        ApiResult result = (ApiResult) data;

        // Only events 1300 and 1303 that carry a result are handled. Each handled event closes the
        // progress dialog, whatever its code.
        if ((result != null) && (eventId == 1300 || eventId == 1303)) {
            progressDialog.onClose();
            if (result.getCode() == 200) {
                // On success, stop listening, then choose the next page from the page index the
                // caller stored.
                requestManager.removeListener(this);

                Object from = null;
                // A failing lookup is swallowed and treated as no stored index; in that case no
                // page is changed.
                try {
                    from = getData(NvrTabPage.PAGE_INDEX_KEY);
                } catch (Exception e) {
                }

                if ((from != null) && (from instanceof Integer)) {
                    int fromFragment = ((Integer) from).intValue();
                    // Caller 1001 moves to page 1002 with the gateway title. Caller 3000 flags a
                    // new clip and stays on 3000. Any other integer goes to 3002.
                    if (fromFragment == 1001) {
                        setData(NvrTabPage.PAGE_INDEX_KEY,
                                Integer.valueOf(1002));
                        setActivityTitle("FragmentGateway");
                    } else if (fromFragment == 3000) {
                        CloudRecordingUtils.setClipHasNew(getActivity(), true);
                        setData(NvrTabPage.PAGE_INDEX_KEY,
                                Integer.valueOf(3000));
                        setActivityTitle("NvrPageTab");
                    } else {
                        setData(NvrTabPage.PAGE_INDEX_KEY,
                                Integer.valueOf(3002));
                        setActivityTitle("NvrPageTab");
                    }
                }
            } else if (result.getCode() == 464) {
                // Codes 464, 463 and 465 each show the dialog whose message they match, and any
                // other non-200 code shows the generic one. The listener stays registered, so Done
                // can be pressed again.
                existingNameDialog.show();
            } else if (result.getCode() == 463) {
                quotaErrorDialog.show();
            } else if (result.getCode() == 465) {
                lengthErrorDialog.show();
            } else {
                genericErrorDialog.show();
            }
        }
    }
}
