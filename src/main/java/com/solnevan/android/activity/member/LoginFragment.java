/*
 * Shows the member login screen and signs a user in either with email and password or with a
 * Facebook or Google identity. On the form path, login validates the fields, hashes the password
 * and calls the static Login. Login sends the credentials together with the locally saved jobs to
 * the login endpoint. On success it stores the member JSON, CV and cover letter data and the
 * session cookie, then replaces the local saved jobs with the server's list. Social identities go
 * through insertDataToDB, whose reply either leads to Login with server-issued credentials or to
 * sign-up. The static errorMsg and redirectUrl carry a failed reply from Login to the alert built
 * in the instance login callback.
 */
package com.solnevan.android.activity.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.SHA1;
import cbo.util.SecurityEncodeHelper;
import cbo.util.SessionHelper;
import cbo.util.ToastHelper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.model.member.Attachment;
import com.solnevan.android.model.member.CoverLetterData;
import com.solnevan.android.model.member.CvData;
import com.solnevan.android.model.member.CvSelectionPreferenceData;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.OkHttpUtil;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.alert.ConfirmAlertView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from every control on the screen through its own onClick, and keeps the Facebook
 * callback manager between the click that starts a Facebook login and the activity result that
 * ends it.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Stays null until the Facebook button is tapped, so onActivityResult only forwards to it
     * after a Facebook login has been started.
     */
    private CallbackManager callbackManager;
    private View facebookButton;
    private TitleEditText emailEdt, pwdEdt;
    /**
     * Static so that the static Login can hand the server's Message to the instance alert; Login
     * resets it to null before each request.
     */
    private static String errorMsg = null;
    /**
     * Request code for GooglePlusLoginActivity; onActivityResult matches on it to find the Google
     * result.
     */
    private static final int SOCIAL_NETWORK_LOGIN = 16;
    /**
     * Filled only from RedirectUrl in a failed login reply; the failure alert's confirm button
     * opens it when it is not empty.
     */
    private static String redirectUrl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null root, so the layout's root layout_ attributes have no parent to
        // resolve against.
        return inflater.inflate(R.layout.login, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after the fragment's view exists, so the lookups in initViews can find the layout's
        // children.
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards the result to the Facebook SDK first, which then calls the FacebookCallback
        // registered in onClick.
        if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // A Google result only counts when data is present and its social_network extra is "G";
        // the result code is not checked, so a return without data does nothing.
        if (requestCode == SOCIAL_NETWORK_LOGIN)
        {
            if (data != null && "G".equals(data.getStringExtra("social_network")))
            {
                // Extras are passed in the parameter order insertDataToDB expects; any extra the
                // Google activity did not set arrives as null.
                insertDataToDB(data.getStringExtra("email"), data.getStringExtra("appID"), data.getStringExtra("userId"), data.getStringExtra("lastname"), data.getStringExtra("firstname"), data.getStringExtra("workStr"), data.getStringExtra("eduStr"), data.getStringExtra("gender"), data.getStringExtra("birthday"), data.getStringExtra("hometown"), "G");
            }
        }
        else
        {
            // Every other request code also reaches the superclass, including the one a Facebook
            // login returns with.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initViews()
    {
        emailEdt = (TitleEditText)findViewById(R.id.emailEdt);
        pwdEdt = (TitleEditText)findViewById(R.id.pwdEdt);
        facebookButton = findViewById(R.id.login_facebookButton);

        // Gives the email field an email keyboard and the password field masked input, on the
        // inner EditText of each TitleEditText.
        emailEdt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        pwdEdt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        findViewById(R.id.loginBtn).setOnClickListener(this);
        findViewById(R.id.login_forgotPassword).setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        findViewById(R.id.login_googleButton).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);

        TextView forgotPasswordTV = (TextView)findViewById(R.id.login_forgotPassword);
        // Appends " ?" to whatever label text the layout gives; a second initViews call would
        // append it again.
        forgotPasswordTV.setText(forgotPasswordTV.getText() + " ?");

// Keeps the Facebook button in the layout with its click listener attached, but not shown.
facebookButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.loginBtn:
	            GoogleAnalyticsUtil.SendEvent(getString(R.string.LoginActivity),"Login_Click");

                // Hides the soft keyboard before the loading view and the network request start.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The no-argument login reads the form; this listener only handles success, since
                // login itself shows the failure alert. Menu refresh and main page happen only
                // when hosted by MainActivity.
                login(new LoginedListener(getActivity())
                {
                    @Override
                    public void onLogined(boolean isSuccess)
                    {
                        if (isSuccess)
                        {
                            ToastHelper.MakeShortText(getString(R.string.LoginSuccessfully));
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).updateMenu();
                                ((MainActivity) getActivity()).displayMainPage();
                            }
                        }
                    }
                });
                break;

            case R.id.login_facebookButton:
	            GoogleAnalyticsUtil.SendEvent(getString(R.string.LoginActivity),"Facebook_Click");
                // Creates a fresh CallbackManager on each tap and registers the callback on it, so
                // the manager onActivityResult forwards to is the one bound to this login.
                callbackManager = CallbackManager.Factory.create();

                // Makes the Facebook SDK show its web login dialog and not hand off to another
                // app.
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        Log.i("Facebook Login", "onSuccess");
                        // After a successful login, fetches the user's profile with the token just
                        // received; the reply is handled in onCompleted.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
                        {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response)
                            {
                                // Logs out of the Facebook SDK as soon as the profile arrives, so
                                // no Facebook session is kept. A null object, as on a request
                                // error, makes FacebookDataCap do nothing.
                                LoginManager.getInstance().logOut();
                                try
                                {
                                    FacebookDataCap(object);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Bundle param = new Bundle();
                        // Limits the profile reply to these fields; FacebookDataCap reads only
                        // some of them and leaves others empty.
                        param.putString("fields", "id,first_name,last_name,name,email");
                        request.setParameters(param);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel()
                    {
                        Log.i("Facebook Login", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException e)
                    {
                        Log.i("Facebook Login", "onError");
                    }
                });
                // Passing this fragment makes the login result come back through this fragment's
                // onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;

            case R.id.login_forgotPassword:
	            GoogleAnalyticsUtil.SendEvent(getString(R.string.ForgotPasswordActivity),"Facebook_Click");
                startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
                break;
            case R.id.login_googleButton:
	            GoogleAnalyticsUtil.SendEvent(getString(R.string.LoginActivity),"Google_Click");
                // Google sign-in runs in its own activity; its result comes back under
                // SOCIAL_NETWORK_LOGIN.
                startActivityForResult(new Intent(getActivity(), GooglePlusLoginActivity.class), SOCIAL_NETWORK_LOGIN);
                break;
            case R.id.login_register:
                ((MainActivity) getActivity()).displaySignUp(new Intent());
                break;
        }
    }

    /**
     * Revokes the app's Facebook permissions with a DELETE on me/permissions using the current
     * token. It logs out locally only when the reply has no error and its success field is true; a
     * JSON error is ignored.
     */
    private void facebookLoginOut() {
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                try
                {
                    if (response.getError() == null && response.getJSONObject().getBoolean("success"))
                    {
                        LoginManager.getInstance().logOut();
                        Log.i("Facebook\u00a0Login", "logout");
                    }
                }
                catch (JSONException e)
                {
                }
            }
        };
        Bundle payload = new Bundle();
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/permissions", payload, HttpMethod.DELETE, callback);
        graphRequest.executeAsync();
    }

    private void login(final LoginedListener loginedListener)
    {
        // Null email and password make the other overload take both values from the form.
        login(null, null, loginedListener);
    }

    /**
     * Form values are validated and hashed here, while values passed in by a caller are sent as
     * they are, without the SHA1 step.
     */
    private void login(String email, String pwd, final LoginedListener loginedListener)
    {
        // The form is read only when both arguments are empty; if either is given, both are used
        // unchanged.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(pwd))
        {
            email = emailEdt.getEditText().getText().toString().trim();
            pwd = pwdEdt.getEditText().getText().toString().trim();
            boolean isValid = true;
            // Both fields are checked before returning, so an empty email and an empty password
            // show both errors at once.
            if (TextUtils.isEmpty(email))
            {
                emailEdt.showError(getString(R.string.please_input, emailEdt.getTitleTextView().getText()));
                isValid = false;
            }
            if (TextUtils.isEmpty(pwd))
            {
                pwdEdt.showError(getString(R.string.please_input, pwdEdt.getTitleTextView().getText()));
                isValid = false;
            }
            if (!isValid)
            {
                if (loginedListener != null)
                {
                    // Validation failure is reported like a network result, posted to the UI
                    // thread of the listener's activity.
                    loginedListener.getActivity().runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loginedListener.onLogined(false);
                                }
                            }
                    );
                }
                return;
            }
            // Only the hash leaves this method, and Login stores it as kUserPwd for reLogin.
            pwd = SHA1.ComputeHash(pwd);
        }
        ((BaseActivity)getActivity()).showLoadView();
        // Wraps the caller's listener: this one hides loading and shows the failure alert, then
        // passes the result on.
        Login(email, pwd, new LoginedListener(getActivity())
        {
            @Override
            public void onLogined(final boolean isSuccess)
            {
                ((BaseActivity) getActivity()).hideLoadView();
                if (!isSuccess)
                {
                    // Uses the server's Message when there is one; otherwise the generic text. For
                    // example, a network failure leaves errorMsg null from Login's reset, and a
                    // reply with IsSuccess false and Message "" also shows FailToLogin.
                    if(TextUtils.isEmpty(errorMsg)) errorMsg = getString(R.string.FailToLogin);
                    GoogleAnalyticsUtil.SendError(getString(R.string.LoginEmailActivity) + "(login): not success");
                    final ConfirmAlertView alertView = new ConfirmAlertView(getActivity(), null);
                    alertView.setTitleAndContent(null, errorMsg);
                    alertView.setConfirmTitle(R.string.yes);
                    // Confirm opens the redirect link in a viewer only when the failed reply
                    // carried RedirectUrl; otherwise it just closes.
                    alertView.setConfirmListener(new ConfirmAlertView.AlertViewOnClickListener() {
                        @Override
                        public void alertViewOnClick() {
                            if(!TextUtils.isEmpty(redirectUrl)) {
                                Uri uri = Uri.parse(redirectUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                    });
                    alertView.show(true);
                }
                if (loginedListener != null)
                {
                    // Caller's listener gets the same result, posted again to its activity's UI
                    // thread.
                    loginedListener.getActivity().runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loginedListener.onLogined(isSuccess);
                                }
                            }
                    );
                }
            }
        });
    }


    /**
     * Replays the EMAIL and kUserPwd that Login added to the stored member JSON, so a form login
     * resends the SHA1 hash. With no stored info nothing is sent; a missing key prints a stack
     * trace and the listener is never called.
     */
    public static void reLogin(LoginedListener loginedListener)
    {
        if (UserData.getMemberInfoJson() != null)
        {

            try
            {
                Login(UserData.getMemberInfoJson().getString("EMAIL"), UserData.getMemberInfoJson().getString("kUserPwd"), loginedListener);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sign-in with nobody notified of the result; errorMsg and redirectUrl are still set from the
     * reply.
     */
    public static void Login(final String email, final String pwd)
    {
        Login(email, pwd, null);
    }

    /**
     * Static so reLogin and other callers can sign in without a fragment. Every path ends with the
     * listener, when given, called on its activity's UI thread.
     */
    public static void Login(final String email, final String pwd, final LoginedListener loginedListener)
    {
        // Clears the previous attempt's message and link so a network failure does not show stale
        // ones.
        errorMsg = null;
        redirectUrl = null;
        List<SavedJob> lstSavedJob = null;

        try
        {
            // A database error leaves the list null, and the two lists below are then sent as
            // empty strings.
            lstSavedJob = DB.getDb().findAll(Selector.from(SavedJob.class).orderBy("clip_date", true));
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }

        // Builds two parallel comma lists with a trailing comma after each entry. For example,
        // saved job IDs 101 and 205 give "101,205,", and their clip dates follow in the same order
        // as dd-MM-yyyy.
        StringBuilder strJobOrder = new StringBuilder();
        StringBuilder strClipDate = new StringBuilder();

        if(lstSavedJob != null)
        {
            for(SavedJob savedJob: lstSavedJob)
            {
                strJobOrder.append(savedJob.getID() + ",");
                strClipDate.append(DateUtil.dateToString("dd-MM-yyyy", savedJob.getClipDate()) + ",");
            }
        }
        Map<String, String> requestParam = new HashMap();
        try
        {
            // Both credentials go through SecurityEncodeHelper.EncodeString; if any put throws,
            // the error is reported, the remaining puts are skipped and the request is still sent.
            requestParam.put("email", SecurityEncodeHelper.EncodeString(email));
            requestParam.put("password", SecurityEncodeHelper.EncodeString(pwd));
            requestParam.put("SavedJobOrderList", strJobOrder.toString());
            requestParam.put("SavedJobDateList", strClipDate.toString());
        }
        catch (Exception e)
        {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
        }

        // OkHttp calls back on a background thread, which is why every listener call below goes
        // through runOnUiThread.
        OkHttpUtil.httpGet(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_LOGIN), requestParam, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // Network failure leaves errorMsg null, so the form path shows the generic failure
                // text.
                if (loginedListener != null)
                {
                    loginedListener.getActivity().runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loginedListener.onLogined(false);
                                }
                            });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // Body is read once here; everything after works from this string.
                String res = response.body().string();
                if (!TextUtils.isEmpty(res))
                {
                    try
                    {
                        JSONObject json = new JSONObject(res);
                        // A missing IsSuccess or Message throws JSONException, which is swallowed,
                        // and the flow falls through to onLogined(false).
                        boolean isSuccess = json.getBoolean("IsSuccess");
                        errorMsg = json.getString("Message");
                        if (isSuccess)
                        {
                            // These two keys are what reLogin reads back from the stored member
                            // JSON.
                            json.put("EMAIL", email);
                            json.put("kUserPwd", pwd);
                            UserData.setMemberInfoJson(json.toString());

                            SharePreferencePolicy.getDefaultSharedPreferences().edit().putBoolean("pref_mobile_resume_synced", false).commit();

                            // Starts a fresh CV selection preference for this email on every
                            // successful login.
                            UserData.setCvSelectionPreference(new CvSelectionPreferenceData(email));

                            // Converts CvAttachment entries to Attachment objects in server order.
                            // A missing key throws; member info stored above stays, and the caller
                            // is told false.
                            JSONArray arrAttachment = json.getJSONArray("CvAttachment");
                            Attachment[] cvAttachments = new Attachment[arrAttachment.length()];
                            for (int i = 0; i < arrAttachment.length(); i++)
                            {
                                JSONObject jsonObject = arrAttachment.getJSONObject(i);
                                Attachment Attachment = new Attachment(jsonObject.getInt("Id"), jsonObject.getString("DocName"), jsonObject.getString("DocExt"), jsonObject.getString("UpdatedDate"));
                                cvAttachments[i] = Attachment;
                            }
                            CvData cvData = new CvData(json.getBoolean("HasOnlineCv"), json.getBoolean("IsValidOnlineCv"), json.getString("OnlineCvUpdatedDate"), cvAttachments);

                            UserData.setCvData(cvData);

                            // Reuses arrAttachment for the cover letter array, parsed the same way
                            // as the CV attachments.
                            arrAttachment = json.getJSONArray("CoverLetterAttachment");
                            Attachment[] coverAttachments = new Attachment[arrAttachment.length()];
                            for (int i = 0; i < arrAttachment.length(); i++)
                            {
                                JSONObject jsonObject = arrAttachment.getJSONObject(i);
                                Attachment Attachment = new Attachment(jsonObject.getInt("Id"), jsonObject.getString("DocName"), jsonObject.getString("DocExt"), jsonObject.getString("UpdatedDate"));
                                coverAttachments[i] = Attachment;
                            }
                            CoverLetterData coverLetterData = new CoverLetterData(json.getBoolean("HasOnlineCoverLetter"), json.getString("OnlineCoverLetterUpdatedDate"), coverAttachments);

                            UserData.setCoverLetterData(coverLetterData);

                            // Keep the session cookie for later requests
                            Headers headers = response.headers();
                            // Every set-cookie header found is passed to
                            // SessionHelper.SetSessionId, in header order.
                            if (headers != null)
                            {
                                for (int i = 0; i < headers.size(); i++)
                                {
                                    if (headers.name(i).equalsIgnoreCase("set-cookie"))
                                    {
                                        SessionHelper.SetSessionId(headers.value(i));
                                    }
                                }
                            }


                            // Fetches the server's saved job list in its own request; the listener
                            // below is notified without waiting for it to finish.
                            HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_SAVED_LISTING), null,
                                    new HttpUtil.OnFinishListener()
                                    {
                                        @Override
                                        public void onFinish(String responseBody)
                                        {
                                            // An empty reply leaves the local saved jobs
                                            // untouched.
                                            if (TextUtils.isEmpty(responseBody))
                                                return;

                                            boolean isSuccess = false;
                                            String errorMessage = null;
                                            JSONArray json = null;

                                            try
                                            {
                                                JSONObject jsonObj = new JSONObject(responseBody);

                                                // Any missing key stops parsing at that point; the
                                                // exception is swallowed and the values read so far
                                                // are kept.
                                                isSuccess = jsonObj.getBoolean("IsValid");
                                                errorMessage = jsonObj.getString("Message");
                                                boolean hasLoginedIn = jsonObj.getBoolean("HasLoginedIn");
                                                json = jsonObj.getJSONArray("Jobs");
                                            }
                                            catch (Exception e)
                                            {
                                            }


                                            if (isSuccess)
                                            {
                                                try
                                                {
                                                    // Clears the local table and then inserts the
                                                    // server's list, so the local saved jobs end up
                                                    // matching the server's. The local list was already
                                                    // sent with the login request.
                                                    DB.getDb().deleteAll(SavedJob.class);

                                                    for (int i = 0; i < json.length(); i++)
                                                    {
                                                        JSONObject jsonObject = json.getJSONObject(i);

                                                        // Same dd-MM-yyyy pattern used for sending the clip
                                                        // dates, so dates round-trip in one format.
                                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                                                        // Per-job try: an entry with a bad date or missing
                                                        // key is skipped while the rest are still saved.
                                                        try
                                                        {
                                                            SavedJob savedJob = new SavedJob();
                                                            savedJob.setID(jsonObject.getString("JobOrder"));
                                                            savedJob.setClipDate(dateFormat.parse(jsonObject.getString("ClipDate")));
                                                            DB.getDb().saveOrUpdate(savedJob);

                                                        }
                                                        catch (Exception e)
                                                        {
                                                        }
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                            }
                                        }
                                    }, null);

                            // Success is reported after the data is stored and the saved job
                            // request has only been started.
                            if (loginedListener != null)
                            {
                                loginedListener.getActivity().runOnUiThread(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                loginedListener.onLogined(true);
                                            }
                                        });
                            }
                            return;
                        }
                        // Failure reply: RedirectUrl is optional and read only when present.
                        redirectUrl = null;
                        if(json.has("RedirectUrl")) {
                            redirectUrl = json.getString("RedirectUrl");
                        }
                    }
                    catch (JSONException e) {}
                }

                // Reached for an empty body, an IsSuccess of false, or any JSON error in the
                // reply.
                if (loginedListener != null)
                {
                    loginedListener.getActivity().runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loginedListener.onLogined(false);
                                }
                            });
                }
            }
        });
    }

    /**
     * Turns the Graph profile into insertDataToDB arguments. Keys absent from the reply stay "".
     * Work, education, gender and hometown are never filled here. The app ID comes from resources
     * and the network code is "F". A null response sends nothing.
     */
    public void FacebookDataCap(JSONObject response) throws JSONException
    {

        String email = "", appID = "", userId = "", lastname = "", firstname = "", workStr = "", eduStr = "", gender = "", birthday = "",
                hometown = "", social_network = "";
        if (response != null)
        {
            if (response.has("email"))
            {
                email = response.getString("email").toString();
            }
            if (response.has("id"))
                userId = response.getString("id");
            if (response.has("last_name"))
                lastname = response.getString("last_name");
            if (response.has("first_name"))
                firstname = response.getString("first_name");
            if (response.has("user_birthday"))
                birthday = response.getString("user_birthday");

            appID = Recruit.getContext().getString(R.string.fb_app_id);
            social_network = "F";

            insertDataToDB(email, appID, userId, lastname, firstname, workStr, eduStr, gender, birthday, hometown, social_network);
        }
    }

    /**
     * Sends a social profile to the login endpoint. Each value goes through EncodeString, then
     * UTF-8 URL encoding, and is appended as &name=value. The network code travels in the website
     * parameter.
     */
    private void insertDataToDB(String email, String appID, String userId, String lastname, String firstname, String workStr, String eduStr, String gender, String birthday, String hometown, String social_network) {

        ((BaseActivity) getActivity()).showLoadView();
        StringBuilder requestURL = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_LOGIN));
        try
        {
            requestURL.append(String.format("&%s=%s","email", URLEncoder.encode(SecurityEncodeHelper.EncodeString(email), "UTF-8")));
            requestURL.append(String.format("&%s=%s","appID", URLEncoder.encode(SecurityEncodeHelper.EncodeString(appID), "UTF-8")));
            requestURL.append(String.format("&%s=%s","socialNetworkID", URLEncoder.encode(SecurityEncodeHelper.EncodeString(userId), "UTF-8")));
            requestURL.append(String.format("&%s=%s","lastname", URLEncoder.encode(SecurityEncodeHelper.EncodeString(lastname), "UTF-8")));
            requestURL.append(String.format("&%s=%s","firstname", URLEncoder.encode(SecurityEncodeHelper.EncodeString(firstname), "UTF-8")));
            requestURL.append(String.format("&%s=%s","work", URLEncoder.encode(SecurityEncodeHelper.EncodeString(workStr), "UTF-8")));
            requestURL.append(String.format("&%s=%s","education", URLEncoder.encode(SecurityEncodeHelper.EncodeString(eduStr), "UTF-8")));
            requestURL.append(String.format("&%s=%s","gender", URLEncoder.encode(SecurityEncodeHelper.EncodeString(gender), "UTF-8")));
            requestURL.append(String.format("&%s=%s","birthday", URLEncoder.encode(SecurityEncodeHelper.EncodeString(birthday), "UTF-8")));
            requestURL.append(String.format("&%s=%s","hometown", URLEncoder.encode(SecurityEncodeHelper.EncodeString(hometown), "UTF-8")));
            requestURL.append(String.format("&%s=%s","website", URLEncoder.encode(SecurityEncodeHelper.EncodeString(social_network), "UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        HttpUtil.getInstance().httpGetString(requestURL.toString(),null,new HttpUtil.OnFinishListener()
        {
            @Override
            public void onFinish(final String responseBody)
            {
                ((BaseActivity) getActivity()).hideLoadView();
                // Loading is hidden first; an empty reply then ends the flow with no message.
                if (TextUtils.isEmpty(responseBody))
                    return;
                boolean isSuccess = false;
                boolean isNeedRegister = false;
                String kUserPwd = null;
                String MessageLogin = null;
                String mEmail = null;
                // A missing key stops parsing; the values not yet read stay false or null. A reply
                // without IsSuccess is then treated as a failure.
                try
                {
                    JSONObject jsonObj = new JSONObject(responseBody);
                    MessageLogin = jsonObj.optString("Message", null);
                    isSuccess = jsonObj.getBoolean("IsSuccess");
                    isNeedRegister = jsonObj.getBoolean("IsNeedRegister");
                    kUserPwd = jsonObj.getString("kUserPwd");
                    mEmail = jsonObj.getString("Email");
                }
                catch (Exception e)
                {
                }
                if (!isSuccess)
                {
                    // On failure the server's Message, or null when it had none, is shown as a
                    // long toast.
                    ToastHelper.MakeLongText(MessageLogin);
                }
                else
                {
                    // Known account: the server returns encoded Email and kUserPwd, which are
                    // decoded and passed to Login. The server's email is used only when the social
                    // profile had none.
                    if (!isNeedRegister)
                    {
                        ((BaseActivity) getActivity()).showLoadView();
                        // Credentials are passed in, so login's form reading and SHA1 step do not
                        // apply; success handling matches the email button.
                        Login(TextUtils.isEmpty(email) ? SecurityEncodeHelper.DecodeString(mEmail) : email, SecurityEncodeHelper.DecodeString(kUserPwd), new LoginedListener(getActivity())
                        {
                            @Override
                            public void onLogined(boolean isSuccess)
                            {
                                ((BaseActivity) getActivity()).hideLoadView();
                                if (isSuccess)
                                {
                                    ToastHelper.MakeShortText(getString(R.string.LoginSuccessfully));
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).updateMenu();
                                        ((MainActivity) getActivity()).displayMainPage();
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        ((BaseActivity) getActivity()).hideLoadView();
                        // New account: opens sign-up prefilled with email and names. The social ID
                        // goes under facebookID for "F" and under googleID for any other code.
                        Intent data = new Intent();
                        data.putExtra("email", email);
                        data.putExtra("firstname", firstname);
                        data.putExtra("lastname", lastname);

                        if (social_network.equals("F"))
                        {
                            data.putExtra("facebookID", userId);
                        }
                        else
                        {
                            data.putExtra("googleID", userId);
                        }
                        ((MainActivity) getActivity()).displaySignUp(data);
                    }
                }
            }
        },null);
    }

    /**
     * Result callback that carries the Activity whose UI thread it must run on. Every notify site
     * calls getActivity().runOnUiThread, so it needs a non-null activity.
     */
    public static abstract class LoginedListener
    {
        private Activity activity;

        public LoginedListener(Activity activity)
        {
            this.activity = activity;
        }

        public Activity getActivity()
        {
            return activity;
        }

        public abstract void onLogined(boolean isSuccess);
    }

    @Override
    public void onResume() {
        super.onResume();
	    // Reports a screen view on every resume, not only the first time the fragment is shown.
	    GoogleAnalyticsUtil.SendScreenView(getString(R.string.LoginEmailActivity),getActivity());
    }
}
