/*
 * Converts between dp and pixels using the display density.
 */
package com.solnevan.android.utils;

import android.content.Context;

public class UnitConverter {
	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncating rounds the result, so 10dp at density 2.75 gives 28 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dp2px(Context context, int dp) {
		return dip2px(context, (float) dp);
	}

	public static int px2dip(Context context, int px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
