package com.dalvinix.homebrite.bll.app;

import com.tuyasmart.stencil.app.StencilApp;

/**
 * The app's process-wide start: Android creates it from the manifest before any activity.
 */
public class HomeBriteApplication extends StencilApp {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
