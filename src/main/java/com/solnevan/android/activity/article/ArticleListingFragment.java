/*
 * Shows a cover flow of magazine issues as the header of a list that holds the articles of the
 * chosen issue. onActivityCreated builds the list, header and adapter, then posts
 * LoadArticleListing, which fetches the issue list as JSON through HttpUtil.
 * SetArticleListByMagazine parses every issue into magazineList, fills the articles of the first
 * issue and then attaches the cover flow adapters. Selecting a cover calls initArticleList for
 * that position. magazineJsonArray, magazineList, articleList and current_IssueDate are shared by
 * the load, the adapters and the click handler, and the banner follows onResume, onPause and
 * onDestroy.
 */
package com.solnevan.android.activity.article;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cbo.util.ToastHelper;
import cbo.util.XLogger;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.banner.BannerDelegated;
import com.solnevan.android.adapter.LazyArrayAdapter;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.UnitConverter;
import com.solnevan.android.utils.UrlImageViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ArticleListingFragment extends BaseFragment {

	private static final String TAG = "ArticleListingActivity";
	
	/**
	 * The ISSUE_* keys and ARTICLES are read from each issue object and the ARTICLE_* keys from
	 * each article; ARTICLE_TITLE, ARTICLE_CATEGORY and ARTICLE_IMAGEURL are also the map keys the
	 * list adapter binds to views.
	 */
	private static final String ISSUE_NO = "IssueNo";
	private static final String ISSUE_DATE = "IssueDate";
	private static final String COVER_IMAGE_URL = "CoverImageUrl";
	private static final String ARTICLE_IMAGE_BASE_PATH = "ArticleImageBasePath";
	private static final String ARTICLES = "Articles";
	private static final String ARTICLE_ID = "Id";
	private static final String ARTICLE_TITLE = "Title";
	private static final String ARTICLE_CATEGORY = "Category";
	private static final String ARTICLE_IMAGEURL = "ImageUrl";

	/**
	 * Set to an empty string before each load and overwritten by getItemId with the issue number
	 * of whatever position the cover flow asks about.
	 */
	private String issueNo;
	/**
	 * The parsed response; its indexes match magazineList and the cover flow positions, which
	 * onItemSelected relies on.
	 */
	private JSONArray magazineJsonArray;
	private ArrayList<Map<String, Object>> articleList = null;
	/**
	 * Scratch map reused by both parse loops and by getView, so its value is only meaningful right
	 * after it is assigned.
	 */
	private HashMap<String, Object> map = null;

	private LinearLayout headerView = null;
	private ListView listview = null;
	private CoverFlow coverflow = null;

	private ArrayList<Map<String, Object>> magazineList = new ArrayList<Map<String, Object>>();	
	private String current_IssueNo = null;
	/**
	 * Date of the issue on show; it goes to the top control bar and to every opened article as its
	 * "Date" extra.
	 */
	private String current_IssueDate = null;
	private Boolean loading = false;
	private LazyArrayAdapter articleListItemAdapter = null;
	
	private String json = null;
	
	private BannerDelegated bannerDelegated = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent so addHeaderView can attach it to the list later.
		this.headerView = (LinearLayout) inflater.inflate(R.layout.article_listing_listview_headerview, null);
		return inflater.inflate(R.layout.article_listing_view, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		listview = (ListView) findViewById(R.id.articleListing_listview);
		// The header is added before setAdapter, the order older ListView versions require.
		listview.addHeaderView(headerView);
		coverflow = (CoverFlow) headerView
				.findViewById(R.id.articleListing_coverflow);

		this.bannerDelegated = new BannerDelegated(getActivity(), "C");
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by one because of the header view, which opens nothing
				if (position == 0)
					return;
				// Positions count the header, so tapping the first article gives position 1 and
				// adapter index 0.
				Map<String, Object> map = articleListItemAdapter.getItem(position - 1);
				// initArticleList stores the id under "ArticleId" as a String, not under
				// ARTICLE_ID, which is why the cast to String holds.
				String articleId = (String) map.get("ArticleId");
				Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
				intent.putExtra("ArticleId", articleId);
				intent.putExtra("Title", (String) map.get("Title"));
				intent.putExtra("Category", (String) map.get("Category"));
				// When an article has no image the map holds the Integer id of
				// R.drawable.no_image, so only real URL strings are passed on.
				if(map.get("ImageUrl") instanceof String) {
					intent.putExtra("ImageUrl", (String) map.get("ImageUrl"));
				} 
				intent.putExtra("Date", current_IssueDate);
				startActivity(intent);
			}
		});

		articleList = new ArrayList<Map<String, Object>>();
		// The keys pair with the view ids by order: title to the title label, category to the
		// category label, image URL to the image view.
		articleListItemAdapter = new LazyArrayAdapter(getActivity(), articleList,
				R.layout.article_listing_listview_container, new String[] {
						ARTICLE_TITLE, ARTICLE_CATEGORY, ARTICLE_IMAGEURL },
				new int[] { R.id.articleListing_lbl_articleTitle,
						R.id.articleListing_lbl_category,
						R.id.articleListing_img_articleImage });
		listview.setAdapter(articleListItemAdapter);

		// Posting to the list view defers the request until the message queue reaches it, after
		// onActivityCreated has returned.
		if (!loading && current_IssueNo == null) {
			listview.post(new Runnable() {
				@Override
				public void run() {
					issueNo = "";
					LoadArticleListing();
				}
			});
		}

		super.onActivityCreated(savedInstanceState);
	}

	private void LoadArticleListing() {
		// Disabled so no cover can be selected while the data is replaced; only
		// SetArticleListByMagazine enables it again, so an empty response leaves it disabled.
		coverflow.setEnabled(false);
		if (getActivity() == null)
			return;
		
		((BaseActivity) getActivity()).showLoadView();

		
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_ARTICLE_MAGAZINE_ISSUE_LIST), null,
				new HttpUtil.OnFinishListener() {
					
					@Override
					public void onFinish(String result) {
						
						// The response can arrive after the fragment has been detached, when there
						// is no activity to update. An empty result leaves the current list
						// untouched and only ends the loading view.
						if (getActivity() == null)
							return;
						if (!TextUtils.isEmpty(result)) {
							json = result;
							SetArticleListByMagazine();
						} else {
							((BaseActivity) getActivity()).hideLoadView();
						}
					}
				}, null);


	}

	private void SetArticleListByMagazine() {
		try {

			// nextValue returns a JSONObject when the response is an object, so the cast throws
			// ClassCastException, which is caught below.
			magazineJsonArray = (JSONArray) new JSONTokener(json).nextValue();

			// select whole list of magazines
			magazineList = new ArrayList<Map<String, Object>>();
			// Every issue must carry all five keys; a missing one makes getString or getJSONArray
			// throw and stops the whole parse.
			for (int i = 0; i < magazineJsonArray.length(); i++) {
				JSONObject joo = magazineJsonArray.getJSONObject(i);

				map = new HashMap<String, Object>();
				map.put(ISSUE_NO, joo.getString(ISSUE_NO));
				map.put(ISSUE_DATE, joo.getString(ISSUE_DATE));
				String coverImageUrl = joo.getString(COVER_IMAGE_URL);
				map.put(COVER_IMAGE_URL, coverImageUrl);
				map.put(ARTICLE_IMAGE_BASE_PATH, joo.getString(ARTICLE_IMAGE_BASE_PATH));
				map.put(ARTICLES, joo.getJSONArray(ARTICLES));

				magazineList.add(map);
			}

			// Index 0 is taken as the current issue; an empty array makes getJSONObject(0) throw
			// JSONException and ends in the toast.
			JSONObject currentIssue = magazineJsonArray.getJSONObject(0);
			initArticleList(currentIssue);
			current_IssueDate = currentIssue.getString(ISSUE_DATE);
		} catch (ClassCastException e) {
			ToastHelper
					.MakeShortText("Fail to Read Articles: [" + e.getLocalizedMessage() + "]");
		} catch (JSONException e) {
			ToastHelper
					.MakeShortText("Fail to Read Articles: [" + e.getLocalizedMessage() + "]");
		}

		// Runs even after a parse failure, so the cover flow shows the issues collected before the
		// failure, or the previous list when the response was not an array.
		coverflow.setScrollingEnabled(true);
		// call coverflow adapter
		coverflow.setAdapter(new MyCoverFlowAdapter(getActivity()));

		// call coverflow select adapter
		coverflow.setOnItemSelectedListener(new MyCoverFlowSelectAdapter());
		coverflow.setEnabled(true);

		
		((TextView) findViewById(R.id.controlBar_top)).setText(current_IssueDate);
		((BaseActivity) getActivity()).hideLoadView();

	}

	private void initArticleList(JSONObject currentIssue)
			throws JSONException {
		JSONArray articles = currentIssue.getJSONArray(ARTICLES);
		articleList.clear();
		for (int i = 0; i < articles.length(); i++) {
			JSONObject joo = articles.getJSONObject(i);
			map = new HashMap<String, Object>();
			// The id is read as an int and stored as a String to match the cast in the click
			// handler.
			map.put("ArticleId", String.valueOf(joo.getInt(ARTICLE_ID)));
			map.put(ARTICLE_TITLE, joo.getString(ARTICLE_TITLE));
			map.put(ARTICLE_CATEGORY, joo.getString(ARTICLE_CATEGORY));
			// Articles with an empty image name get the no_image drawable id; otherwise the URL is
			// the issue base path joined to the name, so base "p/" and name "a.jpg" give
			// "p/a.jpg".
			if (joo.getString(ARTICLE_IMAGEURL) == null
					|| joo.getString(ARTICLE_IMAGEURL).equals("")) {
				map.put(ARTICLE_IMAGEURL, R.drawable.no_image);
			} else {
				String articleImageUrl = currentIssue.getString(ARTICLE_IMAGE_BASE_PATH)
						+ joo.getString(ARTICLE_IMAGEURL);
				map.put(ARTICLE_IMAGEURL, articleImageUrl);
			}
			articleList.add(map);
		}
		// The list was cleared and refilled in place, so the adapter is notified only after the
		// loop finishes.
		articleListItemAdapter.notifyDataSetChanged();
		listview.setVisibility(View.VISIBLE);

	}

	private class MyCoverFlowAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public MyCoverFlowAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			XLogger.d(TAG, "Count: "+ magazineList.size());
			return magazineList.size();
		}

		@Override
		public Object getItem(int position) {
			return magazineList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// The issue number is parsed as a long; a missing or "null" value gives 0, while other
			// non-numeric text throws NumberFormatException.
			issueNo = (String) magazineList.get(position).get(ISSUE_NO);
			if( issueNo == null || issueNo.equalsIgnoreCase("null") ){
				issueNo = "0";
			}
			return Long.parseLong(issueNo);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			
			XLogger.getInstance().log(Log.ERROR, TAG, "getView:position:" + position);
			// Content is bound only when a new view is inflated; a recycled convertView is
			// returned as it is.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cover_flow_item, null);
				
				ImageView coverFlowImage = (ImageView) convertView.findViewById(
						R.id.coverflow_image);
				// A tag on the image view in the layout selects the size: any tag uses the 600dp
				// width and height, no tag uses cover_width and cover_height, each converted from
				// dp to pixels.
				if(coverFlowImage.getTag() != null){
					if(coverFlowImage.getTag().equals("sw600dp")){
						convertView.setLayoutParams(new Gallery.LayoutParams(UnitConverter.dip2px(
								getActivity(),
								getResources().getInteger(R.integer.cover_width_600dp)),
								UnitConverter.dip2px(
										getActivity(),
										getResources().getInteger(R.integer.cover_height_600dp))));
					}else{
						convertView.setLayoutParams(new Gallery.LayoutParams(UnitConverter.dip2px(
								getActivity(),
								getResources().getInteger(R.integer.cover_width_600dp)),
								UnitConverter.dip2px(
										getActivity(),
										getResources().getInteger(R.integer.cover_height_600dp))));
					}
				}else{
					convertView.setLayoutParams(new Gallery.LayoutParams(UnitConverter.dip2px(
							getActivity(),
							getResources().getInteger(R.integer.cover_width)),
							UnitConverter.dip2px(
									getActivity(),
									getResources().getInteger(R.integer.cover_height))));
				}

				// Reuses the shared map field to read the cover URL and date of this position.
				map = (HashMap<String, Object>) magazineList.get(position);
				String coverImageUrl = (String) map.get(COVER_IMAGE_URL);
				UrlImageViewUtil.setUrlDrawable(coverFlowImage, 
						coverImageUrl, getResources().getDrawable(R.drawable.no_image));
				
				// set issue date to cover flow

				String issueDate = (String) map.get(ISSUE_DATE);
				TextView txt = (TextView) convertView
						.findViewById(R.id.coverflow_txt);
				// A missing date or the text "null" is shown as "--/--/--".
				if (issueDate != null
						&& !issueDate.equalsIgnoreCase("null")) {
					txt.setText(issueDate);
				} else {
					txt.setText("--/--/--");
				}
			}

			return convertView;
		}

	}

	private class MyCoverFlowSelectAdapter implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			XLogger.d(TAG, "onItemSelected(position:" + position + ")");
			JSONObject currentIssue;
			try {
				// The cover flow position indexes the parsed array directly, in the same order as
				// magazineList.
				currentIssue = magazineJsonArray.getJSONObject(position);
				initArticleList(currentIssue);
				current_IssueDate = currentIssue.getString(ISSUE_DATE);
				((TextView) findViewById(R.id.controlBar_top)).setText(current_IssueDate);
			} catch (JSONException e) {
				// initArticleList clears the list before parsing, so a failure here can leave the
				// list empty or only partly filled.
				e.printStackTrace();
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// A screen view is reported on every resume, not only on the first.
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.ArticleListingActivity), getActivity());
		//for banner ads
		if( this.bannerDelegated != null ){
			// The banner is created in onActivityCreated, so the null check covers lifecycle calls
			// that come before it exists.
			this.bannerDelegated.restart();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		//for banner ads
		if( this.bannerDelegated != null ){
			this.bannerDelegated.pause();
		}
	}
	
	@Override
	public void onDestroy(){
		//for banner ads
		if( this.bannerDelegated != null ){
			// On destroy the banner is only paused, the same call onPause makes.
			this.bannerDelegated.pause();
		}
		super.onDestroy();
	}

}
