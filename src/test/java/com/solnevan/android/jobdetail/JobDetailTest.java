/*
 * Exercises the job detail reached from a results list. It covers previous and next navigation
 * with the local ViewedJob records they write, save and unsave after the server's sessions are
 * wiped, the company's other-jobs link, and the government-job link page. It also holds the
 * package-private static helpers openList, openRow and logIn, which ApplyTest imports. Each helper
 * clicks through the UI, builds the started activity from nextStarted's intent, and waits until
 * asynchronous loading shows something usable. The server data from AppTestCase is edited directly
 * to change its behaviour mid-test and is read back to check what the app sent.
 */
package com.solnevan.android.jobdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.GovJobApplyActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.model.job.ViewedJob;
import com.solnevan.android.view.TitleEditText;


import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job detail: previous/next, the viewed-job record, save/unsave, government-job links. */
public class JobDetailTest extends AppTestCase {

    /** Taps a hot-job tile of the main page (advanced search) and waits for the results list. */
    static JobSectionListFragmentActivity openList(MainActivity main, int tileId) {
        // Drains pending main-looper work so the main page's tiles are in place and clickable
        // before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(tileId).performClick();
        JobSectionListFragmentActivity list = Robolectric.buildActivity(JobSectionListFragmentActivity.class,
                nextStarted(main, JobSectionListFragmentActivity.class)).setup().get();
        final ListView listView = list.findViewById(R.id.list);
        // More than two adapter items counts as the results having arrived. Callers then index job
        // rows from zero, after the header views.
        waitUntil("the results", () -> listView.getAdapter() != null && listView.getAdapter().getCount() > 2);
        return list;
    }

    /** Taps a row of the results list (0 = the first job) and brings up the detail it starts. */
    static JobDetailActivity openRow(Activity list, int row) {
        ListView listView = list.findViewById(R.id.list);
        // Converts a job index into a list position. With one header view, row 0 is position 1.
        int position = row + listView.getHeaderViewsCount();
        // A null view is accepted: performItemClick still calls the list's item click listener
        // with this position and id.
        listView.performItemClick(null, position, listView.getAdapter().getItemId(position));
        JobDetailActivity detail = Robolectric.buildActivity(JobDetailActivity.class,
                nextStarted(list, JobDetailActivity.class)).setup().get();
        // An empty prefix waits only for any non-empty title, meaning the detail has loaded.
        waitForTitle(detail, "");
        return detail;
    }

    private static void waitForTitle(final JobDetailActivity detail, final String prefix) {
        // The prefix lets callers wait for a particular job after next or previous. The previous
        // job's title is already non-empty, so without the prefix the wait would pass at once.
        waitUntil("the job's title", () -> {
            String title = ((TextView) detail.findViewById(R.id.jobDetail_title)).getText().toString();
            return title.length() > 0 && title.startsWith(prefix);
        });
    }

    /** Logs in from the menu's login screen. */
    static void logIn(MainActivity main, String email, String password) {
        ListView menu = main.findViewById(R.id.main_menuListView);
        // Renders each menu row with getView and clicks any row whose texts include the login
        // label. The position doubles as the id.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (textsOf(row).contains(main.getString(R.string.member_login))) menu.performItemClick(row, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ((TitleEditText) main.findViewById(R.id.emailEdt)).getEditText().setText(email);
        ((TitleEditText) main.findViewById(R.id.pwdEdt)).getEditText().setText(password);
        main.findViewById(R.id.loginBtn).performClick();
        // Waits for both the login flag and the IT tile, so the login screen has given way to the
        // main page before the caller goes on.
        waitUntil("logged in and back on the main page", () -> UserData.isLogined() && main.findViewById(R.id.advancedSearch_ITBtn) != null);
    }

