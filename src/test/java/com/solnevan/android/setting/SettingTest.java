/*
 * Exercises the settings-side features from MainActivity's menu: the job-fair QR scanner,
 * switching the language, the feedback form, a legacy GCM push becoming a notification, and the
 * terms, privacy and log-out actions. Each test drives views and Robolectric shadows directly. It
 * then checks either what the screen shows or what the test server recorded through server.data().
 * logIn, menuTitles and openMenu are shared helpers. openMenu finds an entry by title, clicks it
 * and idles the main looper, so the fragment now in main_content can be returned.
 */
package com.solnevan.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.king.zxing.CaptureFragment;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.GCMIntentService;
import com.solnevan.android.R;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.advancedsearch.AdvancedSelectorActivity;
import com.solnevan.android.activity.setting.FeedbackActivity;
import com.solnevan.android.activity.setting.LanguageSettingActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.UserData;
import com.solnevan.android.receiver.PTGCMBroadcastReceiver;
import com.solnevan.android.view.TitleEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings, language, feedback, the job-fair QR scan and the legacy GCM path, from MainActivity's menu. */
public class SettingTest extends AppTestCase {

    @Test
    public void jobFairQrCodeSends602AndShowsTheAnswerAndAForeignCodeIsRefused() throws Exception {
        MainActivity main = startApp(true);
        logIn(main);
        CaptureFragment scanner = (CaptureFragment) openMenu(main, "Job Fair QR Scan");

        // Feeds the scanner a decoded text directly instead of a camera frame; the record checked
        // below must carry the job-fair and employer ids taken from this text.
        scanner.getCaptureHelper().onDecoded("http://JFEQR-jf01-e05");
        waitUntil("the answer", () -> textsOf(decor(main)).contains("Your CV has been sent to Victoria Harbour Hotel"));
        // records is kept so that, after the refused scan, its length can be compared with a fresh
        // read of the server data.
        JSONArray records = server.data().getJSONArray("jobFairRecords");
        JSONObject last = records.getJSONObject(records.length() - 1);
        assertEquals("jf01 e05 chan.taiman@example.com", last.getString("jfid") + " " + last.getString("emp") + " " + last.getString("email"));

        // closing the message scans again; a code of no job fair is refused on the spot
        decor(main).findViewById(R.id.cancelButton).performClick();
        // idleFor advances the looper clock by one second, so delayed work queued when the dialog
        // closed has run before the next decode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scanner.getCaptureHelper().onDecoded("https://example.com/menu"));
        assertTrue(textsOf(decor(main)).contains(main.getString(R.string.error_qr_code)));
        // An unchanged record count shows that nothing was stored for the refused code.
        assertEquals(records.length(), server.data().getJSONArray("jobFairRecords").length());
    }

    @Test
    public void switchingToChineseRestartsTheAppInChinese() throws Exception {
        MainActivity main = startApp(true);
        openMenu(main, "Settings");
        main.findViewById(R.id.language_setting).performClick();
        LanguageSettingActivity language = Robolectric.buildActivity(LanguageSettingActivity.class,
                nextStarted(main, LanguageSettingActivity.class)).setup().get();
        // Picks the second language row; the later checks for langId=zh-HK and CJK titles show
        // that this row is Chinese.
        shadowOf((ListView) language.findViewById(R.id.listView)).performItemClick(1);
        shadowOf(language).clickMenuItem(R.id.menu_save);
        // Saving only shows a confirmation dialog; pressing its positive button is what starts the
        // restart.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // the app ends its process after starting LandingActivity again: keep this JVM alive
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, so the rest of the test runs normally while this
            // manager is installed; only exiting is refused.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns the app's System.exit into a SecurityException, which the catch swallows,
                // so the JVM and the test go on after the app tries to end its process.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally, so later tests run without the manager whatever the click threw.
            System.setSecurityManager(null);
        }

