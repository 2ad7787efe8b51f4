/*
 * Shows one recruitment-day employer and its jobs. On creation it posts a background task that
 * sends OrderIdList in a synchronous POST and parses the company fields and job list from the JSON
 * reply into activity fields. It then fills a list whose header holds the company name, logo,
 * phone and map buttons, and whose footer holds an optional banner image. Tapping a job opens
 * JobDetailActivity with the full ordered job id list; tapping the banner opens
 * PopUpImageActivity. The share menu builds its text from those same fields, so shared content
 * depends on the task having finished.
 */
package com.solnevan.android.activity.recruitmentday;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cbo.gui.ResizableImageView;
import cbo.util.ToastHelper;
import cbo.util.VersionCheckingHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.adapter.LazyArrayAdapter;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.ShareHelper;
import com.solnevan.android.utils.UrlImageViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecruitmentDayDetailActivity extends BaseActivity {

    private ListView listview;
    private LinearLayout footerView;
    /**
     * Adapter rows, recreated by the task. Each map holds JobOrder, JobTitle, an empty JobLocation
     * and ApplyMethod.
     */
    private ArrayList<Map<String, Object>> jobList = null;
    /**
     * Job ids in the same order as jobList, so an adapter index is also a valid index into this
     * list when passed as current_job.
     */
    private ArrayList<String> jobOrderList = null;
    private MyArrayAdapter listItemAdapter = null;


    private ResizableImageView logoImageView;
    private TextView companyTextView;
    private ImageButton telButton;
    private Button mapButton;

    private ResizableImageView bannerImageView;
    private ProgressBar progressBar;

    String orderId, orderIdList, companyName, logoSrc, replyEmail, replyTel, advImageSrc, title, shareUrl, shareTitle;
    /**
     * emailJobContent gathers job titles one per line for the share text; emailDetail comes from
     * the EmailDetail extra.
     */
    String emailJobContent, emailDetail;
    /**
     * MapCount from the server; it stays 0 until loaded, and any value below 1 hides the map
     * button.
     */
    int mapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recruitmentday_detail_view);

        orderId = getIntent().getStringExtra("OrderId");
        orderIdList = getIntent().getStringExtra("OrderIdList");
        emailDetail = getIntent().getStringExtra("EmailDetail");
        listview = (ListView) findViewById(R.id.recruitmentDayDetail_listview);
        LinearLayout headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.recruitmentday_detail_header_view, null);
        footerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.recruitmentday_detail_footer_view, null);
        telButton = (ImageButton) headerView.findViewById(R.id.recruitmentDayDetail_tel);
        mapButton = (Button) headerView.findViewById(R.id.recruitmentDayDetail_map);
        companyTextView = (TextView) headerView.findViewById(R.id.recruitmentDayDetail_companyName);
        progressBar = (ProgressBar) footerView.findViewById(R.id.recruitmentDayDetail_progressBar);
        logoImageView = (ResizableImageView) headerView.findViewById(R.id.recruitmentDayDetail_companyLogo);
        bannerImageView = (ResizableImageView) footerView.findViewById(R.id.recruitmentDayDetail_image);
        emailJobContent = null;
        jobOrderList = new ArrayList<>();

        // The header is added as not selectable, so it is never reported as a job click. The
        // footer stays selectable so a banner tap reaches the item click listener.
        listview.addHeaderView(headerView, null, false);
        listview.addFooterView(footerView);
        // Posting defers the task to the main-thread queue, so it starts after onCreate has
        // returned.
        listview.post(new Runnable() {

            @Override
            public void run() {
                new LoadRecruitmentDetailMapTask().execute();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_share:
                // The share handler never reads its view argument, which is why null is passed
                // here.
                onShareBtnClick(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sections are separated by blank lines, e.g. "<company>\n\nClerk\nDriver". The detail and URL
     * sections are added only when each is neither null, empty nor the text "null". A footer with
     * the app name and two download links always closes the text.
     */
    public void onShareBtnClick(View view) {
        String emailTitle = companyName + "\n\n" + emailJobContent;
        if (emailDetail != null && !emailDetail.equals("") && !emailDetail.equals("null"))
            emailTitle += "\n\n" + emailDetail;
        if (shareUrl != null && !shareUrl.equals("") && !shareUrl.equals("null"))
            emailTitle += "\n\n" + shareUrl;

        emailTitle += String.format("\n\nSent from my %s App\nAndroid : %s\niPhone : %s\n", getString(R.string.app_name), "http://goo.gl/sQutH", "http://goo.gl/spxEl0");

        ShareHelper.share(this, this.shareTitle, emailTitle);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is suffixed with the order id, so each employer is tracked separately.
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.RecruitmentDayDetailActivity) + "_" + this.orderId, this);
    }


    /**
     * doInBackground writes the activity's fields on a worker thread, and onPostExecute reads them
     * on the main thread afterwards.
     */
    private class LoadRecruitmentDetailMapTask extends AsyncTask<Void, Void, Void> {
        boolean isValid;
        String message;
        Exception ex;

        @Override
        protected void onPreExecute() {
            listview.setVisibility(View.GONE);
            showLoadView(99);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // jobList is replaced on each run, while jobOrderList and emailJobContent are appended
            // to without being reset.
            jobList = new ArrayList<Map<String, Object>>();

            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("OrderIdList", orderIdList));
            try {
                // A blocking call is allowed here because doInBackground runs off the main thread.
                final String result = HttpUtil.getInstance().syncPostString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_RECRUITMENT_DAY_DETAIL), NameValuePairListConverter.toMap(params));
                JSONTokener jParser = new JSONTokener(result);
                JSONObject jObj = (JSONObject) jParser.nextValue();

                isValid = jObj.getBoolean("IsValid");
                message = jObj.getString("Message");

                // Line breaks in the company name become spaces, since the name is shown in the
                // header and starts the share text.
                if (jObj.getString("CompanyName") != null)
                    companyName = jObj.getString("CompanyName").replace("\n", " ");
                logoSrc = jObj.getString("LogoSrc");
                replyEmail = jObj.getString("ReplyEmail");
                replyTel = jObj.getString("ReplyTels");
                advImageSrc = jObj.getString("AdvImageSrc");
                // TitleForShare fills both title and shareTitle; only shareTitle is read when
                // sharing.
                title = jObj.getString("TitleForShare");
                shareUrl = jObj.getString("UrlForShare");
                shareTitle = jObj.getString("TitleForShare");

                mapCount = jObj.getInt("MapCount");
                JSONArray joArray = jObj.getJSONArray("Jobs");

                for (int i = 0; i < joArray.length(); i++) {
                    JSONObject jsonObject = joArray.getJSONObject(i);

                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("JobOrder", jsonObject.getString("JobOrder"));
                    item.put("JobTitle", jsonObject.getString("JobTitle"));
                    item.put("JobLocation", "");
                    item.put("ApplyMethod", jsonObject.getString("ApplyMethod"));

                    jobList.add(item);

                    jobOrderList.add(jsonObject.getString("JobOrder"));

                    // The first title starts the text and each later one adds a line, so titles A
                    // then B give "A\nB".
                    if (emailJobContent != null) {
                        emailJobContent += "\n" + jsonObject.getString("JobTitle");
                    } else {
                        emailJobContent = jsonObject.getString("JobTitle");
                    }
                }

            } catch (Exception e) {
                // Any failure is kept in ex, whether from the network, a reply that is not a JSON
                // object, or a missing key, so onPostExecute shows the toast. Fields parsed before
                // the failure keep their values. The fallback text is used only if the server's
                // Message was never read.
                ex = e;
                if (TextUtils.isEmpty(message))
                    message = getString(R.string.cannot_get_data);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            hideLoadView();

            // The list is shown only when there was no exception, IsValid was true and at least
            // one job arrived.
            if (ex == null && isValid && !jobList.isEmpty()) {
                listview.setVisibility(View.VISIBLE);
                String[] from = {"JobTitle"};
                int[] to = {R.id.recruitmentDayDetail_txt_jobTitle};
                listItemAdapter = new MyArrayAdapter(
                        RecruitmentDayDetailActivity.this,
                        jobList,
                        R.layout.recruitmentday_detail_listview_container,
                        from,
                        to);

                listItemAdapter.setLoadingImage(R.drawable.no_image);
                listview.setAdapter(listItemAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A footer tap is ignored while the progress bar is visible, meaning the
                        // banner is still loading.
                        if (view.equals(footerView)) {
                            if (progressBar.getVisibility() == View.VISIBLE)
                                return;

                            GoogleAnalyticsUtil.SendEvent(getString(R.string.RecruitmentDayDetailActivity), "Image_Click/", orderId);


                            Intent myIntent = new Intent(RecruitmentDayDetailActivity.this, PopUpImageActivity.class);

                            myIntent.putExtra("Url", advImageSrc);
                            startActivity(myIntent);
                            return;
                        }
                        // Position 0 is the header view
                        Map<String, Object> item = listItemAdapter.getItem(position - 1);

                        Intent myIntent = new Intent(RecruitmentDayDetailActivity.this, JobDetailActivity.class);
                        Job job = new Job();
                        job.setID((String) item.get("JobOrder"));
                        job.setTitle((String) item.get("JobTitle"));
                        job.setCompany(companyName);
                        job.setLocation((String) item.get("JobLocation"));

                        myIntent.putExtra("job", job);
                        myIntent.putStringArrayListExtra("job_list", jobOrderList);
                        myIntent.putExtra("current_job", position - 1);
                        myIntent.putExtra("total_size", jobOrderList.size());

                        GoogleAnalyticsUtil.SendEvent(getString(R.string.RecruitmentDayDetailActivity), "Position_Click/", orderId + "/" + job.getID());


                        startActivity(myIntent);
                    }
                });

                if (companyName != null && !companyName.equals(""))
                    companyTextView.setText(companyName);

                // Example: ["123","456"] becomes "123","456" here. On click, quotes are stripped,
                // the value is split on commas and the first entry "123" is dialled. A bare "[]"
                // becomes empty and hides the button.
                replyTel = replyTel.replace("[", "").replace("]", "");
                if (replyTel == null || replyTel.equals("") || replyTel.equals("null")) {
                    telButton.setVisibility(View.GONE);
                } else {
                    telButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsUtil.SendEvent(getString(R.string.RecruitmentDayActivity), getString(R.string.Click, "TelCall"), orderId);
                            String phoneList[] = replyTel.replaceAll("\"", "").split(",");
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.fromParts("tel", phoneList[0], "#"));
                            try {
                                // ACTION_DIAL only opens the dialer with the number filled in. If
                                // no app handles it, the exception is caught and nothing opens.
                                startActivityForResult(intent, 0);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // The button is hidden when there are no map entries or the Google Maps shared
                // library is not on the device. The listener below is still set, but a gone button
                // receives no clicks.
                if (mapCount < 1 || !VersionCheckingHelper.hasSystemSharedLibraryInstalled(RecruitmentDayDetailActivity.this, "com.google.android.maps")) {
                    mapButton.setVisibility(View.GONE);
                }

                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent myIntent = new Intent(RecruitmentDayDetailActivity.this, RecruitmentDayMapActivity.class);
                        myIntent.putExtra("OrderId", orderId);
                        myIntent.putExtra("OrderIdList", orderIdList);

                        GoogleAnalyticsUtil.SendEvent(getString(R.string.RecruitmentDayActivity), getString(R.string.Click, "Map"), orderId);
                        startActivity(myIntent);
                    }
                });

                UrlImageViewUtil.setUrlDrawable(logoImageView, logoSrc);
                // While the banner loads, the progress bar shows in its place, and the load
                // callback swaps them. With no banner URL the footer is removed, so no empty row
                // or popup tap remains.
                if (advImageSrc != null && !advImageSrc.equals("") && !advImageSrc.equals("null")) {
                    progressBar.setVisibility(View.VISIBLE);
                    bannerImageView.setVisibility(View.GONE);
                    UrlImageViewUtil.setUrlDrawable(bannerImageView, advImageSrc, null, drawable -> {
                        bannerImageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    });
                } else {
                    listview.removeFooterView(footerView);
                }

            } else {
                // The toast shows either the server's Message or the cannot-get-data fallback,
                // including when IsValid is true but the job list is empty.
                ToastHelper.MakeLongText(message);
            }
        }
    }

    /**
     * Delegates rendering to LazyArrayAdapter, which binds JobTitle to the row's title view
     * through the from and to arrays passed in onPostExecute.
     */
    public class MyArrayAdapter extends LazyArrayAdapter {

        public MyArrayAdapter(Activity activity,
                              ArrayList<Map<String, Object>> data, int resource,
                              String[] from, int[] to) {
            super(activity, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
    }
}
