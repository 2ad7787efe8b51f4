/*
 * Shows a cover letter or CV as HTML in a zoomable WebView, picking the content in onCreate from a
 * built-in guest template, the K_CONTENT extra, or a server download. Guests have no member info
 * JSON, while the three boolean extras decide which document members see. When no content is
 * found, DownloadDefaultCoverTask posts to the preview or online cover letter URL, decodes and
 * parses the JSON reply, and passes its fields to onPostExecute. There the task shows an alert,
 * logs in again and reruns itself, or loads the content and caches it in UserData.
 */
package com.solnevan.android.activity.resume;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cbo.util.SecurityEncodeHelper;
import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.UserData;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CoverLetterPreviewActivity extends BaseActivity {
    /**
     * The three document flags are set once in onCreate and read later by the background task.
     * isDownloadingData is only written, in onPostExecute.
     */
    boolean isDownloadingData, isDefaultCover, isOnlineCover, isOnlineCv, isFromMemberApply;
    WebView wv = null;
    public static final String K_CONTENT = "k_content";
    /**
     * Resolved when the activity instance is built, so every default-cover and CV request uses
     * this one URL.
     */
    private final String URL_FOR_PERVIEW = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_PREVIEW_COVER_OR_CV);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_coverletter_preview_view);

        setTitleBarWithTitle("Preview");

        // Each missing extra falls back to false, so with no flags and no K_CONTENT the activity
        // still tries a download.
        isFromMemberApply = getIntent().getBooleanExtra("isFromMemberApply", false);
        wv = (WebView) findViewById(R.id.member_coverLetter_preview_webView);
        isDefaultCover = getIntent().getBooleanExtra("isDefaultCover", false);
        isOnlineCv     = getIntent().getBooleanExtra("isOnlineCv", false);   // CV Preview
        isOnlineCover  = getIntent().getBooleanExtra("isOnlineCover", false);// Cover Preview

        wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);

        String content = null;
        try{
            // A null member info JSON marks a guest; only guests get the local template, and its
            // #PostDate, #JobTitle and #YourName placeholders are shown as they are.
            if(UserData.getMemberInfoJson()== null){
                if (isDefaultCover) {
                    //for guest: default
                    content = "<p>Dear Sir/Madam,<br/><br/>" +
                            "With reference to your advertisement on <a href='http://www.jobsite.example'>www.jobsite.example</a> dated #PostDate, I am writing to apply for the position of #JobTitle.<br/><br/>" +
                            "Enclosed is a copy of my resume which provides details of my qualifications for the position. I would appreciate the opportunity to meet with you to discuss my interest and qualifications. I look forward to hearing from you soon.<br/><br/>" +
                            "Thank you for your time and consideration.<br/><br/>Yours faithfully,<br/>#YourName</p>";
                } else {
                    content = getIntent().getStringExtra(K_CONTENT);
                }
            }
            else { // for members
                // Content stays null on purpose for these three cases, which sends them to the
                // download below.
                if(isDefaultCover || isOnlineCover || isOnlineCv){
                    //default Cover, Cover Preview & CV Preview: content is downloaded
                }
                else {
                    content = getIntent().getStringExtra(K_CONTENT);
                }
            }
        }
        catch(Exception ex){
            // On failure the activity closes and returns at once, so no download starts.
            ToastHelper.MakeShortText(getString(R.string.cannot_get_data));
            finish();
            content = null;
            return;
        }

        // Catches both null and "" content, for example a missing K_CONTENT extra.
        if(TextUtils.isEmpty(content)){
            new DownloadDefaultCoverTask().execute();
        }
        else loadDataToWebView(content);
    }

    private void loadDataToWebView(String content) {
        // The string is passed as HTML with an empty base URL and UTF-8 encoding; the MIME type is
        // left null.
        wv.loadDataWithBaseURL("", content, null, "UTF-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.CoverLetterPreviewActivity),CoverLetterPreviewActivity.this);
    }

    /**
     * Fields are filled on the background thread and read only in onPostExecute. ex marks a
     * network failure; isSuccess, hasLoginedIn, content and message come from the reply JSON.
     */
    private class DownloadDefaultCoverTask extends AsyncTask<Void, Void, Void>{
        Exception ex;
        boolean isSuccess = false, hasLoginedIn;
        String content, message;

        @Override
        protected void onPreExecute() {
            showLoadView();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = URL_FOR_PERVIEW;
            List<NameValuePair> parameters = new ArrayList<>(1);
            // Checked in order: default cover, then online CV, then online cover, which switches
            // to another URL with no parameters. With no flag set, an empty list is posted to the
            // preview URL.
            if(isDefaultCover) parameters.add(new BasicNameValuePair("defaultCover", "Y"));
            else if(isOnlineCv) parameters.add(new BasicNameValuePair("onlineCv", "Y"));
            else if(isOnlineCover) url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_ONLINE_COVER_LETTER_GET);

            String strMember;
            try{
                // A network error is kept in ex, so onPostExecute shows a toast and leaves the
                // page as it is.
                strMember = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(parameters));
            }
            catch (Exception e) {
                ex = e;
                e.printStackTrace();
                return null;
            }
            try {
                // A decode failure returns with ex unset and isSuccess false, which ends in the
                // generic "cannot get data" alert.
                strMember = SecurityEncodeHelper.DecodeString(strMember);
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }

            try {
                // Keys are read in order, and the first missing one throws. If HasLoginedIn is
                // absent, nothing is set and the result counts as a failure. If only ErrMsg is
                // absent, content and the success flag are already kept.
                JSONObject jsonObj = (JSONObject)new JSONTokener(strMember).nextValue();

                hasLoginedIn = jsonObj.getBoolean("HasLoginedIn");
                content = jsonObj.getString("Content");
                // isSuccess is preferred over IsValid when a reply carries both.
                if (jsonObj.has("isSuccess")) {
                    isSuccess = jsonObj.getBoolean("isSuccess");
                } else if (jsonObj.has("IsValid")){
                    isSuccess = jsonObj.getBoolean("IsValid");
                }
                message = jsonObj.getString("ErrMsg");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideLoadView();
            isDownloadingData = false;
            if(ex != null){
                ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
                return;
            }
            if(!isSuccess){
                // The "null" check covers a JSON null, which getString turns into the text "null".
                if(TextUtils.isEmpty(message) || message.equals("null"))
                    message = getString(R.string.cannot_get_data);
                showAlertAndReturn(getString(R.string.Info), message);
                return;
            }
            try{
                //lazy login
                if(!isDefaultCover && !hasLoginedIn) {
                    isDownloadingData = true;
                    if(UserData.getMemberInfoJson() != null){
                        LoginFragment.Login(UserData.getMemberInfoJson().getString("EMAIL"), UserData.getMemberInfoJson().getString("kUserPwd"),
                            new LoginFragment.LoginedListener(CoverLetterPreviewActivity.this) {
                                @Override
                                public void onLogined(boolean isSuccess) {
                                    if (isSuccess)
                                        new DownloadDefaultCoverTask().execute();
                                    else
                                        CoverLetterPreviewActivity.this.showAlertAndReturn(CoverLetterPreviewActivity.this.getString(R.string.Info), CoverLetterPreviewActivity.this.getString(R.string.cannot_get_data));
                                }
                            }
                        );
                    }
                    else showAlertAndReturn(getString(R.string.Info), getString(R.string.cannot_get_data));
                    return;
                }
                // end of: lazy login
            }
            catch(Exception ex){
                // Reached when reading EMAIL or kUserPwd from the member JSON throws.
                ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
                return;
            }
            if(TextUtils.isEmpty(content)){
                if(TextUtils.isEmpty(message) || message.equals("null"))
                    message = getString(R.string.cannot_get_data);
                showAlertAndReturn(getString(R.string.Info), message);
            }
            else {
                loadDataToWebView(content);
                // Caching follows the same flag order as the request. A cache failure is only
                // printed, because the preview is already loaded.
                try {
                    if (isDefaultCover) {
                        UserData.getCoverLetterData().SetDefaultCoverLetterContent(content);
                    } else if (isOnlineCv) {
                        UserData.getCvData().SetOnlineCvContent(content);
                    } else if (isOnlineCover) {
                        UserData.getCoverLetterData().SetOnlineCoverLetterContent(content);
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }
}
