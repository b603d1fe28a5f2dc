package com.drarano.mydlink.lite20;

import android.content.Context;

import com.drarano.framework.util.storage.SettingsStore;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.nvr.cache.ViewState;

/**
 * App-wide state of the lite20 shell, shared by the activities, fragments and services: sign-in
 * and login mode, the selected and focused devices, setup-wizard and device-list state, news and
 * push switches, and the one SettingsStore holding the firmware and LAT counters. init must run
 * (MainActivity does it) before the store is used.
 */
public class FeatureFlags {

	private static SettingsStore settingsStore;

	private static boolean loggedIn;
	private static int loginMode = -1;
	private static int wizardStep = -1;
	private static int wizardResult = 0;
	private static int deviceMode = 0;
	private static int pendingIndex = -1;
	private static boolean flowActive;
	private static boolean flagEnabled;
	private static boolean openState;
	private static boolean localMode;
	private static boolean deviceListLoaded;
	private static String selectedMac = "";
	private static String focusedMac = "";
	private static String newsTitle = "";
	private static String newsUrl = "";
	private static boolean newsFetched;
	private static boolean newsShown;
	private static boolean pushEnabled;
	private static boolean pushActive;
	private static boolean pushRegistered;
	private static boolean mpnEnabled;
	private static boolean primaryEnabled;
	private static boolean secondaryEnabled;
	private static Object currentFragment;
	private static Object liveviewFragment;
	private static ViewState nvrState;
	private static AppState appState;

	public FeatureFlags() {
	}

	public static synchronized void init(Context context) {
		if (settingsStore == null) {
			settingsStore = new SettingsStore(context);
		}
	}

	/**
	 * The one store of the firmware-upgrade and LAT counters; null before init.
	 */
	public static SettingsStore getSettingsStore() {
		return settingsStore;
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static void setLoggedIn(boolean value) {
		loggedIn = value;
	}

	public static int getLoginMode() {
		return loginMode;
	}

	public static void setLoginMode(int value) {
		loginMode = value;
	}

	/**
	 * The wizard step set when the setup wizard is entered from the device list (1), -1 outside
	 * it.
	 */
	public static int getSetupFlow() {
		return wizardStep;
	}

	public static void setWizardStep(int value) {
		wizardStep = value;
	}

	public static int getWizardResult() {
		return wizardResult;
	}

	public static int getDeviceMode() {
		return deviceMode;
	}

	public static void setDeviceMode(int value) {
		deviceMode = value;
	}

	public static int getPendingIndex() {
		return pendingIndex;
	}

	public static void setPendingIndex(int value) {
		pendingIndex = value;
	}

	public static boolean isFlowActive() {
		return flowActive;
	}

	public static void setFlowFlag(boolean value) {
		flowActive = value;
	}

	public static void setFlagEnabled(boolean value) {
		flagEnabled = value;
	}

	public static void setOpenState(boolean value) {
		openState = value;
	}

	public static void setLocalMode(boolean value) {
		localMode = value;
	}

	/** The remote list loaded (or failed): the signed-in state isLoggedIn reads. */
	public static void setDeviceListLoaded(boolean value) {
		deviceListLoaded = value;
		loggedIn = value;
	}

	public static String getSelectedDeviceId() {
		return getLocalMac();
	}

	public static void setSelectedDeviceId(String value) {
		selectedMac = value;
	}

	public static void setSelectedMac(String value) {
		selectedMac = value;
	}

	/**
	 * The MAC selected in the local device list, without colons.
	 */
	public static String getLocalMac() {
		return selectedMac == null ? "" : selectedMac.replace(":", "");
	}

	public static String getLastLocalMac() {
		return getLocalMac();
	}

	public static String getFocusedMac() {
		return focusedMac;
	}

	public static void setFocusedMac(String value) {
		focusedMac = value;
	}

	public static String getNewsTitle() {
		return newsTitle;
	}

	public static void setNewsTitle(String value) {
		newsTitle = value;
	}

	public static String getNewsUrl() {
		return newsUrl;
	}

	public static void setNewsLink(String value) {
		newsUrl = value;
	}

	/** Cleared with the account's data on sign-out: the signed-in state isLoggedIn reads. */
	public static void setNewsFetched(boolean value) {
		newsFetched = value;
		loggedIn = value;
	}

	public static void setNewsShown(boolean value) {
		newsShown = value;
	}

	public static boolean isPushRegistrationEnabled() {
		return pushEnabled;
	}

	public static void setPushEnabled(boolean value) {
		pushEnabled = value;
	}

	/** Cleared with the account's data on sign-out: the signed-in state isLoggedIn reads. */
	public static void setPushActive(boolean value) {
		pushActive = value;
		loggedIn = value;
	}

	public static void setPushRegistered(boolean value) {
		pushRegistered = value;
	}

	public static void setMpnEnabled(boolean value) {
		mpnEnabled = value;
	}

	/** Cleared with the account's data on sign-out: the signed-in state isLoggedIn reads. */
	public static void setPrimaryEnabled(boolean value) {
		primaryEnabled = value;
		loggedIn = value;
	}

	public static void setSecondaryEnabled(boolean value) {
		secondaryEnabled = value;
	}

	public static void setCurrentFragment(Object fragment) {
		currentFragment = fragment;
	}

	public static void setLiveviewFragment(Object fragment) {
		liveviewFragment = fragment;
	}

	/**
	 * The NVR whose camera list is open (its tunnel settings and camera).
	 */
	public static ViewState getNvrState() {
		return nvrState;
	}

	public static void setNvrState(ViewState state) {
		nvrState = state;
	}

	/**
	 * The device the user opened last (its live view and menus read it).
	 */
	public static AppState getAppState() {
		return appState;
	}

	public static void setAppState(AppState state) {
		appState = state;
	}
}
