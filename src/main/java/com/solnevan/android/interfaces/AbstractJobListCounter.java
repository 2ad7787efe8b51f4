/*
 * Extends the job list counter with setters for the ordered job-ID list, the total size and the
 * current position, plus a reset.
 */
package com.solnevan.android.interfaces;

import java.util.ArrayList;

public interface AbstractJobListCounter extends JobListCounter {
  void setJobOrderList(ArrayList<String> jobOrderList);

  ArrayList<String> getJobOrderList();

  void setTotalSize(int totalSize);

  void setCurrentNumber(int currentJobNum);

  void clearData();
}
