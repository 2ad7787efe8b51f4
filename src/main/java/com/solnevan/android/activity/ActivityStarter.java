/*
 * Starts the job application screen for a single job, wrapped in a one-element ArrayList under the
 * "job" extra, with request code 2 so the caller's onActivityResult can match the reply.
 */
package com.solnevan.android.activity;

import android.app.Activity;
import android.content.Intent;

import com.solnevan.android.activity.findjobs.JobApplicationActivity;
import com.solnevan.android.model.job.Job;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityStarter {
	
    public static final int REQ_CODE_APPLY_JOB_EMAIL = 2; 

	public static void startApplyJobEmailActivity(Activity activity, Job job) {
		Intent intent = new Intent(activity, JobApplicationActivity.class);
		// JobApplicationActivity reads "job" as a list of jobs.
		intent.putExtra("job", new ArrayList<Job>(Arrays.asList(job)));
		activity.startActivityForResult(intent, REQ_CODE_APPLY_JOB_EMAIL);
	}
}
