/*
 * Shows notification messages fetched from the server in a list and opens a screen when a row is
 * tapped. onActivityCreated builds the list and adapter and posts LoadNotificationListTask. The
 * task sends the device token, a stored start time and the app version, then turns the "Messages"
 * array into maps keyed Content, PostDate, Url and, when present, Page. Back on the UI thread it
 * hands those maps to the adapter, or shows the empty-state text. A tap passes the row's Page and
 * Url to the static openPage, which picks the destination.
 */
package com.solnevan.android.activity.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cbo.util.DateUtil;
import cbo.util.SecurityEncodeHelper;
import cbo.util.ToastHelper;

import com.google.android.gcm.GCMRegistrar;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.article.ArticleListingFragment;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.activity.recruitmentday.RecruitmentDayFragment;
import com.solnevan.android.activity.salarycheck.SalaryCheckFragment;
import com.solnevan.android.adapter.LazyArrayAdapter;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.base.BaseFragmentActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fragment hosted by MainActivity. onActivityCreated casts the host to MainActivity and the task
 * casts it to BaseActivity, so other hosts fail at those casts.
 */
public class NotificationFragment extends BaseFragment {
    private ListView listview;

    /**
     * Row data as maps. The background task replaces this list with a new one before filling it,
     * so rows reach the adapter only through its add calls in onPostExecute.
     */
    private ArrayList<Map<String, Object>> notificationList = null;
    /**
     * Binds the Content value of each row map to the content view and PostDate to the date view;
     * Page and Url are read only on click.
     */
    private LazyArrayAdapter listItemAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notification_listview, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Clears the hot-news flag before updateMenu, so the menu is redrawn without it once this
        // screen is opened.
        SharePreferencePolicy.getDefaultSharedPreferences().edit().putBoolean("pref_hot_news_seq", false).commit();
        ((MainActivity) getActivity()).updateMenu();

        listview = (ListView) findViewById(R.id.notification_listView);
        notificationList = new ArrayList<Map<String, Object>>();

        listItemAdapter = new LazyArrayAdapter(getActivity(), notificationList, R.layout.noitification_item, new String[]{"Content", "PostDate"},
                new int[]{R.id.notificationItem_content, R.id.notificationItem_postDate});

        // If the adapter cannot be attached, the empty-state text is shown and the method returns
        // here, so no load is started and no click listener is set.
        try {
            listview.setAdapter(listItemAdapter);

        } catch (Exception e) {
            listview.setVisibility(View.GONE);
            findViewById(R.id.notification_noRecordText).setVisibility(View.VISIBLE);
            return;
        }

