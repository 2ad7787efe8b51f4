/*
 * Builds an advanced job-search form from eight expandable sections, fills them from cached JSON,
 * and turns the user's choices into a parameter map for JobSectionListFragmentActivity.
 * onActivityCreated wires the views and listeners, then runs initData before initDefault, so each
 * list has its data before its stored selection keys are applied. On resume it starts location
 * updates and either shows the large banner or restarts the delegated banner, and onPause stops
 * both. Nearby jobs are fetched for the device location and shown on a map fragment, and a static
 * flag keeps that automatic load from repeating once a map has appeared. Banner taps come back
 * through onActivityResult and are routed to other screens or to a job listing.
 */
package com.solnevan.android.activity.advancedsearch;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.banner.BannerDelegated;
import com.solnevan.android.activity.banner.BannerLargeView;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.managers.JobsNearbyManager;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.view.ExpandableViews.ExpandableButtonViewWithList;
import com.solnevan.android.view.ExpandableViews.ExpandableLocationsView;
import com.solnevan.android.view.ExpandableViews.ExpandableSalaryView;
import com.solnevan.android.view.ExpandableViews.ExpandableSearchView;
import com.solnevan.android.view.ExpandableViews.ExpandableView;
import com.solnevan.android.view.MessageBox;
import com.solnevan.android.view.alert.AlertView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the footer buttons and as the listener of every expandable
 * section, so opening one section can collapse the others.
 */
public class AdvancedSearchFragment extends BaseFragment implements View.OnClickListener, ExpandableView.ExpandableViewListener {

  private static final String TAG = "AdvancedSearchFragment";
  /**
   * Request code that onActivityResult compares against to recognise results coming back from the
   * large banner.
   */
  private static final int CODE_BANNER_LARGE = 19;
  /**
   * Static, so it is shared by every instance for the life of the process; showJobsMap sets it
   * only after a map is actually added, and showJobsNearBy then returns early.
   */
  private static boolean firstShowedJobsNearBy;

  // Expandable views
  private ExpandableSearchView expandableSearchView;
  /**
   * Holds two levels of selection: a category as the group and a job function as the child, read
   * through the keys set in initData.
   */
  private ExpandableButtonViewWithList expandableJobCatView;
  private ExpandableLocationsView expandableLocationsView;
  private ExpandableSalaryView expandableSalaryView;
  /**
   * These four sections are the optional ones that changeOption shows or hides together.
   */
  private ExpandableButtonViewWithList expandableEducationView;
  private ExpandableButtonViewWithList expandableExperienceView;
  private ExpandableButtonViewWithList expandableIndustryView;
  private ExpandableButtonViewWithList expandableEmploymentTypeView;

  /**
   * Kept so that a new nearby-jobs result removes the previous map fragment instead of stacking a
   * second one.
   */
  private JobsNearbyMapFragment mapFragment;
  private View footerView;
  private TextView moreOption;
  private TextView fewerOption;
  private String categoryDisplayName;
  private View jobsNearbyView;

