/*
 * Sends a password reset request for an email address. onClickSave first checks that the field is
 * non-empty and that ValidateUtil accepts the format, showing an inline error otherwise.
 * ForgetPasswordTask then shows a loading view and hides the keyboard. It posts the email to the
 * forgot-password URL from AppUrl and reads IsSuccess and Message from the JSON reply. On
 * completion it hides the loading view and shows the message in an alert.
 */
package com.solnevan.android.activity.member;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cbo.util.ValidateUtil;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.view.TitleEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ForgotPasswordActivity extends BaseActivity {

    private TitleEditText emailAddrTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_view);
        emailAddrTxt = (TitleEditText) findViewById(R.id.emailEdt);
        emailAddrTxt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        TextView textView = (TextView) findViewById(R.id.forget_account_textView);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onClickSave(View view) {
        // The empty check comes first, so the format error appears only for non-empty text.
        if (emailAddrTxt.getEditText().getText().length() == 0) {
            emailAddrTxt.showError(getString(R.string.please_input, getString(R.string.email)));
            emailAddrTxt.getEditText().requestFocus();
            return;
        }
        if (!ValidateUtil.isValidEmail(emailAddrTxt.getEditText().getText().toString())) {
            emailAddrTxt.showError(getString(R.string.format_wrong, getString(R.string.email)));
            emailAddrTxt.getEditText().requestFocus();
            return;
        }

        new ForgetPasswordTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.ForgotPasswordActivity), this);
    }

    /**
     * The task's fields carry state between phases: onPreExecute sets email on the UI thread,
     * doInBackground sets isSuccess and msg, and onPostExecute reads them back on the UI thread.
     */
    private class ForgetPasswordTask extends AsyncTask<String, Void, Void> {

        boolean isSuccess = false;
        String msg;
        String email;

        @Override
        protected void onPreExecute() {
            showLoadView();
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(emailAddrTxt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // The address is read from the view in onPreExecute because doInBackground runs off
            // the UI thread.
            email = emailAddrTxt.getEditText().getText().toString();
        }

        @Override
        protected Void doInBackground(String... arg) {
            List<NameValuePair> reqParams = new ArrayList<>(1);
            reqParams.add(new BasicNameValuePair("email", email));

            try {
                String str = HttpUtil.getInstance().syncPostString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_PASSWORD_FORGOT), NameValuePairListConverter.toMap(reqParams));

                // A reply that is not a JSON object fails the cast with ClassCastException, which
                // the catch below handles.
                JSONObject jsObj = (JSONObject) new JSONTokener(str).nextValue();

                isSuccess = jsObj.getBoolean("IsSuccess");
                msg = jsObj.getString("Message");
            } catch (Exception e) {
                GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideLoadView();

            // When the request failed and no message came back, a generic "cannot process" string
            // is shown instead. A server message is shown as it is, even on failure.
            if (!isSuccess && TextUtils.isEmpty(msg)) {
                GoogleAnalyticsUtil.SendError(getString(R.string.ForgotPasswordActivity) +
                        "(submit): not success, msg(" + (!TextUtils.isEmpty(msg) ? msg : "") + ")");
                msg = getString(R.string.cannot_process);
            }

            // Success and failure use the same call and title; only msg differs.
            showAlertAndReturn(getString(R.string.DONE), msg);
        }
    }
}
