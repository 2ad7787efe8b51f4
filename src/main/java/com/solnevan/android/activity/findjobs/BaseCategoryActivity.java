/*
 * Base screen that shows a JSON array of category objects as a list. onCreate runs initData before
 * initViews, so a subclass can fill jsonArray before the adapter is attached. initViews sets the
 * layout, binds CategoryAdapter and registers this activity for row clicks. initData and
 * onItemClick are empty hooks for subclasses to fill. The adapter reads jsonArray directly each
 * time it is asked, with no copy of its own.
 */
package com.solnevan.android.activity.findjobs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseCategoryActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	public final static String K_CATEGORY_NAME = "K_CATEGORY_NAME";
	public final static String K_CATEGORY_ID = "K_CATEGORY_ID";
	public final static String K_FUNCTION_ID = "K_FUNCTION_ID";
	public final static String K_FUNCTION_NAME = "K_FUNCTION_NAME";

	protected final static String ID = "Id";
	protected final static String JOB_FUNCTIONS = "JobFunctions";
	protected final static String NAME = "Name";

	/**
	 * arrowVisible is read only when a row view is first inflated; enableAll is not read in this
	 * class and is left to subclasses.
	 */
	protected boolean arrowVisible = false;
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This order matters: reversing it would attach the adapter before the data exists.
		initData();
		initViews();
	}

	protected void initViews() {
		setContentView(R.layout.category_search);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new CategoryAdapter());
		listView.setOnItemClickListener(this);
	}

	/**
	 * Empty here; subclasses override it to act on the tapped position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {


	}

	protected void initData() {


	}
	public interface CategorySelectedListener {
		void OnCategorySelected(int jobCatId, String catName,int jobFuncId, String funcName);
	}

	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null array gives an empty list rather than an exception.
			if (jsonArray != null) {
				return jsonArray.length();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from jsonArray by position, so getItem and getItemId return
			// placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A Holder is built only for a freshly inflated row. Recycled rows keep their tag and
			// the arrow visibility set when they were created.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.category_list_item, null);
				Holder holder = new Holder();
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.textView);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.categoryListItem_arrow);
				convertView.setTag(holder);
				if (!arrowVisible)
					holder.arrow.setVisibility(View.INVISIBLE);
			}
			Holder holder = (Holder) convertView.getTag();

			// get data from json.
			if (jsonArray != null) {
				try {
					JSONObject obj = jsonArray.getJSONObject(position);
					// Each row needs both Id and Name. If either is missing, the JSONException is
					// printed and the row keeps whatever text it already showed.
					String id = obj.getString(ID);
					String name = obj.getString(NAME);
					// id "0" stands for the "all" entry
					if (id.equals("0")) {
						holder.titleTextView.setText(getString(R.string.all));
					} else {
						holder.titleTextView.setText(name);
					}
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
}
