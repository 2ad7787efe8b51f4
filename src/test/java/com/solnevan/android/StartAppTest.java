/*
 * Drives app start through LandingActivity under Robolectric, against the backend that AppTestCase
 * runs on PORT. Each test builds a LandingActivity and then uses followToMain, which waits for the
 * MainActivity intent and sets it up. versionCheckBranches edits the server's version JSON in
 * place between launches, and it resets the AppVersionChecking singleton before every new landing
 * so that the check runs again. Dialogs are found through waitForDialog, which polls the main
 * looper until the latest AlertDialog is showing.
 */
package com.solnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.common.AppVersionChecking;
import com.solnevan.android.data.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** App start: language choice, version check, landing data, then MainActivity. */
public class StartAppTest extends AppTestCase {

    @Test
    public void firstStartPicksLanguageLoadsLandingDataAndShowsMain() throws Exception {
        // Nothing has stored a language in this test's preferences yet, so the language row must
        // be visible.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.landing_languageLayout).getVisibility());

        // Tapping English stores "en" (checked below) and lets the landing go on; followToMain
        // then waits for the started MainActivity and sets it up.
        landing.findViewById(R.id.landing_english).performClick();
        MainActivity main = followToMain(landing);

        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(main).getString("language", ""));
        // More than one entry in each list shows that both the landing data and the background
        // data were loaded and stored before MainActivity came up.
        assertTrue(UserData.getLandingJson().getJSONObject("JobCategories").getJSONArray("JobCategories").length() > 1);
        assertTrue(UserData.getBackgroundJson().getJSONObject("educationLevelList").getJSONArray("EducationLevels").length() > 1);
        assertTrue(landing.isFinishing());
        assertNotNull(main.findViewById(R.id.main_menuListView));
    }

    @Test
    public void laterStartSkipsTheLanguageChoiceAndUsesTheStoredLanguage() throws Exception {
        // commit writes synchronously, so "zh" is already stored when the activity's onCreate
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "zh").commit();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // GONE, not just INVISIBLE: with a stored language the choice takes no space at all.
        assertEquals(View.GONE, landing.findViewById(R.id.landing_languageLayout).getVisibility());

        followToMain(landing);

        // the landing data was asked for in Chinese
        String firstCategory = UserData.getLandingJson().getJSONObject("JobCategories")
                .getJSONArray("JobCategories").getJSONObject(1).getString("Name");
        // No ASCII or Latin letter has a code point above 0x2e80, so this proves the name is not
        // English; the name is passed as the message so that a failure shows it.
        assertTrue(firstCategory, firstCategory.codePointAt(0) > 0x2e80);
    }

    @Test
    public void versionCheckBranches() throws Exception {
        // The test changes this object with put, and each later version check is expected to
        // answer from its current values.
        JSONObject version = server.data().getJSONObject("config").getJSONObject("version");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "en").commit();

        // up to date: straight on to MainActivity, the server's version remembered
        followToMain(Robolectric.buildActivity(LandingActivity.class).setup().get());
        // After an up-to-date check, KEY_SKIP_VERSION holds the server's version, "1.0.0".
        assertEquals("1.0.0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(AppVersionChecking.KEY_SKIP_VERSION, ""));

        // optional update: "Next time" goes on and skips that version from then on
        version.put("AppsVersion", "1.1.0").put("Action", "A");
        // AppVersionChecking is a singleton; without this reset the new landing would not check
        // again.
        AppVersionChecking.getInstance().reset();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The positive button reads "Update" in both update branches; the negative button is what
        // tells optional and forced apart.
        AlertDialog dialog = waitForDialog();
        assertEquals(landing.getString(R.string.Update), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        followToMain(landing);
        // The declined version, "1.1.0", replaces "1.0.0" as the skip version.
        assertEquals("1.1.0", PreferenceManager.getDefaultSharedPreferences(landing)
                .getString(AppVersionChecking.KEY_SKIP_VERSION, ""));

        // forced update: only "Update", and the app does not go on
        version.put("AppsVersion", "2.0.0").put("Action", "F");
        AppVersionChecking.getInstance().reset();
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        dialog = waitForDialog();
        assertEquals(landing.getString(R.string.Update), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // peekNextStartedActivity does not consume the queue; null means the landing started
        // nothing while the forced dialog was up.
        assertNull(shadowOf(landing).peekNextStartedActivity());
        // If this dialog were still showing, the next waitForDialog would return it at once
        // instead of waiting for the new one.
        dialog.dismiss();

        // invalid: the server's message and "Quit", which closes the app
        version.put("IsValid", false).put("SystemMessage", "This version is no longer supported");
        // AppsVersion and Action keep the forced values, so IsValid false must take precedence for
        // the message below to appear.
        AppVersionChecking.getInstance().reset();
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        dialog = waitForDialog();
        assertEquals("This version is no longer supported",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the tasks the button posted before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(landing.isFinishing());
        assertFalse(landing.getIntent().hasExtra("Page"));
    }

    /**
     * Returns the latest AlertDialog once it shows; an older dialog that is still showing would
     * satisfy this at once.
     */
    private static AlertDialog waitForDialog() {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
