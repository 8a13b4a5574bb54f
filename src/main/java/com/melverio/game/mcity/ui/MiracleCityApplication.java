package com.melverio.game.mcity.ui;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melverio.game.global.GlobalSession;

public class MiracleCityApplication extends Application {

	/**
	 * The package the store pages name. It starts as this app's own
	 * package; the server may name another.
	 */
	public static String PACKAGE;

	public static GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

	@Override
	public void onCreate() {
		super.onCreate();
		PACKAGE = getPackageName();
		GlobalSession.setApplicationContext(getApplicationContext());
	}
}
