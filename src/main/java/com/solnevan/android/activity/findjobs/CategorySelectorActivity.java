/*
 * Category picker that returns its choice to the caller through setResult. initData reads its
 * flags from the intent and loads the categories from the landing JSON, dropping the id "0" entry
 * unless enable_all is set. The base class then binds the list. A tap either opens
 * FunctionSearchActivity for a result with the category's JobFunctions, or returns the category id
 * and name at once. An OK result from the function picker is passed straight back to this
 * activity's caller.
 */
package com.solnevan.android.activity.findjobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solnevan.android.R;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySelectorActivity extends BaseCategoryActivity{

	/**
	 * The request code that onActivityResult matches to recognise the function picker's reply.
	 */
	private static final int CODE_FUNCTION_SELECTOR = 16;
	public final static String K_ALLOW_FUNCTION_SELECTED = "K_ALLOW_FUNCTION_SELECTED";


	private boolean allowFunctionSelected = false ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitleBarWithTitle(getString(R.string.JobCategory));
	}

	@Override
	protected void onResume() {

		super.onResume();
		GoogleAnalyticsUtil.SendScreenView("JobCategorySelector",this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK reply is forwarded, with its data unchanged; a cancelled function picker
		// leaves this list open.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == CODE_FUNCTION_SELECTOR) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		allowFunctionSelected = intent.getBooleanExtra(K_ALLOW_FUNCTION_SELECTED, false);
		// enable_all defaults to true, which keeps the "all" entry.
		enableAll = getIntent().getBooleanExtra("enable_all", true);
		arrowVisible = false;
		JSONObject obj = UserData.getLandingJson();

		if (obj != null) {
			try {
				jsonArray = obj.getJSONObject("JobCategories").getJSONArray(
						"JobCategories");
				// For example, ids "0", "3" and "5" with enableAll false become "3" and "5". If an
				// entry lacks Id, the loop throws before the assignment below, so jsonArray keeps
				// the unfiltered array.
				JSONArray tmpArray = new JSONArray();
				int t = jsonArray.length();
				if (jsonArray != null) {
					for (int i = 0; i < t; i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						String id = jsonObj.getString(ID);
						if(enableAll||!id.equals("0"))
							tmpArray.put(jsonObj);
					}
				}
				jsonArray = tmpArray;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.initData();
	};


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent;
		try {
			JSONObject catObj = jsonArray.getJSONObject(position);
			// A category without JobFunctions returns at once, even when function selection is
			// allowed.
			if (allowFunctionSelected && catObj.has(JOB_FUNCTIONS)) {
				JSONArray  functionJsonArray = catObj.getJSONArray(JOB_FUNCTIONS);
				intent = new Intent(this,FunctionSearchActivity.class);
				intent.putExtra("K_DATA", functionJsonArray.toString());
				// The id goes to the function picker as a string, while the direct result below
				// puts it as an int.
				intent.putExtra(K_CATEGORY_ID, catObj.getString(ID));
				intent.putExtra(K_CATEGORY_NAME, catObj.getString(NAME));
				intent.putExtra("enable_all",enableAll);
				startActivityForResult(intent,CODE_FUNCTION_SELECTOR);
			}else{
				intent = new Intent();
				// getInt also accepts a numeric string Id; a non-numeric one throws, which is
				// printed, and the activity stays open.
				intent.putExtra(K_CATEGORY_ID, catObj.getInt(ID));
				intent.putExtra(K_CATEGORY_NAME, catObj.getString(NAME));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



}
