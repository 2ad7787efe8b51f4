/*
 * Lets the user edit one job alert search item, a keyword plus an optional category or function,
 * and hands it back to the caller as result extras. initData prefills the fields from an
 * "ALERT_MAP" extra when one is passed. Tapping the category row opens CategorySelectorActivity
 * for a result. onActivityResult stores the chosen ids and name, and refreshCategoryNameTextView
 * rebuilds the label from them. onClickSave runs IsValidOnSubmit and returns the keyword, ids and
 * label only when the check passes.
 */
package com.solnevan.android.activity.jobalert;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.findjobs.CategorySelectorActivity;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import java.util.Map;

public class JobAlertSearchItemActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the category selector; onActivityResult handles a reply only when it
     * carries this code.
     */
    private static final int CODE_CATEGORY_SELECTOR = 17;
    private EditText keywordEdt;
    private TextView categoryNameTextView;
    /**
     * categoryId and functionId count as "nothing selected" when null, empty or "0". categoryName
     * holds the label source, which is the function name when one was picked.
     */
    private String categoryId;
    private String functionId;
    private String categoryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_alert_search_item);
        initViews();
        initData();
    }

    /**
     * Only the keyword and both ids are cleared; categoryName is kept. With both ids empty, the
     * refresh shows just the "all" string.
     */
    public void onClickReset(View view) {
        keywordEdt.setText("");
        functionId = "";
        categoryId = "";
        refreshCategoryNameTextView();
    }

    /**
     * Returns a result and closes only when validation passes; otherwise the error dialog from
     * IsValidOnSubmit is shown and the screen stays open.
     */
    public void onClickSave(View view) {
        if (IsValidOnSubmit()) {
            String keyword = keywordEdt.getText().toString().trim();
            Intent intent = new Intent();
            intent.putExtra("KEYWORD", (TextUtils.isEmpty(keyword) ? "" : keyword));
            // Empty ids go out as "0", so the caller always gets a value. For example, after a
            // reset categoryId is "" and "0" is sent.
            intent.putExtra("CATEGORY_ID", !TextUtils.isEmpty(categoryId) ? categoryId : "0");
            intent.putExtra("FUNCTION_ID", !TextUtils.isEmpty(functionId) ? functionId : "0");
            // The name is taken from the visible label, so it can carry the "all" prefix added by
            // refreshCategoryNameTextView.
            intent.putExtra("CATEGORY_NAME", categoryNameTextView.getText());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Either a keyword or a category is required, and a keyword, once trimmed, needs at least 2
     * characters. For example, " a " trims to "a" (length 1), which passes the first check but
     * fails the second. Only categoryId is looked at, so a function without a category is not
     * enough.
     */
    public boolean IsValidOnSubmit() {
        if (keywordEdt.getText().toString().trim().length() == 0 && (TextUtils.isEmpty(categoryId) || categoryId.equals("0"))) {
            DialogUtil.createErrorOKDialog(this, getString(R.string.ATTENTION_PLEASE), getString(R.string.PleaseEnterKeyword)).show();
            return false;
        }
        //check format
        if (!TextUtils.isEmpty(keywordEdt.getText().toString().trim()) && keywordEdt.getText().toString().trim().length() < 2) {
            DialogUtil.createErrorOKDialog(this, getString(R.string.ATTENTION_PLEASE), getString(R.string.Please_Input_At_Least_2_Characters_for_Keyword)).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or that are not OK, leave the selection unchanged.
        if (resultCode == RESULT_OK && requestCode == CODE_CATEGORY_SELECTOR) {
            if (data != null) {
                categoryId = data.getStringExtra("K_CATEGORY_ID");
                String categoryName = data.getStringExtra("K_CATEGORY_NAME");
                functionId = data.getStringExtra("K_FUNCTION_ID");
                String functionName = data.getStringExtra("K_FUNCTION_NAME");
                // When a function name is present it replaces the category name in the label.
                if (TextUtils.isEmpty(functionName)){
                    this.categoryName = categoryName;
                }else {
                    this.categoryName = functionName;
                }
            }else {
                // An OK reply without data clears the selection, so the label falls back to "all".
                categoryId = null;
                functionId = null;
                categoryName = null;
            }

            refreshCategoryNameTextView();
        }
    }

    private void refreshCategoryNameTextView() {
        String text;
        // && binds tighter than ||, so the outer test means "either id is set". If a function is
        // set, its name is shown alone. If only a category is set, the label is "all" plus a space
        // plus categoryName. If neither is set, it is "all" alone.
        if (!TextUtils.isEmpty(categoryId) && !categoryId.equals("0") || !TextUtils.isEmpty(functionId) && !functionId.equals("0")) {
            if (!TextUtils.isEmpty(functionId) && !functionId.equals("0")) {
                text = categoryName;
            }else {
                text = getString(R.string.all) + " " + categoryName;
            }
        }else {
            text = getString(R.string.all);
        }

        categoryNameTextView.setText(text);
    }

    private void initViews() {
        keywordEdt = (EditText) findViewById(R.id.keywordEdt);
        categoryNameTextView = (TextView) findViewById(R.id.categoryName);
        findViewById(R.id.categoryView).setOnClickListener(this);
    }

    /**
     * The cast is unchecked, so an extra of another type fails with ClassCastException here.
     */
    private void initData() {
        @SuppressWarnings("unchecked")
        Map<String, String> searchMap = (Map<String, String>) getIntent().getSerializableExtra("ALERT_MAP");
        if (searchMap != null) {
            keywordEdt.setText(searchMap.get("KEYWORD"));
            categoryId = searchMap.get("CATEGORY_ID");
            functionId = searchMap.get("FUNCTION_ID");
            categoryName = searchMap.get("CATEGORY_NAME");
            // The stored name is shown as it is, without calling refreshCategoryNameTextView. This
            // matches onClickSave, which saves the label text itself.
            categoryNameTextView.setText(categoryName);
        }else{
            refreshCategoryNameTextView();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.categoryView) {
            Intent intent = new Intent(this, CategorySelectorActivity.class);
            // Passes the flag set to true. The reply comes back through onActivityResult under
            // CODE_CATEGORY_SELECTOR.
            intent.putExtra("K_ALLOW_FUNCTION_SELECTED", true);
            startActivityForResult(intent, CODE_CATEGORY_SELECTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view on every resume, not just on creation.
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobAlertSearchItemActivity), this);
    }
}
