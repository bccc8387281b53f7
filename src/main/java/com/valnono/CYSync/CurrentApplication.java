/*
 * Keeps the running Application in a static field once onCreate runs, so code without a Context
 * can reach one and read the installed package's version name.
 */
package com.valnono.CYSync;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class CurrentApplication extends Application {
	private static Application app;

	@Override
	public void onCreate() {
		super.onCreate();
		// getApp returns null until this assignment, so the static helpers here and in Prefs must
		// only run after the application is created.
		app = this;
	}

	public static Application getApp() {
		return app;
	}

	public static String getApplicationVersion() {
		String version = getShortApplicationVersion();
		if (version.length() == 0) {
			return "";
		} else {
			return "Version: (" + version + ")";
		}

	}

	public static String getShortApplicationVersion() {
		String version;
		version = "";
		StringBuilder sb = new StringBuilder("");
		try {
			String packageName = new ComponentName(app, app.getClass())
			.getPackageName();
			PackageInfo packageInfo = app.getPackageManager()
					.getPackageInfo(packageName, 0);
			sb.append(packageInfo.versionName);
			version = sb.toString();
		} catch (PackageManager.NameNotFoundException e) {

			// An unknown package gives an empty version, which getApplicationVersion turns into an
			// empty label.
			return "";
		}
		return version;
	}
}
