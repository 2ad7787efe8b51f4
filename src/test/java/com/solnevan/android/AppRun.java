package com.solnevan.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solnevan.android.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in server and the app from LandingActivity,
 * picks English, and ends on MainActivity; prints what the screen and its menu show and writes
 * screenshots of both to target/screenshots/. Not part of the test suite (its name ends in Run).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppRun extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity main = startApp(true);
        View screen = main.getWindow().getDecorView();
        print("main screen", screen, "main.png");
        main.toggleMenu();
        waitUntil("the menu", () -> true);
        print("menu", screen, "menu.png");
    }

    private static void print(String what, View view, String fileName) throws Exception {
        System.out.println("== " + what + ": " + textsOf(view));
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
