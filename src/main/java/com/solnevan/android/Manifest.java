/*
 * Holds string constants for permission names under the app's package, grouped in a nested
 * permission class.
 */
package com.solnevan.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.solnevan.android.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE = "com.solnevan.android.permission.MAPS_RECEIVE";
    }
}