        // Posting to the list's queue delays the load until after the current layout pass. The
        // fragment may be detached by then, hence the null-activity check.
        listview.post(new Runnable() {
            @Override
            public void run() {
                // Load notification list
                if (getActivity() == null)
                    return;

                LoadNotificationListTask task = new LoadNotificationListTask();
                task.execute();
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The map carries no "Page" key when the server message had none, so openPage then
                // gets a null page and opens the Url in the in-app web view.
                Map<String, Object> messageMap = listItemAdapter.getItem(position);

                openPage(getActivity(), (String) messageMap.get("Page"), (String) messageMap.get("Url"));
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Opens the screen a message names by its Page and Url; MainActivity routes the Page and Url
     * extras of a tapped push notification the same way.
     */
    public static void openPage(Activity activity, String page, String url) {
        // A page that matches no branch, such as "ExternalBrowser" or "Browser" with an empty url,
        // falls through every else-if and starts nothing.
        Intent intent = null;

        if (page != null) {
            MainActivity.getInstance();

            if (page.equals("RecruitmentDay")) {
                GoogleAnalyticsUtil.SendEvent(activity.getString(R.string.MainPageActivity), "GoToRecruitmentDay");
                intent = new Intent(activity, BaseFragmentActivity.class);
                intent.putExtra("FRAGMENT_CLASS", RecruitmentDayFragment.class.getName());
                activity.startActivity(intent);
            } else if (page.equals("Article")) {
                GoogleAnalyticsUtil.SendEvent(activity.getString(R.string.MainPageActivity), "GoToArticle");

                intent = new Intent(activity, BaseFragmentActivity.class);
                intent.putExtra("FRAGMENT_CLASS", ArticleListingFragment.class.getName());
                activity.startActivity(intent);

            } else if (page.equals("SalaryCheck")) {
                GoogleAnalyticsUtil.SendEvent(activity.getString(R.string.MainPageActivity), "GoToSalaryCheck");

                intent = new Intent(activity, BaseFragmentActivity.class);
                intent.putExtra("FRAGMENT_CLASS", SalaryCheckFragment.class.getName());
                activity.startActivity(intent);

            } else if (page.equals("ExternalBrowser") && !TextUtils.isEmpty(url)) {
                GoogleAnalyticsUtil.SendEvent(activity.getString(R.string.MainPageActivity), "GoToExternalBrowser");

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);

            } else if (page.equals("JobDetail")) {

                // Turn the custom scheme into a parsable URL so the query parameters can be read
                if (url.startsWith("recruit://"))
                    url = url.replace("recruit://", "http://www.jobboard.example?");

                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);

                    String jobID = uri.getQueryParameter("jobOrder");

                    // JobDetailActivity is given a one-job list: the job at index 0 on page 1 of 1
                    // result.
                    ArrayList<String> jobIDList = new ArrayList<String>();

                    jobIDList.add(jobID);

                    Job tempJob = new Job();
                    tempJob.setID(jobID);

                    intent = new Intent(activity, JobDetailActivity.class);
                    intent.putExtra("job", tempJob);
                    intent.putStringArrayListExtra("job_list", jobIDList);
                    intent.putExtra("current_job", 0);
                    intent.putExtra("page_no", 1);
                    intent.putExtra("total_size", 1);

                    GoogleAnalyticsUtil.SendEvent(activity.getString(R.string.MainPageActivity), "GoToJobDetail", jobID);
                    activity.startActivity(intent);
                }

            } else if (page.startsWith("JobListing")) {

                if (url.startsWith("recruit://"))
                    url = url.replace("recruit://", "http://www.jobboard.example?");

                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);

                    HashMap<String, String> params = new HashMap<String, String>();

                    params.put("searchPath", uri.getQueryParameter("searchPath"));
                    params.put("keyword", uri.getQueryParameter("keyword"));
                    params.put("searchType", uri.getQueryParameter("searchType"));
                    params.put("jobCatId", uri.getQueryParameter("jobCatId"));
                    params.put("jobFuncId", uri.getQueryParameter("jobFuncId"));
                    params.put("location", uri.getQueryParameter("location"));
                    params.put("jobSalType", uri.getQueryParameter("jobSalType"));
                    params.put("jobSalFrom", uri.getQueryParameter("jobSalFrom"));
                    params.put("jobSalTo", uri.getQueryParameter("jobSalTo"));
                    params.put("eduLvl", uri.getQueryParameter("eduLvl"));
                    params.put("yrOfExp", uri.getQueryParameter("yrOfExp"));
                    params.put("jobIndsId", uri.getQueryParameter("jobIndsId"));
                    params.put("empTerm", uri.getQueryParameter("empTerm"));

                    if (params.get("searchPath") == null)
                        params.put("searchPath", "A");

                    if (params.get("searchType") == null)
                        params.put("searchType", "B");

                    intent = new Intent(activity, JobSectionListFragmentActivity.class);
                    intent.putExtra("PARAMS", params);

                    GoogleAnalyticsUtil.SendEvent(activity.getString(R.string.MainPageActivity), "GoToJobListing");
                    activity.startActivity(intent);
                }

            } else if (page.equals("Browser") && !TextUtils.isEmpty(url)) {
                GoogleAnalyticsUtil.SendEvent(activity.getString(R.string.MainPageActivity), "GoToBrowser");
                intent = new Intent(activity, CustomWebviewActivity.class);
                intent.putExtra("Link", url);
                activity.startActivity(intent);
            }
        } else {
            intent = new Intent(activity, CustomWebviewActivity.class);
            intent.putExtra("Link", url);

            GoogleAnalyticsUtil.SendEvent(activity.getString(R.string.NotificationListingActivity), "News_Click", url);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends a screen view every time the fragment resumes, not just on first creation.
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.NotificationListingActivity), getActivity());
    }

    /**
     * Loads the messages off the UI thread. The ex field carries any failure from doInBackground
     * to onPostExecute.
     */
    private class LoadNotificationListTask extends AsyncTask<Void, Void, Void> {

        Exception ex;

        @Override
        protected void onPreExecute() {
            ((BaseActivity) getActivity()).showLoadView();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran. Without this check the
            // load-view call and the getString calls below would fail.
            if (getActivity() == null)
                return;

            ((BaseActivity) getActivity()).hideLoadView();

            // On failure only a toast is shown. Rows parsed before the error are not added, and
            // the empty-state text stays hidden.
            if (ex != null) {
                ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
                return;
            }

            if (notificationList != null && notificationList.size() > 0) {
                // Add the loaded messages to the adapter
                for (int i = 0; i < notificationList.size(); i++) {
                    listItemAdapter.add(notificationList.get(i));
                }
            } else {
                listview.setVisibility(View.GONE);
                findViewById(R.id.notification_noRecordText).setVisibility(View.VISIBLE);
            }

            listItemAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Starts from a fresh list, so a message that fails to parse leaves only the earlier
            // entries here, and those are then discarded through the ex path.
            notificationList = new ArrayList<Map<String, Object>>();
            try {

                String sEncodedRegID = GCMRegistrar.getRegistrationId(getActivity());

                // The start time is saved on the first load and reused afterwards, so every later
                // request sends the same "yyyy-MM-dd HH:mm:ss" value from that first load.
                String datetime = SharePreferencePolicy.getDefaultSharedPreferences().getString("pref_start_datetime", "");

                if (TextUtils.isEmpty(datetime)) {
                    datetime = DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date());

                    SharedPreferences.Editor editor = SharePreferencePolicy.getDefaultSharedPreferences().edit();
                    editor.putString("pref_start_datetime", datetime);
                    editor.commit();
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("messageType", "N"));
                // The registration id is encoded before sending, and so is the app version below.
                nameValuePairs.add(new BasicNameValuePair("deviceToken", SecurityEncodeHelper.EncodeString(sEncodedRegID)));
                nameValuePairs.add(new BasicNameValuePair("startDatetime", datetime));

                // If the package lookup fails, appVersion stays null and is still added as a
                // parameter with a null value.
                String appVersion = null;
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String sAppVersion = pInfo.versionName;
                    appVersion = SecurityEncodeHelper.EncodeString(sAppVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                nameValuePairs.add(new BasicNameValuePair("appVersion", appVersion));

                String response = HttpUtil.getInstance().syncPostString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_NOTIFICATION), NameValuePairListConverter.toMap(nameValuePairs));

                JSONTokener jsonParser = new JSONTokener(response);
                // A response whose top-level value is not a JSON object fails this cast. The
                // exception is caught below like any other and ends the load.
                JSONObject resultJSONObj = (JSONObject) jsonParser.nextValue();

                JSONArray msgArr = resultJSONObj.getJSONArray("Messages");

                for (int i = 0; i < msgArr.length(); i++) {
                    JSONObject msgObj = msgArr.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Description, PostDate and Url are required: getString throws when one is
                    // missing, which aborts the whole list, while Page is optional.
                    map.put("Content", msgObj.getString("Description"));
                    map.put("PostDate", msgObj.getString("PostDate"));
                    map.put("Url", msgObj.getString("Url"));

                    if (msgObj.has("Page"))
                        map.put("Page", msgObj.getString("Page"));

                    notificationList.add(map);
                }
            } catch (Exception e) {
                // Every failure, from the network, parsing or casts, is reported to analytics and
                // kept in ex for onPostExecute.
                GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
                ex = e;
            }

            return null;
        }

    }

}
