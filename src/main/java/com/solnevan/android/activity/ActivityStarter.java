package com.solnevan.android.activity;

import android.app.Activity;
import android.content.Intent;

import com.solnevan.android.activity.findjobs.JobApplicationActivity;
import com.solnevan.android.model.job.Job;

public class ActivityStarter {
	
    public static final int REQ_CODE_APPLY_JOB_EMAIL = 2; 

	public static void startApplyJobEmailActivity(Activity activity, Job job) {
		Intent intent = new Intent(activity, JobApplicationActivity.class);
		intent.putExtra("job", job);
		activity.startActivityForResult(intent, REQ_CODE_APPLY_JOB_EMAIL);
	}
}
