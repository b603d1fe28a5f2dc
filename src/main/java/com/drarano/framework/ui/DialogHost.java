package com.drarano.framework.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity of the fragment screens: one container (R.id.container) holding the current
 * fragment, a back stack of pushed fragments, the DataManager the fragments share, the dialog
 * hooks a subclass builds, and the event, firmware and LAT calls fragments make on their host.
 */
public abstract class DialogHost extends Activity {

	/** A fragment that handles Back while it is registered (CallbackFragment). */
	public interface FragmentHostListener {
		void onHostBack();
	}

	/** Firmware upgrade progress, from FWService. */
	public interface ActivityBarOptions {
		void onProgress(int mydlinkNo, int progress);

		void onUpgradeStatus(Object status);
	}

	/** LAT (camera Wi-Fi change) watch results, from LATService. */
	public interface ActivityCallback {
		void onLatChanged(int mydlinkNo);

		void onLatTimeout(int mydlinkNo);
	}

	/** Gets every activity result of the host. */
	public interface ActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private static final String TAG = "DialogHost";

	private final DataManager dataManager = new DataManager();
	private final List<FragmentHostListener> hostListeners = new ArrayList<FragmentHostListener>();
	private final List<ActivityResultListener> resultListeners = new ArrayList<ActivityResultListener>();
	private Object presenter;

	protected abstract Object createPresenter();

	protected abstract Fragment createFirstFragment();

	public abstract CustomDialog createContentDialog(View contentView, String titleText, String button1Text,
			String button2Text, CustomDialog.ViewEventListener listeners, boolean cancelable);

	public abstract CustomDialog createTwoButtonDialog(String button1Text, String button2Text, String titleText,
			String contentMsg, CustomDialog.ViewEventListener listeners, boolean cancelable);

	public abstract CustomDialog createOneButtonDialog(String buttonText, String titleText, String contentMsg,
			CustomDialog.ViewEventListener listeners, boolean cancelable);

	public abstract CustomDialog createPasswordDialog(String button1Text, String button2Text, String titleText,
			String passwordHint, String password, CustomDialog.ViewEventListener listeners, boolean cancelable);

	public abstract DialogCallback createLoadingDialog(String msg, int timeout,
			LoadingDialogs.TimeoutListener callback);

	public abstract DialogCallback createCountdownDialog(String fronMsg, String lastMsg, int timeout,
			LoadingDialogs.TimeoutListener callback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.container);
		setContentView(container);
		presenter = createPresenter();
		if (savedInstanceState == null) {
			showInitialFragment();
		}
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	protected Object getPresenter() {
		return presenter;
	}

	/** Puts the first fragment in the container as the root, with no back stack entry. */
	protected void showInitialFragment() {
		Fragment first = createFirstFragment();
		if (first != null) {
			getFragmentManager().beginTransaction().replace(R.id.container, first).commit();
		}
	}

	/** Clears the back stack and puts the fragment in as the new root. */
	public void switchFragment(Fragment fragment, String tag, int animIn, int animOut, int animPopIn, int animPopOut) {
		FragmentManager manager = getFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction transaction = manager.beginTransaction();
		setAnimations(transaction, animIn, animOut, animPopIn, animPopOut);
		transaction.replace(R.id.container, fragment, tag).commit();
	}

	public void showRootFragment(Fragment fragment) {
		switchFragment(fragment, null, 0, 0, 0, 0);
	}

	/** Puts the page in as the new root under its tag ("FgmtDevTab" for DevTabFragment), so popToFragment lands on it. */
	public void showFragment(Fragment fragment) {
		switchFragment(fragment, "Fgmt" + fragment.getClass().getSimpleName().replaceFirst("Fragment$", ""), 0, 0, 0, 0);
	}

	public void pushFragment(Fragment fragment, String tag) {
		pushFragmentAnimated(fragment, tag, 0, 0, 0, 0);
	}

