/*
 * Opens the magazine from the main menu, moves between issues in the cover flow, and opens
 * articles in ArticleDetailActivity. openMagazine finds the menu row by its localized text and
 * waits until the list holds more than the covers header. openArticle builds the activity from the
 * intent the list started, waits for the HTML to reach the WebView, and then calls onPageFinished
 * itself, because Robolectric's WebView loads nothing. issueDate derives the expected dates from
 * today, so the assertions hold on any day. The font-size test relies on the chosen size outliving
 * the first article's activity.
 */
package com.solnevan.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.article.ArticleDetailActivity;
import com.solnevan.android.activity.article.CoverFlow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/** The magazine (162) from the menu, its issues in the cover flow, and an article (161). */
public class MagazineTest extends AppTestCase {

    @Test
    public void magazineListsTheIssuesAndAnArticleOpensWithItsContent() {
        MainActivity main = startApp(true);
        ListView list = openMagazine(main);
        List<String> texts = textsOf(list);
        // the newest issue first: its date under the covers and its two articles
        assertEquals(issueDate(2), ((android.widget.TextView) main.findViewById(R.id.controlBar_top)).getText().toString());
        CoverFlow covers = (CoverFlow) main.findViewById(R.id.articleListing_coverflow);
        // One cover for each issue the server returns; the list shows the selected cover's
        // articles.
        assertEquals(3, covers.getCount());
        // containsAll ignores order and any other texts in the list, so only the presence of these
        // entries is checked.
        assertTrue(texts.containsAll(Arrays.asList(issueDate(2), issueDate(9),
                "Five tips for your first interview", "Career", "Is a part-time job right for you?")));

        // another cover lists that issue's articles
        covers.setSelection(1);
        // The selection change reloads the list asynchronously, so the test polls until an article
        // of the second issue appears.
        waitUntil("the second issue", () -> textsOf(list).contains("Writing a cover letter that works"));
        assertFalse(textsOf(list).contains("Five tips for your first interview"));

        list.performItemClick(null, 0, 0); // the covers (header) open nothing
        // peek leaves the queue untouched, so nextStarted in openArticle still finds the article
        // that position 1 starts.
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
        // Position 1 is the first article row, because position 0 is the header.
        list.performItemClick(null, 1, 1);
        ArticleDetailActivity article = openArticle(main).get();
        List<String> shown = textsOf(article.findViewById(R.id.articleDetail_content));
        // An exact list, so the title, category and issue date must come in this order with no
        // other visible text.
        assertEquals(Arrays.asList("Writing a cover letter that works", "Career", issueDate(9)), shown);
        // The article body goes in through loadDataWithBaseURL, so its HTML is checked in that
        // call's data.
        assertTrue(shadowOf((WebView) article.findViewById(R.id.articleDetail_wv_content)).getLastLoadDataWithBaseURL().data
                .contains("Keep it to one page"));
        // one image, one dot, marked once the gallery selects it
        RadioGroup dots = (RadioGroup) article.findViewById(R.id.articleDetail_radioGroup);
        assertEquals(1, dots.getChildCount());
        // The dot is checked only after the gallery's selection callback runs on the looper, hence
        // the wait.
        waitUntil("the dot", () -> ((RadioButton) dots.getChildAt(0)).isChecked());
    }

    @Test
    public void theFontSizeIsKeptForTheNextArticle() {
        MainActivity main = startApp(true);
        openMagazine(main).performItemClick(null, 1, 1);
        ActivityController<ArticleDetailActivity> first = openArticle(main);
        // 80 is the starting size in a fresh test, before anything has changed it.
        assertEquals(80, ((SeekBar) first.get().findViewById(R.id.fontSize_seekBar)).getProgress());

        // A RoboMenuItem with menu_fontSize stands for the user picking that menu item, which
        // shows the touchView overlay with the seek bar.
        first.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_fontSize));
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.touchView).getVisibility());
        ((SeekBar) first.get().findViewById(R.id.fontSize_seekBar)).setProgress(120);
        WebView wv = (WebView) first.get().findViewById(R.id.articleDetail_wv_content);
        // Moving the bar applies the size at once through a javascript: URL whose percentage
        // equals the progress, here 120.
        assertEquals("javascript:$('html').css('font-size', '120%');", shadowOf(wv).getLastLoadedUrl());
        first.get().findViewById(R.id.touchView).performClick();
        assertEquals(View.GONE, first.get().findViewById(R.id.touchView).getVisibility());
        // The first article is destroyed completely, so the second cannot take the size from a
        // live activity.
        first.pause().stop().destroy();

        ((ListView) main.findViewById(R.id.articleListing_listview)).performItemClick(null, 2, 2);
        ArticleDetailActivity second = openArticle(main).get();
        // The second article starts at 120, and its HTML already carries the same css call.
        assertEquals(120, ((SeekBar) second.findViewById(R.id.fontSize_seekBar)).getProgress());
        assertTrue(shadowOf((WebView) second.findViewById(R.id.articleDetail_wv_content)).getLastLoadDataWithBaseURL().data
                .contains("$('html').css('font-size', '120%')"));
    }

    @Test
    public void withoutAnAnswerTheMagazineStopsLoading() {
        MainActivity main = startApp(true);
        // With the server stopped, the request made by displayArticle gets no answer.
        server.stop();
        main.displayArticle();
        // Both parts matter: the listing view must exist and the spinner overlay must be gone.
        waitUntil("the loading view to end", () -> main.findViewById(R.id.articleListing_listview) != null
                && !loading(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.articleListing_listview).getVisibility());
    }

    /** The date of the seed's issue that many days old. */
    static String issueDate(int daysAgo) {
        // Format day/month/four-digit year, for example issueDate(9) is the date nine days before
        // today.
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** Whether the loading view (a spinner over the window) shows. */
    static boolean loading(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The overlay is taken to be the decor view's last child; with no children getChildAt(-1)
        // gives null, and the method returns false.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof ViewGroup && ((ViewGroup) last).getChildAt(0) instanceof ProgressBar;
    }

    /** Opens the magazine from the menu and waits for its issues. */
    static ListView openMagazine(MainActivity main) {
        ListView menu = (ListView) main.findViewById(R.id.main_menuListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // getView builds each row only to read its texts; every row that shows the localized
            // magazine label is clicked.
            if (textsOf(menu.getAdapter().getView(i, null, menu)).contains(main.getString(R.string.magazine))) {
                menu.performItemClick(null, i, i);
            }
        }
        // Count above 1, because position 0 is the covers header and at least one article row must
        // follow.
        waitUntil("the issues", () -> main.findViewById(R.id.articleListing_listview) != null
                && ((ListView) main.findViewById(R.id.articleListing_listview)).getCount() > 1);
        return (ListView) main.findViewById(R.id.articleListing_listview);
    }

    /** Brings up the article the magazine started; the page finishes as a WebView's would. */
    static ActivityController<ArticleDetailActivity> openArticle(MainActivity main) {
        // nextStarted consumes the article intent from the main activity's queue.
        ActivityController<ArticleDetailActivity> article = Robolectric.buildActivity(ArticleDetailActivity.class,
                nextStarted(main, ArticleDetailActivity.class)).setup();
        WebView wv = (WebView) article.get().findViewById(R.id.articleDetail_wv_content);
        // The HTML must be handed to the WebView before the page can be marked finished.
        waitUntil("the article", () -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "about:blank");
        // A short idle runs the tasks that onPageFinished posted, before the content is expected
        // to be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        waitUntil("the page", () -> article.get().findViewById(R.id.articleDetail_content).getVisibility() == View.VISIBLE);
        return article;
    }
}
