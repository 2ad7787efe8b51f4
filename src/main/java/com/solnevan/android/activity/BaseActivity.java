/*
 * Common base for screens. It applies the default language to the activity's resources and sets up
 * a centered custom action bar. It keeps one lazily created loading overlay and one alert overlay
 * on the window's decor view. It also resets version checking once the whole app leaves the
 * foreground.
 */
package com.solnevan.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solnevan.android.R;
import com.solnevan.android.common.AppVersionChecking;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.Language;
import com.solnevan.android.utils.view.LoadView;
import com.solnevan.android.view.alert.AlertView;

import java.util.Locale;

public class BaseActivity extends FragmentActivity {

	protected LoadView loadView;
	private AlertView alertView;

	/**
	 * On Android N and later the base context is swapped for one built from a configuration set to
	 * Language's default locale, so every resource lookup uses that language; the process-wide
	 * LocaleList default changes too. Older versions keep the base context unchanged.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Updating the configuration of resources to the Default Language
			// can be done like this (for devices running Android N or later)
			Locale defaultLocale = Language.getDefaultLanguage(newBase);
			Configuration configuration = newBase.getResources().getConfiguration();
			configuration.setLocale(defaultLocale);
			LocaleList defaultLocaleList = new LocaleList(defaultLocale);
			LocaleList.setDefault(defaultLocaleList);
			configuration.setLocales(defaultLocaleList);
			Context newContext = newBase.createConfigurationContext(configuration);
			super.attachBaseContext(newContext);
		} else {
			super.attachBaseContext(newBase);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// getActionBar returns null when the theme has no action bar, so the setup is skipped in
		// that case.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			View actionBarView = getLayoutInflater()
					.inflate(R.layout.action_bar_image, null);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			actionBar.setCustomView(actionBarView, layoutParams);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	protected void checkAppVersion(Activity activity) {
		AppVersionChecking.getInstance().checkAppVersion(BaseActivity.this, null);
	}
	
	/**
	 * The reset happens only when no screen of the app is in the foreground, so moving between the
	 * app's own activities keeps the version-check state.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (!AppInfo.isAppOnForeground(this))
			AppVersionChecking.getInstance().reset();
	}

	/**
	 * Expects the root of actionbar_title to be a TextView and the activity to have an action bar,
	 * because the cast and the setCustomView call depend on both.
	 */
	public void setTitleBarWithTitle(CharSequence title) {
		ActionBar actionBar = getActionBar();
		View actionBarView = getLayoutInflater().inflate(
				R.layout.actionbar_title, null);
		TextView txvTitle = (TextView) actionBarView;
		txvTitle.setText(title);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		actionBar.setCustomView(actionBarView, layoutParams);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	public void showLoadView() {
		getLoadView().start(false);
	}
	
	public void showLoadView(boolean isForceToShow) {
		getLoadView().start(isForceToShow);
	}
	
	public void showLoadView(int alpha) {
		LoadView loadView = getLoadView();
		loadView.setAlpha(alpha);
		loadView.start(false);
	}
	
	/**
	 * The current overlay is stopped before the field is replaced, so later hideLoadView and
	 * getLoadView calls act on the overlay in the new container.
	 */
	public void showLoadView(ViewGroup container) {
		hideLoadView();
		this.loadView = new LoadView(this, container);
		this.loadView.start(false);
	}

	public void hideLoadView() {
		if (loadView != null)
			loadView.stop(true);
	}

	/**
	 * Created over the whole window on first use and then shared by the other showLoadView
	 * overloads until the container overload replaces it.
	 */
	public LoadView getLoadView() {
		if (loadView == null) {
			loadView = new LoadView(this, (ViewGroup) getWindow().getDecorView());
		}
		return loadView;
	}

	/**
	 * When isToFinish is true, pressing OK on the network error dialog also closes the activity.
	 */
	public void showNetworkError(final boolean isToFinish) {

		DialogUtil.createErrorOKDialog(BaseActivity.this, null,
				getString(R.string.check_network),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isToFinish)
							finish();
					}

				}).show();
	}

	public AlertView getAlertView() {
		if (alertView == null) {
			alertView = new AlertView(this, (ViewGroup) getWindow().getDecorView());
		}
		return alertView;
	}

	/**
	 * Unlike showAlert, dismissing this alert finishes the activity.
	 */
	public void showAlertAndReturn(String title, String content) {
		getAlertView().setTitleAndContent(title, content)
				.setAlertViewListener(new AlertView.AlertViewListener() {
					
					@Override
					public void cancelAlertView() {
						finish();
					}
				})
				.show(true);
	}
	
	public void showAlert(String title, String content) {
		getAlertView().setTitleAndContent(title, content).show(true);
	}
	
	public void hideAlert() {
		if (alertView != null)
			alertView.hide(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The loading overlay is stopped before destruction so it does not outlive the activity.
	 */
	@Override
	public void onDestroy() {
		hideLoadView();
		super.onDestroy();
	}
	
	public Context getContext() {
		return this;
	}
}
