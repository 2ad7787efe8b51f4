/*
 * Drives CustomWebviewActivity under Robolectric by building it from an Intent that carries the
 * link and, optionally, banner extras. It then calls the activity's WebViewClient callbacks
 * directly, in the order the WebView would report them. Loads are checked through the shadow
 * WebView's last loaded URL, its extra headers and its loadDataWithBaseURL data. Started
 * activities are read from the application shadow. The first test depends on shared AdManager and
 * SessionHelper state, so it clears the section and sets the session before the page is built.
 */
package com.solnevan.android.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.managers.AdManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cbo.util.SessionHelper;

/** The in-app web page's rules: the session cookie for the app's server only, banner marked viewed, tel/mailto links,
 *  the error page, a certificate that is not valid. */
public class WebPageTest extends AppTestCase {

    /**
     * Finds the WebView by its layout id once setup() has run; the cast assumes the view with that
     * id is a WebView.
     */
    static WebView webViewOf(CustomWebviewActivity page) {
        return (WebView) page.findViewById(R.id.customeWebview);
    }

    @Test
    public void thePageKeepsTheSessionAndMarksItsBannerViewed() {
        // the main page of an earlier test may have shown (and marked) the section's banners
        AdManager.getInstance().clearIdsInSection("A");
        // Set before the activity is built, because the very first load already reads the session;
        // the same string must come back verbatim as the Cookie header.
        SessionHelper.SetSessionId("ASP.NET_SessionId=abc");
        String link = "http://127.0.0.1:8921/m/AboutRecruit.aspx";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomWebviewActivity.class)
                .putExtra("Link", link).putExtra("BANNER_ID", "A2").putExtra("BANNER_SECTION", "A");
        // setup() runs create, start and resume, so the first loadUrl has already happened when
        // get() returns.
        CustomWebviewActivity page = Robolectric.buildActivity(CustomWebviewActivity.class, intent).setup().get();
        WebView wv = webViewOf(page);
        assertEquals(link, shadowOf(wv).getLastLoadedUrl());
        assertEquals("ASP.NET_SessionId=abc", shadowOf(wv).getLastAdditionalHttpHeaders().get("Cookie"));
        // Not marked yet, because the banner is recorded only once a page finishes, which is
        // checked after onPageFinished below.
        assertFalse(AdManager.getInstance().contains("A2", "A"));

        // as the WebView reports the page: started, asked again without its header (still with the session), finished
        shadowOf(wv).getWebViewClient().onPageStarted(wv, link, null);
        // onPageStarted with the bare link makes the client load it again with the hideHeader
        // query appended, and the cookie has to go out again on that second load.
        assertEquals(link + "?hideHeader=Y", shadowOf(wv).getLastLoadedUrl());
        assertEquals("ASP.NET_SessionId=abc", shadowOf(wv).getLastAdditionalHttpHeaders().get("Cookie"));
        // Finishing the reloaded URL is what records banner A2 in section A.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, link + "?hideHeader=Y");
        assertTrue(AdManager.getInstance().contains("A2", "A"));

        // a page on another server gets no session, neither at first nor when asked again
        String outside = "http://ads.example.com/promo";
        // Built with the link alone and no banner extras, since the host check depends only on the
        // link.
        WebView ad = webViewOf(Robolectric.buildActivity(CustomWebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomWebviewActivity.class).putExtra("Link", outside)).setup().get());
        assertFalse(shadowOf(ad).getLastAdditionalHttpHeaders().containsKey("Cookie"));
        shadowOf(ad).getWebViewClient().onPageStarted(ad, outside, null);
        assertFalse(shadowOf(ad).getLastAdditionalHttpHeaders().containsKey("Cookie"));
    }

    @Test
    public void telAndMailtoLinksLeaveThePageAndAFailedPageShowsTheErrorPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomWebviewActivity.class)
                .putExtra("Link", "http://127.0.0.1:8921/m/AboutRecruit.aspx");
        CustomWebviewActivity page = Robolectric.buildActivity(CustomWebviewActivity.class, intent).setup().get();
        WebView wv = webViewOf(page);

        // true means the client handled the link itself and the WebView does not navigate; the
        // dial intent is then the next activity started on the application.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:21234567"));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:21234567", dial.getDataString());

        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mailto:hr@example.com"));
        // The mail link arrives wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT and the address from the first item of its EXTRA_EMAIL array.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("hr@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // a plain http link stays in the page
        assertTrue(!shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:8921/m/x.aspx"));

        // A failing URL that contains an ampersand is passed with code -2; the page written
        // through loadDataWithBaseURL must carry that URL in its link with & escaped as &amp;.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "host lookup", "http://127.0.0.1:1/a?b=1&c=2");
        String error = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        assertTrue(error.contains("The page could not be loaded"));
        assertTrue(error.contains("href=\"http://127.0.0.1:1/a?b=1&amp;c=2\""));

        // a page whose certificate is not valid is not shown, whichever button is tapped
        final boolean[] proceeded = {false};
        // A one-item array lets the anonymous handler set a flag the test reads afterwards; only
        // proceed() is overridden, and a null SslError is passed.
        shadowOf(wv).getWebViewClient().onReceivedSslError(wv, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        // Even the positive button must not lead to proceed(); idling the main looper lets any
        // work the click posted run before the flag is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceeded[0]);
    }
}
