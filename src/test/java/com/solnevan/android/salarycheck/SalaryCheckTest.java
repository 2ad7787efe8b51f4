/*
 * Drives the app from MainActivity's menu into Salary Check and opens the Information Technology
 * category. It checks SalaryCheckDetailActivity's salary table against fixed expected texts, then
 * follows its related-jobs button into JobSectionListFragmentActivity. The helpers position and
 * column read rows by inflating each one through the adapter's getView, so they see every row, on
 * screen or not. Each next activity is built by hand with Robolectric from the intent that
 * nextStarted hands back, because a started activity is only recorded, not run.
 */
package com.solnevan.android.salarycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.activity.salarycheck.SalaryCheckDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Salary check: the categories of the background data, a category's salary rows, its related jobs. */
@Config(qualifiers = "w411dp-h820dp")
public class SalaryCheckTest extends AppTestCase {

    /**
     * Returns the first index whose freshly inflated row shows text in the view textId; callers
     * pass that index to performItemClick as both position and id. When no row matches, it fails
     * the test instead of returning -1, so a renamed entry is reported by its text.
     */
    private static int position(ListView list, int textId, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString().equals(text)) return i;
        }
        throw new AssertionError(text + " not listed");
    }

    /** The texts of one column, the pinned header row first. */
    private static List<String> column(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // The wrapped adapter's count includes footer views, so subtracting getFooterViewsCount
        // leaves the header plus the data rows; here that is 5, the header and four salary rows.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void aCategoryShowsItsSalaryRowsAndOpensItsRelatedJobs() {
        MainActivity main = startApp(true);
        ListView menu = main.findViewById(R.id.main_menuListView);
        int entry = position(menu, R.id.menu_title, "Salary Check");
        menu.performItemClick(null, entry, entry);
        // Runs the fragment change the menu click queued, so the categories list exists before
        // findViewById looks for it.
        shadowOf(Looper.getMainLooper()).idle();

        ListView categories = main.findViewById(R.id.listView);
        int it = position(categories, R.id.textView, "Information Technology");
        categories.performItemClick(null, it, it);
        Intent intent = nextStarted(main, SalaryCheckDetailActivity.class);
        // setup takes the activity through create, start and resume, so it begins loading; the
        // wait then polls until more than the header row is listed.
        SalaryCheckDetailActivity detail = Robolectric.buildActivity(SalaryCheckDetailActivity.class, intent).setup().get();
        ListView rows = detail.findViewById(R.id.listView);
        waitUntil("the salary rows", () -> rows.getAdapter() != null && rows.getCount() > 1);

        assertEquals(Arrays.asList("Position", "Programmer", "IT Support", "IT Support", "Project Manager"), column(rows, R.id.jobTitle));
        assertEquals(Arrays.asList("Salary", "$18,000 - $40,000 /month", "$16,000 - $22,000 /month", "$60 - $80 /hour",
                "$45,000 - $60,000 /month"), column(rows, R.id.salary));
        // Index 1 is the first data row, Programmer, because index 0 is the header.
        assertEquals("0-1 / 1-3 yrs", column(rows, R.id.experience).get(1));
        assertEquals("Degree", column(rows, R.id.qualification).get(1));
        assertEquals("Based on 6 job ads in this category.", ((TextView) detail.findViewById(R.id.noteText)).getText().toString());

        TextView more = detail.findViewById(R.id.interestedJobsBtn);
        assertEquals("More Information Technology related jobs", more.getText().toString());
        more.performClick();
        Intent jobs = nextStarted(detail, JobSectionListFragmentActivity.class);
        // The related-jobs search parameters travel as a serialized HashMap under PARAMS, and the
        // category id must be among them as jobCatId.
        HashMap<?, ?> params = (HashMap<?, ?>) jobs.getSerializableExtra("PARAMS");
        assertEquals("26000", params.get("jobCatId"));
        JobSectionListFragmentActivity results = Robolectric.buildActivity(JobSectionListFragmentActivity.class, jobs).setup().get();
        View decor = results.getWindow().getDecorView();
        waitUntil("the related jobs", () -> textsOf(decor).contains("Java Programmer"));
        // A job from another category must be missing, which shows the results are filtered by
        // category; the message lists every text seen if it fails.
        assertTrue(textsOf(decor).toString(), !textsOf(decor).contains("Registered Nurse"));
    }
}
