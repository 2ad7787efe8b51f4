/*
 * Robolectric tests that drive the app's job-history and job-alert screens the way a user would,
 * mostly through the side menu of a MainActivity started by startApp. Each test first seeds state
 * directly: database rows through DB.getDb(), or the "K_JOB_ALERT" and default SharedPreferences.
 * It then opens a screen with openMenu and reads the list back as plain texts, or waits with
 * waitUntil for content that arrives asynchronously. An activity the app starts is caught with
 * nextStarted, built separately with Robolectric, and its result is handed back to the caller with
 * receiveResult, so those steps must run in that order. Dialogs and toasts are read from
 * Robolectric's latest-shown shadows, so each check must follow the action that shows them.
 */
package com.solnevan.android.myjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.CategorySelectorActivity;
import com.solnevan.android.activity.findjobs.FunctionSearchActivity;
import com.solnevan.android.activity.findjobs.JobApplicationActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.activity.jobalert.JobAlertFragment;
import com.solnevan.android.activity.jobalert.JobAlertSearchItemActivity;
import com.solnevan.android.activity.jobalert.JobAlertTimeEditActivity;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.model.job.JobAlert;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.model.job.ViewedJob;
import com.solnevan.android.services.JobAlertService;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.TitleMobileEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My jobs: viewed jobs, saved jobs, application history, job alerts and the alert notification. */
public class MyJobsTest extends AppTestCase {

    /**
     * Fixed when the class loads, in the same dd-MM-yyyy form the rows show, so the "Viewed
     * at"/"Saved at" checks assume the run does not cross midnight.
     */
    private static final String TODAY = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

    @Test
    public void aJobOpenedInDetailShowsInViewedJobs() throws Exception {
        MainActivity main = startApp(true);
        openDetail("1002");

        openMenu(main, R.string.view_history);
        List<String> rows = waitForRows(main);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Mobile App Developer", "Nova Systems Ltd", "Wan Chai", "Viewed at " + TODAY)));
        // The title carries the row count in front of the section name, here one viewed job.
        assertEquals("1 " + main.getString(R.string.view_history), text(main, R.id.titleTextView));

        // the spacer header above the rows is no job: its tap starts nothing
        ListView list = (ListView) main.findViewById(R.id.list);
        // Position 0 is the spacer header, so the first job is at position 1.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        // a row opens the job in detail, with the list for previous/next
        list.performItemClick(null, 1, 1);
        Intent detail = nextStarted(main, JobDetailActivity.class);
        assertEquals("1002", ((Job) detail.getSerializableExtra("job")).getID());
        // The detail screen receives the IDs of the whole list, here only the one viewed job, so
        // it can step to previous and next.
        assertEquals("[1002]", detail.getStringArrayListExtra("job_list").toString());
    }

    @Test
    public void aSavedJobShowsInSavedJobs() throws Exception {
        MainActivity main = startApp(true);
        JobDetailActivity detail = openDetail("1006");
        detail.findViewById(R.id.jobDetail_save).performClick();
        // The save is written to the database at once, before any list is opened.
        assertNotNull(savedJob("1006"));

        openMenu(main, R.string.job_downloaded);
        List<String> rows = waitForRows(main);
        assertTrue(rows.toString(), rows.contains("Registered Nurse"));
        assertTrue(rows.toString(), rows.contains("Saved at " + TODAY));

        // the star in the list takes it off again
        row(main, 0).findViewById(R.id.jobList_save).performClick();
        // The star toggles: the same control that shows the job as saved deletes its SavedJob row.
        assertNull(savedJob("1006"));
    }

