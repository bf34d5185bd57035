package com.dalvinix.homebrite.bll.app;

import android.content.pm.ApplicationInfo;

import com.dalvinix.homebrite.R;
import com.tuya.smart.router.ActionBusiness;
import com.tuya.smart.home.group.GroupActionProvider;
import com.tuyasmart.stencil.app.StencilApp;

import unnamed.AppInfo;
import unnamed.AppManager;
import unnamed.HomeBriteProvider;
import unnamed.SdkInitializer;
import unnamed.ServerConfig;

/**
 * The app's process-wide start: Android creates it from the manifest before any activity.
 * StencilApp fills the process facts the cloud SDK reads; here the app's facts, the SDK, the mesh
 * half's manager, and the router provider that links the two halves.
 */
public class HomeBriteApplication extends StencilApp {

	@Override
	public void onCreate() {
		super.onCreate();
		AppInfo.init(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
				getString(R.string.cloud_ttid));
		SdkInitializer.init(this, getString(R.string.cloud_app_id), getString(R.string.cloud_app_key),
				AppInfo.ttid, new ServerConfig(StencilApp.EnvConfig.ONLINE));
		AppManager.getInstance(this);
		ActionBusiness.register(new HomeBriteProvider());
		ActionBusiness.register(new GroupActionProvider());
	}
}
