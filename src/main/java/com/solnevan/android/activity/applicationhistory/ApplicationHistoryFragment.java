/*
 * Configures the applied-jobs version of the inherited job history listing. Before the listing
 * loads, it reads the apply records stored on the device from the last three months and deletes
 * older ones. When no member info is present, it packs the recent job orders and apply dates into
 * the request inputs. Each row can be swiped to reveal one share action, which passes that row's
 * map to ShareJob.
 */
package com.solnevan.android.activity.applicationhistory;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.R;
import com.solnevan.android.activity.viewhistory.JobViewedFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.UnitConverter;
import com.solnevan.android.utils.view.SwipeMenu;
import com.solnevan.android.utils.view.SwipeMenuCreator;
import com.solnevan.android.utils.view.SwipeMenuItem;
import com.solnevan.android.utils.view.SwipeMenuListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationHistoryFragment extends JobViewedFragment {

    @Override
    protected void setup() {
        // Sets the inherited fields that this screen changes: the request message id, the label
        // resource for dates, the date key and the screen name.
        messageId = AppUrl.MessageID.MESSAGE_ID_JOB_APPLIED_LISTING;
        dateStringResId = R.string.applied_at_date;
        dateKey = "AppliedDate";
        screenName = getString(R.string.JobApplicationActivity);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The bottom view is always hidden here. JobDownloadedFragment hides it only when its list
        // is empty.
        bottomView.setVisibility(View.GONE);

        TextView emptyTv = (TextView) findViewById(R.id.sectionEmptyText);
        emptyTv.setText(getString(R.string.no_applied_job));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean initParams() {
        // The cutoff is three calendar months plus one day before now. When the earlier month is
        // shorter, Calendar clamps the day of month, so starting from the 31st it lands on the
        // 30th or earlier before the extra day is taken off.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        c.add(Calendar.DAY_OF_YEAR, -1);
        List<ApplyLog> list = null;

        try {
            // Returns at most 30 rows, newest first, because orderBy with true sorts descending.
            // If the query throws, list stays null, and the branches below treat that like an
            // empty result.
            list = DB.getDb().findAll(Selector.from(ApplyLog.class).where("applyDate", ">", c.getTime()).limit(30).orderBy("applyDate", true));
        } catch (Exception e) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
        }
        titleTextView.setText(getResources().getString(R.string.job_applyed));
        // Local records are used only when UserData has no member info JSON. Otherwise nothing
        // below runs, and true is returned with the inherited inputs left as they were.
        if (UserData.getMemberInfoJson() == null) {
            // After the list is swapped for the empty view, returning false tells the caller there
            // is nothing to request.
            if (list == null || list.size() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                return false;
            } else {
                // Prefixes the record count, so 5 records turn the title into "5 " followed by the
                // label.
                titleTextView.setText(list.size() + " " + titleTextView.getText());
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                try {
                    // Deletes records older than the cutoff, so the local store keeps only the
                    // window queried above. A failure here is reported but does not stop the
                    // listing.
                    List<ApplyLog> logs = DB.getDb().findAll(Selector.from(ApplyLog.class).where("applyDate", "<", c.getTime()).orderBy("applyDate", true));
                    if(!logs.isEmpty()){
                        DB.getDb().delete(logs);
                    }
                } catch (Exception e) {
                    GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
                }
                StringBuilder jobOrderSb = new StringBuilder();
                StringBuilder applyDateSb = new StringBuilder();
                for (ApplyLog applyLog : list) {
                    // Both lists are joined with commas, end with a trailing comma, and keep the
                    // same order. Job orders 101 and 202 give "101,202,", and the n-th dd-MM-yyyy
                    // date belongs to the n-th job order.
                    jobOrderSb.append(applyLog.getJobOrder() + ",");
                    applyDateSb.append(DateUtil.dateToString("dd-MM-yyyy", applyLog.getApplyDate()) + ",");
                }
                // A new two-entry map replaces whatever inputs held before.
                inputs = new HashMap<String, String>(2);

                try {
                    inputs.put("AppliedJobOrderList", jobOrderSb.toString());
                    inputs.put("AppliedJobDateList", applyDateSb.toString());
                } catch (Exception e) {
                    GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
                    ToastHelper.MakeShortText(getString(R.string.cannot_get_data));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void createMenuCreator() {
        // create a menu item
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Adds a single swipe item, 60dp wide and converted to pixels for this device, so
                // 0 is the only menu index that can be clicked.
                SwipeMenuItem item = new SwipeMenuItem(getActivity().getApplicationContext());
                item.setBackground(R.color.joblisting_share);
                item.setWidth(UnitConverter.dp2px(getActivity(), 60));
                item.setTitle(R.string.job_share);
                item.setTitleSize(8);
                item.setTitleColor(Color.WHITE);
                item.setIcon(R.drawable.job_list_share);
                menu.addMenuItem(item);
            }
        };

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // position indexes data (the menu's positions leave out the header row).
                        Map<String, String> jobMap = (Map<String, String>) data.get(position);
                        ShareJob(jobMap);
                        break;
                }
                return false;
            }
        });
    }

}
