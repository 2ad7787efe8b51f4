/*
 * Robolectric tests of the mobile résumé form, as a visitor. The happy path fills every required
 * field, adds one latest employment history entry, saves it, and checks the preview HTML, the
 * database row and the saved preferences. The second test empties or unsets one requirement at a
 * time and checks that saving is refused and nothing is written. Navigation reuses the ResumeTest
 * helpers, and each screen the form starts is built from the Intent it started, with results fed
 * back through receiveResult.
 */
package com.solnevan.android.resume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.advancedsearch.AdvancedSelectorActivity;
import com.solnevan.android.activity.resume.CoverLetterPreviewActivity;
import com.solnevan.android.activity.resume.LatestEmploymentHistoryActivity;
import com.solnevan.android.activity.resume.MobileResumeActivity;
import com.solnevan.android.common.DB;
import com.solnevan.android.model.resume.LatestEmploymentItem;
import com.solnevan.android.view.TitleAutoCompleteTextView;
import com.solnevan.android.view.TitleButton;
import com.solnevan.android.view.TitleMobileEditText;
import com.solnevan.android.view.TitleTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The mobile résumé, its employment history and preview. */
public class MobileResumeTest extends AppTestCase {

    @Test
    public void mobileResumeSavedWithItsEmploymentHistoryAndPreviewed() throws Exception {
        MainActivity main = startApp(true);
        MobileResumeActivity form = openForm(main);
        fillIn(form);

        // with work experience: the latest employment history, its job title suggested by 104
        ((View) form.findViewById(R.id.mobileResume_withWorkExpTick).getParent()).performClick();
        // Only after the with-work-experience choice does this row open the history screen, whose
        // Intent is picked up next.
        form.findViewById(R.id.mobileResume_txt_latestEmploymentHistory).performClick();
        LatestEmploymentHistoryActivity history = Robolectric.buildActivity(LatestEmploymentHistoryActivity.class,
                nextStarted(form, LatestEmploymentHistoryActivity.class)).setup().get();
        // A new history screen shows one blank entry as the first child of its swipe list.
        View row = ((ListView) history.findViewById(R.id.swipeMenuListView)).getChildAt(0);
        ((TitleAutoCompleteTextView) row.findViewById(R.id.latestEmploymentHistory_companyName)).getAutoCompleteTextView().setText("Acme Trading Ltd");
        AutoCompleteTextView title = ((TitleAutoCompleteTextView) row.findViewById(R.id.latestEmploymentHistory_title)).getAutoCompleteTextView();
        // Typing a fragment makes the field fetch title suggestions. The wait ends once the
        // adapter holds at least one suggestion.
        title.setText("assist");
        waitUntil("title suggestions", () -> title.getAdapter() != null && title.getAdapter().getCount() > 0);
        assertEquals("Assistant Quantity Surveyor", title.getAdapter().getItem(0));
        // The title is then replaced with free text that is not one of the suggestions. The
        // preview later shows this text.
        title.setText("Clinic Assistant");
        ((TitleButton) row.findViewById(R.id.latestEmploymentHistory_txt_from)).getButton().performClick();
        // The latest dialog is the month picker that the "from" button opened.
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is the third month of the year.
        from.updateDate(2020, 2, 1);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming closes the dialog. The wait makes sure its callback has run before the row is
        // edited further.
        waitUntil("the from month", () -> !from.isShowing());
        // Marks the job as current, which the saved item reports through isCurrent.
        row.findViewById(R.id.latestEmploymentHistory_current_layout).performClick();
        ((TitleTextView) row.findViewById(R.id.latestEmploymentHistory_txt_jobDuties)).getEditText().setText("Filing");
        ResumeTest.tap(history, R.string.save);
        // A save that is accepted closes the history screen.
        assertTrue(history.isFinishing());
        // The history is written to the local database. Exactly one item means the single filled
        // row was saved once.
        List<LatestEmploymentItem> saved = DB.getDb().findAll(LatestEmploymentItem.class);
        assertEquals(1, saved.size());
        assertEquals("Acme Trading Ltd", saved.get(0).getCompanyName());
        assertTrue(saved.get(0).isCurrent());

        ResumeTest.tap(form, R.string.preview);
        CoverLetterPreviewActivity preview = Robolectric.buildActivity(CoverLetterPreviewActivity.class,
                nextStarted(form, CoverLetterPreviewActivity.class)).setup().get();
        // The form passes the preview its HTML in an extra. It contains the name and the
        // employment history just entered.
        String html = preview.getIntent().getStringExtra(CoverLetterPreviewActivity.K_CONTENT);
        assertTrue(html, html.contains("Siu Ming Lee") && html.contains("Acme Trading Ltd") && html.contains("Clinic Assistant"));
        // The WebView must also have been loaded with that HTML, not only handed it in the Intent.
        assertTrue(shadowOf(preview.<android.webkit.WebView>findViewById(R.id.member_coverLetter_preview_webView))
                .getLastLoadDataWithBaseURL().data.contains("Acme Trading Ltd"));

        // An accepted save writes the fields to default SharedPreferences and stamps the last
        // update date.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(form);
        assertEquals("Lee", prefs.getString("pref_mobile_resume_lastname", ""));
        assertEquals("91234567", prefs.getString("pref_mobile_resume_mobile_phone", ""));
        assertFalse(prefs.getString("pref_mobile_resume_last_update_date", "").isEmpty());
    }

