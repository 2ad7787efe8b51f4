/*
 * Shows job search results as a paged list grouped under post-date section rows, with actions to
 * start a new search or save the search as a job alert. The search parameters from the launching
 * intent are copied into name/value pairs, and loadData turns them into a listing URL with a page
 * number. Each response passes through dealWithResultJson into setListData, which appends rows to
 * the shared data list and the job-order list. Scrolling to the loading footer asks for the next
 * page until a short page comes back. The loadingMore flag allows only one request at a time.
 */
package com.solnevan.android.activity.findjobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cbo.util.ToastHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.banner.BannerDelegated;
import com.solnevan.android.activity.jobalert.JobAlertFragment;
import com.solnevan.android.adapter.SectionListAdapter;
import com.solnevan.android.adapter.SimpleSectionAdapter;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Flavor;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.model.job.JobAlert;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.view.BaseSwipListAdapter;
import com.solnevan.android.utils.view.SwipeMenu;
import com.solnevan.android.utils.view.SwipeMenuCreator;
import com.solnevan.android.utils.view.SwipeMenuItem;
import com.solnevan.android.utils.view.SwipeMenuListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobSectionListActivity extends SectionListActivity {
	/**
	 * Keys of each row map; the capitalised ones also match the field names in the server's job
	 * objects.
	 */
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String COMPANY = "company";
	private static final String YEAREXP = "Exp";
	private static final String EDULVL = "EduLvl";
	private static final String LOCATION = "Location";
	private static final String POSTDATE = "PostDate";
	private static final String APPLYMETHOD = "ApplyMethod";
	/**
	 * Set before a page request is sent and cleared when its response has been handled, so scroll
	 * events cannot start a second request at the same time.
	 */
	private boolean loadingMore = false;
	/**
	 * Number of the page last requested; 0 means nothing has been requested yet, because loadData
	 * increments it before building the URL.
	 */
	private int pageNo = 0;
	/**
	 * The server's total, minus one for each excluded job met on the pages loaded so far; shown in
	 * the header and passed to the detail screen.
	 */
	private int totalSize = 0;
	public static final String CATEGORY_ID_LIST = "categoryIdList";
	public static final String EMPLOYER_ID = "employerId";
	public static final String LOCATION_ID = "locationId";
	public static final String KEYWORD = "keyword";
	public static final String SEARCH_PATH = "searchPath";

	private TextView emptyView;
	private View newSearchView;
	private View jobAlertView;
	private View jobSearchView;
	private View bottomButtonsGroup;
	private View buttonsGroup;

	private TextView jobNoTextView;
	private TextView jobCatStrTextView;
	/**
	 * The adapter and its backing list of row maps, which holds both section rows (isSection true,
	 * title = post date) and job rows.
	 */
	private SimpleSectionAdapter adapter = null;
	private List<Map<String, ?>> data = null;
	/**
	 * Job order ids of job rows only, in display order, so an index here is not the same as a list
	 * position.
	 */
	private ArrayList<String> jobOrderList = null;
	private FrameLayout sectionEmptyView;

	private String keyword;
	private String catID;
	private String funcID;
	private String categoryDisplayName;
	private String searchPath;
	private String fromActivityName;
	private String headTitle;

	private ImageView bannerView;
	private BannerDelegated bannerDelegated = null;

	/**
	 * Listing URL with every search parameter but without the page parameter, so the detail screen
	 * can request further pages itself.
	 */
	private String jobListUrl;

	private List<NameValuePair> inputs;
	private SwipeMenuListView listView;
	private LinearLayout footView;
	private AppAdapter mAdapter;
	private List<ApplicationInfo> mAppList;
	private View sectionEmptyNewSearch;
	/**
	 * Post date of the last section row added; it carries over between pages so a page that
	 * continues the same date adds no second header.
	 */
	private String lastPostDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.section_list);

		emptyView = (TextView) this.findViewById(R.id.sectionEmptyText);
		newSearchView = findViewById(R.id.jobList_search);
		jobAlertView = findViewById(R.id.jobList_leftView);
		jobSearchView = findViewById(R.id.jobList_rightView);
		bottomButtonsGroup = findViewById(R.id.jobList_buttons_group);
		buttonsGroup = findViewById(R.id.jobList_button);
		jobNoTextView = (TextView) findViewById(R.id.jobNo_Text);
		jobCatStrTextView = (TextView) findViewById(R.id.jobCat_Text);
		bannerView = (ImageView) findViewById(R.id.bannerView);
		bannerDelegated = new BannerDelegated(this, "B");

		sectionEmptyView = (FrameLayout) findViewById(R.id.sectionEmptyContent);

		emptyView.setText(getString(R.string.empty_search_job));
		emptyView.setGravity(Gravity.LEFT | Gravity.TOP);
		newSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEditSearch();
			}
		});

		jobSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEditSearch();
			}
		});

		jobAlertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSendMeJob();
			}
		});

		// The loading overlay covers the content until a response handler calls hideLoadView.
		showLoadView();

		initIntent();

		initListView();

		data = new ArrayList<Map<String, ?>>();
		jobOrderList = new ArrayList<String>();
		String from[] = { TITLE, COMPANY, YEAREXP, EDULVL, LOCATION };
		int to[] = { R.id.title, R.id.company, R.id.yearExp, R.id.eduLvl,
				R.id.location, };

		// This runs after initListView has installed AppAdapter, so the section adapter is the one
		// left on the list.
		adapter = new SectionListAdapter(this, data,
				R.layout.function_list_item, from, to);
		listView.setAdapter(adapter);
		loadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.actionCount:
			// Refresh: resets paging and grouping state so the next loadData requests page 1 and
			// rebuilds the section headers.
			pageNo = 0;
			data.clear();
			jobOrderList.clear();
			lastPostDate = null;
			// setListData removes the footer after a short page; it has to be added back or the
			// scroll listener could never load more.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footView);
			}
			showLoadView();
			loadData();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void showLoadView() {
		showLoadView((FrameLayout) findViewById(R.id.content));
	}

	protected void initIntent() {

		// categoryDisplayName falls back to the title extra when no display name is passed.
		headTitle = getIntent().getStringExtra("title");
		categoryDisplayName = getIntent().getStringExtra(
				"categoryDisplayName") != null ? getIntent().getStringExtra(
				"categoryDisplayName") : headTitle;

		inputs = new ArrayList<NameValuePair>();
        // Requires a "PARAMS" extra holding a HashMap of strings, since it is cast and iterated
        // without a null check.
        for (Map.Entry<String, String> entry : ((HashMap<String, String>)
                getIntent().getSerializableExtra("PARAMS")).entrySet()) {
            if (entry.getKey().equals("keyword")) {
                keyword = entry.getValue();
            } else if (entry.getKey().equals("jobCatId")) {
                catID = entry.getValue();
            } else if (entry.getKey().equals("jobFuncId")) {
                funcID = entry.getValue();
            } else if (entry.getKey().equals("searchPath")) {
                searchPath = entry.getValue();
            } else if (entry.getKey().equals("activityName")) {
                fromActivityName = entry.getValue();
            }

            // Every entry, including those copied to fields above, becomes a query parameter for
            // the listing request.
            inputs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
	}

	private void initListView() {
		listView = (SwipeMenuListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id) {
				// Clicks on the footer view give a null item, and section rows carry isSection
				// true; neither opens a detail screen.
				Map<String, Object> item = (Map<String, Object>) adapter
						.getItemAtPosition(pos);
				if (item == null) {
					return;
				}
				boolean isSection = (Boolean) item.get("isSection");
				if (isSection) {
					return;
				}

				Job job = new Job();
				job.setID((String) item.get("id"));
				job.setTitle((String) item.get("title"));
				job.setCompany((String) item.get("company"));
				job.setExp((String) item.get("Exp"));
				job.setEduLvl((String) item.get("EduLvl"));
				job.setLocation((String) item.get("Location"));
				Intent intent = new Intent(JobSectionListActivity.this,
						JobDetailActivity.class);
				intent.putExtra("job", job);
				intent.putStringArrayListExtra("job_list", jobOrderList);
				// The row's position in the job-only order comes from the tag on its eduLvl view,
				// parsed as an integer, so the detail screen can page through jobOrderList.
				intent.putExtra("current_job",
						Integer.valueOf(v.findViewById(R.id.eduLvl).getTag()
								.toString()));
				intent.putExtra("page_no", pageNo);
				intent.putExtra("total_size", totalSize);
				intent.putExtra("job_list_url", jobListUrl);

				// setup event of google analytics
				GoogleAnalyticsUtil.SendEvent(
						getString(R.string.JobDetailActivity), "Job_Click",
						job.getID());
				startActivity(intent);
			}
		});

		footView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.listview_loading_footerview, null);
		listView.addFooterView(footView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page only when no request is running, the loading footer is on
				// screen and the list has scrolled past its fourth row.
				if (!loadingMore
						&& footView.isShown() && firstVisibleItem > 3) {
					loadData();
				}
			}
		});

		// Fills AppAdapter with the installed applications, with 0 as the flags argument.
		mAppList = getPackageManager().getInstalledApplications(0);
		mAdapter = new AppAdapter();
		listView.setAdapter(mAdapter);

		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			// Each swipeable row gets two buttons, each 90 dp wide: index 0 is titled "Open" and
			// index 1 shows an icon.
			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
						0xCE)));
				// set item width
				openItem.setWidth(dp2px(90));
				// set item title
				openItem.setTitle("Open");
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);

				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.account_icon);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		listView.setMenuCreator(creator);

		// step 2. listener item click event
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				// The swipe position is used directly as an index into data, which also holds the
				// section rows.
				Map<String, ?> item = data.get(position);
				switch (index) {
				// Only the second button (index 1) acts: it removes that entry from data and
				// refreshes the section adapter; index 0 does nothing.
				case 1:
					// delete
					data.remove(position);
					adapter.notifyDataSetChanged();
					break;
				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});

		// set SwipeListener
		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});

		listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {

			@Override
			public void onMenuOpen(int position) {
			}

			@Override
			public void onMenuClose(int position) {
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(getApplicationContext(),
						position + " long click", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	}

	/**
	 * Converts density-independent pixels to pixels for the current screen; at a density of 2.0,
	 * 90 dp gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	private void onClickEditSearch() {
		// When the list was opened from a job detail screen, it returns to the main activity on
		// the find-jobs page instead of stepping back through that screen.
		if (fromActivityName != null && fromActivityName.equals("jobDetail")) {

			MainActivity.backToMainActivity(this,
					getString(R.string.find_jobs));

		} else {
			onBackPressed();
		}
	}

	private void onClickSendMeJob() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					DbUtils db = DB.getDb();
					// Looks for an alert with the same key values that createJobAlert would store
					// on the non-part-time path: category path "C" uses the display name as
					// keyword, and an empty category or function id becomes "0".
					JobAlert jobAlert = db.findFirst(Selector.from(
							JobAlert.class)
							.where("keyword", "=",
									!TextUtils.isEmpty(searchPath) && searchPath.equals("C") ? categoryDisplayName
											: (!TextUtils.isEmpty(keyword) ? keyword : ""))
							.and("job_cat_id",
									"=",
									!TextUtils.isEmpty(catID) ? catID
											: "0")
							.and("job_func_id",
									"=",
									!TextUtils.isEmpty(funcID) ? funcID
											: "0"));

					if (jobAlert != null) {
						ToastHelper
								.MakeShortText(getString(R.string.job_alert_exist));
					} else {
						// The limit counts every saved alert; a null result from findAll is
						// treated as no alerts.
						List<JobAlert> jobAlertList = db.findAll(JobAlert.class);
						if (jobAlertList == null) {
							createJobAlert();
						} else {
							// For example, with MAX_JOB_ALERT at 10, a tenth alert can still be
							// added when nine exist, but not an eleventh.
							if (db.findAll(JobAlert.class).size() < JobAlertFragment.MAX_JOB_ALERT) {
								createJobAlert();
							} else {
								ToastHelper.MakeShortText(getString(
										R.string.max_job_alert_reach, JobAlertFragment.MAX_JOB_ALERT));
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					ToastHelper.MakeShortText(getString(R.string.cannot_process));
				}
			}
		};

		DialogUtil.createWarningYesNoDialog(this,
				getString(R.string.add_to_job_alert), listener).show();
	}

	private void createJobAlert() {
		try {
			// The creation time is stored as a string of epoch milliseconds.
			long createdDateTime = System.currentTimeMillis();
			String timeMilli = Long.valueOf(createdDateTime).toString();

			JobAlert jobAlert = new JobAlert();
			jobAlert.setCreatedDatetime(timeMilli);
			if (!TextUtils.isEmpty(searchPath) && searchPath.equals("C")) {
				jobAlert.setKeyword(categoryDisplayName);
			} else {
				jobAlert.setKeyword(!TextUtils.isEmpty(keyword) ? keyword : "");

			}

			// The recruit flavor stores the search's category and function ids; the part-time
			// flavor stores a fixed category id from resources and uses the "location" parameter
			// as the function id.
			if (Flavor.isRecruit()) {
				jobAlert.setJobCatId(!TextUtils.isEmpty(catID) ? catID
						: "0");
				jobAlert.setJobFuncId(!TextUtils.isEmpty(funcID) ? funcID
						: "0");
			} else if (Flavor.isPartTime()) {
				jobAlert.setJobCatId(getString(R.string.parttime_category_id));
				jobAlert.setJobFuncId((String) ((HashMap) getIntent()
						.getSerializableExtra("PARAMS")).get("location"));
			}

			jobAlert.setJobCatName(!TextUtils.isEmpty(categoryDisplayName) ? categoryDisplayName
					: "");

			// saveOrUpdate writes the new alert to the local database, and any failure while
			// building or saving it falls through to the generic error toast.
			DB.getDb().saveOrUpdate(jobAlert);
			ToastHelper.MakeShortText(getString(R.string.job_alert_added));

		} catch (Exception e) {
			e.printStackTrace();
			ToastHelper.MakeShortText(getString(R.string.cannot_process));
		}
	}

	protected void loadData() {
        // On the first page the loading footer is hidden because the full-screen loading view
        // already shows progress.
        if (data == null || data.size() == 0) {
            footView.setVisibility(View.GONE);
        }
		if (loadingMore)
			return;

		loadingMore = true;

		// The page number goes up before the request, so the first call asks for page 1.
		pageNo++;

        StringBuilder urlSb = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_LISTING));
        for (NameValuePair item : inputs) {
            try {
                urlSb.append(String.format("&%s=%s", item.getName(),
                        URLEncoder.encode(item.getValue(), "UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With inputs keyword=sales on page 1, jobListUrl ends in "&keyword=sales" and the request
        // URL adds "&page=1".
        jobListUrl = urlSb.toString();
        urlSb.append(String.format("&%s=%d",
                "page", pageNo));
		HttpUtil.getInstance().httpGetString(urlSb.toString(),
                null,
                new HttpUtil.OnFinishListenerRunInActivity(this) {
			@Override
			public void onFinish(String json) {
				dealWithResultJson(json);
				// Cleared only after the rows are added, so the scroll listener never sees data
				// half updated.
				loadingMore = false;
			}
		}, null);
	}

	private void dealWithResultJson(String json) {
		if (TextUtils.isEmpty(json)) {
			// An empty response undoes the increment, so the next scroll asks for the same page
			// again.
			pageNo--;
			hideLoadView();
			return;
		}

		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			// On unparsable JSON the loading view is hidden and the list is left unchanged.
			hideLoadView();
			return;
		}
		setListData(jsonObj);
	}

	private void setListData(JSONObject response) {
		try {
			// A response marked not valid adds no rows and keeps the footer as it is.
			Boolean isValid = response.getBoolean("IsValid");
			if (!isValid.booleanValue()) {
				hideLoadView();
				return;
			}

			JSONArray list = response.getJSONArray("Jobs");

			int pageSize = response.getInt("PageSize");
			totalSize = response.getInt("Total");

			String excludedJobOrder = getIntent().getStringExtra(
					"excludedJobOrder");

			for (int i = 0; i < list.length(); i++) {
				JSONObject jobObj = list.getJSONObject(i);
				String s = jobObj.getString("JobOrder");
				// The job being viewed, passed as excludedJobOrder, is skipped and the total is
				// reduced by one.
				if (!TextUtils.isEmpty(excludedJobOrder)
						&& excludedJobOrder.equals(s)) {
					totalSize--;
				} else {

					String postDate = jobObj.getString(POSTDATE);
					// A section row is inserted whenever the post date changes from the previous
					// job, so results are grouped assuming the server returns them ordered by
					// date.
					if (lastPostDate == null
							|| !lastPostDate.equals(postDate)) {

                        Map<String, Object> item =
								new HashMap<String, Object>();
						item.put("isSection", true);
						item.put("title", postDate);

						data.add(item);
						lastPostDate = postDate;
					}

                    Map<String, Object> item = new HashMap<String, Object>();
					// Position counted from the raw index in the page; with pageNo 2, pageSize 20
					// and i 3 it is 23, and excluded jobs still use up an index.
					item.put("no", (pageNo - 1) * pageSize + i);
					item.put("title", jobObj.getString("Title"));
					item.put("company",
							jobObj.getString("Company"));

					item.put(YEAREXP, jobObj.get("Exp"));
					item.put(EDULVL, jobObj.get("EduLvl"));
					item.put(LOCATION, jobObj.get(LOCATION));

					item.put(POSTDATE,
							jobObj.getString("PostDate"));
					item.put(ID, jobObj.getString("JobOrder"));

					item.put(APPLYMETHOD, jobObj.getString(APPLYMETHOD));
					item.put("isSection", false);

					data.add(item);

					jobOrderList.add(jobObj
							.getString("JobOrder"));
				}
			}

			hideLoadView();

			// A full page means more may follow, so the footer stays; a short page removes it,
			// which stops further loading from the scroll listener.
			if (list.length() >= pageSize) {
				footView.setVisibility(View.VISIBLE);
			} else {
				listView.removeFooterView(footView);
			}

			// With no rows at all, the list, action buttons and banner are hidden and the
			// empty-search message is shown instead.
			if (data.isEmpty()) {
				listView.setVisibility(View.GONE);
				sectionEmptyView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.VISIBLE);
				buttonsGroup.setVisibility(View.GONE);
				newSearchView.setVisibility(View.GONE);
				if (bannerDelegated != null)
					bannerDelegated.pause();
				bannerView.setVisibility(View.GONE);
				jobCatStrTextView.setText(getString(R.string.empty_search_no_job));
			} else {
				listView.setVisibility(View.VISIBLE);
				sectionEmptyView.setVisibility(View.GONE);
				buttonsGroup.setVisibility(View.VISIBLE);
				newSearchView.setVisibility(View.GONE);
				// The banner is shown only when the banner helper reports at least one banner.
				if (bannerDelegated.Total > 0) {
					bannerView.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
				String jobCatStr = response
						.getString("JobHeaderText");
				jobNoTextView.setText(String.valueOf(totalSize));
				jobCatStrTextView.setText(jobCatStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsUtil.SendScreenView(
				getString(R.string.JobSectionListActivity), this);

		// Banner rotation runs only while the screen is resumed; onPause and onDestroy pause it.
		if (bannerDelegated != null)
			bannerDelegated.restart();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (bannerDelegated != null)
			bannerDelegated.pause();
	}

	@Override
	public void onDestroy() {
		if (bannerDelegated != null)
			bannerDelegated.pause();
		super.onDestroy();
	}

	/**
	 * Swipe-list adapter over the installed application list; each row is inflated from
	 * function_list_item and holds a ViewHolder as its tag.
	 */
	class AppAdapter extends BaseSwipListAdapter {

		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public ApplicationInfo getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view gets a ViewHolder, which stores itself as the view's tag; recycled
			// views reuse theirs.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.function_list_item, null);
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			return convertView;
		}

		@Override
		public boolean getSwipEnableByPosition(int position) {
			// Swiping is allowed only at odd positions, so position 0 cannot be swiped and
			// position 1 can.
			if (position % 2 == 0) {
				return false;
			}
			return true;
		}

		class ViewHolder {
			ImageView iv_icon;
			TextView tv_name;

			public ViewHolder(View view) {
				iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(this);
			}
		}
	}

}
