package com.solnevan.android.activity;

import android.os.Bundle;

/**
 * The in-app web page: hosts CustomWebviewFragment with the intent's Link as its argument. The
 * fragment reads BANNER_ID and BANNER_SECTION from this activity's intent.
 */
public class CustomWebviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a restart the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			CustomWebviewFragment fragment = new CustomWebviewFragment();
			Bundle args = new Bundle();
			args.putString("Link", getIntent().getStringExtra("Link"));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment)
					.commit();
		}
	}
}