        // The restarted app is rebuilt from the LandingActivity intent that the language screen
        // started, then followed through to MainActivity.
        MainActivity restarted = followToMain(Robolectric.buildActivity(LandingActivity.class,
                nextStarted(language, LandingActivity.class)).setup().get());
        // The URL for request id 101 is the assertion message, so a failure shows which language
        // it carried.
        assertTrue(AppUrl.getUrl(101), AppUrl.getUrl(101).contains("langId=zh-HK"));
        for (String title : menuTitles(restarted)) {
            // Each title's first code point must lie above U+2E80, where the CJK blocks begin, so
            // any title still in English fails.
            assertTrue(title, title.codePointAt(0) > 0x2e80);
        }
        // The landing data is reloaded in Chinese too: the second job category's name is checked
        // the same way.
        String category = UserData.getLandingJson().getJSONObject("JobCategories").getJSONArray("JobCategories")
                .getJSONObject(1).getString("Name");
        assertTrue(category, category.codePointAt(0) > 0x2e80);
    }

    @Test
    public void feedbackIsSentAndRefusedWithAnEmptyComment() throws Exception {
        MainActivity main = startApp(true);
        openMenu(main, "Settings");
        main.findViewById(R.id.feedback_setting).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                nextStarted(main, FeedbackActivity.class)).setup().get();

        feedback.findViewById(R.id.feedback_txt_typeText).performClick();
        Intent selectorIntent = nextStarted(feedback, AdvancedSelectorActivity.class);
        AdvancedSelectorActivity selector = Robolectric.buildActivity(AdvancedSelectorActivity.class, selectorIntent).setup().get();
        assertFalse(textsOf(selector.findViewById(R.id.listView)).contains("All")); // no "All" among the feedback types
        shadowOf((ListView) selector.findViewById(R.id.listView)).performItemClick(1);
        // Robolectric does not pass results between activities, so the selector's result intent is
        // handed to feedback through receiveResult, together with the request intent.
        shadowOf(feedback).receiveResult(selectorIntent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals("Technical problem", ((TextView) feedback.findViewById(R.id.feedback_txt_typeText)).getText().toString());

        type(feedback, R.id.feedback_txt_name, "Chan Tai Man");
        type(feedback, R.id.feedback_txt_mobileTel, "91234567");
        type(feedback, R.id.feedback_txt_emailAddr, "chan.taiman@example.com");
        // Name, phone and email are filled in but content is not, so submitting sets an error on
        // the content field; the later wait for exactly one stored entry confirms that this submit
        // sent nothing.
        feedback.findViewById(R.id.feedback_submitBtn).performClick();
        assertNotNull(((EditText) feedback.findViewById(R.id.feedback_txt_content)).getError());

        // The stored detail must match this text exactly, comma and ampersand included, after it
        // has gone through the request.
        type(feedback, R.id.feedback_txt_content, "Search by district, please & thanks");
        feedback.findViewById(R.id.feedback_submitBtn).performClick();
        waitUntil("feedback stored", () -> server.data().getJSONArray("feedback").length() == 1);
        JSONObject stored = server.data().getJSONArray("feedback").getJSONObject(0);
        // Row 1 of the selector, Technical problem, is stored as type 2.
        assertEquals("2|Search by district, please & thanks|Chan Tai Man|91234567", stored.getString("type") + "|"
                + stored.getString("detail") + "|" + stored.getString("name") + "|" + stored.getString("tel"));
        // The thanks dialog may appear after the store, so it is polled; getLatestAlertDialog
        // stays null until some dialog has been shown.
        waitUntil("the thanks", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Thank you for your feedback.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void gcmMessagePostsANotificationThatOpensTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Builds the intent a GCM push carries; only Message is checked later, as the
        // notification's text.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Message", "Nurse jobs this week")
                .putExtra("Page", "Notification").putExtra("Url", "");
        // The receiver only starts the service, and Robolectric records that start instead of
        // running it, so the test takes the recorded intent and runs GCMIntentService itself
        // through handleIntent.
        new PTGCMBroadcastReceiver().onReceive(app, push);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification; if none was posted, it throws.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.channel_id), posted.getChannelId());
        assertEquals("Nurse jobs this week", shadowOf(posted).getContentText());
        // The PendingIntent's saved intent shows that a tap opens LandingActivity.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LandingActivity.class.getName(), tap.getComponent().getClassName());
        // Handling the message also sets pref_hot_news_seq in the default shared preferences.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_hot_news_seq", false));
    }

    @Test
    public void settingsOpenTermsAndPrivacyThroughRlinkzAndLogOut() throws Exception {
        MainActivity main = startApp(true);
        logIn(main);
        openMenu(main, "Settings");
        main.findViewById(R.id.termCondition).performClick();
        String terms = nextStarted(main, CustomWebviewActivity.class).getStringExtra("Link");
        // The terms link goes through rlinkz with page APP, section TN and item 1 and ends in
        // messageId=39; the privacy link is checked only by its messageId=40 ending.
        assertTrue(terms, terms.contains("/jobseeker/rlinkz.aspx?page=APP&section=TN&item=1&url=") && terms.endsWith("messageId=39"));
        main.findViewById(R.id.privacyPolicy).performClick();
        assertTrue(nextStarted(main, CustomWebviewActivity.class).getStringExtra("Link").endsWith("messageId=40"));

        // Log out must be visible after logIn, and hidden again once UserData reports the user
        // logged out and the QR entry has left the menu.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_logout).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_logout);
        waitUntil("logged out", () -> !UserData.isLogined() && !menuTitles(main).contains("Job Fair QR Scan"));
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_logout).isVisible());
    }

    /**
     * Logs in with the test account through the Log In fragment, then waits until UserData says
     * logged in and the menu has gained Job Fair QR Scan, so callers can open that entry right
     * away.
     */
    private void logIn(MainActivity main) {
        openMenu(main, "Log In");
        ((TitleEditText) main.findViewById(R.id.emailEdt)).getEditText().setText("chan.taiman@example.com");
        ((TitleEditText) main.findViewById(R.id.pwdEdt)).getEditText().setText("Recruit123");
        main.findViewById(R.id.loginBtn).performClick();
        waitUntil("logged in", () -> UserData.isLogined() && menuTitles(main).contains("Job Fair QR Scan"));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Inflates each row through the adapter to read its menu_title, so the list holds every entry
     * in order, on screen or not.
     */
    public static List<String> menuTitles(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.main_menuListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.menu_title)).getText().toString());
        return titles;
    }

    /** Taps the menu entry with that title; returns the fragment it shows. */
    public static Fragment openMenu(MainActivity main, String title) {
        List<String> titles = menuTitles(main);
        // indexOf gives -1 for a missing title; the assertion message then lists every title it
        // saw.
        int i = titles.indexOf(title);
        assertTrue(title + " in " + titles, i >= 0);
        ListView list = (ListView) main.findViewById(R.id.main_menuListView);
        // Passes the inflated row as the clicked view and the index as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whatever fragment sits in main_content after the click; the QR test casts it to
        // CaptureFragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }
}
