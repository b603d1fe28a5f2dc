/*
 * Shows a non-cancelable loading dialog whose countdown starts each time it is shown and, when it
 * runs out, dismisses the dialog and calls the given TimeoutListener. The constructor builds the
 * dialog once, and onMessage or updateMessage replace its show, dismiss and cancel listeners, so
 * new text reaches the countdown only from the next show. Dismiss and cancel both stop the timer
 * and disarm the callback.
 */
package com.drarano.mydlink.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.TextView;

import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlinkbaby.R;

/**
 * A loading dialog that closes itself after a timeout and then notifies a callback
 */
public class LoadingDialog implements DialogCallback {
    /**
     * Milliseconds handed to each TimeoutListener, where zero or less becomes 180000.
     */
    int timeout = 0;
    Context context;
    /**
     * Null-checked by every public method that uses it.
     */
    TimedDialog dialog;
    LoadingDialogs.TimeoutListener callback;
    TextView progressText;


    /**
     * A new Loading Dialog
     *
     * @param context  The context the dialog is shown in
     * @param callback The user requested callback
     * @param timeout  The timeout in milliseconds (180000 if not positive)
     */
    public LoadingDialog(Context context, LoadingDialogs.TimeoutListener callback,
                         int timeout) {
        this.context = context;
        this.callback = callback;
        this.timeout = timeout;
        createDialog();
    }

    /**
     * Called from the constructor, where dialog is still null, so the dismiss step does nothing on
     * that path.
     */
    private CustomDialog createDialog() {


        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutId(R.layout.loading_dialog_view2);


        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }


        final TimedDialog alertDialog = new TimedDialog(context, config);
        alertDialog.setCancelable(false);
        // Consuming the back and search keys, together with setCancelable(false), keeps the user
        // from closing the dialog; other keys pass on by returning false.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        || keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        progressText = (TextView) alertDialog
                .findViewById(R.id.loading_progress_text);

        // A null status view means the ticks write no text until a message is set.
        alertDialog.setupListeners(timeout, null, null,
                callback, null);

        dialog = alertDialog;

        return dialog;

    }

    @Override
    public void onMessage(String message) {
        // The null suffix passed on makes onTick skip writing, so this message stays fixed during
        // the countdown.
        progressText.setText(message);
        updateMessage(message, null);
    }

    /**
     * With both strings set, each tick shows the prefix, the whole seconds left and the suffix;
     * "Wait " and " s" with 59400 ms left give "Wait 59 s" by integer division.
     */
    public void updateMessage(String preString, String sufString) {
        if (dialog != null && progressText != null) {
            dialog.setupListeners(timeout, preString, sufString,
                    callback, progressText);
        }
    }

    @Override
    public void onOpen() {

        if (null != dialog) {

            dialog.show();

        }

    }

    @Override
    public void onClose() {
        if (dialog != null) {
            // A failing dismiss is printed and otherwise ignored.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean isCancelable() {
        // True only while the dialog is showing, false before it exists.
        return (dialog != null ? dialog.isShowing() : false);
    }

    private class TimedDialog extends CustomDialog {
        private CountDownTimer countDownTimer;

        public TimedDialog(Context context, DialogConfig config) {
            super(context, config);
        }

        public void setupListeners(int timeoutMs, String preString,
                                   String sufString, LoadingDialogs.TimeoutListener callback, TextView statusView) {
            TimeoutListener listener = new TimeoutListener(timeoutMs, preString,
                    sufString, callback, statusView);

            this.setOnShowListener(listener);
            this.setOnDismissListener(listener);
            this.setOnCancelListener(listener);
        }

        /**
         * Counts down to close the dialog on timeout if not already
         * canceled/closed
         */
        private class TimeoutListener implements OnCancelListener,
                OnDismissListener, OnShowListener {
            /**
             * Overwritten by the constructor.
             */
            int timeoutMs = 180000;
            String sufString = "";
            String preString = "";
            LoadingDialogs.TimeoutListener callback = null;
            LoadingDialogs.TimeoutListener listener = null;
            TextView statusView = null;

            public TimeoutListener(int timeoutMs, String preString,
                                   String sufString, LoadingDialogs.TimeoutListener listener, TextView statusView) {
                // Example: 0 or -5 gives 180000 ms, a three-minute countdown.
                this.timeoutMs = (timeoutMs <= 0) ? 180000 : timeoutMs;
                this.preString = preString;
                this.sufString = sufString;
                this.listener = listener;
                this.statusView = statusView;
            }

            @Override
            public void onShow(DialogInterface dialog) {
                // Stopping any earlier timer first keeps a repeated show from running two
                // countdowns.
                cancelTimer();
                // The callback is copied from listener on each show because cancelTimer clears
                // callback, which re-arms the timeout for the next show.
                callback = listener;
                // Ticks once per second, which is why onTick divides by 1000.
                countDownTimer = new CountDownTimer(timeoutMs, 1000) {
                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onTimeout();
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (statusView != null && preString != null
                                && sufString != null) {
                            statusView.setText(preString
                                    + millisUntilFinished / 1000 + sufString);
                        }
                    }
                };
                countDownTimer.start();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelTimer();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTimer();
            }

            public void cancelTimer() {
                if (countDownTimer != null) {
                    try {
                        countDownTimer.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Once cleared, a stale timer that still finishes dismisses the dialog but cannot
                // call the timeout callback.
                callback = null;
            }
        }

    }

}
