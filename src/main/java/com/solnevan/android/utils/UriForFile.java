package com.solnevan.android.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class UriForFile {
	/** A content:// uri for the file, served by the app's FileProvider (res/xml/file_paths.xml). */
	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}
}
