/*
 * Drives the apply flow from the job detail under Robolectric. The detail's apply button starts
 * JobApplicationActivity, the test fills the form through its custom title views, and then checks
 * what the server from AppTestCase holds under "applications". Clicks only record started intents,
 * so every screen is built by hand from the intent nextStarted returns. openForm keeps the form's
 * intent in formIntent, so the form's result can later be replayed into the same detail with
 * receiveResult. The list, row and log-in steps are JobDetailTest's static helpers, and background
 * requests are awaited with waitUntil rather than assumed done.
 */
package com.solnevan.android.jobdetail;

import static com.solnevan.android.jobdetail.JobDetailTest.logIn;
import static com.solnevan.android.jobdetail.JobDetailTest.openList;
import static com.solnevan.android.jobdetail.JobDetailTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.CoverLetter.UploadSelectorActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.apply_downloaded_job.JobDownloadedFragment;
import com.solnevan.android.activity.findjobs.JobApplicationActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.activity.findjobs.RelatedJobsListFragment;
import com.solnevan.android.activity.member.MemberRegisterActivity;
import com.solnevan.android.base.BaseFragmentActivity;
import com.solnevan.android.common.DB;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.TitleMobileEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Applying from the job detail: a visitor with the mobile résumé, a member with a CV uploaded on the form. */
public class ApplyTest extends AppTestCase {

    /**
     * Set by openForm to the intent the detail started for the form. Later steps reuse it as the
     * request intent when they feed the form's result back into the detail. It holds only the most
     * recent form opened.
     */
    private Intent formIntent;

    /** The detail's apply button, then the form it starts. */
    private JobApplicationActivity openForm(JobDetailActivity detail) {
        // A click only records the started intent. nextStarted must find one naming
        // JobApplicationActivity, and setup() then takes the form through create, start and resume
        // itself.
        detail.findViewById(R.id.jobDetail_apply).performClick();
        formIntent = nextStarted(detail, JobApplicationActivity.class);
        return Robolectric.buildActivity(JobApplicationActivity.class, formIntent).setup().get();
    }

    /**
     * Writes into the inner EditText of a TitleEditText. A ClassCastException here means the id
     * belongs to a different kind of view.
     */
    private static void type(Activity form, int id, String text) {
        ((TitleEditText) form.findViewById(id)).getEditText().setText(text);
    }

    /** Taps a row (by its tag) of a résumé / cover letter / education chooser of the form. */
    private static void choose(Activity form, int chooserId, Object tag) {
        // The chooser's own button is tapped first so that its rows exist and can be found by tag.
        View chooser = form.findViewById(chooserId);
        chooser.findViewById(R.id.button).performClick();
        // findViewWithTag compares tags with equals, so the tag's type matters: the String "5" and
        // an Integer 5 are different tags. If no row matches, the result is null and the click
        // throws, failing the test at this step.
        chooser.findViewWithTag(tag).performClick();
    }

    /**
     * Re-reads the server's array on every call, which is why the waitUntil conditions call it
     * again instead of caching the array.
     */
    private JSONArray applications() throws Exception {
        return server.data().getJSONArray("applications");
    }

