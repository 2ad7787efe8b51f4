package com.solnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.banner.BannerLargeView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the stand-in server and the app from LandingActivity,
 * picks English, and ends on MainActivity; prints what the full-screen banner, the main page and its
 * menu show and writes screenshots of them to target/screenshots/. Not part of the test suite (its name ends in Run).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppRun extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity main = startApp(true);
        View screen = main.getWindow().getDecorView();
        // the full-screen banner shows first, once per start; it can be closed when its countdown ends
        waitUntil("the full-screen banner", () -> BannerLargeView.instance != null && BannerLargeView.instance.isShow());
        print("full-screen banner", textsOf(screen), screen, "banner.png");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        BannerLargeView.instance.hide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("main screen", textsOf(screen), screen, "main.png");
        main.toggleMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the drawer's rows (DrawerLayout leaves the list itself marked invisible here)
        ListView menu = main.findViewById(R.id.main_menuListView);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            entries.addAll(textsOf(menu.getChildAt(i)));
        }
        print("menu", entries, screen, "menu.png");
    }

    private static void print(String what, List<String> texts, View view, String fileName) throws Exception {
        System.out.println("== " + what + ": " + texts);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + new File(dir, fileName).getPath());
    }
}
