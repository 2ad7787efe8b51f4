/*
 * Shows a one-month calendar above a paged list of recruitment days and keeps the two in step. A
 * calendar date tap, a month arrow or a horizontal swipe resets the list, stores the chosen day in
 * postDate and starts LoadRecruitmentDayListTask. That task POSTs the date and page number, parses
 * each company into one list row carrying its locations, and on the first-of-month or undated
 * loads also refreshes which calendar days are highlighted and selectable. Scrolling until the
 * loading footer shows fetches the next page, and loadingMore together with isLoading keeps month
 * changes and reselection from overlapping a page in flight.
 */
package com.solnevan.android.activity.recruitmentday;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.recruitmentday.calendar.CalendarPickerView;
import com.solnevan.android.activity.recruitmentday.calendar.CalendarPickerView.DateSelectableFilter;
import com.solnevan.android.activity.recruitmentday.calendar.CalendarPickerView.OnDateSelectedListener;
import com.solnevan.android.activity.recruitmentday.calendar.CalendarPickerView.OnInvalidDateSelectedListener;
import com.solnevan.android.adapter.LazyArrayAdapter;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecruitmentDayFragment extends BaseFragment {
	
	/**
	 * Endpoint for every list request; the date and page are sent as POST fields, not in the URL.
	 */
	private final String SITE_URL = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_RECRUITMENT_DAY_LISTING);

	/**
	 * After ResetList this is the adapter's backing list, but each background load replaces it
	 * with a fresh buffer holding only that page's rows, which onPostExecute then copies into the
	 * adapter.
	 */
	private ArrayList<Map<String, Object>> recruitmentDayList = null;
	/**
	 * Scratch map shared by the parsing loop; the last location map built for a company becomes
	 * that company's list row.
	 */
	private HashMap<String, Object> map = null;
	
	/**
	 * -1 means no page loaded yet; the task increments before requesting, so the first request
	 * asks for page 0.
	 */
	private int pageNo = -1;
	private int total = 0;
	/**
	 * Filled from the response; until the first reply it is 0, so pageNo (-1) equals pageCount - 1
	 * and the scroll listener does not start a load.
	 */
	private int pageCount = 0;
	
	private ListView listview;
	private MyArrayAdapter listItemAdapter = null;
	private LinearLayout footView;
	
	/**
	 * True from the start of a background load until its onPostExecute finishes; it blocks scroll
	 * paging, swipes, arrows and date changes meanwhile.
	 */
	private boolean loadingMore = false;
	
	private CalendarPickerView calendar;
	/**
	 * Day the list is filtered by, in DATETIME_FORMAT; null or empty means no day chosen, as on
	 * the first load and after returning to the current month.
	 */
	private String postDate;
	
	private final String DATETIME_FORMAT = "yyyy-MM-dd";

	private ArrayList<Date> dateList;
	private GestureDetector gestureDetector;
	
	/**
	 * Always the first day of the month after the one the calendar shows; both month steps move it
	 * by one month.
	 */
	private Calendar endOfMonth;
	/**
	 * How many months ahead of the current month the calendar shows; it never drops below 0
	 * because GoPrevMonth only steps back while it is positive.
	 */
	private int monthChange = 0;

	/**
	 * Raised only while a month step runs, so swipes and arrows are ignored during it.
	 */
	private boolean isLoading = false;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No parent is passed, so the layout's root params are not resolved against the container.
		return inflater.inflate(R.layout.recruitmentday_view, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		gestureDetector = new GestureDetector(getActivity(), new SwipeGestureDetector());
        
		// Add a month first, then set day 1: on 31 January the add clamps to the end of February
		// and day 1 gives 1 February, so endOfMonth is the next month's start.
		endOfMonth = Calendar.getInstance();
		endOfMonth.add(Calendar.MONTH, 1);
		endOfMonth.set(Calendar.DAY_OF_MONTH, 1);

		// Copy of endOfMonth moved back one month, i.e. the first day of the current month.
		Calendar startOfMonth = Calendar.getInstance();
		startOfMonth.setTime(endOfMonth.getTime());
		startOfMonth.add(Calendar.MONTH, -1);
        
        calendar = (CalendarPickerView) findViewById(R.id.calendar_view);

	    // The first window covers the current month with today selected; no request is made here,
	    // the first load is posted below.
	    calendar  
	        .init(startOfMonth.getTime(), endOfMonth.getTime())
	        .withSelectedDate(new Date());
	    
	    calendar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				/* We put all touch event to gesture detector to handle it */
                gestureDetector.onTouchEvent(event);
				// Returning true marks every touch as handled so the detector receives each event
				// of a gesture through to the fling.
				return true;
			}
	    });
	    
	    calendar.setOnDateSelectedListener(new OnDateSelectedListener() {
			@Override
			public void onDateUnselected(Date date) {}
	
			@Override
			public void onDateSelected(Date date) {
				if (getActivity() == null){return;}
				
				// Only a day different from the one already listed triggers a reload.
				if (TextUtils.isEmpty(postDate) || !postDate.equals(DateUtil.dateToString(DATETIME_FORMAT, date))) {
					// While a page is loading, the calendar is put back on the day that load is
					// for, so the selection matches the list.
					if (loadingMore && !TextUtils.isEmpty(postDate)) {
						calendar.selectDate(DateUtil.stringToDate(DATETIME_FORMAT, postDate));
					} else {
						// The reset comes before the new postDate so the next task requests page 0
						// of the new day.
						ResetList();
	               
						postDate = DateUtil.dateToString(DATETIME_FORMAT, date);
						new LoadRecruitmentDayListTask().execute();	
					}
				}
			}
			
			@Override
			public void onArrowSelected(boolean l) {
				// Like a swipe, an arrow waits for the page in flight.
				if (isLoading || loadingMore) {
					return;
				}
				// A true flag means the previous-month arrow.
				if (l) {
					GoPrevMonth();
				} else {
					GoNextMonth();
				}
			}
	    });
	    
	    listview = (ListView) findViewById(R.id.recruitmentDay_listview);
	    
		// Inflate the footer view
		footView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.listview_loading_footerview, null);
		
		// Creates the adapter and attaches the footer before the scroll listener can inspect it.
		ResetList();
		
		// bind the listener
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page once the footer becomes visible
				if (!loadingMore
						&& (footView.isShown())
						&& (pageNo != pageCount - 1)) {
					
					if (getActivity() == null){return;}
					new LoadRecruitmentDayListTask().execute();
				}
			}
		});
		
	    // Posted so the first load, with postDate still null, starts after the list view has been
	    // laid out.
	    listview.post(new Runnable() {
			@Override
			public void run() {
                if (getActivity() == null){return;}
                
                // do post here
				new LoadRecruitmentDayListTask().execute();	
			}
	    });
	    
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.recruitmentday_menu, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	        case R.id.action_calendar:
	        	// The menu action only toggles the calendar; the list keeps its current day.
	        	if (calendar.getVisibility() == View.VISIBLE)
	        		calendar.setVisibility(View.GONE);
	        	else
	        		calendar.setVisibility(View.VISIBLE);
	            break;
	            
	        default:
	            break;
	    }

	    // The superclass result is returned, so this item is not reported as consumed here.
	    return super.onOptionsItemSelected(item);
	}
	
	private void ResetList() {
		// The footer is added back here because reaching the last page removes it; one still
		// attached is taken off first so it is never added twice.
		listview.removeFooterView(footView);
		listview.addFooterView(footView);
		
		// With pageNo at -1 the next task requests page 0.
		pageNo = -1;
		recruitmentDayList = new ArrayList<Map<String, Object>>();
		// The from/to arrays bind the Src and Name keys of each row map to the logo and
		// company-name views.
		listItemAdapter = new MyArrayAdapter(getActivity(), recruitmentDayList,
				R.layout.recruitmentday_listview_container, new String[] { "Src",
						"Name" }, new int[] {R.id.recruitmentDayListview_iv_companyLogo,
						R.id.recruitmentDayListview_iv_companyName});
		
		try {
			listview.setAdapter(listItemAdapter);
		}
		catch (Exception ex)
		{
			// A failure attaching the adapter is reported to analytics instead of crashing the
			// fragment.
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
		}
	}
	
	/**
	 * Moves the window one month forward and lists its first day; e.g. a window of 1 March to 1
	 * April becomes 1 April to 1 May with 1 April selected, and postDate becomes that date, whose
	 * "01" ending makes the task refresh the highlighted days.
	 */
	private void GoNextMonth() {

		isLoading = true;
		
		monthChange++;
		
		Calendar startMonth = Calendar.getInstance();
		// The old exclusive end becomes the new first day before endOfMonth advances.
		startMonth.setTime(endOfMonth.getTime());
		endOfMonth.add(Calendar.MONTH, 1);
		
		calendar  
	        .init(startMonth.getTime(), endOfMonth.getTime())
	        .withSelectedDate(startMonth.getTime());
		
        // The list reloads only when the new first day differs from the listed day.
        if (TextUtils.isEmpty(postDate) || !postDate.equals(DateUtil.dateToString(DATETIME_FORMAT, startMonth.getTime()))) {
			
	        ResetList();
	        
			postDate = DateUtil.dateToString(DATETIME_FORMAT, startMonth.getTime());
			new LoadRecruitmentDayListTask().execute();	
		}
		
        isLoading = false;
	}
	
	/**
	 * Moves the window back one month; at monthChange 0 it does nothing.
	 */
	public void GoPrevMonth() {
		
		isLoading = true;
		
		if (monthChange > 0) {
			monthChange--;
			
			Calendar startMonth = Calendar.getInstance();
			startMonth.setTime(endOfMonth.getTime());
			// Two months back from the old end is the first day of the previous month; e.g. end 1
			// May gives start 1 March, and endOfMonth then becomes 1 April.
			startMonth.add(Calendar.MONTH, -2);
			
			endOfMonth.add(Calendar.MONTH, -1);
			
			// Returning to the current month selects today and clears postDate, so the request
			// matches the first load and again refreshes the highlights.
			if (monthChange == 0) {
				
				calendar  
			        .init(startMonth.getTime(), endOfMonth.getTime())
			        .withSelectedDate(new Date());
				
				// If today is already the listed day, nothing is reloaded.
				if (TextUtils.isEmpty(postDate) || !postDate.equals(DateUtil.dateToString(DATETIME_FORMAT, new Date()))) {
			        ResetList();
			        
					postDate = null;
					new LoadRecruitmentDayListTask().execute();	
				}
			} else {
			
				calendar  
			        .init(startMonth.getTime(), endOfMonth.getTime())
			        .withSelectedDate(startMonth.getTime());
			
		        if (TextUtils.isEmpty(postDate) || !postDate.equals(DateUtil.dateToString(DATETIME_FORMAT, startMonth.getTime()))) {
		        	ResetList();
			        
					postDate = DateUtil.dateToString(DATETIME_FORMAT, startMonth.getTime());
					new LoadRecruitmentDayListTask().execute();	
				}
			}
		}
		
		isLoading = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen resumes a screen view is sent to analytics.
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.RecruitmentDayActivity), getActivity());
	}
	
	//listener for swipe gesture detection
	private class SwipeGestureDetector extends SimpleOnGestureListener {
        /**
         * Minimum horizontal travel, in pixels, for a fling to count as a month swipe.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        /**
         * A fling that drifts more than this many pixels vertically is ignored.
         */
        private static final int SWIPE_MAX_OFF_PATH = 200;
        /**
         * Minimum horizontal fling speed, in pixels per second.
         */
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                // Positive when the finger moved left; e.g. from x 400 to x 250 gives 150, beyond
                // 120, so with enough speed the next month is shown.
                float diff = e1.getX() - e2.getX();

                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;

                // No month change while a page is loading, matching the arrow handler.
                if (isLoading || loadingMore) {
                	return false;
                }
                
                // Right to left swipe
                if(diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	GoogleAnalyticsUtil.SendEvent(getString(R.string.RecruitmentDayActivity) , "Swipe");
                	GoNextMonth();
                	
                } else // Left to right swipe
                	if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                		GoogleAnalyticsUtil.SendEvent(getString(R.string.RecruitmentDayActivity) , "Swipe");
                		GoPrevMonth();
                		
                	}
            } catch (Exception ex) {
				// Any exception during handling is reported to analytics and the fling is treated
				// as unhandled.
				GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
            }
            // False is returned even after a month change, so the fling is never reported as
            // consumed.
            return false;
        }
    }

	/**
	 * Adds to each LazyArrayAdapter row a stack of location entries, date ranges, a mail text tag
	 * and a click that opens the detail screen.
	 */
	public class MyArrayAdapter extends LazyArrayAdapter {

		public MyArrayAdapter(Activity activity,
				ArrayList<Map<String, Object>> list, int layout, String[] from,
				int[] to) {
			super(activity, list, layout, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			// Reads the row from the fragment's current adapter, the one ResetList last created.
			Map<String, Object> map = listItemAdapter.getItem(position);
			
			LinearLayout detailLayout = (LinearLayout) view.findViewById(R.id.recruitmentDayListview_detail_layout);
			// Recycled rows still hold the previous row's entries, so they are cleared first.
			detailLayout.removeAllViews();
			
			@SuppressWarnings("unchecked")
			ArrayList<Map<String,Object>> detailList = (ArrayList<Map<String,Object>>) map.get("DetailList");
			
			String orderId = null, orderIdList = null;
			
			String emailDetail = "";
			
			boolean firstTime = true;
			
			for (Map<String, Object> detail: detailList){
				// A divider goes before every entry except the first, so n entries get n - 1
				// dividers.
				if (!firstTime){
					// add horizontal line to seperate each date
					View hr = new View(getActivity());
					// One pixel high and full width, inset 10dp on each side.
					LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
					lp.setMargins(UnitConverter.dip2px(getActivity(), 10), 0, UnitConverter.dip2px(getActivity(), 10), 0);
					hr.setLayoutParams(lp);
					
					hr.setBackgroundColor(getResources().getColor(R.color.lightGray));
					detailLayout.addView(hr);
				}

				View detailView = LayoutInflater.from(getActivity()).inflate(R.layout.recruitmentday_listview_detail_item, null);
				
				if (detail.get("TimeInfo") != null){
					((TextView)detailView.findViewById(R.id.recruitmentDayListview_tv_time)).setText(detail.get("TimeInfo").toString());
				}
				
				if (detail.get("Descriptions") != null){
					((TextView)detailView.findViewById(R.id.recruitmentDayListview_tv_description)).setText(detail.get("Descriptions").toString());
				}
				
				// Builds text like "May 03" for a single day, "May 03-05" within one month, or
				// "May 30-June 02" across months; if StartDate does not parse, the text stays null
				// and the end date is not read.
				if (detail.get("StartDate") != null) {
					
					Date startDate = DateUtil.stringToDate("yyyy-MM-dd", detail.get("StartDate").toString());
					String startMonth = "", startDay = "";
					String dateString = null;
					if (startDate != null) {
						startMonth = DateUtil.dateToString("MMMM", startDate);
						startDay = DateUtil.dateToString("dd", startDate);
						
						dateString = startMonth + " " + startDay;
					}
					
					if (detail.get("EndDate") != null) {
						Date endDate = DateUtil.stringToDate("yyyy-MM-dd", detail.get("EndDate").toString());
						
						if (startDate != null) {
							String endMonth = DateUtil.dateToString("MMMM", endDate);
							String endDay = DateUtil.dateToString("dd", endDate);
							
							if (startMonth.equals(endMonth)) {
								if (!startDay.equals(endDay))
									dateString += "-" + endDay;
							} else
								dateString += "-" + endMonth + " " + endDay;
						}
					}
					
					((TextView)detailView.findViewById(R.id.recruitmentDayListview_tv_date)).setText(dateString);
				}
				
				// All entries of a row come from the same company and carry the same OrderId and
				// OrderIdList, so keeping the last one loses nothing.
				orderId = detail.get("OrderId").toString();
				orderIdList = detail.get("OrderIdList").toString();
				
				// The descriptions, one per line, form the mail text; it rides on the view tag and
				// is read back at click time.
				emailDetail += detail.get("Descriptions").toString() + "\n";
				
				detailLayout.addView(detailView);
				
				firstTime = false;
			}
			
			view.setTag(emailDetail);
			
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.listview_item_selector));
			
			final String finalOrderId = orderId, finalOrderIdList = orderIdList;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the detail screen with the company's order id, its comma-joined id
					// list and the mail text.
					Intent intent = new Intent(getActivity(), RecruitmentDayDetailActivity.class);
					intent.putExtra("OrderId", finalOrderId);
					intent.putExtra("OrderIdList", finalOrderIdList);
					intent.putExtra("EmailDetail", v.getTag().toString());
					getActivity().startActivity(intent);
				}
			});

			return view;
		}
	}
	
	private class LoadRecruitmentDayListTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Holds any failure from the background step so onPostExecute can report it on the UI
		 * thread.
		 */
		Exception ex;

		@Override
		protected void onPreExecute() {
			((BaseActivity) getActivity()).showLoadView(99);
			// Keeps the footer visible while this load runs.
			footView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stops a second request while another load is in flight.
			if (loadingMore)
				return null;

			loadingMore = true;
			// Increment before the request: from -1 the first call asks for page 0.
			pageNo++;
			
			// A fresh buffer so only this page's rows are appended to the adapter.
			recruitmentDayList = new ArrayList<Map<String, Object>>();
			
			JSONObject rootJson;
			try {

				// Three POST fields: v=2, dt set to the chosen day, and the zero-based page.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("v", "2"));
				nameValuePairs.add(new BasicNameValuePair("dt", postDate));
				nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(pageNo)));
	
				String jsonStr = HttpUtil.getInstance().syncPostString(SITE_URL, NameValuePairListConverter.toMap(nameValuePairs));
				rootJson = (JSONObject) new JSONTokener(jsonStr).nextValue();
				
				// A missing Total, PageCount, ImageBasePath or RecruitmentDays key throws and ends
				// the load through the outer catch.
				total = rootJson.getInt("Total");
				pageCount = rootJson.getInt("PageCount");
				String baseUrl = rootJson.getString("ImageBasePath");
				
				JSONArray jobListJsonArray = rootJson.getJSONArray("RecruitmentDays");
				
				try {
					// Highlights refresh only on undated loads and first-of-month loads, which
					// covers the first load and every month step; a tap on a day 01 also refreshes
					// them.
					if (TextUtils.isEmpty(postDate) || postDate.endsWith("01")) {
						
						dateList = new ArrayList<Date>();
						
						// String set of the days that have events; the filter below lets only
						// these days be selected.
						final Set<String> dateSet = new TreeSet<String>();
						
						JSONArray dateListJsonArray = rootJson.getJSONArray("ExistingDay");
						for (int x = 0, dateLen = dateListJsonArray.length(); x < dateLen; x++) {
							
							// An entry that fails to read is reported and skipped; the rest still
							// apply.
							try {
								String dateStr = dateListJsonArray.getString(x);
								
								dateList.add(DateUtil.stringToDate(DATETIME_FORMAT, dateStr));
								dateSet.add(dateStr);
							} 
							catch (Exception ex)
							{
								GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
							}
						}
						
						// Calendar changes are made on the UI thread because this runs in the
						// background.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								calendar.highlightDates(dateList);
								
								calendar.setDateSelectableFilter(
										new DateSelectableFilter() {
									@Override
									public boolean isDateSelectable(Date date) {
										return dateSet.contains(DateUtil.dateToString(DATETIME_FORMAT, date));
									}
								});
								
								// Taps on days outside the set are ignored.
								calendar.setOnInvalidDateSelectedListener(
									new OnInvalidDateSelectedListener() {	
										@Override
										public void onInvalidDateSelected(Date date) {}
									}
								);
							}
						});
					}
				} catch (Exception ex) { ex.printStackTrace(); }
				
				for (int i = 0; i < jobListJsonArray.length(); i++) {
					JSONObject jobJq = jobListJsonArray.getJSONObject(i);

					ArrayList<Map<String,Object>> detailList = new ArrayList<Map<String,Object>>();
					
					// A company with null or no Locations is not listed.
					if (!jobJq.isNull("Locations") && jobJq.getJSONArray("Locations").length() > 0) {
						JSONArray detailsJsonArray = jobJq.getJSONArray("Locations");
						for (int j = 0; j < detailsJsonArray.length(); j++) {
							JSONObject detailJq = detailsJsonArray.getJSONObject(j);
							
							// A new map for each location, holding the company's logo, name, order
							// ids and this location's time, dates and address.
							map = new HashMap<String, Object>();
							map.put("Src", baseUrl + jobJq.getString("LogoSrc"));
							
							if (jobJq.getString("Company") != null)
								map.put("Name", jobJq.getString("Company").replace("<br/>", " "));
							
							map.put("OrderId", jobJq.getString("OrderId"));
							map.put("TimeInfo", detailJq.getString("TimeInfo"));
							map.put("StartDate", detailJq.getString("StartDate"));
							map.put("EndDate", detailJq.getString("EndDate"));
							map.put("Descriptions", detailJq.getString("MapAddress"));
							
							JSONArray postIdJsonArray = jobJq.getJSONArray("OrderIdList");
							
							String orderIdList = "";
							
							// Ids are joined with a trailing comma; two ids a and b give "a,b,".
							for (int k = 0; k < postIdJsonArray.length(); k++) {
								orderIdList += postIdJsonArray.getString(k) + ",";
							}
							
							map.put("OrderIdList", orderIdList);
							
							detailList.add(map);
						}
						
						// One row per company: the last location's map also carries the full
						// DetailList, so a company with two locations yields one row whose map is
						// the second location's, listing both entries.
						map.put("DetailList", detailList);
						recruitmentDayList.add(map);
					}
				}

			} catch (Exception e) {
				// The page's buffer is left as parsed so far and nothing is appended;
				// onPostExecute shows the error instead.
				ex = e;
				return null;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// If the fragment has been detached, no views are touched.
			if (getActivity() == null){return;}
			
			((BaseActivity) getActivity()).hideLoadView();

			// When no load is marked in progress there is nothing to show.
			if (!loadingMore)
				return;

			if (ex != null) {
				// Report Error
				ToastHelper.MakeLongText("Fail to Read Jobs: " + ex.getLocalizedMessage());
				// pageNo stays advanced, so the next scroll-triggered load requests the following
				// page.
				loadingMore = false;
				return;
			}

			// Total counts all matches, not this page, so the empty message appears only when the
			// day has no rows at all.
			if (total < 1) {
				listview.setVisibility(View.GONE);
				findViewById(R.id.recruitmentDay_noRecordText).setVisibility(View.VISIBLE);
			} else {
				listview.setVisibility(View.VISIBLE);
				findViewById(R.id.recruitmentDay_noRecordText).setVisibility(View.GONE);
			}

			// last page reached: drop the loading footer
			if (pageNo == pageCount - 1) {
				// Without the footer the scroll listener's isShown test fails, so paging stops
				// until ResetList adds it back.
				listview.removeFooterView(footView);
				footView.setVisibility(View.GONE);
			}

			if (recruitmentDayList != null && recruitmentDayList.size() > 0) {
				for (int i = 0; i < recruitmentDayList.size(); i++) {
					// Appends this page's rows after those already shown.
					listItemAdapter.add(recruitmentDayList.get(i));
				}
			}

			listItemAdapter.notifyDataSetChanged();
			// Cleared last so the scroll listener can start the next page only after this page is
			// shown.
			loadingMore = false;
		}
	}
}
