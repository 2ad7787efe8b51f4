/*
 * Robolectric tests of the My résumé and My cover letter lists for a logged-in member and for a
 * visitor. A member's changes go to the stub server and are checked in the member's record there.
 * A visitor's uploads are stored in the app's files directory. Static helpers, which
 * MobileResumeTest also uses, cover menu navigation, row lookup, tapping by label, the upload flow
 * through UploadSelectorActivity, and dialogs. They also collect the ACTION_VIEW Intents the app
 * starts and read back the file each one names.
 */
package com.solnevan.android.resume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.CoverLetter.UploadSelectorActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.resume.CoverLetterAmendActivity;
import com.solnevan.android.activity.resume.CoverLetterPreviewActivity;
import com.solnevan.android.data.UserData;
import com.solnevan.android.policy.FilePolicy;
import com.solnevan.android.view.TitleEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** My résumés and My cover letters: the lists, upload, rename, download, delete, default choice. */
public class ResumeTest extends AppTestCase {

    @Test
    public void memberUploadsRenamesDownloadsAndDeletesACv() throws Exception {
        // The member's list starts with the CV already on the server.
        MainActivity main = startAsMember();
        ListView list = openList(main, R.string.my_resume);
        assertTrue(textsOf(list).contains("ChanTaiMan_CV.txt"));

        upload(main, file("Portfolio.pdf", "my portfolio"));
        waitUntil("the list refreshed", () -> textsOf(list).contains("Portfolio.pdf"));
        // The member starts with two server files, so the new upload becomes the third, at index
        // 2.
        assertEquals("Portfolio.pdf", memberFiles().getJSONObject(2).getString("DocName"));
        dismissDialog();

        // Index 0 of the swipe menu is rename. Its field is prefilled with the name without the
        // extension.
        swipeMenu(main, list, "Portfolio.pdf", 0);
        EditText name = alertEditText(main);
        assertEquals("Portfolio", name.getText().toString());
        name.setText("Work samples");
        main.findViewById(R.id.defaultButton).performClick();
        // Only the base name is edited, and the extension is kept on the renamed row.
        waitUntil("the renamed row", () -> textsOf(list).contains("Work samples.pdf"));
        dismissDialog();

        View row = row(list, "Work samples.pdf");
        // Tapping a server file downloads it and opens it with an ACTION_VIEW Intent. The
        // downloaded bytes must match what was uploaded.
        list.performItemClick(row, list.indexOfChild(row), 0);
        Intent view = waitForViewIntent(main);
        assertEquals("my portfolio", read(view.getData()));

        // Index 1 is delete. The dialog's default button confirms it, and the server is left with
        // its two original files.
        swipeMenu(main, list, "Work samples.pdf", 1);
        main.findViewById(R.id.defaultButton).performClick();
        waitUntil("the row gone", () -> !textsOf(list).contains("Work samples.pdf"));
        assertEquals(2, memberFiles().length());
    }

    @Test
    public void visitorKeepsOneLocalCvAndCoverLetterAndOpensThem() throws Exception {
        MainActivity main = startApp(true);
        ListView list = openList(main, R.string.my_resume);
        // Before any upload, a visitor's list has one laid-out row.
        assertEquals(1, list.getChildCount());

        upload(main, file("MyCV.docx", "visitor cv"));
        waitUntil("the local row", () -> textsOf(list).contains("MyCV.docx"));
        // The picked file is copied under LocalUploadResume in the app's files directory with its
        // own name.
        assertEquals("visitor cv", new String(Files.readAllBytes(new File(main.getFilesDir(), "LocalUploadResume/MyCV.docx").toPath())));

        // a second upload is refused: one local file only
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // The loop above drains every Intent started so far. After this click the null check
        // proves no selector was started, and an alert is shown instead.
        main.findViewById(R.id.myResume_uploadBtn).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        dismissDialog();
        assertNull(shadowOf(main).getNextStartedActivity());
        View row = row(list, "MyCV.docx");
        list.performItemClick(row, list.indexOfChild(row), 0);
        // A local file opens with a view Intent just as a server file does.
        assertEquals("visitor cv", read(waitForViewIntent(main).getData()));

        ListView letters = openList(main, R.string.my_cover_letter);
        upload(main, file("MyLetter.txt", "visitor letter"));
        waitUntil("the local letter", () -> textsOf(letters).contains("MyLetter.txt"));
        View letter = row(letters, "MyLetter.txt");
        letters.performItemClick(letter, letters.indexOfChild(letter), 0);
        assertEquals("visitor letter", read(waitForViewIntent(main).getData()));
    }

