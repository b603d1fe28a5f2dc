// Test hook: Robolectric runs this (Test + the manifest's application name) as the app; it installs the manifest's content providers before onCreate, as Android does.
package com.drarano.mydlinkbaby;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric 4.18 creates the application without the manifest's providers, so the one Firebase
 * starts from (FirebaseInitProvider) never ran. Each test has a new application while library statics
 * stay, so the previous test's FirebaseApp is dropped first.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		FirebaseApp.clearInstancesForTest();
		try {
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PROVIDERS).providers;
			if (providers != null) {
				for (ProviderInfo info : providers) {
					((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(this, info);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
