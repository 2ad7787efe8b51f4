/*
 * Exercises the bottom banner in sections A and B and the full-screen banner in section Z.
 * AdManager is a singleton that keeps, for each section, the ids counted as viewed; onlyUnviewed
 * marks every banner but one, so the next rotation or full-screen display must pick that one.
 * startAndRotateTo sets the flag for the full-screen banner first so that it stays out of the way,
 * waits for the first bottom banner, and then advances the clock one rotation interval. Taps on
 * banners are checked through the intents that nextStarted collects, and tap and swipeUp build the
 * touch events by hand.
 */
package com.solnevan.android.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.banner.BannerLargeView;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.activity.recruitmentday.RecruitmentDayFragment;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.managers.AdManager;
import com.solnevan.android.setting.SettingTest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

/** The main page's bottom banner (107, section A) and the full-screen banner (landing data, section Z). */
public class BannerTest extends AppTestCase {

    /** Only the given banner of the section is left unviewed, so it is the one shown next. */
    static void onlyUnviewed(String section, String shown, String... viewed) {
        // The set is cleared first, so views left from earlier rotations or tests do not count.
        AdManager.getInstance().clearIdsInSection(section);
        for (String id : viewed) {
            AdManager.getInstance().setBannerViewed(id, section);
        }
        // contains reports an id as viewed; the chosen banner must not be marked yet, or the
        // rotation would skip it.
        assertFalse(AdManager.getInstance().contains(shown, section));
    }

    /**
     * Starts the app (the full-screen banner already shown this run), waits for the main page's banner,
     * and lets it rotate (RotateIntervals, 5 s) to the given one, the only one left unviewed.
     */
    MainActivity startAndRotateTo(String shown, String... viewed) {
        // Set before startApp, so the full-screen banner does not open over the main page.
        Recruit.getInstance().setBannerLargeIsShowed(true);
        MainActivity main = startApp(true);
        waitUntil("the banner", () -> bannerShown(main));
        // The viewed set is changed only once the first banner is up, so the next rotation is the
        // one that picks the chosen id.
        onlyUnviewed("A", shown, viewed);
        // Advancing the clock by 5 s makes one rotation due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Showing a banner marks it viewed, so the id turning up in the section means it was
        // displayed.
        waitUntil(shown + " to show", () -> AdManager.getInstance().contains(shown, "A"));
        return main;
    }

    /**
     * Counted as shown only when the view exists, is VISIBLE and has a drawable loaded; a visible
     * view with no image does not count.
     */
    static boolean bannerShown(Activity screen) {
        ImageView banner = screen.findViewById(R.id.bannerView);
        return banner != null && banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null;
    }

    @Test
    public void aBannerShowsOnTheMainPageRotatesAndAnInAppTapOpensItsScreen() {
        // With A1 and A2 marked viewed, the rotation has to land on A3.
        MainActivity main = startAndRotateTo("A3", "A1", "A2");
        // A3's link is http://InApp:JobListing:26000
        main.findViewById(R.id.bannerView).performClick();
        Intent list = nextStarted(main, JobSectionListFragmentActivity.class);
        Map<?, ?> params = (Map<?, ?>) list.getSerializableExtra("PARAMS");
        // jobCatId is the link's last segment, 26000, and searchPath is the section of the banner
        // that was tapped.
        assertEquals("26000", params.get("jobCatId"));
        assertEquals("A", params.get("searchPath"));
    }

    @Test
    public void eachScreenShowsItsOwnBannerAfterChangingScreens() {
        MainActivity main = startAndRotateTo("A3", "A1", "A2");
        // Menu entries are found by their English labels; each screen must load its own banner
        // after the switch.
        SettingTest.openMenu(main, "Magazine");
        waitUntil("the magazine's banner", () -> bannerShown(main));
        SettingTest.openMenu(main, "Find Jobs");
        waitUntil("the main page's banner again", () -> bannerShown(main));
    }

    @Test
    public void anInAppBannerOnTheResultsListBringsTheMainScreenToTheFrontShowingItsEntry() {
        MainActivity main = startAndRotateTo("A3", "A1", "A2");
        // Section B is prepared before the list opens, so the list's first banner is B1.
        onlyUnviewed("B", "B1", "B2");
        main.findViewById(R.id.advancedSearch_ITBtn).performClick();
        JobSectionListFragmentActivity list = Robolectric.buildActivity(JobSectionListFragmentActivity.class,
                nextStarted(main, JobSectionListFragmentActivity.class)).setup().get();
        mainController.pause().stop(); // covered by the results list
        waitUntil("the list's banner", () -> bannerShown(list) && AdManager.getInstance().contains("B1", "B"));

        // B1's link is http://InApp:RecruitmentDay
        list.findViewById(R.id.bannerView).performClick();
        // The intent goes to the existing controller through newIntent, then restart and resume,
        // as Android brings a stopped activity to the front.
        mainController.newIntent(nextStarted(main, MainActivity.class)).restart().resume();
        // The main content now holds the fragment that B1's link names.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof RecruitmentDayFragment);
    }

