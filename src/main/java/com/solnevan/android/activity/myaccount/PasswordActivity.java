/*
 * Changes the member's password: it checks the three fields locally, then sends the SHA1 hash of
 * each, encoded by SecurityEncodeHelper, to the personal-detail endpoint. The decoded JSON reply
 * is parsed into shared fields that the same callback reads next. If the server reports no login,
 * it logs in again with the stored credentials and resubmits. On success it stores the new hash as
 * kUserPwd in the member JSON and closes when the success alert is dismissed.
 */
package com.solnevan.android.activity.myaccount;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import cbo.util.SHA1;
import cbo.util.SecurityEncodeHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.member.ForgotPasswordActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.alert.AlertView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PasswordActivity extends BaseActivity {

	private TitleEditText originalPwdTitleView;
	private TitleEditText newPwdTitleView;
	private TitleEditText confirmPwdTitleView;
	private boolean hasLoginedIn;
	private boolean isSuccess;
	private String msg;
	private Exception ex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_layout);
		originalPwdTitleView = (TitleEditText) findViewById(R.id.originalPasswordTitleView);
		newPwdTitleView = (TitleEditText) findViewById(R.id.newPasswordTitleView);
		confirmPwdTitleView = (TitleEditText) findViewById(R.id.confirmPasswordTitleView);
		// All three fields mask their input as passwords.
		originalPwdTitleView.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPwdTitleView.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPwdTitleView.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	/**
	 * Public with a View parameter, the signature an android:onClick layout attribute needs.
	 */
	public void forgotPassword(View v) {
		startActivity(new Intent(this, ForgotPasswordActivity.class));
	}

	public void passwordSubmit(View v) {
		boolean isvalid = true;
		// Both the original and new passwords need at least 6 characters. The confirm field is
		// compared only once the new one is long enough, e.g. new "abc123" with confirm "abc124"
		// flags a mismatch on confirm.
		if (originalPwdTitleView.getEditText().getText().length() < 6) {
			isvalid = false;
			originalPwdTitleView.showError(R.string.password_at_least, true);
		}
		if (newPwdTitleView.getEditText().getText().length() < 6) {
			isvalid = false;
			newPwdTitleView.showError(R.string.password_at_least, true);
		} else if (!newPwdTitleView.getEditText().getText().toString()
				.equals(confirmPwdTitleView.getEditText().getText().toString())) {
			isvalid = false;
			confirmPwdTitleView.showError(R.string.password_mismatch, true);
		}
		if (isvalid == false) {
			return;
		}

		String originalPwd = originalPwdTitleView.getEditText().getText()
				.toString();
		final String newPwd = newPwdTitleView.getEditText().getText()
				.toString();
		String confirmPwd = confirmPwdTitleView.getEditText().getText()
				.toString();

		StringBuilder url = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_PERSONAL_DETAIL));
		// The hashes travel in the request body, not in the URL.
		Map<String, String> params = new HashMap<>(3);
		// Each password is hashed with SHA1 and then encoded before it is sent; the plain text is
		// never put in params.
		params.put("oldPassword", SecurityEncodeHelper.EncodeString(SHA1
				.ComputeHash(originalPwd)));
		params.put("newPassword",
				SecurityEncodeHelper.EncodeString(SHA1.ComputeHash(newPwd)));
		params.put("retypePassword", SecurityEncodeHelper.EncodeString(SHA1
				.ComputeHash(confirmPwd)));

		HttpUtil.getInstance().httpGetString(url.toString(), params,
				new HttpUtil.OnFinishListenerRunInActivity(this) {
					@Override
					public void onFinish(String str) {
						// clear the error left over from an earlier request
						ex = null;
						try {
							String decodeStr = SecurityEncodeHelper
									.DecodeString(str);

							JSONObject obj = (JSONObject) new JSONTokener(
									decodeStr).nextValue();

							hasLoginedIn = obj.getBoolean("HasLoginedIn");
							isSuccess = obj.getBoolean("IsSuccess");
							msg = obj.getString("Message");

						} catch (Exception e) {
							ex = e;
						}

						hideLoadView();
						if (ex != null) {
							new AlertView(PasswordActivity.this,
									(ViewGroup) getWindow().getDecorView())
									.setTitleAndContent(
											getString(R.string.Error),
											getString(R.string.cannot_process))
									.show(true);
						} else {
							try {
								// Not logged in: log in with the stored email and kUserPwd, then
								// run passwordSubmit again. That re-reads the fields, so the typed
								// passwords must still be present.
								if (!hasLoginedIn
										&& UserData.getMemberInfoJson() != null) {
									LoginFragment
											.Login(UserData
													.getMemberInfoJson()
													.getString("EMAIL"),
													UserData.getMemberInfoJson()
															.getString("kUserPwd"),
													new LoginFragment.LoginedListener(
															PasswordActivity.this) {
														@Override
														public void onLogined(
																boolean isLogined) {
															if (isLogined) {
																passwordSubmit(null);
															}
														}
													});
								} else {
									if (!isSuccess) {
										new AlertView(
												PasswordActivity.this,
												(ViewGroup) getWindow()
														.getDecorView())
												.setTitleAndContent(
														getString(R.string.ATTENTION_PLEASE),
														msg).show(true);
									} else {
										// The stored kUserPwd becomes the plain SHA1 hash of the
										// new password, so later re-logins and MyAccountFragment's
										// oldPassword use it.
										JSONObject json = UserData
												.getMemberInfoJson();
										json.put("kUserPwd",
												SHA1.ComputeHash(newPwd));
										UserData.setMemberInfoJson(json
												.toString());
										new AlertView(
												PasswordActivity.this,
												(ViewGroup) getWindow()
														.getDecorView())
												.setTitleAndContent(
														getString(R.string.Success),
														getString(R.string.password_changed_successfully))
												.setAlertViewListener(
														new AlertView.AlertViewListener() {
															// Dismissing the success alert closes this screen.
															@Override
															public void cancelAlertView() {
																PasswordActivity.this
																		.finish();
															}
														}).show(true);
									}
								}
							} catch (Exception e) {
								// Also catches errors from getMemberInfoJson or json.put in the
								// success branch; the password may already be changed on the
								// server.
								new AlertView(PasswordActivity.this,
										(ViewGroup) getWindow().getDecorView())
										.setTitleAndContent(
												getString(R.string.Error),
												getString(R.string.cannot_process))
										.show(true);
							}

						}
					}
				}, null);
	}

}