    private static String text(JobDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static boolean viewed(String jobOrder) throws Exception {
        // Any ViewedJob row with this job_order means the job was recorded as viewed. findFirst
        // returns null when there is none.
        return DB.getDb().findFirst(Selector.from(ViewedJob.class).where("job_order", "=", jobOrder)) != null;
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndRecordTheViews() throws Exception {
        // the IT jobs, newest first: 1001, 1002, 1003, ...
        JobSectionListFragmentActivity list = openList(startApp(true), R.id.advancedSearch_ITBtn);
        // Row 1 is the second of the newest-first IT jobs, so 1002.
        JobDetailActivity detail = openRow(list, 1);
        assertEquals("Mobile App Developer", text(detail, R.id.jobDetail_title));
        assertEquals("Nova Systems Ltd", text(detail, R.id.jobDetail_company));
        assertTrue(text(detail, R.id.jobDetail_fields).contains("Wan Chai"));
        assertEquals(detail.getString(R.string.job_detail_apply), text(detail, R.id.jobDetail_apply));
        assertTrue(viewed("1002"));
        assertFalse(viewed("1003"));

        // Next from 1002 loads 1003 and records it as viewed.
        detail.findViewById(R.id.jobDetail_next).performClick();
        waitForTitle(detail, "IT Support Officer");
        assertTrue(viewed("1003"));

        // Two taps move 1003 to 1002 and then to 1001. Only the final title is waited for.
        detail.findViewById(R.id.jobDetail_previous).performClick();
        detail.findViewById(R.id.jobDetail_previous).performClick();
        waitForTitle(detail, "Java Programmer");
        assertTrue(viewed("1001"));
        // the first job: no previous, the job stays
        detail.findViewById(R.id.jobDetail_previous).performClick();
        // Read without waiting: on the first job the tap changes nothing, so the title must still
        // be the same.
        assertEquals("Java Programmer", text(detail, R.id.jobDetail_title));

        // back in the list, the viewed jobs' titles are purple
        ListView listView = list.findViewById(R.id.list);
        // Header count plus 2 is the third job, 1003, which was viewed above, so its title is
        // drawn in the purple colour.
        TextView title = listView.getAdapter().getView(listView.getHeaderViewsCount() + 2, null, listView).findViewById(R.id.title);
        assertEquals(list.getColor(R.color.text_purple), title.getCurrentTextColor());
    }

    @Test
    public void aMemberSavesThenUnsavesAfterTheSessionLapsed() throws Exception {
        MainActivity main = startApp(true);
        logIn(main, "wong.meimei@example.com", "Recruit456");
        JobDetailActivity detail = openRow(openList(main, R.id.advancedSearch_ITBtn), 0);
        // The saved array of the member at index 1, held by reference so that later waits see the
        // server's changes to it.
        final JSONArray saved = server.data().getJSONArray("members").getJSONObject(1).getJSONArray("saved");
        assertFalse(detail.findViewById(R.id.jobDetail_save).isSelected());
        // the server forgets the session: 152 answers HasLoggedIn=false, the app logs in again and saves
        server.data().put("sessions", new JSONObject());

        // The tap is made after the sessions were emptied, so the save must go through the
        // re-login described below.
        detail.findViewById(R.id.jobDetail_save).performClick();
        // the new login hands the device's saved job on too: with it already there, only the save sent again
        // after that login replaces the entry, and the unsave below cannot overtake that save
        JSONObject handedOn = new JSONObject().put("JobOrder", "1001").put("date", "2026-01-01");
        // Put here right after the tap, before the background requests finish.
        saved.put(handedOn);
        // Selection and the local SavedJob row are checked straight after the tap, without waiting
        // for the server.
        assertTrue(detail.findViewById(R.id.jobDetail_save).isSelected());
        assertNotNull(DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order", "=", "1001")));
        // The reference check (!=) passes only once the entry has been replaced by a different
        // object. This shows the save arrived after the entry put here.
        waitUntil("saved again on the server", () -> saved.length() == 1 && saved.getJSONObject(0) != handedOn);
        assertEquals("1001", saved.getJSONObject(0).getString("JobOrder"));

        detail.findViewById(R.id.jobDetail_save).performClick();
        // Unsaving clears the star and the local row at once. The server's removal is awaited
        // separately below.
        assertFalse(detail.findViewById(R.id.jobDetail_save).isSelected());
        assertNull(DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order", "=", "1001")));
        waitUntil("removed on the server", () -> saved.length() == 0);
    }

    @Test
    public void aMemberSavesFromTheResultsListAfterTheSessionLapsed() throws Exception {
        // the list's star, after the re-login, sends the same save again rather than undoing it
        MainActivity main = startApp(true);
        logIn(main, "wong.meimei@example.com", "Recruit456");
        ListView listView = openList(main, R.id.advancedSearch_ITBtn).findViewById(R.id.list);
        // The star is taken from a view built by getView for the first job row. The click and the
        // selection check both act on that same view.
        View star = listView.getAdapter().getView(listView.getHeaderViewsCount(), null, listView).findViewById(R.id.jobList_save);
        final JSONArray saved = server.data().getJSONArray("members").getJSONObject(1).getJSONArray("saved");
        server.data().put("sessions", new JSONObject());

        star.performClick();
        // as above: the new login hands 1001 on, so the entry placed here goes only with the request sent after it
        JSONObject handedOn = new JSONObject().put("JobOrder", "1001").put("date", "2026-01-01");
        saved.put(handedOn);
        // Passes as soon as the server changes the array at all: grown, emptied, or its entry
        // replaced by another object.
        waitUntil("the request after the new login", () -> saved.length() != 1 || saved.getJSONObject(0) != handedOn);
        // Checked only after the request following the re-login, so the star must still be
        // selected and not undone.
        assertTrue(star.isSelected());
        waitUntil("saved again on the server", () -> saved.length() == 1);
        assertEquals("1001", saved.getJSONObject(0).getString("JobOrder"));
    }

    @Test
    public void theCompanysOtherJobsLeaveOutTheJobAndTheirDetailsHaveNoMoreJobsLink() throws Exception {
        JobDetailActivity detail = openRow(openList(startApp(true), R.id.advancedSearch_ITBtn), 0);
        // On a detail opened from the search results, the more-jobs link is shown.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jobDetail_moreJobs).getVisibility());
        detail.findViewById(R.id.jobDetail_moreJobs).performClick();
        JobSectionListFragmentActivity companyJobs = Robolectric.buildActivity(JobSectionListFragmentActivity.class,
                nextStarted(detail, JobSectionListFragmentActivity.class)).setup().get();
        final ListView listView = companyJobs.findViewById(R.id.list);
        // The company list is shorter than the search results, so it counts as loaded at more than
        // one item instead of openList's two.
        waitUntil("the company's jobs", () -> listView.getAdapter() != null && listView.getAdapter().getCount() > 1);
        // Nova Systems (E01): 1001 left out, 1002 and 1005 shown
        assertEquals("1002", ((Map<?, ?>) listView.getAdapter().getItem(listView.getHeaderViewsCount())).get("id"));

        JobDetailActivity other = openRow(companyJobs, 0);
        assertEquals("Mobile App Developer", text(other, R.id.jobDetail_title));
        // Opened from the company list, the detail hides the more-jobs link.
        assertEquals(View.GONE, other.findViewById(R.id.jobDetail_moreJobs).getVisibility());
    }

    @Test
    public void aGovernmentJobShowsItsLinks() throws Exception {
        // the NGO jobs, newest first: 1021, 1023 (a government job), 1022
        JobDetailActivity detail = openRow(openList(startApp(true), R.id.advancedSearch_NGOBtn), 1);
        assertEquals("Welfare Worker", text(detail, R.id.jobDetail_title));
        // For a government job, the apply button shows a different label and its tap starts
        // GovJobApplyActivity instead of the form.
        assertEquals(detail.getString(R.string.government_job), text(detail, R.id.jobDetail_apply));

        detail.findViewById(R.id.jobDetail_apply).performClick();
        Intent intent = nextStarted(detail, GovJobApplyActivity.class);
        // The job order travels as a String extra named JobOrder.
        assertEquals("1023", intent.getStringExtra("JobOrder"));
        GovJobApplyActivity gov = Robolectric.buildActivity(GovJobApplyActivity.class, intent).setup().get();
        final WebView webView = gov.findViewById(R.id.govJobApply_webView);
        // The page is loaded as HTML through loadDataWithBaseURL. The shadow records the last such
        // call and is null until one happens.
        waitUntil("the links", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Application form for"));
        assertTrue(html, html.contains("GovernmentJobApply.aspx?jobOrder=1023"));
    }
}
