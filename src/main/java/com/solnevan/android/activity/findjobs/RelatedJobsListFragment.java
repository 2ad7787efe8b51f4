/*
 * Shows a short list of related jobs sampled from the shared JobSectionListFragment.JobList,
 * keeping only jobs the user has neither viewed nor applied for. It reuses the base list screen
 * but skips its filters, pull-to-refresh, header and footer, and turns the bottom buttons into
 * navigation. setupData runs before super.onActivityCreated, so data is already sampled for the
 * base setup and for the size checks that follow. When exactly one job is sampled,
 * loadCategoryData fetches that job's detail, then a listing for its first category, and passes
 * the result to dealWithResultJson. A completion alert is shown each time the activity is created,
 * and it embeds a registration form for users who are not logged in.
 */
package com.solnevan.android.activity.findjobs;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.member.MemberRegisterActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.model.job.ViewedJob;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.UnitConverter;
import com.solnevan.android.utils.view.SwipeMenu;
import com.solnevan.android.utils.view.SwipeMenuCreator;
import com.solnevan.android.utils.view.SwipeMenuItem;
import com.solnevan.android.view.alert.AlertView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RelatedJobsListFragment extends JobSectionListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sampling first means data holds the related jobs before the base class sets up the
        // activity and before the checks below.
        setupData();
        super.onActivityCreated(savedInstanceState);

        TextView jobNoText = ((TextView) findViewById(R.id.jobNo_Text));

        jobNoText.setText(R.string.job_seekers_also_applied_jobs_as_below);
        jobNoText.setTextColor(getResources().getColor(R.color.text_blue));
        findViewById(R.id.head_title).setVisibility(View.VISIBLE);


        // Related jobs form a fixed short list, so the base class's header and footer views are
        // detached.
        listView.removeHeaderView(headerView);
        listView.removeFooterView(footView);

        // If nothing qualified in sampling, the empty view replaces the list.
        if (data.size() > 0) {
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // The base class's job-alert and batch-apply buttons are reused: the first opens the
        // downloaded-jobs page by its title, and the second returns to the main page to change the
        // search.
        TextView jobAlertView = (TextView) this.jobAlertView;
        jobAlertView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_star_blue, 0, 0, 0);
        jobAlertView.setText(R.string.job_downloaded);

        jobAlertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().displayByTitle(getString(R.string.job_downloaded));
            }
        });

        TextView jobBatchApplyButView = (TextView) this.jobBatchApplyButView;

        jobBatchApplyButView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_highlight, 0, 0, 0);
        jobBatchApplyButView.setTextColor(getResources().getColorStateList(R.color.bottom_bar_text_color_selector));
        jobBatchApplyButView.setText(R.string.revise_search);
        jobBatchApplyButView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().displayMainPage();
            }
        });
        bottomButtonsGroup.setVisibility(View.VISIBLE);
        buttonsGroup.setVisibility(View.VISIBLE);

        // A single sampled job is swapped for a listing of jobs from that job's first category;
        // loadCategoryData clears data and refills it.
        if (data.size() == 1) {
            loadCategoryData();
        }

        showAlertView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen view is sent on every resume, not only on first display.
        GoogleAnalyticsUtil.SendScreenView(this.getString(R.string.RelatedJobsList), getActivity());
    }

    /**
     * The alert covers the activity's content view. Logged-in users see the applied-successfully
     * message; others get an empty body with a MemberRegisterActivity in alert mode embedded as
     * the custom view.
     */
    private void showAlertView() {
        AlertView alertView = new AlertView(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content));
        if (UserData.isLogined()) {
            alertView.setTitleAndContent(R.string.DONE, R.string.job_applied_successfully);
        } else {
            alertView.setTitleAndContent(R.string.DONE, 0);
            MemberRegisterActivity fragment = new MemberRegisterActivity();
            fragment.setAlertMode(true);
            alertView.setCustomViewFragment(getActivity(), fragment, true);
        }

        alertView.show(true);
    }

    @Override
    protected void initListView() {
        super.initListView();

        // Each row gets one share action, 60dp wide, that is revealed by swiping.
        SwipeMenuCreator swipeCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                item.setBackground(R.color.joblisting_share);

                item.setWidth(UnitConverter.dp2px(getActivity(), 60));

                item.setTitle(R.string.job_share);
                item.setTitleSize(8);
                item.setTitleColor(Color.WHITE);
                item.setIcon(R.drawable.job_list_share);

                menu.addMenuItem(item);
            }
        };

        listView.setMenuCreator(swipeCreator);
        // Passing null removes any scroll-detect listener from the list view.
        listView.setOnDetectScrollListener(null);
    }

    /**
     * Upper bound on how many jobs randomJobs keeps.
     */
    private final static int relatedJobLimit = 5;

    /**
     * Sampling happens only when the shared list has more than one entry; with one entry or none,
     * data is left as it was.
     */
    private void setupData() {
        List<Map<String, Object>> originalJobList = (List) JobSectionListFragment.JobList;
        if (originalJobList != null && originalJobList.size() >= 1) {

            if (originalJobList.size() > 1) {
                randomJobs();
            }

        }
    }

    /**
     * Picks up to relatedJobLimit random jobs that the user has neither viewed nor applied for.
     */
    private void randomJobs() {
        // The shared list must be non-empty, because Random.nextInt(0) throws.
        List<Map<String, Object>> originalJobList = (List) JobSectionListFragment.JobList;
        List<Map<String, Object>> jobList = new ArrayList<>();
        int jobCount = originalJobList.size();
        Random random = new Random();
        // picked records drawn indices so each entry is examined at most once; a draw that repeats
        // an index is simply retried.
        Set<Integer> picked = new HashSet<>();

        int r;
        Map<String, Object> item;
        while (true) {
            r = random.nextInt(jobCount);
            if (picked.contains(r)) {
                continue;
            }
            picked.add(r);


            boolean excisted = false;
            try {
                // A job counts as seen if a ViewedJob row matches its id on job_order. A
                // DbException is only logged, so the job is then treated as not viewed.
                ViewedJob viewedJob = (ViewedJob) DB.getDb().findFirst(Selector.from(ViewedJob.class).where("job_order", "=", originalJobList.get(r).get("id").toString()));
                if (viewedJob != null) {
                    excisted = true;
                }
            } catch (DbException e) {
                e.printStackTrace();
            }

            try {
                // The same check runs against ApplyLog on jobOrder; either match excludes the job.
                ApplyLog applyLog = (ApplyLog) DB.getDb().findFirst(Selector.from(ApplyLog.class).where("jobOrder", "=", originalJobList.get(r).get("id").toString()));
                if (applyLog != null) {
                    excisted = true;
                }
            } catch (DbException e) {
                e.printStackTrace();
            }

            // Only unseen entries whose Type is "Job" are kept. Each kept copy gets "no" set to
            // its position, so the third kept job gets 2, and its id is added to the counter's job
            // order list.
            if (!excisted && "Job".equals(originalJobList.get(r).get("Type"))) {
                item = new HashMap<>(originalJobList.get(r));
                item.put("no", jobList.size());
                jobList.add(item);
                mJobListCounter.getJobOrderList().add(item.get("id").toString());
            }

            // Example: with 3 entries of which 2 qualify, the loop ends after all 3 indices are
            // drawn and data holds 2 jobs. The total size is the full list size, not the kept
            // count.
            if (picked.size() >= jobCount || jobList.size() >= relatedJobLimit) {
                data.clear();
                data.addAll(jobList);
                mJobListCounter.setTotalSize(originalJobList.size());
                break;
            }

        }
    }

    /**
     * The loader is shown through super because this class's showLoadView is empty. The first
     * job's id requests its detail, the first CategoryList entry is read from it, and then page 1
     * of the listing for that category is requested with searchPath "A".
     */
    private void loadCategoryData() {
        super.showLoadView();
        String jobOrder;
        jobOrder = data.get(0).get("id").toString();

        Map<String, String> params = new HashMap<String, String>(1);
        params.put("jobOrder", jobOrder);

        HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_DETAIL), params, new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {
            @Override
            public void onFinish(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);


                        // A missing CategoryList or an empty one throws JSONException, which hides
                        // the loader and leaves data unchanged.
                        String jobCat = jsonObject.getJSONArray("CategoryList").getString(0);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("jobCatId", jobCat);
                        params.put("searchPath", "A");
                        params.put("page", "1");

                        HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_LISTING), params, new HttpUtil.OnFinishListenerRunInActivity(RelatedJobsListFragment.this.getActivity()) {
                            @Override
                            public void onFinish(String result) {
                                // The loader is hidden first, and the result is then dropped if
                                // the fragment is no longer attached to an activity.
                                hideLoadView();
                                if (RelatedJobsListFragment.this.getActivity() == null) {
                                    return;
                                }
                                // Clearing data first lets the listing replace the single sampled
                                // job instead of being appended to it.
                                data.clear();
                                dealWithResultJson(result);
                                loadingMore = false;
                            }
                        }, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideLoadView();
                    }
                } else {
                    // An empty detail response only hides the loader.
                    hideLoadView();
                }

            }
        }, null);
    }

    @Override
    protected void initRefreshView() {
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Returning false means pull-to-refresh never starts, so onRefreshBegin can stay
                // empty.
                return false;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

            }
        });
    }

    /**
     * There are no filters here. loadData and initIntent below are also left empty, so nothing is
     * fetched or read through these hooks.
     */
    @Override
    protected void initFilterView() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void initIntent() {
    }

    @Override
    protected void dealWithData() {
        // The recorded job orders are cleared first, so only ids from the new sample remain in the
        // counter.
        mJobListCounter.getJobOrderList().clear();
        randomJobs();
    }

    /**
     * Left empty so calls to this method show no loader; loadCategoryData calls super.showLoadView
     * directly when it needs one.
     */
    @Override
    public void showLoadView() {

    }
}