    @Test
    public void aVisitorAppliesWithTheMobileResumeThenSeesRelatedJobs() throws Exception {
        // the mobile résumé was filled in before (MobileResumeActivity keeps it in these prefs)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_mobile_resume_last_update_date", "10-12-2026").putString("pref_mobile_resume_college", "HKU").commit();
        MainActivity main = startApp(true);
        JobSectionListFragmentActivity list = openList(main, R.id.advancedSearch_ITBtn);
        // Pauses and stops the main activity as the results list covers it, so that the later
        // restart().resume() follows a valid lifecycle order.
        mainController.pause().stop(); // covered by the results list
        openRow(list, 1); // viewed: so four IT jobs are left for the related jobs, and the ad row
        // Row 0 is the first job after the header views. The checks below expect its job order to
        // be 1001 and its title to be Java Programmer.
        JobDetailActivity detail = openRow(list, 0);
        JobApplicationActivity form = openForm(detail);
        assertEquals("Java Programmer", ((TextView) form.findViewById(R.id.jobApplication_tv_jobTitle)).getText().toString());

        // The first name ends in a digit on purpose, so that the request check can confirm digits
        // are stripped from names.
        type(form, R.id.jobApplication_txt_firstName, "Siu Ming2");
        type(form, R.id.jobApplication_txt_lastName, "Lee");
        ((TitleMobileEditText) form.findViewById(R.id.jobApplication_txt_mobileTel)).getMobileNumberEditText().setText("61234567");
        type(form, R.id.jobApplication_txt_emailAddr, "lee.siuming@example.com");
        // The education row is tagged with a String, while the résumé and cover letter rows are
        // tagged with the Integers -1 and -2. Each tag must use the type its chooser set.
        choose(form, R.id.educationTitleView, "5");
        choose(form, R.id.jobApplication_resume, -1);
        choose(form, R.id.jobApplication_coverLetter, -2);
        ((CheckBox) form.findViewById(R.id.jobApplication_chk_acceptArgreement)).setChecked(true);
        form.findViewById(R.id.jobApplication_btn_apply).performClick();

        // The submit finishes asynchronously, so the test polls the server's list instead of
        // asserting at once.
        waitUntil("the application", () -> applications().length() == 1);
        JSONObject sent = applications().getJSONObject(0);
        assertEquals("[\"1001\"]", sent.getJSONArray("jobs").toString());
        assertEquals("Siu Ming", sent.getString("firstname")); // digits are stripped from names
        // The local number is sent with the area code in front: 61234567 becomes +85261234567.
        assertEquals("+85261234567", sent.getString("mobile"));
        assertEquals("Y", sent.getString("isMobileCv"));
        // The institute comes from the mobile résumé preferences written at the start of the test,
        // not from any field on the form.
        assertEquals("HKU", sent.getString("institute"));
        assertEquals("lee.siuming@example.com", sent.getString("applicantEmail"));
        // The local ApplyLog row for 1001 is awaited on its own, apart from the network request.
        waitUntil("the apply log", () -> DB.getDb().findFirst(Selector.from(ApplyLog.class).where("jobOrder", "=", "1001")) != null);

        // the related jobs: other IT jobs neither viewed nor applied for, with the sign-up form
        Intent related = nextStarted(form, BaseFragmentActivity.class);
        // The related jobs open in a generic BaseFragmentActivity that is told which fragment to
        // host through the FRAGMENT_CLASS extra. The check is therefore on that extra, not on the
        // activity class.
        assertEquals(RelatedJobsListFragment.class.getName(), related.getStringExtra("FRAGMENT_CLASS"));
        BaseFragmentActivity relatedScreen = Robolectric.buildActivity(BaseFragmentActivity.class, related).setup().get();
        // Runs queued main-looper tasks so the fragment's header text and list are in place before
        // they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(textsOf(relatedScreen.getWindow().getDecorView()).contains(relatedScreen.getString(R.string.job_seekers_also_applied_jobs_as_below)));
        ListView rows = relatedScreen.findViewById(R.id.list);
        List<String> jobs = new ArrayList<>();
        // Each adapter item is a Map whose id key holds the job order. The check below treats an
        // empty id as the ad row.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) jobs.add((String) ((Map<?, ?>) rows.getAdapter().getItem(i)).get("id"));
        // jobs.toString() is the failure message, so a wrong set of jobs is printed when the
        // assertion fails.
        assertTrue(jobs.toString(), jobs.size() == 4 && !jobs.contains("1001") && !jobs.contains("")); // no ad row
        // the results list's rows keep their own positions for previous/next
        ListView results = list.findViewById(R.id.list);
        // Counts only rows whose Type is Job. Their no values must run 0, 1, 2… over the jobs
        // alone, skipping ad rows. assertEquals compares them as objects, so job++ is boxed to an
        // Integer and no must be stored as an Integer too.
        int job = 0;
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Object row = results.getAdapter().getItem(i);
            if (row instanceof Map && "Job".equals(((Map<?, ?>) row).get("Type"))) assertEquals(job++, ((Map<?, ?>) row).get("no"));
        }
        // The sign-up form is looked up among the related screen's fragments. orElse(null) lets
        // assertNotNull report when it is absent.
        assertNotNull(relatedScreen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MemberRegisterActivity).findFirst().orElse(null));

        // the form's result reaches the detail: the job shows as applied
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not carry a finished activity's result back on its own. The form's
        // result code and intent are replayed into the detail, using the intent the detail
        // originally started.
        shadowOf(detail).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(detail.getString(R.string.you_have_applied),
                ((TextView) detail.findViewById(R.id.jobDetail_apply)).getText().toString());

        // the related jobs' Saved Jobs button: the main screen back in front, showing them
        relatedScreen.findViewById(R.id.jobList_leftView).performClick();
        // The MainActivity intent started by the related screen is delivered to the existing main
        // instance before restart and resume. From it, main must show JobDownloadedFragment in
        // main_content.
        mainController.newIntent(nextStarted(main, MainActivity.class)).restart().resume();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof JobDownloadedFragment);
    }

    @Test
    public void aMemberUploadsACvOnTheFormAndAppliesThenTheJobShowsApplied() throws Exception {
        // Logs in as the member found at index 1 of the server's members array. The test later
        // reads that member's files and applied lists.
        MainActivity main = startApp(true);
        logIn(main, "wong.meimei@example.com", "Recruit456");
        JobDetailActivity detail = openRow(openList(main, R.id.advancedSearch_ITBtn), 0);
        JobApplicationActivity form = openForm(detail);
        // For a member, the form comes pre-filled from the member's profile.
        assertEquals("Mei Mei", ((TitleEditText) form.findViewById(R.id.jobApplication_txt_firstName)).getEditText().getText().toString());

        // a new CV from this device: the résumé chooser's upload row, then the file picker
        View resume = form.findViewById(R.id.jobApplication_resume);
        resume.findViewById(R.id.button).performClick();
        // The int literal is autoboxed, so the row's tag must be an Integer with this value.
        resume.findViewWithTag(-2457).performClick();
        Intent pickerIntent = nextStarted(form, UploadSelectorActivity.class);
        UploadSelectorActivity picker = Robolectric.buildActivity(UploadSelectorActivity.class, pickerIntent).setup().get();
        picker.findViewById(R.id.local_layout).performClick();
        // Choosing local storage starts a system chooser for result. The test takes that intent
        // and answers it itself instead of launching anything.
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A real file is written in the picker's cache directory so the app can open it through
        // the file: Uri passed back below.
        File cv = new File(picker.getCacheDir(), "WongMeiMei_CV.txt");
        try (FileOutputStream out = new FileOutputStream(cv)) {
            out.write("Wong Mei Mei\nCurriculum vitae\n".getBytes("UTF-8"));
        }
        // Receiving the chosen Uri makes the picker finish with a result of its own. That result
        // is then forwarded to the form with the intent the form started.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cv)));
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // member is fetched once, and the waits re-read arrays from it. The test therefore relies
        // on the server changing this same object in place.
        final JSONObject member = server.data().getJSONArray("members").getJSONObject(1);
        waitUntil("the CV uploaded (142)", () -> member.getJSONArray("files").length() == 1);
        // The uploaded file's server Id becomes the tag of its row in the résumé chooser. The row
        // can only be picked once the upload answer has reached the form.
        final int cvId = member.getJSONArray("files").getJSONObject(0).getInt("Id");
        assertEquals("WongMeiMei_CV.txt", member.getJSONArray("files").getJSONObject(0).getString("DocName"));
        waitUntil("the new CV in the chooser", () -> resume.findViewWithTag(cvId) != null);
        choose(form, R.id.jobApplication_resume, cvId);
        choose(form, R.id.jobApplication_coverLetter, -2);
        ((CheckBox) form.findViewById(R.id.jobApplication_chk_acceptArgreement)).setChecked(true);
        form.findViewById(R.id.jobApplication_btn_apply).performClick();

        waitUntil("the application (114)", () -> applications().length() == 1);
        JSONObject sent = applications().getJSONObject(0);
        // uploadedCvId is sent as a string, so the int Id is compared through String.valueOf.
        assertEquals(String.valueOf(cvId), sent.getString("uploadedCvId"));
        assertEquals("N", sent.getString("isMobileCv"));
        assertEquals("wong.meimei@example.com", sent.getString("email"));
        assertEquals("1001", member.getJSONArray("applied").getJSONObject(0).getString("JobOrder"));

        // applied: in the detail (the form's result) and in a new search (110's IsApplied)
        waitUntil("the form closing", form::isFinishing);
        shadowOf(detail).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(detail.getString(R.string.you_have_applied), ((TextView) detail.findViewById(R.id.jobDetail_apply)).getText().toString());
        // A fresh search from the main page. The first job sits after the header views and reports
        // IsApplied as the string "true", not a boolean.
        ListView list = openList(main, R.id.advancedSearch_ITBtn).findViewById(R.id.list);
        assertEquals("true", ((Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("IsApplied"));
    }

    @Test
    public void aMissingFieldAndAnUntickedAgreementAreRefusedOnTheScreen() throws Exception {
        JobDetailActivity detail = openRow(openList(startApp(true), R.id.advancedSearch_ITBtn), 0);
        JobApplicationActivity form = openForm(detail);
        // The first name is left empty and the agreement unticked. These are the two refusals the
        // test expects from a single tap.
        type(form, R.id.jobApplication_txt_lastName, "Lee");
        ((TitleMobileEditText) form.findViewById(R.id.jobApplication_txt_mobileTel)).getMobileNumberEditText().setText("61234567");
        type(form, R.id.jobApplication_txt_emailAddr, "lee.siuming@example.com");
        choose(form, R.id.educationTitleView, "5");

        form.findViewById(R.id.jobApplication_btn_apply).performClick();
        // Lets the posted alert dialog appear before ShadowAlertDialog looks for the latest one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.please_read_accept_agreement),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The missing-field message is shown inline on the first-name view, alongside the
        // agreement alert.
        assertTrue(textsOf(form.findViewById(R.id.jobApplication_txt_firstName)).contains("Please input First name"));
        // Nothing is sent and the form stays open, so the user can correct the entries.
        assertEquals(0, applications().length());
        assertFalse(form.isFinishing());
    }
}
