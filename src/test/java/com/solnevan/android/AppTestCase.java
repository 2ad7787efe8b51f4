package com.solnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.common.AppVersionChecking;
import com.solnevan.android.common.DB;

import org.junit.After;
import org.xutils.x;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cbo.util.SessionHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
    /** The MainActivity that followToMain brought up last: a test moves it through its lifecycle. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        server = startServerWhenThePortIsFree();
        // the app's singletons outlive a test in Robolectric's class loader
        AppVersionChecking.getInstance().reset();
        SessionHelper.Abandon();
        // DB keeps its DbUtils in a static field, while each test has a new application and files
        Field dbUtils = DB.class.getDeclaredField("dbUtils");
        dbUtils.setAccessible(true);
        dbUtils.set(null, null);
        // xUtils keeps the first test's application, and its caches and databases in that test's folders
        Field xApp = x.Ext.class.getDeclaredField("app");
        xApp.setAccessible(true);
        xApp.set(null, RuntimeEnvironment.getApplication());
        for (String map : new String[] {"org.xutils.cache.LruDiskCache.DISK_CACHE_MAP", "org.xutils.db.DbManagerImpl.DAO_MAP"}) {
            Field field = Class.forName(map.substring(0, map.lastIndexOf('.'))).getDeclaredField(map.substring(map.lastIndexOf('.') + 1));
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // a dialog left showing would keep AppVersionChecking from checking again in the next test
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /** Another test run on this machine may hold the port for a while: wait for it (up to 10 minutes). */
    private static StandInServer startServerWhenThePortIsFree() throws InterruptedException {
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                return StandInServer.start(PORT);
            } catch (IllegalStateException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper until the condition holds (the HTTP replies arrive on other threads). */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (true) {
                // a bounded number of tasks, so that a screen that keeps posting cannot hold the wait forever
                ShadowLooper looper = shadowOf(Looper.getMainLooper());
                for (int i = 0; i < 500 && !looper.isIdle(); i++) {
                    looper.runOneTask();
                }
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
        mainController = Robolectric.buildActivity(MainActivity.class, nextStarted(from, MainActivity.class)).setup();
        return mainController.get();
    }

    /** Waits for the activity to start one of the given class (others it starts, e.g. permission requests, are passed over). */
    public static Intent nextStarted(final Activity from, final Class<? extends Activity> target) {
        final Intent[] found = new Intent[1];
        waitUntil(target.getSimpleName() + " to start", () -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Every text that a view tree shows, in order. */
    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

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
