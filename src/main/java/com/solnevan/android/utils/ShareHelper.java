/*
 * Opens the system share chooser with plain-text intents for job positions, articles and arbitrary
 * text. The job overloads build a greeting from the signed-in member's name in UserData or a
 * generic line, then add position, company, link and app store links. The article overload that
 * takes a PackageManager builds one explicit intent per share target so that each app can get
 * different extras.
 */
package com.solnevan.android.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    /**
     * The body has a greeting line, then Position, Company and Link lines, then the app name with
     * the Android and iPhone short links. For example, text "Clerk" with company "Acme" yields
     * "Position : Clerk" and "Company : Acme" lines.
     */
    public static void share(Activity activity, String subject, String text, String company, String url, PackageManager packageManager) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("text/plain");
        String body = null;
        try {
            // Without member info, the generic greeting is used instead of the member's first and
            // last name.
            if (UserData.getMemberInfoJson() != null) {
                body = UserData.getMemberInfoJson().optString("FirstName") + " " + UserData.getMemberInfoJson().optString("LastName") + " shares the below Job position via Recruit.com.hk with you";
            } else {
                body = "Below Job Position is share with you via Recruit.com.hk";
            }
            body += String.format("\nPosition : %s" +
                    "\nCompany : %s" +
                    "\nLink : %s", text, company, url);
            body += String.format("\n\nSent from my '%s' App\nAndroid: %s\niPhone: %s\n",
                    Recruit.getInstance().getString(R.string.app_name), AppUrl.APP_ANDROID_SHORT_LINK, AppUrl.APP_IPHONE_SHORT_LINK);
        } catch (Exception e) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
        }
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, body);

        // createChooser always shows the picker titled "Share via...", even when a default app is
        // set.
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.Share_via) + "..."));
    }

    /**
     * Builds the same body as the overload that takes a PackageManager and shares it in the same
     * way.
     */
    public static void share(Activity activity, String subject, String text, String company, String url) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("text/plain");
        String body = null;
        try {
            if (UserData.getMemberInfoJson() != null) {
                body = UserData.getMemberInfoJson().optString("FirstName") + " " + UserData.getMemberInfoJson().optString("LastName") + " shares the below Job position via Recruit.com.hk with you";
            } else {
                body = "Below Job Position is share with you via Recruit.com.hk";
            }
            body += String.format("\nPosition : %s" +
                    "\nCompany : %s" +
                    "\nLink : %s", text, company, url);
            body += String.format("\n\nSent from my '%s' App\nAndroid: %s\niPhone: %s\n",
                    Recruit.getInstance().getString(R.string.app_name), AppUrl.APP_ANDROID_SHORT_LINK, AppUrl.APP_IPHONE_SHORT_LINK);
        } catch (Exception e) {
            // As above, a failure is reported and the share still opens with whatever body was
            // built.
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
        }
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, body);

        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.Share_via) + "..."));
    }

    public static void shareArticle(Activity activity, String subject, String summary, String url, PackageManager packageManager) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.Share_via) + "...");
        // Lists every activity that accepts a plain-text send, so one explicit intent can be built
        // for each.
        List<ResolveInfo> lri = packageManager.queryIntentActivities(intent, 0);
        List<LabeledIntent> labeledIntentList = new ArrayList<>();
        for (int i = 0; i < lri.size(); i++) {
            ResolveInfo info = lri.get(i);
            String packageName = info.activityInfo.packageName;

            Intent newIntent = new Intent();
            // Setting the component makes the intent explicit, so it opens exactly this app's
            // activity.
            newIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
            newIntent.setAction(Intent.ACTION_SEND);
            newIntent.setType("text/plain");
            // A package whose name contains "facebook" gets only the URL as text, while other
            // packages also get the subject.
            if (packageName.contains("facebook")) {
                newIntent.putExtra(Intent.EXTRA_TEXT, url);
            } else {
                newIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                newIntent.putExtra(Intent.EXTRA_TEXT, url);
            }
            // Uses the app's own label and icon so the entry looks like a normal chooser row.
            labeledIntentList.add(new LabeledIntent(newIntent, packageName, info.loadLabel(packageManager), info.icon));
        }

        // These intents are shown as extra rows alongside the targets that match the base intent,
        // which itself carries no extras.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledIntentList.toArray(new LabeledIntent[labeledIntentList.size()]));

        activity.startActivity(chooser);
    }

    public static void shareArticle(Activity activity, String subject, String summary, String url) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("text/plain");
        // A null or empty summary is replaced by the URL, so some text is always sent.
        if (TextUtils.isEmpty(summary)) {
            summary = url;
        }
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, summary);

        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.Share_via) + "..."));
    }

    /**
     * Shares the caller's title and content unchanged, with no added text.
     */
    public static void share(Activity activity, String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Share_via) + "..."));
    }
}
