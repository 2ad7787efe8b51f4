/*
 * Read-side contract for stepping backward and forward through a job list and reporting the
 * position and the total.
 */
package com.solnevan.android.interfaces;

import com.solnevan.android.model.job.Job;

public interface JobListCounter {
  Job getPreviousJob();

  int getCurrentNumber();

  int getTotalSize();

  Job getNextJob();
}
