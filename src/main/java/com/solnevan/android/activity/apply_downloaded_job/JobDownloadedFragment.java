/*
 * Configures the saved-jobs version of the inherited job history listing. It reads up to 30 saved
 * jobs clipped within the last three months and deletes older ones. It then resets the inherited
 * data and job order lists and writes the saved job ids and clip dates into the inherited inputs
 * map. setListAdapter binds each row to the saved-job item layout.
 */
package com.solnevan.android.activity.apply_downloaded_job;

import android.view.View;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.viewhistory.JobViewedFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class JobDownloadedFragment extends JobViewedFragment {

    @Override
    protected void setup() {
        // Uses the same inherited settings as ApplicationHistoryFragment, but with the saved-jobs
        // message id and "ClipDate" as the date key.
        messageId = AppUrl.MessageID.MESSAGE_ID_JOB_SAVED_LISTING;
        dateStringResId = R.string.saved_at_date;
        dateKey = "ClipDate";
        screenName = getString(R.string.JobDownloadedActivity);
    }

    @Override
    protected void initViews() {
        super.initViews();

        TextView emptyTv = (TextView) findViewById(R.id.sectionEmptyText);
        emptyTv.setText(getString(R.string.empty_saved_job));

    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean initParams() {
        // Uses the same cutoff as the applied list: three calendar months and one extra day back
        // from now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        c.add(Calendar.DAY_OF_YEAR, -1);
        List<SavedJob> list = null;

        try {
            list = DB.getDb().findAll(Selector.from(SavedJob.class).where("clip_date", ">", c.getTime()).limit(30).orderBy("clip_date", true));
        } catch (Exception e) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
        }
        titleTextView.setText(getResources().getString(R.string.job_downloaded));
        // Unlike the applied list, this path does not depend on member info. A null list from a
        // failed query, or an empty one, shows the empty view, hides the bottom view and returns
        // false.
        if (list == null || list.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
            return false;
        } else {
            titleTextView.setText(list.size() + " " + titleTextView.getText());
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            try {
                // Deletes saved jobs clipped before the cutoff. An exception here is only
                // reported, so the recent list above is still used.
                List<SavedJob> savedJobs = DB.getDb().findAll(Selector.from(SavedJob.class).where("clip_date", "<", c.getTime()).orderBy("clip_date", true));
                if(!savedJobs.isEmpty()){
                    DB.getDb().deleteAll(savedJobs);
                }
            } catch (Exception e) {
                GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
            }

            ((BaseActivity) getActivity()).showLoadView();
            // New lists drop the rows of any earlier load before the new request is made.
            data = new ArrayList<>();
            jobOrderList = new ArrayList<>();
            StringBuilder jobOrderSb = new StringBuilder();
            StringBuilder clipDateSb = new StringBuilder();

            if(list != null) {
                for (SavedJob savedJob : list) {
                    // SavedJob ids are used as the job orders. Ids and dd-MM-yyyy clip dates are
                    // joined with commas, end with a trailing comma, and keep matching order, so
                    // ids 7 and 9 give "7,9,".
                    jobOrderSb.append(savedJob.getID() + ",");
                    clipDateSb.append(DateUtil.dateToString("dd-MM-yyyy", savedJob.getClipDate()) + ",");
                }
            }

            try {
                // inputs is not created in this method, so the inherited map must already exist.
                // An exception from put is caught, shows a toast and returns false.
                inputs.put("SavedJobOrderList", jobOrderSb.toString());
                inputs.put("SavedJobDateList", clipDateSb.toString());
            } catch (Exception e) {
                GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
                ToastHelper.MakeShortText(getString(R.string.cannot_get_data));
                return false;
            }

        }
        return true;
    }

    @Override
    protected void setListAdapter() {
        // creates keys and ids arrays of items to populates the list
        String[] from = new String[]{"title", "company", "Exp", "Salary", "Location", "PostDate"};
        // from and to pair up by index, so "Exp" goes with R.id.yearExp and "PostDate" with
        // R.id.postdate.
        int[] to = new int[]{R.id.title, R.id.company, R.id.yearExp, R.id.salary, R.id.location, R.id.postdate};

        adapter = new ViewedJobsListAdapter(getActivity(), data,
                R.layout.saved_jobs_list_item, from, to);
        listView.setAdapter(adapter);
    }

}
