/*
 * Builds the sign-up form from member_register, fills the residence picker from the cached
 * background JSON and pre-fills e-mail and names from the arguments. A tap on submit runs
 * validateInputs, which marks every bad field, and only a valid form goes on to submit. submit
 * reads the same view fields, sends them as a GET query and, on a successful reply, logs in with
 * the same e-mail and password hash. The view fields are set in onViewCreated, so nothing reads
 * them before the view exists.
 */
package com.solnevan.android.activity.member;

import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cbo.util.SHA1;
import cbo.util.SecurityEncodeHelper;
import cbo.util.ToastHelper;
import cbo.util.ValidateUtil;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.TitleExtendedButton;
import com.solnevan.android.view.TitleMobileEditText;
import com.solnevan.android.view.alert.AlertView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-up form; despite its name a fragment. MainActivity.displaySignUp shows it with the
 * arguments email, firstname, lastname and facebookID or googleID (a social sign-in of no member
 * yet); RelatedJobsListFragment shows it in alert mode inside an AlertView after a visitor applies.
 * It sends 140 with the names and encodings of 148 (e-mail and password hash encoded as in 145),
 * then logs the new member in.
 */
public class MemberRegisterActivity extends BaseFragment {

    /**
     * Each of these argument keys is sent under its own name, and only when the argument is
     * present and non-empty, so a plain sign-up sends neither.
     */
    private static final String[] SOCIAL_IDS = {"facebookID", "googleID"};

    /**
     * Defaults to false, so a form shown by any host that does not call setAlertMode never looks
     * for an AlertView after login.
     */
    private boolean alertMode;
    private TitleEditText firstNameTitleView, lastNameTitleView, emailTitleView, passwordTitleView, confirmPasswordTitleView;
    private TitleExtendedButton genderTitleView, residenceTitleView;
    private TitleMobileEditText mobileTitleView;
    private CheckBox agreement;

