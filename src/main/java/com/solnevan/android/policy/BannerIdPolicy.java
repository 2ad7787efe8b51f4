/*
 * Groups the one-letter string codes that identify banner placements; each constant is a fixed
 * letter.
 */
package com.solnevan.android.policy;

public class BannerIdPolicy {
	public static final String MAIN_PAGE_VIEW = "A";
	
	public static final String JOB_CATEGORY_VIEW = "B";
	
	public static final String ARTICLE_LISTING_VIEW = "C";
	
	public static final String JOB_LIST_MIDDLE = "E";
	
	public static final String CRAZY_BANNER = "Z";
}
