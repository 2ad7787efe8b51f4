/*
 * Pages through a job list served as JSON and appends each page's "Jobs" entries to one in-memory
 * array, keeping the server's "Total". loadData stores the url and params so loadMoreData can
 * advance pageNum and fetch again, and isLoading stops a second request while one is running.
 * jobIndex, previousJob and nextJob search that array by "JobOrder" and skip entries whose "Type"
 * is present but is not "Job". nextJob also prefetches the next page once the caller reaches the
 * second-to-last loaded entry. clearData resets paging before a fresh search.
 */
package com.solnevan.android.data;

import android.text.TextUtils;

import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.HttpUtil.OnFailureListener;
import com.solnevan.android.utils.HttpUtil.OnFinishListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobListLoader {

    /**
     * Holds entries from every loaded page in arrival order; only clearData replaces it.
     */
    private JSONArray jobList = new JSONArray();
    /**
     * Value of "Total" from the latest response; hasMoreJobs compares the loaded job count against
     * it.
     */
    private int total = 0;
    /**
     * 1-based page sent as the "page" parameter; only nextPage and clearData change it.
     */
    private int pageNum = 1;
    /**
     * Set when a request starts and cleared in both callbacks, so loadMoreData issues no second
     * request while one is in flight.
     */
    private boolean isLoading = false;

    private String url;
    private Map<String, String> params;


    /**
     * The url and the caller's map are stored before the null check, so a null map stays null in
     * this.params and a fresh map is built on every later call.
     */
    public void loadData(String url, Map<String, String> params, final OnFinishListener onFinishListener, final OnFailureListener onFailureListener) {
        this.url = url;
        this.params = params;
        HttpUtil httpUtil = HttpUtil.getInstance();
        if (params == null) {
            params = new HashMap<>();
        }
        // When the caller passed a map, this writes into it and overwrites any earlier "page"
        // value; for example, after two nextPage calls the request carries page=3.
        params.put("page", pageNum + "");
        isLoading = true;
        httpUtil.httpGetString(url, params, new OnFinishListener() {
            @Override
            public void onFinish(String string) {
                if (!TextUtils.isEmpty(string)) {
                    try {
                        JSONObject json = new JSONObject(string);
                        // getInt throws when "Total" is missing, so nothing from this page is
                        // appended and the failure listener runs.
                        total = json.getInt("Total");
                        if (json.has("Jobs")) {
                            JSONArray jobs = json.getJSONArray("Jobs");
                            if (jobs != null && jobs.length() > 0) {
                                for (int i = 0; i < jobs.length(); i++) {
                                    JSONObject job = jobs.getJSONObject(i);
                                    // Appends instead of replacing, so page 2's jobs follow page
                                    // 1's in the same array.
                                    jobList.put(job);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse error the failure listener runs first, and the finish
                        // listener below still runs afterwards with the raw string.
                        if (onFailureListener != null) {
                            onFailureListener.onFailure(e);
                        }
                    }
                }
                if (onFinishListener != null) {
                    onFinishListener.onFinish(string);
                }
                // Cleared only after the finish listener returns, so a loadMoreData call made
                // inside that listener still sees a load in progress and starts nothing.
                isLoading = false;
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                isLoading = false;
                if (onFailureListener != null) {
                    onFailureListener.onFailure(e);
                }
            }
        });
    }

    /**
     * @return 是否需要加载数据
     */
    public boolean loadMoreData(OnFinishListener onFinishListener, OnFailureListener onFailureListener) {
        // Returns false until loadData has recorded a url. A true result means more jobs remain:
        // either a request is already running or one for the next page has just been started.
        if (url == null) {
            return false;
        }
        //是否还可以加载数据
        if (hasMoreJobs()) {
            //是否知正在加载
            if (isLoading) {
                return true;
            }
            // The page is advanced before the request is sent, so loadData asks for the following
            // page.
            nextPage();
            loadData(url, params, onFinishListener, onFailureListener);
            return true;
        } else {
            return false;
        }
    }

    public void nextPage() {
        pageNum++;
    }

    /**
     * Counts only entries whose "Type" equals "Job" in any letter case and compares that count
     * with total; entries without "Type" are not counted. Example: 18 jobs plus 2 other entries
     * loaded with Total 20 gives true.
     */
    public boolean hasMoreJobs() {
        JSONArray _jobList = new JSONArray();
        for (int i = 0; i < jobList.length(); i++) {
            try {
                JSONObject item = jobList.getJSONObject(i);
                if (item.has("Type")) {
                    try {
                        if ("Job".equalsIgnoreCase(item.getString("Type"))) {
                            _jobList.put(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return _jobList.length() < total;
    }

    /**
     * Resets to page 1 with an empty list and total 0. The url and params are kept, so
     * loadMoreData can still run afterwards.
     */
    public void clearData() {
        this.jobList = new JSONArray();
        pageNum = 1;
        total = 0;
    }

    public int jobsTotalCount() {
        return total;
    }

    /**
     * Gives the position among job entries only (no "Type", or "Type" exactly "Job"), so other
     * entries don't shift the numbering. Example: for [ad, A, B], jobIndex("B") is 1. Returns -1
     * for empty input or no match, and also when any entry is not a JSON object, because the
     * exception ends the scan.
     */
    public int jobIndex(String jobOrder) {
        if(TextUtils.isEmpty(jobOrder)) {
            return -1;
        }
        try {
            int index = 0;
            for (int i = 0; i < jobList.length(); i++) {
                JSONObject job = jobList.getJSONObject(i);
                if (job.has("Type")) {
                    if (!"Job".equals(job.getString("Type"))) {
                        continue;
                    }
                }
                if (jobOrder.equals(job.optString("JobOrder"))) {
                    return index;
                }
                index++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public JSONObject previousJob(String jobOrder) {
        if(TextUtils.isEmpty(jobOrder)){
            return null;
        }
        int currentIndex = 0;
        try {
            // Linear search. If nothing matches, currentIndex ends at jobList.length().
            for (currentIndex = 0; currentIndex < jobList.length(); currentIndex++) {
                if (jobOrder.equals(jobList.getJSONObject(currentIndex).optString("JobOrder"))) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first entry has no predecessor, and a job order not in the list has none either.
        if (currentIndex == 0 || currentIndex == jobList.length()) {
            return null;
        }
        try {
            int index = currentIndex - 1;
            // Walks backward from currentIndex-1 to 0 and skips entries whose "Type" is present
            // and not exactly "Job". Example: currentIndex 3 visits 2, then 1, then 0.
            for (int i = 0; i < currentIndex; i++) {
                JSONObject previousJob = jobList.getJSONObject(index - i);
                if (previousJob.has("Type")) {
                    if (!"Job".equals(previousJob.getString("Type"))) {
                        continue;
                    }
                }
                return previousJob;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject nextJob(String jobOrder) {
        return nextJob(jobOrder, null);
    }

    public JSONObject nextJob(String jobOrder, OnFinishListener onFinishListener) {
        if(TextUtils.isEmpty(jobOrder)){
            return null;
        }
        int currentIndex = 0;
        try {
            // After this loop currentIndex is the matched position, or jobList.length() when
            // nothing matched; in that case the search below starts past the end and returns null.
            for (currentIndex = 0; currentIndex < jobList.length(); currentIndex++) {
                JSONObject item = jobList.getJSONObject(currentIndex);
                if (jobOrder.equals(item.optString("JobOrder"))) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //已浏览到职位列表最后一个职位
        if (currentIndex == jobList.length() - 1) {
            return null;
        }

        // When the next entry is the last one loaded, the next page is requested ahead of time.
        // Example: 20 entries with the current one at index 18. The failure listener is null here,
        // and the result below comes only from entries already loaded.
        if(currentIndex + 1 == jobList.length() - 1){
            loadMoreData(onFinishListener, null);
        }

        try {
            // Returns the first later entry that counts as a job and skips the others.
            for (int i = currentIndex + 1; i < jobList.length(); i++) {
                JSONObject nextJob = jobList.getJSONObject(i);
                if(nextJob.has("Type")){
                    if(!"Job".equals(nextJob.getString("Type"))){
                        continue;
                    }
                }
                return nextJob;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int getCount() {
        return jobList.length();
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the loader's own array, so any change the caller makes changes the loader's list.
     */
    public JSONArray getJobList(){
        return jobList;
    }
}
