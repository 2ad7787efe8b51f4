/*
 * Runs once per scheduled alarm. On creation it reports new matches for the saved job alerts as a
 * notification, schedules the next alarm and stops itself. showNotification reads all JobAlert
 * rows, stamps them with the current time and asks the server for a count per alert; the
 * asynchronous reply builds the notification. setAlert turns the stored alert time and weekday
 * switches into the next trigger time. triggerAlarm and cancelAlarm build the same PendingIntent,
 * so a new alarm replaces the old one and cancel removes it.
 */
package com.solnevan.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cbo.util.DateUtil;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.jobalert.JobAlertFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Flavor;
import com.solnevan.android.model.job.JobAlert;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertService extends Service {
    /**
     * Set in onCreate before any notification work; the HTTP callback uses it later to post the
     * notification.
     */
    private NotificationManager mManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The request goes out before the service stops, and the reply arrives later through the
        // HTTP callback. setAlert must chain the next run because an alarm set with
        // AlarmManager.set fires only once.
        showNotification();
        setAlert(this);
        JobAlertService.this.stopSelf();
    }

    private void showNotification() {
        List<JobAlert> jobAlertList = null;
        // A DbException leaves the list null, which the check below treats like an empty table: no
        // request is sent and no notification is shown.
        try {
            jobAlertList = DB.getDb().findAll(Selector.from(JobAlert.class).orderBy("_id", true));
        } catch (DbException e) {
        }
        if (jobAlertList == null || jobAlertList.size() == 0) {
            return;
        }

        // Each builder collects one value per alert, each followed by a comma, e.g. keywords
        // "java,sales," for two alerts; a null value is appended as the text "null".
        final StringBuilder keywords = new StringBuilder();
        final StringBuilder jobCatId = new StringBuilder();
        // Kept for the callback, which pairs reply entry i with alert i of this list.
        final List<JobAlert> finalList = jobAlertList;
        // Holds each alert's previous stamp, captured before the loop below overwrites it.
        StringBuilder latestAlertDatetime = new StringBuilder();

        if (jobAlertList != null) {
            for (JobAlert alert : jobAlertList) {
                latestAlertDatetime.append(alert.getLastAlertDatetime() + ",");
                keywords.append(alert.getKeyword() + ",");
                // Flavor picks which id goes into the shared jobCatId builder: the category id for
                // Recruit and the function id for PartTime. The parameter key it is sent under
                // differs in the same way.
                if (Flavor.isRecruit()) {
                    jobCatId.append(alert.getJobCatId() + ",");
                }
                if (Flavor.isPartTime()) {
                    jobCatId.append(alert.getJobFuncId() + ",");
                }
            }

            // Every alert gets the current time as its new last-alert stamp and is saved, so the
            // next run sends this time. The save happens before the server replies, so the stamps
            // advance even if the request fails.
            for (JobAlert alert : jobAlertList) {
                alert.setLastAlertDatetime(DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            }

            try {
                DB.getDb().saveOrUpdateAll(jobAlertList);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // Sends the old stamps, the keywords, and the ids under a key chosen by flavor.
        Map<String, String> params = new HashMap<String, String>(3);
        try {
            params.put("JobAlertUpdateDatetime", latestAlertDatetime.toString());
            params.put("jobAlertKeywordList", keywords.toString());
            if (Flavor.isRecruit()) {
                params.put("jobAlertCategoryIdList", jobCatId.toString());
            }
            if (Flavor.isPartTime()) {
                params.put("jobAlertLocationIdList", jobCatId.toString());
            }
        } catch (Exception e) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
        }

        HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_ALERT_COUNT), params,
                new HttpUtil.OnFinishListener() {
                    @Override
                    public void onFinish(String json) {
                        // An empty reply, or a JSONException while parsing, ends the run without a
                        // notification.
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                JSONArray jsonArray = new JSONObject(json)
                                        .getJSONArray("JobAlertText");
                                Notification notification;

                                // Tapping the notification opens LandingActivity with this flag
                                // set.
                                Intent intent = new Intent(JobAlertService.this, LandingActivity.class);
                                intent.putExtra("k_is_from_myjobs_notification", true);

                                PendingIntent pendingIntent;
                                // Android 12 and later require a mutability flag, so
                                // FLAG_IMMUTABLE is used there. Older versions use
                                // FLAG_UPDATE_CURRENT so the reused request code 0 carries the
                                // latest extras.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    pendingIntent = PendingIntent.getActivity(JobAlertService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                } else {
                                    pendingIntent = PendingIntent.getActivity(JobAlertService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                }

                                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                                int totalNew = 0;
                                // Entry i is matched to alert i by position, so the server's array
                                // must follow the _id ordering of finalList. Empty entries add no
                                // line.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    if (!TextUtils.isEmpty(jsonArray.getString(i))) {
                                        String number = jsonArray.getString(i);

                                        String keyword = finalList.get(i).getKeyword();
                                        String jobCategoryName = finalList.get(i).getJobCaName();
                                        // A missing keyword shows as "-", and the category name is
                                        // appended only when present. For example, number "3" with
                                        // no keyword and category "Sales" gives "3 <new jobs text>
                                        // (-, Sales)".
                                        if (TextUtils.isEmpty(keyword)) {
                                            keyword = "-";
                                        }

                                        String jobCategory = ((!TextUtils.isEmpty(jobCategoryName)) ? (", " + jobCategoryName) : "");

                                        inboxStyle.addLine(number
                                                + " "
                                                + getString(R.string.New_Jobs_at_Job_Alert)
                                                + " (" + keyword + jobCategory + ")");
                                        // Only non-zero counts add to the total: ["2","0","5"]
                                        // gives totalNew 7, while ["0","0"] leaves it at 0.
                                        if (!TextUtils.isEmpty(number) && !number.equals("0")) {
                                            totalNew += Integer.valueOf(number);
                                        }
                                    }
                                }

                                // A positive total shows the inbox lines with a summary. A total
                                // of 0 shows the plain no-new-jobs text and leaves out the
                                // per-alert lines.
                                if (totalNew > 0) {
                                    inboxStyle.setSummaryText(getString(R.string.Total_New_Jobs_at_Job_Alert, totalNew));
                                    notification = new NotificationCompat.Builder(JobAlertService.this, getString(R.string.channel_id))
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .setPriority(Notification.PRIORITY_MAX)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.my_jobs))
                                            .setAutoCancel(true)
                                            .setContentTitle(getString(R.string.app_name))
                                            .setContentText(getString(R.string.my_jobs))
                                            .setStyle(inboxStyle)
                                            .setContentIntent(pendingIntent)
                                            .build();
                                } else {
                                    notification = new NotificationCompat.Builder(JobAlertService.this, getString(R.string.channel_id))
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .setPriority(Notification.PRIORITY_MAX)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.my_jobs))
                                            .setAutoCancel(true)
                                            .setContentTitle(getString(R.string.app_name))
                                            .setContentText(getString(R.string.No_New_Jobs_at_Job_Alert))
                                            .setContentIntent(pendingIntent)
                                            .build();
                                }

                                // Fixed id 0, so each run replaces the previous job-alert
                                // notification instead of adding another.
                                mManager.notify(0, notification);

                            } catch (JSONException e) {
                            }
                        }
                    }
                }, null);
    }

    /**
     * Schedules the next alert time from preferences, or cancels any pending alarm when no weekday
     * is enabled. Being static, it needs only a Context.
     */
    public static void setAlert(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("K_JOB_ALERT", Context.MODE_PRIVATE);

        // The time is stored as "HH:mm", with "08:30" used when unset; only its hour and minute
        // are copied onto today's date below.
        Date date = DateUtil.stringToDate("HH:mm", preferences.getString("k_jobAlert_time", "08:30"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar setCalendar = Calendar.getInstance();
        setCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        setCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        setCalendar.set(Calendar.SECOND, 0);
        setCalendar.set(Calendar.MILLISECOND, 0);

        // A time already past today moves to tomorrow: at 09:00 with 08:30 set, the candidate
        // becomes tomorrow at 08:30.
        if (setCalendar.before(Calendar.getInstance()))
            setCalendar.add(Calendar.DAY_OF_WEEK, 1);

        // Calendar numbers Sunday as 1, so this gives a 0-based index into JobAlertFragment.DAYS,
        // from Sunday (0) to Saturday (6).
        int currentDay = setCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        // Scans forward from the candidate day. Each disabled day pushes the candidate one day
        // later, and the first enabled day is scheduled. Example: candidate Thursday (4), with
        // Thursday off and Friday on, schedules Friday at the set time.
        for (int i = currentDay; i < JobAlertFragment.DAYS.length; i++) {
            if (preferences.getBoolean(JobAlertFragment.DAYS[i], false)) {
                triggerAlarm(context, setCalendar.getTimeInMillis());
                return;
            } else {
                setCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }

        // Wraps around to the days before the candidate's weekday, still advancing the calendar
        // one day for each disabled entry.
        for (int i = 0; i < currentDay; i++) {
            if (preferences.getBoolean(JobAlertFragment.DAYS[i], false)) {
                triggerAlarm(context, setCalendar.getTimeInMillis());
                return;
            } else {
                setCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }

        // Reached only when every checked weekday is off, so no alarm stays pending.
        cancelAlarm(context);
    }

    /**
     * Builds a PendingIntent equal to the one in triggerAlarm, with the same request code 0 and
     * target service, so AlarmManager can match and remove it. Changing either method alone breaks
     * that match.
     */
    public static void cancelAlarm(Context context) {
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getService(context, 0, new Intent(context, JobAlertService.class), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, new Intent(context, JobAlertService.class), 0);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Log.i("JobAlertService", "Cancel Job Alarms");
    }

    private static void triggerAlarm(Context context, long milliSecond) {
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getService(context, 0, new Intent(context, JobAlertService.class), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, new Intent(context, JobAlertService.class), 0);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at that wall-clock time even if the device is asleep. set delivers
        // once, and a later call with an equal PendingIntent replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, milliSecond, pendingIntent);
        Log.i("JobAlertService", new Date(milliSecond).toString());
    }

}
