/*
 * Exercises two stores of user data. UserData's login state follows the stored member-info string,
 * and its removeTheAllItem drops a leading "All" entry. LocalUploadResumeData is a singleton that
 * copies a picked file into a folder under the app's files directory and then renames or deletes
 * that copy. The résumé test resets the singleton through reflection before building an activity,
 * so that the instance is created with that activity's context.
 */
package com.solnevan.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the app keeps of the user: member info (login state), list data, a visitor's local résumé. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    @Test
    public void loginStateAndTheAllItem() throws Exception {
        assertFalse(UserData.isLogined());
        UserData.setMemberInfoJson("{\"EMAIL\":\"a@example.com\"}");
        assertTrue(UserData.isLogined());
        // A string that does not parse as JSON counts as logged out, just as null does on the next
        // line.
        UserData.setMemberInfoJson("not json");
        assertFalse(UserData.isLogined());
        UserData.setMemberInfoJson(null); // logout
        assertFalse(UserData.isLogined());
        // lists from the landing data start with "All" (Id 0), which some pickers leave out
        JSONArray rest = UserData.removeTheAllItem(new JSONArray("[{\"Id\":\"0\"},{\"Id\":\"5\"},{\"Id\":7}]"));
        assertEquals(2, rest.length());
        assertEquals("5", rest.getJSONObject(0).getString("Id"));
        assertEquals(1, UserData.removeTheAllItem(new JSONArray("[{\"Id\":0},{\"Id\":3}]")).length());
        JSONArray noAll = new JSONArray("[{\"Id\":\"5\"},{\"Id\":\"0\"}]");
        // Only a leading All is removed: when "0" comes second, the very same array instance is
        // returned.
        assertSame(noAll, UserData.removeTheAllItem(noAll));
    }

    @Test
    public void localResumeIsSavedRenamedAndRemoved() throws Exception {
        // the singleton keeps the first context it was given: start from none
        Field field = LocalUploadResumeData.class.getDeclaredField("localUploadResumeData");
        field.setAccessible(true);
        // Clearing the static field makes the next getLocalUploadResumeData call create a fresh
        // instance for this activity.
        field.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalUploadResumeData resume = LocalUploadResumeData.getLocalUploadResumeData(activity);
        assertFalse(resume.hasLocalUploadResume());

        File picked = new File(activity.getCacheDir(), "my cv.pdf");
        FileOutputStream out = new FileOutputStream(picked);
        out.write("%PDF-1.4 résumé".getBytes("UTF-8"));
        out.close();
        // The file is copied under its own name into the LocalUploadResume folder of getFilesDir,
        // which the next asserts check by parent folder and length.
        resume.saveUploadResume(picked, activity);
        assertTrue(resume.hasLocalUploadResume());
        assertEquals("my cv.pdf", resume.getName());
        File saved = resume.getFile();
        assertEquals(new File(activity.getFilesDir(), "LocalUploadResume"), saved.getParentFile());
        assertEquals(picked.length(), saved.length()); // a copy: the picked file stays
        assertTrue(picked.exists());

        // The new base name gets the stored file's .pdf extension, and the old copy no longer
        // exists afterwards.
        resume.renameUploadResume("CV 2024");
        assertEquals("CV 2024.pdf", resume.getName());
        assertTrue(resume.getFile().exists());
        assertFalse(saved.exists());

        File renamed = resume.getFile();
        // Removing deletes the stored file and clears the name, so hasLocalUploadResume turns
        // false again.
        resume.removeUploadResume();
        assertFalse(resume.hasLocalUploadResume());
        assertNull(resume.getName());
        assertFalse(renamed.exists());
    }
}