    @Test
    public void anAppliedJobShowsInTheHistory() throws Exception {
        // a visitor batch-applies for a viewed job (with the mobile résumé filled in before)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_mobile_resume_last_update_date", "10-12-2026").putString("pref_mobile_resume_college", "HKU").commit();
        // The viewed row is seeded before startApp so the history list already contains it when
        // opened.
        viewed("1011", System.currentTimeMillis());
        MainActivity main = startApp(true);
        openMenu(main, R.string.view_history);
        waitForRows(main);
        ((View) findText(row(main, 0), main.getString(R.string.job_batch_apply_button)).getParent()).performClick();
        // The batch button's label gains the number of selected jobs in brackets.
        assertEquals(main.getString(R.string.job_batch_apply_button) + "(1)", text(main, R.id.jobList_rightView));
        main.findViewById(R.id.jobList_rightView).performClick();
        JobApplicationActivity form = Robolectric.buildActivity(JobApplicationActivity.class,
                nextStarted(main, JobApplicationActivity.class)).setup().get();
        ((TitleEditText) form.findViewById(R.id.jobApplication_txt_firstName)).getEditText().setText("Siu Ming");
        ((TitleEditText) form.findViewById(R.id.jobApplication_txt_lastName)).getEditText().setText("Lee");
        ((TitleMobileEditText) form.findViewById(R.id.jobApplication_txt_mobileTel)).getMobileNumberEditText().setText("61234567");
        ((TitleEditText) form.findViewById(R.id.jobApplication_txt_emailAddr)).getEditText().setText("lee.siuming@example.com");
        // Each pair is a chooser's view id and the tag of the option to pick in it;
        // findViewWithTag compares with equals, so the String "5" and the Integers -1 and -2 must
        // match the tag types exactly.
        for (Object[] choice : new Object[][]{{R.id.educationTitleView, "5"}, {R.id.jobApplication_resume, -1}, {R.id.jobApplication_coverLetter, -2}}) {
            View chooser = form.findViewById((Integer) choice[0]);
            chooser.findViewById(R.id.button).performClick();
            chooser.findViewWithTag(choice[1]).performClick();
        }
        ((CheckBox) form.findViewById(R.id.jobApplication_chk_acceptArgreement)).setChecked(true);
        form.findViewById(R.id.jobApplication_btn_apply).performClick();
        // The application is sent asynchronously; an ApplyLog row for job 1011 shows it finished.
        waitUntil("the apply log", () -> DB.getDb().findFirst(Selector.from(ApplyLog.class).where("jobOrder", "=", "1011")) != null);

        openMenu(main, R.string.job_applyed);
        List<String> rows = waitForRows(main);
        assertTrue(rows.toString(), rows.contains("Front Desk Agent") && rows.contains("Applied at " + TODAY));
        // The applied-history list hides the list button that the viewed list uses for batch
        // apply.
        assertEquals(View.GONE, main.findViewById(R.id.jobList_button).getVisibility());
        // its one swipe action shares that row's job
        ((View) findText(row(main, 0), main.getString(R.string.job_share)).getParent()).performClick();
        // The started intent wraps the actual share intent under EXTRA_INTENT; its text includes
        // the job's position.
        Intent sent = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Position : Front Desk Agent"));

        // a member: their own history from the server, whatever the device logged
        logIn(main);
        openMenu(main, R.string.job_applyed);
        rows = waitForRows(main);
        assertTrue(rows.toString(), rows.contains("Sales Associate"));
        // The job applied for as a visitor must not show once logged in, proving the member list
        // replaces the device's own log.
        assertFalse(rows.toString(), rows.contains("Front Desk Agent"));
    }

