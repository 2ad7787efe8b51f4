/*
 * Lets the user view and edit their online cover letter. When member info exists, onCreate calls
 * RenewGUI. RenewGUI fills the editor and a read-only view from the cached CoverLetterData, or
 * starts GetOnlineCoverLetterTask to fetch it. onClickSave validates the editor text and starts
 * SaveOnlineCoverLetterTask. Both tasks post to a server URL and parse a JSON reply in the
 * background, then act on it in onPostExecute. If the reply says the session is not logged in, a
 * task logs in again with the stored email and password and starts a fresh copy of itself; clData
 * is updated after a successful fetch or save.
 */
package com.solnevan.android.activity.resume;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cbo.util.SecurityEncodeHelper;
import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.member.CoverLetterData;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CoverLetterAmendActivity extends BaseActivity {

	/**
	 * Both URLs are resolved once, when the class is initialised.
	 */
	private static final String URL_FOR_GETTING_COVER_LETTER = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_ONLINE_COVER_LETTER_GET);
	private static final String URL_FOR_SAVING_COVER_LETTER = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_ONLINE_COVER_LETTER_SAVE);
	TextView contentTxtView;
	EditText contentTxt;
	String subject;
	/**
	 * Set to true while a re-login retry is pending and to false when a task finishes.
	 */
	boolean isSaving, isGetting;
	/**
	 * Filled by RenewGUI from UserData; both tasks read and write it, so they depend on RenewGUI
	 * having found non-null data.
	 */
	CoverLetterData clData = null;
	TextView subjectTxtView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_coverletter_amend_view);
		subjectTxtView = findViewById(R.id.memberCoverLetterAmend_txt_subject_view);
		contentTxtView = findViewById(R.id.memberCoverLetterAmend_txt_content_view);
		contentTxt = findViewById(R.id.memberCoverLetterAmend_txt_content);
		// Tapping the read-only text replaces it with the editor; nothing here switches back.
		contentTxtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				contentTxtView.setVisibility(View.GONE);
				contentTxt.setVisibility(View.VISIBLE);
			}
		});
		// Without member info nothing is loaded, and both views keep whatever the layout gives
		// them.
		if (UserData.getMemberInfoJson() != null) {
			RenewGUI();
		}

		InputMethodManager immHide = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		immHide.hideSoftInputFromWindow(contentTxt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void RenewGUI() {
		clData = UserData.getCoverLetterData();
		// With no cached data the user sees an error, and pressing OK closes the activity.
		if (clData == null) {
			DialogUtil.createErrorOKDialog(this,
					getString(R.string.ATTENTION_PLEASE), getString(R.string.cannot_get_data),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		// The network request is skipped only when both content and subject are cached.
		if (clData.GetOnlineCoverLetterContent() != null
				&& clData.GetOnlineCoverLetterSubject() != null) {
			contentTxt.setText(Html.fromHtml(clData.GetOnlineCoverLetterContent()),
					TextView.BufferType.SPANNABLE);
			contentTxtView.setText(Html.fromHtml(clData.GetOnlineCoverLetterContent()), TextView.BufferType.SPANNABLE);
		} else {
			new GetOnlineCoverLetterTask().execute();
		}
	}

	public void onClickSave(View view) {
		InputMethodManager immHide = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		immHide.hideSoftInputFromWindow(contentTxt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if (contentTxt.getText().length() == 0) {
			DialogUtil.createErrorOKDialog(this,
					getString(R.string.ATTENTION_PLEASE), getString(R.string.please_input,
							getString(R.string.cover_letter))).show();
			return;
		}
		// The limit applies to the HTML produced by Html.toHtml, so the added markup counts toward
		// the 2000 and the visible text allowed is shorter.
		if (Html.toHtml(contentTxt.getText()).length() > 2000) {
			DialogUtil.createErrorOKDialog(
					this,
					getString(R.string.ATTENTION_PLEASE),
					getString(R.string.content_cannot_exist_chararcters, 2000))
					.show();
			return;
		}
		new SaveOnlineCoverLetterTask().execute();
	}

	/**
	 * Calls the superclass directly to bypass the confirmation dialog in the override below.
	 */
	public void exit() {
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Every back press asks for confirmation, whether or not anything was edited, and only the
		// positive button leaves.
		DialogUtil.createWarningYesNoDialog(this, getString(R.string.confirm_to_leave_without_save), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				exit();
			}

		}).show();
		return;

	}

	/**
	 * Fields set in doInBackground are read in onPostExecute; a non-null ex marks the run as
	 * failed.
	 */
	private class GetOnlineCoverLetterTask extends AsyncTask<Void, Void, Void> {
		boolean hasLoggedIn;
		boolean isValid;
		String msg;
		int clId;
		String content;
		Exception ex;

		@Override
		protected void onPreExecute() {
			showLoadView();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String response = null;
			try {
				response = HttpUtil.getInstance().syncPostString(
						URL_FOR_GETTING_COVER_LETTER, null);
			} catch (Exception e) {
				ex = e;
				e.printStackTrace();
				return null;
			}
			String strDecrypted = null;
			try {
				strDecrypted = SecurityEncodeHelper.DecodeString(response);
			} catch (ArrayIndexOutOfBoundsException ae) {

				// Sets ex so that onPostExecute shows an error instead of taking the re-login path.
				ex = ae;
				return null;
			}
			try {
				// A reply that is valid JSON but not an object fails the cast and is reported
				// through the ClassCastException branch.
				Object json = new JSONTokener(strDecrypted).nextValue();
				JSONObject jsonObject = (JSONObject) json;

				hasLoggedIn = jsonObject.getBoolean("HasLoggedIn");

				isValid = jsonObject.getBoolean("IsValid");
				msg = jsonObject.getString("Message");
				// Writes the activity's subject field, not a task field.
				subject = jsonObject.getString("Subject");
				content = jsonObject.getString("Content");
				// A missing key throws JSONException, so the fields after it keep their default
				// values while ex is set.
				clId = jsonObject.getInt("CoverLetterId");
			} catch (ClassCastException e) {
				ex = new Exception("Fail to retrieve data");
				e.printStackTrace();
			} catch (JSONException e) {
				ex = e;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			hideLoadView();
			isGetting = false;
			// Checked first so that values from a partial parse are never used.
			if (ex != null) {
				ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
				return;
			}

			try {
				// A logged-out reply takes priority over IsValid.
				if (!hasLoggedIn) {
					isGetting = true;
					// Session expired: log in again with the stored credentials, then retry
					if (UserData.getMemberInfoJson() != null) {
						// A missing key in the member info throws, and the catch below shows the
						// error toast.
						LoginFragment.Login(UserData.getMemberInfoJson()
										.getString("EMAIL"),
								UserData.getMemberInfoJson().getString("kUserPwd"),
								new LoginFragment.LoginedListener(CoverLetterAmendActivity.this) {

									@Override
									public void onLogined(
											boolean isLoginSuc) {
										// If the login fails nothing more happens, and the load
										// view is already hidden.
										if (isLoginSuc) {
											new GetOnlineCoverLetterTask().execute();
										}
									}

								});
					}
					return;
				}
			} catch (Exception e) {
				ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
				return;
			}
			// Only the editor is cleared; the read-only view keeps its text.
			if (!isValid) {
				DialogUtil.createErrorOKDialog(
						CoverLetterAmendActivity.this,
						getString(R.string.ATTENTION_PLEASE), msg).show();
				contentTxt.setText("");
				return;
			}
			contentTxt.setText(Html.fromHtml(content), TextView.BufferType.SPANNABLE);
			contentTxtView.setText(Html.fromHtml(content), TextView.BufferType.SPANNABLE);
			// With both content and subject cached, a later RenewGUI skips the request.
			clData.setOnlineCoverLetterId(clId);
			clData.SetOnlineCoverLetterSubject(subject);
			clData.SetOnlineCoverLetterContent(content);
			return;
		}
	}

	private class SaveOnlineCoverLetterTask extends
			AsyncTask<Void, Void, Void> {
		boolean hasLoggedIn;
		boolean isSuccess;
		String msg;
		int clId;
		Exception ex;
		String updatedDate;
		String editorHtml;

		@Override
		protected void onPreExecute() {
			showLoadView();
			// Built on the UI thread so that doInBackground never reads the editor view.
			editorHtml = Html.toHtml(contentTxt.getText());
		}

		@Override
		protected Void doInBackground(Void... params) {

			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(3);
			// The editor text is converted to HTML, then HTML-escaped, so "<p>" is sent as
			// "&lt;p&gt;" before SecurityEncodeHelper encoding.
			String content = TextUtils.htmlEncode(editorHtml);
			// Used when the cached subject is null or empty.
			final String defaultSubject = getString(R.string.your_online_cover_letter);
			String subTitle = clData.GetOnlineCoverLetterSubject() != null
					&& !clData.GetOnlineCoverLetterSubject().equals("") ? clData.GetOnlineCoverLetterSubject()
					: defaultSubject;
			parameters.add(new BasicNameValuePair("subject", SecurityEncodeHelper
					.EncodeString(subTitle)));
			parameters.add(new BasicNameValuePair("content", SecurityEncodeHelper
					.EncodeString(content)));
			parameters.add(new BasicNameValuePair("coverLetterId", "" + clData.getOnlineCoverLetterId()));

			String response = null;
			try {
				response = HttpUtil.getInstance().syncPostString(
						URL_FOR_SAVING_COVER_LETTER, NameValuePairListConverter.toMap(parameters));
			} catch (Exception e) {
				ex = e;
				e.printStackTrace();
				return null;
			}
			try {
				// Any parse, cast or missing-key failure falls into the catch below and sets ex.
				Object json = new JSONTokener(response).nextValue();
				JSONObject jsonObject = (JSONObject) json;

				hasLoggedIn = jsonObject.getBoolean("HasLoggedIn");
				isSuccess = jsonObject.getBoolean("IsSuccess");
				msg = jsonObject.getString("Message");
				clId = jsonObject.getInt("CoverLetterId");
				updatedDate = jsonObject.getString("UpdatedDate");


			} catch (Exception e) {
				ex = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			hideLoadView();
			isSaving = false;
			if (ex != null) {
				ToastHelper.MakeLongText(getString(R.string.cannot_process));
				return;
			}
			try {
				if (!hasLoggedIn) {
					isSaving = true;
					// Session expired: log in again with the stored credentials, then retry
					if (UserData.getMemberInfoJson() != null) {
						LoginFragment.Login(UserData.getMemberInfoJson()
										.getString("EMAIL"),
								UserData.getMemberInfoJson().getString("kUserPwd"),
								new LoginFragment.LoginedListener(CoverLetterAmendActivity.this) {

									@Override
									public void onLogined(
											boolean isLoginSuc) {
										if (isLoginSuc) {
											// The new task rebuilds editorHtml from whatever the
											// editor holds at that moment.
											new SaveOnlineCoverLetterTask()
													.execute();
										}
									}

								});
					}
					return;
				}
			} catch (Exception e) {
				ToastHelper.MakeLongText(getString(R.string.cannot_process));
				return;
			}
			if (!isSuccess) {
				DialogUtil.createErrorOKDialog(
						CoverLetterAmendActivity.this,
						getString(R.string.ATTENTION_PLEASE), msg).show();
				return;
			}
			clData.setOnlineCoverLetterId(clId);
			clData.setOnlineCoverLetterUpdatedDate(updatedDate);
			clData.SetHasOnlineCoverLetterIndc(true);
			// Caches HTML rebuilt from the editor, not the escaped form that was sent.
			clData.SetOnlineCoverLetterContent(Html.toHtml(contentTxt.getText()));
			if (msg == null || msg.equals(""))
				msg = getString(R.string.your_cover_letter_saved);
			// Pressing OK closes the activity.
			DialogUtil.createInfoOKDialog(CoverLetterAmendActivity.this,
					getString(R.string.DONE), msg,
					(dialog, which) -> finish())
						.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen sends another screen view.
		GoogleAnalyticsUtil.SendScreenView(
				getString(R.string.CoverLetterAmendActivity), this);

	}
}
