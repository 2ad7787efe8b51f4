package com.solnevan.android.jobdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.GovJobApplyActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.interfaces.AbstractJobListCounter;
import com.solnevan.android.managers.JobListManager;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.model.job.ViewedJob;
import com.solnevan.android.view.TitleEditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job detail: previous/next, the viewed-job record, save/unsave, government-job links. */
public class JobDetailTest extends AppTestCase {

    /** As the results list starts it: its counter in JobListManager at the tapped row, the Job under "job". */
    private JobDetailActivity openFromList(int position, String... jobOrders) {
        AbstractJobListCounter counter = JobListManager.newJobListCounter();
        counter.setJobOrderList(new ArrayList<>(Arrays.asList(jobOrders)));
        counter.setTotalSize(jobOrders.length);
        counter.setCurrentNumber(position);
        Job job = new Job();
        job.setID(jobOrders[position]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobDetailActivity.class).putExtra("job", job);
        JobDetailActivity detail = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        waitForTitle(detail, "");
        return detail;
    }

    private static void waitForTitle(final JobDetailActivity detail, final String prefix) {
        waitUntil("the job's title", () -> {
            String title = ((TextView) detail.findViewById(R.id.jobDetail_title)).getText().toString();
            return title.length() > 0 && title.startsWith(prefix);
        });
    }

    /** Logs in from the menu's login screen. */
    static void logIn(MainActivity main, String email, String password) {
        main.displayByTitle(main.getString(R.string.member_login));
        shadowOf(Looper.getMainLooper()).idle();
        ((TitleEditText) main.findViewById(R.id.emailEdt)).getEditText().setText(email);
        ((TitleEditText) main.findViewById(R.id.pwdEdt)).getEditText().setText(password);
        main.findViewById(R.id.loginBtn).performClick();
        waitUntil("logged in", UserData::isLogined);
    }

    private static String text(JobDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static boolean viewed(String jobOrder) throws Exception {
        return DB.getDb().findFirst(Selector.from(ViewedJob.class).where("job_order", "=", jobOrder)) != null;
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndRecordTheViews() throws Exception {
        startApp(true);
        JobDetailActivity detail = openFromList(1, "1001", "1002", "1003");
        assertEquals("Mobile App Developer", text(detail, R.id.jobDetail_title));
        assertEquals("Nova Systems Ltd", text(detail, R.id.jobDetail_company));
        assertTrue(text(detail, R.id.jobDetail_fields).contains("Wan Chai"));
        assertEquals(detail.getString(R.string.job_detail_apply), text(detail, R.id.jobDetail_apply));
        assertTrue(viewed("1002"));
        assertFalse(viewed("1003"));

        detail.findViewById(R.id.jobDetail_next).performClick();
        waitForTitle(detail, "IT Support Officer");
        assertTrue(viewed("1003"));
        // the last job: no next, the job stays
        detail.findViewById(R.id.jobDetail_next).performClick();
        assertEquals("IT Support Officer", text(detail, R.id.jobDetail_title));

        detail.findViewById(R.id.jobDetail_previous).performClick();
        detail.findViewById(R.id.jobDetail_previous).performClick();
        waitForTitle(detail, "Java Programmer");
        assertTrue(viewed("1001"));
    }

    @Test
    public void aMemberSavesThenUnsavesAfterTheSessionLapsed() throws Exception {
        logIn(startApp(true), "wong.meimei@example.com", "Recruit456");
        JobDetailActivity detail = openFromList(0, "1001");
        final JSONArray saved = server.data().getJSONArray("members").getJSONObject(1).getJSONArray("saved");
        assertFalse(detail.findViewById(R.id.jobDetail_save).isSelected());
        // the server forgets the session: 152 answers HasLoggedIn=false, the app logs in again and saves
        server.data().put("sessions", new JSONObject());

        detail.findViewById(R.id.jobDetail_save).performClick();
        assertTrue(detail.findViewById(R.id.jobDetail_save).isSelected());
        assertNotNull(DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order", "=", "1001")));
        waitUntil("saved on the server", () -> saved.length() == 1);
        assertEquals("1001", saved.getJSONObject(0).getString("JobOrder"));

        detail.findViewById(R.id.jobDetail_save).performClick();
        assertFalse(detail.findViewById(R.id.jobDetail_save).isSelected());
        assertNull(DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order", "=", "1001")));
        waitUntil("removed on the server", () -> saved.length() == 0);
    }

    @Test
    public void aGovernmentJobShowsItsLinks() throws Exception {
        startApp(true);
        JobDetailActivity detail = openFromList(0, "1023");
        assertEquals(detail.getString(R.string.government_job), text(detail, R.id.jobDetail_apply));

        detail.findViewById(R.id.jobDetail_apply).performClick();
        Intent intent = nextStarted(detail, GovJobApplyActivity.class);
        assertEquals("1023", intent.getStringExtra("JobOrder"));
        GovJobApplyActivity gov = Robolectric.buildActivity(GovJobApplyActivity.class, intent).setup().get();
        final WebView webView = gov.findViewById(R.id.govJobApply_webView);
        waitUntil("the links", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Application form for"));
        assertTrue(html, html.contains("GovernmentJobApply.aspx?jobOrder=1023"));
    }
}