    @Test
    public void anAlertIsAddedCountedPreviewedAndDeleted() throws Exception {
        MainActivity main = startApp(true);
        openMenu(main, R.string.my_jobs);
        // With no alerts stored, only the empty text shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyText).getVisibility());

        addAlert(main, "nurse", Activity.RESULT_OK);
        // A row shows the keyword and the category name; with no category chosen the name is
        // "All".
        assertEquals("[nurse, All]", textsOf(alertRow(main, 0)).toString());
        JobAlert saved = storedAlert();
        assertEquals("nurse", saved.getKeyword());
        // No category picked is stored as category id "0".
        assertEquals("0", saved.getJobCatId());

        // opened again: the new jobs since it was made, counted by the server (103)
        openMenu(main, R.string.my_jobs);
        waitUntil("the count", () -> alerts(main).getCount() == 1);
        // Each list item is a map whose "COUNT" is the new-job count as a String.
        assertEquals("2", ((Map<?, ?>) alerts(main).getItemAtPosition(0)).get("COUNT"));
        // With new jobs counted, the icon marks the row.
        assertEquals(View.VISIBLE, alertRow(main, 0).findViewById(R.id.jobAlertItem_icon).getVisibility());

        // preview: the results list for the alert's search; back from it, the count is reset
        chooseAction(main, 0, 0);
        Intent preview = nextStarted(main, JobSectionListFragmentActivity.class);
        Map<?, ?> params = (Map<?, ?>) preview.getSerializableExtra("PARAMS");
        // Alerts preview through search path "B", with the alert's keyword carried in the same
        // PARAMS map.
        assertEquals("B", params.get("searchPath"));
        assertEquals("nurse", params.get("keyword"));
        final JobSectionListFragmentActivity results = Robolectric.buildActivity(JobSectionListFragmentActivity.class, preview).setup().get();
        waitUntil("the jobs", () -> textsOf(results.getWindow().getDecorView()).contains("Registered Nurse"));
        // Even a cancelled return from the preview counts as seen: the icon hides and the preview
        // time is stored.
        shadowOf(main).receiveResult(preview, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, alertRow(main, 0).findViewById(R.id.jobAlertItem_icon).getVisibility());
        assertNotNull(storedAlert().getLastPreviewDatetime());
        openMenu(main, R.string.my_jobs);
        waitUntil("the count", () -> alerts(main).getCount() == 1);
        // The count now starts from the stored preview time, so reopening shows none new.
        assertEquals("0", ((Map<?, ?>) alerts(main).getItemAtPosition(0)).get("COUNT"));

        // delete, after the confirmation
        chooseAction(main, 0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs in work posted to the main looper, so the looper is idled before the
        // list and table are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alerts(main).getCount());
        assertNull(storedAlert());
    }

    @Test
    public void aSixthAlertIsRefused() throws Exception {
        // The five alerts are written straight to the table, bypassing the add screen.
        for (String keyword : new String[]{"nurse", "cook", "sales", "java", "waiter"}) {
            saveAlert(keyword, "0");
        }
        MainActivity main = startApp(true);
        openMenu(main, R.string.my_jobs);
        waitUntil("five alerts", () -> alerts(main).getCount() == 5);

        shadowOf(main).clickMenuItem(R.id.action_add);
        // The refusal toast formats the limit, 5, into its message, and no add screen is started.
        assertEquals(main.getString(R.string.Only_Alert_is_Allowed_Please_Delete_or_Reuse_Existing_Record, 5), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theScheduleSetsTheAlarmAndTheServiceRunPostsTheNotification() throws Exception {
        // A category id other than "0" gives the seeded alert the category name "All Medical /
        // Hospital", which the notification text repeats.
        saveAlert("nurse", "30000");
        MainActivity main = startApp(true);
        openMenu(main, R.string.my_jobs);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);

        // the switch turns every day on: the alarm is set for the next 08:30
        ((Switch) main.findViewById(R.id.jobAlert_switch)).setChecked(true);
        assertEquals(main.getString(R.string.EveryDay), text(main, R.id.daysTextView));
        // Turning the switch on with no days stored selects every day at 08:30; next() rolls to
        // tomorrow when 08:30 has already passed today.
        assertEquals(next(8, 30, 0), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // time and days: 07:15 on the day three days from now only
        main.findViewById(R.id.timeBtn).performClick();
        Intent started = nextStarted(main, JobAlertTimeEditActivity.class);
        JobAlertTimeEditActivity edit = Robolectric.buildActivity(JobAlertTimeEditActivity.class, started).setup().get();
        TimePicker picker = (TimePicker) edit.findViewById(R.id.jobAlert_timePicker);
        picker.setHour(7);
        picker.setMinute(15);
        Calendar day = Calendar.getInstance();
        // Calendar's DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting one indexes
        // CHECKBOX_ID, DAYS and shortDay_array from Sunday; for example, on a Thursday (5) three
        // days on is Sunday (1), index 0.
        day.add(Calendar.DAY_OF_YEAR, 3);
        for (int i = 0; i < 7; i++) {
            ((CheckBox) edit.findViewById(JobAlertTimeEditActivity.CHECKBOX_ID[i])).setChecked(i == day.get(Calendar.DAY_OF_WEEK) - 1);
        }
        edit.findViewById(R.id.jobAlert_timeSave).performClick();
        // The edit screen was built apart from MainActivity, so its result has to be delivered by
        // hand before the labels update.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("07:15", text(main, R.id.timeBtn));
        // With a single day checked, the label is that day's short name.
        assertEquals(main.getResources().getStringArray(R.array.shortDay_array)[day.get(Calendar.DAY_OF_WEEK) - 1], text(main, R.id.daysTextView));
        // opened again, it keeps that one day: the switch that the day turns on writes no days
        openMenu(main, R.string.my_jobs);
        assertEquals(main.getResources().getStringArray(R.array.shortDay_array)[day.get(Calendar.DAY_OF_WEEK) - 1], text(main, R.id.daysTextView));
        for (int i = 0; i < 7; i++) {
            // Exactly one DAYS key is true in "K_JOB_ALERT": the day chosen above.
            assertEquals(JobAlertFragment.DAYS[i], i == day.get(Calendar.DAY_OF_WEEK) - 1,
                    main.getSharedPreferences("K_JOB_ALERT", Context.MODE_PRIVATE).getBoolean(JobAlertFragment.DAYS[i], false));
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Three days ahead is never before now, so the expected time is that day at 07:15 with no
        // roll-over.
        assertEquals(next(7, 15, 3), alarm.triggerAtTime);

        // the alarm starts the service: new jobs counted per alert (103), the notification posted on the app's channel
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(JobAlertService.class.getName(), service.getComponent().getClassName());
        // Only create() is run here; the test then waits for the notification to be posted.
        Robolectric.buildService(JobAlertService.class, service).create();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.channel_id), notification.getChannelId());
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The first text line reads the count, the label, then the keyword and category name in
        // brackets.
        assertEquals("2 " + main.getString(R.string.New_Jobs_at_Job_Alert) + " (nurse, All Medical / Hospital)", lines[0].toString());
        // Running the alert stores its last alert time.
        assertNotNull(storedAlert().getLastAlertDatetime());

        // its tap starts the app, which opens on the job alerts
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LandingActivity.class.getName(), tap.getComponent().getClassName());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, tap).setup().get();
        // The notification's tap goes through LandingActivity, which must hand over to
        // MainActivity showing the alert fragment.
        MainActivity opened = followToMain(landing);
        assertTrue(shown(opened) instanceof JobAlertFragment);
    }

