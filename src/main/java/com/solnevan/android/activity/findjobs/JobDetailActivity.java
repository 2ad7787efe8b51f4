package com.solnevan.android.activity.findjobs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.ActivityStarter;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Keys;
import com.solnevan.android.data.UserData;
import com.solnevan.android.interfaces.AbstractJobListCounter;
import com.solnevan.android.interfaces.JobListCounter;
import com.solnevan.android.managers.JobListManager;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.model.job.ViewedJob;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.ShareHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One job in full (111), reached with the job under "job". Previous and next go through the
 * job_list/current_job/total_size extras when the caller gives them, else through the counter of
 * the list that started this screen (JobListManager).
 */
public class JobDetailActivity extends BaseActivity {

	private Job job;
	private JSONObject jobJson;
	private JobListCounter jobListCounter;
	private ScrollView scrollView;
	private TextView titleView;
	private TextView companyView;
	private TextView fieldsView;
	private TextView descriptionView;
	private ImageView saveView;
	private TextView applyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_detail);
		job = (Job) getIntent().getSerializableExtra("job");
		ArrayList<String> jobList = getIntent().getStringArrayListExtra(Keys.KeyJobDetail.JOBLIST);
		if (jobList != null) {
			AbstractJobListCounter counter = JobListManager.newJobListCounter();
			counter.setJobOrderList(jobList);
			counter.setTotalSize(getIntent().getIntExtra(Keys.KeyJobDetail.TOTALSIZE, jobList.size()));
			counter.setCurrentNumber(getIntent().getIntExtra(Keys.KeyJobDetail.CURRENTJOB, 0));
			jobListCounter = counter;
		} else {
			jobListCounter = JobListManager.getCurrentJobListCounter();
		}

		scrollView = (ScrollView) findViewById(R.id.jobDetail_scrollView);
		titleView = (TextView) findViewById(R.id.jobDetail_title);
		companyView = (TextView) findViewById(R.id.jobDetail_company);
		fieldsView = (TextView) findViewById(R.id.jobDetail_fields);
		descriptionView = (TextView) findViewById(R.id.jobDetail_description);
		saveView = (ImageView) findViewById(R.id.jobDetail_save);
		applyView = (TextView) findViewById(R.id.jobDetail_apply);

		findViewById(R.id.jobDetail_previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJob(jobListCounter == null ? null : jobListCounter.getPreviousJob());
			}
		});
		findViewById(R.id.jobDetail_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJob(jobListCounter == null ? null : jobListCounter.getNextJob());
			}
		});
		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});
		findViewById(R.id.jobDetail_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (jobJson == null)
					return;
				GoogleAnalyticsUtil.SendEvent(getString(R.string.JobDetailActivity), "Share_Click", job.getID());
				ShareHelper.share(JobDetailActivity.this, job.getTitle(), job.getTitle(), job.getCompany(),
						jobJson.optString("ShareUrl"), getPackageManager());
			}
		});
		applyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickApply();
			}
		});
		// A list of the company's jobs opened from here starts its rows' details without this link.
		View moreJobsView = findViewById(R.id.jobDetail_moreJobs);
		moreJobsView.setVisibility(getIntent().getBooleanExtra("KEY_DISABLE_MORE_JOBS", false) ? View.GONE : View.VISIBLE);
		moreJobsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMoreJobs();
			}
		});
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobDetailActivity) + "_" + job.getID(), this);
	}

	/**
	 * The counter gives null before the first and after the last job; the shown job stays then.
	 */
	private void showJob(Job next) {
		if (next == null) {
			ToastHelper.MakeShortText(getString(R.string.job_detail_no_more_jobs));
			return;
		}
		job = next;
		jobJson = null;
		loadData();
	}

	private void loadData() {
		showLoadView();
		Map<String, String> params = new HashMap<String, String>(1);
		params.put("jobOrder", job.getID());
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_DETAIL), params, new HttpUtil.OnFinishListenerRunInActivity(this) {
			@Override
			public void onFinish(String result) {
				hideLoadView();
				if (TextUtils.isEmpty(result)) {
					showNetworkError(false);
					return;
				}
				try {
					JSONObject json = new JSONObject(result);
					if (!json.optBoolean("IsValid", true)) {
						DialogUtil.createErrorOKDialog(JobDetailActivity.this, getString(R.string.ATTENTION_PLEASE),
								json.optString("Message")).show();
						return;
					}
					bindData(json);
					saveViewedJob();
				} catch (JSONException e) {
					ToastHelper.MakeShortText(getString(R.string.cannot_get_data));
				}
			}
		}, null);
	}

	/**
	 * Fills the job from the reply as well, so the apply screen and share get the full job even when
	 * the caller knew only its order.
	 */
	private void bindData(JSONObject json) throws JSONException {
		jobJson = json;
		job.setTitle(json.getString("Title"));
		job.setCompany(json.getString("Company"));
		job.setEduLvl(json.optString("EduLvl"));
		job.setLocation(json.optString("Location"));
		job.setPostDate(DateUtil.stringToDate(getString(R.string.date_format), json.optString("PostDate")));

		titleView.setText(job.getTitle());
		companyView.setText(job.getCompany());
		StringBuilder fields = new StringBuilder();
		appendField(fields, R.string.Location, json.optString("Location"));
		appendField(fields, R.string.job_detail_salary, json.optString("Salary"));
		appendField(fields, R.string.YearOfExp, json.optString("Exp"));
		appendField(fields, R.string.EducationLevel, json.optString("EduLvl"));
		appendField(fields, R.string.EmploymentTerm, json.optString("EmploymentTerm"));
		appendField(fields, R.string.Industry, json.optString("Industry"));
		appendField(fields, R.string.JobCategory, json.optString("JobCategory"));
		appendField(fields, R.string.job_detail_post_date, json.optString("PostDate"));
		fieldsView.setText(fields.toString().trim());
		descriptionView.setText(Html.fromHtml(json.optString("Description")));
		scrollView.scrollTo(0, 0);

		saveView.setSelected(findSavedJob() != null);
		bindApplyView();
	}

	private void appendField(StringBuilder fields, int labelId, String value) {
		if (!TextUtils.isEmpty(value)) {
			fields.append(getString(labelId)).append(": ").append(value).append('\n');
		}
	}

	/**
	 * As in the lists: applied (IsApplied or a local apply log) first, then the apply method: G
	 * government, E expired, any other method no online application, none online.
	 */
	private void bindApplyView() {
		String applyMethod = jobJson.optString("ApplyMethod");
		boolean applied = "true".equalsIgnoreCase(jobJson.optString("IsApplied"));
		if (!applied) {
			try {
				applied = DB.getDb().findFirst(Selector.from(ApplyLog.class).where("jobOrder", "=", job.getID())) != null;
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		if (applied) {
			applyView.setText(R.string.you_have_applied);
		} else if ("G".equals(applyMethod)) {
			applyView.setText(R.string.government_job);
		} else if ("E".equals(applyMethod)) {
			applyView.setText(R.string.job_is_expired);
		} else if (!TextUtils.isEmpty(applyMethod)) {
			applyView.setText(R.string.cannot_applied_online);
		} else {
			applyView.setText(R.string.job_detail_apply);
		}
		applyView.setEnabled(!applied && (TextUtils.isEmpty(applyMethod) || "G".equals(applyMethod)));
	}

	private void onClickApply() {
		if (jobJson == null)
			return;
		GoogleAnalyticsUtil.SendEvent(getString(R.string.JobDetailActivity), "Apply_Click", job.getID());
		if ("G".equals(jobJson.optString("ApplyMethod"))) {
			Intent intent = new Intent(this, GovJobApplyActivity.class);
			intent.putExtra("JobOrder", job.getID());
			startActivity(intent);
		} else {
			ActivityStarter.startApplyJobEmailActivity(this, job);
		}
	}

	/**
	 * An application sent from here ("jobs" = the job orders applied for) goes on to the list that
	 * started this screen, which marks those rows applied.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ActivityStarter.REQ_CODE_APPLY_JOB_EMAIL && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			try {
				jobJson.put("IsApplied", "true");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			bindApplyView();
		}
	}

	/** The company's other jobs (searchPath E), this one left out of the list. */
	private void onClickMoreJobs() {
		if (jobJson == null)
			return;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("searchPath", "E");
		params.put("searchType", "C");
		params.put("employerId", jobJson.optString("EmployerID"));
		Intent intent = new Intent(this, JobSectionListFragmentActivity.class);
		intent.putExtra("PARAMS", params);
		intent.putExtra("title", job.getCompany());
		intent.putExtra("excludedJobOrder", job.getID());
		startActivity(intent);
	}

	/** The newest view of a job replaces its earlier one. */
	private void saveViewedJob() {
		try {
			ViewedJob viewedJob = DB.getDb().findFirst(Selector.from(ViewedJob.class).where("job_order", "=", job.getID()));
			if (viewedJob == null) {
				viewedJob = new ViewedJob();
				viewedJob.setID(job.getID());
			}
			viewedJob.setViewDate(new Date());
			DB.getDb().saveOrUpdate(viewedJob);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private SavedJob findSavedJob() {
		try {
			return DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order", "=", job.getID()));
		} catch (DbException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * As the lists' star: the saved_job table, and for a member the clipboard (152) as well.
	 */
	private void onClickSave() {
		if (jobJson == null)
			return;
		boolean save = !saveView.isSelected();
		GoogleAnalyticsUtil.SendEvent(getString(R.string.JobDetailActivity), "Save_Click", job.getID());
		if (UserData.getMemberInfoJson() != null) {
			sendClipboard(job.getID(), save ? "S" : "R");
		}
		saveView.setSelected(save);
		try {
			if (save) {
				SavedJob model = new SavedJob();
				model.setID(job.getID());
				model.setClipDate(new Date());
				DB.getDb().saveOrUpdate(model);
				ToastHelper.MakeShortText(getString(R.string.saved_hint));
			} else {
				SavedJob model = findSavedJob();
				if (model != null)
					DB.getDb().delete(model);
				ToastHelper.MakeShortText(getString(R.string.unsaved_hint));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void sendClipboard(final String jobOrder, final String action) {
		String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CLIPBOARD) + "&action=" + action + "&jobOrder=" + jobOrder;
		HttpUtil.getInstance().httpGetString(url, null, new HttpUtil.OnFinishListenerRunInActivity(this) {
			@Override
			public void onFinish(String result) {
				if (TextUtils.isEmpty(result))
					return;
				try {
					// A lapsed session: log in again silently, then send the same action again.
					if (!new JSONObject(result).getBoolean("HasLoggedIn")) {
						LoginFragment.reLogin(new LoginFragment.LoginedListener(JobDetailActivity.this) {
							@Override
							public void onLogined(boolean isSuccess) {
								if (isSuccess)
									sendClipboard(jobOrder, action);
							}
						});
					}
				} catch (JSONException e) {
					ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
				}
			}
		}, null);
	}
}
