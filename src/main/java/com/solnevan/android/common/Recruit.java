/*
 * Application subclass that installs MultiDex, then at startup initialises xUtils3, a crash
 * handler outside debug builds, Firebase and the logger. It also counts started activities and
 * holds a few process-wide values.
 */
package com.solnevan.android.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import cbo.application.XApplication;

import com.google.firebase.FirebaseApp;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.solnevan.android.utils.AppInfo;

import org.xutils.x;

@SuppressWarnings("unchecked")
public class Recruit extends XApplication {

	/**
	 * Activities started but not yet stopped; above zero while any activity is between onStart and
	 * onStop.
	 */
	private int mFinalCount;
    /**
     * Static, so the instance accessors share one flag for the whole process; it starts false in
     * each new process.
     */
    private static boolean bannerLargeShowed = false;

    public static String jobsNearbyJson = null;

    public boolean getBannerLargeIsShowed(){

        return bannerLargeShowed;
    }
    public void setBannerLargeIsShowed(boolean isShowed){

        bannerLargeShowed = isShowed;
    }

    @Override
	public void onCreate() {
		super.onCreate();

		//初始化xutils3
		x.Ext.init(this);

		// The crash handler is installed only when the APK is not a debug build.
		if(!AppInfo.isApkInDebug(this)) {
			CrashHandler.getInstance().init(getApplicationContext());
		}

		FirebaseApp.initializeApp(this);

		registerActivityLifecycleListener();

        Logger.addLogAdapter(new AndroidLogAdapter());
	}

	private void registerActivityLifecycleListener(){
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override public void onActivityStarted(Activity activity) {
				mFinalCount++;
			}
			@Override public void onActivityResumed(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) {
				mFinalCount--;
			}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// load.
		MultiDex.install(base);
	}

	public static Context getContext(){
		return getInstance().getApplicationContext();
	}

    /**
     * The cast succeeds only when the running application object is a Recruit.
     */
    public static Recruit getInstance() {
        return (Recruit) XApplication.getInstance();
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
}