    @Test
    public void theResultsListAddsItsSearchAsAnAlert() throws Exception {
        MainActivity main = startApp(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", "cook");
        params.put("searchPath", "A");
        // The results screen is started directly with a search map and title, as a search would
        // start it.
        Intent search = new Intent(main, JobSectionListFragmentActivity.class).putExtra("PARAMS", params).putExtra("title", "Search Result");
        final JobSectionListFragmentActivity results = Robolectric.buildActivity(JobSectionListFragmentActivity.class, search).setup().get();
        waitUntil("the jobs", () -> textsOf(results.getWindow().getDecorView()).contains("Cook"));

        // The left button offers to add the current search as an alert; the confirmation dialog's
        // positive button saves it.
        results.findViewById(R.id.jobList_leftView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.job_alert_added), ShadowToast.getTextOfLatestToast());
        assertEquals("cook", storedAlert().getKeyword());

        openMenu(main, R.string.my_jobs);
        waitUntil("the alert", () -> alerts(main).getCount() == 1);
        // Created from a search without a category, the alert shows "All" as its category.
        assertEquals("[cook, All]", textsOf(alertRow(main, 0)).toString());
    }

    // --- the rules those rest on

    @Test
    public void viewedAndSavedJobsKeepTheirTimeWindowNewestFirst() throws Exception {
        // The hour is a long in milliseconds so that 100 * 24 hours does not overflow int.
        long hour = 3600 * 1000L, now = System.currentTimeMillis();
        viewed("1001", now - 9 * 24 * hour);
        viewed("1003", now - 24 * hour);
        viewed("1002", now - 2 * hour);
        saved("1006", now - 100 * 24 * hour);
        saved("1007", now);
        MainActivity main = startApp(true);

        openMenu(main, R.string.view_history);
        List<String> rows = waitForRows(main);
        // Newest first: the two-hour-old view (1002) lists above the one-day-old view (1003).
        assertTrue(rows.toString(), rows.indexOf("Mobile App Developer") < rows.indexOf("IT Support Officer"));
        assertFalse(rows.contains("Java Programmer"));
        // The nine-day-old view is not only hidden but deleted from the table when the list loads.
        assertNull(DB.getDb().findFirst(Selector.from(ViewedJob.class).where("job_order", "=", "1001")));

        openMenu(main, R.string.job_downloaded);
        rows = waitForRows(main);
        // Of the saved jobs, the one saved now stays and the one saved 100 days ago is dropped
        // from both list and table.
        assertTrue(rows.toString(), rows.contains("Clinic Assistant") && !rows.contains("Registered Nurse"));
        assertNull(savedJob("1006"));
    }