	/** Replaces the current fragment and keeps it on the back stack under the tag. */
	public void pushFragmentAnimated(Fragment fragment, String tag, int animIn, int animOut, int animPopIn, int animPopOut) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		setAnimations(transaction, animIn, animOut, animPopIn, animPopOut);
		transaction.replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
	}

	/** Goes back one fragment; on the root fragment the activity finishes. */
	public void popFragment() {
		FragmentManager manager = getFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
		} else {
			finish();
		}
	}

	/**
	 * Pops back to the fragment pushed under the tag, which stays shown. A tag that names no back
	 * stack entry (the root fragment) pops the whole stack.
	 */
	public void popToFragment(String tag) {
		FragmentManager manager = getFragmentManager();
		for (int i = manager.getBackStackEntryCount() - 1; i >= 0; i--) {
			if (tag != null && tag.equals(manager.getBackStackEntryAt(i).getName())) {
				manager.popBackStack(tag, 0);
				return;
			}
		}
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public Fragment findFragment(String tag) {
		return getFragmentManager().findFragmentByTag(tag);
	}

	public Fragment getCurrentFragment() {
		return getFragmentManager().findFragmentById(R.id.container);
	}

	private void setAnimations(FragmentTransaction transaction, int animIn, int animOut, int animPopIn, int animPopOut) {
		if (animIn != 0 || animOut != 0 || animPopIn != 0 || animPopOut != 0) {
			transaction.setCustomAnimations(animIn, animOut, animPopIn, animPopOut);
		}
	}

	public void setActivityTitle(String title) {
		// Fragments name a page on the stack by its tag to go back to it ("CamLiveview", "NvrPageTab", ...).
		if (findFragment(title) != null) {
			popToFragment(title);
		} else {
			setTitle(title);
		}
	}

	/** A fragment's event for the host ("WizardDeviceList", "Finish_CNVR", ...): kept, then handled. */
	public void setActivityData(String key, Object data) {
		dataManager.putData(key, data);
		handleEvent(key, data);
	}

	/** Called when a master-detail fragment shows a child; nothing to do by default. */
	public void onFragmentShown() {
	}

	/** Fragments register on resume and unregister on pause unless this returns true. */
	public boolean shouldRegisterOnAttach() {
		return false;
	}

	public void registerListener(FragmentHostListener listener) {
		if (!hostListeners.contains(listener)) {
			hostListeners.add(listener);
		}
	}

	public void unregisterListener(FragmentHostListener listener) {
		hostListeners.remove(listener);
	}

	/**
	 * Back for the page on top. A page that asks while it pauses (still registered, its view still
	 * there, no longer resumed) is leaving the screen: nothing goes back.
	 */
	public void goBack() {
		for (FragmentHostListener listener : hostListeners)
			if (listener instanceof Fragment && !((Fragment) listener).isResumed() && ((Fragment) listener).getView() != null)
				return;
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		onBackRequested();
	}

	/** Back goes to the last registered fragment, else pops the back stack. */
	public void onBackRequested() {
		if (!hostListeners.isEmpty()) {
			hostListeners.get(hostListeners.size() - 1).onHostBack();
		} else {
			popFragment();
		}
	}

	/** An event a fragment raises for the host ("id_updatedevice", "WizardDeviceList", ...). */
	public void handleEvent(String key, Object data) {
		Logger.debug(TAG, "handleEvent", key);
	}

	/** "id_hide_masterview" / "id_show_masterview". */
	public void handleMasterView(String key, Object data) {
		Logger.debug(TAG, "handleMasterView", key);
	}

	public void triggerFw(int type, Object device) {
	}

	public void registerFwListener(ActivityBarOptions listener) {
	}

	public void unregisterFwListener() {
	}

	public void triggerLat(int eventId, Object device) {
	}

	public void registerLatListener(ActivityCallback listener) {
	}

	public void addListener(ActivityResultListener listener) {
		if (!resultListeners.contains(listener)) {
			resultListeners.add(listener);
		}
	}

	public void removeListener(ActivityResultListener listener) {
		resultListeners.remove(listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityResultListener listener : new ArrayList<ActivityResultListener>(resultListeners)) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
