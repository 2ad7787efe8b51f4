/*
 * Robolectric tests that drive the recruitment-day screens against the stub server that
 * AppTestCase provides. The @Before method seeds three recruitment days into the server's shared
 * data, and writes to that data are made while holding the data object's lock. Each test starts
 * the app, opens the list through the menu, and then follows the screens as the app starts them:
 * the calendar, the detail, share, the image pop-up, the job detail and the map. Each later screen
 * is built from the Intent its caller started. Views are found by recursive walks of view trees or
 * by inflating adapter rows. A reflection proxy stands in for the GoogleMap delegate so that the
 * markers can be recorded.
 */
package com.solnevan.android.recruitmentday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.recruitmentday.PopUpImageActivity;
import com.solnevan.android.activity.recruitmentday.RecruitmentDayDetailActivity;
import com.solnevan.android.activity.recruitmentday.RecruitmentDayMapActivity;
import com.solnevan.android.base.BaseFragmentActivity;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Recruitment days: the month's list and calendar, the detail with its jobs, the map. On a phone-sized screen,
 *  where the list shows below the calendar. */
@Config(qualifiers = "w411dp-h820dp")
public class RecruitmentDayTest extends AppTestCase {
    /**
     * today comes from the host clock. withDayOfMonth(5) is applied after plusMonths(1), so
     * nextMonth is always the 5th of the following month, even when today is near a month's end.
     * The next-month arrow therefore always reaches it, and there is room for T2's second day.
     */
    private final LocalDate today = LocalDate.now(), nextMonth = today.plusMonths(1).withDayOfMonth(5);

    /** Today at Victoria Harbour Hotel (with its ad image); the 5th of next month at the hotel and Silver Bay Retail. */
    @Before
    public void recruitmentDays() throws Exception {
        // Holding this lock keeps the seed write under the same lock as the other writes to the
        // server data in these tests.
        synchronized (server.data()) {
            // The three records are as follows. T1 is today for company E05, with an ad image,
            // jobs 1011 and 1012, and one phone number. T2 is for company E06 and spans the 5th
            // and 6th of next month. T3 is for E05 on next month's 5th, with job 1013. This month
            // therefore lists one company and next month lists two.
            server.data().put("recruitmentDays", new JSONArray()
                    .put(day("T1", "E05", today, today, "21", "rd-t1", "1011", "1012").put("tels", new JSONArray().put("21234567")))
                    .put(day("T2", "E06", nextMonth, nextMonth.plusDays(1), "13", "", "1014"))
                    .put(day("T3", "E05", nextMonth, nextMonth, "24", "", "1013")));
        }
    }

    /**
     * Builds one record in the shape the stub server serves. The address is "Hall " plus the id,
     * so T1's address is "Hall T1", which the share and map assertions expect. An empty adv means
     * no ad image. The varargs job ids become the jobs array, and tels starts empty until a caller
     * replaces it.
     */
    private static JSONObject day(String id, String co, LocalDate start, LocalDate end, String loc, String adv, String... jobs) throws Exception {
        return new JSONObject().put("OrderId", id).put("co", co).put("start", start.toString()).put("end", end.toString())
                .put("time", "10:00 - 17:00").put("loc", loc).put("addr", "Hall " + id).put("adv", adv)
                .put("jobs", new JSONArray(jobs)).put("tels", new JSONArray());
    }

