package com.solnevan.android.activity.findjobs;

import android.os.Bundle;
import android.text.TextUtils;

import com.solnevan.android.activity.BaseActivity;

/**
 * Shows the job result list (JobSectionListFragment). The intent's extras (PARAMS, title,
 * categoryDisplayName, excludedJobOrder, JOBS_JSON_STRING_DATA) are the fragment's arguments.
 */
public class JobSectionListFragmentActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			setTitleBarWithTitle(title);
		}
		// After a restart the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			JobSectionListFragment fragment = new JobSectionListFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment)
					.commit();
		}
	}
}
