/*
 * Keeps the app's current job-list counter in a static field and creates counters that track a
 * position within an ordered list of job IDs. newJobListCounter registers each new counter as
 * current, replacing any earlier one, so other screens reach it through getCurrentJobListCounter.
 * Stepping forward onto the last loaded ID sends a broadcast asking for more data.
 */
package com.solnevan.android.managers;

import android.content.Intent;

import com.solnevan.android.common.Recruit;
import com.solnevan.android.interfaces.AbstractJobListCounter;
import com.solnevan.android.interfaces.JobListCounter;
import com.solnevan.android.model.job.Job;

import java.util.ArrayList;

public class JobListManager {
  /**
   * Shared across the whole process; null until a counter is created or set.
   */
  private static JobListCounter CurrentJobListCounter = null;
  public static JobListCounter getCurrentJobListCounter() {
    return CurrentJobListCounter;
  }

  public static void setCurrentJobListCounter(JobListCounter counter) {
    JobListManager.CurrentJobListCounter = counter;
  }

  public static AbstractJobListCounter newJobListCounter() {
    AbstractJobListCounter counter = new AbstractJobListCounter() {
      private int totalSize = 0;
      private int currentJobNum = 0;
      private ArrayList<String> jobOrderList = new ArrayList<>();

      @Override
      public void clearData() {
        currentJobNum = 0;
        totalSize = 0;
        jobOrderList.clear();
      }

      public int getCurrentNumber() {
        return currentJobNum;
      }

      public int getTotalSize() {
        return totalSize;
      }

      @Override
      public Job getPreviousJob() {
        // At position 0 it returns null and leaves the position unchanged; otherwise it moves back
        // one and returns a Job carrying only that ID.
        if (currentJobNum > 0) {
          currentJobNum--;
          Job job = new Job();
          job.setID(jobOrderList.get(currentJobNum));
          return job;
        } else {
          return null;
        }
      }

      @Override
      public Job getNextJob() {
        // Returns null at the last position of totalSize, even if more IDs are loaded. Example:
        // with totalSize 50 and 20 loaded IDs, position 18 moves to 19, and because 19 is the last
        // loaded index the broadcast is sent; a later call at 19 with no new IDs returns null.
        if ((totalSize - 1) == currentJobNum) {
          return null;
        } else {
          if (currentJobNum < (jobOrderList.size() - 1)) {
            currentJobNum++;
            Job job = new Job();
            job.setID(jobOrderList.get(currentJobNum));
            if ((jobOrderList.size() - 1) == currentJobNum) {
              // Sent when the step lands on the final loaded ID, so the list can be extended
              // before the user passes its end.
              Intent intent = new Intent("android.intent.action.joblist_loaddata_broadcast");
              Recruit.getContext().sendBroadcast(intent);
            }
            return job;
          }
          return null;
        }
      }

      // Stored as given; getNextJob and getPreviousJob index jobOrderList from this value.
      @Override
      public void setCurrentNumber(int currentJobNum) {
        this.currentJobNum = currentJobNum;
      }

      @Override
      public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
      }

      @Override
      public ArrayList<String> getJobOrderList() {
        return jobOrderList;
      }

      // Stores the caller's list itself, not a copy, so clearData empties the caller's list and
      // any IDs the caller appends later are visible to getNextJob.
      @Override
      public void setJobOrderList(ArrayList<String> jobOrderList) {
        this.jobOrderList = jobOrderList;
      }
    };
    setCurrentJobListCounter(counter);
    return counter;
  }
}
