/*
 * Shows nearby job listings for the device location, filtered by a job category/function and an
 * industry picked in a two-button expandable selector. onCreate fills the selector from UserData
 * JSON. loadData then sends encoded device, user and location fields through JobListLoader, which
 * holds the job list shared by the adapter, the scroll-paging listener and the JobListCounter
 * methods. Changing the selection clears the loader and reloads. Tapping a job registers this
 * activity as the current counter and opens the detail screen, which can then step through the
 * list using selectedJobId as a cursor.
 */
package com.solnevan.android.activity.advancedsearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cbo.util.SecurityEncodeHelper;
import cbo.util.UserEmailFetcher;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.JobListLoader;
import com.solnevan.android.data.UserData;
import com.solnevan.android.interfaces.JobListCounter;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.managers.JobListManager;
import com.solnevan.android.model.SelectedId;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.UrlImageViewUtil;
import com.solnevan.android.view.ExpandableViews.ExpandableTwoButtonsViewWithList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobsNearbyActivity extends BaseActivity implements JobListCounter {
    
    private ListView listView;
    private ExpandableTwoButtonsViewWithList expandableTwoButtons;
    private View emptyJobsView;
    /**
     * The one loader that owns the fetched jobs. The adapter reads from this same instance, so
     * clearing or appending data here is what notifyDataSetChanged redraws.
     */
    private JobListLoader jobListLoader = new JobListLoader();
    /**
     * Id of the job last opened or stepped to. The counter methods use it as the cursor for
     * position and previous/next lookups.
     */
    private String selectedJobId;
    
    private JobAdapter jobAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobs_nearby);
        
        // Views are set up before data because setupData writes into the selector and loadData
        // reads its selected ids.
        setupViews();
        setupData();
        loadData();
    }
    
    private void setupViews() {
        emptyJobsView = findViewById(R.id.empty_jobs_view);
        
        initListView();
        
        expandableTwoButtons = (ExpandableTwoButtonsViewWithList) findViewById(R.id.expandableTwoButtons);
        expandableTwoButtons.setOnSelectedListener(new ExpandableTwoButtonsViewWithList.OnSelectedListener() {
            @Override
            public void onSelected(ExpandableTwoButtonsViewWithList currentView, SelectedId[] selectedIds) {
                
                // Clearing and notifying before the request empties the list at once, so rows from
                // the previous filter are not shown while new results load.
                jobListLoader.clearData();
                if (jobAdapter != null) {
                    jobAdapter.notifyDataSetChanged();
                }
                loadData();
            }
        });
    }
    
    private void initListView() {
        listView = (ListView) findViewById(R.id.listView);
        
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                // Removed on the first callback, so the selector's maximum list height is taken
                // once, from the list's first measured height.
                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                expandableTwoButtons.setExpandableListViewMaxHeight(listView.getMeasuredHeight());
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                // getItem returns null when a row's JSON can't be read, so such taps are ignored.
                if (json == null) {
                    return;
                }
                Job job = Job.jobFromJson(json);
                // Registered before the detail screen starts, so the counter it uses is this
                // activity and selectedJobId already points at the tapped job.
                JobListManager.setCurrentJobListCounter(JobsNearbyActivity.this);
                selectedJobId = job.getID();
                Intent intent = new Intent(JobsNearbyActivity.this, JobDetailActivity.class);
                intent.putExtra("job", job);
                GoogleAnalyticsUtil.SendEvent(getString(R.string.JobsNearbyActivity),"Job_Click", "Job_ID: " + job.getID());
                startActivity(intent);
            }
        });
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // True whenever the last row is visible. onScroll can run many times while it
                // stays visible, and every such call asks the loader for more data.
                if (totalItemCount > 0
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    jobListLoader.loadMoreData(new HttpUtil.OnFinishListener() {
                        
                        @Override
                        public void onFinish(String result) {
                            jobAdapter.notifyDataSetChanged();
                        }
                    }, null);
                }
            }
        });
    }
    
    private void setupData() {
        
        // Keys the selector uses to read each category's name and its nested function list from
        // data1.
        expandableTwoButtons.setKeyName1("Name");
        expandableTwoButtons.setKeySubList1("JobFunctions");
        
        // 获取数据
        JSONObject backgroundJson = UserData.getBackgroundJson();
        
        try {
            // Categories come from the landing JSON and industries from the background JSON. A
            // JSONException stops at the failing step and skips any setData call after it, while
            // the button labels below are still set.
            JSONArray data1 = UserData.getLandingJson().getJSONObject("JobCategories").getJSONArray("JobCategories");
            expandableTwoButtons.setData1(data1);
            
            JSONArray data2 = backgroundJson.getJSONObject("jobIndustryList").getJSONArray("JobIndsutrys");
            expandableTwoButtons.setData2(data2);
        } catch (JSONException e) {
            
            e.printStackTrace();
        }
        
        expandableTwoButtons.getText1().setText(R.string.JobCategory);
        expandableTwoButtons.getText2().setText(R.string.Industry);       
    }
    
    private void loadData() {

        // 加载数据
        String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOBS_NEARBY);
        
        // 获取用户定位
        Location location = EasyLocationManager.getInstance(this).getLocation();
        // Without a location no request is made and the loading view is never shown, so the list
        // keeps its current contents.
        if(location == null)
            return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceToken = sharedPreferences.getString("DEVICE_TOKEN", "");
        
        // Every value sent, except the selector ids, goes through
        // SecurityEncodeHelper.EncodeString. Latitude and longitude are first turned into text by
        // string concatenation.
        String model = SecurityEncodeHelper.EncodeString(Build.MODEL);
        String systemVersion = SecurityEncodeHelper.EncodeString(Build.VERSION.RELEASE);
        String systemName = SecurityEncodeHelper.EncodeString("Android");
        String operationSystem = SecurityEncodeHelper.EncodeString(getString(R.string.operation_system));
        // Email is sent only when one is found. appVersion stays null if the package lookup fails,
        // and it is still put into the map.
        String email = UserEmailFetcher.getEmail(this) != null ? SecurityEncodeHelper.EncodeString(UserEmailFetcher.getEmail(this)) : null;
        String appVersion = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = SecurityEncodeHelper.EncodeString(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String latitude = SecurityEncodeHelper.EncodeString(location.getLatitude() + "");
        String longitude = SecurityEncodeHelper.EncodeString(location.getLongitude() +"");
        
        Map<String,String> data = new HashMap<String,String>();
        // Index 0 of the selected ids is the category/function pair and index 1 is the industry. A
        // filter is sent only when its section id is non-empty, so a side with nothing chosen adds
        // no keys.
        if(!TextUtils.isEmpty(expandableTwoButtons.getSelectedIds()[0].getSectionId())){
            data.put("jobCatId", expandableTwoButtons.getSelectedIds()[0].getSectionId());
            data.put("jobFuncId", expandableTwoButtons.getSelectedIds()[0].getRowId());
        }
        if(!TextUtils.isEmpty(expandableTwoButtons.getSelectedIds()[1].getSectionId())){
            data.put("jobIndsId", expandableTwoButtons.getSelectedIds()[1].getSectionId());
        }
        try {
            
            if (!TextUtils.isEmpty(deviceToken))
                data.put("deviceToken", SecurityEncodeHelper.EncodeString(deviceToken));
            data.put("model", model);
            data.put("systemVersion", systemVersion);
            data.put("systemName", systemName);
            data.put("operationSystem", operationSystem);
            data.put("appVersion", appVersion);
            if(email!=null)
                data.put("email", email);
            data.put("latitude", latitude);
            data.put("longitude", longitude);
        } catch (Exception e) {
            
        	GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
            return;
        }
        
        // The loading view shown here is hidden again in both the success and the failure
        // callbacks.
        showLoadView();
        jobListLoader.loadData(url, data, new HttpUtil.OnFinishListener() {
            
            @Override
            public void onFinish(String result) {
                
                // View changes are posted with runOnUiThread, so they run on the UI thread
                // whichever thread calls onFinish.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // An empty result swaps in the empty-jobs view. The adapter is created on
                        // the first non-empty result, and later loads only notify it.
                        if(jobListLoader.getJobList().length() > 0){
                            listView.setVisibility(View.VISIBLE);
                            emptyJobsView.setVisibility(View.INVISIBLE);
                            
                            if(jobAdapter == null){
                                jobAdapter = new JobAdapter(jobListLoader);
                                listView.setAdapter(jobAdapter);
                            }else{
                                jobAdapter.notifyDataSetChanged();
                            }
                        }else{
                            listView.setVisibility(View.INVISIBLE);
                            emptyJobsView.setVisibility(View.VISIBLE);
                        }
                        hideLoadView();
                    }
                });
            }
        }, new HttpUtil.OnFailureListener() {
            
            @Override
            public void onFailure(Exception e) {
                
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        hideLoadView();
                    }
                });
            }
        });
    }

    @Override
    public int getCurrentNumber() {

        // Position of the current job in the loader's list, used by the detail screen's counter.
        return jobListLoader.jobIndex(selectedJobId);
    }

    @Override
    public int getTotalSize() {

        return jobListLoader.getTotal();
    }

    @Override
    public Job getPreviousJob() {
        
        // Moves the cursor only when a neighbouring job exists. At either end the method returns
        // null and selectedJobId is left unchanged.
        JSONObject json = jobListLoader.previousJob(selectedJobId);
        Job job = json == null ? null : Job.jobFromJson(json);
        if (job != null) {
            selectedJobId = job.getID();
        }
        return job;
    }

    @Override
    public Job getNextJob() {

        JSONObject json = jobListLoader.nextJob(selectedJobId);
        Job job = json == null ? null : Job.jobFromJson(json);
        if (job != null) {
            selectedJobId = job.getID();
        }
        return job;
    }
    
    /**
     * Adapter over the loader's JSON job list. Each item is a JSONObject read for Title, Company
     * and an optional JobLogoURL.
     */
    class JobAdapter extends BaseAdapter{
        
        private JobListLoader jobListLoader;
        
        public JobAdapter(JobListLoader jobListLoader) {
            this.jobListLoader = jobListLoader;
        }

        @Override
        public int getCount() {

            // The row count comes from the loader's getCount, not from the length of getJobList.
            return jobListLoader.getCount();
        }

        @Override
        public Object getItem(int index) {

            try {
                return jobListLoader.getJobList().get(index);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int index) {

            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            View view = convertView;
            // Rows are inflated once and then reused. The Holder stored in the view tag avoids
            // repeating findViewById on every bind.
            if (view == null) {
                view = LayoutInflater.from(JobsNearbyActivity.this).inflate(R.layout.jobs_nearby_list_item, null);
                Holder holder = new Holder();
                holder.jobTitleText = (TextView) view.findViewById(R.id.jobTitleText);
                holder.jobCompanyText = (TextView) view.findViewById(R.id.jobCompanyText);
                holder.logoImage = (ImageView) view.findViewById(R.id.logoImage);
                view.setTag(holder);
            }
            Holder holder = (Holder) view.getTag();
            // The logo is hidden on every bind, including reused rows, and shown only from the
            // image-load callback. A row without JobLogoURL therefore shows no logo.
            holder.logoImage.setVisibility(View.INVISIBLE);
            JSONObject item = (JSONObject) getItem(index);
            if(item != null){
                try {
                    holder.jobTitleText.setText(item.getString("Title"));
                    holder.jobCompanyText.setText(item.getString("Company"));
                    if (item.has("JobLogoURL")) {
                        Log.d("JobNearbyLogo",item.getString("JobLogoURL"));
                        UrlImageViewUtil.setUrlDrawable(holder.logoImage, item.getString("JobLogoURL"), (drawable) -> {
                            holder.logoImage.setVisibility(View.VISIBLE);
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return view;
        }
        
        class Holder {
            TextView jobTitleText;
            TextView jobCompanyText;
            ImageView logoImage;
        }
    }
}
