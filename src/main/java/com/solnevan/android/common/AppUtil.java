package com.solnevan.android.common;

public class AppUtil {

	/**
	 * Filter area code ( support HK, Macau, China) if found
	 */
	public static String filterAreaCode(String mobile) {
		if (mobile != null) {
			if (mobile.startsWith("+852")) {
				mobile = mobile.replaceFirst("\\+852", "");
			} else if (mobile.startsWith("+853")) {
				mobile = mobile.replaceFirst("\\+853", "");
			} else if (mobile.startsWith("+86")) {
				mobile = mobile.replaceFirst("\\+86", "");
			}
		}
		return mobile;
	}

	/**
	 * Get area code ( support HK, Macau, China) if found
	 */
	public static String getAreaCode(String mobile) {
		if (mobile != null) {
			if (mobile.startsWith("+852")) {
				return "+852";
			} else if (mobile.startsWith("+853")) {
				return "+853";
			} else if (mobile.startsWith("+86")) {
				return "+86";
			}
		}
		return null;
	}

}
