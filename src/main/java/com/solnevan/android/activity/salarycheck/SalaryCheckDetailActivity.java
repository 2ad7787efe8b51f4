/*
 * Shows the salary check figures for one job category, whose id and display name arrive as the
 * "ID" and "NAME" intent extras. onCreate reads the extras first, because the header text and the
 * more-jobs button label both use the name. It then builds the list and its footer, and only then
 * starts the download, because the response callback writes into those footer views. The callback
 * prepends a synthetic header row to the server items and binds a pinned-section adapter that
 * reads checkItems by position. onClickMoreJob opens the job listing filtered by the same category
 * id.
 */
package com.solnevan.android.activity.salarycheck;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.UrlImageViewUtil;
import com.solnevan.android.utils.view.PinnedSectionListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalaryCheckDetailActivity extends BaseActivity {
	
	/**
	 * Key that marks the synthetic header object; only an entry holding true under this key is
	 * treated as a section.
	 */
	private static final String IS_SECTION = "isSection";
	/**
	 * View type of the pinned header row; every other row is type 0, and getViewTypeCount returns
	 * 2, so types must stay within 0..1.
	 */
	private static int SECTION = 1;
	
	private ListView listView;
	private View footerView;
	private ImageView sourceImage;
	private ImageView recruitLogo;
	private TextView noteText;
	
	private TextView moreJobsButton;

	/**
	 * After a successful load, index 0 is the synthetic header and server item i sits at index
	 * i+1.
	 */
	private JSONArray checkItems;
	private String checkId;
	private String checkName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.salary_check_detail);

		initData();
		initViews();
		loadData();
				
	}

	private void initData() {
	    this.checkId = getIntent().getStringExtra("ID");
	    this.checkName = getIntent().getStringExtra("NAME");
	}
	
	private void initViews() {
		((TextView) findViewById(R.id.salaryCheckDetail_header_text)).setText(this.checkName);
		
		this.moreJobsButton = (TextView) findViewById(R.id.interestedJobsBtn);
		this.moreJobsButton.setText(getString(R.string.more) + this.checkName + getString(R.string.related_jobs));
		
		this.listView = (ListView) this.findViewById(R.id.listView);
		this.listView.setSelector(R.color.transparent_white);

		// The footer is added before any adapter is set, as older ListView versions require for
		// addFooterView.
		this.footerView = getLayoutInflater().inflate(R.layout.salary_check_detail_footerview, null);
		this.noteText = (TextView) this.footerView.findViewById(R.id.noteText);
		
		this.sourceImage = (ImageView) this.footerView.findViewById(R.id.sourceImage);
		this.recruitLogo = (ImageView) this.footerView.findViewById(R.id.recruitLogo);
		
		// INVISIBLE keeps the space of both image blocks; each block is shown only from its
		// image-load callback in loadData.
		this.footerView.findViewById(R.id.HKICPM_layout).setVisibility(View.INVISIBLE);
		this.footerView.findViewById(R.id.recruitLogo_layout).setVisibility(View.INVISIBLE);
		
		this.listView.addFooterView(this.footerView);
		
	}
	
	private void loadData() {
		this.showLoadView();
		
		StringBuilder url = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_SALARY_CHECK));
		try {
		    // The base URL is expected to already carry a query string, since the category
		    // parameter is joined with "&" rather than "?".
		    url.append(String.format("&%s=%s", "salaryCheckJobCategory", this.checkId));
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("appVersion", AppInfo.getVersionName(this));
		
		HttpUtil.getInstance().httpGetString(url.toString(), headerMap, new HttpUtil.OnFinishListenerRunInActivity(this) {
			
			@Override
			public void onFinish(String response) {
				// An empty response shows the network error; a JSON parse failure is only logged
				// and leaves the list without an adapter. hideLoadView runs on both paths.
				if(!TextUtils.isEmpty(response)) {
					try {
					    JSONObject json = new JSONObject(response);
						checkItems = json.getJSONArray("SalaryCheckItems");
						
						// Prepend a pinned section header row to the items
						JSONObject section = new JSONObject();
						section.put(IS_SECTION, true);
						JSONArray sectionlist = new JSONArray();
						sectionlist.put(section);
						// Copies the server items after the header, so for example 3 server items
						// become an array of 4 with the header at index 0.
						for(int i = 0; i < checkItems.length(); i++) {
							sectionlist.put(checkItems.getJSONObject(i));
						}
						checkItems = sectionlist;
						
						if(json.has("RemarkText")) {
						    String remarkText = json.getString("RemarkText");
						    if(!TextUtils.isEmpty(remarkText)) {
						        noteText.setText(remarkText);
						    }
						}
						
						
						// Each source image is optional, and its surrounding layout turns visible
						// only once the drawable has actually been delivered.
						if(json.has("SourceImageFullLink") && !TextUtils.isEmpty(json.getString("SourceImageFullLink"))) {
						    String imageUrl = json.getString("SourceImageFullLink");
						    UrlImageViewUtil.setUrlDrawable(sourceImage, imageUrl,
						            drawable -> footerView.findViewById(R.id.HKICPM_layout).setVisibility(View.VISIBLE));
						}
						
						if(json.has("SourceImageFullLink2") && !TextUtils.isEmpty(json.getString("SourceImageFullLink2"))) {
						    String imageUrl = json.getString("SourceImageFullLink2");
						    UrlImageViewUtil.setUrlDrawable(recruitLogo, imageUrl,
						            drawable -> footerView.findViewById(R.id.recruitLogo_layout).setVisibility(View.VISIBLE));
						}
						
						// The header is always added, so this check passes whenever parsing
						// reached this point, even with zero server items; the list then shows
						// just the header row.
						if(checkItems != null && checkItems.length() > 0) {
						    listView.setAdapter(new Adapter());
						}
						
					} catch(JSONException e) {
						e.printStackTrace();
					}
				} else {
					showNetworkError(true);
				}
				hideLoadView();
			}
		}, null);
	}
	
	/**
	 * Passes the category to the job listing as a "PARAMS" map, with searchPath "C" and jobCatId
	 * set to the checkId.
	 */
	public void onClickMoreJob(View v) {
	    Intent intent = new Intent(this, JobSectionListFragmentActivity.class);
	    HashMap<String, String> params = new HashMap<>();
	    params.put("searchPath", "C");
	    params.put("jobCatId", this.checkId);
        intent.putExtra("PARAMS", params);
        intent.putExtra("title", this.checkName);
        this.startActivity(intent);
	}
	
	/**
	 * Rows map directly onto checkItems indices, since the header is part of the array itself.
	 */
	private class Adapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
		
		@Override
		public int getCount() {
			return checkItems.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row layout is inflated only when no recycled view is offered, and its child views
			// are cached in a Holder stored as the tag.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.salary_check_detail_item, null);
				Holder holder = new Holder();
				holder.jobTitle = (TextView) convertView.findViewById(R.id.jobTitle);
				holder.experience = (TextView) convertView.findViewById(R.id.experience);
				holder.qualification = (TextView) convertView.findViewById(R.id.qualification);
				holder.salary = (TextView) convertView.findViewById(R.id.salary);
				holder.divider = convertView.findViewById(R.id.salaryCheckDetail_divider);

				convertView.setTag(holder);
			}
			
			Holder holder = (Holder) convertView.getTag();
			// The header row uses the same layout with bold text and none of its fields are filled
			// here. Because header and items report different view types, a bold header view is
			// never recycled into an item row.
			if (this.isSection(position)) {
                holder.jobTitle.setTypeface(null, Typeface.BOLD);
                holder.experience.setTypeface(null, Typeface.BOLD);
                holder.salary.setTypeface(null, Typeface.BOLD);
			} else {
	            // Odd positions get the striped background. With the header at 0, the first server
	            // item (position 1) is striped, position 2 is not, and so on.
	            if(position % 2 == 1) {
	                convertView.setBackgroundResource(R.drawable.listview_selected_bg);
	            } else {
	                convertView.setBackgroundResource(R.color.transparent_white);
	            }
	            
	            try {
                    // The outer catch only covers an entry that is not a JSON object.
                    JSONObject item = checkItems.getJSONObject(position);
	                // Each field is read on its own, so a missing key blanks only that field.
	                try {holder.jobTitle.setText(item.getString("JobTitle"));}catch(JSONException e) {holder.jobTitle.setText("");}
	                try {holder.experience.setText(item.getString("WorkExp"));}catch(JSONException e) {holder.experience.setText("");}
	                try {holder.qualification.setText(item.getString("Qualification"));}catch(JSONException e) {holder.qualification.setText("");}
	                try {holder.salary.setText(item.getString("SalaryRange"));}catch(JSONException e) {holder.salary.setText("");}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	            // Item rows hide the divider; the header row keeps whatever visibility the layout
	            // sets.
	            holder.divider.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		private class Holder {
			TextView jobTitle;
			TextView experience;
			TextView qualification;
			TextView salary;
			View divider;
		}

		@Override
		public int getItemViewType(int position) {
			// An entry that lacks the key, holds false, or cannot be read as an object falls
			// through to type 0.
			try {
				JSONObject jsonObject = checkItems.getJSONObject(position);
				if (jsonObject.has(IS_SECTION)) {
					return jsonObject.getBoolean(IS_SECTION) ? SECTION : 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == SECTION ;
		}
		
		public boolean isSection(int position) {
			// Funnels through the view type, so the pinned check and the header check cannot
			// disagree.
			return this.isItemViewTypePinned(this.getItemViewType(position));
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // The screen name is suffixed with the category name, so each category is reported as its
	    // own screen.
	    GoogleAnalyticsUtil.SendScreenView(getString(R.string.SalaryCheckDetailActivity) + "_" + this.checkName, this);
	}
}
