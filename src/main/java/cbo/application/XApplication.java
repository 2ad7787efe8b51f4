/*
 * Keeps a static handle to the running Application, set in onCreate before the onApplicationCreate
 * hook runs, so getInstance returns null until then.
 */
package cbo.application;

import android.app.Application;

import cbo.util.XLogger;

public class XApplication extends Application	{
	private static final String LOG_TAG = XApplication.class.getName() +" (XApplication)";
	private static XApplication instance = null;
	
	public static XApplication getInstance()	{
		return instance;
	}

	@Override
	public void onCreate()	{
		super.onCreate();
		instance = this;
		
		XLogger.i(LOG_TAG, "XApplication - onCreate()");
		onApplicationCreate();
	}
	
	protected void onApplicationCreate()	{
		
	}
}
