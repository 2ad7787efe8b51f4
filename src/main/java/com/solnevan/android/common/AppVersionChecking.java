/*
 * Asks the app's server whether the installed version is still allowed and whether a newer one
 * exists, then shows at most one dialog and reports the outcome to a listener. One shared instance
 * keeps the current dialog, the activity from the latest call and the last server version seen,
 * and later calls and reset depend on these. The listener gets true when the app may continue, and
 * false when the app is blocked or an upgrade is offered. A skipped version is remembered in the
 * default shared preferences under KEY_SKIP_VERSION.
 */
package com.solnevan.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.solnevan.android.R;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.HttpUtil;

import org.json.JSONObject;

public class AppVersionChecking {

	public interface AppVersionCheckingListener{
		void onCheckingFinished(boolean isAppValid);
	}

	/**
	 * The one dialog this instance shows; while it is visible, new checks and reset do nothing.
	 */
	private AlertDialog alertDialog;

	public static final String KEY_SKIP_VERSION = "KEY_SKIP_VERSION";

	private static AppVersionChecking instance;

	private AppVersionCheckingListener mListener;
	/**
	 * Server version from the last parsed response; once set, a later call whose value matches the
	 * stored skip version returns without contacting the server, until reset clears it.
	 */
	private String newVersion;

	/**
	 * Activity from the latest call, used for preferences, the installed version lookup and
	 * launching the store.
	 */
	private Activity mActivity;

	private AppVersionChecking(){
	}

	public static AppVersionChecking getInstance(){
		// Locking on the class makes concurrent first calls share a single instance.
		synchronized (AppVersionChecking.class) {
			if(instance == null){
				instance = new AppVersionChecking();
			}
		}
		return instance;
	}

	public void checkAppVersion(final Activity context, final AppVersionCheckingListener listener){

		String appVersionCheckingUrl = context.getString(R.string.app_version_checking_url);
		// With no checking URL configured, checking is off and the app is treated as valid.
		if(TextUtils.isEmpty(appVersionCheckingUrl)){
			if(listener!=null){
				listener.onCheckingFinished(true);
			}
			return;
		}

		mActivity = context;

		//only one dialog can be opened
		if(alertDialog!=null && alertDialog.isShowing()){
			// Returns without calling the listener, so a caller arriving while a dialog is up gets
			// no callback.
			return;
		}
		if (listener != null) {
			mListener = listener;
		}

		//skip when user skip this version before
		if(checkSkipVersion(newVersion)){
			if (listener != null) {
				listener.onCheckingFinished(true);
			}
			return;
		}

		String requestUrl = context.getString(R.string.base_url) + appVersionCheckingUrl;
		HttpUtil.getInstance().httpGetString(requestUrl, null, new HttpUtil.OnFinishListener() {

			@Override
			public void onFinish(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// IsValid false blocks the app. A single Quit button finishes LandingActivity
					// or MainActivity, or from any other activity starts MainActivity with
					// clear-top, and the listener is told false.
					if(!json.getBoolean("IsValid")){

						String SystemMessage = json.getString("SystemMessage");

						alertDialog = DialogUtil.createConfirmDialog(context, "", SystemMessage, context.getString(R.string.Quit), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(context instanceof LandingActivity){
									((LandingActivity)context).finish();
								}else if(context instanceof MainActivity){
									((MainActivity)context).finish();
								}else{
									Activity activity = (Activity)context;
									Intent mainActivityIntent = new Intent(context,MainActivity.class);
									mainActivityIntent.addFlags(273);
									mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									activity.startActivity(mainActivityIntent);
								}
							}
						});
						alertDialog.show();
						if (listener != null) {
							listener.onCheckingFinished(false);
						}
						return;
					}

					JSONObject jAppVersion = json.getJSONObject("MobileAppsModel");
					String appVersion = jAppVersion.getString("AppsVersion");
					newVersion = appVersion;
					// compareVersion returning 1 is treated as the server version being newer than
					// the installed version name, which opens the upgrade path.
					if( AppInfo.compareVersion(appVersion, AppInfo.getVersionName(mActivity)) == 1){

						String action = jAppVersion.getString("Action");
						Log.d("AppVersionChecking", context.getClass().getName());

						if("A".equals(action)){
							//optional upgrade, the user may skip this version
							if(checkSkipVersion(appVersion)){
								if (listener != null) {
									listener.onCheckingFinished(true);
								}
								return;
							}

							// Update opens the store; Next Time stores this version as skipped and
							// then reports true.
							alertDialog = DialogUtil.createWarningYesNoDialog(context, "", context.getString(R.string.update_new_version), context.getString(R.string.Update), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									alertDialog.dismiss();
									gotoGooglePlay();
								}
							}, context.getString(R.string.Next_Time), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
									SharedPreferences.Editor editor = pref.edit();
									editor.putString(KEY_SKIP_VERSION, newVersion);
									editor.commit();
									if (listener != null) {
										listener.onCheckingFinished(true);
									}
								}
							});
							alertDialog.show();
						}else if("F".equals(action)){
							//Force upgrade

							alertDialog = DialogUtil.createConfirmDialog(context, "", context.getString(R.string.update_new_version), context.getString(R.string.Update), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									alertDialog.dismiss();
									gotoGooglePlay();
								}
							});
							alertDialog.show();
						}
						// False is reported at once for every action when a newer version exists,
						// including the optional case, whose Next Time button later reports true
						// as well; an action other than A or F shows no dialog.
						if (listener != null) {
							listener.onCheckingFinished(false);
						}
						return;
					}else{
						// When no newer version exists, the server version is stored as the skip
						// version, so later checks on this instance return early through
						// checkSkipVersion until reset.
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(KEY_SKIP_VERSION, newVersion);
						editor.commit();
					}

				} catch (Exception e) {
					// Any failure, such as a null or malformed response or a missing key, is
					// logged and falls through to report the app as valid.
					e.printStackTrace();
				}
				if (listener != null) {
					listener.onCheckingFinished(true);
				}
			}
		}, null);

	}
	
	private void gotoGooglePlay() {
		final String appPackageName = mActivity.getApplicationContext().getPackageName();
		try {
			// Opens the store app's listing for this package; if no app handles market: URIs,
			// APP_ANDROID_LINK is opened instead.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrl.APP_ANDROID_LINK)));
		}
	}

	private boolean checkSkipVersion(String appVersion) {
		// Null means no version is known yet, so nothing counts as skipped; otherwise the stored
		// value must match the version string exactly.
		if (appVersion == null) {
			return false;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		return pref.getString(KEY_SKIP_VERSION, "").equals(appVersion);
	}

	public void reset() {
		//don't reset while a dialog is showing
		if(alertDialog!=null && alertDialog.isShowing()){
			return;
		}
		// Clearing newVersion makes the next checkAppVersion call go to the server again instead
		// of returning early on the skip check.
		newVersion = null;
		mListener = null;
	}
}
