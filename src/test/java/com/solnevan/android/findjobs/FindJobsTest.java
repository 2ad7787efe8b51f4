/*
 * Runs the app's find-jobs flows end to end under Robolectric against the test server's data,
 * which a test may change before calling startApp. Each test starts MainActivity with startApp and
 * works the search form or a tile. It then builds whatever activity was started, taken from
 * nextStarted, and uses waitUntil until rows or the empty view appear. Static helpers read back
 * the list adapter's rows, the job titles, the header total and the company names, and tap rows of
 * a criterion's expandable list. Where choices must persist, a second MainActivity from
 * startApp(false) is checked for what the first one kept.
 */
package com.solnevan.android.findjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.CategorySelectorActivity;
import com.solnevan.android.activity.findjobs.CompanyListActivity;
import com.solnevan.android.activity.findjobs.FunctionSearchActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.common.DB;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.model.job.ViewedJob;
import com.solnevan.android.view.ExpandableViews.ExpandableSearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Find jobs from the main page: search, suggestions, hot-job tiles, category browse, company list, results list. */
public class FindJobsTest extends AppTestCase {

    /**
     * The keyword field is the EditText inside the ExpandableSearchView rather than a view with
     * its own id in the layout.
     */
    static EditText keyword(MainActivity main) {
        return ((ExpandableSearchView) main.findViewById(R.id.advancedSearch_keywordSearchView)).getEditText();
    }

    /** Brings up the results list that the activity started and waits for its first page. */
    static JobSectionListFragmentActivity results(Activity from) {
        // Builds the results activity from the intent the other activity actually started, so it
        // gets the same extras the app passed.
        JobSectionListFragmentActivity list = Robolectric.buildActivity(JobSectionListFragmentActivity.class,
                nextStarted(from, JobSectionListFragmentActivity.class)).setup().get();
        // The wait ends on either at least one row or the visible empty view, so a search without
        // matches does not run into the timeout.
        waitUntil("the first page", () -> !rows(list).isEmpty()
                || list.findViewById(R.id.sectionEmptyContent).getVisibility() == View.VISIBLE);
        return list;
    }