    /** Opens Recruitment Days from the menu and waits for the first page. */
    static ListView openList(MainActivity main) {
        // Each menu row is inflated through the adapter, and its title is compared with the
        // recruitment_day string. Every row that matches is clicked.
        ListView menu = main.findViewById(R.id.main_menuListView);
        for (int i = 0; i < menu.getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.menu_title)).getText().toString().equals(main.getString(R.string.recruitment_day))) {
                menu.performItemClick(row, i, i);
            }
        }
        // Runs the tasks posted by the click, so the recruitment-day page is in the activity
        // before its list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.recruitmentDay_listview);
        // The rows arrive after the page's request completes, so an empty list right after the
        // click is expected. The helper waits for at least one company before returning.
        waitUntil("the recruitment days", () -> companies(list).size() > 0);
        return list;
    }

    /** The companies the list shows, scrolled or not. */
    static List<String> companies(ListView list) {
        // Positions are read through the adapter in order. Rows without the company-name view add
        // nothing, so only company rows are counted.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.recruitmentDayListview_iv_companyName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * Depth-first search for the grid cell that shows dayOfMonth. The isCurrentMonth check matters
     * because the grid also shows days of neighbouring months with the same numbers. Returns null
     * when no cell matches.
     */
    private static CalendarCellView cell(View view, int dayOfMonth) {
        if (view instanceof CalendarCellView && ((CalendarCellView) view).isCurrentMonth()
                && ((CalendarCellView) view).getDayOfMonthTextView().getText().toString().equals(String.valueOf(dayOfMonth))) {
            return (CalendarCellView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CalendarCellView found = cell(((ViewGroup) view).getChildAt(i), dayOfMonth);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly,
     * or null. The tests use it to reach the calendar's arrow buttons.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Converts to midnight in the default time zone. That is the Date the tests compare with the
     * picker's selected date.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void thisMonthListsNextMonthChangesItAndAnUnlistedDayCannotBePicked() throws Exception {
        // org.json drops a key when it is put with a null value, so T4 reaches the app with no
        // "addr" at all.
        synchronized (server.data()) { // a company with no location is left out, not listed with the previous one's
            server.data().getJSONArray("recruitmentDays").put(day("T4", "E06", today, today, "13", "").put("addr", null));
        }
        MainActivity main = startApp(true);
        ListView list = openList(main);
        assertEquals(Arrays.asList("Victoria Harbour Hotel"), companies(list));
        CalendarPickerView calendar = main.findViewById(R.id.calendar_view);

        // a day the server does not list stays unpicked, and the list stays
        calendar.selectDate(date(today));
        // Clicks the 1st of this month, or the 2nd when today is the 1st. The clicked day is
        // therefore never today, and no record falls on it.
        cell(calendar, today.getDayOfMonth() == 1 ? 2 : 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The selection is still today, so the click on a day without records was ignored.
        assertEquals(date(today), calendar.getSelectedDate());
        assertEquals(Arrays.asList("Victoria Harbour Hotel"), companies(list));

        // the next-month arrow: that month's recruitment days
        withText(calendar, "\u25B6").performClick();
        // In next month's list, company E06 (T2) comes before E05 (T3). The names are matched as
        // an ordered list.
        waitUntil("next month's list", () -> companies(list).equals(Arrays.asList("Silver Bay Retail Group", "Victoria Harbour Hotel")));
        // The first row is T2, the only two-day record. Its date text is checked to end with the
        // 5th-to-6th span, and the full text is passed as the message so a mismatch shows what was
        // drawn.
        TextView dates = list.getChildAt(0).findViewById(R.id.recruitmentDayListview_tv_date);
        assertTrue(dates.getText().toString(), dates.getText().toString().endsWith(" 05-06"));
    }

    @Test
    public void monthsNeverGoBeforeThisMonthAndAFailedPageLetsLaterOnesLoad() throws Exception {
        MainActivity main = startApp(true);
        ListView list = openList(main);
        CalendarPickerView calendar = main.findViewById(R.id.calendar_view);
        // Both arrows are looked up once. Every later month change reuses these same view
        // instances.
        View previous = withText(calendar, "\u25C0"), next = withText(calendar, "\u25B6");

        // at this month the previous arrow stays
        previous.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The header still names this month, formatted with the default locale, so previous did
        // nothing at the first allowed month.
        assertTrue(textsOf(calendar).contains(new java.text.SimpleDateFormat("MMMM yyyy").format(date(today))));

        // a page that fails to load is reported, and the next month still loads
        Object days;
        // Removing the key makes the next page request fail. The original array object is kept so
        // it can be restored unchanged.
        synchronized (server.data()) {
            days = server.data().remove("recruitmentDays");
        }
        next.performClick();
        // String.valueOf turns a missing toast into "null", so the condition stays false instead
        // of throwing until a failure toast appears.
        waitUntil("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fail to Read Jobs"));
        synchronized (server.data()) {
            // The data is restored before the second click, so the month after next loads
            // normally.
            server.data().put("recruitmentDays", days);
        }
        next.performClick();
        // No seeded record falls in the month after next, because T2 ends on next month's 6th. The
        // list is hidden and the no-record text is shown in its place.
        waitUntil("the month after next", () -> list.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.recruitmentDay_noRecordText).getVisibility());

        // back to this month: its list again
        previous.performClick();
        // Each previous click reloads that month. Two companies means next month is back; one
        // means this month.
        waitUntil("next month", () -> companies(list).size() == 2);
        previous.performClick();
        waitUntil("this month", () -> companies(list).equals(Arrays.asList("Victoria Harbour Hotel")));
    }

    @Test
    public void aPushForRecruitmentDaysOpensTheList() {
        // The "Page" extra makes the app route straight to the recruitment days once the language
        // is chosen and the main screen opens.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("Page", "RecruitmentDay")).setup().get();
        landing.findViewById(R.id.landing_english).performClick();
        // From here the list opens in its own screen, reached through the Intent that the main
        // activity starts.
        MainActivity main = followToMain(landing);
        // routed as a notification row is: the list in its own screen
        BaseFragmentActivity page = Robolectric.buildActivity(BaseFragmentActivity.class,
                nextStarted(main, BaseFragmentActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = page.findViewById(R.id.recruitmentDay_listview);
        waitUntil("the recruitment days", () -> companies(list).equals(Arrays.asList("Victoria Harbour Hotel")));
    }

    /** Taps today's row and brings up the detail it starts. */
    private RecruitmentDayDetailActivity openDetail() {
        MainActivity main = startApp(true);
        ListView list = openList(main);
        // The first laid-out row is today's T1.
        list.getChildAt(0).performClick();
        Intent intent = nextStarted(main, RecruitmentDayDetailActivity.class);
        // The detail receives the ids of all of the tapped company's days, here T1 and T3 for E05,
        // each followed by a comma. It does not receive only the tapped day.
        assertEquals("T1,T3,", intent.getStringExtra("OrderIdList"));
        RecruitmentDayDetailActivity detail = Robolectric.buildActivity(RecruitmentDayDetailActivity.class, intent).setup().get();
        ListView jobs = detail.findViewById(R.id.recruitmentDayDetail_listview);
        // The jobs list becomes visible only after the detail's data has loaded.
        waitUntil("the jobs", () -> jobs.getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void detailShowsItsJobsAndAJobOpens() {
        RecruitmentDayDetailActivity detail = openDetail();
        ListView jobs = detail.findViewById(R.id.recruitmentDayDetail_listview);
        List<String> texts = textsOf(jobs);
        // The detail lists the company name and the titles of the three jobs across T1 and T3.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Victoria Harbour Hotel", "Front Desk Agent", "Room Attendant", "Guest Relations Officer")));
        // The phone button shows because T1 carries a phone number.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.recruitmentDayDetail_tel).getVisibility());

        // share: the company, its jobs and the addresses
        detail.findViewById(R.id.recruitmentDayDetail_share).performClick();
        // Sharing starts a chooser, and the text to share sits in the Intent wrapped inside
        // EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the company name, a blank line, one job title per line, another blank
        // line, and then the addresses, starting with "Hall T1".
        assertTrue(shared, shared.startsWith("Victoria Harbour Hotel\n\nFront Desk Agent\nRoom Attendant\nGuest Relations Officer\n\nHall T1"));

        // the ad image below the jobs opens full screen
        waitUntil("the ad image", () -> detail.findViewById(R.id.recruitmentDayDetail_image).getVisibility() == View.VISIBLE);
        // The ad image is the list's footer, so it is the last child. The click goes to the last
        // adapter position.
        View footer = jobs.getChildAt(jobs.getChildCount() - 1);
        jobs.performItemClick(footer, jobs.getCount() - 1, 0);
        Intent image = nextStarted(detail, PopUpImageActivity.class);
        // The pop-up's URL is built from T1's adv value.
        assertTrue(image.getStringExtra("Url").endsWith("/img/rd-t1.png"));
        PopUpImageActivity popUp = Robolectric.buildActivity(PopUpImageActivity.class, image).setup().get();
        waitUntil("the image", () -> popUp.findViewById(R.id.popup_image_ScaleImageView).getVisibility() == View.VISIBLE);

        // The third laid-out child opens the job titled Room Attendant. job_list still carries all
        // three job ids in order.
        jobs.performItemClick(jobs.getChildAt(2), 2, 2);
        Intent intent = nextStarted(detail, JobDetailActivity.class);
        assertEquals(Arrays.asList("1011", "1012", "1013"), intent.getStringArrayListExtra("job_list"));
        JobDetailActivity job = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        waitUntil("the job", () -> ((TextView) job.findViewById(R.id.jobDetail_title)).getText().toString().equals("Room Attendant"));
    }

    @Test
    public void mapPlacesOneMarkerPerLocation() throws Exception {
        // a device whose system carries the Maps library shows the map button
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addSystemSharedLibraryName("com.google.android.maps");
        RecruitmentDayDetailActivity detail = openDetail();
        View mapButton = detail.findViewById(R.id.recruitmentDayDetail_map);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        RecruitmentDayMapActivity map = Robolectric.buildActivity(RecruitmentDayMapActivity.class,
                nextStarted(detail, RecruitmentDayMapActivity.class)).setup().get();

        // the map fragment draws nothing on this host: hand the screen a map that records the markers
        List<MarkerOptions> markers = new ArrayList<>();
        // onMapReady is called directly with the recording map. The screen then adds its markers
        // through it.
        map.onMapReady(fakeMap(markers));
        // T1 and T3 have different location codes, so there are two markers, and the first is
        // T1's.
        waitUntil("the markers", () -> markers.size() == 2);
        assertEquals("Victoria Harbour Hotel", markers.get(0).getTitle());
        assertEquals("Hall T1", markers.get(0).getSnippet());
        assertEquals(22.2976, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(114.1622, markers.get(1).getPosition().longitude, 1e-6);
    }

    /** A GoogleMap over a delegate that keeps what addMarker is given; the factories hand back plain wrappers. */
    @SuppressWarnings("unchecked")
    private static GoogleMap fakeMap(List<MarkerOptions> markers) {
        // These static factories stay installed for the rest of the process. Each call the screen
        // makes through them returns its first argument wrapped in an ObjectWrapper.
        BitmapDescriptorFactory.zza(proxy(zze.class, (name, args) -> ObjectWrapper.wrap(args[0])));
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (name, args) -> ObjectWrapper.wrap(args[0])));
        // Every delegate method except addMarker answers null, or zero or false where a primitive
        // is expected. addMarker records its options and returns a marker stub whose getId gives
        // "m1", "m2" and so on, by the count recorded so far.
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (name, args) -> {
            if (!name.equals("addMarker")) return null;
            markers.add((MarkerOptions) args[0]);
            String id = "m" + markers.size();
            return proxy(zzt.class, (n, a) -> n.equals("getId") ? id : null);
        }));
    }

    /**
     * Receives only the invoked method's name and arguments. The proxy object and the Method
     * itself are not passed on.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        // Every call on the proxy, including Object methods such as toString, goes to the answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            Object value = answer.answer(m.getName(), args);
            // A proxy that returns null for a primitive return type throws, so null is replaced
            // with that type's default. The default is read from element 0 of a new one-element
            // array, such as false for boolean or 0 for int. void is left out because it must
            // return null.
            boolean primitive = m.getReturnType().isPrimitive() && m.getReturnType() != void.class;
            return value == null && primitive ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.getReturnType(), 1), 0) : value;
        });
    }
}
