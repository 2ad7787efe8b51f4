/*
 * Provides a base job-list screen that shows row maps through an adapter and lets the user open a
 * job or collect up to five jobs for one batch application. onActivityCreated wires the views
 * first and then calls the initData hook, which subclasses can override to fill data and adapter.
 * Tapping a row opens JobDetailActivity with that job and jobOrderList. AddBatchApplyJob toggles a
 * row in batchApplyJobs, flags the row in data and refreshes the bottom button, and tapping that
 * button hands the collected jobs to JobApplicationActivity. Each resume registers mJobListCounter
 * as the current counter in JobListManager.
 */
package com.solnevan.android.activity.viewhistory;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.JobApplicationActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.interfaces.AbstractJobListCounter;
import com.solnevan.android.managers.JobListManager;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.view.SwipeMenuListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JobListFragment extends BaseFragment {

    /**
     * Keys read from each row map in data. The map must also hold an Integer under "no", and
     * AddBatchApplyJob writes "AddedTobatch" into it.
     */
    public static final String TITLE = "title";
    public static final String COMPANY = "company";
    public static final String ID = "id";

    public static final String POSTDATE = "PostDate";
    public static final String EDULVL = "EduLvl";
    public static final String YEAREXP = "Exp";
    public static final String LOCATION = "Location";
    public static final String ISAPPLIED = "IsApplied";
    public static final String SALARYRANGE = "Salary";
    public static final String APPLYMETHOD = "ApplyMethod";

    /**
     * Jobs picked for batch application. AddBatchApplyJob keeps at most one entry per ID and
     * refuses to add once the list holds five.
     */
    protected ArrayList<Job> batchApplyJobs = new ArrayList<Job>();

    protected List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
    /**
     * Nothing in this class assigns the adapter, so it must be set before AddBatchApplyJob runs,
     * because that method calls notifyDataSetChanged on it.
     */
    protected BaseAdapter adapter;
    protected SwipeMenuListView listView;
    protected View emptyView;
    protected View bottomView;
    protected TextView titleTextView;
    protected TextView jobBatchApplyButView;

    /**
     * Sent whole to the detail screen as "job_list", with its size sent as "total_size".
     */
    protected ArrayList<String> jobOrderList = new ArrayList<String>();
    public AbstractJobListCounter mJobListCounter = JobListManager.newJobListCounter();
    
    /**
     * Empty unless a subclass sets it; onResume reports it as the screen name.
     */
    protected String screenName = "";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.job_list, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews runs first so that data loading in initData can rely on listView and the other
        // views.
        initViews();
        initData();
    }
    
    @Override
	public void onResume() {
		super.onResume();
		JobListManager.setCurrentJobListCounter(mJobListCounter);
		GoogleAnalyticsUtil.SendScreenView(screenName, getActivity());
	}

    protected void initViews() {
        titleTextView = (TextView) findViewById(R.id.titleTextView); 
        listView = (SwipeMenuListView) findViewById(R.id.list);
        
        emptyView = findViewById(R.id.emptyInfo);
        // The empty view stays hidden but keeps its layout space.
        emptyView.setVisibility(View.INVISIBLE);

        bottomView = findViewById(R.id.jobList_button);
        jobBatchApplyButView = (TextView) findViewById(R.id.jobList_rightView);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_space_header,null);
        // The header takes list position 0. ListView reports null as that header's item, which the
        // null check in the click handler uses to ignore header taps.
        listView.addHeaderView(headerView);

        // Both the bottom-left button and the empty-state button return to the main page. The cast
        // requires the host activity to be a MainActivity.
        View.OnClickListener newSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View view){
                ((MainActivity)getActivity()).displayMainPage();
            }
        };

        // New Search Listener
        findViewById(R.id.jobList_leftView).setOnClickListener(newSearchListener);
        findViewById(R.id.sectionEmptyNewSearch).setOnClickListener(newSearchListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Map<String, Object> selectedMap = (Map<String, Object>) parent.getItemAtPosition(position);
                if (selectedMap == null) {
                    return;
                }
                // The counter's current number comes from the row's "no" value, which is unboxed
                // again below as "current_job".
                mJobListCounter.setCurrentNumber((Integer) selectedMap.get("no"));
                // Only ID, title, company and location are copied into the Job passed to the
                // detail screen.
                Job selectedJob = new Job();
                selectedJob.setID((String) selectedMap.get(ID));
                selectedJob.setTitle((String) selectedMap.get(TITLE));
                selectedJob.setCompany((String) selectedMap.get(COMPANY));
                selectedJob.setLocation((String) selectedMap.get(LOCATION));

                Intent intent = new Intent(getActivity(), JobDetailActivity.class);
                intent.putExtra("job", selectedJob);
                intent.putStringArrayListExtra("job_list", jobOrderList);
                intent.putExtra("current_job",  ((Integer)selectedMap.get("no")).intValue());
                intent.putExtra("total_size", jobOrderList.size());
                startActivity(intent);
            }

        });

        jobBatchApplyButView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickBatchApply();
            }
        });
    }

    protected void initData() {
    }
    
    /**
     * Toggles one row in the batch. A job already present, matched by ID with null entries
     * skipped, is removed. Otherwise the job is added only if it passes every check below.
     */
    public void AddBatchApplyJob(Map<String, ?> itemData, int position) {
        Boolean needAdd = true;
        int i = 0;
        for (Job vJob : batchApplyJobs) {
            if (vJob != null && TextUtils.equals(vJob.getID(), (String) itemData.get("id"))) {
                needAdd = false;
                i = batchApplyJobs.indexOf(vJob);
                break;
            }
        }
        if (!needAdd) {
            batchApplyJobs.remove(i);
            ((Map) data.get(position)).put("AddedTobatch", "false");
            adapter.notifyDataSetChanged();
            // The label shows the batch count, for example "(3)". Text colour and icon are blue
            // while the batch has any job and gray when it is empty.
            jobBatchApplyButView.setText(getResources().getString(R.string.job_batch_apply_button) + "(" + batchApplyJobs.size() + ")");
            jobBatchApplyButView.setTextColor(batchApplyJobs.size() > 0 ? getResources().getColorStateList(R.color.bottom_bar_text_color_selector) : getResources().getColorStateList(R.color.bottom_gray_text_selector));
            jobBatchApplyButView.setCompoundDrawablesWithIntrinsicBounds(batchApplyJobs.size() > 0 ? R.drawable.job_list_batched_blue : R.drawable.job_list_batched_gray, 0, 0, 0);
            ToastHelper.MakeShortText(getString(R.string.job_batch_apply_removed_from_list));
        } else {
            // The checks run in order: ApplyMethod "E" means expired, then IsApplied "true" in any
            // letter case, then ApplyMethod "N" means no online application, then the cap. With
            // five jobs already held, a sixth shows the cap message and is not added. Removal is
            // checked first, so a held job can still be taken out at the cap.
            if (((String)itemData.get(APPLYMETHOD)).equals("E"))
                ToastHelper.MakeShortText(getString(R.string.job_is_expired));
            else if (itemData.containsKey(ISAPPLIED) && ((String) itemData.get(ISAPPLIED)).equalsIgnoreCase("true"))
                ToastHelper.MakeShortText(getString(R.string.you_have_applied));
            else if (((String)itemData.get(APPLYMETHOD)).equals("N"))
                ToastHelper.MakeShortText(getString(R.string.cannot_applied_online));
            else if (batchApplyJobs.size() >= 5)
                ToastHelper.MakeShortText(getString(R.string.job_batch_apply_max_5_job));
            else {
                Job selectedJob = new Job();
                selectedJob.setID((String) itemData.get(ID));
                selectedJob.setTitle((String) itemData.get(TITLE));
                selectedJob.setCompany((String) itemData.get(COMPANY));
                selectedJob.setExp((String) itemData.get(YEAREXP));
                selectedJob.setEduLvl((String) itemData.get(EDULVL));
                selectedJob.setLocation((String) itemData.get(LOCATION));
                // PostDate is parsed as day-month-year, so "05-03-2015" becomes 5 March 2015. If
                // parsing fails, the exception is swallowed and setPostDate is skipped.
                DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                try {
                    selectedJob.setPostDate(df.parse((String) itemData.get(POSTDATE)));
                } catch (Exception e) {
                }
                batchApplyJobs.add(selectedJob);
                ((Map) data.get(position)).put("AddedTobatch", "true");
                adapter.notifyDataSetChanged();
                jobBatchApplyButView.setText(getResources().getString(R.string.job_batch_apply_button) + "(" + batchApplyJobs.size() + ")");
                jobBatchApplyButView.setTextColor(batchApplyJobs.size() > 0 ? getResources().getColorStateList(R.color.bottom_bar_text_color_selector) : getResources().getColorStateList(R.color.bottom_gray_text_selector));
                jobBatchApplyButView.setCompoundDrawablesWithIntrinsicBounds(batchApplyJobs.size() > 0 ? R.drawable.job_list_batched_blue : R.drawable.job_list_batched_gray, 0, 0, 0);
                ToastHelper.MakeShortText(getString(R.string.job_batch_apply_added_to_list));
            }
        }
    }

    /**
     * Does nothing while the batch is empty. Otherwise the whole list goes under "job", with
     * request code 2.
     */
    private void onClickBatchApply() {
        if (batchApplyJobs.size() <= 0) {
            return;
        }
        Intent intent = new Intent(getActivity(), JobApplicationActivity.class);
        intent.putExtra("job", batchApplyJobs);
        startActivityForResult(intent, 2);
    }
}