    @Test
    public void choosingADefaultResumePersists() throws Exception {
        // Ticking a row's checkbox stores that file's id, which the stub gives as 1 for this CV,
        // as the selected résumé.
        MainActivity main = startAsMember();
        ListView list = openList(main, R.string.my_resume);
        row(list, "ChanTaiMan_CV.txt").findViewById(R.id.default_checkBox_bg).performClick();
        assertEquals(1, UserData.getCvSelectionPreference().getSelectedResumeId());

        // opened again, the choice is still ticked, and the others are not
        ListView again = openList(main, R.string.my_resume);
        // A newly opened list reads the stored choice, so only that row is ticked.
        assertTrue(row(again, "ChanTaiMan_CV.txt").findViewById(R.id.default_checkBox_bg).isSelected());
        assertFalse(row(again, main.getString(R.string.mobile_resume)).findViewById(R.id.default_checkBox_bg).isSelected());
    }

    @Test
    public void aCoverLetterEditedAndSavedThenPreviewed() throws Exception {
        MainActivity main = startAsMember();
        ListView list = openList(main, R.string.my_cover_letter);
        // nothing in the app starts the editor: it is reached by intent
        CoverLetterAmendActivity editor = Robolectric.buildActivity(CoverLetterAmendActivity.class,
                new Intent(main, CoverLetterAmendActivity.class)).setup().get();
        TextView shown = editor.findViewById(R.id.memberCoverLetterAmend_txt_content_view);
        waitUntil("the letter (149)", () -> shown.getText().toString().contains("I am writing to apply"));

        // Tapping the shown text switches to the EditText for editing.
        shown.performClick();
        EditText letter = editor.findViewById(R.id.memberCoverLetterAmend_txt_content);
        letter.setText("");
        tap(editor, R.string.save);
        // An empty letter is refused with the please_input message, formatted with the
        // cover_letter string.
        assertEquals(editor.getString(R.string.please_input, editor.getString(R.string.cover_letter)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dismissDialog();

        letter.setText("I would like to join your team.");
        tap(editor, R.string.save);
        // The saved text is checked in the member's coverLetter on the server.
        waitUntil("saved (150)", () -> server.data().getJSONArray("members").getJSONObject(0)
                .getJSONObject("coverLetter").getString("Content").contains("join your team"));
        waitUntil("the done dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive button of the done dialog closes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the editor closed", editor::isFinishing);

        // The server's letter is what the online cover letter row previews.
        assertTrue(preview(main, list, main.getString(R.string.your_online_cover_letter)).contains("join your team"));
    }

    @Test
    public void aFileOfARefusedTypeIsRefused() throws Exception {
        MainActivity main = startAsMember();
        openList(main, R.string.my_cover_letter);
        // A .png is refused with the valid_file message before anything is uploaded.
        upload(main, file("photo.png", "not a document"));
        TextView message = main.findViewById(R.id.contentTextView);
        assertEquals(main.getString(R.string.valid_file), message.getText().toString());
        main.findViewById(R.id.cancelButton).performClick();
        // a name without an extension is refused the same way
        upload(main, file("notes", "no extension"));
        assertEquals(main.getString(R.string.valid_file), ((TextView) main.findViewById(R.id.contentTextView)).getText().toString());
        // Neither refused file reached the server, which still holds two files.
        assertEquals(2, memberFiles().length());
    }

    @Test
    public void namesOverThirtyCharactersAreRefusedOnTheScreen() throws Exception {
        MainActivity main = startAsMember();
        ListView list = openList(main, R.string.my_resume);
        // The name is 36 characters with its extension, over the 30 the test allows, so it is
        // refused on the screen.
        upload(main, file("Curriculum_vitae_of_Chan_Tai_Man.pdf", "cv"));
        assertEquals(main.getString(R.string.file_name_exceeds), ((TextView) main.findViewById(R.id.contentTextView)).getText().toString());
        main.findViewById(R.id.cancelButton).performClick();

        swipeMenu(main, list, "ChanTaiMan_CV.txt", 0);
        // This new name is 32 characters even without an extension, so the rename is refused too.
        // The server's first file keeps its name.
        alertEditText(main).setText("Curriculum_vitae_of_Chan_Tai_Man");
        main.findViewById(R.id.defaultButton).performClick();
        assertEquals(main.getString(R.string.file_name_exceeds), ((TextView) main.findViewById(R.id.contentTextView)).getText().toString());
        assertEquals(2, memberFiles().length());
        assertEquals("ChanTaiMan_CV.txt", memberFiles().getJSONObject(0).getString("DocName"));
    }

    @Test
    public void theDefaultCoverLetterAndTheOnlineResumeArePreviewedFromTheServer() throws Exception {
        MainActivity main = startAsMember();
        ListView list = openList(main, R.string.my_cover_letter);
        assertTrue(preview(main, list, main.getString(R.string.Recruit_Default_Cover_Letter)).contains("Dear Sir or Madam"));
        list = openList(main, R.string.my_resume);
        assertTrue(preview(main, list, main.getString(R.string.Your_Online_Resume)).contains("Java programmer"));
    }

    /** Taps a row that opens CoverLetterPreviewActivity; what its page shows once loaded. */
    private static String preview(MainActivity main, ListView list, String rowText) {
        // Clicks the row and builds the preview screen from the Intent it started. It returns the
        // HTML the WebView last received through loadDataWithBaseURL, waiting until that has
        // happened.
        View row = row(list, rowText);
        list.performItemClick(row, list.indexOfChild(row), 0);
        CoverLetterPreviewActivity preview = Robolectric.buildActivity(CoverLetterPreviewActivity.class,
                nextStarted(main, CoverLetterPreviewActivity.class)).setup().get();
        WebView web = preview.findViewById(R.id.member_coverLetter_preview_webView);
        waitUntil("the preview", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    // ---------------------------------------------------------------------------------------

    /** Starts the app and logs in on the login screen. */
    private MainActivity startAsMember() {
        // These credentials match the stub's first member. The login is complete once the menu
        // offers My account.
        MainActivity main = startApp(true);
        open(main, R.string.member_login);
        ((TitleEditText) main.findViewById(R.id.emailEdt)).getEditText().setText("chan.taiman@example.com");
        ((TitleEditText) main.findViewById(R.id.pwdEdt)).getEditText().setText("Recruit123");
        main.findViewById(R.id.loginBtn).performClick();
        waitUntil("logged in", () -> menuHas(main, R.string.member_my_account));
        return main;
    }

    /**
     * Each menu row is inflated through the adapter, so rows that are scrolled off are checked
     * too.
     */
    static boolean menuHas(MainActivity main, int title) {
        ListView menu = main.findViewById(R.id.main_menuListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (textsOf(menu.getAdapter().getView(i, null, menu)).contains(main.getString(title))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks the first entry whose texts include the title, passing a null view, and then runs the
     * posted tasks so its page is shown. Throws when no entry matches.
     */
    static void open(MainActivity main, int title) {
        ListView menu = main.findViewById(R.id.main_menuListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (textsOf(menu.getAdapter().getView(i, null, menu)).contains(main.getString(title))) {
                menu.performItemClick(null, i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + main.getString(title));
    }

    /** Opens a menu entry; returns its swipe list once shown. */
    static ListView openList(MainActivity main, int title) {
        open(main, title);
        // The list view is looked up again on each check, and again on return, because the page
        // that holds it may only just have been shown.
        waitUntil("the list", () -> main.findViewById(R.id.swipeMenuListView) != null
                && ((ListView) main.findViewById(R.id.swipeMenuListView)).getChildCount() > 0);
        return main.findViewById(R.id.swipeMenuListView);
    }

    static View row(ListView list, String text) {
        // Only laid-out children are searched, so the row must be on screen. On failure, every
        // text in the list is listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textsOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + textsOf(list));
    }

    /** Taps item index of the swipe menu behind a row (0 rename, 1 delete). */
    static void swipeMenu(Activity activity, ListView list, String text, int index) {
        // The row's first child holds the swipe menu items.
        ViewGroup menu = (ViewGroup) ((ViewGroup) row(list, text)).getChildAt(0);
        menu.getChildAt(index).performClick();
    }

    /** Taps the button that shows this text. */
    static void tap(Activity activity, int text) {
        // Searches the whole window from the decor view, so buttons in dialogs and action bars are
        // found too.
        assertTrue(tap(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    private static boolean tap(View view, String text) {
        // contentEquals compares with any CharSequence, including styled text. isShown skips
        // hidden views that carry the same label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            // When a matching view's performClick returns false, the search goes on to the next
            // view rather than stopping.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The text field inside the app's alert view, used by rename.
     */
    static EditText alertEditText(Activity activity) {
        View main = activity.findViewById(R.id.alertMainView);
        return find(main, EditText.class);
    }


    /** The upload button, then the picker's "this device" with the file chosen. */
    static void upload(MainActivity main, File file) {
        // Uses whichever upload button the shown list has, the résumé one or the cover-letter one.
        int button = main.findViewById(R.id.myResume_uploadBtn) != null ? R.id.myResume_uploadBtn : R.id.myCoverLetter_uploadBtn;
        main.findViewById(button).performClick();
        // The flow is as follows. The main screen starts the selector. The selector's "this
        // device" row starts a chooser for a result. The chosen file's Uri is fed back, the
        // selector finishes with its own result, and that result is passed on to the main screen.
        Intent pick = nextStarted(main, UploadSelectorActivity.class);
        UploadSelectorActivity selector = Robolectric.buildActivity(UploadSelectorActivity.class, pick).setup().get();
        selector.findViewById(R.id.local_layout).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(selector).getNextStartedActivityForResult();
        shadowOf(selector).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(selector.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    static File file(String name, String content) throws Exception {
        // Files go into a "picked" folder under the JVM temp directory. A file with the same name
        // is overwritten, and the content is written as UTF-8.
        File dir = new File(System.getProperty("java.io.tmpdir"), "picked");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    JSONArray memberFiles() throws Exception {
        // The first member's files array on the stub server.
        return server.data().getJSONArray("members").getJSONObject(0).getJSONArray("files");
    }

    static void dismissDialog() {
        // Waits until the newest alert is showing, then dismisses it.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
    }

    static Intent waitForViewIntent(Activity activity) {
        // The one-element array lets the lambda hand back the Intent it finds.
        Intent[] found = new Intent[1];
        waitUntil("a file opened", () -> {
            // Drains the Intents the application has started, in order. Any Intent before the
            // first ACTION_VIEW is consumed and dropped.
            for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** What the app handed to the viewer (its FileProvider Uri names a file of the temp folder). */
    static String read(Uri uri) throws Exception {
        // The Uri's last path segment is taken as a file name inside FilePolicy.TEMP_DIR.
        return new String(Files.readAllBytes(new File(FilePolicy.TEMP_DIR, uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }
}
