/*
 * Shows a paged list of job search results fetched from the server, with filter chips,
 * pull-to-refresh, per-row swipe actions for sharing and batch apply, and saving the search as a
 * job alert. onActivityCreated runs the setup steps in order: initIntent turns the PARAMS argument
 * into the base request inputs, initFilterView builds one chip per criterion, and then the list,
 * refresh frame and adapter are set up before the first loadData. loadData builds the URL from
 * getFilterdParams and the current pageNo, and dealWithResultJson and setListData append the
 * parsed rows to data. That one list is shared by the adapter, the static JobList and the indexes
 * kept in mJobListCounter. The loadingMore flag keeps a second request from starting while one is
 * in flight.
 */
package com.solnevan.android.activity.findjobs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cbo.util.ToastHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.banner.BannerDelegated;
import com.solnevan.android.activity.banner.BannerManager;
import com.solnevan.android.activity.jobalert.JobAlertFragment;
import com.solnevan.android.adapter.JobListAdapter;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Constant;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Flavor;
import com.solnevan.android.data.UserData;
import com.solnevan.android.interfaces.AbstractJobListCounter;
import com.solnevan.android.managers.JobListManager;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.model.job.JobAlert;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.ShareHelper;
import com.solnevan.android.utils.UnitConverter;
import com.solnevan.android.utils.view.SwipeMenu;
import com.solnevan.android.utils.view.SwipeMenuCreator;
import com.solnevan.android.utils.view.SwipeMenuItem;
import com.solnevan.android.utils.view.SwipeMenuListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobSectionListFragment extends SectionListFrgament{

	/**
	 * Pull-to-refresh container. While it reports isRefreshing, an arriving response first clears
	 * the old rows and then binds a new adapter.
	 */
	protected PtrClassicFrameLayout mPtrFrame;
	/**
	 * Last request URL with the filter parameters but without the page parameter.
	 */
	protected String jobListUrl;
	protected SwipeMenuListView listView;
	protected LinearLayout footView;
    protected ImageView bannerView;
	/**
	 * True while a network request is in flight. loadData returns at once while it is set, and the
	 * scroll listener and the broadcast receiver both check it first.
	 */
	protected boolean loadingMore = false;
	/**
	 * Last page requested. loadData increments it before sending, so a reset to 0 makes the next
	 * request ask for page 1.
	 */
	protected int pageNo = 0;

	protected View sectionEmptyView, bottomButtonsGroup, buttonsGroup, newSearchView;
	protected View jobAlertView, jobBatchApplyButView, headerView, filterView;
	protected TextView jobNoTextView, jobCatStrTextView;
	protected LinearLayout filterViewContainer;
	/**
	 * Filter chips. Each chip's tag holds the request parameter name it controls, and its selected
	 * state decides whether that parameter is sent.
	 */
	protected List<View> filterCheckBoxs;
	protected TextView emptyView;
	public static final String KEYWORD = "keyword";
    protected String keyword;
    protected String catID;
    protected String funcID;
    protected String headTitle;
	public static final String JOBS_JSON_STRING_DATA = "JOBS_JSON_STRING_DATA";
	public static final String CATEGORY_ID_LIST = "categoryIdList";
	public static final String IS_ENABLE_REFRESH_HEADER = "";
	public static final String EMPLOYER_ID = "employerId";
	public static final String LOCATION_ID = "locationId";
	public static final String SEARCH_PATH = "searchPath";

	protected BaseAdapter adapter = null;
	/**
	 * Rows backing the adapter, one map per job or ad, keyed by the constants below. It is cleared
	 * in place, never replaced, so the adapter, JobList and this field always share one list.
	 */
	protected List<Map<String, ?>> data = new ArrayList<>();
	/**
	 * Set by dealWithData to the same list object as data, so other code sees rows being added and
	 * cleared.
	 */
	public static List<Map<String, ?>> JobList;

	/**
	 * Jobs picked for batch apply. AddBatchApplyJob keeps it to at most 5 entries, and
	 * onActivityResult empties it after a successful apply.
	 */
	protected ArrayList<Job> batchApplyJobs = null;

	protected static final String TITLE = "title";
	protected static final String COMPANY = "company";
	protected static final String YEAREXP = "Exp";
	protected static final String EDULVL = "EduLvl";
	protected static final String LOCATION = "Location";
	protected static final String POSTDATE = "PostDate";
	protected static final String ISAPPLIED = "IsApplied";
	protected static final String ID = "id";
	protected static final String APPLYMETHOD = "ApplyMethod";
	protected static final String SALARYRANGE = "Salary";
	/**
	 * Base request parameters: "v" with the list version first, then every entry of the PARAMS
	 * argument.
	 */
	protected List<NameValuePair> inputs;

	protected String searchPath;

	/**
	 * Sent as the "v" request parameter.
	 */
	private static final int JOB_LIST_VERSION = 2;

	/**
	 * Response JSON handed over in the launching intent. When it is non-empty, loadData parses it
	 * instead of calling the server.
	 */
	protected String jobsJsonData;

	/**
	 * Job order to leave out of the results. It is an empty string when the argument is absent.
	 */
	protected String excludedOrder;

	protected BannerDelegated bannerDelegated = null;
	/**
	 * When a result comes back for this code, the receiver registered before opening the detail
	 * screen is unregistered.
	 */
	private static final int REQUEST_CODE_JOBDETAIL = 256;
	
	/**
	 * Action that makes the list fetch its next page, unless a load is already running.
	 */
	public static final String ACTION_BROADCAST_JOBLIST_LOADDATA="android.intent.action.joblist_loaddata_broadcast";
	private BroadcastReceiver loadDataBroadcast;
	
	//Common job list page count tools
	protected String categoryDisplayName;
	/**
	 * Holds the result total and the job orders in list order. onResume makes it the current
	 * counter in JobListManager.
	 */
	public AbstractJobListCounter mJobListCounter = JobListManager.newJobListCounter();

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.section_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initIntent and initFilterView call getArguments() without a null check, so an empty
		// Bundle keeps them working when no arguments were given.
		if(getArguments() == null) {
			setArguments(new Bundle());
		}
		emptyView = (TextView) findViewById(R.id.sectionEmptyText);

		newSearchView = findViewById(R.id.jobList_search);
		jobAlertView = findViewById(R.id.jobList_leftView);
		jobBatchApplyButView = findViewById(R.id.jobList_rightView);
		bottomButtonsGroup = findViewById(R.id.jobList_buttons_group);
		buttonsGroup = findViewById(R.id.jobList_button);
		jobNoTextView = (TextView) findViewById(R.id.jobNo_Text);
		jobCatStrTextView =(TextView) findViewById(R.id.jobCat_Text);
		bannerView = (ImageView) findViewById(R.id.bannerView);
        bannerDelegated = new BannerDelegated(getActivity(),"B", 6);
		sectionEmptyView = findViewById(R.id.sectionEmptyContent);
		emptyView.setText(getString(R.string.empty_search_job));
		emptyView.setGravity(Gravity.TOP | Gravity.LEFT);

		findViewById(R.id.sectionEmptyNewSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEditSearch();
			}
		});

		((TextView) jobBatchApplyButView).setTextColor(getResources().getColorStateList(R.color.bottom_gray_text_selector));
		((TextView) jobBatchApplyButView).setCompoundDrawablesWithIntrinsicBounds(R.drawable.job_list_batched_gray, 0, 0, 0);
		jobBatchApplyButView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBatchApply();
			}
		});
		
		jobAlertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSendMeJob();
			}
		});

		filterView = findViewById(R.id.filterView);
		filterViewContainer = (LinearLayout)findViewById(R.id.filterView_container);
		// Loading overlay stays up until the first response is handled and hideLoadView runs.
		showLoadView();
		// initIntent must come before loadData, because getFilterdParams reads inputs.
		// initListView and initRefreshView must also come first, because handling a response uses
		// footView and mPtrFrame.
		initIntent();
		initFilterView();
		initListView();
		initRefreshView();
		initJobAlertView();
		batchApplyJobs = new ArrayList<>();
		setListAdapter();
		loadData();
		
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Leaves the alert button as the layout defines it when no PARAMS map was passed. The check
	 * uses key presence, so an empty keyword value still enables it.
	 */
	private void initJobAlertView() {
		HashMap<String,String> params = null;
		if(getArguments() != null) {
			params = (HashMap<String,String>) getArguments().getSerializable("PARAMS");
		}
	
		if(params != null) {
			//Job alert is only available when a keyword or a category id exists.
			if (params.containsKey("jobCatId") || params.containsKey("keyword")) {
				jobAlertView.setEnabled(true);
			} else {
				jobAlertView.setEnabled(false);
			}
		}
	}

	/**
	 * Builds a chip for each recognised non-empty PARAMS value, with labels looked up in the
	 * cached JSON from UserData. All chips start selected, and the filter row is shown only when
	 * at least one chip exists.
	 */
	protected void initFilterView() {
		HashMap<String,String> params = (HashMap<String,String>) getArguments().getSerializable("PARAMS");

		if(params == null) {
			return;
		}

        filterCheckBoxs = new ArrayList<>();

		if(!TextUtils.isEmpty(params.get("keyword"))) {
            View filterCK = getFilterCheckBox();
			filterCK.setTag("keyword");
			// The "summerjob" keyword shows the localized summer job text, with its line breaks
			// turned into spaces.
			if("summerjob".equals(params.get("keyword"))) {
                setFilterCheckBoxText(filterCK, getString(R.string.Keywords) + ": " + getString(R.string.SummerJob).replaceAll("\n", " "));
            } else {
                setFilterCheckBoxText(filterCK, getString(R.string.Keywords) + ": " + params.get("keyword"));
            }
			filterCheckBoxs.add(filterCK);
		}

		// No category chip in the part-time flavor. When jobFuncId is given, the label is the
		// matching function name under the matched category. If either id finds no match, jobCat
		// stays null and no chip is made.
		if(!TextUtils.isEmpty(params.get("jobCatId")) && !Flavor.isPartTime()) {
			String jobCat = null;
			try {
				String jobCatId = params.get("jobCatId");
				JSONArray jobCatArray = UserData.getLandingJson().getJSONObject("JobCategories").getJSONArray("JobCategories");
				for(int i=0;i<jobCatArray.length();i++) {
					if(jobCatId.equals(jobCatArray.getJSONObject(i).getString("Id"))) {
						if(!TextUtils.isEmpty(params.get("jobFuncId"))) {
							String jobFunId = params.get("jobFuncId");
							JSONArray jobFunctionArray = jobCatArray.getJSONObject(i).getJSONArray("JobFunctions");
							for(int j=0;j<jobFunctionArray.length();j++) {
								if(jobFunId.equals(jobFunctionArray.getJSONObject(j).getString("Id"))) {
									jobCat = jobFunctionArray.getJSONObject(j).getString("Name");
									break;
								}
							}
						} else {
							jobCat = jobCatArray.getJSONObject(i).getString("Name");
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!TextUtils.isEmpty(jobCat)) {
				View tv = getFilterCheckBox();
				tv.setTag("jobCatId");
				setFilterCheckBoxText(tv, getString(R.string.JobCategory)+": "+jobCat);
				filterCheckBoxs.add(tv);
			}
		}

		if(!TextUtils.isEmpty(params.get("location"))) {
			// Location is a comma-separated id list, e.g. "12,34". Each id is matched against the
			// top-level areas and then against each area's SubList, giving at most one chip per
			// id. Ids with no match add no chip. The tag_id keeps the id for getFilterdParams.
			String[] ids = params.get("location").split(",");
			try {
				JSONArray locations = UserData.getBackgroundJson().getJSONObject("areaList").getJSONArray("Areas");
				for(String id: ids) {
					for(int i=0;i<locations.length();i++) {
						JSONObject areaObj = locations.getJSONObject(i);
						JSONArray subArea = areaObj.getJSONArray("SubList");
						if(id.equals(areaObj.getString("Id"))) {
							View tv = getFilterCheckBox();
							tv.setTag("location");
							tv.setTag(R.id.tag_id, id);
							setFilterCheckBoxText(tv, getString(R.string.Location)+": "+areaObj.getString("Value"));
							filterCheckBoxs.add(tv);
							break;
						} else {
							boolean findit = false;
							for(int j=0;j<subArea.length();j++) {
								JSONObject subAreaObj = subArea.getJSONObject(j);
								if(id.equals(subAreaObj.getString("Id"))) {
									View tv = getFilterCheckBox();
									tv.setTag("location");
									tv.setTag(R.id.tag_id, id);
									setFilterCheckBoxText(tv, getString(R.string.Location)+": "+subAreaObj.getString("Value"));
									filterCheckBoxs.add(tv);
									findit = true;
									break;
								}
							}
							if(findit) {
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Label joins jobSalFrom and jobSalTo, e.g. "$8000 - $12000 per month".
		if(!TextUtils.isEmpty(params.get("jobSalFrom"))) {
			String salText = String.format("$%s - $%s per %s", params.get("jobSalFrom"), params.get("jobSalTo")
					, "M".endsWith(params.get("jobSalType")) ? "month" : "hour");
			View tv = getFilterCheckBox();
			tv.setTag("jobSalFrom");
			setFilterCheckBoxText(tv, getString(R.string.ExpectedSalary)+": "+salText);
			filterCheckBoxs.add(tv);
		}

		// The label value comes from getValueById, which returns null when the id is not in the
		// list.
		if(!TextUtils.isEmpty(params.get("eduLvl"))) {
			String eduLvlId = params.get("eduLvl");
			try {
				String eduLvl = getValueById(UserData.getBackgroundJson().getJSONObject("educationLevelList").getJSONArray("EducationLevels"), eduLvlId);
				View tv = getFilterCheckBox();
				tv.setTag("eduLvl");
				setFilterCheckBoxText(tv, getString(R.string.EducationLevel)+": "+eduLvl);
				filterCheckBoxs.add(tv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(!TextUtils.isEmpty(params.get("yrOfExp"))) {
			String expId = params.get("yrOfExp");
			try {
				String exp = getString(R.string.exp_years, getValueById(UserData.getBackgroundJson().getJSONObject("yearOfExpList").getJSONArray("YearOfExps"), expId));
				View tv = getFilterCheckBox();
				tv.setTag("yrOfExp");
				setFilterCheckBoxText(tv, exp);
				filterCheckBoxs.add(tv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(!TextUtils.isEmpty(params.get("jobIndsId"))) {
			String indsId = params.get("jobIndsId");
			try {
				String ins = getValueById(UserData.getBackgroundJson().getJSONObject("jobIndustryList").getJSONArray("JobIndsutrys"), indsId);
				View tv = getFilterCheckBox();
				tv.setTag("jobIndsId");
				setFilterCheckBoxText(tv, getString(R.string.Industry)+": "+ins);
				filterCheckBoxs.add(tv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(!TextUtils.isEmpty(params.get("empTerm"))) {
			String emTermId = params.get("empTerm");
			try {
				String term = getValueById(UserData.getBackgroundJson().getJSONObject("jobTypeList").getJSONArray("JobTypes"), emTermId);
				View tv = getFilterCheckBox();
				tv.setTag("empTerm");
				setFilterCheckBoxText(tv, getString(R.string.EmploymentTerm)+": "+term);
				filterCheckBoxs.add(tv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Tapping the only selected chip is refused with a toast, so at least one criterion always
		// stays on. For example, with two chips selected, s counts 2 and the tap deselects. Any
		// accepted toggle resets pageNo and clears rows, so the reload starts from page 1.
		View.OnClickListener filterCkOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.isSelected()) {
					int s = 0;
					for(View view: filterCheckBoxs) {
						if(view.isSelected()) {
							s++;
						}
					}
					if(s <= 1) {
						Toast.makeText(getActivity(), R.string.at_least_one_criteria, Toast.LENGTH_LONG).show();
						return;
					}
				}
				v.setSelected(!v.isSelected());
				pageNo = 0;
				clearData();
				showLoadView();
				loadData();
			}
		};

		// Every chip starts selected, so the first request sends every criterion. Each chip gets a
		// 4dp right margin.
		for(View view: filterCheckBoxs) {
			view.setSelected(true);
			view.setOnClickListener(filterCkOnClick);
            LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            linearParam.setMargins(0,0, UnitConverter.dip2px(getActivity(), 4),0);
			filterViewContainer.addView(view, linearParam);
		}

		if(filterCheckBoxs.size() > 0) {
			filterView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Linear search for the entry whose "Id" equals id, returning its "Value". Returns null for a
	 * null array, a null id, no match, or a JSON error partway through.
	 */
	protected String getValueById(JSONArray jsonArray, String id) {
        if (jsonArray == null) {
            return null;
        }
        if (id == null) {
            return null;
        }
		try {
			for(int i=0; i < jsonArray.length();i++) {
				JSONObject jobj = jsonArray.getJSONObject(i);
				if(id.equals(jobj.getString("Id"))) {
					return jobj.getString("Value");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the root of a freshly inflated check_box layout. setFilterCheckBoxText finds the
	 * button inside it by R.id.checkBox.
	 */
	protected View getFilterCheckBox() {
		Button button = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.check_box, null).findViewById(R.id.checkBox);
		return LayoutInflater.from(getActivity()).inflate(R.layout.check_box, null);
	}

	protected void setFilterCheckBoxText(View view, String text) {
		Button button = view.findViewById(R.id.checkBox);
		button.setText(text);
	}

	/**
	 * With no chips, returns inputs itself rather than a copy. Otherwise it starts from all
	 * inputs, with later duplicate names overwriting earlier ones. A deselected chip removes its
	 * parameter, and the jobCatId chip also removes or restores jobFuncId. Selected location ids
	 * are joined with a trailing comma, e.g. "12,34,". The result follows HashMap key order, so
	 * parameter order is not fixed.
	 */
	protected List<NameValuePair> getFilterdParams() {
		if(filterCheckBoxs == null || filterCheckBoxs.size() == 0) {
			return inputs;
		}
		Map<String, String> paramsMap = new HashMap();
		for(NameValuePair nvp: inputs) {
			paramsMap.put(nvp.getName(), nvp.getValue());
		}
		Map<String, String> needParamsMap = new HashMap<>(paramsMap);
		String locations = "";
		for(View cb: filterCheckBoxs) {
			if("location".equals(cb.getTag().toString())) {
				if(cb.isSelected()) {
					locations += cb.getTag(R.id.tag_id).toString() + ",";
				}
			} else {
				if(cb.isSelected()) {
					if(!needParamsMap.containsKey(cb.getTag().toString())) {
						needParamsMap.put(cb.getTag().toString(), paramsMap.get(cb.getTag().toString()));
					}
					if("jobCatId".equals(cb.getTag().toString()) && !needParamsMap.containsKey("jobFuncId")) {
						needParamsMap.put("jobFuncId", paramsMap.get("jobFuncId"));
					}
				} else {
					needParamsMap.remove(cb.getTag().toString());
					if("jobCatId".equals(cb.getTag().toString())) {
						needParamsMap.remove("jobFuncId");
					}
				}
			}
		}
		// With no location chip selected, the original location parameter is dropped as well.
		if(TextUtils.isEmpty(locations)) {
			needParamsMap.remove("location");
		} else {
			needParamsMap.put("location", locations);
		}

		List<NameValuePair> params =  new ArrayList<>();
		Set<String> keySet = needParamsMap.keySet();
		for(String key: keySet) {
			params.add(new BasicNameValuePair(key, needParamsMap.get(key)));
		}
		return params;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.job_list_menu, menu);
		// The actionCount item shows a refresh icon, and selecting it reloads from page 1, the
		// same way a chip toggle does.
		menu.findItem(R.id.actionCount).setIcon(R.drawable.icon_refresh);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.actionCount:
				pageNo = 0;
				clearData();
				showLoadView();
				loadData();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void showLoadView() {
		((BaseActivity)getActivity()).showLoadView();
	}

	public void hideLoadView() {
		((BaseActivity)getActivity()).hideLoadView();
	}

	/**
	 * Copies every PARAMS entry into inputs, including the keyword, jobCatId, jobFuncId and
	 * searchPath values it also keeps in fields for the job alert code. categoryDisplayName falls
	 * back to the title when absent.
	 */
	protected void initIntent() {
		headTitle = getArguments().getString("title");
		categoryDisplayName = getArguments().getString("categoryDisplayName")!=null? getArguments().getString("categoryDisplayName"):headTitle;
		excludedOrder = getArguments().getString("excludedJobOrder")!=null? getArguments().getString("excludedJobOrder"):"";
		jobsJsonData = getActivity().getIntent().getStringExtra(JOBS_JSON_STRING_DATA);
		inputs = new ArrayList<>();
		inputs.add(new BasicNameValuePair("v", ""+ JOB_LIST_VERSION));

		HashMap<String, String> params = (HashMap<String, String>) getArguments().getSerializable("PARAMS");
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey().equals(KEYWORD)) {
                    keyword = entry.getValue();

				} else if(entry.getKey().equals("jobCatId")) {
                    catID = entry.getValue();
				} else if(entry.getKey().equals("jobFuncId")) {
                    funcID = entry.getValue();
				} else if(entry.getKey().equals("searchPath")) {
					searchPath = entry.getValue();
				}
				inputs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
	}

	protected void initListView() {
		listView = (SwipeMenuListView) findViewById(R.id.list);
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// getItemAtPosition returns null for the header and footer rows, which
						// ends the click here.
						Map curJob = (Map) parent
								.getItemAtPosition(position);
						if (curJob == null) {
							return;
						}
						// Every row built by setListData has a Type, defaulting to "Job". Rows of
						// other types fall through with no action.
						String jobType = curJob.get("Type").toString();
						// To deal promotion url
						 if ("Job".equals(jobType)) {
							 
							 // "no" is the row's index among job rows, set in setListData.
							 mJobListCounter.setCurrentNumber((Integer)curJob.get("no"));
							 
							Job job = new Job();
							job.setID((String) curJob.get(ID));
							job.setTitle((String) curJob.get(TITLE));
							job.setCompany((String) curJob.get(COMPANY));
							job.setExp((String) curJob.get(YEAREXP));
							job.setEduLvl((String) curJob.get(EDULVL));
							job.setLocation((String) curJob.get(LOCATION));
							DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
							Date date;
							try {
								// A post date that fails "dd-MM-yyyy" parsing leaves the Job
								// without a post date.
								date = formatter.parse((String) curJob.get(POSTDATE));
								job.setPostDate(date);
							} catch (Exception e) {
								
							}
							 
							// Registered before the detail screen opens, so that screen can ask
							// this list to load its next page. onActivityResult unregisters it for
							// REQUEST_CODE_JOBDETAIL.
							loadDataBroadcast = new JobListLoadDataBroadcast();
							// From Android 13 (TIRAMISU), a runtime receiver must be registered
							// with an export flag; this one is registered as exported.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								getActivity().registerReceiver(loadDataBroadcast,
										new IntentFilter(ACTION_BROADCAST_JOBLIST_LOADDATA),
										Context.RECEIVER_EXPORTED);
							} else {
								getActivity().registerReceiver(loadDataBroadcast, new IntentFilter(ACTION_BROADCAST_JOBLIST_LOADDATA));
							}
							Intent intent = new Intent(getActivity(), JobDetailActivity.class);
							intent.putExtra("job",job);
							// A list that leaves out a job order tells the detail screen to turn
							// off its more-jobs feature.
							if (!TextUtils.isEmpty(excludedOrder)) {
								intent.putExtra("KEY_DISABLE_MORE_JOBS", true);
							}
							
							GoogleAnalyticsUtil.SendEvent(
				                    getString(R.string.JobDetailActivity),"Job_Click",job.getID());
							startActivityForResult(intent, REQUEST_CODE_JOBDETAIL);
						}else if ("Ad".equals(jobType)) {
							 // BannerManager receives the ad row with its AdLink copied under the
							 // "Link" key.
							 curJob.put("Link", curJob.get("AdLink").toString());
							 BannerManager.handleBanner(curJob, getActivity(), "E");

						}
					}

				});
		// Loading footer. setListData shows it only after a page filled to PageSize.
		footView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.listview_loading_footerview, null);
		listView.addFooterView(footView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The footer is on screen only at the end of the list. Once the user is past the
				// first three rows, that triggers loading the next page, unless one is already
				// loading.
				if(!loadingMore&&footView.isShown() && firstVisibleItem>3){
					loadData();
				}
			}
		});
		//Start -- setting swipe menu
		// step 1. create a MenuCreator

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Banner rows get no swipe items. Other rows get share at index 0 and a batch item
				// at index 1, whose title and colour depend on the row's view type.
				if (menu.getViewType() == Constant.SWIPE_MENU_VIEW_TYPE.BANNER) return;
				// create "share" item
				SwipeMenuItem shareItem = new SwipeMenuItem(
						getActivity().getApplicationContext());
				// set item background
				shareItem.setBackground(R.color.joblisting_share);
				// set item width
				shareItem.setWidth(UnitConverter.dp2px(getActivity(), 60));
				// set item title
				shareItem.setTitle(R.string.job_share);
				shareItem.setTitleSize(8);
				shareItem.setTitleColor(Color.WHITE);
				// set item icon
				shareItem.setIcon(R.drawable.job_list_share);

				// add to menu
				menu.addMenuItem(shareItem);
				// create "batch apply" item
				SwipeMenuItem batchApplyItem = new SwipeMenuItem(getActivity().getApplicationContext());

				// set item width
				batchApplyItem.setWidth(UnitConverter.dp2px(getActivity(), 60));
				// set item title
				batchApplyItem.setTitle(R.string.job_batch_apply);
				batchApplyItem.setTitleSize(8);
				batchApplyItem.setTitleColor(Color.WHITE);
				// set item icon
				batchApplyItem.setIcon(R.drawable.job_list_batch);
				switch (menu.getViewType()) {
					case Constant.SWIPE_MENU_VIEW_TYPE.BATCH_APPLY:
						batchApplyItem.setTitle(R.string.job_batch_apply);
						batchApplyItem.setBackground(R.color.joblisting_batch);
						break;
					case Constant.SWIPE_MENU_VIEW_TYPE.INAPPLICABLE:
						batchApplyItem.setTitle(R.string.job_batch_apply_inappliable);
						batchApplyItem.setBackground(R.color.joblisting_batch_inappliable);
						break;
					case Constant.SWIPE_MENU_VIEW_TYPE.APPLIED:
						batchApplyItem.setTitle(R.string.job_batch_apply_applied);
						batchApplyItem.setBackground(R.color.joblisting_batch_inappliable);
						break;
					case Constant.SWIPE_MENU_VIEW_TYPE.REMOVE:
						batchApplyItem.setTitle(R.string.job_batch_remove);
						batchApplyItem.setBackground(R.color.joblisting_batch);
						break;
					case Constant.SWIPE_MENU_VIEW_TYPE.GOVERNMENT_JOB:
						batchApplyItem.setTitle(R.string.government_job);
						batchApplyItem.setBackground(R.color.joblisting_batch_inappliable);
						break;
				}
				// add to menu
				menu.addMenuItem(batchApplyItem);
			}
		};
		// set creator
		listView.setMenuCreator(creator);

		// step 2. listener item click event
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The index follows the order items were added: 0 is share, 1 is the batch item.
				// BATCH_APPLY and REMOVE both call AddBatchApplyJob, which toggles the job in or
				// out. APPLIED and GOVERNMENT_JOB rows do nothing.
				switch (index) {
					case 0:
						//Share Job information
						ShareJob(data.get(position));
						break;
					case 1:
						switch (menu.getViewType()){
							case Constant.SWIPE_MENU_VIEW_TYPE.BATCH_APPLY:
								AddBatchApplyJob(data.get(position), position);
								break;
							case Constant.SWIPE_MENU_VIEW_TYPE.INAPPLICABLE:
								//Online application is disabled
								ToastHelper.MakeShortText(getString(R.string.cannot_applied_online));
								break;
							case Constant.SWIPE_MENU_VIEW_TYPE.REMOVE:
								AddBatchApplyJob(data.get(position), position);
								break;
						}
						break;
					default:
						break;
				}
				return false;
			}
		});
		// The bottom buttons hide while scrolling down and return when scrolling up.
		listView.setOnDetectScrollListener(new SwipeMenuListView.OnDetectScrollListener() {
			@Override
			public void onUpScrolling() {
				buttonsGroup.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDownScrolling() {
				buttonsGroup.setVisibility(View.GONE);
			}
		});
		// Pull-to-refresh is turned off while a row is being swiped and turned back on when the
		// swipe ends.
		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
				mPtrFrame.setEnabled(false);
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
				mPtrFrame.setEnabled(true);
			}
		});
		//End -- setting swipe menu, 'share, batch apply'

		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.job_count_layout, null);
		// These replace the views found in onActivityCreated, so setListData writes the count and
		// title into the list header.
		jobNoTextView = (TextView) headerView.findViewById(R.id.jobNo_Text);
		jobCatStrTextView =(TextView)  headerView.findViewById(R.id.jobCat_Text);
		listView.addHeaderView(headerView);
	}

	protected void initRefreshView() {
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// A pull starts only when the content is scrolled to its top. Rows are not cleared here;
		// they stay visible until the response arrives while isRefreshing.
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				pageNo = 0;
				loadData();
			}

		});
		// An intent boolean under IS_ENABLE_REFRESH_HEADER, defaulting to true; false disables and
		// hides the refresh frame.
		if (!getActivity().getIntent().getBooleanExtra(IS_ENABLE_REFRESH_HEADER, true)) {
			mPtrFrame.setEnabled(false);
			mPtrFrame.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Logs an analytics event, then passes the title twice, the company and the share URL built
	 * from the row id to ShareHelper.
	 */
	public void ShareJob(Map<String, ?> jobInfo) {
		GoogleAnalyticsUtil.SendEvent(
				getString(R.string.JobSectionListActivity), "JobLisitng_Share_Click",jobInfo.get(ID).toString());
		ShareHelper.share(getActivity(), jobInfo.get(TITLE).toString(), jobInfo.get(TITLE).toString(),
				jobInfo.get(COMPANY).toString(),
				BuiltShareUrlFromID(jobInfo.get("id").toString()),getActivity().getPackageManager());
	}

	/**
	 * For example, job id "123" gives base_url followed by
	 * "jobseeker/jobdDetail.aspx?jobOrder=123".
	 */
	public String BuiltShareUrlFromID(String  jobID)
	{
        return getResources().getString(R.string.base_url) + "jobseeker/jobdDetail.aspx?jobOrder="
                + jobID;
	}

	/**
	 * Toggles a row in or out of batchApplyJobs by comparing each picked Job's id with the row's
	 * id value. Removal needs no checks. Adding is refused for an expired job ("E"), an already
	 * applied one, an offline-only one ("N") or a full list. Both paths mark AddedTobatch and
	 * update the button label, e.g. "(3)", which turns blue when the count is above zero and gray
	 * at zero.
	 */
	public void AddBatchApplyJob(Map<String, ?> jobInfo, int position) {

		Boolean  addBatchApplyJob = true;
		int idx = 0;

		for (Job job : batchApplyJobs)
		{
			if(job != null)
			{
				if(job.getID() ==jobInfo.get(ID))
			    {
					addBatchApplyJob = false;
					idx = batchApplyJobs.indexOf(job);
					break;
			    }
			}
		}

		if(!addBatchApplyJob)
	    {
			batchApplyJobs.remove(idx);
			//remove from batch list
			((Map)data.get(position)).put("AddedTobatch", "false");
			
			adapter.notifyDataSetChanged();
			((TextView) jobBatchApplyButView).setText(getResources().getString(R.string.job_batch_apply_button) + "(" + batchApplyJobs.size() + ")");

			((TextView) jobBatchApplyButView).setTextColor((batchApplyJobs.size() > 0) ?
					getResources().getColorStateList(R.color.bottom_bar_text_color_selector) :
					getResources().getColorStateList(R.color.bottom_gray_text_selector));

			((TextView) jobBatchApplyButView).setCompoundDrawablesWithIntrinsicBounds(
					(batchApplyJobs.size() > 0) ? R.drawable.job_list_batched_blue : R.drawable.job_list_batched_gray, 0, 0, 0);
			ToastHelper.MakeShortText(getString(R.string.job_batch_apply_removed_from_list));
	    }
		else
		{
			//add to batch list
			if("E".equals((String) jobInfo.get("ApplyMethod")))
		    {
				ToastHelper.MakeShortText(getString(R.string.job_is_expired));
			    return;
		    }
			if("true".equalsIgnoreCase((String) jobInfo.get("IsApplied")))
		    {
				  ToastHelper.MakeShortText(getString(R.string.you_have_applied));

				 return;
		    }
			if("N".equals((String) jobInfo.get("ApplyMethod")))
			{
				ToastHelper.MakeShortText(getString(R.string.cannot_applied_online));
				return;
			}
			
			
			//Job limit
			if (batchApplyJobs.size() >= 5) {
				//Max 5 jobs
				ToastHelper.MakeShortText(getString(R.string.job_batch_apply_max_5_job));
				return;
			}
			
			Job job = new Job();
			job.setID((String) jobInfo.get(ID));
			job.setTitle((String) jobInfo.get(TITLE));
			job.setCompany((String) jobInfo.get(COMPANY));
			job.setExp((String) jobInfo.get(YEAREXP));
			job.setEduLvl((String) jobInfo.get(EDULVL));
			job.setLocation((String) jobInfo.get(LOCATION));
			DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
			Date date;
			try {
				date = formatter.parse((String) jobInfo.get(POSTDATE));
				job.setPostDate(date);
			} catch (Exception e) {

			}
			batchApplyJobs.add(job);
			((Map)data.get(position)).put("AddedTobatch", "true");
			adapter.notifyDataSetChanged();
			((TextView) jobBatchApplyButView).setText(getResources().getString(R.string.job_batch_apply_button) + "(" + batchApplyJobs.size() + ")");

			((TextView) jobBatchApplyButView).setTextColor((batchApplyJobs.size() > 0) ?
					getResources().getColorStateList(R.color.bottom_bar_text_color_selector) :
					getResources().getColorStateList(R.color.bottom_gray_text_selector));

			((TextView) jobBatchApplyButView).setCompoundDrawablesWithIntrinsicBounds(
					(batchApplyJobs.size() > 0) ? R.drawable.job_list_batched_blue : R.drawable.job_list_batched_gray, 0, 0, 0);
			ToastHelper.MakeShortText(getString(R.string.job_batch_apply_added_to_list));

		}

	}

	protected void onClickEditSearch() {
		// Editing the search goes back to the previous screen.
		getActivity().onBackPressed();
	}

	/**
	 * Does nothing with no picks. Sends the picked jobs under request code 2, and onActivityResult
	 * reads the applied ids back on RESULT_OK.
	 */
	protected void onClickBatchApply() {
		if (batchApplyJobs.size() <= 0) {
			return;
		}
		Intent intent = new Intent(getActivity(), JobApplicationActivity.class);
		intent.putExtra("job", batchApplyJobs);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * After confirmation, looks for an alert with the same keyword, category and function. The
	 * keyword is the category display name for searchPath "C", otherwise the keyword or ""; empty
	 * ids become "0". A match or the MAX_JOB_ALERT limit gives a toast. Any database error shows
	 * cannot_process.
	 */
	protected void onClickSendMeJob() {
		DialogUtil.createWarningYesNoDialog(getActivity(), getString(R.string.add_to_job_alert), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					DbUtils db = DB.getDb();
					JobAlert jobAlert = db.findFirst(Selector.from(JobAlert.class).where("keyword", "=",
							!TextUtils.isEmpty(searchPath) && searchPath.equals("C") ? categoryDisplayName
									: (!TextUtils.isEmpty(keyword) ? keyword : ""))
							.and("job_cat_id", "=", TextUtils.isEmpty(catID) ? "0" : catID)
							.and("job_func_id", "=", TextUtils.isEmpty(funcID) ? "0" : funcID));
					if (jobAlert != null) {
						ToastHelper.MakeShortText(getString(R.string.job_alert_exist));
					} else {
						List<JobAlert> jobAlertList = db.findAll(JobAlert.class);
						if (jobAlertList == null) {
							createJobAlert();
						} else {
							if (db.findAll(JobAlert.class).size() >= JobAlertFragment.MAX_JOB_ALERT) {
								ToastHelper.MakeShortText(getString(R.string.max_job_alert_reach, JobAlertFragment.MAX_JOB_ALERT));
							} else {
								createJobAlert();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastHelper.MakeShortText(getString(R.string.cannot_process));
				}
			}
		}
		).show();
	}

	/**
	 * Stores the creation time as a millisecond string. The recruit flavor stores the category and
	 * function ids, with "0" when empty. The part-time flavor stores a fixed category id from
	 * resources and the "location" argument as the function id. Other flavors leave both unset.
	 */
	protected void createJobAlert() {
		try {
			String time = Long.valueOf(System.currentTimeMillis()).toString();
			JobAlert jobAlert = new JobAlert();
			jobAlert.setCreatedDatetime(time);
			if(TextUtils.isEmpty(searchPath) || !searchPath.equals("C")) {
				jobAlert.setKeyword(!TextUtils.isEmpty(keyword) ? keyword : "");
			} else {
				jobAlert.setKeyword(categoryDisplayName);
			}
			if (Flavor.isRecruit()) {
				jobAlert.setJobCatId(!TextUtils.isEmpty(catID) ? catID : "0");
				jobAlert.setJobFuncId(!TextUtils.isEmpty(funcID) ? funcID : "0");
			} else if (Flavor.isPartTime()) {
				jobAlert.setJobCatId(getString(R.string.parttime_category_id));
				jobAlert.setJobFuncId(getArguments().getString("location"));
			}
			jobAlert.setJobCatName(!TextUtils.isEmpty(categoryDisplayName)?categoryDisplayName:"");
			
			DbUtils db = DB.getDb();
			db.saveOrUpdate(jobAlert);
			ToastHelper.MakeShortText(getString(R.string.job_alert_added));
		}catch (Exception e) {
			e.printStackTrace();
			ToastHelper.MakeShortText(getString(R.string.cannot_process));
		}
	}

	protected void loadData() {
		// A preloaded response is re-parsed in full on every call, replacing the rows, so it never
		// pages.
		if (!TextUtils.isEmpty(jobsJsonData)) {
			clearData();
			dealWithResultJson(jobsJsonData);
			loadingMore = false;
			return ;
		}
		// An empty list hides the loading footer until a page arrives.
		if (data == null || data.size() == 0) {
			footView.setVisibility(View.GONE);
		}
		if (loadingMore) {
			return;
		}
		loadingMore = true;
		pageNo ++;
		// Each non-null filtered parameter is appended as UTF-8 URL-encoded &name=value, e.g.
		// "&keyword=sales". jobListUrl is saved before "&page=1" is added for the first page.
		StringBuilder sb = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_LISTING));
		for (NameValuePair nvp: getFilterdParams()) {
			try {
				if(nvp.getValue() != null) {
					sb.append(String.format("&%s=%s", nvp.getName(), URLEncoder.encode(nvp.getValue(), "UTF-8")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		jobListUrl = sb.toString();
		sb.append(String.format("&%s=%d", "page", pageNo));
		HttpUtil.getInstance().httpGetString(sb.toString(), null, new HttpUtil.OnFinishListener() {
			@Override
			public void onFinish(String result) {
				// A response that arrives after the fragment is detached is dropped.
				if(getActivity() == null)
					return;//if the activity is killed, return
				if (mPtrFrame.isRefreshing()) {
					clearData();
				}
				dealWithResultJson(result);
				loadingMore = false;
			}
		}, null);
	}

	/**
	 * Empties data in place, so the adapter already built shows the rows loaded next.
	 */
	private void clearData(){
		data.clear();

		// Clear mJobListCounter when refresh 
		mJobListCounter.clearData();
	}

	/**
	 * An empty response rolls pageNo back, e.g. 3 to 2, so the next load asks for page 3 again.
	 * Both the empty case and an unparsable response hide the overlay and end any pull-to-refresh.
	 */
	protected void dealWithResultJson(String jsonString) {
		if(TextUtils.isEmpty(jsonString)) {
			pageNo--;
			((BaseActivity)getActivity()).hideLoadView();
			if (mPtrFrame.isRefreshing()) {
				mPtrFrame.refreshComplete();
			}
			return;
		}
		JSONObject resultJson;
		try {
			resultJson = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			((BaseActivity)getActivity()).hideLoadView();
			if (mPtrFrame.isRefreshing()) {
				mPtrFrame.refreshComplete();
			}
			return;
		}
		setListData(resultJson);
	}

	/**
	 * Rejects the response when IsValid is false. Otherwise it appends one row per entry in Jobs
	 * and sets the counter total to Total, minus 1 for each excluded job. size counts job rows
	 * plus excluded ones and decides the footer.
	 */
	protected void setListData(JSONObject resultJson) {
		try {
			if(!Boolean.valueOf(resultJson.getBoolean("IsValid"))) {
				((BaseActivity)getActivity()).hideLoadView();
				if (mPtrFrame.isRefreshing()) {
					mPtrFrame.refreshComplete();
				}
				return;
			}
			JSONArray resultJsonArray = resultJson.getJSONArray("Jobs");
			int pageSize = resultJson.getInt("PageSize");
			int total = resultJson.getInt("Total");
			mJobListCounter.setTotalSize(total);
			int size = 0;
			for (int i = 0; i < resultJsonArray.length(); i++) {
				JSONObject jobJson = resultJsonArray.getJSONObject(i);
				String jobOrder = jobJson.getString("JobOrder");
				if (excludedOrder != null && !excludedOrder.isEmpty() && excludedOrder.equals(jobOrder)) {
					mJobListCounter.setTotalSize(mJobListCounter.getTotalSize()-1);
					size++;
					continue;
				}
				Map<String, Object> map = new HashMap<>();
				map.put(TITLE, jobJson.getString("Title"));
				map.put(COMPANY, jobJson.getString("Company"));
				map.put(YEAREXP, jobJson.get("Exp"));
				map.put(EDULVL, jobJson.get("EduLvl"));
				map.put(LOCATION, jobJson.get("Location"));
				map.put(POSTDATE, jobJson.getString("PostDate"));
				map.put(ID, jobJson.getString("JobOrder"));
				map.put(APPLYMETHOD, jobJson.getString("ApplyMethod"));
				map.put("isSection", false);
				if (jobJson.has("Type")) {
					map.put("Type", jobJson.get("Type"));
				} else {
					map.put("Type", "Job");  //default job
				}
				if ("Job".equals(map.get("Type"))) {
					size++;
				    // "no" is the order-list size before adding, so job rows are numbered 0, 1, 2
				    // across pages until clearData resets the counter.
				    map.put("no", mJobListCounter.getJobOrderList().size());
				    mJobListCounter.getJobOrderList().add(jobOrder);
				} else if ("Ad".equals(map.get("Type"))) {
					// Ad rows also receive every top-level key of the whole response as a string.
					Iterator<String> it = resultJson.keys();
					String key = "";
					while (it.hasNext()){
						key = it.next();
						map.put(key, resultJson.getString(key));    //Copy data from resultJson
					}
					
				}
				// get throws for a missing key, so the first absent ad field stops the rest. A
				// plain job row usually ends here with no ad keys.
				try {
					map.put("AdImgWidth", jobJson.get("AdImgWidth"));
					map.put("AdImgHeight", jobJson.get("AdImgHeight"));
					map.put("AdImgURL", jobJson.get("AdImgURL"));
					map.put("AdLink", jobJson.get("AdLink"));
				} catch (JSONException e) {
				}
				if (jobJson.has("Salary")) {
					map.put(SALARYRANGE, jobJson.getString(SALARYRANGE));
				}
				// Whatever value the server sends, a row starts outside the batch.
				if (jobJson.has("AddedTobatch")) {
					map.put("AddedTobatch", "false");
				}
				if (jobJson.has("IsApplied")) {
					String isApplied = jobJson.getString("IsApplied");
					// A job the server reports as not applied is still shown as applied when the
					// local ApplyLog table has its job order. A database error keeps the server
					// value.
					if (!Boolean.parseBoolean(isApplied)) {
						try {
							DbUtils db = DB.getDb();
							ApplyLog applyLog = db.findFirst(Selector.from(ApplyLog.class).where("jobOrder", "=", jobOrder));
							if (applyLog != null) {
								isApplied = "true";
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					map.put(ISAPPLIED, isApplied);
				}
				data.add(map);
			}
			dealWithData();
			// Stops before touching activity views when detached.
			if(getActivity() == null)
				return;
			((BaseActivity)getActivity()).hideLoadView();
			// size counts the job rows of this page, the excluded job included. A page with as many
			// jobs as PageSize may have more after it, so the loading footer stays and scrolling
			// can fetch the next page. Fewer jobs means the last page.
			if(size >= pageSize) {
				footView.setVisibility(View.VISIBLE);
			} else {
				footView.setVisibility(View.GONE);
			}
			// With no rows, the list and refresh frame are hidden, the empty message shown, and
			// the banner paused.
			if (data.isEmpty()) {
				mPtrFrame.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.GONE);
				sectionEmptyView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.VISIBLE);
				bottomButtonsGroup.setVisibility(View.GONE);
				buttonsGroup.setVisibility(View.GONE);
                if (bannerDelegated != null) {
                    bannerDelegated.pause();
                }
				bannerView.setVisibility(View.GONE);
				String listTitle = getString(R.string.empty_search_no_job);
				jobCatStrTextView.setText(listTitle);
			} else {
				mPtrFrame.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				buttonsGroup.setVisibility(View.VISIBLE);
				sectionEmptyView.setVisibility(View.GONE);
				bottomButtonsGroup.setVisibility(View.VISIBLE);
                
                // The banner is shown only when the delegate reports banners to show.
                if (bannerDelegated.Total >0) {
                	bannerView.setVisibility(View.VISIBLE);
 				}
				String titlePart = getResources().getString(R.string.job_listing_title);
				
				String listTitle = titlePart;
				// Shows the counter total, which is Total minus the excluded jobs.
				jobNoTextView.setText(String.valueOf(mJobListCounter.getTotalSize()));
				jobCatStrTextView.setText(listTitle);
				
				// A pull-to-refresh binds a new adapter, while a load-more or a re-query only
				// notifies.
				if (mPtrFrame.isRefreshing()) {
					setListAdapter();
				} else {
				adapter.notifyDataSetChanged();
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try as well, so a JSON error midway still ends the refresh indicator.
		if (mPtrFrame.isRefreshing()) {
			mPtrFrame.refreshComplete();
		}
	}

	private void setListAdapter(){
		// The new adapter wraps the same data list, so later rows reach it through
		// notifyDataSetChanged.
		adapter = new JobListAdapter(getActivity(), data);
		listView.setAdapter(adapter);
	}

	/**
	 * Subclasses can override this hook; here it publishes the rows through the static JobList.
	 */
	protected void dealWithData() {
		JobList=data;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes this list's counter the current one again after returning from another screen.
		JobListManager.setCurrentJobListCounter(mJobListCounter);
		String screenNameString=getString(R.string.JobSectionListActivity);
		// The screen name gets "/" plus the category name when the jobCatId is found in the
		// landing JSON.
		if (getArguments() != null && getArguments().containsKey("PARAMS")) {
		   //When a job category ID is in the parameters,
		   //the screen name includes the category name
		   HashMap<String,String> params = (HashMap<String,String>) getArguments().getSerializable("PARAMS");
		   String jobCategoryId = params.get("jobCatId");
		   if (!TextUtils.isEmpty(jobCategoryId)) {
			  try {
					JSONArray jobCatArray = UserData.getLandingJson().getJSONObject("JobCategories").getJSONArray("JobCategories");
					for(int i=0; i<jobCatArray.length(); i++) {	
						JSONObject	jobCatObj = jobCatArray.getJSONObject(i);
						if(jobCategoryId.equals(jobCatObj.getString("Id"))){
							screenNameString=screenNameString+"/"+jobCatObj.getString("Name");
							break;
						}
					}
			  } catch (JSONException e) {
				
					e.printStackTrace();
			   }
		   }
		}
		
		GoogleAnalyticsUtil.SendScreenView(screenNameString,getActivity());

        if (bannerDelegated != null) {
            bannerDelegated.restart();
        }
		// Redraws rows whose batch or applied flags changed while another screen was open.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
        if (bannerDelegated != null) {
            bannerDelegated.pause();
        }
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		// Because JobList is the same list object, clearing here empties it as well.
		clearData();
        if (bannerDelegated != null) {
            bannerDelegated.pause();
        }
        super.onDestroy();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode , Intent data)
	{
		// On success, "jobs" is a comma-separated list of applied job ids. Each matching row
		// becomes applied and leaves the batch, every picked job's row is unmarked, and the picks
		// are cleared, so the button reads "(0)" in gray. This runs for any request code that
		// returns RESULT_OK.
		if (resultCode ==Activity.RESULT_OK) {
			String jobtoremove = data.getStringExtra("jobs");
			if (jobtoremove == null || jobtoremove.isEmpty()) {
				return;
			}
			String[] joblist = jobtoremove.split(",");
			
			int idx = 0;
			for(String apply : joblist)
			{

				// The parameter data is the result Intent, so rows are read through this.data.
				idx = containsId(this.data, apply);
					if( idx >= 0)
				{
					((Map)this.data.get(idx)).put("AddedTobatch","false");
					((Map)this.data.get(idx)).put(ISAPPLIED, "true");
				}
			}
			
			for(Job job : batchApplyJobs)
			{

				idx = containsId(this.data, job.getID());
				if( idx >= 0)
				{
					((Map)this.data.get(idx)).put("AddedTobatch","false");
				}
			}
			
			this.batchApplyJobs.clear();
			
			((TextView) jobBatchApplyButView).setText(getResources().getString(R.string.job_batch_apply_button) + "(" + batchApplyJobs.size() + ")");

			((TextView) jobBatchApplyButView).setTextColor((batchApplyJobs.size() > 0) ?
					  getResources().getColorStateList(R.color.bottom_bar_text_color_selector) :
					  getResources().getColorStateList(R.color.bottom_gray_text_selector));

			  ((TextView) jobBatchApplyButView).setCompoundDrawablesWithIntrinsicBounds(
					  (batchApplyJobs.size() > 0) ? R.drawable.job_list_batched_blue : R.drawable.job_list_batched_gray, 0, 0, 0);

		
			adapter.notifyDataSetChanged();
		}
		
		if (requestCode ==REQUEST_CODE_JOBDETAIL) {
			// Pairs with the registration made when a job row was clicked.
			getActivity().unregisterReceiver(loadDataBroadcast);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the index of the first row whose "id" equals jobid, or -1 when none does.
	 */
	public static int containsId(List<Map<String,?>> joblist, String jobid) {

			for (Map map : joblist) {
 
				if (map.get("id").equals(jobid) ) {
						return joblist.indexOf(map);
				}
			}
		return -1;
	}	
	
	/**
	 * Loads the next page on the list-load broadcast. It checks loadingMore first, as the scroll
	 * listener does.
	 */
	private class JobListLoadDataBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!loadingMore) {
				loadData();
			}
		}
	}

}
