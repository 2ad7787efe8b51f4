/*
 * Lets the user pick a function inside a category from a JSON array passed in the intent, and
 * returns the choice as an activity result. initData filters that array and, when little is left
 * to choose from, sets the result and finishes at once; otherwise the base class setup runs on the
 * shared jsonArray, and onItemClick returns the tapped entry. An entry whose Id is "0" stands for
 * the whole category, so only the category extras are returned for it.
 */
package com.solnevan.android.activity.findjobs;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionSearchActivity extends BaseCategoryActivity {

    public static final String K_IS_SELECTION_MODE = "K_IS_SELECTION_MODE";
    public static final String K_DATA = "K_DATA";
    protected String categoryId;
    protected String categoryName;
    private boolean isSelectionMode = true;

    @Override
    protected void initData() {
        categoryId = getIntent().getStringExtra("K_CATEGORY_ID");
        categoryName = getIntent().getStringExtra("K_CATEGORY_NAME");
        // Defaults to true; when false, item taps set no result and do not finish.
        isSelectionMode = getIntent().getBooleanExtra(K_IS_SELECTION_MODE, true);
        enableAll = getIntent().getBooleanExtra("enable_all", true);
        String k_data = getIntent().getStringExtra(K_DATA);
        try {
            // If K_DATA is not valid JSON array text, the constructor throws, the catch skips the
            // filtering and auto-return, and jsonArray keeps its earlier value.
            jsonArray = new JSONArray(k_data);
            JSONArray filteredArray = new JSONArray();
            int length = jsonArray.length();
            if (jsonArray != null) {
                for (int i = 0; i < length; i++) {
                    // Index 0 is kept only when enableAll is set; e.g. three entries with
                    // enableAll false leave just entries 1 and 2.
                    if (i > 0) {
                        filteredArray.put(jsonArray.get(i));
                    } else if (i == 0 && enableAll) {
                        filteredArray.put(jsonArray.get(i));
                    }
                }
            }
            jsonArray = filteredArray;
            // With one entry left, it is returned at once, and as the function too unless its Id
            // is "0". An empty array makes getJSONObject(0) throw, and the catch skips the
            // auto-return.
            if (jsonArray.length() <= 1) {
                Intent intent = new Intent();
                intent.putExtra("K_CATEGORY_ID", categoryId);
                intent.putExtra("K_CATEGORY_NAME", categoryName);
                if (!jsonArray.getJSONObject(0).getString("Id").equals("0")) {
                    intent.putExtra("K_FUNCTION_ID", jsonArray.getJSONObject(0).getString("Id"));
                    intent.putExtra("K_FUNCTION_NAME", jsonArray.getJSONObject(0).getString("Name"));
                }
                setResult(RESULT_OK, intent);
                // finish does not return from this method, so super.initData still runs
                // afterwards.
                finish();
            } else if (jsonArray.length() <= 2 && enableAll) {
                Intent intent = new Intent();
                intent.putExtra("K_CATEGORY_ID", categoryId);
                intent.putExtra("K_CATEGORY_NAME", categoryName);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.initData();
    }

    @Override
    protected void initViews() {
        setTitleBarWithTitle(categoryName);
        super.initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject json = jsonArray.getJSONObject(position);
            String FunctionId = json.getString("Id");
            if (isSelectionMode) {
                Intent intent = new Intent();
                // deal with "All Category" option.
                if (!FunctionId.equals("0")) {
                    intent.putExtra("K_CATEGORY_ID", categoryId);
                    intent.putExtra("K_CATEGORY_NAME", categoryName);
                    intent.putExtra("K_FUNCTION_ID", json.getString("Id"));
                    intent.putExtra("K_FUNCTION_NAME", json.getString("Name"));
                } else {
                    intent.putExtra("K_CATEGORY_ID", categoryId);
                    intent.putExtra("K_CATEGORY_NAME", categoryName);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
