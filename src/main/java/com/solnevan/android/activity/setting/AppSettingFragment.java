/*
 * Runs the app's settings screen: it inflates the settings layout, registers itself as the click
 * listener for five rows and dispatches each tap by view id to the language screen, the terms or
 * privacy web page, a prompt that leads to the system notification settings, or the feedback
 * screen. The action bar carries a logout item whose visibility follows whether UserData holds
 * member info. Choosing it clears the local session, member info and saved jobs, then calls the
 * server logout URL and shows a toast when that request finishes. The menu item is only assigned
 * in onCreateOptionsMenu, so refreshActionBar can only run after that. Each resume re-reads the
 * system notification state into a switch and reports a screen view.
 */
package com.solnevan.android.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import cbo.util.SessionHelper;
import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.ImageUtil;
import com.solnevan.android.utils.PhoneUtil;

public class AppSettingFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Set in onCreateOptionsMenu and read by refreshActionBar, which dereferences it without a
	 * check.
	 */
	private MenuItem menuLogout;

	/**
	 * Both URLs are resolved once, when the fragment is constructed, and are wrapped by
	 * ImageUtil.rlinkzCreator before being opened.
	 */
	private final String urlForPrivacyStatement = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_PRIVACY_STATEMENT);
	private final String urlForTermsCondition = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_TERMS_AND_CONDITIONS);

	/*
	 * Check if the push notification preference is enabled (defaults to true)
	 */
	public static boolean isPushNotificationOn(Context context){
		// A key that was never written reads as true.
		SharedPreferences shref = SharePreferencePolicy.getDefaultSharedPreferences(context);
		return shref.getBoolean("pref_is_push_notification", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so layout params from the container are not applied to the
		// root view.
		return inflater.inflate(R.layout.app_setting, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The flag makes the host call onCreateOptionsMenu for this fragment; the view lookups in
		// initViews work here because onCreateView has already returned the layout.
		setHasOptionsMenu(true);
		initViews();
		super.onActivityCreated(savedInstanceState);
	}

	// //////////////////////////////////////////////////////////////////////
	//
	// ACTION BAR MENU
	//
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.setting_menu, menu);
		menuLogout = menu.findItem(R.id.action_logout);
		// Sets the new item's visibility at once from the current login state.
		refreshActionBar();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_logout){
			// The local logout runs in order: show the loading view, abandon the session, drop
			// member info, delete every SavedJob row, rebuild the main menu, then hide the logout
			// item. An exception skips the remaining steps, but the server request below is still
			// sent.
			try {
				((BaseActivity)getActivity()).showLoadView();
				SessionHelper.Abandon();
				UserData.setMemberInfoJson(null);
				DB.getDb().deleteAll(SavedJob.class);
				(( MainActivity)getActivity()).updateMenu();
				refreshActionBar();
			} catch (Exception e) {}

			StringBuilder sb = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_LOGOUT));
			// The logout request carries no parameters. Its result is not inspected: the loading
			// view is hidden and the success toast shown whatever the server returns.
			HttpUtil.getInstance().httpGetString(sb.toString(), null, new HttpUtil.OnFinishListenerRunInActivity(this.getActivity()) {

				@Override
				public void onFinish(String result) {
					((BaseActivity)AppSettingFragment.this.getActivity()).hideLoadView();
					ToastHelper.MakeShortText(getString(R.string.LogoutSuccessfully));
				}
			}, null);
		}

		// Logout also falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	private void refreshActionBar(){
		// Null member info is taken to mean no one is logged in, so the item is hidden.
		if(UserData.getMemberInfoJson() == null){
			menuLogout.setVisible(false);

		}
		else{
		    menuLogout.setVisible(true);
		}
	}

	private void initViews(){
		findViewById(R.id.language_setting).setOnClickListener(this);
		findViewById(R.id.termCondition).setOnClickListener(this);
		findViewById(R.id.privacyPolicy).setOnClickListener(this);
		findViewById(R.id.notificationSwitch).setOnClickListener(this);
		findViewById(R.id.feedback_setting).setOnClickListener(this);
	}
	
	/**
	 * Writes no preference itself. The positive button hands off to PhoneUtil to open the system
	 * notification settings, and the neutral button only closes the dialog.
	 */
	private void onNotificationClick(){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				PhoneUtil.goToNotificationSetting(getActivity() );
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT )
				.setMessage(R.string.GoToNotificationSetting)
				.setPositiveButton( R.string.goToSetting, listener)
				.setNeutralButton( R.string.cancel, null )
				.create();

		dialog.show();
	}

	private void onTermConditionClick(){
		Intent intent = new Intent(getActivity(), CustomWebviewActivity.class);
		// The terms and privacy handlers differ only in the URL and the analytics label. Each
		// passes the wrapped URL to the web view under the "Link" extra.
		intent.putExtra("Link", ImageUtil.rlinkzCreator("APP", "TN", "1", urlForTermsCondition));
		GoogleAnalyticsUtil.SendEvent(getString(R.string.AppSettingActivity), "TermsCondition_Click");
		startActivity(intent);
	}

	private void onPrivacyPolicyClick(){
		Intent intent = new Intent(getActivity(), CustomWebviewActivity.class);
		intent.putExtra("Link", ImageUtil.rlinkzCreator("APP", "TN", "1", urlForPrivacyStatement));
		GoogleAnalyticsUtil.SendEvent(getString(R.string.AppSettingActivity), "PrivacyStatement_Click");
		startActivity(intent);
	}

	private void onFeedbackClick(){
		Intent intent = new Intent(getActivity(), FeedbackActivity.class);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		// Ids other than the five registered in initViews are ignored.
		switch(v.getId()){
			case R.id.language_setting:
				onLanguageClick();
				break;
			case R.id.termCondition:
				onTermConditionClick();
				break;
			case R.id.privacyPolicy:
				onPrivacyPolicyClick();
				break;
			case R.id.notificationSwitch:
				onNotificationClick();
				break;
			case R.id.feedback_setting:
				onFeedbackClick();
				break;
		}
	}
	
	private void onLanguageClick(){
		Intent intent=new Intent(getActivity(), LanguageSettingActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set subscription switch boolean value.
		Switch sw=(Switch)findViewById(R.id.sms_toggle);
		// This runs on every resume, so a change made in the system settings reached through
		// onNotificationClick shows when the user returns.
		sw.setChecked(PhoneUtil.checkNotifySetting(getContext()));

		GoogleAnalyticsUtil.SendScreenView(getString(R.string.AppSettingActivity), getActivity());
	}
   }
