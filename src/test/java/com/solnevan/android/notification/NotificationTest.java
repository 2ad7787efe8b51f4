/*
 * Tests the notification list and FCM push handling on the app started through AppTestCase. push
 * builds a data message carrying Message and optional Page and Url, passes it to a fresh
 * MyFcmListenerService, and finds the posted notification by its text. tap replays that
 * notification's saved intent through LandingActivity into MainActivity. badgeOf reads the
 * visibility of the menu badge on a titled row. Each screen a tap or row leads to is checked
 * through nextStarted on the recorded intents.
 */
package com.solnevan.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.advancedsearch.AdvancedSearchFragment;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.activity.notification.NotificationFragment;
import com.solnevan.android.activity.recruitmentday.RecruitmentDayFragment;
import com.solnevan.android.activity.salarycheck.SalaryCheckFragment;
import com.solnevan.android.base.BaseFragmentActivity;
import com.solnevan.android.services.MyFcmListenerService;
import com.solnevan.android.setting.SettingTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

/** The notifications list (105) and push messages (FCM): posted, tapped, and routed by MainActivity. */
public class NotificationTest extends AppTestCase {

    @Test
    public void notificationsListShowsTheServersItemsAndARowOpensItsScreen() throws Exception {
        MainActivity main = startApp(true);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_hot_news_seq", true).commit();
        // updateMenu redraws the menu so that the flag just stored shows as a badge.
        main.updateMenu();
        assertEquals(View.VISIBLE, badgeOf(main, "Notification"));

        SettingTest.openMenu(main, "Notification");
        ListView list = (ListView) main.findViewById(R.id.notification_listView);
        // The list fills from the server's five messages.
        waitUntil("the messages", () -> list.getAdapter().getCount() == 5);
        List<String> texts = textsOf(list.getAdapter().getView(0, null, list));
        assertEquals("New IT jobs this week", texts.get(0));
        // Opening the list hides the Notification badge again.
        assertEquals(View.GONE, badgeOf(main, "Notification"));

        // a job listing from the Url's parameters, with the default search type
        shadowOf(list).performItemClick(0);
        HashMap<?, ?> params = (HashMap<?, ?>) nextStarted(main, JobSectionListFragmentActivity.class).getSerializableExtra("PARAMS");
        // The three PARAMS values are joined with spaces, giving searchPath C, jobCatId 26000 and
        // searchType B.
        assertEquals("C 26000 B", params.get("searchPath") + " " + params.get("jobCatId") + " " + params.get("searchType"));
        // recruitment days in their own screen
        shadowOf(list).performItemClick(1);
        assertEquals(RecruitmentDayFragment.class.getName(),
                nextStarted(main, BaseFragmentActivity.class).getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS));
        // a job's detail from its jobOrder
        shadowOf(list).performItemClick(2);
        // job_list holds the single job order ID as a one-element list.
        assertEquals("[1006]", nextStarted(main, JobDetailActivity.class).getStringArrayListExtra("job_list").toString());
    }

    @Test
    public void pushMessagePostsANotificationWhoseTapLandsOnTheJob() throws Exception {
        startApp(true);
        Notification posted = push("Featured job: Registered Nurse", "JobDetail", "recruit://jobOrder=1006");
        Context app = RuntimeEnvironment.getApplication();
        // The notification is posted on the channel named by the app's channel_id string.
        assertEquals(app.getString(R.string.channel_id), posted.getChannelId());
        assertEquals("Featured job: Registered Nurse", shadowOf(posted).getContentText());

        MainActivity main = tap(posted);
        // A tapped push leaves the Notification badge visible in the menu.
        assertEquals(View.VISIBLE, badgeOf(main, "Notification"));
        assertEquals("[1006]", nextStarted(main, JobDetailActivity.class).getStringArrayListExtra("job_list").toString());
    }

    @Test
    public void pushRules() throws Exception {
        startApp(true);
        // without a Page the tap shows the notifications list
        MainActivity main = tap(push("Hello", null, null));
        // A push with no Page puts NotificationFragment into main_content.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof NotificationFragment);
        // a push's tap opens its own page, not the one of a push that came after it
        Notification salary = push("Check your salary", "SalaryCheck", null);
        push("Barista jobs", "JobListing", "recruit://keyword=barista");
        // The older salary notification still opens SalaryCheckFragment, so each notification's
        // intent keeps its own extras.
        MainActivity second = tap(salary);
        assertEquals(SalaryCheckFragment.class.getName(),
                nextStarted(second, BaseFragmentActivity.class).getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS));
        // a Page that needs a Url, sent without one: the main page, nothing opened
        MainActivity third = tap(push("Jobs", "JobListing", null));
        assertTrue(third.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AdvancedSearchFragment);

        // push turned off: nothing is posted
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_is_push_notification", false).commit();
        push("Muted", null, null);
        // Four notifications stay posted (Hello, Check your salary, Barista jobs and Jobs); Muted
        // adds none.
        assertEquals(4, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // a new token is stored and sent (106)
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PreferenceManager.getDefaultSharedPreferences(main).getString("DEVICE_TOKEN", ""));
        // onNewToken stores the token under DEVICE_TOKEN, and the server's devices object gains it
        // later, so the test polls.
        waitUntil("the token on the server", () -> server.data().getJSONObject("devices").has("fcm-token-1"));
        assertEquals("Android", server.data().getJSONObject("devices").getJSONObject("fcm-token-1").getString("systemName"));
    }

    /** Hands FCM a data message; returns the notification posted for it. */
    private static Notification push(String message, String page, String url) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app@fcm.googleapis.com").addData("Message", message);
        if (page != null) builder.addData("Page", page);
        if (url != null) builder.addData("Url", url);
        // A new service instance handles each message.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(builder.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // Matches by content text and returns the first match, or null when nothing was
            // posted; the tests give each push its own text.
            if (message.equals(shadowOf(posted).getContentText())) {
                return posted;
            }
        }
        return null;
    }

    /** Taps the notification: LandingActivity starts and hands its extras to MainActivity. */
    private MainActivity tap(Notification notification) {
        // The saved intent is the one the notification's PendingIntent was made from.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LandingActivity.class.getName(), tap.getComponent().getClassName());
        return followToMain(Robolectric.buildActivity(LandingActivity.class, tap).setup().get());
    }

    private static int badgeOf(MainActivity main, String title) {
        ListView menu = (ListView) main.findViewById(R.id.main_menuListView);
        // The badge row is found by the title's index in menuTitles, which must follow the
        // adapter's order.
        int i = SettingTest.menuTitles(main).indexOf(title);
        return menu.getAdapter().getView(i, null, menu).findViewById(R.id.menu_badge).getVisibility();
    }
}