  /**
   * Stays null until onActivityCreated, which is why onResume and onPause check it before use.
   */
  private BannerDelegated bannerDelegated = null;

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so the container's layout parameters are not applied to the
    // root view.
    return inflater.inflate(R.layout.advanced_search, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    expandableSearchView = (ExpandableSearchView) findViewById(R.id.advancedSearch_keywordSearchView);
    expandableJobCatView = (ExpandableButtonViewWithList) findViewById(R.id.advancedSearch_jobCategoryView);
    expandableLocationsView = (ExpandableLocationsView) findViewById(R.id.advancedSearch_LocationsView);
    expandableSalaryView = (ExpandableSalaryView) findViewById(R.id.advancedSearch_salaryView);
    expandableEducationView = (ExpandableButtonViewWithList) findViewById(R.id.advancedSearch_educationView);
    expandableExperienceView = (ExpandableButtonViewWithList) findViewById(R.id.advancedSearch_experienceView);
    expandableIndustryView = (ExpandableButtonViewWithList) findViewById(R.id.advancedSearch_industryView);
    expandableEmploymentTypeView = (ExpandableButtonViewWithList) findViewById(R.id.advancedSearch_employmentTypeView);

    // Registering this fragment on each section routes every expand event to
    // onExpandableViewSelected.
    expandableSearchView.setExpandableViewListener(this);
    expandableJobCatView.setExpandableViewListener(this);
    expandableLocationsView.setExpandableViewListener(this);
    expandableSalaryView.setExpandableViewListener(this);
    expandableEducationView.setExpandableViewListener(this);
    expandableExperienceView.setExpandableViewListener(this);
    expandableIndustryView.setExpandableViewListener(this);
    expandableEmploymentTypeView.setExpandableViewListener(this);

    footerView = findViewById(R.id.advancedSearch_footer);
    // Created here so it exists before the first onResume or onPause reaches it.
    bannerDelegated = new BannerDelegated(getActivity(), "A");

    footerView.findViewById(R.id.advancedSearch_resetBtn).setOnClickListener(this);
    footerView.findViewById(R.id.advancedSearch_searchBtn).setOnClickListener(this);
    footerView.findViewById(R.id.advancedSearch_moreOption).setOnClickListener(this);
    footerView.findViewById(R.id.advancedSearch_fewerOption).setOnClickListener(this);

    // Set up once per view creation; no reference to the manager is kept afterwards.
    HotJobsManager hotJobManager = new HotJobsManager(getActivity());

    hotJobManager.setup();

    moreOption = (TextView) footerView.findViewById(R.id.advancedSearch_moreOption);
    fewerOption = (TextView) footerView.findViewById(R.id.advancedSearch_fewerOption);

    // The nearby-jobs row in the footer; taps reach jobNearbyOnClick through onClick.
    jobsNearbyView = footerView.findViewById(R.id.jobs_nearby_layout);
    jobsNearbyView.setOnClickListener(this);

    // Order matters: initData loads the lists, hints and icons first, then initDefault gives each
    // list its preference keys and calls initDefault on it against the data already set.
    initData();
    initDefault();

    // Runs only when nearby is switched on; the else-if means at most one dialog appears, asking
    // about location services before asking for permission.
    expandableLocationsView.setNearBySelectedListener(nearBySelected -> {
        if (nearBySelected) {
          if (!EasyLocationManager.isLocationEnabled(getActivity())) {
            DialogUtil.showLocationSettingDialog(getActivity());
          }
            // check location permission
          else if (!EasyLocationManager.checkAccessLocationPermission(getActivity())) {
            DialogUtil.showApplicationDetailsSettingDialog(getActivity());
          }
        }

    });

    // The superclass call comes after all views and listeners are wired.
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Location updates start on every resume and are stopped in onPause, so they only run while
    // the fragment is visible.
    EasyLocationManager.quickStart(getActivity(), null);
    GoogleAnalyticsUtil.SendScreenView(getString(R.string.MainPageActivity), getActivity());
    // The large banner is attempted only while Recruit reports it has not been shown;
    // startLargeBanner also starts the automatic nearby-jobs load.
    if (!Recruit.getInstance().getBannerLargeIsShowed()) {
      startLargeBanner();
      AppInfo.isApkInDebug(getActivity());
    } else {
      if (bannerDelegated != null) {
        bannerDelegated.restart();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (bannerDelegated != null) {
      bannerDelegated.pause();
    }


    // Paired with quickStart in onResume.
    EasyLocationManager.quickStop(getActivity());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The options menu is refreshed for every banner result, including a cancelled one.
    if (requestCode == CODE_BANNER_LARGE) {
      getActivity().invalidateOptionsMenu();
    }
    if (resultCode == MainActivity.RESULT_OK && requestCode == CODE_BANNER_LARGE && data != null) {
      String bannerURL = data.getExtras().getString("Link");
      String jobCatId;
      bannerURL = bannerURL.replace("http://InApp:", "");
      Intent intent = null;

      // Exact names open screens on the host activity, which these casts require to be a
      // MainActivity.
      if (bannerURL.equals("RecruitmentDay")) {
        GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "GoToRecruitmentDay");
        ((MainActivity) getActivity()).displayRecruitmentDay();
      } else if (bannerURL.equals("Article")) {
        GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "GoToArticle");
        ((MainActivity) getActivity()).displayArticle();
      } else if (bannerURL.equals("SalaryCheck")) {
        GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "GoToSalaryCheck");
        ((MainActivity) getActivity()).displaySalaryCheck();
      } else if (bannerURL.startsWith("JobListing")) {
        // Unlike search(), every filter key is present here, with an empty value except the
        // category id taken from the link.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("searchPath", "A");
        hashMap.put("searchPath", "A");

        hashMap.put("keyword", "");
        jobCatId = bannerURL.replace("JobListing:", "");
        hashMap.put("jobCatId", jobCatId);
        hashMap.put("jobFuncId", "");
        hashMap.put("eduLvl", "");
        hashMap.put("yrOfExp", "");
        hashMap.put("empTerm", "");
        hashMap.put("location", "");
        hashMap.put("jobCategorisation", "");
        hashMap.put("positionLvl", "");

        // The map goes straight onto the intent under "PARAMS", the same key search() uses inside
        // its bundle.
        intent = new Intent(getActivity(), JobSectionListFragmentActivity.class);
        intent.putExtra("PARAMS", hashMap);
        GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "GoToJobListing");
        startActivity(intent);
      }
    }
  }

  /**
   * Preference keys under which each list keeps its selection; the category list gets a group key
   * for the category and a child key for the job function, while the keyword and salary sections
   * get none here.
   */
  private void initDefault() {
    expandableJobCatView.setKeyGroupSharedPreferences("K_ADVANCED_SEARCH_ID_JOBCATEGORY");
    expandableJobCatView.setKeyChildSharedPreferences("K_ADVANCED_SEARCH_ID_JOBFUNCTION");
    expandableLocationsView.setKeyGroupSharedPreferences("K_ADVANCED_SEARCH_IDS_ARRAY_LOCATION");
    expandableEducationView.setKeyGroupSharedPreferences("K_ADVANCED_SEARCH_ID_EDUCATION");
    expandableExperienceView.setKeyGroupSharedPreferences("K_ADVANCED_SEARCH_ID_EXPERIENCE");
    expandableIndustryView.setKeyGroupSharedPreferences("K_ADVANCED_SEARCH_ID_INDUSTRY");
    expandableEmploymentTypeView.setKeyGroupSharedPreferences("K_ADVANCED_SEARCH_ID_EMPLOYMENT_TYPE");

    expandableJobCatView.initDefault();
    expandableLocationsView.initDefault();
    expandableEducationView.initDefault();
    expandableExperienceView.initDefault();
    expandableIndustryView.initDefault();
    expandableEmploymentTypeView.initDefault();
  }

  /**
   * All six lists are parsed inside one try, so a missing key stops at that point. Example: if
   * "areaList" is absent, education, experience and employment type keep their data but locations,
   * industry and categories get none; the exception is only printed and the hints and icons below
   * are still set.
   */
  private void initData() {
    // Field names used to read each category's label and its nested list of job functions.
    expandableJobCatView.setKeyName("Name");
    expandableJobCatView.setKeySubList("JobFunctions");
    JSONObject json = UserData.getBackgroundJson();
    try {

      JSONArray educationJsonList = json.getJSONObject("educationLevelList").getJSONArray("EducationLevels");
      expandableEducationView.setData(educationJsonList);

      JSONArray experienceJsonList = json.getJSONObject("yearOfExpList").getJSONArray("YearOfExps");
      expandableExperienceView.setData(experienceJsonList);

      JSONArray employmentTypeJsonList = json.getJSONObject("jobTypeList").getJSONArray("JobTypes");
      expandableEmploymentTypeView.setData(employmentTypeJsonList);

      JSONArray locationJsonList = json.getJSONObject("areaList").getJSONArray("Areas");
      expandableLocationsView.setData(locationJsonList);

      JSONArray industryJsonList = json.getJSONObject("jobIndustryList").getJSONArray("JobIndsutrys");
      expandableIndustryView.setData(industryJsonList);

      // Categories come from the landing JSON, not the background JSON used for the other lists.
      json = UserData.getLandingJson();

      JSONArray jobCategoryJsonList = json.getJSONObject("JobCategories").getJSONArray("JobCategories");
      expandableJobCatView.setData(jobCategoryJsonList);

    } catch (Exception e) {
      e.printStackTrace();
    }

    expandableSearchView.getEditText().setHint(R.string.Keywords);
    expandableJobCatView.getButton().setHint(R.string.JobCategory);
    expandableLocationsView.getButton().setHint(R.string.Location);
    expandableSalaryView.getButton().setHint(R.string.ExpectedSalary);
    expandableEducationView.getButton().setHint(R.string.EducationLevel);
    expandableExperienceView.getButton().setHint(R.string.YearOfExp);
    expandableIndustryView.getButton().setHint(R.string.Industry);
    expandableEmploymentTypeView.getButton().setHint(R.string.EmploymentTerm);

    expandableJobCatView.getIconImageView().setImageResource(R.drawable.icon_job_category_selector);
    expandableLocationsView.getIconImageView().setImageResource(R.drawable.icon_location_selector);
    expandableSalaryView.getIconImageView().setImageResource(R.drawable.icon_salary_selector);
    expandableEducationView.getIconImageView().setImageResource(R.drawable.icon_education_selector);
    expandableExperienceView.getIconImageView().setImageResource(R.drawable.icon_experience_selector);
    expandableIndustryView.getIconImageView().setImageResource(R.drawable.icon_industry_selector);
    expandableEmploymentTypeView.getIconImageView().setImageResource(R.drawable.icon_employment_type_selector);

    // Each of the seven list icons is tinted with the main colour; the keyword section gets no
    // icon here.
    expandableJobCatView.getIconImageView().setColorFilter(getResources().getColor(R.color.main_color));
    expandableLocationsView.getIconImageView().setColorFilter(getResources().getColor(R.color.main_color));
    expandableSalaryView.getIconImageView().setColorFilter(getResources().getColor(R.color.main_color));
    expandableEducationView.getIconImageView().setColorFilter(getResources().getColor(R.color.main_color));
    expandableExperienceView.getIconImageView().setColorFilter(getResources().getColor(R.color.main_color));
    expandableIndustryView.getIconImageView().setColorFilter(getResources().getColor(R.color.main_color));
    expandableEmploymentTypeView.getIconImageView().setColorFilter(getResources().getColor(R.color.main_color));

    // get default unfold information from last time
    boolean unfold = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("K_ADVANCED_OPTION_UNFOLD", false);
    if (unfold) {
      changeOption();
    }
  }

  public void onClick(View v) {
    // Both the more and fewer labels call changeOption, which decides the direction from the
    // current visibility.
    switch (v.getId()) {
      case R.id.advancedSearch_searchBtn:
        search();
        break;
      case R.id.advancedSearch_resetBtn:
        reset();
        break;

      case R.id.advancedSearch_moreOption:
      case R.id.advancedSearch_fewerOption:
        changeOption();
        break;

      case R.id.jobs_nearby_layout:
        jobNearbyOnClick();
        break;

      default:
        break;
    }
  }

  /**
   * The analytics event is sent on every tap, before any check. Location services are checked
   * first, then permission, then whether a fix exists; only with all three does the load start.
   */
  private void jobNearbyOnClick() {
    GoogleAnalyticsUtil.SendEvent(getString(R.string.MainPageActivity), "job_nearby_homepage");

    // check location provider first
    if (!EasyLocationManager.isLocationEnabled(getActivity())) {
      DialogUtil.showLocationSettingDialog(getActivity());
    } else if (!EasyLocationManager.checkAccessLocationPermission(getActivity())) {
      DialogUtil.showApplicationDetailsSettingDialog(getActivity());
    } else if (EasyLocationManager.getInstance(getActivity()).getLocation() == null) {
      AlertView alertView = new AlertView(getActivity());
      MessageBox.showMessage(getActivity(), getString(R.string.CannotGetCurrentLocation));
    } else {
      Location location = EasyLocationManager.getInstance(getActivity()).getLocation();
      loadJobsByLocation(location);
    }
  }

  /**
   * Used only by search(). Example: no keyword passes, "a" fails with a toast, "ab" passes; nearby
   * with no current fix also fails. No other field is checked here.
   */
  private boolean isValid() {
    // Check nearby location
    if (expandableLocationsView.isNearBySelected() && EasyLocationManager.getInstance(getActivity()).getLocation() == null) {
      ToastHelper.MakeShortText(getText(R.string.CannotGetCurrentLocation).toString());
      return false;
    }

    // Check keyword
    if (!TextUtils.isEmpty(expandableSearchView.getEditText().getText())
      && expandableSearchView.getEditText().getText().length() < 2) {
      ToastHelper.MakeShortText(getText(R.string.Please_Input_At_Least_2_Characters_for_Keyword).toString());
      return false;
    }
    return true;
  }

  /**
   * Validates, collapses every section, saves the keyword, then adds only the fields that hold
   * values before starting the results screen.
   */
  private void search() {
    // Validation
    if (!isValid()) {
      return;
    }

    // Collapse view
    expandableSearchView.collapseExtendedView();
    expandableJobCatView.collapseExtendedView();
    expandableLocationsView.collapseExtendedView();
    expandableSalaryView.collapseExtendedView();
    expandableEducationView.collapseExtendedView();
    expandableExperienceView.collapseExtendedView();
    expandableIndustryView.collapseExtendedView();
    expandableEmploymentTypeView.collapseExtendedView();

    // Save edit data
    expandableSearchView.saveEdit();

    // Only filled fields are added, so the map's size counts the chosen criteria until searchPath
    // and searchType are put in below.
    HashMap<String, String> paramsMap = new HashMap<String, String>();

    // Keyword
    if (!TextUtils.isEmpty(expandableSearchView.getEditText().getText())) {
      paramsMap.put("keyword", String.valueOf(expandableSearchView.getEditText().getText()));
    }

    // Job category
    String jobCatId = expandableJobCatView.getSelectedGroupId();
    String jobFuncId = expandableJobCatView.getSelectedChildId();
    if (!TextUtils.isEmpty(jobCatId)) {
      paramsMap.put("jobCatId", String.valueOf(jobCatId));
    }
    if (!TextUtils.isEmpty(jobFuncId)) {
      paramsMap.put("jobFuncId", String.valueOf(jobFuncId));
    }

    // Location
    String locationIds = expandableLocationsView.getSelectedIds();
    if (!TextUtils.isEmpty(locationIds)) {
      paramsMap.put("location", locationIds);
    }
    // Nearby adds latitude and longitude on top of any location ids, so both kinds of location
    // filter can be sent together; the fix is read again here rather than reused from isValid.
    if (expandableLocationsView.isNearBySelected()) {
      Location myLoc = EasyLocationManager.getInstance(getActivity()).getLocation();
      if (myLoc != null) {
        paramsMap.put("lat", String.valueOf(myLoc.getLatitude()));
        paramsMap.put("lng", String.valueOf(myLoc.getLongitude()));
      }
    }

    // Salary
    String salaryFrom = expandableSalaryView.getSalaryFrom();
    String salaryTo = expandableSalaryView.getSalaryTo();
    // Salary is sent only when both bounds are non-null. Example: an hourly range of 10 to 20
    // gives jobSalType "H", jobSalFrom "10" and jobSalTo "20"; a monthly range gives "M".
    if (salaryFrom != null && salaryTo != null) {
      paramsMap.put("jobSalType", expandableSalaryView.isHourly() ? "H" : "M");
      paramsMap.put("jobSalFrom", salaryFrom);
      paramsMap.put("jobSalTo", salaryTo);
    }
    // Education
    String eduLvlId = expandableEducationView.getSelectedGroupId();
    if (!TextUtils.isEmpty(eduLvlId)) {
      paramsMap.put("eduLvl", eduLvlId);
    }

    // Experience
    String yearOfExp = expandableExperienceView.getSelectedGroupId();
    if (!TextUtils.isEmpty(yearOfExp)) {
      paramsMap.put("yrOfExp", yearOfExp);
    }

    // Industry
    String jobIndId = expandableIndustryView.getSelectedGroupId();
    if (!TextUtils.isEmpty(jobIndId)) {
      paramsMap.put("jobIndsId", jobIndId);
    }

    // Employment type
    String empTerm = expandableEmploymentTypeView.getSelectedGroupId();
    if (!TextUtils.isEmpty(empTerm)) {
      paramsMap.put("empTerm", empTerm);
    }

    // Checked before searchPath and searchType are added, since those two would always make the
    // map non-empty; with no field filled the size is 0 and the toast is shown instead.
    if (paramsMap.size() < 1) {
      Toast.makeText(getActivity(), R.string.at_least_one_criteria, Toast.LENGTH_LONG).show();
      return;
    }

    // If user has selected keyword search by title
    paramsMap.put("searchPath", "A");
    // "B" is sent when the keyword search is by title, otherwise "A".
    paramsMap.put("searchType", expandableSearchView.isByTitle() ? "B" : "A");

    Bundle data = new Bundle();
    // A null or empty display name is sent as an empty string, so the key is always present.
    data.putString("categoryDisplayName", !TextUtils.isEmpty(categoryDisplayName) ? categoryDisplayName : "");
    data.putString("title", "Search Result");
    data.putSerializable("PARAMS", paramsMap);

    // The category event is sent whenever getSelectedGroupId returned non-null, a looser test than
    // the isEmpty check used when building the map.
    if (jobCatId != null) {
      GoogleAnalyticsUtil.SendEvent(getString(R.string.JobSectionListActivity),
        expandableJobCatView.getButton().getText().toString(), "");
    }

    Intent intent = new Intent(getActivity(), JobSectionListFragmentActivity.class);
    intent.putExtras(data);
    getActivity().startActivity(intent);
  }



  /**
   * Clears every section's input; the folded or unfolded state and its stored preference are left
   * as they are.
   */
  private void reset() {
    // Clear all views and data
    expandableSearchView.clearEdit();
    expandableJobCatView.clearSelection();
    expandableLocationsView.clearSelection();
    expandableSalaryView.clearSelection();
    expandableEducationView.clearSelection();
    expandableExperienceView.clearSelection();
    expandableIndustryView.clearSelection();
    expandableEmploymentTypeView.clearSelection();
  }

  /**
   * Example: with the more-option label visible, it is hidden, the fewer-option label is shown,
   * unfold becomes true and the four optional sections appear. commit writes the flag
   * synchronously before the views change.
   */
  private void changeOption() {
    boolean unfold;
    if (moreOption.getVisibility() == View.VISIBLE) {
      moreOption.setVisibility(View.GONE);
      fewerOption.setVisibility(View.VISIBLE);
      unfold = true;
    } else {
      moreOption.setVisibility(View.VISIBLE);
      fewerOption.setVisibility(View.GONE);
      unfold = false;
    }
    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("K_ADVANCED_OPTION_UNFOLD", unfold)
      .commit();
    expandableEducationView.setVisibility(unfold ? View.VISIBLE : View.GONE);
    expandableExperienceView.setVisibility(unfold ? View.VISIBLE : View.GONE);
    expandableIndustryView.setVisibility(unfold ? View.VISIBLE : View.GONE);
    expandableEmploymentTypeView.setVisibility(unfold ? View.VISIBLE : View.GONE);
  }

  /**
   * Start Large Banner
   */
  private void startLargeBanner() {
    BannerLargeView banner = new BannerLargeView(MainActivity.getInstance());
    if (banner.canShow()) {
      banner.show();
      banner.setBannerClosedListener(() -> {
        showJobsNearBy();
        // Location Permission
        if (expandableLocationsView.isNearBySelected()) {
          if (!EasyLocationManager.isLocationEnabled(getActivity())) {
            DialogUtil.showLocationSettingDialog(getActivity());
          }
          else if (!EasyLocationManager.checkAccessLocationPermission(getActivity())) {
            DialogUtil.showApplicationDetailsSettingDialog(getActivity());
          }
        }
      });
    } else {
      showJobsNearBy();
      // Location Permission
      if (expandableLocationsView.isNearBySelected()) {
        if (!EasyLocationManager.isLocationEnabled(getActivity())) {
          DialogUtil.showLocationSettingDialog(getActivity());
        }
        else if (!EasyLocationManager.checkAccessLocationPermission(getActivity())) {
          DialogUtil.showApplicationDetailsSettingDialog(getActivity());
        }
      }
    }
  }

  @Override
  public void onExpandableViewSelected(ExpandableView selectedView) {
    // Opening one section closes all the others.
    collapseViewsExcept(selectedView);
  }

  /**
   * The keyword field loses focus whenever any other section is opened, but keeps it when the
   * keyword section itself is selected.
   */
  private void collapseViewsExcept(ExpandableView selectedView) {
    ExpandableView[] views = {expandableSearchView, expandableJobCatView, expandableLocationsView,
      expandableSalaryView, expandableEducationView, expandableExperienceView, expandableIndustryView,
      expandableEmploymentTypeView};
    for (ExpandableView view : views) {
      if (view != selectedView) {
        view.collapseExtendedView();
      }
    }
    if (selectedView != expandableSearchView) {
      expandableSearchView.clearEditTextFocus();
    }
  }

  /**
   * Both flags are set together, so when disabled the field cannot take focus by key or by touch.
   */
  public void enableEditText(boolean isEnabled) {
    expandableSearchView.getEditText().setFocusable(isEnabled);
    expandableSearchView.getEditText().setFocusableInTouchMode(isEnabled);
  }

  /**
   * Once a map has been shown this returns at once. With no fix yet, it registers a listener that
   * calls this method again on the next location change, so the load waits for the first fix.
   */
  private void showJobsNearBy() {
    if (firstShowedJobsNearBy) {
      return;
    }
    EasyLocationManager locationManager = EasyLocationManager.getInstance(getActivity());
    Location mLocation = locationManager.getLocation();



    if (mLocation == null) {
      locationManager.setLocationListener(new EasyLocationManager.EasyLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          showJobsNearBy();
        }
      });
      return;
    }
    loadJobsByLocation(mLocation);
  }

  /**
   * Asynchronous; the response string goes to showJobsMap, which treats null as a failed request.
   * Manual taps reuse this path, so they also set the static flag.
   */
  private void loadJobsByLocation(Location mLocation) {
    JobsNearbyManager.getInstance().getJobsNearby(getActivity(), mLocation, new JobsNearbyManager.CompletedListener() {
      @Override
      public void completed(String jsonString) {
        showJobsMap(jsonString);
      }
    });
  }


  /**
   * Only a response with a non-empty "Jobs" array shows the map. The old map is removed and the
   * new one added in one transaction, executePendingTransactions applies it immediately, and the
   * raw response is stored in Recruit before the flag is set. An empty list leaves the flag false,
   * and parse errors are only printed.
   */
  private void showJobsMap(String responseText) {
    if (responseText != null) {
      Log.d(TAG, "Send location to server successfully!");
      try {
        JSONObject responseJson = new JSONObject(responseText);
        if (responseJson.has("Jobs") && responseJson.getJSONArray("Jobs").length() > 0) {
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          if (mapFragment != null)
            transaction.remove(mapFragment);
          mapFragment = new JobsNearbyMapFragment();

          mapFragment.setJobsNearbyJson(responseJson);
          transaction.add(R.id.fragmentLayout, mapFragment);
          transaction.commit();

          getFragmentManager().executePendingTransactions();
          Recruit.jobsNearbyJson = responseText;
          firstShowedJobsNearBy = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Log.d(TAG, "Fail to send location to server");
    }
  }
}
