/*
 * Fragment that lists job categories and opens the job list for the one tapped. onActivityCreated
 * loads the categories from the landing JSON, then wires the list to CategoryAdapter, then calls
 * super. A tap builds a parameter map with searchPath "C" and the category id, adds the category
 * name as the title, and starts JobSectionListFragmentActivity. The fragment also adds
 * category_menu to the options menu.
 */
package com.solnevan.android.activity.findjobs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.data.UserData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySearchActivity extends BaseFragment implements
		AdapterView.OnItemClickListener {

	public final static String K_CATEGORY_NAME = "K_CATEGORY_NAME";
	public final static String K_CATEGORY_ID = "K_CATEGORY_ID";
	public final static String K_FUNCTION_ID = "K_FUNCTION_ID";
	public final static String K_FUNCTION_INAME = "K_FUNCTION_INAME";

	protected final static String ID = "Id";
	protected final static String JOB_FUNCTIONS = "JobFunctions";
	protected final static String NAME = "Name";
	protected Button allBtn;

	/**
	 * Defaults to true, so rows keep their arrow; it is read only when a row is first inflated.
	 */
	protected boolean arrowVisible = true;
	protected boolean enableAll = true;
	protected ListView listView;

	protected JSONArray jsonArray;

	protected CategorySelectedListener categorySelectedListener;

	public JSONArray getJsonArray() {
		return jsonArray;
	}

	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root means the layout's root parameters are not resolved against
		// the container.
		return inflater.inflate(R.layout.category_search, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Data is loaded before the list is wired, so the adapter's first count already sees the
		// array.
		initData();
		initViews();
		super.onActivityCreated(savedInstanceState);
	}

	

	protected void initViews() {
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new CategoryAdapter());
		listView.setOnItemClickListener(this);
	}

	protected void initData() {
		// If the landing JSON is missing or lacks JobCategories.JobCategories, jsonArray stays
		// null and the list shows no rows.
		JSONObject obj = UserData.getLandingJson();
		if (obj != null) {
			try {
				 jsonArray = obj.getJSONObject("JobCategories").getJSONArray("JobCategories");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public interface CategorySelectedListener {
		void OnCategorySelected(int jobCatId, String catName, int jobFuncId,
				String funcName);
	}

	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (jsonArray != null) {
				return jsonArray.length();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row's holder is created only on first inflation; later calls reuse the tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.category_list_item, null);
				Holder holder = new Holder();
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.textView);
				convertView.setTag(holder);
				if (!arrowVisible)
					holder.arrow.setVisibility(View.INVISIBLE);
			}
			Holder holder = (Holder) convertView.getTag();

			// get data from json.
			if (jsonArray != null) {
				try {
					JSONObject obj = jsonArray.getJSONObject(position);
					// Unlike BaseCategoryActivity, the Name is shown as it is, with no special
					// text for id "0" and no need for an Id.
					String name = obj.getString(NAME);

					holder.titleTextView.setText(name);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		private class Holder {
			public TextView titleTextView;
			public ImageView arrow;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// A click can only come from an existing row, and rows exist only when jsonArray is
			// non-null.
			JSONObject catObj = jsonArray.getJSONObject(position);
			Intent i = new Intent(getActivity(),JobSectionListFragmentActivity.class);
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("searchPath", "C");
			// The Id is read as an int and turned back into a string, so an Id of 7 or "7" both
			// give "7". A non-numeric Id throws, which is printed, and nothing opens.
			param.put("jobCatId",  String.valueOf(catObj.getInt(ID)));
			i.putExtra("PARAMS", param);
			i.putExtra("title", catObj.getString("Name"));
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The category menu items are added before the superclass adds its own.
		inflater.inflate(R.menu.category_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
}
