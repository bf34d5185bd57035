package com.dalvinix.homebrite.bll.app;

import android.app.Application;

import unnamed.AppManager;

/**
 * The app's process-wide start: Android creates it from the manifest before any activity.
 */
public class HomeBriteApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppManager.getInstance(this);
	}
}
