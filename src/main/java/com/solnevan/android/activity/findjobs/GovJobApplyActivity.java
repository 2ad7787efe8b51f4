/*
 * Loads the apply links for one government job order and shows them as a list of HTML anchors in a
 * WebView. onCreate reads JobOrder from the intent extras, hides the scroll view and starts
 * LoadDataTask. The task posts the request synchronously on a background thread and parses a JSON
 * array of Url/Text objects into list; onPostExecute then builds the HTML and reveals the scroll
 * view. After any exception, errorMsg is set and the view stays hidden.
 */
package com.solnevan.android.activity.findjobs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GovJobApplyActivity extends BaseActivity {
    /**
     * The job order is appended to this as the jobOrder query value.
     */
    private final String SITE_URL = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_GOV_APPLY) + "&jobOrder=";
    String jobOrder;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_applygovernmentjob_view);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras with a JobOrder string.
        jobOrder = bundle.getString("JobOrder");

        scrollView = findViewById(R.id.govJobApply_scrollview);
        scrollView.setVisibility(View.INVISIBLE);
        new LoadDataTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.GovApplyActivity) + "_" + jobOrder, this);
    }

    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only when the background work throws; onPostExecute reads it to decide whether to
         * render.
         */
        String errorMsg;
        String url;
        String text;
        List<Map<String, String>> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            showLoadView();
            scrollView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String response = null;

            try {
                // Runs on the worker thread; a null or non-array response makes the JSONArray
                // constructor throw, which the catch below records.
                response = HttpUtil.getInstance().syncPostString(SITE_URL + jobOrder, null);

                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject career = array.getJSONObject(i);
                    url = career.getString("Url");
                    text = career.getString("Text");
                    Map<String, String> map = new HashMap<>();
                    map.put("Url", url);
                    map.put("Text", text);
                    list.add(map);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to toString, which includes the exception's class name, so errorMsg
                // is never empty after an exception.
                errorMsg = TextUtils.isEmpty(e.getLocalizedMessage()) ? e.toString() : e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideLoadView();
            // After any caught failure nothing is rendered and the scroll view stays invisible,
            // even if some rows were already parsed.
            if (errorMsg != null && errorMsg != "") {
            } else {
                WebView govJobApplyWebView = (WebView) findViewById(R.id.govJobApply_webView);
                String htmlString = "";
                for (Map<String, String> map : list) {
                    url = map.get("Url");
                    text = map.get("Text");
                    // Both values are HTML-escaped, so quotes or angle brackets cannot break the
                    // anchor markup; for example "A&B" becomes "A&amp;B", and a null value becomes
                    // an empty string.
                    htmlString += "<p><a href='" + TextUtils.htmlEncode(url == null ? "" : url) + "' >"
                            + TextUtils.htmlEncode(text == null ? "" : text) + "</a></p>";
                }
                // With a null base URL, the markup is loaded as UTF-8 HTML text rather than
                // fetched from an address.
                govJobApplyWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                scrollView.setVisibility(View.VISIBLE);
            }
        }
    }
}
