package com.solnevan.android.activity.findjobs;

import com.solnevan.android.base.BaseFragment;

/**
 * Base of the job result lists shown as a fragment (JobSectionListFragment): a fragment that looks
 * its views up in its own view.
 */
public class SectionListFrgament extends BaseFragment {
}
