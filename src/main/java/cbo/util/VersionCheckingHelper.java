package cbo.util;

import android.content.Context;

public class VersionCheckingHelper {
	/** Whether the device lists the shared library, e.g. "com.google.android.maps". */
	public static boolean hasSystemSharedLibraryInstalled(Context context, String libraryName) {
		String[] names = context.getPackageManager().getSystemSharedLibraryNames();
		if (names != null) {
			for (String name : names) {
				if (name.equals(libraryName)) {
					return true;
				}
			}
		}
		return false;
	}
}
