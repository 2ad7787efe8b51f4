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
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.CoverLetter.UploadSelectorActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.JobApplicationActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.RelatedJobsListFragment;
import com.solnevan.android.activity.member.MemberRegisterActivity;
import com.solnevan.android.base.BaseFragmentActivity;
import com.solnevan.android.common.DB;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.TitleExtendedButton;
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

    private Intent formIntent;

    /** The detail's apply button, then the form it starts. */
    private JobApplicationActivity openForm(JobDetailActivity detail) {
        detail.findViewById(R.id.jobDetail_apply).performClick();
        formIntent = nextStarted(detail, JobApplicationActivity.class);
        return Robolectric.buildActivity(JobApplicationActivity.class, formIntent).setup().get();
    }

    private static void type(Activity form, int id, String text) {
        ((TitleEditText) form.findViewById(id)).getEditText().setText(text);
    }

    /** Taps a row (by its tag) of a résumé / cover letter / education chooser of the form. */
    private static void choose(Activity form, int chooserId, Object tag) {
        View chooser = form.findViewById(chooserId);
        chooser.findViewById(R.id.button).performClick();
        chooser.findViewWithTag(tag).performClick();
    }

    private JSONArray applications() throws Exception {
        return server.data().getJSONArray("applications");
    }

    @Test
    public void aVisitorAppliesWithTheMobileResumeThenSeesRelatedJobs() throws Exception {
        // the mobile résumé was filled in before (MobileResumeActivity keeps it in these prefs)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_mobile_resume_last_update_date", "10-12-2026").putString("pref_mobile_resume_college", "HKU").commit();
        JobDetailActivity detail = openRow(openList(startApp(true), R.id.advancedSearch_ITBtn), 0);
        JobApplicationActivity form = openForm(detail);
        assertEquals("Java Programmer", ((TextView) form.findViewById(R.id.jobApplication_tv_jobTitle)).getText().toString());

        type(form, R.id.jobApplication_txt_firstName, "Siu Ming2");
        type(form, R.id.jobApplication_txt_lastName, "Lee");
        ((TitleMobileEditText) form.findViewById(R.id.jobApplication_txt_mobileTel)).getMobileNumberEditText().setText("61234567");
        type(form, R.id.jobApplication_txt_emailAddr, "lee.siuming@example.com");
        choose(form, R.id.educationTitleView, "5");
        choose(form, R.id.jobApplication_resume, -1);
        choose(form, R.id.jobApplication_coverLetter, -2);
        ((android.widget.CheckBox) form.findViewById(R.id.jobApplication_chk_acceptArgreement)).setChecked(true);
        form.findViewById(R.id.jobApplication_btn_apply).performClick();

        waitUntil("the application", () -> applications().length() == 1);
        JSONObject sent = applications().getJSONObject(0);
        assertEquals("[\"1001\"]", sent.getJSONArray("jobs").toString());
        assertEquals("Siu Ming", sent.getString("firstname")); // digits are stripped from names
        assertEquals("+85261234567", sent.getString("mobile"));
        assertEquals("Y", sent.getString("isMobileCv"));
        assertEquals("HKU", sent.getString("institute"));
        assertEquals("lee.siuming@example.com", sent.getString("applicantEmail"));
        waitUntil("the apply log", () -> DB.getDb().findFirst(Selector.from(ApplyLog.class).where("jobOrder", "=", "1001")) != null);

        // the related jobs: other IT jobs neither viewed nor applied for, with the sign-up form
        Intent related = nextStarted(form, BaseFragmentActivity.class);
        assertEquals(RelatedJobsListFragment.class.getName(), related.getStringExtra("FRAGMENT_CLASS"));
        BaseFragmentActivity relatedScreen = Robolectric.buildActivity(BaseFragmentActivity.class, related).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(textsOf(relatedScreen.getWindow().getDecorView()).contains(relatedScreen.getString(R.string.job_seekers_also_applied_jobs_as_below)));
        ListView rows = relatedScreen.findViewById(R.id.list);
        List<String> jobs = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) jobs.add((String) ((Map<?, ?>) rows.getAdapter().getItem(i)).get("id"));
        assertTrue(jobs.toString(), jobs.size() == 5 && !jobs.contains("1001"));
        assertNotNull(relatedScreen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MemberRegisterActivity).findFirst().orElse(null));

        // the form's result reaches the detail: the job shows as applied
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(detail).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(detail.getString(R.string.you_have_applied),
                ((TextView) detail.findViewById(R.id.jobDetail_apply)).getText().toString());
    }
}
