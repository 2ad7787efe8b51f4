package com.solnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Base of the app's tests: the stand-in backend runs in this JVM at the port that base_url names,
 * and the app starts from LandingActivity as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final int PORT = 8921;
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the HTTP replies arrive on other threads). */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher activity; on a first run the language is picked by a tap. */
    protected MainActivity startApp(boolean firstRunPicksEnglish) {
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        if (firstRunPicksEnglish) {
            landing.get().findViewById(R.id.landing_english).performClick();
        }
        return followToMain(landing.get());
    }

    /** Waits for the activity to start MainActivity and brings that up. */
    protected MainActivity followToMain(final Activity from) {
        waitUntil("MainActivity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Every text that a view tree shows, in order. */
    public static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
