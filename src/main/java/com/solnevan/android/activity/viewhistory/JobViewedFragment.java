/*
 * Shows the jobs the user viewed during the last eight days and lets each row be shared, saved or
 * acted on from a swipe menu. initParams reads local ViewedJob records, deletes older ones and
 * packs the remaining ids and view dates into inputs. loadJobs sends inputs to the server and
 * turns each returned job into a map in data, which the adapter turns into rows. The adapter picks
 * one of four swipe-menu view types per row, and the menu creator and click listener branch on
 * that type. The save icon updates both a local SavedJob record and the server clipboard.
 */
package com.solnevan.android.activity.viewhistory;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.adapter.SimpleSectionAdapter;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Constant;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.model.job.ViewedJob;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.ShareHelper;
import com.solnevan.android.utils.UnitConverter;
import com.solnevan.android.utils.view.SwipeMenu;
import com.solnevan.android.utils.view.SwipeMenuCreator;
import com.solnevan.android.utils.view.SwipeMenuItem;
import com.solnevan.android.utils.view.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobViewedFragment extends JobListFragment {

    /**
     * Read in loadJobs to take each job's date from the response; the value is then formatted with
     * dateStringResId.
     */
    protected String dateKey; //接口中使用的时间字段
    /**
     * String resource with one format argument, the server date, giving the PostDate text shown in
     * each row.
     */
    protected int dateStringResId;
    /**
     * Message id passed to AppUrl.getUrl in loadJobs to choose the request URL.
     */
    protected int messageId;
    /**
     * Query parameters for loadJobs, filled by initParams; put replaces earlier values, so the map
     * never holds values from two runs under the same key.
     */
    protected Map<String, String> inputs = new HashMap<>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs before the superclass handler so messageId, dateKey and screenName are already set
		// when anything it starts reads them.
		setup();
		super.onActivityCreated(savedInstanceState);
	}

    /**
     * Protected so a subclass can supply its own message id, date key, date format and screen name
     * while reusing the rest of this flow.
     */
    protected void setup() {
        messageId = AppUrl.MessageID.MESSAGE_ID_JOB_VIEWED_LISTING;
        dateStringResId = R.string.viewed_at_date;
        dateKey = "ViewedDate";
        screenName = getString(R.string.JobViewedActivity);
    }

	@Override
	protected void initData() {
        super.initData();
        // With no viewed jobs, or when the parameters can't be built, the loading view, adapter,
        // swipe menu and request are all skipped.
        if (!initParams()) return;
        ((BaseActivity)getActivity()).showLoadView();
        // These fresh lists are the ones handed to the adapter in setListAdapter; loadJobs appends
        // to the same data list, so the adapter sees new rows without being rebuilt.
        data = new ArrayList<>();
        jobOrderList = new ArrayList<>();
        // The adapter must exist before loadJobs, because its callback calls
        // adapter.notifyDataSetChanged.
        setListAdapter();
        createMenuCreator();
        loadJobs();
	}

    @Override
    protected void initViews() {
        super.initViews();
        ((TextView)findViewById(R.id.sectionEmptyText)).setText(getString(R.string.empty_viewed_job));
    }

    /**
     * 获取浏览记录列表
     * @return 成功返回true
     */
    protected boolean initParams() {
        // Cutoff is now minus eight days; a view seven days and 23 hours old is kept, one eight
        // days and one hour old is not.
        Calendar dateTime = Calendar.getInstance();
        dateTime.add(Calendar.DAY_OF_YEAR, -8);

        List<ViewedJob> viewedJobs = null;
        try {
            // Newest views first, so the id and date lists sent to the server follow that order.
            viewedJobs = DB.getDb().findAll(Selector.from(ViewedJob.class)
                    .where("view_date", ">", dateTime.getTime())
                    .orderBy("view_date", true));
        } catch (Exception e) {
            // On failure viewedJobs stays null and is treated like an empty history below.
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
        }
        // The title is reset before the count is prefixed, so repeated calls don't stack counts;
        // with 5 records it reads "5 " followed by the title.
        titleTextView.setText(getResources().getString(R.string.view_history));
        // Empty history hides the list and bottom bar, shows the empty view and stops initData.
        if (viewedJobs == null || viewedJobs.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
            return false;
        } else {
            titleTextView.setText(viewedJobs.size() + " " + titleTextView.getText());
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        //移除超过8天的浏览历史
        try {
            // Strict "<" here and ">" above mean a record dated exactly at the cutoff is neither
            // shown nor deleted.
            List<ViewedJob> viewedJobList = DB.getDb().findAll(Selector.from(ViewedJob.class)
                    .where("view_date", "<", dateTime.getTime())
                    .orderBy("view_date", true));
            if (!viewedJobList.isEmpty())
                DB.getDb().deleteAll(viewedJobList);
        } catch (Exception e) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
        }
        data = new ArrayList<>();
        jobOrderList = new ArrayList<>();
        //构建浏览列表请求参数
        StringBuilder jobOrderBuilder = new StringBuilder();
        StringBuilder viewHistoryDateBuilder = new StringBuilder();
        for (ViewedJob viewedJob : viewedJobs) {
            jobOrderBuilder.append(viewedJob.getID() + ",");
            viewHistoryDateBuilder.append(DateUtil.dateToString("dd-MM-yyyy", viewedJob.getViewDate()) + ",");
        }
        try {
            inputs.put("ViewedJobOrderList", jobOrderBuilder.toString());
            inputs.put("ViewedJobDateList", viewHistoryDateBuilder.toString());
            return true;
        } catch (Exception e) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
            ToastHelper.MakeShortText(getString(R.string.cannot_get_data));
            return false;
        }

    }

    protected void setListAdapter() {
        // The keys must match those put into each item in loadJobs; "Location" and "PostDate" are
        // capitalised there as well.
        String[] from = {"title", "company", "Location", "PostDate"};
        int[] to = { R.id.title, R.id.company,R.id.location, R.id.postdate };
        adapter = new ViewedJobsListAdapter(getActivity(), data, R.layout.viewed_jobs_list_item, from, to);
        listView.setAdapter(adapter);
    }

	protected void loadJobs() {

        HttpUtil.getInstance().httpGetString(AppUrl.getUrl(messageId), inputs, new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {
            @Override
            public void onFinish(String result) {
                // The response may arrive after the fragment has left its activity; returning here
                // avoids using a null activity.
                if(JobViewedFragment.this.getActivity()==null)
                    return;
                ((BaseActivity)JobViewedFragment.this.getActivity()).hideLoadView();
                // An empty response hides the loading view but leaves the list as it was.
                if(TextUtils.isEmpty(result)){
                    return;
                }
                JSONObject temp;
                boolean IsValid=false;
                JSONArray objs=null;
                String message=null;
                // A missing key or bad JSON sets IsValid to false, so one error toast covers both
                // a rejected request and an unreadable reply.
                try {
                    JSONObject jobs=new JSONObject(result);
                    IsValid=jobs.getBoolean("IsValid");
                    message = jobs.getString("Message");
                    objs=jobs.getJSONArray("Jobs");
                } catch (Exception e) {
                    GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
                    IsValid=false;
                }
                if(!IsValid){
                    ToastHelper.MakeLongText(JobViewedFragment.this.getString(R.string.cannot_get_data) + " " + message);
                    return;
                }

                try {
                    // The total is the raw array length, so it also counts entries skipped below.
                    mJobListCounter.setTotalSize(objs.length());

                    for(int i=0;i<objs.length();i++){
                        try {
                            // Entries that can't be read are skipped, but "no" keeps the original
                            // index i, so numbering can have gaps.
                            temp=objs.getJSONObject(i);

                            if(temp==null)
                                continue;
                        }
                        catch (Exception ex){
                            continue;
                        }

                        HashMap<String,Object> item=new HashMap<>();

                        item.put("no",i);
                        item.put("title", temp.getString("Title"));
                        item.put("company", temp.getString("Company"));
                        item.put("Exp",temp.get("Exp"));
                        item.put("EduLvl", temp.get("EduLvl"));
                        item.put("Location",temp.get("Location"));
                        // Wraps the server date in the format string, e.g. a resource taking one
                        // argument turns the date under ViewedDate into the displayed PostDate
                        // text.
                        item.put("PostDate", JobViewedFragment.this.getString(dateStringResId, temp.getString(dateKey)));
                        item.put("id",temp.getString("JobOrder"));
                        // Salary is stored only when the server sends it.
                        if (temp.has("Salary"))
                            item.put("Salary", temp.getString("Salary"));
                        item.put("ApplyMethod", temp.getString("ApplyMethod"));
                        // Without IsApplied the item gets no such key, which getItemViewType
                        // treats as not applied.
                        if(temp.has("IsApplied"))
                        {
                            String strIsApplied = temp.getString("IsApplied");
                            // Any value other than "true" (case-insensitive) parses as false; a
                            // local ApplyLog for the same job order then turns it into "true", so
                            // applications made on this device show even when the server doesn't
                            // know of them.
                            if(!Boolean.parseBoolean(strIsApplied))//检查申请表中是否包含该职位
                            {
                                try {
                                    ApplyLog applyLog = DB.getDb().findFirst(Selector.from(ApplyLog.class)
                                                        .where("jobOrder", "=", temp.getString("JobOrder")));
                                    if(applyLog != null) {
                                        strIsApplied = "true";
                                    }
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }

                            item.put("IsApplied", strIsApplied);
                        }
                        data.add(item);
                        // jobOrderList and the counter's list receive job orders in the same order
                        // as data, so positions line up across all three.
                        jobOrderList.add(temp.getString("JobOrder"));
                        mJobListCounter.getJobOrderList().add(temp.getString("JobOrder"));
                    }
                    adapter.notifyDataSetChanged();

                    //设置有无浏览历史
                    if(data.size()<1){
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e1) {
                    // A missing field such as Title ends the loop; rows added before the failure
                    // stay in data, but the notify call above is skipped for them.
                    GoogleAnalyticsUtil.SendError(Thread.currentThread(), e1);
                    ToastHelper.MakeLongText(JobViewedFragment.this.getString(R.string.cannot_get_data));
                    e1.printStackTrace();
                }
            }
        }, null);
	}

	protected void createMenuCreator() {

        // create runs once per view type, building share as item 0 and the apply item as item 1;
        // the click listener relies on that index order.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "share" item
                SwipeMenuItem shareitem = new SwipeMenuItem(getActivity().getApplicationContext());
                shareitem.setBackground(R.color.joblisting_share);
                // Both items are 60dp wide, converted to pixels for the current screen density.
                shareitem.setWidth(UnitConverter.dp2px(getActivity(), 60));
                shareitem.setTitle(R.string.job_share);
                shareitem.setTitleSize(8);
                shareitem.setTitleColor(Color.WHITE);
                shareitem.setIcon(R.drawable.job_list_share);
                // add to menu
                menu.addMenuItem(shareitem);

                // create "batch apply" item
                SwipeMenuItem applyitem = new SwipeMenuItem(getActivity().getApplicationContext());

                applyitem.setWidth(UnitConverter.dp2px(getActivity(), 60));
                applyitem.setTitle(R.string.job_batch_apply_button);
                applyitem.setTitleSize(8);
                applyitem.setTitleColor(Color.WHITE);
                applyitem.setIcon(R.drawable.job_list_batch);
                // Overrides the title set above by view type; a type not listed keeps the default
                // title and gets no background.
                switch (menu.getViewType()) {
                    case Constant.SWIPE_MENU_VIEW_TYPE.BATCH_APPLY:
                        applyitem.setTitle(R.string.job_batch_apply_button);
                        applyitem.setBackground(R.color.joblisting_batch);
                        break;
                    case Constant.SWIPE_MENU_VIEW_TYPE.INAPPLICABLE:
                        applyitem.setTitle(R.string.job_batch_apply_inappliable);
                        applyitem.setBackground(R.color.joblisting_batch_inappliable);
                        break;
                    case Constant.SWIPE_MENU_VIEW_TYPE.APPLIED:
                        applyitem.setTitle(R.string.job_batch_apply_applied);
                        applyitem.setBackground(R.color.joblisting_batch_inappliable);
                        break;
                    case Constant.SWIPE_MENU_VIEW_TYPE.REMOVE:
                        applyitem.setTitle(R.string.remove);
                        applyitem.setBackground(R.color.joblisting_batch);
                        break;
                }
                // add to menu
                menu.addMenuItem(applyitem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the item's position in the menu: 0 share, 1 the type-dependent apply
                // item.
                switch (index) {
                    case 0:
                        ShareJob(data.get(position));
                        break;
                    case 1:
                        // Batch Apply
                        switch (menu.getViewType()) {
                            case Constant.SWIPE_MENU_VIEW_TYPE.BATCH_APPLY:
                                AddBatchApplyJob(data.get(position), position);
                                break;
                            case Constant.SWIPE_MENU_VIEW_TYPE.INAPPLICABLE:
                                ToastHelper.MakeShortText(getString(R.string.cannot_applied_online));
                                break;
                            // Rows already in the batch go to the same handler as BATCH_APPLY
                            // rows.
                            case Constant.SWIPE_MENU_VIEW_TYPE.REMOVE:
                                AddBatchApplyJob(data.get(position), position);
                                break;
                        }
                        break;
                }
                return false;
            }
        });

	}

	public class ViewedJobsListAdapter extends SimpleSectionAdapter {
		/**
		 * Kept here because getItemViewType reads the row maps directly.
		 */
		List<? extends Map<String, ?>> data;

		public ViewedJobsListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			this.data = data;
		}

		class ViewHolder {
			public TextView postdate;
            public ImageView save;
            public ImageView batch;
            public ImageView moreaction;
            public TextView company;
			public TextView location;
		}

		@Override
		public int getItemViewType(int position) {
			// Priority is AddedTobatch "true" -> REMOVE, then IsApplied "true" -> APPLIED, then
			// any non-empty ApplyMethod -> INAPPLICABLE, else BATCH_APPLY; e.g. IsApplied "false"
			// with ApplyMethod "email" gives INAPPLICABLE. Map keys are case-sensitive, so
			// "AddedTobatch" must be spelled exactly as whoever stores it.
			String Method = ((data.get(position).get("ApplyMethod") != null) ?
					data.get(position).get("ApplyMethod").toString() : "");

			String Applied = ((data.get(position).get("IsApplied") != null ) ?
					data.get(position).get("IsApplied").toString() : "");
			String AddedToBatch = (data.get(position).get("AddedTobatch") != null ?
					data.get(position).get("AddedTobatch").toString() : "");
			if(AddedToBatch != null && !AddedToBatch.isEmpty()&& AddedToBatch.equalsIgnoreCase("true")){
				return Constant.SWIPE_MENU_VIEW_TYPE.REMOVE;
			}
			else{
				if(Applied != null && !Applied.isEmpty() &&Applied.equalsIgnoreCase("true"))
				return Constant.SWIPE_MENU_VIEW_TYPE.APPLIED;
				else if(Method != null && !Method.isEmpty())
					return Constant.SWIPE_MENU_VIEW_TYPE.INAPPLICABLE;
				else
					return Constant.SWIPE_MENU_VIEW_TYPE.BATCH_APPLY;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Counts the four SWIPE_MENU_VIEW_TYPE values returned above; ListView needs every
			// returned type to be below this count.
			return 4;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The parent binds the from/to fields and may reuse convertView.
			View rowView = super.getView(position, convertView, parent);
			ViewHolder tag = null;
			// The holder and save listener are made only for new views; on a recycled view the
			// listener reads holder.company's tag, which is reset on every bind below, so it
			// always acts on the current row's job.
			if (convertView == null) {
				final ViewHolder holder = new ViewHolder();
				holder.save= (ImageView) rowView.findViewById(R.id.jobList_save);
				holder.batch= (ImageView) rowView.findViewById(R.id.jobList_bacth);
				holder.moreaction= (ImageView) rowView.findViewById(R.id.jobList_moreaction);
				holder.postdate = (TextView) rowView.findViewById(R.id.postdate);
				holder.company = (TextView) rowView.findViewById(R.id.company);
				holder.location = (TextView) rowView.findViewById(R.id.location);
				rowView.setTag(holder);
				// Tints the batch icon with the app's main colour.
				holder.batch.setColorFilter(JobViewedFragment.this.getContext().getResources().getColor(R.color.main_color));
				holder.save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final  View view) {
                        GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.JobSectionListActivity), "Save_Click", holder.company.getTag().toString());
						// The server is updated only when member info is stored; the local toggle
						// below runs either way.
						if (UserData.getMemberInfoJson() != null) {
							StringBuilder strOnlineSave = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CLIPBOARD));
							// Selection is read before it is flipped below: unselected sends
							// action S (save), selected sends R (remove), so the server and the
							// local record change the same way.
							if (!holder.save.isSelected()) {
								strOnlineSave.append("&action=S&jobOrder=" + holder.company.getTag().toString());
							} else {
								strOnlineSave.append("&action=R&jobOrder=" + holder.company.getTag().toString());
							}
                            final String onlineSaveUrl = strOnlineSave.toString();
                            HttpUtil.getInstance().httpGetString(onlineSaveUrl, null, new HttpUtil.OnFinishListenerRunInActivity(JobViewedFragment.this.getActivity()) {
                                @Override
                                public void onFinish(String result) {
                                    if (TextUtils.isEmpty(result)) {
                                        return;
                                    }
                                    // Starts false, so a reply that can't be parsed also leads to
                                    // the login retry.
                                    boolean hasLoggedIn = false;
                                    try {
                                        JSONObject objs = new JSONObject(result);
                                        objs.getBoolean("IsSuccess");
                                        objs.getString("Message");
                                        hasLoggedIn = objs.getBoolean("HasLoggedIn");

                                    } catch (Exception e) {
                                    }
                                    try {
                                        // When the server reports no session, the stored
                                        // credentials are used to log in, and on success the same
                                        // request is sent once more.
                                        if (!hasLoggedIn) {
                                            if (UserData.getMemberInfoJson() != null) {
                                                LoginFragment.Login(UserData.getMemberInfoJson().getString("EMAIL"), UserData.getMemberInfoJson().getString("kUserPwd"), new LoginFragment.LoginedListener(JobViewedFragment.this.getActivity()) {
                                                    @Override
                                                    public void onLogined(boolean success) {
                                                        if (success) {
                                                            // The retried request's result is ignored.
                                                            HttpUtil.getInstance().httpGetString(onlineSaveUrl, null, new HttpUtil.OnFinishListenerRunInActivity(JobViewedFragment.this.getActivity()) {
                                                                @Override
                                                                public void onFinish(String result) {
                                                                }
                                                            }, null);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Thrown if the stored member info lacks EMAIL or
                                        // kUserPwd.
                                        ToastHelper.MakeLongText(Recruit.getContext().getString(R.string.cannot_get_data));
                                    }
                                }
                            }, null);
						}

						// Local state: saving marks the icon selected and stores a SavedJob with
						// the job order and the current time; saveOrUpdate writes or replaces the
						// record.
						if (!holder.save.isSelected()) {
							holder.save.setSelected(true);
							SavedJob savedJob = new SavedJob();
							savedJob.setID(holder.company.getTag().toString());
							savedJob.setClipDate(new Date());
							try {
								DB.getDb().saveOrUpdate(savedJob);
							} catch (DbException e) {
								e.printStackTrace();
							}
						} else {
							// Removing clears the icon, then finds and deletes the SavedJob by job
							// order; lookup or delete failures are ignored.
							holder.save.setSelected(false);
							try {
								SavedJob savedJob = DB.getDb().findFirst(Selector
										.from(SavedJob.class)
										.where("job_order", "=", holder.company.getTag().toString()));
								DB.getDb().delete(savedJob);
							} catch (Exception e) {

							}
						}

					}
				});
			}
			// Read back from rowView so new and recycled rows are handled the same way.
			tag = (ViewHolder) rowView.getTag();
			rowView.setBackgroundResource(android.R.color.transparent);
			SavedJob savedJob = null;
			// The icon state comes from the local SavedJob table on every bind, so it matches
			// saves made elsewhere; if the row has no id, the exception leaves the recycled view's
			// earlier state.
			try {
				savedJob = DB.getDb().findFirst(Selector
						.from(SavedJob.class)
						.where("job_order", "=", data.get(position).get("id").toString()));

				tag.save.setSelected((savedJob != null));
				// The job order stored as this tag is what the save listener and analytics event
				// read.
				tag.company.setTag(data.get(position).get("id").toString());
				tag.postdate.setTag(data.get(position).get("PostDate").toString());
				tag.location.setTag(data.get(position).get("Location").toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The batch icon shows only on rows already added to the batch.
			if (getItemViewType(position) == Constant.SWIPE_MENU_VIEW_TYPE.REMOVE)
				((ImageView) rowView.findViewById(R.id.jobList_bacth)).setVisibility(View.VISIBLE);
			else
				((ImageView) rowView.findViewById(R.id.jobList_bacth)).setVisibility(View.GONE);
			return rowView;
		}
	}

    /**
     * Shows the loading overlay inside the activity's content frame rather than the default spot.
     */
    public void showLoadView() {
        ((BaseActivity)getActivity()).showLoadView((FrameLayout) getActivity().findViewById(R.id.content));
    }

	@Override
	public void onResume() {
		super.onResume();
        // Logs a screen view on each resume, not only on first creation.
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobViewedActivity), getActivity());
	}

	/**
	 * Sends the title as both text and title, plus a link built from base_url and the job order:
	 * id 12345 gives base_url followed by "jobseeker/jobdDetail.aspx?jobOrder=12345".
	 */
	public void ShareJob(Map<String, ?> holder) {

        GoogleAnalyticsUtil.SendEvent(getString(R.string.JobViewedActivity), "JobViewed_Share_Click", holder.get("id").toString());

		String text = holder.get("title").toString();
		ShareHelper.share(getActivity(), text, holder.get("title").toString(), holder.get("company").toString(),
                getResources().getString(R.string.base_url) + "jobseeker/jobdDetail.aspx?jobOrder=" + holder.get("id").toString(),
                getActivity().getPackageManager());
	}

}
