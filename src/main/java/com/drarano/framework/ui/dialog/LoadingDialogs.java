/*
 * Builds a loading dialog that counts down and can time out. showLoadingDialogWithHint inflates
 * the loading layout, sets the message, blocks the back and search keys and outside touches, and
 * installs one LoadingListener as show, dismiss and cancel listener. Showing starts a one-second
 * CountDownTimer that rewrites the message text and, on expiry, dismisses the dialog and calls
 * TimeoutListener. Dismissing or cancelling first stops the timer and drops the listener. The
 * caller must show the returned dialog.
 */
package com.drarano.framework.ui.dialog;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.TextView;

import com.drarano.framework.log.Logger;

public class LoadingDialogs {

	private static class LoadingDialog extends CustomDialog {
		/**
		 * One timer per dialog, replaced on each show and cancelled through closeTimer.
		 */
		private CountDownTimer countdownTimer = null;

		public LoadingDialog(Context context, DialogConfig config) {
			super(context, config);
		}

		private class LoadingListener implements OnDismissListener, OnShowListener, OnCancelListener {
			/**
			 * Used when the caller passes zero or a negative timeout.
			 */
			int timeoutMillis = 3 * 60 * 1000; // 180秒
			String suffix = "";
			String prefix = "";
			/**
			 * Armed from timeoutListener on each show and cleared by closeTimer, so onFinish only
			 * reports a timeout for a showing that was not closed first.
			 */
			TimeoutListener activeListener = null;
			TimeoutListener timeoutListener = null;
			TextView countdownView = null;

			public LoadingListener(int timeoutMillis, String prefix, String suffix, TimeoutListener telistener,
					TextView countdownView) {
				if (timeoutMillis > 0) {
					this.timeoutMillis = timeoutMillis;
				}
				this.prefix = prefix;
				this.suffix = suffix;
				this.timeoutListener = telistener;
				this.countdownView = countdownView;
			}

			@Override
			public void onShow(final DialogInterface dialog) {
				// Cancels any earlier timer so showing again does not leave two countdowns
				// running.
				closeTimer();
				activeListener = timeoutListener;
				countdownTimer = new CountDownTimer(timeoutMillis, 1000) {

					@Override
					public void onFinish() {
						dialog.dismiss();
						if (activeListener != null) {
							activeListener.onTimeout();
						}
					}

					@Override
					public void onTick(long millisUntilFinished) {
						// Text updates only when both prefix and suffix are non-null; e.g. prefix
						// "Wait ", suffix "s" and 59400 ms left gives "Wait 59s", the seconds
						// truncated by integer division.
						if (countdownView != null && prefix != null && suffix != null) {
							countdownView.setText(prefix + millisUntilFinished / 1000 + suffix);
						}
					}
				}.start();
			}

			@Override
			public void onDismiss(DialogInterface dialog) {
				closeTimer();
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				closeTimer();
			}

			public void closeTimer() {
				if (countdownTimer != null) {
					try {
						countdownTimer.cancel();
					} catch (Exception e) {
						Logger.error("CustomDialog", "closeTimer", e.getMessage());
						e.printStackTrace();
					}
				}
				activeListener = null;
			}
		}

		/**
		 * One LoadingListener serves all three roles, so show, dismiss and cancel share its timer
		 * state.
		 */
		public void setupTimer(final int timeoutMillis, final String prefix, final String suffix, final TimeoutListener tlistener,
				TextView countdownView) {
			LoadingListener listener = new LoadingListener(timeoutMillis, prefix, suffix, tlistener, countdownView);
			setOnShowListener(listener);
			setOnDismissListener(listener);
			setOnCancelListener(listener);
		}
	}

	public interface TimeoutListener {
		void onTimeout();
	}

	public static CustomDialog showLoadingDialog(Context context, String cancel_second_message, int timeoutMillis,
			TimeoutListener tlistener) {
		// With a null hint the suffix is null, so the countdown never rewrites the message.
		return showLoadingDialogWithHint(context, cancel_second_message, null, timeoutMillis, tlistener);
	}

	public static CustomDialog showLoadingDialogWithHint(Context context, String cancel_second_message,
			final String cancel_second_remind, final int timeoutMillis, final TimeoutListener tlistener) {
		CustomDialog.DialogConfig dialogConfig = new CustomDialog.DialogConfig();
		dialogConfig.setLayoutId(R.layout.loading_dialog_view2);
		LoadingDialog dialog = new LoadingDialog(context, dialogConfig);
		TextView textView = (TextView) dialog.findViewById(R.id.loading_progress_text);
		// The same message also serves as the countdown prefix in setupTimer.
		textView.setText(cancel_second_message);
		// With CustomDialog's override this only blocks outside touches; the key listener below
		// blocks the back key.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes back and search so they cannot close the dialog.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_BACK))
					return true;
				return false;
			}
		});
		dialog.setupTimer(timeoutMillis, cancel_second_message, cancel_second_remind, tlistener, textView);
		return dialog;
	}
}