    @Test
    public void aMissingRequiredFieldIsRefused() throws Exception {
        // Choosing no work experience removes the need for a history entry. Emptying the college
        // field then leaves exactly one required field missing.
        MainActivity main = startApp(true);
        MobileResumeActivity form = openForm(main);
        fillIn(form);
        ((View) form.findViewById(R.id.mobileResume_withoutWorkExpTick).getParent()).performClick();
        ((EditText) form.findViewById(R.id.mobileResume_college_edt)).setText("");

        ResumeTest.tap(form, R.string.save);
        // The refusal comes as an alert. The form stays open and no update date is stored.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains(form.getString(R.string.some_fields_are_missing)));
        assertFalse(form.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(form).getString("pref_mobile_resume_last_update_date", ""));

        // a date picked, then Immediately ticked and unticked: no availability is chosen, so it is refused too
        ((EditText) form.findViewById(R.id.mobileResume_college_edt)).setText("City College");
        // The date picker's positive button accepts its preset date.
        form.findViewById(R.id.mobileResume_availableDateLayout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the date", () -> !date.isShowing());
        // Two clicks leave the immediately option as it was before them. The refusal that follows
        // shows the form counts no availability as chosen.
        form.findViewById(R.id.mobileResume_immediatelyLayout).performClick();
        form.findViewById(R.id.mobileResume_immediatelyLayout).performClick();
        ResumeTest.tap(form, R.string.save);
        assertFalse(form.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(form).getString("pref_mobile_resume_last_update_date", ""));
    }

    // ---------------------------------------------------------------------------------------

    private static MobileResumeActivity openForm(MainActivity main) {
        // The list is opened through the menu, and then the mobile-résumé row is clicked. The
        // position passed is 0 whatever the row's real index.
        ListView list = ResumeTest.openList(main, R.string.my_resume);
        View row = ResumeTest.row(list, main.getString(R.string.mobile_resume));
        list.performItemClick(row, 0, 0);
        return Robolectric.buildActivity(MobileResumeActivity.class, nextStarted(main, MobileResumeActivity.class)).setup().get();
    }

    /** Every required field but the work experience. */
    private static void fillIn(MobileResumeActivity form) {
        ((EditText) form.findViewById(R.id.mobileResume_txt_firstName)).setText("Siu Ming");
        ((EditText) form.findViewById(R.id.mobileResume_txt_lastName)).setText("Lee");
        ((EditText) form.findViewById(R.id.mobileResume_txt_emailAddr)).setText("siuming@example.com");
        ((TitleMobileEditText) form.findViewById(R.id.mobileResume_txt_mobileTel)).getMobileNumberEditText().setText("91234567");

        // Education is picked on a separate selector screen. Its third laid-out row is chosen, and
        // the selector's result is handed back to the form through receiveResult, as the system
        // would.
        form.findViewById(R.id.mobileResume_txt_education).performClick();
        Intent pick = nextStarted(form, AdvancedSelectorActivity.class);
        AdvancedSelectorActivity selector = Robolectric.buildActivity(AdvancedSelectorActivity.class, pick).setup().get();
        ListView levels = selector.findViewById(R.id.listView);
        levels.performItemClick(levels.getChildAt(2), 2, 2);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        // The label no longer shows the placeholder, so the form applied the result.
        assertFalse(((TextView) form.findViewById(R.id.mobileResume_txt_education)).getText().toString()
                .equals(form.getString(R.string.EducationLevel)));

        ((EditText) form.findViewById(R.id.mobileResume_college_edt)).setText("City College");
        ((EditText) form.findViewById(R.id.mobileResume_major_courses)).setText("Accounting");
        // The years dialog is accepted with its preset value.
        form.findViewById(R.id.mobileResume_major_years_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sets availability to immediately.
        form.findViewById(R.id.mobileResume_immediatelyLayout).performClick();
        ((View) form.findViewById(R.id.negotiable_tick).getParent()).performClick();
    }
}
