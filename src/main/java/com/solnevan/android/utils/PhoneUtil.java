/*
 * Static helpers for chores an activity often needs: hiding the soft keyboard, reading the screen
 * width, opening this app's notification settings and asking whether notifications are enabled.
 */
package com.solnevan.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;

public class PhoneUtil {
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to hand to the input manager, so nothing
		// is hidden.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Width of the default display in pixels, read from that display's metrics.
	 */
	public static int getDeviceWidthInPixels(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/** Opens the system page of this app's notification settings. */
	public static void goToNotificationSetting(Activity activity) {
		Intent intent;
		// The per-app notification settings screen exists from Android 8.0 (API 26). Older
		// versions fall back to the app's details page, addressed by a package: uri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", activity.getPackageName(), null));
		}
		activity.startActivity(intent);
	}

	public static boolean checkNotifySetting(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}
}