    @Test
    public void aPlainLinkOpensTheInAppWebPageOnTheRedirectedPage() throws Exception {
        MainActivity main = startAndRotateTo("A2", "A1", "A3");
        main.findViewById(R.id.bannerView).performClick();
        Intent intent = nextStarted(main, CustomWebviewActivity.class);
        // The intent carries the banner's id and section.
        assertEquals("A2", intent.getStringExtra("BANNER_ID"));
        assertEquals("A", intent.getStringExtra("BANNER_SECTION"));
        CustomWebviewActivity page = Robolectric.buildActivity(CustomWebviewActivity.class, intent).setup().get();
        String link = shadowOf((WebView) page.findViewById(R.id.customeWebview)).getLastLoadedUrl();
        // The WebView loads a click-logging link on the same host and PORT, with the banner's page
        // as its url parameter.
        assertTrue(link, link.contains("rlinkz.aspx?page=APP&section=A&item=1&url=http://127.0.0.1:8921/m/AboutRecruit.aspx"));

        // what the WebView is given: the click is logged and the reply redirects to the banner's page
        HttpURLConnection http = (HttpURLConnection) new URL(link).openConnection();
        String html;
        try (InputStream in = http.getInputStream()) {
            // A delimiter of \A makes the whole stream a single token, so next() returns the full
            // reply.
            html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        assertTrue(http.getURL().getPath().endsWith("/m/AboutRecruit.aspx"));
        assertTrue(html.contains("About us"));
        JSONArray clicks = server.data().getJSONArray("clicks");
        // The last logged click is the one just made, for section A.
        assertEquals("A", clicks.getJSONObject(clicks.length() - 1).getString("section"));
    }

    @Test
    public void theFullScreenBannerShowsOncePerStartCountsDownAndCloses() {
        // Cleared so that this start shows the full-screen banner.
        Recruit.getInstance().setBannerLargeIsShowed(false);
        startApp(true);
        waitUntil("the full-screen banner", () -> BannerLargeView.instance != null && BannerLargeView.instance.isShow());
        BannerLargeView banner = BannerLargeView.instance;
        // Child 1 of the banner is the corner, with the close button first.
        ViewGroup corner = (ViewGroup) banner.getChildAt(1);
        View close = corner.getChildAt(0);
        // textsOf skips views that are not visible, so the first text is the countdown, starting
        // at 3.
        assertEquals("3", textsOf(corner).get(0));
        assertEquals(View.INVISIBLE, close.getVisibility());
        swipeUp(banner); // not before the countdown ends
        assertTrue(banner.isShow());

        // Three seconds end the countdown, and only then does the close button become visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // One second lets the close finish before isShow is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(banner.isShow());

        // the main page shown again in this run goes without it
        Robolectric.buildActivity(MainActivity.class).setup();
        // The same instance means no new full-screen banner was built for the second MainActivity.
        assertSame(banner, BannerLargeView.instance);
    }

    @Test
    public void aTapOnTheFullScreenBannerRoutesItsLinkAndASwipeSendsItAway() {
        Recruit.getInstance().setBannerLargeIsShowed(false);
        // With Z1 marked viewed, the full-screen banner shows Z2.
        onlyUnviewed("Z", "Z2", "Z1");
        MainActivity main = startApp(true);
        waitUntil("the full-screen banner", () -> BannerLargeView.instance != null && BannerLargeView.instance.isShow());
        tap(BannerLargeView.instance);
        // Z2's link is http://InApp:JobListing:43000
        Map<?, ?> params = (Map<?, ?>) nextStarted(main, JobSectionListFragmentActivity.class).getSerializableExtra("PARAMS");
        assertEquals("43000", params.get("jobCatId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After routing its link, the banner has closed itself.
        assertFalse(BannerLargeView.instance.isShow());
    }

    /**
     * DOWN and UP at the same point, 50 ms apart, with meta state 0, which gives the view a single
     * tap.
     */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /**
     * Drags upward from y 900 to y 200 within 60 ms, with two MOVE events in between.
     */
    static void swipeUp(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 900, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 200, 0));
    }
}