    public void setAlertMode(boolean alertMode) {
        this.alertMode = alertMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.member_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViewById goes through getView(), which returns the view only after onCreateView has
        // returned, so the lookups belong here.
        firstNameTitleView = (TitleEditText) findViewById(R.id.register_firstName);
        lastNameTitleView = (TitleEditText) findViewById(R.id.register_lastName);
        genderTitleView = (TitleExtendedButton) findViewById(R.id.register_gender);
        mobileTitleView = (TitleMobileEditText) findViewById(R.id.register_mobile);
        residenceTitleView = (TitleExtendedButton) findViewById(R.id.register_residence);
        emailTitleView = (TitleEditText) findViewById(R.id.register_email);
        passwordTitleView = (TitleEditText) findViewById(R.id.register_password);
        confirmPasswordTitleView = (TitleEditText) findViewById(R.id.register_confirmPassword);
        agreement = (CheckBox) findViewById(R.id.register_agreement);

        // Both password boxes mask their text; the e-mail box gets the e-mail keyboard.
        emailTitleView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordTitleView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordTitleView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Residence choices come from locList.Locations of the background JSON after
        // UserData.removeTheAllItem; if a key is missing, the exception is only printed and the
        // picker is left without data.
        try {
            residenceTitleView.setData(UserData.removeTheAllItem(UserData.getBackgroundJson()
                    .getJSONObject("locList").getJSONArray("Locations")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView agreementText = (TextView) findViewById(R.id.register_agreement_text);
        // The agreement line is HTML with two links whose targets come from AppUrl; the leading
        // text and the link labels come from string resources.
        agreementText.setText(Html.fromHtml(getString(R.string.agreement_text)
                + " <a href=\"" + AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_PRIVACY_STATEMENT) + "\">" + getString(R.string.privacy_policy) + "</a>"
                + " & "
                + "<a href=\"" + AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_TERMS_AND_CONDITIONS) + "\">" + getString(R.string.term_condition) + "</a>"));
        // Without LinkMovementMethod the links are drawn but taps on them do nothing.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        // A missing key gives null, and setText(null) leaves a box empty, so any subset of email,
        // firstname and lastname may be passed.
        Bundle args = getArguments();
        if (args != null) {
            emailTitleView.getEditText().setText(args.getString("email"));
            firstNameTitleView.getEditText().setText(args.getString("firstname"));
            lastNameTitleView.getEditText().setText(args.getString("lastname"));
        }

        findViewById(R.id.register_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private boolean validateInputs() {
        // Every check runs even after an error is found, so all bad fields show their errors at
        // once; the method returns true only when none did.
        boolean foundError = false;
        if (firstNameTitleView.checkEmptyAndShowError(true))
            foundError = true;
        if (lastNameTitleView.checkEmptyAndShowError(true))
            foundError = true;
        if (genderTitleView.checkEmptyAndShowError(true))
            foundError = true;
        // With ||, the phone format is checked only when the number is not empty, so an empty box
        // shows a single error.
        if (mobileTitleView.checkEmptyAndShowError(true) || !mobileTitleView.checkPhoneNumberFormat(true))
            foundError = true;
        if (residenceTitleView.checkEmptyAndShowError(true))
            foundError = true;
        // The e-mail is trimmed before the format check, matching the trimmed value that submit
        // sends.
        if (emailTitleView.checkEmptyAndShowError(true)) {
            foundError = true;
        } else if (!ValidateUtil.isValidEmail(emailTitleView.getEditText().getText().toString().trim())) {
            emailTitleView.showError(getString(R.string.format_wrong, getString(R.string.email)));
            foundError = true;
        }
        // The password is not trimmed, so spaces count; a 5-character entry such as "abc12" gets
        // password_at_least, and the confirmation is not compared until the length reaches 6.
        String pwd = passwordTitleView.getEditText().getText().toString();
        if (pwd.length() < 6) {
            passwordTitleView.showError(R.string.password_at_least, true);
            foundError = true;
        } else if (!pwd.equals(confirmPasswordTitleView.getEditText().getText().toString())) {
            confirmPasswordTitleView.showError(R.string.password_mismatch, true);
            foundError = true;
        }
        // The agreement alert appears only when every field passed, so it never stacks over field
        // errors.
        if (!foundError && !agreement.isChecked()) {
            new AlertView(getActivity(), null).setTitleAndContent(getString(R.string.ATTENTION_PLEASE),
                    getString(R.string.member_please_accept)).show(true);
            foundError = true;
        }
        return !foundError;
    }

    /**
     * The load view shown here is hidden again on a failed reply or when the login attempt ends.
     */
    private void submit() {
        if (!validateInputs())
            return;

        ((BaseActivity) getActivity()).showLoadView();
        final String email = emailTitleView.getEditText().getText().toString().trim();
        // The hash, not the typed password, is both sent as the password and used for the login
        // below, so the two must stay the same value.
        final String pwd = SHA1.ComputeHash(passwordTitleView.getEditText().getText().toString());

        // Each parameter is added with a leading &; e-mail and hash go through
        // SecurityEncodeHelper.EncodeString before URL encoding, while names, gender, mobile and
        // residence ids are only URL encoded.
        StringBuilder url = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_REGISTRATION));
        try {
            url.append(String.format("&%s=%s", "email", URLEncoder.encode(SecurityEncodeHelper.EncodeString(email), "UTF-8")));
            url.append(String.format("&%s=%s", "password", URLEncoder.encode(SecurityEncodeHelper.EncodeString(pwd), "UTF-8")));
            url.append(String.format("&%s=%s", "firstname", URLEncoder.encode(firstNameTitleView.getEditText().getText().toString(), "UTF-8")));
            url.append(String.format("&%s=%s", "lastname", URLEncoder.encode(lastNameTitleView.getEditText().getText().toString(), "UTF-8")));
            url.append(String.format("&%s=%s", "sex", URLEncoder.encode(genderTitleView.getSelectedId(), "UTF-8")));
            url.append(String.format("&%s=%s", "mobileTel", URLEncoder.encode(mobileTitleView.getMobileNumberWithAreaCode(), "UTF-8")));
            url.append(String.format("&%s=%s", "resDistID", URLEncoder.encode(residenceTitleView.getSelectedId(), "UTF-8")));
            for (String key : SOCIAL_IDS) {
                if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(key)))
                    url.append(String.format("&%s=%s", key, URLEncoder.encode(getArguments().getString(key), "UTF-8")));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the Java platform, so this branch is not reached in
            // practice.
            e.printStackTrace();
        }

        // Params are null, so HttpUtil sends a GET; with no failure listener a network failure
        // reaches onFinish as null, and the RunInActivity listener drops the reply if the activity
        // has finished.
        HttpUtil.getInstance().httpGetString(url.toString(), null, new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {
            @Override
            public void onFinish(String str) {
                // The fragment may have been detached while the request ran; then there is nothing
                // to update.
                if (getActivity() == null)
                    return;
                boolean isSuccess = false;
                String msg = null;
                // A null or non-JSON reply throws inside the try and leaves isSuccess false; if
                // only Message is missing, isSuccess is already read and msg stays null, so a
                // failure then shows cannot_process.
                try {
                    JSONObject obj = new JSONObject(str);
                    isSuccess = obj.getBoolean("IsSuccess");
                    msg = obj.getString("Message");
                } catch (Exception e) {
                }
                if (!isSuccess) {
                    ((BaseActivity) getActivity()).hideLoadView();
                    new AlertView(getActivity(), null).setTitleAndContent(getString(R.string.ATTENTION_PLEASE),
                            TextUtils.isEmpty(msg) ? getString(R.string.cannot_process) : msg).show(true);
                    return;
                }
                // Logs in with the trimmed e-mail and the same hash that was just registered.
                LoginFragment.Login(email, pwd, new LoginFragment.LoginedListener(getActivity()) {
                    @Override
                    public void onLogined(boolean isLogined) {
                        ((BaseActivity) getActivity()).hideLoadView();
                        // A failed login only hides the load view; the registration stands and the
                        // form stays open.
                        if (!isLogined)
                            return;
                        ToastHelper.MakeShortText(getString(R.string.LoginSuccessfully));
                        // In alert mode the AlertView that holds this fragment's view is looked up
                        // from that view and closed.
                        if (alertMode && AlertView.findAlertView(getView()) != null)
                            AlertView.findAlertView(getView()).hide(false);
                        // Only a MainActivity host gets its menu refreshed and its main page
                        // shown; other hosts are left as they are.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateMenu();
                            ((MainActivity) getActivity()).displayMainPage();
                        }
                    }
                });
            }
        }, null);
    }
}
