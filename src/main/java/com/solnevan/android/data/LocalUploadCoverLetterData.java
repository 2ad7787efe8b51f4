/*
 * Keeps one user-chosen cover letter as a private copy in a "LocalUploadCoverLetter" folder under
 * the app's files directory, and records its absolute path in default SharedPreferences. Presence,
 * name and date are all derived from that stored path through getFile. Saving from a File or from
 * a content Uri removes the previous copy first and records the new path only if the copy
 * succeeds. Renaming moves the file and then rewrites the stored path.
 */
package com.solnevan.android.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.solnevan.android.utils.FileUtil;
import com.solnevan.android.utils.PermissionUtil;
import com.solnevan.android.utils.StringUtil;
import com.solnevan.android.utils.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class LocalUploadCoverLetterData {

    /**
     * Process-wide instance created on the first call; later calls ignore their context argument.
     */
    private static LocalUploadCoverLetterData localUploadCoverLetterData;

    /**
     * The stored path under K_LOCAL_UPLOAD_COVER_LETTER_PATH is the single source of truth for
     * every getter.
     */
    private SharedPreferences sp;
    private Context context;
    private static final String PATH = "/LocalUploadCoverLetter";
    private static final String K_LOCAL_UPLOAD_COVER_LETTER_PATH = "k_local_upload_cover_letter_path";

    private LocalUploadCoverLetterData(Context context) {
        this.context = context;
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static LocalUploadCoverLetterData getLocalUploadCoverData(Context context) {
        if (localUploadCoverLetterData == null) {
            localUploadCoverLetterData = new LocalUploadCoverLetterData(context);
        }
        return localUploadCoverLetterData;
    }

    /**
     * True whenever a path is stored, whether or not the file still exists on disk.
     */
    public boolean hasLocalUploadCoverLetter() {
        return getFile() != null;
    }

    public String getName() {
        File file = getFile();
        if (file != null) {
            return file.getName();
        } else {
            return null;
        }
    }

    public Date getLastUpdateDate() {
        File file = getFile();
        if (file != null) {
            // File.lastModified returns 0 for a missing file, so a stored path whose file is gone
            // gives the epoch date, not null.
            long l = file.lastModified();
            return new Date(l);
        } else {
            return null;
        }
    }

    public File getFile() {
        String cvPath = sp.getString(K_LOCAL_UPLOAD_COVER_LETTER_PATH, null);
        if (cvPath != null) {
            return new File(cvPath);
        } else {
            return null;
        }
    }

    //FILE
    public void saveUploadCoverLetter(File file, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU // not granted from API 33; filesDir needs none
                && !PermissionUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        // The old copy and its key are removed before copying, so a failed copy leaves no cover
        // letter recorded.
        removeUploadCoverLetter();
        // The destination keeps the source's name; a source letter.pdf lands at
        // <filesDir>/LocalUploadCoverLetter/letter.pdf.
        String destPath = context.getFilesDir() + PATH + "/" + file.getName();
        boolean isSuccess = FileUtil.copy(file.getAbsolutePath(), destPath);
        if (isSuccess) {
            sp.edit().putString(K_LOCAL_UPLOAD_COVER_LETTER_PATH, destPath).commit();
        }
    }

    //URI
    public void saveUploadCoverLetter(Uri uri, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU // not granted from API 33; filesDir needs none
                && !PermissionUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }

        UriUtil.Companion uriUtil = UriUtil.Companion;
        String fileName = uriUtil.fileName(activity, uri);
        String destPath = context.getFilesDir() + PATH + "/" + fileName;
        // The name comes from the Uri's provider, so the resolved destination must stay inside the
        // folder. A name such as "../x" is rejected here, before the existing copy is removed.
        if (!isInsideFolder(context.getFilesDir() + PATH, destPath)) {
            return;
        }
        removeUploadCoverLetter();
        boolean isSuccess;
        try {
            isSuccess = FileUtil.copy(activity.getContentResolver().openInputStream(uri), destPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isSuccess = false;
        }
        if (isSuccess) {
            sp.edit().putString(K_LOCAL_UPLOAD_COVER_LETTER_PATH, destPath).commit();
        }
    }

    /**
     * Canonicalizes both paths, which resolves ".." and links. Appending a separator to the folder
     * stops a sibling such as "LocalUploadCoverLetterOld/a.pdf" from passing the prefix test. Any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(String folderPath, String path) {
        try {
            String folder = new File(folderPath).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(folder);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void removeUploadCoverLetter() {
        File file = getFile();
        if (file != null && file.exists()) {
            file.delete();
        }
        // The key is removed even when the file is missing or delete fails, so
        // hasLocalUploadCoverLetter becomes false.
        sp.edit().remove(K_LOCAL_UPLOAD_COVER_LETTER_PATH).commit();
    }

    /**
     * Builds newName + "." + StringUtil.getSuffix of the current name, substitutes it for the old
     * name within the stored absolute path, and moves the file. The key is rewritten only if the
     * move succeeds. A stored path is required, since getFile is dereferenced directly.
     */
    public void renameUploadCoverLetter(String newName) {
        boolean exist = getFile().exists();
        if (exist) {
            String srcPath = getFile().getAbsolutePath();
            String fileName = getName();
            fileName = fileName.replace(fileName, (newName + "." + StringUtil.getSuffix(fileName)));
            String destPath = getFile().getAbsolutePath().replace(getName(), fileName);
            if (FileUtil.move(srcPath, destPath)) {
                sp.edit().putString(K_LOCAL_UPLOAD_COVER_LETTER_PATH, destPath).commit();
            }
        }
    }
}
