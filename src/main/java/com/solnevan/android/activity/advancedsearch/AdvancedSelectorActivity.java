/*
 * Lets the user pick one entry from a JSON array of {Id, Value} objects passed in the "json"
 * extra, and returns that entry's Id and Value as the "ID" and "NAME" result extras. initData
 * builds the list labels and uses "default_id" to find a preselected index into the full array. A
 * tap and a plain back press both end in finish, which reports whichever index is set. When
 * "enable_all" is false, the first array entry is hidden, so list positions are one less than
 * array indexes.
 */
package com.solnevan.android.activity.advancedsearch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	public final static String ID = "Id";
	public final static String VALUE = "Value";
	
	private JSONArray data;
	private boolean enableAll;
	
	private String[] itemNames;
	
	/**
	 * Index into the full data array, not into the list. -1 means nothing was chosen, and finish
	 * then returns RESULT_OK with no extras.
	 */
	private int checkIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_selector);
		
		initData();
		initViews();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    GoogleAnalyticsUtil.SendScreenView("AdvancedSearchSelector",this);
	}
	
	private void initData() {
		enableAll = getIntent().getBooleanExtra("enable_all", true);
		String json = getIntent().getStringExtra("json");

		try {
			data = new JSONArray(json);
			// Without "all", the first entry is skipped
			itemNames = new String[enableAll? data.length() : data.length()-1];
			for (int i = 0; i < (enableAll? data.length() : data.length()-1); i++) {
				JSONObject obj = data.getJSONObject(enableAll?i:i+1);
				String value = obj.getString(VALUE);
				itemNames[i] = value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String defaultId = getIntent().getStringExtra("default_id");
		// Matches against every entry, including a hidden first one, so the default can be the
		// skipped entry.
		if (!TextUtils.isEmpty(defaultId) && data != null) {
			try {
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					if (defaultId.equals(obj.getString(ID))) {
						checkIndex = i;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initViews() {
		ListView listView = (ListView) findViewById(R.id.listView);
		
		if (itemNames != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this, R.layout.normal_listview, itemNames);
		listView.setAdapter(adapter);
		}

		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Converts a list position back to an array index. With enable_all false, tapping row 0
		// selects data[1].
		checkIndex = enableAll? position : position+1;
		
		this.finish();
	}
	
	@Override
	public void finish() {
		Intent intent = new Intent();
		if (checkIndex > -1 && data != null) {
			
			try {
				JSONObject obj = data.getJSONObject(checkIndex);
				intent.putExtra("ID", obj.getString(ID));
				intent.putExtra("NAME", obj.getString(VALUE));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
