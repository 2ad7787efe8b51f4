/*
 * Holds three public static string fields, left null until something assigns them.
 */
package com.solnevan.android.model;

public class ImageBasePath{	
	public static String JOB_LOGO_IMAGE_BASE_PATH;
	public static String RECRUITMENT_DAY_IMAGE_BASE_PATH;
	public static String BANNER_IMAGE_BASE_PATH;
}
