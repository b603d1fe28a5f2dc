/*
 * Static helpers for views and screens: collapsing a view, building alert dialogs, posting toasts
 * and wait-cursor changes to the UI thread, computing a view's offset from its root, converting
 * between dp, sp and pixels, and placing a launcher shortcut. The unit conversions all read the
 * current display metrics and round to whole values before returning them as floats.
 */
package com.jalsalor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlinkbaby.R;

public class UIManager {
	
	/**
	 * The view must sit in a LinearLayout, since this casts to its layout params; afterwards the
	 * view takes no space at all, margins included.
	 */
	public static void DisableView(View view)
	{
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)view.getLayoutParams();
		params.width=0;
		params.height=0;
		params.setMargins(0, 0, 0, 0);
		view.setLayoutParams(params);
	}
	/**
	 * A null title or a zero icon id is left unset, and the caller still has to create and show
	 * the dialog.
	 */
	public static AlertDialog.Builder fnBuildAlertDlg(Context context, String title,
			String msg, int icon)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		if (title != null)
			dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		if (icon != 0)
			dialogBuilder.setIcon(icon);
		return dialogBuilder;
	}
	public static void ShowToastMessage(Activity activity, String msg) {
		final Context toastContext = activity;
		final String message = msg;

		// Posting through runOnUiThread lets this be called from any thread.
		activity.runOnUiThread(new Runnable() {

			public void run() {
				Toast.makeText(toastContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	public static void showWaitingCursor(Activity activity,
			final View _waitCursor, final TextView _waitingMessage,
			final String message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_waitCursor.setVisibility(View.VISIBLE);
				// The message view may be null, but the wait cursor itself may not.
				if (_waitingMessage != null)
					_waitingMessage.setText(message);
			}
		});
	}
	public static void hideWaitingCursor(Activity activity,
			final View _waitCursor) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_waitCursor.setVisibility(View.INVISIBLE);
			}
		});
	}
	/**
	 * Sums getLeft offsets up the parent chain and stops at the child of the root view. A view at
	 * left 10 inside a parent at left 30, whose parent is the root, returns 40.
	 */
	public static int getRelativeLeft(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft()
					+ getRelativeLeft((View) myView.getParent());
	}
	public static int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/**
	 * Get the display metrics of the screen.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Convert dp to px, rounded to a whole pixel.
	 */
	public static float dp2px(Context context, float dpValue) {
		// At density 2, 15.3 dp gives round(30.6) = 31.
		return Math.round(getDisplayMetrics(context).density * dpValue);
	}

	/**
	 * Convert px to dp, rounded to a whole value.
	 */
	public static float px2dp(Context context, float pxValue) {

		final float scale = getDisplayMetrics(context).density;

		// At density 2, 31 px gives round(15.5) = 16.
		return Math.round(pxValue / scale);

	}

	/**
	 * Convert sp to px, rounded to a whole pixel.
	 */
	public static float sp2px(Context context, float spValue) {

		// scaledDensity also includes the user's font size setting, so the result can differ from
		// dp2px.
		final float fontScale = getDisplayMetrics(context).scaledDensity;

		return Math.round(fontScale * spValue);

	}

	/**
	 * Convert px to sp, rounded to a whole value.
	 */
	public static float px2sp(Context context, float pxValue) {
		final float fontScale = getDisplayMetrics(context).scaledDensity;
		return Math.round(pxValue / fontScale);

	}

	/**
	 * Get the screen width (px).
	 */
	public static int getScreenWidthPx(Context context) {
		return getDisplayMetrics(context).widthPixels;

	}

	/**
	 * Get the screen height (px).
	 */
	public static int getScreenHeightPx(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	/**
	 * Compares only against portrait, so square or undefined orientations count as not portrait.
	 */
	public static boolean isPortraitMode(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	/**
	 * Put a launcher shortcut for the given activity, replacing any existing one.
	 */
	public static void createShortcut(Activity currentActivity,Class<? extends Activity> runActivityClass)
	{
		// Launching the shortcut starts the activity in a new task and clears any activities above
		// an existing instance of it.
		Intent shortcutIntent = new Intent(currentActivity,runActivityClass);
       shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       
       Intent putShortCutIntent =new Intent();
       putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
       putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, currentActivity.getResources().getString(R.string.app_name));
       putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(currentActivity, R.drawable.ic_launcher));
       
       // Remove the old shortcut first so the launcher does not add a duplicate
       putShortCutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
       currentActivity.sendBroadcast(putShortCutIntent);
       
       putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
       currentActivity.sendBroadcast(putShortCutIntent);
	}
}
