/*
 * Works out the app's storage root once, when the class loads, and derives fixed subfolders from
 * it, creating each folder if it is missing. Static fields initialize in textual order, so the
 * root must stay above every field built from it.
 */
package com.solnevan.android.policy;

import android.os.Environment;

import java.io.File;

public class FilePolicy {

	public static final File EXT_DIR = Environment.getExternalStorageDirectory();

	public static final File DATA_DIR = Environment.getDataDirectory();

	/**
	 * Uses external storage when it is mounted and falls back to the data directory otherwise.
	 */
	public static final File APPLICATION_DIR = getDir(new File(
			Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
					? (EXT_DIR.getPath() + "/Android/data/com.solnevan.android/")
					: (DATA_DIR.getPath() + "/data/com.solnevan.android/")));

	/**
	 * File drops the trailing slash of the root path, so appending "/MAGAZINE" leaves a single
	 * separator.
	 */
	public static final File MAGAZINE_DIR = getDir(new File(APPLICATION_DIR
			+ "/MAGAZINE"));

	public static final File CONFIG_DIR = getDir(new File(APPLICATION_DIR
			+ "/CONFIG"));

	public static final File CACHE_DIR = getDir(new File(APPLICATION_DIR
			+ "/Cache"));

	public static final File WEB_CACHE_DIR = getDir(new File(APPLICATION_DIR
			+ "/WebCache"));

	public static final File CONFIG_JOB_CATEGORY_FILE = getDir(new File(
			CONFIG_DIR + "/JobCategory"));

	public static final File TEMP_DIR = getDir(new File(APPLICATION_DIR
			+ "/Temp"));

	public static final File DOWNLOAD_DIR = getDir(new File(APPLICATION_DIR
			+ "/Downloads"));

	/**
	 * Creates the directory and any missing parents only when it is absent, and returns the given
	 * File whether or not mkdirs succeeded.
	 */
	private static File getDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

}
