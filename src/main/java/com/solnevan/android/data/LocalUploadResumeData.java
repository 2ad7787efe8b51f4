/*
 * Keeps one user-chosen resume as a private copy in a "LocalUploadResume" folder under the app's
 * files directory, and records its absolute path in default SharedPreferences. Every query reads
 * that path through getFile. Both save methods remove the previous copy, then copy and record the
 * new path only on success. Renaming moves the file within its folder and updates the stored path.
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

public class LocalUploadResumeData {

    /**
     * Created once per process; the first caller's context is kept and later ones are ignored.
     */
    private static LocalUploadResumeData localUploadResumeData;

    private SharedPreferences sp;
    private Context context;
    private static final String PATH = "/LocalUploadResume";
    private static final String K_LOCAL_UPLOAD_RESUME_PATH = "k_local_upload_resume_path";

    private LocalUploadResumeData(Context context) {
        this.context = context;
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static LocalUploadResumeData getLocalUploadResumeData(Context context) {
        if (localUploadResumeData == null) {
            localUploadResumeData = new LocalUploadResumeData(context);
        }
        return localUploadResumeData;
    }

    /**
     * Checks only that a path is stored, not that the file is still present.
     */
    public boolean hasLocalUploadResume() {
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
            // A missing file reports lastModified 0, which becomes the epoch date.
            long l = file.lastModified();
            return new Date(l);
        } else {
            return null;
        }
    }

    public File getFile() {
        String cvPath = sp.getString(K_LOCAL_UPLOAD_RESUME_PATH, null);
        if (cvPath != null) {
            return new File(cvPath);
        } else {
            return null;
        }
    }

    //FILE
    public void saveUploadResume(File file, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU // not granted from API 33; filesDir needs none
                && !PermissionUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        // Deleting first means a failed copy leaves no resume recorded at all.
        removeUploadResume();
        String destPath = context.getFilesDir() + PATH + "/" + file.getName();
        boolean isSuccess = FileUtil.copy(file.getAbsolutePath(), destPath);
        if (isSuccess) {
            sp.edit().putString(K_LOCAL_UPLOAD_RESUME_PATH, destPath).commit();
        }
    }

    //URI
    public void saveUploadResume(Uri uri, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU // not granted from API 33; filesDir needs none
                && !PermissionUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }

        UriUtil.Companion uriUtil = UriUtil.Companion;
        String fileName = uriUtil.fileName(activity, uri);
        String destPath = context.getFilesDir() + PATH + "/" + fileName;
        // Rejects a provider-supplied name that would resolve outside the resume folder, and does
        // so before touching the existing copy.
        if (!isInsideFolder(context.getFilesDir() + PATH, destPath)) {
            return;
        }
        removeUploadResume();
        boolean isSuccess;
        try {
            isSuccess = FileUtil.copy(activity.getContentResolver().openInputStream(uri), destPath);
        } catch (FileNotFoundException e) {
            // An unopenable Uri is treated as a failed copy; the old resume is already removed.
            e.printStackTrace();
            isSuccess = false;
        }
        if (isSuccess) {
            sp.edit().putString(K_LOCAL_UPLOAD_RESUME_PATH, destPath).commit();
        }
    }

    /**
     * Compares canonical paths, with a trailing separator on the folder, so
     * "LocalUploadResumeX/a.pdf" does not count as inside "LocalUploadResume".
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

    public void removeUploadResume() {
        File file = getFile();
        if (file != null && file.exists()) {
            file.delete();
        }
        // Clears the key whether or not the delete succeeded.
        sp.edit().remove(K_LOCAL_UPLOAD_RESUME_PATH).commit();
    }

    /**
     * The new name is newName + "." + StringUtil.getSuffix of the old name, placed in the same
     * parent folder. The key changes only if FileUtil.move reports success, and a stored path must
     * exist beforehand.
     */
    public void renameUploadResume(String newName) {
        boolean exist = getFile().exists();
        if (exist) {
            String srcPath = getFile().getAbsolutePath();
            String fileName = getName();
            fileName = fileName.replace(fileName, (newName + "." + StringUtil.getSuffix(fileName)));
            String destPath = new File(getFile().getParent(), fileName).getAbsolutePath();
            if (FileUtil.move(srcPath, destPath)) {
                sp.edit().putString(K_LOCAL_UPLOAD_RESUME_PATH, destPath).commit();
            }
        }
    }
}