    @Test
    public void anAlertNeedsAKeywordOfTwoOrACategoryAndMustBeNew() throws Exception {
        saveAlert("nurse", "30000");
        MainActivity main = startApp(true);
        openMenu(main, R.string.my_jobs);
        waitUntil("the alert", () -> alerts(main).getCount() == 1);
        // A seeded alert with category 30000 shows its category name in the row.
        assertEquals("[nurse, All Medical / Hospital]", textsOf(alertRow(main, 0)).toString());

        // An empty keyword with no category is refused with a dialog, and the add screen returns
        // RESULT_CANCELED.
        addAlert(main, "", Activity.RESULT_CANCELED);
        assertEquals(main.getString(R.string.PleaseEnterKeyword), dialogMessage());
        // One character is too short; two characters, as in "IT", pass.
        addAlert(main, "a", Activity.RESULT_CANCELED);
        assertEquals(main.getString(R.string.Please_Input_At_Least_2_Characters_for_Keyword), dialogMessage());
        addAlert(main, "IT", Activity.RESULT_OK);
        assertEquals(2, alerts(main).getCount());

        // no keyword, a function through the pickers: category Medical / Hospital, then Nurse
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent started = nextStarted(main, JobAlertSearchItemActivity.class);
        JobAlertSearchItemActivity item = Robolectric.buildActivity(JobAlertSearchItemActivity.class, started).setup().get();
        item.findViewById(R.id.categoryView).performClick();
        Intent categories = nextStarted(item, CategorySelectorActivity.class);
        CategorySelectorActivity category = Robolectric.buildActivity(CategorySelectorActivity.class, categories).setup().get();
        ((ListView) category.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        Intent functions = nextStarted(category, FunctionSearchActivity.class);
        FunctionSearchActivity function = Robolectric.buildActivity(FunctionSearchActivity.class, functions).setup().get();
        ((ListView) function.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // Results are passed back innermost first: the function picker's result to the category
        // picker, then the category picker's result to the alert screen.
        shadowOf(category).receiveResult(functions, Activity.RESULT_OK, shadowOf(function).getResultIntent());
        shadowOf(item).receiveResult(categories, Activity.RESULT_OK, shadowOf(category).getResultIntent());
        assertEquals("Nurse", text(item, R.id.categoryName));
        item.findViewById(R.id.jobAlert_save).performClick();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        // An alert with no keyword shows "-" in place of it, and the function name as its
        // category.
        assertEquals("[-, Nurse]", textsOf(alertRow(main, 2)).toString());
        JobAlert byFunction = DB.getDb().findFirst(Selector.from(JobAlert.class).where("job_func_id", "=", "30001"));
        // The function 30001 is stored together with its parent category 30000.
        assertEquals("30000", byFunction.getJobCatId());

        // the same keyword, category and function again
        shadowOf(main).clickMenuItem(R.id.action_add);
        started = nextStarted(main, JobAlertSearchItemActivity.class);
        // The result is built by hand to repeat the seeded alert's keyword, category and function
        // exactly.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("KEYWORD", "nurse")
                .putExtra("CATEGORY_ID", "30000").putExtra("FUNCTION_ID", "0").putExtra("CATEGORY_NAME", "All Medical / Hospital"));
        assertEquals(main.getString(R.string.job_alert_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The duplicate is refused with a dialog, and neither the list nor the table grows past
        // three.
        assertEquals(3, alerts(main).getCount());
        assertEquals(3, DB.getDb().findAll(JobAlert.class).size());
    }

    @Test
    public void theDaysShowAsWeekendWorkdayOrShortNamesAndNoDayCancelsTheAlarm() throws Exception {
        MainActivity main = startApp(true);
        String[][] cases = {{"SUNDAY,SATURDAY", "Weekend"}, {"MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY", "Workday"},
                {"MONDAY,WEDNESDAY", "Mon Wed"}};
        for (String[] c : cases) {
            SharedPreferences.Editor days = main.getSharedPreferences("K_JOB_ALERT", Context.MODE_PRIVATE).edit();
            // Every DAYS key is written each round, so days left over from the previous case are
            // cleared.
            for (String day : JobAlertFragment.DAYS) {
                days.putBoolean(day, Arrays.asList(c[0].split(",")).contains(day));
            }
            days.commit();
            openMenu(main, R.string.my_jobs);
            assertEquals(c[1], text(main, R.id.daysTextView));
        }
        Switch alertSwitch = (Switch) main.findViewById(R.id.jobAlert_switch);
        // With any day stored, the switch shows as on.
        assertTrue(alertSwitch.isChecked());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // setAlert schedules from the stored days, so an alarm exists before the switch goes off.
        JobAlertService.setAlert(RuntimeEnvironment.getApplication());
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        alertSwitch.setChecked(false);
        assertEquals(View.GONE, main.findViewById(R.id.daysTextView).getVisibility());
        // Turning the switch off hides the days label and cancels the scheduled alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    // --- helpers

    private JobDetailActivity openDetail(String jobOrder) {
        Job job = new Job();
        job.setID(jobOrder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobDetailActivity.class).putExtra("job", job);
        final JobDetailActivity detail = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        waitUntil("the job", () -> text(detail, R.id.jobDetail_title).length() > 0);
        return detail;
    }

    /**
     * Writes an alert straight to the table; any category other than "0" gets the name "All
     * Medical / Hospital", which the tests pair with 30000.
     */
    private static void saveAlert(String keyword, String categoryId) throws Exception {
        JobAlert alert = new JobAlert();
        alert.setCreatedDatetime(keyword);
        alert.setKeyword(keyword);
        alert.setJobCatId(categoryId);
        alert.setJobFuncId("0");
        alert.setJobCatName(categoryId.equals("0") ? "All" : "All Medical / Hospital");
        DB.getDb().saveOrUpdate(alert);
    }

    /** Add (the options menu) → JobAlertSearchItemActivity with that keyword → Save; its result handed back. */
    private static void addAlert(MainActivity main, String keyword, int expectedResult) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent started = nextStarted(main, JobAlertSearchItemActivity.class);
        JobAlertSearchItemActivity item = Robolectric.buildActivity(JobAlertSearchItemActivity.class, started).setup().get();
        ((EditText) item.findViewById(R.id.keywordEdt)).setText(keyword);
        item.findViewById(R.id.jobAlert_save).performClick();
        assertEquals(expectedResult, shadowOf(item).getResultCode());
        // Results other than RESULT_OK are not handed back, so the alert list stays as it was.
        if (expectedResult == Activity.RESULT_OK) {
            shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        }
    }

    /**
     * The job alert list on MainActivity's current screen.
     */
    private static ListView alerts(MainActivity main) {
        return (ListView) main.findViewById(R.id.listView);
    }

    private static View alertRow(MainActivity main, int position) {
        // Asks the adapter for a fresh row view, so the texts reflect the adapter's data even when
        // the row is not laid out.
        return alerts(main).getAdapter().getView(position, null, alerts(main));
    }

    /** Taps an alert and picks an action of its sheet (0 preview, 1 edit, 2 delete). */
    private static void chooseAction(MainActivity main, int position, int action) {
        alerts(main).performItemClick(null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** The time in ms of the next hour:minute at least that many days from now. */
    private static long next(int hour, int minute, int days) {
        // Example: at 09:00, next(8, 30, 0) sets today 08:30, finds it before now, and returns
        // tomorrow 08:30; at most one day is added.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.before(Calendar.getInstance())) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * Writes a viewed-job row directly with the given view time in milliseconds.
     */
    private static void viewed(String jobOrder, long time) throws Exception {
        ViewedJob job = new ViewedJob();
        job.setID(jobOrder);
        job.setViewDate(new Date(time));
        DB.getDb().save(job);
    }

    /**
     * Writes a saved-job row directly with the given save time in milliseconds.
     */
    private static void saved(String jobOrder, long time) throws Exception {
        SavedJob job = new SavedJob();
        job.setID(jobOrder);
        job.setClipDate(new Date(time));
        DB.getDb().save(job);
    }

    private static String dialogMessage() {
        // The message of the most recently shown dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The TextView under root that shows that text. */
    private static TextView findText(View root, String text) {
        // Depth-first search: returns the first TextView in child order whose whole text equals
        // the given text, or null if none matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JobAlert storedAlert() throws Exception {
        // The first alert row, or null when the table is empty.
        return DB.getDb().findFirst(Selector.from(JobAlert.class));
    }

    private static SavedJob savedJob(String jobOrder) throws Exception {
        // The saved row for that job order, or null once it has been removed.
        return DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order", "=", jobOrder));
    }

    private void logIn(MainActivity main) {
        openMenu(main, R.string.member_login);
        ((TitleEditText) main.findViewById(R.id.emailEdt)).getEditText().setText("chan.taiman@example.com");
        ((TitleEditText) main.findViewById(R.id.pwdEdt)).getEditText().setText("Recruit123");
        main.findViewById(R.id.loginBtn).performClick();
        // Login is asynchronous; it counts as done once the user is logged in and the menu has the
        // member account entry.
        waitUntil("logged in", () -> UserData.isLogined() && menuHas(main, R.string.member_my_account));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently in MainActivity's content area.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static int menuPosition(MainActivity main, int titleId) {
        // Builds each menu row to read its title, since the adapter is matched by displayed text;
        // returns -1 when no row has that title.
        ListView menu = (ListView) main.findViewById(R.id.main_menuListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.menu_title)).getText().toString().equals(main.getString(titleId))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean menuHas(MainActivity main, int titleId) {
        return menuPosition(main, titleId) >= 0;
    }

    /** Taps the menu entry with that title and lets its screen come up. */
    private static void openMenu(MainActivity main, int titleId) {
        // Fails the test when the title is not in the menu, rather than clicking position -1.
        int i = menuPosition(main, titleId);
        assertTrue(main.getString(titleId) + " in the menu", i >= 0);
        ((ListView) main.findViewById(R.id.main_menuListView)).performItemClick(null, i, i);
        // Idling the main looper lets the screen switch and its posted work finish before the test
        // reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A job list row (after the header) as the list draws it. */
    private static View row(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // Skips the list's header views, so position 0 is the first job.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    /** Waits for the job list to fill from the server; the texts of all its rows. */
    private static List<String> waitForRows(final MainActivity main) {
        final ListView list = (ListView) main.findViewById(R.id.list);
        // Needs more items than headers, so a list that stays empty makes this wait fail instead
        // of returning no rows.
        waitUntil("the jobs", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        List<String> texts = new ArrayList<>();
        // All rows' texts go into one flat list, so checks test membership and order, not which
        // row holds a text.
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount(); i++) {
            texts.addAll(textsOf(row(main, i)));
        }
        return texts;
    }
}
