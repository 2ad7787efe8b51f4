/*
 * Shows long or short toasts through the application context from XApplication, so callers need
 * not hold a Context.
 */
package cbo.util;

import android.widget.Toast;

import cbo.application.XApplication;

public class ToastHelper {
    public static void MakeLongText(String text) {
        Toast.makeText(XApplication.getInstance().getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void MakeShortText(String text) {
        Toast.makeText(XApplication.getInstance().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
