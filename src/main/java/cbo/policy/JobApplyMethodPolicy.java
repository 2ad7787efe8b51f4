/*
 * Names the one-letter apply-method codes of a job and tests a code against each of them, ignoring
 * case, so "e" counts as expired.
 */
package cbo.policy;

public class JobApplyMethodPolicy {
	/**
	 * No predicate below tests for this value.
	 */
	public static final String NORMAL_JOB = "";
	public static final String EXPIRED_JOB = "E";
	public static final String GOVERNMENT_JOB = "G";
	public static final String NO_ONLINE_APPLICATION = "N";
	public static final String APPLY_FROM_BROWSER = "B";
	public static final String APPLIED_JOB = "A";
	public static final String CUSTOM_PAGE = "C";
	
	/**
	 * Null never matches, because equalsIgnoreCase returns false for null, so the boxed result is
	 * never null.
	 */
	public static Boolean IsExpiredJob(String applyMethod) {
		return EXPIRED_JOB.equalsIgnoreCase(applyMethod);
	}
	
	public static Boolean IsGovJob(String applyMethod) {
		return GOVERNMENT_JOB.equalsIgnoreCase(applyMethod);
	}
	
	public static Boolean IsNoOnlineApplicationJob(String applyMethod) {
		return NO_ONLINE_APPLICATION.equalsIgnoreCase(applyMethod);
	}

	public static Boolean IsAppliedJob(String applyMethod) {
		return APPLIED_JOB.equalsIgnoreCase(applyMethod);
	}
	
	public static Boolean IsCustomPage(String applyMethod) {
		return CUSTOM_PAGE.equalsIgnoreCase(applyMethod);
	}
	
	public static Boolean IsApplyFromBrowser(String applyMethod) {
		return APPLY_FROM_BROWSER.equalsIgnoreCase(applyMethod);
	}
}
