/*
 * Reports screen views, events and errors to Firebase Analytics, fetching the instance from
 * Recruit's context on each call. String-based events are packed into a Bundle under the action
 * and description keys and passed to the Bundle overload, which does the logging. Both error
 * methods send a single error_log event that carries only a text description.
 */
package com.solnevan.android.utils;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevan.android.common.Recruit;

public class GoogleAnalyticsUtil {
    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String DESCRIPTION = "description";
    public static final String ERROR_EVENT_NAME = "error_event_name";
    public static final String SCREEN = "screen";
    public static final String ERROR_LOG = "error_log";

    public static void SendScreenView(String mName, Activity activity) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Recruit.getContext());
        // mName is passed as both the screen name and the screen class override.
        mFirebaseAnalytics.setCurrentScreen(activity, mName, mName);
    }

    public static void SendEvent(String mCategory, Bundle bundle) {
        FirebaseAnalytics ft = FirebaseAnalytics.getInstance(Recruit.getContext());
        ft.logEvent(mCategory, bundle);

        // The event has already been logged before this check runs. A name that is not 1 to 40
        // letters, digits or underscores, such as "Job Search", adds a second error_event_name
        // event that records the bad name. A null name skips the check.
        if (mCategory != null && !mCategory.matches("^[A-Za-z0-9_]{1,40}$")) {
            Bundle errorParams = new Bundle();
            errorParams.putString("incorrect_event_name", mCategory);
            ft.logEvent(ERROR_EVENT_NAME, errorParams);
        }
    }

    public static void SendEvent(String mCategory, String mAction) {
        // The description is null, so only the action reaches the bundle with a value.
        GoogleAnalyticsUtil.SendEvent(mCategory, mAction, null);
    }

    public static void SendEvent(String mCategory, String mAction, String mDescription) {
        Bundle params = new Bundle();
        params.putString(ACTION, mAction);
        params.putString(DESCRIPTION, mDescription);
        SendEvent(mCategory, params);
    }

    public static void SendError(Thread t, Throwable e) {

        FirebaseAnalytics ft = FirebaseAnalytics.getInstance(Recruit.getContext());

        Bundle params = new Bundle();
        // Only the throwable's message is sent. A throwable that has no message produces a null
        // description.
        params.putString(DESCRIPTION, e.getMessage());
        ft.logEvent(ERROR_LOG, params);
    }

    public static void SendError(String s) {

        FirebaseAnalytics ft = FirebaseAnalytics.getInstance(Recruit.getContext());

        Bundle params = new Bundle();
        params.putString(DESCRIPTION, s);
        ft.logEvent(ERROR_LOG, params);

    }

}