    /** The rows (jobs and ads) the list holds. */
    @SuppressWarnings("unchecked")
    static List<Map<String, ?>> rows(Activity list) {
        ListView view = list.findViewById(R.id.list);
        List<Map<String, ?>> rows = new ArrayList<>();
        // The adapter check lets the loop return an empty list before the list has an adapter;
        // items that are not maps, such as headers, are skipped.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i) instanceof Map) {
                rows.add((Map<String, ?>) view.getAdapter().getItem(i));
            }
        }
        return rows;
    }

    static List<String> jobTitles(Activity list) {
        List<String> titles = new ArrayList<>();
        for (Map<String, ?> row : rows(list)) {
            // Only rows typed Job count, so ad rows never shift the positions of titles.
            if ("Job".equals(row.get("Type"))) {
                titles.add((String) row.get("title"));
            }
        }
        return titles;
    }

    static String total(Activity list) {
        // the count in the list's header (section_list's own jobNo_Text is the related-jobs heading)
        ListView view = list.findViewById(R.id.list);
        // Position 0 is the list's header view, built fresh through getView, and the count is read
        // from that view's jobNo_Text.
        return ((TextView) view.getAdapter().getView(0, null, view).findViewById(R.id.jobNo_Text)).getText().toString();
    }

    /** Taps a row of a criterion's list (flat position: groups, and the children of the open one). */
    static void pick(View criterion, int flatPosition) {
        // Flat positions count the visible groups and the children of the expanded group in order,
        // so after group 2 opens, its children take positions from 3 onwards.
        ExpandableListView list = find(criterion, ExpandableListView.class);
        list.performItemClick(null, flatPosition, 0);
        // Idling lets work posted by the click, such as summary text updates, run before the
        // caller reads the view.
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void aKeywordSearchListsTheMatchingJobsAndScrollingLoadsTheSecondPage() {
        MainActivity main = startApp(true);
        // Two letters is the shortest keyword the search accepts, as anEmptySearchIsRefused shows
        // with one letter.
        keyword(main).setText("er");
        main.findViewById(R.id.advancedSearch_searchBtn).performClick();
        JobSectionListFragmentActivity list = results(main);

        // The header total counts every match (18), while the first page shows only 10 titles.
        assertEquals("18", total(list));
        List<String> titles = jobTitles(list);
        assertEquals(10, titles.size());
        for (String title : titles) {
            assertTrue(title, title.toLowerCase().contains("er"));
        }
        // an ad row after every 5 jobs
        assertEquals("Ad", rows(list).get(5).get("Type"));

        ListView view = list.findViewById(R.id.list);
        // Selecting the last adapter position scrolls to the end, which loads the next page; 18
        // titles means all the matches of the total are now shown.
        view.setSelection(view.getAdapter().getCount() - 1);
        waitUntil("the second page", () -> jobTitles(list).size() == 18);

        // pull-to-refresh: page 1 again
        PtrFrameLayout pull = list.findViewById(R.id.rotate_header_list_view_frame);
        // autoRefresh(true) starts the refresh as if the list had been pulled; it ends with the
        // first page's 10 titles only.
        pull.autoRefresh(true);
        waitUntil("the refreshed first page", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100)); // the header's animation runs on the clock
            return !pull.isRefreshing() && jobTitles(list).size() == 10;
        });

        // a row opens the job's detail
        int first = view.getHeaderViewsCount();
        view.performItemClick(view.getAdapter().getView(first, null, view), first, 0);
        // The started JobDetailActivity gets the Job as a Serializable extra, whose title must
        // match the first title of the original first page.
        assertEquals(titles.get(0), ((Job) nextStarted(list, JobDetailActivity.class)
                .getSerializableExtra("job")).getTitle());
    }

    @Test
    public void anEmptySearchIsRefused() {
        MainActivity main = startApp(true);
        // Reset clears every criterion, so the search that follows has nothing to use: a toast is
        // shown and no activity starts.
        main.findViewById(R.id.advancedSearch_resetBtn).performClick();
        main.findViewById(R.id.advancedSearch_searchBtn).performClick();
        assertEquals(main.getString(R.string.at_least_one_criteria), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // a one-letter keyword too
        keyword(main).setText("a");
        main.findViewById(R.id.advancedSearch_searchBtn).performClick();
        assertEquals(main.getString(R.string.Please_Input_At_Least_2_Characters_for_Keyword), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
    @Test
    public void removingAFilterChipWidensTheList() {
        MainActivity main = startApp(true);
        keyword(main).setText("er");
        View category = main.findViewById(R.id.advancedSearch_jobCategoryView);
        category.findViewById(R.id.expandableView_mainView_container).performClick();
        pick(category, 0); // Information Technology opens its functions
        pick(category, 2); // its first function (after "All")
        main.findViewById(R.id.advancedSearch_searchBtn).performClick();
        JobSectionListFragmentActivity list = results(main);
        // Keyword plus function narrows the 18 keyword matches down to these three, in the order
        // the server returned them.
        assertEquals("[Java Programmer, Mobile App Developer, Junior Web Developer]", jobTitles(list).toString());

        ViewGroup chips = list.findViewById(R.id.filterView_container);
        // One chip per criterion, each tagged with its parameter name, here keyword and jobCatId.
        assertEquals(2, chips.getChildCount());
        View categoryChip = chips.findViewWithTag("jobCatId");
        assertTrue(textsOf(categoryChip).get(0).startsWith(list.getString(R.string.JobCategory) + ": "));
        categoryChip.performClick();
        // Tapping a chip drops that criterion and searches again; the keyword alone brings back
        // the total of 18.
        waitUntil("the wider list", () -> "18".equals(total(list)));
        assertEquals(10, jobTitles(list).size());

        // the last chip left stays
        chips.findViewWithTag("keyword").performClick();
        assertEquals(list.getString(R.string.at_least_one_criteria), ShadowToast.getTextOfLatestToast());
        // Removing the last criterion would leave an empty search, so the toast is shown instead
        // and the chip stays selected.
        assertTrue(chips.findViewWithTag("keyword").isSelected());
    }

    @Test
    public void typingShowsPastSearchesAndTheServersSuggestions() {
        MainActivity main = startApp(true);
        // This first search exists only to record a past search for the suggestion list checked
        // below.
        keyword(main).setText("Nurse ");
        main.findViewById(R.id.advancedSearch_searchBtn).performClick();
        results(main);

        EditText edit = keyword(main);
        edit.setText("");
        edit.requestFocus();
        edit.setText("nur");
        ListView keywords = find(main.findViewById(R.id.advancedSearch_keywordSearchView), ListView.class);
        // Suggestions can arrive after the typing, so the test waits until all four rows are
        // present.
        waitUntil("suggestions", () -> keywords.getAdapter().getCount() == 4);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            shown.add(textsOf(keywords.getAdapter().getView(i, null, keywords)).get(0));
        }
        // the past search (lower-cased, trimmed) first, then 104's titles and function names, those starting with it first
        assertEquals("[nurse, Nurse, Enrolled Nurse (Part-time), Registered Nurse]", shown.toString());
        assertEquals(View.VISIBLE, keywords.getVisibility());

        // Tapping a suggestion copies its text into the keyword field.
        keywords.performItemClick(keywords.getAdapter().getView(3, null, keywords), 3, 0);
        assertEquals("Registered Nurse", edit.getText().toString());
    }

    @Test
    public void aHotJobTileAndCategoryBrowseListThatCategorysJobs() {
        MainActivity main = startApp(true);
        // The IT tile searches a single category directly; titles are compared sorted so that the
        // server's order does not matter.
        main.findViewById(R.id.advancedSearch_ITBtn).performClick();
        JobSectionListFragmentActivity it = results(main);
        assertEquals("6", total(it));
        assertEquals("[IT Project Manager, IT Support Officer, Java Programmer, Junior Web Developer, "
                + "Mobile App Developer, Summer IT Intern]", sorted(jobTitles(it)));

        // Switches the main page to the category list by its title string; idling lets the switch
        // finish before the list is read.
        main.displayByTitle(main.getString(R.string.browse_by_category));
        shadowOf(Looper.getMainLooper()).idle();
        ListView categories = main.findViewById(R.id.listView);
        int beauty = -1;
        // Scans the rows for the one whose texts include Beauty, so the test does not depend on
        // the order of categories.
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (textsOf(categories.getAdapter().getView(i, null, categories)).contains("Beauty")) {
                beauty = i;
            }
        }
        categories.performItemClick(null, beauty, 0);
        JobSectionListFragmentActivity list = results(main);
        assertEquals("6", total(list));
        assertTrue(jobTitles(list).contains("Nail Technician"));
    }

    @Test
    @Config(qualifiers = "h240dp") // a screen that a page of companies overflows, so scrolling loads the next
    public void theCompanyListPagesAndACompanyOpensItsJobs() {
        MainActivity main = startApp(true);
        // The beauty tile opens the company list rather than a job list.
        main.findViewById(R.id.advancedSearch_beautyBtn).performClick();
        CompanyListActivity companies = Robolectric.buildActivity(CompanyListActivity.class,
                nextStarted(main, CompanyListActivity.class)).setup().get();
        ListView view = companies.findViewById(R.id.list);
        // Three companies fit on the first page; scrolling to the last row loads the remaining
        // two.
        waitUntil("the first page", () -> companyNames(view).size() == 3);
        view.setSelection(view.getAdapter().getCount() - 1);
        waitUntil("the second page", () -> companyNames(view).size() == 5);
        assertEquals("[Glow Cosmetics, Jade Skin Care, Lotus Beauty Salon, Orchid Spa, Silk Nail Studio]",
                sorted(companyNames(view)));

        // a tap on the header row is no company: no crash, nothing opens
        view.performItemClick(null, 0, 0);
        assertNull(shadowOf(companies).getNextStartedActivity());

        // Adapter positions include the header, so the company's index in the names list is offset
        // by getHeaderViewsCount().
        int glow = view.getHeaderViewsCount() + companyNames(view).indexOf("Glow Cosmetics");
        view.performItemClick(null, glow, 0);
        JobSectionListFragmentActivity list = results(companies);
        assertEquals("[Beauty Consultant, Make-up Artist]", sorted(jobTitles(list)));
    }

    @Test
    public void theSummerTileSearchesSummerJobsAndShowsOnlyWhenTheLandingDataSaysSo() throws Exception {
        MainActivity main = startApp(true);
        main.findViewById(R.id.advancedSearch_summerJobBtn).performClick();
        JobSectionListFragmentActivity list = results(main);
        assertEquals("[Summer English Tutor, Summer IT Intern, Summer Retail Assistant]", sorted(jobTitles(list)));

        // Changes the landing data the server returns; the next MainActivity leaves the summer
        // tile out entirely, so findViewById returns null while the IT tile stays visible.
        server.data().getJSONObject("config").put("IsShowSummerJobIcon", "N");
        MainActivity again = startApp(false);
        assertNull(again.findViewById(R.id.advancedSearch_summerJobBtn));
        assertEquals(View.VISIBLE, again.findViewById(R.id.advancedSearch_ITBtn).getVisibility());
    }

    @Test
    public void theChoicesAreKeptForTheNextVisit() {
        MainActivity main = startApp(true);
        View locations = main.findViewById(R.id.advancedSearch_LocationsView);
        locations.findViewById(R.id.expandableView_mainView_container).performClick();
        pick(locations, 2); // Kowloon (after Nearby and Hong Kong Island) opens its districts
        pick(locations, 4); // Mong Kok
        View salary = main.findViewById(R.id.advancedSearch_salaryView);
        salary.findViewById(R.id.expandableView_mainView_container).performClick();
        // The right-hand choice switches the salary to hourly, and the summary then shows the
        // hourly range.
        salary.findViewById(R.id.expectedSalaryListItem_rightChoice).performClick(); // hourly
        assertEquals("Hourly HK$50 to 60", textsOf(salary).get(0));

        // A new MainActivity must restore both the district and the hourly salary, including the
        // selected state of the hourly button.
        MainActivity again = startApp(false);
        assertEquals("Mong Kok", textsOf(again.findViewById(R.id.advancedSearch_LocationsView)).get(0));
        View salaryAgain = again.findViewById(R.id.advancedSearch_salaryView);
        assertEquals("Hourly HK$50 to 60", textsOf(salaryAgain).get(0));
        assertTrue(salaryAgain.findViewById(R.id.expectedSalaryListItem_rightChoice).isSelected());

        again.findViewById(R.id.advancedSearch_searchBtn).performClick();
        JobSectionListFragmentActivity list = results(again);
        // The result chips carry the restored criteria, and only one job matches both of them.
        assertEquals("[Location: Mong Kok, Expected salary: $50 - $60 per hour]",
                textsOf(list.findViewById(R.id.filterView_container)).toString());
        assertEquals("[Clinic Assistant]", jobTitles(list).toString());
    }

    @Test
    public void twoTickedDistrictsOfTheSameNameStayTwo() throws Exception {
        // Adds an Others district to each of the first two areas, with Id 19 for the first and 29
        // for the second, so the names match while the ids differ.
        synchronized (server.data()) { // "Others" on Hong Kong Island and in Kowloon
            for (int area = 0; area < 2; area++)
                server.data().getJSONArray("areas").getJSONObject(area).getJSONArray("sub")
                        .put(new JSONObject().put("Id", (area + 1) + "9").put("n", "Others|其他"));
        }
        MainActivity main = startApp(true);
        View locations = main.findViewById(R.id.advancedSearch_LocationsView);
        locations.findViewById(R.id.expandableView_mainView_container).performClick();
        pick(locations, 2); // Kowloon opens its districts
        pick(locations, 7); // its Others
        // Positions shift as groups open, so each index is counted from the group that was opened
        // just before.
        pick(locations, 1); // Hong Kong Island opens its districts
        pick(locations, 6); // its Others
        // Two ticked districts with the same name count as two selections, so the summary shows
        // the selected-count string for 2.
        assertEquals(main.getString(R.string.selected_locations, 2), textsOf(locations).get(0));
        pick(locations, 6); // unticked: Kowloon's stays
        // After one is unticked, the remaining district's own name becomes the summary.
        assertEquals("Others", textsOf(locations).get(0));
    }

    @Test
    public void rowsMarkViewedSavedAndAppliedJobs() throws Exception {
        MainActivity main = startApp(true);
        ViewedJob viewed = new ViewedJob();
        viewed.setID("1001");
        viewed.setViewDate(new Date());
        SavedJob saved = new SavedJob();
        saved.setID("1002");
        saved.setClipDate(new Date());
        ApplyLog applied = new ApplyLog();
        applied.setJobOrder("1003");
        applied.setApplyDate(new Date());
        // Records a viewed, a saved and an applied job in the local database before the search,
        // using ids that the first IT jobs on the test server carry.
        DB.getDb().save(viewed);
        DB.getDb().save(saved);
        DB.getDb().save(applied);

        main.findViewById(R.id.advancedSearch_ITBtn).performClick();
        JobSectionListFragmentActivity list = results(main);
        ListView view = list.findViewById(R.id.list);
        int purple = list.getResources().getColor(R.color.text_purple);
        // Checks the first three job rows after the header: only 1001 has purple title text, only
        // 1002 has its save button selected, and only 1003 has IsApplied set to the string "true".
        for (int i = view.getHeaderViewsCount(); i < view.getHeaderViewsCount() + 3; i++) {
            View row = view.getAdapter().getView(i, null, view);
            String id = (String) ((Map<?, ?>) view.getAdapter().getItem(i)).get("id");
            assertEquals(id, id.equals("1001"), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor() == purple);
            assertEquals(id, id.equals("1002"), row.findViewById(R.id.jobList_save).isSelected());
            assertEquals(id, id.equals("1003") ? "true" : "false", ((Map<?, ?>) view.getAdapter().getItem(i)).get("IsApplied"));
        }
    }

    @Test
    public void theCategoryPickerHandsAFunctionBackThroughTheFunctionPicker() {
        startApp(true);
        // as the job-alert form starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategorySelectorActivity.class)
                .putExtra(CategorySelectorActivity.K_ALLOW_FUNCTION_SELECTED, true);
        CategorySelectorActivity categories = Robolectric.buildActivity(CategorySelectorActivity.class, intent).setup().get();
        ((ListView) categories.findViewById(R.id.listView)).performItemClick(null, 1, 0); // after "All": IT
        // The category picker starts the function picker for a result, and that same intent is
        // used to build the function picker.
        Intent toFunctions = shadowOf(categories).getNextStartedActivityForResult().intent;
        FunctionSearchActivity functions = Robolectric.buildActivity(FunctionSearchActivity.class, toFunctions).setup().get();
        ListView list = functions.findViewById(R.id.listView);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 2, 0);

        Intent picked = shadowOf(functions).getResultIntent();
        // Feeding the function picker's result back must make the category picker finish with both
        // ids and the category name in its own result.
        shadowOf(categories).receiveResult(toFunctions, Activity.RESULT_OK, picked);
        Intent result = shadowOf(categories).getResultIntent();
        assertTrue(categories.isFinishing());
        assertEquals("26000", result.getStringExtra(CategorySelectorActivity.K_CATEGORY_ID));
        assertEquals("26002", result.getStringExtra(CategorySelectorActivity.K_FUNCTION_ID));
        assertEquals("Information Technology", result.getStringExtra(CategorySelectorActivity.K_CATEGORY_NAME));
    }

    @SuppressWarnings("unchecked")
    static List<String> companyNames(ListView view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i) instanceof Map) {
                // Company rows are maps keyed by CompanyListActivity.COMPANY_NAME; items that are
                // not maps, such as headers, are skipped.
                names.add(((Map<String, String>) view.getAdapter().getItem(i)).get(CompanyListActivity.COMPANY_NAME));
            }
        }
        return names;
    }

    static String sorted(List<String> list) {
        // Sorts a copy so the caller's list keeps its order, and returns the copy's toString for a
        // one-line comparison.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy.toString();
    }
}
