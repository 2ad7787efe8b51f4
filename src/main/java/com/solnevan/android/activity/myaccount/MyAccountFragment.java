/*
 * Shows the signed-in member's profile in editable titled fields and lets them save changes, log
 * out, or open the password screen. onActivityCreated binds the views, wires the buttons, loads
 * the residence list and then fills the fields from UserData's member JSON. submit validates the
 * fields, builds a GET URL of URL-encoded parameters and parses the decoded JSON reply into shared
 * fields that the same callback reads next. If the server reports no login while member data is
 * cached, it logs in with the stored email and kUserPwd and runs submit again. On success it logs
 * in again before refreshing the menu and confirming.
 */
package com.solnevan.android.activity.myaccount;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cbo.util.SecurityEncodeHelper;
import cbo.util.SessionHelper;
import cbo.util.ToastHelper;

import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.view.TitleDatePicker;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.TitleExtendedButton;
import com.solnevan.android.view.TitleFieldButtonView;
import com.solnevan.android.view.TitleMobileEditText;
import com.solnevan.android.view.TitleTextView;
import com.solnevan.android.view.alert.AlertView;
import com.solnevan.android.view.alert.ConfirmAlertView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyAccountFragment extends BaseFragment {

	/**
	 * Results of the latest submit reply; written and read within one response callback, and ex is
	 * reset at its start so an earlier failure does not linger.
	 */
	private boolean hasLoginedIn;
	private boolean isSuccess;
	private String msg;
	private Exception ex;
	/**
	 * Inner widgets taken from the titled views, so text can be set and read without going through
	 * the wrappers.
	 */
	private EditText emailAddrTxt, firstNameTxt, lastNameTxt, mobileTelTxt;
	private Button dateOfBirthTxt, genderTxt, residenceTxt;
	private EditText homeTelTxt;

	private TitleEditText firstNameTitleView;
	private TitleEditText lastNameTitleView;
	private TitleExtendedButton genderTitleView;
	private TitleEditText emailTitleView;
	private TitleMobileEditText mobileTitleView;
	private TitleEditText telephoneTitleView;
	private TitleExtendedButton residenceTitleView;
	private TitleDatePicker birthdayTitleView;
	private TitleTextView addressTitleView;
	private TextView logoutBut;
	private TitleFieldButtonView passwordTitleView;
	private EditText passwordTxt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the view is not attached here; the fragment machinery
		// attaches the returned view.
		return inflater.inflate(R.layout.my_account_view, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		firstNameTitleView = (TitleEditText) findViewById(R.id.firstNameTitleView);
		lastNameTitleView = (TitleEditText) findViewById(R.id.lastNameTitleView);
		emailTitleView = (TitleEditText) findViewById(R.id.emailTitleView);
		telephoneTitleView = (TitleEditText) findViewById(R.id.telephoneTitleView);
		mobileTitleView = (TitleMobileEditText) findViewById(R.id.mobileTitleView);
		genderTitleView = (TitleExtendedButton) findViewById(R.id.genderTitleView);
		residenceTitleView = (TitleExtendedButton) findViewById(R.id.residenceTitleView);
		birthdayTitleView = (TitleDatePicker) findViewById(R.id.birthdayTitleView);
		addressTitleView = (TitleTextView) findViewById(R.id.addressTitleView);

		passwordTitleView = (TitleFieldButtonView) findViewById(R.id.passwrodTitleView);

		emailAddrTxt = emailTitleView.getEditText();
		firstNameTxt = firstNameTitleView.getEditText();
		lastNameTxt = lastNameTitleView.getEditText();
		dateOfBirthTxt = birthdayTitleView.getButton();
		genderTxt = genderTitleView.getButton();
		mobileTelTxt = mobileTitleView.getMobileNumberEditText();
		homeTelTxt = telephoneTitleView.getEditText();

		logoutBut = (TextView) findViewById(R.id.myAccount_logout);

		// Logout is offered only when member JSON is cached; otherwise the button is removed from
		// the layout entirely.
		if (UserData.getMemberInfoJson() != null) {
			logoutBut.setVisibility(View.VISIBLE);
			logoutBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logout();
				}
			});
		} else {
			logoutBut.setVisibility(View.GONE);
		}

		findViewById(R.id.myAccount_submit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submit();
					}
				});

		try {
			// Residence choices are the Locations array under locList in the background JSON,
			// passed through removeTheAllItem; a JSON error only logs and leaves the list unset.
			residenceTitleView.setData(UserData.removeTheAllItem(UserData
					.getBackgroundJson().getJSONObject("locList")
					.getJSONArray("Locations")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Email is shown but cannot be edited, and submit never sends it.
		emailTitleView.setEnable(false);
		homeTelTxt.setInputType(InputType.TYPE_CLASS_PHONE);

		// The password field is display-only; changes go through PasswordActivity, opened by its
		// button.
		passwordTitleView.setEnable(false);
		passwordTitleView.getButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(),
								PasswordActivity.class));
					}

				});

		// markRequire prepends a "*" each time it runs, so it must run once per view creation or
		// titles would show "**".
		markRequire();

		// Runs after residenceTitleView.setData, so the residence list is already in place when
		// setDefault is called on it.
		RefreshUserData();

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Asks for confirmation, then GETs the logout URL; the reply body is ignored, and any reply
	 * ends the local session, clears member JSON and saved jobs, and returns to the main page. The
	 * host must be a MainActivity.
	 */
	private void logout() {

		ConfirmAlertView alert = new ConfirmAlertView(getActivity(),
				(ViewGroup) getActivity().getWindow().getDecorView());

		alert.setTitleAndContent(R.string.logout, R.string.logout_confirm);

		alert.setConfirmListener(new ConfirmAlertView.AlertViewOnClickListener() {

			@Override
			public void alertViewOnClick() {

				((BaseActivity) getActivity()).showLoadView();

				StringBuilder url = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_LOGOUT));

				HttpUtil.getInstance().httpGetString(url.toString(),
						null,
						new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {

							@Override
							public void onFinish(String result) {

								// If the fragment has been detached when the reply arrives,
								// nothing is done, so the local session and saved jobs are left as
								// they were.
								if (getActivity() == null)
									return;

								((BaseActivity) getActivity()).hideLoadView();

								try {
									SessionHelper.Abandon();
									UserData.setMemberInfoJson(null);

									// If deleting SavedJob rows throws, the menu update,
									// navigation and toast are skipped, but the session and member
									// JSON are already cleared.
									DB.getDb().deleteAll(SavedJob.class);
									((MainActivity) getActivity())
											.updateMenu();
									((MainActivity) getActivity())
											.displayMainPage();
									ToastHelper
											.MakeShortText(getActivity()
													.getString(
															R.string.LogoutSuccessfully));
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}, null);

			}

		});

		alert.show(true);
	}

	/**
	 * Marks required fields by prefixing "*" to their titles and hints, e.g. a hint "Gender"
	 * becomes "*Gender". The mobile title is rebuilt from the contact_num_mobile string rather
	 * than from its current text.
	 */
	private void markRequire() {
		firstNameTitleView.getTitleTextView().setText(
				"*" + firstNameTitleView.getTitleTextView().getText());

		lastNameTitleView.getTitleTextView().setText(
				"*" + lastNameTitleView.getTitleTextView().getText());
		genderTitleView.getTitleTextView().setText(
				"*" + genderTitleView.getTitleTextView().getText());
		emailTitleView.getTitleTextView().setText(
				"*" + emailTitleView.getTitleTextView().getText());
		passwordTitleView.getTitleTextView().setText(
				"*" + passwordTitleView.getTitleTextView().getText());
		mobileTitleView.getTitleTextView().setText(
				"*" + getString(R.string.contact_num_mobile));
		residenceTitleView.getTitleTextView().setText(
				"*" + residenceTitleView.getTitleTextView().getText());

		firstNameTitleView.getEditText().setHint(
				"*" + firstNameTitleView.getEditText().getHint());
		lastNameTitleView.getEditText().setHint(
				"*" + lastNameTitleView.getEditText().getHint());
		genderTitleView.getButton().setHint(
				"*" + genderTitleView.getButton().getHint());
		emailTitleView.getEditText().setHint(
				"*" + emailTitleView.getEditText().getHint());
		passwordTitleView.getEditText().setHint(
				"*" + passwordTitleView.getEditText().getHint());
		mobileTitleView.getMobileNumberEditText().setHint(
				"*" + mobileTitleView.getMobileNumberEditText().getHint());
		residenceTitleView.getButton().setHint(
				"*" + residenceTitleView.getButton().getHint());
	}

	private void submit() {

		// validateInput
		if (!validateInputs())
			return;

		((BaseActivity) getActivity()).showLoadView();

		// pwd is the stored kUserPwd value, which PasswordActivity sets to the SHA1 hash of the
		// new password; it stays null if the key is missing.
		String pwd = null;
		try {
			pwd = UserData.getMemberInfoJson().getString("kUserPwd");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringBuilder url = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_PERSONAL_DETAIL));

		try {
			// Every parameter is appended as "&name=value" with UTF-8 URL encoding, e.g. first
			// name "Ann Lee" adds "&firstname=Ann+Lee"; no parameter starts with "?".
			url.append(String.format(
					"&%s=%s",
					"oldPassword",
					URLEncoder.encode(
							SecurityEncodeHelper.EncodeString(pwd), "UTF-8")));

			url.append(String.format(
					"&%s=%s",
					"firstname",
					URLEncoder.encode(firstNameTxt.getText().toString(),
							"UTF-8")));

			url.append(String.format(
					"&%s=%s",
					"lastname",
					URLEncoder.encode(lastNameTxt.getText().toString(),
							"UTF-8")));
			url.append(String.format("&%s=%s", "sex",
					URLEncoder.encode(genderTitleView.getSelectedId(), "UTF-8")));
			// Birthday, home phone and address are sent only when non-empty; the other fields are
			// always sent.
			if (!TextUtils.isEmpty(dateOfBirthTxt.getText()))
				url.append(String.format("&%s=%s", "birthday", URLEncoder
						.encode(dateOfBirthTxt.getText().toString(), "UTF-8")));
			// The mobile number is sent combined with its area code by the mobile view.
			url.append(String.format(
					"&%s=%s",
					"mobileTel",
					URLEncoder.encode(
							mobileTitleView.getMobileNumberWithAreaCode(),
							"UTF-8")));
			if (!TextUtils.isEmpty(homeTelTxt.getText()))
				url.append(String.format("&%s=%s", "homeTel", URLEncoder
						.encode(homeTelTxt.getText().toString(), "UTF-8")));
			url.append(String.format(
					"&%s=%s",
					"resDistID",
					URLEncoder.encode(residenceTitleView.getSelectedId(),
							"UTF-8")));
			if (!TextUtils.isEmpty(addressTitleView.getEditText().getText()))
				url.append(String.format("&%s=%s", "address", URLEncoder
						.encode(addressTitleView.getEditText().getText()
								.toString(), "UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			// UTF-8 is always supported by Java, so this only logs; the request still goes out
			// with whatever was appended.
			e1.printStackTrace();
		}

		HttpUtil.getInstance().httpGetString(url.toString(), null,
				new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {
					@Override
					public void onFinish(String str) {
						// clear the error left over from an earlier request
						ex = null;
						try {
							String decodeStr = SecurityEncodeHelper
									.DecodeString(str);

							// The reply is decoded by SecurityEncodeHelper before parsing; a
							// non-object value, a missing key or a wrong type throws and is kept
							// in ex.
							JSONObject obj = (JSONObject) new JSONTokener(
									decodeStr).nextValue();

							hasLoginedIn = obj.getBoolean("HasLoginedIn");
							isSuccess = obj.getBoolean("IsSuccess");
							msg = obj.getString("Message");

						} catch (Exception e) {
							ex = e;
						}

						// The reply arrives asynchronously; if the fragment has been detached by
						// then, the load view is left and no alert is shown.
						if (getActivity() == null)
							return;

						((BaseActivity) getActivity()).hideLoadView();
						if (ex != null) {
							new AlertView(getActivity(), (ViewGroup) getActivity()
									.getWindow().getDecorView())
									.setTitleAndContent(getString(R.string.Error),
											getString(R.string.cannot_process))
									.show(true);
						} else {

							try {

								// The server says the session is not logged in while member data
								// is cached: log in with the stored email and kUserPwd, then run
								// submit again, which re-validates and re-reads the fields. A
								// failed login shows nothing.
								if (!hasLoginedIn
										&& UserData.getMemberInfoJson() != null) {
									LoginFragment
											.Login(UserData
													.getMemberInfoJson()
													.getString("EMAIL"),
													UserData.getMemberInfoJson()
															.getString("kUserPwd"),
													new LoginFragment.LoginedListener(
															getActivity()) {
														@Override
														public void onLogined(
																boolean isLogined) {
															if (isLogined) {
																submit();
															}
														}
													});
								} else {
									// Failure reported by the server: its Message text is shown
									// as-is.
									if (!isSuccess) {
										new AlertView(
												getActivity(),
												(ViewGroup) getActivity()
														.getWindow()
														.getDecorView())
												.setTitleAndContent(
														getString(R.string.ATTENTION_PLEASE),
														msg).show(true);
									} else {

										// On success it logs in again with the stored credentials;
										// only after that succeeds are the menu updated and the
										// success alert shown.
										LoginFragment
												.Login(UserData
														.getMemberInfoJson()
														.getString("EMAIL"),
														UserData.getMemberInfoJson()
																.getString("kUserPwd"),
														new LoginFragment.LoginedListener(
																getActivity()) {
															@Override
															public void onLogined(
																	boolean isLogined) {
																if (getActivity() == null)
																	return;
																if (isLogined) {

																	// A failure while updating the menu is swallowed so
																	// the success alert still appears.
																	try {
																		((MainActivity) getActivity())
																				.updateMenuLogin();
																	} catch (Exception e) {

																	}

																	new AlertView(
																			getActivity(),
																			(ViewGroup) getActivity()
																					.getWindow()
																					.getDecorView())
																			.setTitleAndContent(
																					getString(R.string.Success),
																					getString(R.string.Account_info_changed_successfully))
																			.show(true);
																}
															}
														});

									}
								}
							} catch (Exception e) {
								// Covers JSONException from missing EMAIL or kUserPwd and any
								// other error while handling the reply.
								new AlertView(getActivity(), (ViewGroup) getActivity()
										.getWindow().getDecorView())
										.setTitleAndContent(getString(R.string.Error),
												getString(R.string.cannot_process))
										.show(true);
							}
						}
					}
				}, null);
	}

	/**
	 * Every check runs even after an earlier one fails, so all field errors show at once; the
	 * mobile format is checked only when the field is not empty.
	 */
	private boolean validateInputs() {
		boolean foundError = false;

		// validate firstName
		if (firstNameTitleView.checkEmptyAndShowError(true) == true)
			foundError = true;

		if (lastNameTitleView.checkEmptyAndShowError(true) == true)
			foundError = true;

		if (genderTitleView.checkEmptyAndShowError(true) == true)
			foundError = true;

		if (mobileTitleView.checkEmptyAndShowError(true) == true)
			foundError = true;
		else if (mobileTitleView.checkPhoneNumberFormat(true) == false)
			foundError = true;

		if (residenceTitleView.checkEmptyAndShowError(true) == true)
			foundError = true;

		return !foundError;

	}

	/**
	 * Copies member JSON into the fields in order; the first missing key stops filling the rest,
	 * and a null userJson throws right away, caught below, leaving every field empty.
	 */
	private void RefreshUserData() {
		JSONObject userJson = UserData.getMemberInfoJson();

		try {

			firstNameTxt.setText(userJson.getString("FirstName"));
			lastNameTxt.setText(userJson.getString("LastName"));
			genderTitleView.setDefault(userJson.getString("GenderID"));
			dateOfBirthTxt.setText(userJson.getString("DateOfBirth"));
			emailAddrTxt.setText(userJson.getString("EMAIL"));
			mobileTitleView.setMobileNumberWithAreaCode(userJson
					.getString("MobileTel"));
			homeTelTxt.setText(userJson.getString("HomeTel"));
			residenceTitleView.setDefault(userJson.getString("ResDistID"));
			addressTitleView.getEditText().setText(userJson.getString("Address"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A fixed mask is shown; the stored password value is never displayed.
		passwordTitleView.getEditText().setText("**********");

	}

	private void reset() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports a screen view on every resume, including returns from PasswordActivity.
		GoogleAnalyticsUtil.SendScreenView(
				getString(R.string.MyAccountActivity), getActivity());
	}
}
