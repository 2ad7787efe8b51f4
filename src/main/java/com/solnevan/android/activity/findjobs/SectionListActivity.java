package com.solnevan.android.activity.findjobs;

import com.solnevan.android.activity.BaseActivity;

/**
 * Base of the older job result list screen (JobSectionListActivity), which sets its own layout and
 * loading view.
 */
public class SectionListActivity extends BaseActivity {
}
